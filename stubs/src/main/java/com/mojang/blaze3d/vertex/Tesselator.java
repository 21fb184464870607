// Stand-in for Minecraft's Tesselator: holds the shared BufferBuilder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public static Tesselator getInstance() {
        return m_85913_();
    }

    public BufferBuilder m_85915_() {
        return builder;
    }

    public BufferBuilder getBuilder() {
        return m_85915_();
    }
}
