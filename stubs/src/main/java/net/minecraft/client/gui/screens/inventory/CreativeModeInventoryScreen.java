// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory, shown over the player's inventory menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237115_("itemGroup.inventory"));
    }
}
