/*
 * Draws the gear HUD on the client and hides the vanilla hotbar and item-name overlays. The HUD
 * has a weapon reload bar at bottom centre, with an auto-use charge bar stacked above it.
 * onAutoUseState resets a local tick counter for the auto-use bar, and onClientTick advances that
 * counter until it reaches the total. The weapon bar instead reads cooldowns from the player's
 * gear capability on every frame. The tick handler also swaps blocked menus for a replacement
 * screen, and logging out resets that menu state.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.GearCapability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side HUD for the gear system.
 *
 * <ul>
 *   <li>Bottom-centre bar — reload cooldown for the active weapon slot (1-4).
 *   <li>Above it — auto-use item charge.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public class ClientGuiEvents {

    /**
     * Bar width in GUI pixels. The fill area is two pixels narrower (116) because of the one-pixel
     * inner border on each side.
     */
    private static final int BAR_W = 118;
    private static final int BAR_H = 6;

    private static final int WEAPON_COLOR  = 0xFF22D3EE; // cyan
    private static final int AUTO_USE_COLOR = 0xFF72E487; // light green

    // State for the auto-use item charge bar
    private static boolean autoUseActive  = false;
    /**
     * Ticks counted locally since the last onAutoUseState call. The count stops at autoUseTotal,
     * and once it gets there the bar is no longer drawn.
     */
    private static int autoUseElapsed     = 0;
    private static int autoUseTotal       = 0;

    /**
     * Restarts the charge bar from zero. A total of zero or less is raised to 1, so the progress
     * division never divides by zero.
     */
    public static void onAutoUseState(boolean active, int totalTicks) {
        autoUseActive  = active;
        autoUseElapsed = 0;
        autoUseTotal   = Math.max(1, totalTicks);
    }

    // ----- Tick to advance local bar animations and re-apply the vanilla-menu replacement -----

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        // Acts only in the END phase, so the counter advances once per tick and matches the
        // seconds shown under the bar.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Swap blocked vanilla menus for their replacement screen.
        ClientVanillaMenuAccess.screenChanging(mc.f_91080_);
        // The check runs every tick, but only while a player exists, so a blocked menu is replaced
        // on the next tick after it opens.
        if (mc.f_91074_ != null && ClientVanillaMenuAccess.blocked(mc.f_91080_)) {
            mc.m_91152_(ClientVanillaMenuAccess.replacement());
        }
        if (autoUseActive && autoUseElapsed < autoUseTotal) autoUseElapsed++;
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        ClientVanillaMenuAccess.reset();
    }

    // ----- Cancel vanilla chrome elements that we replace or no longer want -----

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())
                || event.getOverlay().id().equals(VanillaGuiOverlay.ITEM_NAME.id())) {
            event.setCanceled(true);
        }
    }

    // ----- Client render hook -----

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.f_91062_;

        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        int cx = screenW / 2;

        // Bottom-centre row: weapon cooldown bar, with the auto-use bar stacked above it when active.
        int ammoY     = screenH - 32;
        // The auto-use bar sits 20 pixels above the weapon bar (bar height 6 plus 14), which
        // leaves room for the time text drawn under the auto-use bar.
        int autoUseY  = ammoY - BAR_H - 14;

        if (autoUseActive && autoUseTotal > 0 && autoUseElapsed < autoUseTotal) {
            float progress = (float) autoUseElapsed / autoUseTotal;
            drawTimedBar(graphics, font, cx, autoUseY, BAR_W, progress,
                    autoUseElapsed, autoUseTotal, AUTO_USE_COLOR);
        }

        mc.f_91074_.getCapability(GearCapability.GEAR).ifPresent(gear -> {
            int activeSlot = gear.activeWeaponSlot;
            // Slots outside 1-4 draw nothing. The slot number indexes the cooldown arrays
            // directly, so those arrays need at least five entries.
            if (activeSlot < 1 || activeSlot > 4) return;

            int currentCooldown = gear.slotCooldowns[activeSlot];
            int maxCooldown     = gear.maxSlotCooldowns[activeSlot];
            // No bar is drawn when the slot is ready or has no recorded maximum. Example: max 40
            // and current 10 give elapsed 30, progress 0.75 and the text 1.5 / 2.0 с.
            if (currentCooldown <= 0 || maxCooldown <= 0) return;

            int elapsed = Math.max(0, maxCooldown - currentCooldown);
            float progress = (float) elapsed / maxCooldown;

            drawTimedBar(graphics, font, cx, ammoY, BAR_W, progress, elapsed, maxCooldown, WEAPON_COLOR);
        });
    }

    /** Draws a panel + fill bar with light time text underneath. */
    private static void drawTimedBar(GuiGraphics graphics, Font font, int cx, int y, int w,
            float progress, int elapsedTicks, int totalTicks, int fillColor) {
        progress = Math.max(0f, Math.min(1f, progress));
        int x = cx - w / 2;

        // Drop shadow + outer border + panel + inner border
        graphics.m_280509_(x - 3, y - 3, x + w + 3, y + BAR_H + 3, 0x66000000);
        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + BAR_H + 1, 0xE0090C0F);
        graphics.m_280637_(x - 1, y - 1, w + 2, BAR_H + 2, 0xFF303840);
        graphics.m_280509_(x, y, x + w, y + BAR_H, 0xE013181D);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + BAR_H - 1, 0xFF080B0E);

        // Fill
        int inner = w - 2;
        // Example: progress 0.75 fills round(116 × 0.75) = 87 pixels.
        int filled = Math.round(inner * progress);
        if (filled > 0) {
            graphics.m_280509_(x + 1, y + 1, x + 1 + filled, y + BAR_H - 1, fillColor);
            graphics.m_280509_(x + 1, y + 1, x + 1 + filled, y + 2, brighten(fillColor));
            if (filled < inner) {
                // A one-pixel light edge recolours the last filled column, and is drawn only while
                // the bar is not yet full.
                graphics.m_280509_(x + filled, y + 1, x + filled + 1, y + BAR_H - 1, 0xFFE9FFFF);
            }
        }

        // Time text below the bar
        float elapsedSec = elapsedTicks / 20.0f;
        float totalSec = totalTicks / 20.0f;
        String text = String.format(java.util.Locale.ROOT, "%.1f / %.1f с", elapsedSec, totalSec);
        int textY = y + BAR_H + 4;
        graphics.m_280137_(font, text, cx, textY, 0xFFD6DCE1);
    }

    /**
     * Adds 0x37 to each colour channel, capped at 0xFF, and keeps alpha. For example, the cyan
     * 0xFF22D3EE becomes 0xFF59FFFF.
     */
    private static int brighten(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = Math.min(0xFF, ((argb >>> 16) & 0xFF) + 0x37);
        int g = Math.min(0xFF, ((argb >>> 8) & 0xFF) + 0x37);
        int b = Math.min(0xFF, (argb & 0xFF) + 0x37);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
