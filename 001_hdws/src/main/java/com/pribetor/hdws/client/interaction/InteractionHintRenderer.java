/*
 * Draws a centered hint: a title line, then a box with the bound key in upper case followed by the
 * action text. All of it is drawn inside a pushed HUD frame that is popped at the end.
 */
package com.pribetor.hdws.client.interaction;

import com.pribetor.hdws.client.gear.FixedScaleScreen;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws a title and a "[KEY] Action" banner just under the crosshair,
 * inside the fixed-scale HUD frame.
 */
public final class InteractionHintRenderer {
    private InteractionHintRenderer() {}

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int KEY_BG = 0x90101010;
    private static final int KEY_BORDER = 0xFF9A9A9A;
    private static final int KEY_TEXT = 0xFFFFFFFF;
    private static final int ACTION_TEXT = 0xFFE0E0E0;

    private static final int GAP = 5;
    private static final int KEY_PAD_X = 8;

    public static void render(GuiGraphics g, Font font, Component title,
                              KeyMapping keyMapping, Component action) {
        // Any null argument draws nothing and returns before the frame is pushed, so push and pop
        // stay paired.
        if (g == null || font == null || title == null || keyMapping == null || action == null) return;

        // The two returned values serve as virtual width and height, and the banner starts 10
        // units below center.
        int[] virtual = FixedScaleScreen.pushHudFrame(g);
        int centerX = virtual[0] / 2;
        int y = virtual[1] / 2 + 10;

        g.m_280653_(font, title, centerX, y, TITLE_COLOR);
        y += 14;

        String key = keyMapping.m_90863_().getString().toUpperCase(Locale.ROOT);
        // The box is the line height plus 4, and text sits at (boxH - lineHeight)/2 + 1, e.g. 3
        // units down for a 9-unit font.
        int boxH = font.f_92710_ + 4;
        int keyW = font.m_92895_(key) + KEY_PAD_X;
        int totalW = keyW + GAP + font.m_92852_(action);
        int x = centerX - totalW / 2;

        g.m_280509_(x, y, x + keyW, y + boxH, KEY_BG);
        g.m_280637_(x, y, keyW, boxH, KEY_BORDER);
        g.m_280137_(font, key, x + keyW / 2, y + (boxH - font.f_92710_) / 2 + 1, KEY_TEXT);

        int ax = x + keyW + GAP;
        g.m_280614_(font, action, ax, y + (boxH - font.f_92710_) / 2 + 1, ACTION_TEXT, true);

        FixedScaleScreen.popHudFrame(g);
    }
}
