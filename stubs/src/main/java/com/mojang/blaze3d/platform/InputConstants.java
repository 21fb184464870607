// Stand-in for Minecraft's InputConstants: key identities (GLFW codes) and key-state reads from the Window.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.key(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public static boolean m_84830_(long window, int key) {
        Window w = Window.byHandle(window);
        return w != null && w.isKeyDown(key);
    }

    /**
     * A name matching neither prefix gives UNKNOWN here, where Minecraft's InputConstants throws
     * IllegalArgumentException.
     */
    public static Key m_84851_(String name) {
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix + ".")) {
                try {
                    // A non-numeric suffix also gives UNKNOWN instead of throwing.
                    return type.key(Integer.parseInt(name.substring(type.prefix.length() + 1)));
                } catch (NumberFormatException e) {
                    return UNKNOWN;
                }
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key key(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String getName() {
            return type.prefix + "." + value;
        }

        public Component displayName() {
            return Component.m_237113_(label());
        }

        private String label() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (value + 1);
                };
            }
            if (value == GLFW.GLFW_KEY_UNKNOWN) return "Not bound";
            if (value >= 33 && value <= 96) return String.valueOf((char) value);
            if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) return "F" + (value - GLFW.GLFW_KEY_F1 + 1);
            if (value >= GLFW.GLFW_KEY_KP_0 && value <= GLFW.GLFW_KEY_KP_9) return "Keypad " + (value - GLFW.GLFW_KEY_KP_0);
            return switch (value) {
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_TAB -> "Tab";
                case GLFW.GLFW_KEY_ESCAPE -> "Escape";
                case GLFW.GLFW_KEY_ENTER -> "Enter";
                case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
                case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
                case GLFW.GLFW_KEY_RIGHT_CONTROL -> "Right Control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "Left Alt";
                case GLFW.GLFW_KEY_RIGHT_ALT -> "Right Alt";
                case GLFW.GLFW_KEY_CAPS_LOCK -> "Caps Lock";
                case GLFW.GLFW_KEY_UP -> "Up";
                case GLFW.GLFW_KEY_DOWN -> "Down";
                case GLFW.GLFW_KEY_LEFT -> "Left";
                case GLFW.GLFW_KEY_RIGHT -> "Right";
                default -> "Key " + value;
            };
        }
    }
}
