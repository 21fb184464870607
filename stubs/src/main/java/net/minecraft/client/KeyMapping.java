// Stand-in for Minecraft's KeyMapping: a named binding to a key with held state and queued clicks the host drives.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.key(keyCode);
        ALL.add(this);
    }

    /** Host: a key or mouse button went down or up; every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) {
            if (m.key.equals(key)) m.down = down;
        }
    }

    /** Host: one press of a key or mouse button, queued for consumeClick on every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) {
            if (m.key.equals(key)) m.clickCount++;
        }
    }

    public static void m_90847_() {
        for (KeyMapping m : ALL) {
            m.down = false;
            m.clickCount = 0;
        }
    }

    /** Host: the mapping registered under a name such as "key.inventory", or null. */
    public static KeyMapping byName(String name) {
        for (KeyMapping m : ALL) {
            if (m.name.equals(name)) return m;
        }
        return null;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean consumeClick() {
        return m_90859_();
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode
                && keyCode != InputConstants.UNKNOWN.m_84873_();
    }

    public boolean matches(int keyCode, int scanCode) {
        return m_90832_(keyCode, scanCode);
    }

    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public boolean matchesMouse(int button) {
        return m_90830_(button);
    }

    public Component m_90863_() {
        return key.displayName();
    }

    public String m_90865_() {
        return key.getName();
    }
}
