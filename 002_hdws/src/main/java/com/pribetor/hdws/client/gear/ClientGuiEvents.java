/*
 * Client HUD handlers that cancel the vanilla hotbar overlay and draw up to two 100-pixel bars
 * centred near the screen bottom, after each overlay renders. The auto-use bar is driven by
 * onAutoUseState, which resets the count, and onClientTick, which counts elapsed ticks up to the
 * total; the bar shows the fraction remaining. The cooldown bar reads the active weapon slot's
 * remaining and maximum cooldown from the player's gear capability.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gear-specific HUD handling:
 * <ul>
 *   <li>Hides the vanilla hotbar</li>
 *   <li>Renders the auto-use and weapon cooldown bars</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public class ClientGuiEvents {

    private static final int COL_AUTO   = 0xFF7FE87F;
    private static final int COL_GEAR   = 0xFF00E5FF;

    private static boolean autoUseActive = false;
    private static int autoUseElapsed = 0;
    private static int autoUseTotal = 0;

    /**
     * Starts or stops the timer; clamping the total to at least 1 keeps the ratio in onRenderHud
     * from dividing by zero.
     */
    public static void onAutoUseState(boolean active, int totalTicks) {
        autoUseActive = active;
        autoUseElapsed = 0;
        autoUseTotal = Math.max(1, totalTicks);
    }

    /** Advances the auto-use timer once per client tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases, so counting only on END advances once per tick;
        // elapsed stops at the total, which hides the bar.
        if (event.phase != TickEvent.Phase.END) return;
        if (autoUseActive && autoUseElapsed < autoUseTotal) {
            autoUseElapsed++;
        }
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Pre event) {
        // Hide vanilla hotbar entirely
        if (event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91066_.f_92062_) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // Auto-use progress bar
        if (autoUseActive && autoUseTotal > 0 && autoUseElapsed < autoUseTotal) {
            // For example, a total of 40 with 10 elapsed gives 0.75, so 75 of the 100 pixels are
            // filled.
            float remaining = 1f - ((float) autoUseElapsed / (float) autoUseTotal);
            int trackWidth = 100;
            int barLeft = (screenWidth - trackWidth) / 2;
            int barY = screenHeight - 46;
            drawBar(graphics, barLeft, barY, trackWidth, 5, remaining, COL_AUTO);
        }

        // Gear cooldown bar (below auto-use bar)
        mc.f_91074_.getCapability(GearCapability.GEAR).ifPresent(given -> {
            GearInventoryData data = (GearInventoryData) given;
            int slot = data.activeWeaponSlot;
            // The slot indexes the cooldown arrays directly; any slot outside 1–4 draws nothing.
            if (slot >= 1 && slot <= 4) {
                int remaining = data.slotCooldowns[slot];
                int total = data.maxSlotCooldowns[slot];
                // A zero total would divide by zero, and zero remaining means the weapon is ready.
                if (remaining > 0 && total > 0) {
                    float remainingRatio = (float) remaining / (float) total;
                    int trackWidth = 100;
                    int barLeft = (screenWidth - trackWidth) / 2;
                    // Eight pixels below the auto-use bar, so the 5-pixel bars with 1-pixel
                    // borders leave a 1-pixel gap.
                    int barY = screenHeight - 38;
                    drawBar(graphics, barLeft, barY, trackWidth, 5, remainingRatio, COL_GEAR);
                }
            }
        });
    }

    private static void drawBar(GuiGraphics g, int x, int y, int w, int h, float progress, int color) {
        // Draws a 1-pixel black border, then a translucent track, then a fill clamped to 0–1;
        // progress 0.333 fills 33 pixels.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.m_280509_(x, y, x + w, y + h, 0xAA151B22);
        int fillW = (int) (w * Math.max(0.0F, Math.min(1.0F, progress)));
        if (fillW > 0) {
            g.m_280509_(x, y, x + fillW, y + h, color);
        }
    }
}
