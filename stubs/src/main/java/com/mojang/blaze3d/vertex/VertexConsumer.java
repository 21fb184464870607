// Stand-in for Minecraft's VertexConsumer: a vertex sink whose calls chain and draw nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /**
     * Ignores the matrix, whereas Minecraft's default transforms the position by it before passing
     * it on.
     */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) {
        return m_252986_(matrix, x, y, z);
    }

    default VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer color(float r, float g, float b, float a) {
        return m_85950_(r, g, b, a);
    }

    default VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    default VertexConsumer m_86008_(int overlay) {
        return this;
    }

    default VertexConsumer m_85969_(int light) {
        return this;
    }

    default VertexConsumer m_252939_(Matrix3f normalMatrix, float x, float y, float z) {
        return this;
    }

    default void m_5752_() {
    }

    default void endVertex() {
        m_5752_();
    }

    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
    }
}
