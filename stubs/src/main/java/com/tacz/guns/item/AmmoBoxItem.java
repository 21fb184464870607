// Stand-in for TaCZ's AmmoBoxItem: holds one ammo type's rounds in its NBT; its tooltip tells which and how many.
package com.tacz.guns.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.config.sync.SyncConfig;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AmmoBoxItem extends Item implements IAmmoBox {
    public AmmoBoxItem() {
        super(new Item.Properties().stacksTo(1));
    }

    /** "9mm: 20 / 270" (rounds held of the box's capacity: ammo stack size x multiplier x (level + 1)), or "Empty". */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation ammo = getAmmoId(stack);
        CommonAmmoIndex index = TimelessAPI.getCommonAmmoIndex(ammo).orElse(null);
        if (DefaultAssets.EMPTY_AMMO_ID.equals(ammo) || index == null) {
            tooltip.add(Component.m_237115_("tooltip.tacz.ammo_box.empty"));
            return;
        }
        int capacity = index.getStackSize() * SyncConfig.AMMO_BOX_STACK_SIZE.get() * (getAmmoLevel(stack) + 1);
        tooltip.add(Component.m_237115_(index.getName()).append(": " + getAmmoCount(stack) + " / " + capacity));
    }
}
