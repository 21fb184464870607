/*
 * Registers the zone storage block entity type under the "hdws" namespace through a deferred
 * register, so the type is built only when the registry fires rather than at class load.
 */
package com.pribetor.hdws.zone;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "hdws");

    /**
     * The supplier resolves ModBlocks.ZONE_STORAGE.get(), so the block must already be registered
     * when this runs.
     */
    public static final RegistryObject<BlockEntityType<ZoneStorageBlockEntity>> ZONE_STORAGE = BLOCK_ENTITIES.register("zone_storage",
            () -> BlockEntityType.Builder.m_155273_(ZoneStorageBlockEntity::new, ModBlocks.ZONE_STORAGE.get())
                    .m_58966_(null));
}
