/*
 * Draws a dropped item stack lying flat on the ground rather than floating and spinning. Each
 * render call saves the pose, lifts the model slightly, turns it by the entity's yaw, then tilts
 * it flat; stacks tagged with "GunId" get a single different turn instead. The item renderer draws
 * the stack, the pose is restored, and only then does the base renderer run.
 */
package com.pribetor.hdws.client.render;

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

public class FlatItemRenderer extends EntityRenderer<ItemEntity> {
    private final ItemRenderer itemRenderer;

    public FlatItemRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.f_114478_ = 0.75f;
    }

    @Override
    public void m_7392_(ItemEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        ItemStack itemstack = entity.m_32055_();

        // A constant lift, so the item never bobs over time; it only raises the model 0.05 above
        // the entity position.
        float bobOffset = 0.05f;

        poseStack.m_85837_(0, bobOffset, 0);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));

        // Stacks whose tag holds a "GunId" key get a single -90 degree turn and skip both the flat
        // tilt and the second yaw turn; the tag is checked for null first so tagless stacks go to
        // the else branch.
        if (itemstack.m_41783_() != null && itemstack.m_41783_().m_128441_("GunId")) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-90.0f));
        } else {
            // Other items are tipped 90 degrees so they lie flat, then turned by the yaw a second
            // time about the tilted axis.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.m_146908_()));
        }

        this.itemRenderer.m_269128_(itemstack, ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        
        // The pose is restored before the base call, so that call starts from the untransformed
        // stack.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ItemEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
