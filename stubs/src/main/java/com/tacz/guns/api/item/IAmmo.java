// Stand-in for TaCZ's IAmmo: an ammo item whose ammo id lives in the stack's NBT.
package com.tacz.guns.api.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmo {
    String AMMO_ID = "AmmoId";

    default ResourceLocation getAmmoId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        ResourceLocation id = tag != null && tag.m_128425_(AMMO_ID, 8) ? ResourceLocation.m_135820_(tag.m_128461_(AMMO_ID)) : null;
        return id != null ? id : DefaultAssets.EMPTY_AMMO_ID;
    }

    default void setAmmoId(ItemStack stack, ResourceLocation id) {
        stack.m_41784_().m_128359_(AMMO_ID, id.toString());
    }

    /** True when the gun's index names this stack's ammo id as its ammo. */
    default boolean isAmmoOfGun(ItemStack gun, ItemStack ammo) {
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return false;
        ResourceLocation ammoId = getAmmoId(ammo);
        return !DefaultAssets.EMPTY_AMMO_ID.equals(ammoId) && TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(CommonGunIndex::getGunData).map(d -> ammoId.equals(d.getAmmoId())).orElse(false);
    }
}
