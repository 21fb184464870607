package com.pribetor.hdws.client.gear;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side rendering of player name tags.
 *
 * <ul>
 *   <li>The vanilla nametag of other players is hidden; instead a white nametag is drawn
 *       only on the player you're aiming at (within ~10 m, with line of sight).</li>
 *   <li>A green "•" is drawn just above that nametag.</li>
 * </ul>
 *
 * <p>The aim/mark logic itself lives in {@link PlayerMarkerData}; this class only handles
 * rendering.</p>
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public class PlayerNameplateEvents {

    // World-space scale of the nametag text.
    private static final float TAG_SCALE = 0.02500f;
    private static final float TAG_HEIGHT = 0.5f; // blocks above head

    /** Hides the vanilla nametag on every player except yourself. */
    @SubscribeEvent
    public static void onVanillaName(RenderNameTagEvent event) {
        if (event.getEntity() instanceof AbstractClientPlayer player) {
            Minecraft mc = Minecraft.m_91087_();
            if (player != mc.f_91074_) {
                // Only other players lose the vanilla tag; the viewer's own tag is left to vanilla
                // handling.
                event.setResult(Event.Result.DENY);
            }
        }
    }

    /** Advance the marker timers + aim state each client tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases; without this check the timers and
        // aim would update twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        PlayerMarkerData.tick();
    }

    /** Draws the nametag on the aimed player in world space after particles. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires once per stage, so drawing only at AFTER_PARTICLES draws each tag once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        ClientLevel level = mc.f_91073_;
        // Squared to match m_20280_; 10 blocks becomes 100.
        double maxDistSq = PlayerMarkerData.NAME_MAX_DISTANCE * PlayerMarkerData.NAME_MAX_DISTANCE;

        for (AbstractClientPlayer player : level.m_6907_()) {
            if (player == mc.f_91074_) continue; // first-person: never tag yourself
            if (!player.m_6084_() || player.m_5833_()) continue;
            if (mc.f_91074_.m_20280_(player) > maxDistSq) continue;

            // Aim comes from the last tick, and the tag also needs the m_142582_ check to pass
            // this frame.
            if (PlayerMarkerData.isAimed(player.m_20148_())
                    && mc.f_91074_.m_142582_(player)) {
                drawTag(event, mc, level, player);
            }
        }
    }

    /** Nametag on the aimed player. */
    private static void drawTag(RenderLevelStageEvent event, Minecraft mc, ClientLevel level, AbstractClientPlayer player) {
        Component name = player.m_7755_();
        net.minecraft.client.gui.Font font = mc.f_91062_;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Offsets are relative to the camera position. The tag sits TAG_HEIGHT above m_20186_() +
        // m_20206_().
        pose.m_252880_(
                (float) (player.m_20185_() - cam.f_82479_),
                (float) (player.m_20186_() + player.m_20206_() + TAG_HEIGHT - cam.f_82480_),
                (float) (player.m_20189_() - cam.f_82481_));
        pose.m_252781_(mc.m_91290_().m_253208_());
        // Negative X and Y mirror the font's coordinates. At 0.025, 40 font units span one block.
        pose.m_85841_(-TAG_SCALE, -TAG_SCALE, TAG_SCALE);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

        // Green dot above the nametag.
        String icon = "\u2022"; // • (U+2022 BULLET)
        int iconWidth = font.m_92895_(icon);
        int iconColor = 0xFF66FF99;
        // The bullet is centred by half its width and drawn at y -10, above the name line at y 0.
        font.m_271703_(icon, -iconWidth / 2f, -10, iconColor, false, matrix, buffer,
                net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);

        // White nametag.
        font.m_272077_(name, -font.m_92852_(name) / 2f, 0, 0xFFFFFFFF, false,
                matrix, buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);

        // Pairs with the push above; an unbalanced stack would shift everything drawn after it.
        pose.m_85849_();
        buffer.m_109911_();
    }
}
