// Stand-in for TaCZ's AmmoBoxItemBuilder: makes an ammo box stack with the default (empty) ammo id, count, level and creative flags.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.init.ModItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AmmoBoxItemBuilder {
    private ResourceLocation ammoId = DefaultAssets.EMPTY_AMMO_ID;
    private int count;
    private int level;
    private boolean creative;
    private boolean allTypeCreative;

    private AmmoBoxItemBuilder() {}

    public static AmmoBoxItemBuilder create() {
        return new AmmoBoxItemBuilder();
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(ModItems.AMMO_BOX);
        var box = ModItems.AMMO_BOX;
        box.setAmmoId(stack, ammoId);
        box.setAmmoCount(stack, count);
        box.setAmmoLevel(stack, level);
        box.setCreative(stack, creative, allTypeCreative);
        return stack;
    }
}
