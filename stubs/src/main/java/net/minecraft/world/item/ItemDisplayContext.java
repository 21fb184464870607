// Stand-in for Minecraft's ItemDisplayContext: where an item model is being shown.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, HEAD, GUI, GROUND, FIXED
}
