// Stand-in for Minecraft's ShieldItem: a one-per-stack item used by holding right-click.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
