// Stand-in for TaCZ's IAmmoBox: an ammo box whose ammo id, count, level and creative flags live in the stack's NBT.
package com.tacz.guns.api.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmoBox {
    String AMMO_ID = "AmmoId";
    String AMMO_COUNT = "AmmoCount";
    String AMMO_LEVEL = "AmmoLevel";
    String CREATIVE = "Creative";
    String ALL_TYPE_CREATIVE = "AllTypeCreative";

    default ResourceLocation getAmmoId(ItemStack box) {
        CompoundTag tag = box.m_41783_();
        ResourceLocation id = tag != null && tag.m_128425_(AMMO_ID, 8) ? ResourceLocation.m_135820_(tag.m_128461_(AMMO_ID)) : null;
        return id != null ? id : DefaultAssets.EMPTY_AMMO_ID;
    }

    default void setAmmoId(ItemStack box, ResourceLocation id) {
        box.m_41784_().m_128359_(AMMO_ID, id.toString());
    }

    /** An all-type creative box holds an endless supply (Integer.MAX_VALUE). */
    default int getAmmoCount(ItemStack box) {
        if (isAllTypeCreative(box)) return Integer.MAX_VALUE;
        CompoundTag tag = box.m_41783_();
        return tag != null ? tag.m_128451_(AMMO_COUNT) : 0;
    }

    default void setAmmoCount(ItemStack box, int count) {
        box.m_41784_().m_128405_(AMMO_COUNT, Math.max(0, count));
    }

    /** Capacity level: a box holds (level + 1) times the base amount. */
    default int getAmmoLevel(ItemStack box) {
        CompoundTag tag = box.m_41783_();
        return tag != null ? tag.m_128451_(AMMO_LEVEL) : 0;
    }

    default void setAmmoLevel(ItemStack box, int level) {
        box.m_41784_().m_128405_(AMMO_LEVEL, Math.max(0, level));
    }

    default boolean isCreative(ItemStack box) {
        CompoundTag tag = box.m_41783_();
        return tag != null && tag.m_128471_(CREATIVE);
    }

    default boolean isAllTypeCreative(ItemStack box) {
        CompoundTag tag = box.m_41783_();
        return tag != null && tag.m_128471_(ALL_TYPE_CREATIVE);
    }

    default void setCreative(ItemStack box, boolean creative, boolean allType) {
        box.m_41784_().m_128379_(CREATIVE, creative);
        box.m_41784_().m_128379_(ALL_TYPE_CREATIVE, allType);
    }

    /** An all-type creative box feeds every gun; any other box feeds guns whose ammo id matches its own. */
    default boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box) {
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return false;
        if (isAllTypeCreative(box)) return true;
        ResourceLocation ammoId = getAmmoId(box);
        return !DefaultAssets.EMPTY_AMMO_ID.equals(ammoId) && TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(CommonGunIndex::getGunData).map(d -> ammoId.equals(d.getAmmoId())).orElse(false);
    }
}
