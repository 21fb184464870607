/*
 * Registers eight storage upgrade items under the "hdws" namespace through a deferred register,
 * which creates them only once ITEMS is attached to the mod event bus. Each item carries the bonus
 * value it passes to PersonalStorageData.addUpgrade.
 */
package com.pribetor.hdws.storage;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModStorageItems {
    private ModStorageItems() {}

    /**
     * The namespace must match the mod id for these registry names to resolve.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "hdws");

    // 8 upgrades: tiers 1-7 grant a tab bonus; tier 8 (-1) unlocks all tabs.
    public static final RegistryObject<Item> UPGRADE_1 = ITEMS.register("storage_upgrade_1", () -> new StorageUpgradeItem(1));
    public static final RegistryObject<Item> UPGRADE_2 = ITEMS.register("storage_upgrade_2", () -> new StorageUpgradeItem(2));
    /**
     * The bonus is not the tier number: tier 3 adds 4, so tiers 1 and 3 together give bonus 5,
     * which unlocks 1 + 5 = 6 tabs.
     */
    public static final RegistryObject<Item> UPGRADE_3 = ITEMS.register("storage_upgrade_3", () -> new StorageUpgradeItem(4));
    public static final RegistryObject<Item> UPGRADE_4 = ITEMS.register("storage_upgrade_4", () -> new StorageUpgradeItem(6));
    public static final RegistryObject<Item> UPGRADE_5 = ITEMS.register("storage_upgrade_5", () -> new StorageUpgradeItem(8));
    public static final RegistryObject<Item> UPGRADE_6 = ITEMS.register("storage_upgrade_6", () -> new StorageUpgradeItem(10));
    /**
     * Bonus 12 alone already reaches MAX_UNLOCK_BONUS, which unlocks all 13 tabs, the same result
     * as tier 8.
     */
    public static final RegistryObject<Item> UPGRADE_7 = ITEMS.register("storage_upgrade_7", () -> new StorageUpgradeItem(12));
    public static final RegistryObject<Item> UPGRADE_8 = ITEMS.register("storage_upgrade_8", () -> new StorageUpgradeItem(-1));

    /**
     * The list follows tier order and cannot be modified.
     */
    public static final List<RegistryObject<Item>> ALL = List.of(UPGRADE_1, UPGRADE_2, UPGRADE_3, UPGRADE_4,
            UPGRADE_5, UPGRADE_6, UPGRADE_7, UPGRADE_8);
}
