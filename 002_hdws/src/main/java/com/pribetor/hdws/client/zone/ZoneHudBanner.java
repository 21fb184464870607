/*
 * Draws a small labelled box centered over an anchor width, just above topY, but only while
 * ClientZoneData reports the player inside a zone. The text is drawn at half scale inside a
 * filled, bordered box.
 */
package com.pribetor.hdws.client.zone;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Small banner drawn just above the given anchor area while the player is
 * inside a zone.
 */
public final class ZoneHudBanner {

    private static final int BG = 0x98005E00;
    private static final int BORDER = 0xFF00C853;
    private static final int TEXT = 0xFF7DFF7D;
    /** Half the vanilla font size. */
    private static final float TEXT_SCALE = 0.5f;

    private ZoneHudBanner() {}

    public static void render(GuiGraphics g, Font font, int x0, int topY, int anchorW) {
        if (!ClientZoneData.isInside()) return;
        String text = Component.m_237115_("gui.hdws.zone.banner").getString();
        // Text is measured at full size and then scaled, and the cast truncates: 61 px gives 30,
        // so the box is 38 wide with 4 px on each side.
        int tw = (int) (font.m_92895_(text) * TEXT_SCALE);
        int w = tw + 8;
        int h = 9;
        // If the box is wider than the anchor, the offset is clamped to 0, so the box starts at
        // x0.
        int x = x0 + Math.max(0, (anchorW - w) / 2);
        // Leaves a 2 px gap between the box and topY.
        int y = topY - h - 2;
        g.m_280509_(x, y, x + w, y + h, BG);
        g.m_280637_(x, y, w, h, BORDER);
        // Half-size text.
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Centers the scaled line vertically: a line height of 9 becomes 4.5, giving an offset of
        // (9 - 4.5) / 2 = 2.25.
        pose.m_252880_(x + 4, y + (h - font.f_92710_ * TEXT_SCALE) / 2f, 0);
        pose.m_85841_(TEXT_SCALE, TEXT_SCALE, 1f);
        g.m_280056_(font, text, 0, 0, TEXT, false);
        pose.m_85849_();
    }
}
