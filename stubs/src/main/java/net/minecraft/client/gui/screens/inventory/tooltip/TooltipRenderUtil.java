// Stand-in for Minecraft's TooltipRenderUtil: paints the dark tooltip box with its purple frame.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public final class TooltipRenderUtil {
    private TooltipRenderUtil() {
    }

    /**
     * The z argument is ignored here; vanilla draws the box at that depth.
     */
    public static void m_280205_(GuiGraphics graphics, int x, int y, int width, int height, int z) {
        graphics.m_280509_(x - 3, y - 4, x + width + 3, y - 3, 0xF0100010);
        graphics.m_280509_(x - 3, y + height + 3, x + width + 3, y + height + 4, 0xF0100010);
        graphics.m_280509_(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        graphics.m_280024_(x - 3, y - 3, x - 2, y + height + 3, 0x505000FF, 0x5028007F);
        graphics.m_280024_(x + width + 2, y - 3, x + width + 3, y + height + 3, 0x505000FF, 0x5028007F);
        graphics.m_280509_(x - 3, y - 3, x + width + 3, y - 2, 0x505000FF);
        graphics.m_280509_(x - 3, y + height + 2, x + width + 3, y + height + 3, 0x5028007F);
    }
}
