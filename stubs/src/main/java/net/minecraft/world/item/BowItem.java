// Stand-in for Minecraft's BowItem: a one-per-stack item used by holding right-click.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
