package com.pribetor.hdws.rarity;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Resolves the set of item stacks whose rarity is in the spawn-rule bitmask. */
public final class RaritySpawnPool {

    private RaritySpawnPool() {}

    private static ItemStack gunStack(ResourceLocation gunId) {
        // Resolve the modern-gun item from the registry at call time;
        // matches() checks the stored GunId, so this stub's own rarity never leaks into matching.
        Item gun = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("tacz", "modern_kinetic_gun"));
        // If the TaCZ gun item is not registered, an empty stack is returned and pool() skips it.
        if (gun == null || gun == Items.f_41852_) return ItemStack.f_41583_;
        ItemStack st = new ItemStack(gun);
        st.m_41784_().m_128359_("GunId", gunId.toString());
        return st;
    }

    private static boolean matches(ItemStack st, int mask) {
        Rarity r = RarityConfig.of(st);
        // Bit n of the mask selects the rarity with ordinal n, e.g. mask 0b101 keeps ordinals 0
        // and 2. Reordering Rarity constants changes what stored masks select.
        return r != null && (mask & (1 << r.ordinal())) != 0;
    }

    /** Build the candidate pool for {@code mask}. */
    public static List<ItemStack> pool(int mask) {
        List<ItemStack> pool = new ArrayList<>();
        // A zero mask can match nothing, so both scans are skipped.
        if (mask == 0) return pool;
        try {
            for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
                ItemStack st = gunStack(e.getKey());
                if (!st.m_41619_() && matches(st, mask)) pool.add(st);
            }
        } catch (Throwable ignored) {
            // TACZ unavailable — scan just the registry items below.
        }
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item instanceof IGun) continue; // guns handled by the TACZ pass above (avoid dupes)
            // A fresh stack has no GunId tag, so registry items are judged by item_rarities.json
            // alone.
            ItemStack st = new ItemStack(item);
            if (matches(st, mask)) pool.add(st);
        }
        return pool;
    }
}
