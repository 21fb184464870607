// Stand-in for TaCZ's GunItemBuilder: makes a gun stack of a gun id (full magazine, the gun's fire mode, no attachments).
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.init.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation id = DefaultAssets.EMPTY_GUN_ID;
    /**
     * Unlike TaCZ's builder, which also sets ammo count and fire mode, this stub offers only
     * setId, so build always fills the magazine.
     */
    private int ammoCount = -1;
    private boolean bulletInBarrel;
    private FireMode fireMode;
    private final List<ItemStack> attachments = new ArrayList<>();

    private GunItemBuilder() {}

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(ModItems.MODERN_KINETIC_GUN);
        var gun = ModItems.MODERN_KINETIC_GUN;
        gun.setGunId(stack, id);
        gun.setFireMode(stack, fireMode != null ? fireMode : gun.getFireMode(stack));
        attachments.forEach(a -> gun.installAttachment(stack, a));
        int full = TimelessAPI.getCommonGunIndex(id).map(i -> i.getGunData().getAmmoAmount()).orElse(0);
        gun.setCurrentAmmoCount(stack, ammoCount >= 0 ? ammoCount : full);
        gun.setBulletInBarrel(stack, bulletInBarrel);
        return stack;
    }
}
