// Stand-in for Minecraft's Window: framebuffer size, GUI scale and the held keys the host drives (no GLFW).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Width, height and GUI scale stay as constructed, whereas Minecraft's Window follows resizes and
 * scale changes.
 */
public class Window {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Window> BY_HANDLE = new ConcurrentHashMap<>();

    private final long handle = NEXT_HANDLE.getAndIncrement();
    private final Set<Integer> keysDown = new HashSet<>();
    private int width;
    private int height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        BY_HANDLE.put(handle, this);
    }

    public static Window byHandle(long handle) {
        return BY_HANDLE.get(handle);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    public int m_85446_() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }

    public double m_85449_() {
        return guiScale;
    }
}
