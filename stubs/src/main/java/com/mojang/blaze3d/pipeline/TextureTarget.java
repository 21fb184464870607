// Stand-in for Minecraft's TextureTarget: an off-screen framebuffer, which cannot be created here (no GL context).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        throw new IllegalStateException("No GL context: an off-screen framebuffer cannot be created");
    }
}
