// Stand-in for Minecraft's CrossbowItem: a one-per-stack item used by holding right-click.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 25;
    }
}
