// Stand-in for Minecraft's TooltipComponent: marker for an item's extra tooltip image data.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
