// Stand-in for Minecraft's TridentItem: a one-per-stack item used by holding right-click.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
