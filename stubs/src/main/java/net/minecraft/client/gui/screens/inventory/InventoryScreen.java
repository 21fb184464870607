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

    /** Draws an entity standing at (x, y) (its feet), `scale` pixels per block: a grey figure outline here. */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
                                 Quaternionf cameraOrientation, LivingEntity entity) {
        int h = Math.round(scale * 1.8f);
        int w = Math.round(scale * 0.6f);
        int head = Math.max(2, Math.round(scale * 0.5f));
        graphics.m_280509_(x - head / 2, y - h, x + head / 2, y - h + head, 0xFFB08060);
        graphics.m_280509_(x - w / 2, y - h + head, x + w / 2, y - h / 2 + head / 2, 0xFF4060A0);
        graphics.m_280509_(x - w / 2, y - h / 2 + head / 2, x + w / 2, y, 0xFF303070);
    }
}
