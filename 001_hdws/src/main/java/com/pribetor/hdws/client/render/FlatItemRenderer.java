/*
 * Renders dropped item entities lying flat instead of upright. Each frame the pose is saved,
 * lifted slightly, then rotated along one of two paths: stacks whose tag holds a GunId key get a
 * yaw turn, a Z-axis tilt and a shift scaled by their grid size, while every other stack gets the
 * yaw turn and a 90° X-axis tilt. The item is then drawn in the ground display context, the pose
 * is restored, and the base renderer runs.
 */
package com.pribetor.hdws.client.render;

import com.pribetor.hdws.gear.GridItemProperties;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Custom dropped-item renderer that keeps the item lying flat.
 */
public class FlatItemRenderer extends EntityRenderer<ItemEntity> {

    private final ItemRenderer itemRenderer;

    public FlatItemRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        // Inherited field set to a fixed 0.75 for every dropped item, whatever its size.
        this.f_114478_ = 0.75F;
    }

    @Override
    public void m_7392_(ItemEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        ItemStack itemstack = entity.m_32055_();

        // The 0.05 lift happens before any rotation, so it always stays along world Y.
        poseStack.m_85837_(0.0, 0.05, 0.0);

        // Only the presence of the GunId key is checked here, of any tag type, while the rarity
        // lookup also requires it to be a string.
        if (itemstack.m_41783_() != null && itemstack.m_41783_().m_128441_("GunId")) {
            // Guns: first rotate around world Y by the entity yaw, then lay
            // the item flat by -90° around Z.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-90.0F));

            // Shift along the gun's long axis in proportion to its longest grid
            // side so the flat gun sits centred.
            com.pribetor.hdws.gear.GridItemProperties.Size size =
                com.pribetor.hdws.gear.GridItemProperties.get(itemstack);
            int longCells = Math.max(size.width(), size.height());
            // Example: a 2x5 gun gives longCells 5 and an offset of 0.41, applied after the
            // rotations so it runs along the gun's own axis.
            double centerOffset = longCells * 0.082D;
            poseStack.m_85837_(0.0, -centerOffset, 0.0);
        } else {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }

        this.itemRenderer.m_269128_(itemstack, ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());

        // Restored before the super call so the base renderer works on the caller's pose, not the
        // rotated one.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ItemEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
