// Stand-in for Minecraft's TextureTarget: an off-screen framebuffer that draws nothing.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
    }
}
