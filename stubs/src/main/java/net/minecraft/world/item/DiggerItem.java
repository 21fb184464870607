// Stand-in for Minecraft's DiggerItem: a melee tool (one per stack).
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }
}
