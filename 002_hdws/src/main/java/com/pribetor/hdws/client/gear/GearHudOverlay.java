/*
 * Draws a custom bottom-right HUD on every GUI frame: an HP and stamina block with a crit strip, a
 * consumable cell, and a gun ammo panel. It also cancels every parcool overlay and the vanilla XP,
 * armor, food and health overlays. The mod-bus subscriber registers renderBars, which scales the
 * frame about the screen's bottom-right corner and then calls renderBarsInner. renderBarsInner
 * reads the local player, eases the shown HP and stamina, and calls the draw helpers and the ammo
 * lookups. Static state carries across frames: the eased fractions, the stamina first-frame flag,
 * and a per-gun capacity cache used when no gun index is found.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.zone.ZoneHudBanner;
import com.pribetor.hdws.gear.ConsumableSlotConfig;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.util.AttachmentDataUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers one overlay above all GUIs that draws, bottom-right: HP + parcool
 * stamina block, consumable cell and gun ammo panel. All panels use fixed px
 * and are upscaled uniformly by a single matrix transform. The vanilla
 * health/food/armor/XP overlays and all parcool overlays are cancelled.
 */
public class GearHudOverlay {

    // ---- layout (unscaled px) ----
    private static final int MARGIN_RIGHT = 4, MARGIN_BOTTOM = 4;
    /**
     * All layout values are unscaled pixels; HUD_SCALE enlarges the whole panel afterwards, so
     * these set proportions rather than final screen size.
     */
    private static final int PAD = 2, BAR_H = 4, CRIT_H = 2;
    private static final int BAR_W = 56;            // bar / strip width
    private static final int ICON_W = 6;            // icon gutter
    private static final int PCT_W = 17;            // percentage box width
    /**
     * The block width is the icon gutter, the bar and the percentage box with their pads, which is
     * 2+6+1+56+2+17+2. Every other block takes its left edge from this value.
     */
    private static final int HP_W  = PAD + ICON_W + 1 + BAR_W + 2 + PCT_W + PAD; // 86
    /**
     * Stacks the HP bar, the crit strip and the stamina bar with 1px gaps and pads: 2+4+1+2+1+4+2.
     * renderBarsInner places the three rows in this same order.
     */
    private static final int HP_H  = PAD + BAR_H + 1 + CRIT_H + 1 + BAR_H + PAD; // 16
    /**
     * A 22px row leaves 3px above and below the 16px item cell.
     */
    private static final int ROW_H = 22, CELL_W = 20, GAP_BLOCKS = 2;
    private static final int INFO_X_OFF = 21;      // = CELL_W + GAP_BLOCKS - 1 (1px overlap)
    private static final int INFO_W = 65;
    /**
     * Splits the 65px ammo panel into a 30px caliber and reserve column and a 35px magazine and
     * fire-mode column.
     */
    private static final int LEFT_W = 30;
    private static final int STRIP_H = 2;

    /**
     * Colours are ARGB ints with alpha in the top byte.
     */
    private static final int BLOCK_BG  = 0xCC0D1117;
    private static final int BORDER    = 0x55FFFFFF;       // dim hairline (block edges)
    private static final int CELL_BG   = 0x66000000;
    private static final int DIVIDER   = 0x33FFFFFF;
    private static final int HP_TOP = 0xFFE54B4B, HP_BOT = 0xFFB32424, HP_BG = 0x802E1111;
    private static final int ST_TOP = 0xFFD4AF37, ST_BOT = 0xFF8C6D15, ST_BG = 0x80261111;
    private static final int AMBER = 0xFFC8A165;   // caliber / lit bullets
    private static final int WHITE = 0xFFF2F2F2;
    private static final int RED   = 0xFFCC4444;
    private static final int GREEN = 0xFF7FD98A;   // chamber pip
    private static final int CRIT_LOW = 0xFFB33A3A; // crit-strip gradient (red -> green)
    private static final int CRIT_HIGH = 0xFF6FCF6F;

    /**
     * Each frame the shown value moves 15% of the way to its target. For example, with HP shown at
     * 1.0 and a target of 0.5, the next frames show 0.925 and then 0.86125.
     */
    private static final float SMOOTH = 0.15f;

    // ---- state ----
    private static float hpShown = 1f, stShown = 1f;
    /**
     * Lets the first frame snap stamina to its real value instead of easing up from full.
     */
    private static boolean stInit = false;
    /**
     * Read and grown only by magCapacity's fallback, keyed by the gun id string; entries never
     * shrink.
     */
    private static final Map<String, Integer> CAPACITY = new HashMap<>();
    /**
     * At 1.6 the 86px-wide health block covers about 137.6 screen pixels.
     */
    private static final float HUD_SCALE = 1.6f; // global HUD scale (text + bars + icons)

    @Mod.EventBusSubscriber(modid = "hdws", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class RegisterEvents {
        @SubscribeEvent
        public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
            // Registered above all, so it draws after the other registered overlays.
            event.registerAboveAll("gear_hp_stamina_bars", GearHudOverlay::renderBars);
        }
    }

    @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
    public static class ForgeEvents {
        @SubscribeEvent
        public static void onPreOverlay(RenderGuiOverlayEvent.Pre event) {
            // Parcool overlays are matched by namespace, so any overlay the mod registers is
            // hidden without listing ids.
            ResourceLocation id = event.getOverlay().id();
            // Cancel all parcool overlays.
            if ("parcool".equals(id.m_135827_())) { event.setCanceled(true); return; }
            // Hide the vanilla XP, armor, food and health overlays.
            if (event.getOverlay() == VanillaGuiOverlay.EXPERIENCE_BAR.type()
                    || event.getOverlay() == VanillaGuiOverlay.ARMOR_LEVEL.type()
                    || event.getOverlay() == VanillaGuiOverlay.FOOD_LEVEL.type()
                    || event.getOverlay() == VanillaGuiOverlay.PLAYER_HEALTH.type()) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * w and h are the GUI size; all coordinates here are pre-scale and rely on the transform set
     * up in renderBars.
     */
    private static void renderBarsInner(GuiGraphics g, float pt, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before drawing anything when the options flag is set or no local player exists.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        LocalPlayer player = mc.f_91074_;
        Font font = mc.f_91062_;

        // HP fraction is current over maximum, or 0 when the maximum is not positive. For example,
        // 14 of 20 gives 0.7.
        float hpT = player.m_21233_() > 0f ? player.m_21223_() / player.m_21233_() : 0f;
        hpT = Math.max(0f, Math.min(1f, hpT));
        hpShown += (hpT - hpShown) * SMOOTH;
        float stT = 1f;
        // Without ParCool, or with an empty value, the stamina target stays 1 and the bar shows
        // full.
        if (ParCoolIntegration.isParCoolLoaded()) {
            var s = ParCoolIntegration.getStaminaPercent(player);
            stT = s.orElse(1f);
        }
        if (!stInit) { stShown = stT; stInit = true; } else { stShown += (stT - stShown) * SMOOTH; }

        // data may be null; the lookup helpers below return empty, 0 or 1 in that case.
        GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);
        ItemStack hand = player.m_21205_();
        boolean hasGun = hand.m_41720_() instanceof IGun;
        ItemStack consumable = findConsumable(data);

        // Bottom-right: HP/stamina block sits above the consumable + ammo row.
        int x0 = w - HP_W - MARGIN_RIGHT;           // row blocks share the HP block's left edge

        // ---- HP + stamina block (right edge) ----
        int hpY = h - MARGIN_BOTTOM - ROW_H - 2 - HP_H;
        // hpY works out to h - 44, so the HP block sits 2px above the consumable and ammo row.
        g.m_280509_(x0, hpY, x0 + HP_W, hpY + HP_H, BLOCK_BG);
        g.m_280637_(x0, hpY, HP_W, HP_H, BORDER);
        int iconX = x0 + PAD;
        int barX = iconX + ICON_W + 1;
        int pctX = barX + BAR_W + 2;
        int r1 = hpY + PAD;                            // HP bar
        int stripY = r1 + BAR_H + 1;                   // crit strip
        int r2 = stripY + CRIT_H + 1;                  // stamina bar
        drawStatRow(g, font, iconX, barX, pctX, r1, hpShown, "\u2764", 0xFFFF5555, HP_TOP, HP_BOT, HP_BG);
        drawCritStrip(g, barX, stripY, BAR_W, hpShown);
        drawStatRow(g, font, iconX, barX, pctX, r2, stShown, "\u26A1", 0xFFFFD700, ST_TOP, ST_BOT, ST_BG);
        // Zone banner anchored to the health block.
        ZoneHudBanner.render(g, font, x0, hpY, HP_W);

        // ---- left: consumable cell ----
        int rowY = h - MARGIN_BOTTOM - ROW_H;
        g.m_280509_(x0, rowY, x0 + CELL_W, rowY + ROW_H, BLOCK_BG);
        g.m_280637_(x0, rowY, CELL_W, ROW_H, BORDER);
        // cx and cy centre the 16px item square in the 20x22 cell, leaving 2px on each side and
        // 3px above and below.
        int cx = x0 + PAD, cy = rowY + 3;
        g.m_280509_(cx, cy, cx + 16, cy + 16, CELL_BG);
        if (!consumable.m_41619_()) {
            g.m_280480_(consumable, cx, cy);
            // The count label appears only when matching stacks in the grid add up to more than
            // one. It is right-aligned at x0 + 20 - width - 2.
            int cnt = countSameModel(data, consumable);
            if (cnt > 1) {
                String t = cnt + "x";
                float s = 0.50f;
                int tw = (int) (font.m_92895_(t) * s);
                drawScaled(g, font, t, x0 + CELL_W - tw - 2, rowY + 2, WHITE, s);
            }
        }

        // ---- right: gun ammo panel ----
        int ix = x0 + INFO_X_OFF;
        g.m_280509_(ix, rowY, ix + INFO_W, rowY + ROW_H, BLOCK_BG);
        g.m_280637_(ix, rowY, INFO_W, ROW_H, BORDER);
        int vDiv = ix + LEFT_W;
        // One vertical divider and two horizontal dividers at rowY + 11 split each column into a
        // top line and a bottom line.
        g.m_280509_(vDiv, rowY + 2, vDiv + 1, rowY + ROW_H - 2, DIVIDER);
        g.m_280509_(ix + 2, rowY + 11, vDiv - 2, rowY + 12, DIVIDER);
        g.m_280509_(vDiv + 2, rowY + 11, ix + INFO_W - 2, rowY + 12, DIVIDER);

        // The panel frame is drawn even without a gun in the main hand; only the values need one.
        if (!hasGun) return;
        IGun iGun = (IGun) hand.m_41720_();
        int mag = iGun.getCurrentAmmoCount(hand);
        int cap = magCapacity(iGun, hand);
        int reserve = countReserve(data, hand);

        // TOP (amber): caliber.
        drawScaled(g, font, caliberOf(iGun, hand, data), ix + 3, rowY + 3, AMBER, 0.60f);
        // BOT under caliber: reserve total.
        String res = reserve >= 999999 ? "\u221E" : String.valueOf(reserve);
        // Reserve reaches the 999999 threshold when a single ammo box is at its cap or totals add
        // up past it, and then shows an infinity sign. The text is centred in the 30px left
        // column.
        int resW = (int) (font.m_92895_(res) * 0.70f);
        drawScaled(g, font, res, ix + LEFT_W / 2 - resW / 2, rowY + 14, WHITE, 0.70f);

        // TOP (white, centered): mag.
        String magStr = mag + "/" + cap;
        float ms = 0.70f;
        int magW = (int) (font.m_92895_(magStr) * ms);
        // Centred in the 35px right column, and red when the magazine is empty.
        drawScaled(g, font, magStr, vDiv + (INFO_W - LEFT_W - magW) / 2f, rowY + 3,
                mag > 0 ? WHITE : RED, ms);
        // BOT: bullets lit by fire mode (safety 0, semi 1, burst 2, auto 3).
        String fm;
        // If the fire-mode lookup throws, the name is read from the stack's "GunFireMode" tag,
        // falling back to "SEMI" when the tag is absent.
        try {
            fm = iGun.getFireMode(hand).name();
        } catch (Throwable t) {
            fm = (hand.m_41783_() != null && hand.m_41783_().m_128441_("GunFireMode"))
                    ? hand.m_41783_().m_128461_("GunFireMode") : "SEMI";
        }
        // Names not listed, including "SEMI", light one bullet.
        int lit = switch (fm.toUpperCase()) {
            case "AUTO" -> 3; case "BURST" -> 2; case "SAFETY" -> 0; default -> 1; };
        // Three bullets at 7px spacing, each 5px wide, give 7 + 7 + 5 = 19px, which centres the
        // group in the right column.
        int bulletsTotal = 19;
        int bx = vDiv + (INFO_W - LEFT_W - bulletsTotal) / 2;
        for (int i = 0; i < 3; i++) {
            // Dim bullets keep the amber RGB and drop alpha from 0xFF to 0x40. Semi lights only
            // the middle bullet, burst the first two, auto all three.
            int col = lit == 3 ? AMBER
                    : lit == 2 ? (i < 2 ? AMBER : AMBER & 0x40FFFFFF)
                    : lit == 1 ? (i == 1 ? AMBER : AMBER & 0x40FFFFFF)
                    : (AMBER & 0x40FFFFFF); // safety: all dim
            drawBulletSlant(g, bx + i * 7, rowY + 14, col);
        }
        // chamber ready pip (green / off).
        if (iGun.hasBulletInBarrel(hand)) {
            // A 3x3 pip inside the panel's bottom-right corner.
            g.m_280509_(ix + INFO_W - 5, rowY + ROW_H - 5, ix + INFO_W - 2, rowY + ROW_H - 2, GREEN);
        }
    }

    /** Renders the bars wrapped in a uniform HUD-scale transform anchored at the bottom-right corner. */
    private static void renderBars(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
        // Translating to (w, h), scaling, and translating back keeps the bottom-right corner
        // fixed, so a point d pixels from it ends up 1.6d away. The push and pop keep the scale
        // from affecting later overlays.
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(w, h, 0);
        pose.m_85841_(HUD_SCALE, HUD_SCALE, 1f);
        pose.m_252880_(-w, -h, 0);
        renderBarsInner(g, pt, w, h);
        pose.m_85849_();
    }

    // ================= draw helpers =================

    private static void drawStatRow(GuiGraphics g, Font font, int iconX, int barX, int pctX, int y,
                                    float pct, String icon, int iconCol, int top, int bot, int bg) {
        float s = 0.5f; // icon drawn at half size
        // Vertically centres the half-size icon within the 4px bar height.
        drawScaled(g, font, icon, iconX, y + (BAR_H - font.f_92741_ * s) / 2f, iconCol, s);
        // bar background, gradient fill, outline
        g.m_280509_(barX, y, barX + BAR_W, y + BAR_H, bg);
        // Fill width is the clamped fraction of 56px, so 0.5 gives 28px; the gradient is skipped
        // at zero width.
        int fw = Math.round(BAR_W * Math.max(0f, Math.min(1f, pct)));
        if (fw > 0) g.m_280024_(barX, y, barX + fw, y + BAR_H, top, bot);
        g.m_280637_(barX, y, BAR_W, BAR_H, 0x44FFFFFF);
        // percentage, half size, in its own dim box at the row's right.
        int boxH = BAR_H + 1;
        // The percentage box is 1px taller than the bar it sits beside.
        g.m_280637_(pctX, y, PCT_W, boxH, DIVIDER);
        // Uses the eased value, so the number drifts toward the target along with the bar.
        String p = Math.round(pct * 100) + "%";
        float ps = 0.5f;
        int tw = (int) (font.m_92895_(p) * ps);
        float th = font.f_92741_ * ps;
        drawScaled(g, font, p, pctX + (PCT_W - tw) / 2f, y + (boxH - th) / 2f, WHITE, ps);
    }

    /** Crit strip: red-to-green gradient in 4px segments with a marker at the current HP. */
    private static void drawCritStrip(GuiGraphics g, int x, int y, int w, float hp) {
        // A 56px strip gives 14 segments. Each is coloured by its right edge, so the first uses t
        // = 4/56 and the last is full green. The min clamps the final segment when the width is
        // not a multiple of 4.
        int seg = 4;
        for (int i = 0; i < w; i += seg) {
            float t = Math.min(1f, (float) (i + seg) / w); // red->green across the bar
            g.m_280509_(x + i, y, Math.min(x + i + seg, x + w), y + CRIT_H, lerpColor(CRIT_LOW, CRIT_HIGH, t));
        }
        // current-HP marker column
        int mx = x + Math.round(w * Math.max(0f, Math.min(1f, hp)));
        // The marker sits at x + round(w * hp) and extends 1px above and below the strip. At full
        // HP it lands just past the strip's right end.
        g.m_280509_(mx, y - 1, mx + 1, y + CRIT_H + 1, 0xFFFFFFFF);
    }

    /** Slanted bullet: 2px segments stepping up-right by 1px each. */
    private static void drawBulletSlant(GuiGraphics g, int x, int y, int color) {
        // The four 2x2 squares run from y+5 up to y+2, covering rows y+2 to y+6 and 5px of width.
        for (int s = 0; s < 4; s++) {
            int yy = y + 5 - s;
            g.m_280509_(x + s, yy, x + s + 2, yy + 2, color);
        }
    }

    /**
     * Translating before scaling keeps x and y as unscaled positions while glyphs scale about the
     * text origin. This is nested inside the HUD scale, so the two multiply.
     */
    private static void drawScaled(GuiGraphics g, Font font, String text, float x, float y, int color, float scale) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        pose.m_85841_(scale, scale, 1f);
        g.m_280056_(font, text, 0, 0, color, true); // with shadow
        pose.m_85849_();
    }

    /**
     * Linear per-channel interpolation truncated to int; the output is always opaque and the
     * inputs' alpha is ignored. For example, the red channel 0xB3 to 0x6F at t = 0.5 gives 145.
     */
    private static int lerpColor(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg2 = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | (((int) (ar + (br - ar) * t)) << 16)
                | (((int) (ag + (bg2 - ag) * t)) << 8)
                | ((int) (ab + (bb - ab) * t));
    }

    // ================= ammo logic =================

    private static int magCapacity(IGun gun, ItemStack stack) {
        // The gun index capacity, with attachments applied, is used when it is present and
        // positive; any throwable drops to the fallback.
        try {
            Optional<ClientGunIndex> idx = TimelessAPI.getClientGunIndex(gun.getGunId(stack));
            if (idx.isPresent()) {
                int cap = AttachmentDataUtils.getAmmoCountWithAttachment(stack, idx.get().getGunData());
                if (cap > 0) return cap;
            }
        } catch (Throwable ignored) {}
        // The fallback capacity is the largest current count ever seen for this gun id, at least
        // 1. A gun first seen holding 12 rounds shows 12/12, then 11/12 after a shot. A gun first
        // seen empty stores 0 and shows 0/1.
        String id = gun.getGunId(stack).toString();
        int cur = gun.getCurrentAmmoCount(stack);
        Integer known = CAPACITY.get(id);
        if (known == null || cur > known) { known = Math.max(cur, known == null ? 0 : known); CAPACITY.put(id, known); }
        return Math.max(1, known);
    }

    /**
     * Prefers the uppercased path of the index's ammo id. Otherwise it uses the registry path of
     * the first grid ammo item that fits the gun, else "AMMO".
     */
    private static String caliberOf(IGun gun, ItemStack hand, GearInventoryData data) {
        try {
            Optional<ClientGunIndex> idx = TimelessAPI.getClientGunIndex(gun.getGunId(hand));
            if (idx.isPresent()) return idx.get().getGunData().getAmmoId().m_135815_().toUpperCase();
        } catch (Throwable ignored) {}
        if (data != null) {
            for (GridStack gs : data.getGrid().getItems()) {
                ItemStack s = gs.getStack();
                if (s.m_41619_() || !(s.m_41720_() instanceof IAmmo a)) continue;
                if (a.isAmmoOfGun(hand, s))
                    return BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).m_135815_().toUpperCase();
            }
        }
        return "AMMO";
    }

    /**
     * Picks the topmost, then leftmost, allowed non-gun stack; stacks failing both checks on the
     * next line are skipped.
     */
    private static ItemStack findConsumable(GearInventoryData data) {
        if (data == null) return ItemStack.f_41583_;
        GridStack best = null;
        for (GridStack gs : data.getGrid().getItems()) {
            ItemStack s = gs.getStack();
            if (s.m_41619_() || s.m_41720_() instanceof IGun) continue;
            if (!ConsumableSlotConfig.isAllowed(s)) continue;
            if (!s.m_41614_() && s.m_41779_() <= 0) continue;
            // The comparison is strict, so of two stacks at the same cell, the one listed first
            // wins.
            if (best == null || gs.getY() < best.getY() || (gs.getY() == best.getY() && gs.getX() < best.getX())) best = gs;
        }
        return best == null ? ItemStack.f_41583_ : best.getStack();
    }

    /**
     * Returns at least 1, including for null data, so the count label stays hidden when nothing
     * matches.
     */
    private static int countSameModel(GearInventoryData data, ItemStack sample) {
        if (data == null) return 1;
        int total = 0;
        for (GridStack gs : data.getGrid().getItems()) {
            if (ItemIdentity.sameModel(gs.getStack(), sample)) total += gs.getStack().m_41613_();
        }
        return Math.max(total, 1);
    }

    /**
     * Loose ammo counts by stack size, and boxes count by their stored amount capped at 999999
     * each. The sum across several boxes can still pass that cap.
     */
    private static int countReserve(GearInventoryData data, ItemStack gun) {
        if (data == null) return 0;
        int total = 0;
        for (GridStack gs : data.getGrid().getItems()) {
            ItemStack s = gs.getStack();
            if (s.m_41619_()) continue;
            if (s.m_41720_() instanceof IAmmo a && a.isAmmoOfGun(gun, s)) total += s.m_41613_();
            else if (s.m_41720_() instanceof IAmmoBox b && b.isAmmoBoxOfGun(gun, s))
                total += Math.min(b.getAmmoCount(s), 999999);
        }
        return total;
    }
}
