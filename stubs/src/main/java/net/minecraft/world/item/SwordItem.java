// Stand-in for Minecraft's SwordItem: a melee tool (one per stack).
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }
}
