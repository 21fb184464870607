// Stand-in for Minecraft's RenderSystem: GL state calls that do nothing; keeps the model-view stack and projection.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * Every call acts at once on any thread, whereas Minecraft's RenderSystem asserts the render
 * thread or queues calls made off it.
 */
public final class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.f_276633_;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    private RenderSystem() {
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static VertexSorting getVertexSorting() {
        return sorting;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection = new Matrix4f(matrix);
        sorting = vertexSorting;
    }

    public static void applyModelViewMatrix() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void disableScissor() {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void clearDepth(double depth) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    /** The colour set by setShaderColor; GuiGraphics tints its blit placeholders with it. */
    public static float[] getShaderColor() {
        // Returns a copy, so edits to it leave the stored colour unchanged; Minecraft's
        // RenderSystem returns its own array.
        return SHADER_COLOR.clone();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShaderTexture(int unit, int textureId) {
    }
}
