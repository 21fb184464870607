// Stand-in for TaCZ's AmmoItem: one item for every ammo type, its AmmoId tag picks the index entry.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AmmoItem extends Item implements IAmmo {
    public AmmoItem() {
        super(new Item.Properties());
    }

    /** The ammo index's stack size (64 for unknown ammo). */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        return TimelessAPI.getCommonAmmoIndex(getAmmoId(stack)).map(CommonAmmoIndex::getStackSize).orElse(super.getMaxStackSize(stack));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return TimelessAPI.getCommonAmmoIndex(getAmmoId(stack)).map(CommonAmmoIndex::getName)
                .filter(n -> !n.isEmpty()).<Component>map(Component::m_237115_).orElseGet(() -> super.m_7626_(stack));
    }
}
