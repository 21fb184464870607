// Stand-in for TaCZ's ModernKineticGunItem: one item for every gun, its GunId tag picks the index entry.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public ModernKineticGunItem() {
        super(new Item.Properties().stacksTo(1));
    }

    /** The gun's index name key (e.g. "tacz.gun.ak47.name"); the item's own key for unknown guns. */
    @Override
    public Component m_7626_(ItemStack stack) {
        return TimelessAPI.getCommonGunIndex(getGunId(stack)).map(CommonGunIndex::getName)
                .filter(n -> !n.isEmpty()).<Component>map(Component::m_237115_).orElseGet(() -> super.m_7626_(stack));
    }
}
