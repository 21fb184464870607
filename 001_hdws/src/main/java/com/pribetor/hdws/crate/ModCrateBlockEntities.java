/*
 * Registers, under the hdws namespace, the single block-entity type that backs all three crate
 * blocks and that LootCrateBlock compares against when handing out its ticker.
 */
package com.pribetor.hdws.crate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModCrateBlockEntities {

    private ModCrateBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "hdws");

    /**
     * The supplier reads the three crate block registry objects, so it must run only after those
     * blocks are registered.
     */
    public static final RegistryObject<BlockEntityType<LootCrateBlockEntity>> LOOT_CRATE = BLOCK_ENTITIES.register(
            "loot_crate", () -> BlockEntityType.Builder.m_155273_(LootCrateBlockEntity::new,
                    new Block[]{ModCrateBlocks.PICK_SAFE_CRATE.get(),
                    ModCrateBlocks.MINI_SAFE_CRATE.get(),
                    ModCrateBlocks.SAFE_CRATE.get()}).m_58966_(null));
}
