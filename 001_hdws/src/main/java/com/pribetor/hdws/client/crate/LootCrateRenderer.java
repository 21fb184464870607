package com.pribetor.hdws.client.crate;

import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders the loot crate with GeckoLib and, while the crate waits for its signal, draws the
 * countdown onto the door's front panel.
 */
public class LootCrateRenderer extends GeoBlockRenderer<LootCrateBlockEntity> {

    public LootCrateRenderer() {
        super(new LootCrateModel());
    }

    @Override
    public void postRender(PoseStack poseStack, LootCrateBlockEntity animatable, BakedGeoModel model,
                           MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                           float partialTick, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        // Re-render passes are skipped so the countdown is drawn once per frame.
        if (isReRender) return;
        // The countdown is shown only while the signal is enabled and the crate is still waiting.
        if (!animatable.signalEnabled() || !animatable.waitingForSignal()) return;

        // The countdown is drawn in the door bone's frame so it follows the door.
        GeoBone door = getGeoModel().getBone("door").orElse(null);
        // A model with no "door" bone shows no countdown.
        if (door == null) return;

        // Remaining ticks rounded up to whole seconds.
        int total = (int) ((animatable.signalRemainingTicks() + 19L) / 20L);
        String time = String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60);

        Font font = Minecraft.m_91087_().f_91062_;
        // Uniform scale so the whole string is 0.1375 blocks wide.
        float scale = 0.1375F / font.m_92895_(time);

        poseStack.m_85836_();
        RenderUtils.prepMatrixForBone(poseStack, door);
        // These offsets and the 12.5° tilt place the anchor on the door's front panel in the
        // bone's frame. They must follow the model geometry.
        poseStack.m_85837_(0.0D, 0.4734375D, -0.4171875D);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(12.5F));
        poseStack.m_85837_(-0.1546875D, 0.0265625D, -0.005187499999999999D);
        // Turn the text to face outwards, otherwise it reads mirrored.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // The y scale is negated because text coordinates run downward.
        poseStack.m_85841_(scale, -scale, scale);
        // Centre the string on the anchor point.
        float textX = -font.m_92895_(time) / 2.0f;
        float textY = -font.f_92710_ / 2.0f;
        font.m_271703_(time, textX, textY,
                0xFF102510, false, poseStack.m_85850_().m_252922_(),
                bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0); // full-bright light
        poseStack.m_85849_();
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // NORTH is the unrotated pose. UP and DOWN fall through with no rotation.
        switch (facing) {
            case SOUTH -> poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
            case WEST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0f));
            case EAST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(270.0f));
            case NORTH -> poseStack.m_252781_(Axis.f_252436_.m_252977_(0.0f));
            default -> { }
        }
    }
}
