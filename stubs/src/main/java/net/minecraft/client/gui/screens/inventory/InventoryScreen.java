// Stand-in for Minecraft's InventoryScreen: the vanilla player inventory screen; the entity preview is a placeholder.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237115_("container.crafting"));
    }

    /**
     * Draws an entity standing at (x, y) (its feet), `scale` pixels per block: a figure outline here, as wide as the body
     * shows when turned by its body yaw (180 faces the viewer), with a mark on the side its face turns to.
     */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
                                 Quaternionf cameraOrientation, LivingEntity entity) {
        double turn = Math.toRadians(entity.f_20883_ - 180);
        double across = Math.max(0.3, Math.abs(Math.cos(turn)));
        int h = Math.round(scale * 1.8f);
        int w = (int) Math.round(scale * 0.6f * across);
        int head = Math.max(2, Math.round(scale * 0.5f));
        int headW = Math.max(2, (int) Math.round(head * across));
        int top = y - h;
        graphics.m_280509_(x - headW / 2, top, x + headW / 2, top + head, 0xFFB08060);
        graphics.m_280509_(x - w / 2, top + head, x + w / 2, y - h / 2 + head / 2, 0xFF4060A0);
        graphics.m_280509_(x - w / 2, y - h / 2 + head / 2, x + w / 2, y, 0xFF303070);
        int face = x + (int) Math.round(Math.sin(turn) * headW / 2.0);
        if (Math.cos(turn) > -0.2) graphics.m_280509_(face - 1, top + head / 3, face + 2, top + head / 3 + 3, 0xFF302018);
    }
}
