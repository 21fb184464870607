package com.pribetor.hdws.client.gear;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Health plate drawn near the bottom of the screen when a player is marked or has been
 * hit recently — either during the {@link PlayerMarkerData#MARK_DURATION_MS} mark
 * or for {@link PlayerMarkerData#HIT_PLATE_MS} after each hit.
 * Shows name, health bar and percentage in one compact bar with a faint border.
 * Fades out over the last 0.8s of its timer.
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class PlayerPlateOverlay implements IGuiOverlay {

    public static final PlayerPlateOverlay INSTANCE = new PlayerPlateOverlay();

    private static final int PLATE_WIDTH = 150;
    private static final int PLATE_HEIGHT = 38;
    private static final int PLATE_Y_FROM_BOTTOM = 92;
    private static final long FADE_MS = 800L;

    private PlayerPlateOverlay() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The class subscribes on the mod bus, which is where this registration event is
        // delivered.
        event.registerAboveAll("player_plate", INSTANCE);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        AbstractClientPlayer target = PlayerMarkerData.resolvePlateTarget();
        if (target == null) return;

        float maxHp = target.m_21233_();
        // The maxHp > 0 guard avoids dividing by zero. Clamping keeps health above max from
        // overflowing the bar.
        float frac = maxHp > 0 ? Mth.m_14036_(target.m_21223_() / maxHp, 0f, 1f) : 0f;

        long remain = PlayerMarkerData.plateRemainderMs(target);
        long fade = Math.min(remain, FADE_MS);
        // Alpha ramps linearly over the last 800 ms: 400 ms left gives 127, and 800 ms or more
        // gives 255.
        int alpha = (int) (255L * fade / FADE_MS);
        // Plates this faint are skipped. Past this point alpha is at least 5, so the textAlpha
        // floor never applies.
        if (alpha <= 4) return;
        int textAlpha = Math.max(4, alpha);
        // The background runs at about 56% of alpha: 255 gives 144, while 5 gives 2 and is raised
        // to 4.
        int bgAlpha = Math.max(4, alpha * 144 / 255);

        int x = screenWidth / 2 - PLATE_WIDTH / 2;
        int y = screenHeight - PLATE_Y_FROM_BOTTOM;

        // Background + faint gray border.
        g.m_280509_(x, y, x + PLATE_WIDTH, y + PLATE_HEIGHT, bgAlpha << 24);
        g.m_280637_(x, y, PLATE_WIDTH, PLATE_HEIGHT, (alpha << 24) | 0x3C3C3C);

        // Name, centered, top row (muted near-white).
        String name = target.m_7755_().getString();
        g.m_280137_(mc.f_91062_, name, screenWidth / 2, y + 4, (textAlpha << 24) | 0xE8E8E8);

        // Health bar (dark-red empty, HP-colored fill).
        int barX = x + 8;
        int barY = y + 17;
        int barW = PLATE_WIDTH - 16;
        int barH = 8;
        g.m_280509_(barX, barY, barX + barW, barY + barH, (alpha << 24) | 0x2A1010);
        // Truncated, e.g. frac 0.5 fills 67 of 134 px; a tiny fraction can fill nothing.
        int fillW = (int) (barW * frac);
        if (fillW > 0) {
            g.m_280509_(barX, barY, barX + fillW, barY + barH, (alpha << 24) | hpColor(frac));
        }

        // Percentage, right-aligned (light gray).
        String pct = Math.round(frac * 100) + "%";
        // Rounded, so 0.996 shows 100% even though the bar is not quite full.
        g.m_280488_(mc.f_91062_, pct, x + PLATE_WIDTH - mc.f_91062_.m_92895_(pct) - 5, y + 28,
                (textAlpha << 24) | 0xDADADA);
    }

    private static int hpColor(float frac) {
        // Thresholds are exclusive: exactly 55% is yellow and exactly 25% is red.
        if (frac > 0.55f) return 0x54E854;   // green
        if (frac > 0.25f) return 0xE8D24C;   // yellow
        return 0xE84C4C;                     // red
    }
}
