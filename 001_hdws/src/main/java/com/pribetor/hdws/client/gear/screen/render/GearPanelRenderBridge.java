/*
 * Declares the drawing and text-fitting operations a gear panel needs, such as slot cells, lock
 * marks, rotated or centred item icons, a striped backdrop and an orbit ring, plus helpers that
 * choose a text scale or fit a string to an available width.
 */
package com.pribetor.hdws.client.gear.screen.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public interface GearPanelRenderBridge {
    void drawSlotCell(GuiGraphics gfx, int x, int y, int w, int h, boolean hovered);

    void drawLock(GuiGraphics gfx, int x, int y, int cell);

    void renderItem(GuiGraphics gfx, ItemStack stack, int x, int y, int w, int h, int rotation, int cellSize);

    void renderCenteredItem(GuiGraphics gfx, ItemStack stack, int cellX, int cellY, int cellW, int cellH);

    void renderStripedBackdrop(GuiGraphics gfx, int x, int y, int w, int h);

    void drawLensOrbit(GuiGraphics gfx, float centerX, float centerY, int radius, int size);

    float fitScale(String value, int availableWidth, float maxScale);

    String fitText(String value, int availableWidth, float scale);
}
