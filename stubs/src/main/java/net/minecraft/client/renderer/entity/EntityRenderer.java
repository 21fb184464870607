// Stand-in for Minecraft's EntityRenderer: the base of entity renderers; rendering itself draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float f_114477_;
    protected float f_114478_ = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /**
     * Ignores the camera position; Minecraft also checks the entity's render distance before the
     * frustum.
     */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.m_20191_());
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);
}
