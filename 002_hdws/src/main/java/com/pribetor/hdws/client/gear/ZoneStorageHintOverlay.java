/*
 * Shows a hint under the screen center while a ZoneStorageBlock is targeted within reach, and
 * sends a UseZoneBlockPacket with its position when the zone storage key check passes. Both the
 * tick handler and the render handler use lookingAtZoneBlock, so the hint appears only in the same
 * cases where the key can act.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.network.UseZoneBlockPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.zone.ZoneStorageBlock;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public final class ZoneStorageHintOverlay {

    /**
     * 4.5 squared, 20.25, compared with the distance value from the block's center at the end of
     * lookingAtZoneBlock.
     */
    private static final double REACH_SQR = 4.5 * 4.5;

    private static boolean lookingAtZoneBlock(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return false;
        if (mc.f_91074_.m_5833_()) return false;
        if (!(mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK)) return false;

        BlockHitResult hit = (BlockHitResult) mc.f_91077_;
        BlockPos pos = hit.m_82425_();

        if (!(mc.f_91073_.m_8055_(pos).m_60734_() instanceof ZoneStorageBlock)) return false;

        // Adding 0.5 to each coordinate measures to the center of the block rather than its
        // corner.
        return mc.f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= REACH_SQR;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in two phases, so handling only END runs this check once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        if (ModKeyBinds.ZONE_STORAGE_KEY.m_90859_() && lookingAtZoneBlock(mc)) {
            // The cast holds because lookingAtZoneBlock has just confirmed a BLOCK hit type.
            BlockPos pos = ((BlockHitResult) mc.f_91077_).m_82425_();
            ModNetwork.CHANNEL.sendToServer(new UseZoneBlockPacket(pos));
        }
    }

    @SubscribeEvent
    public static void onGuiRender(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        if (!lookingAtZoneBlock(mc)) return;

        BlockPos pos = ((BlockHitResult) mc.f_91077_).m_82425_();
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.f_91062_;

        // Every early return happens before this push, so each push here is matched by the pop at
        // the end.
        int[] frame = FixedScaleScreen.pushHudFrame(graphics);
        int cx = frame[0] / 2;
        // Title sits 10 pixels below the frame center, and the key row goes 14 pixels lower.
        int y = frame[1] / 2 + 10;

        String title = Component.m_237115_("block.hdws.zone_storage").getString();
        graphics.m_280137_(mc.f_91062_, title, cx, y, 0xFF7DFF9E);
        y += 14;

        String key = ModKeyBinds.ZONE_STORAGE_KEY.m_90863_().getString().toUpperCase();
        String action = Component.m_237115_("gui.hdws.zone.hint_action").getString();

        int pad = 4;
        // With pad 4 the pill is the font value plus 4 tall, and its width is the key text plus 4
        // on each side.
        int pillH = Objects.requireNonNull(mc.f_91062_).f_92710_ + pad;
        int pillW = mc.f_91062_.m_92895_(key) + pad * 2;
        int gap = 5;
        int totalW = pillW + gap + mc.f_91062_.m_92895_(action);
        // Centers the pill, gap and action text as one group: key width 6 gives pillW 14, and with
        // action width 50 totalW is 69, so x is cx minus 34.
        int x = cx - totalW / 2;

        graphics.m_280509_(x, y, x + pillW, y + pillH, 0x90101010);
        graphics.m_280637_(x, y, pillW, pillH, 0xFF9A9A9A);
        // The vertical offset is (pillH minus the font value) / 2 + 1, which is pad / 2 + 1 = 3
        // pixels below the pill top.
        graphics.m_280137_(mc.f_91062_, key, x + pillW / 2, y + (pillH - mc.f_91062_.f_92710_) / 2 + 1, 0xFFFFFF);
        graphics.m_280056_(mc.f_91062_, action, x + pillW + gap, y + (pillH - mc.f_91062_.f_92710_) / 2 + 1, 0xE0E0E0, true);

        FixedScaleScreen.popHudFrame(graphics);
    }
}
