/*
 * Registers the zone storage block and its item form under the "hdws" namespace through two
 * deferred registers. Both use the id "zone_storage", one in the block registry and one in the
 * item registry. The item supplier resolves ZONE_STORAGE.get(), so blocks must register before
 * items, which Forge's registry order provides.
 */
package com.pribetor.hdws.zone;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Block + BlockItem registrations for the zone storage. */
public final class ModBlocks {
    private ModBlocks() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "hdws");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "hdws");

    /**
     * The properties chain and the new ZoneStorageBlock are built only when the supplier is called
     * by the registry, not when this class loads.
     */
    public static final RegistryObject<Block> ZONE_STORAGE = BLOCKS.register("zone_storage",
            () -> new ZoneStorageBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283772_)
                    .m_60913_(1.5F, 6.0F)
                    .m_60999_()));

    public static final RegistryObject<Item> ZONE_STORAGE_ITEM = ITEMS.register("zone_storage",
            () -> new BlockItem(ZONE_STORAGE.get(), new Item.Properties()));
}
