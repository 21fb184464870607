// Stand-in for Minecraft's RenderTarget: a framebuffer handle whose GL operations do nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public void m_83947_(boolean setViewport) {
    }

    public void m_83930_() {
    }

    public void m_83931_(float r, float g, float b, float a) {
    }
}
