// Stand-in for Minecraft's BuiltInRegistries: the global registries of items, blocks, entity types, block entity types and sounds.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    /** Items; unknown ids give the item registered as minecraft:air. */
    public static final Registry<Item> ITEM = new Registry<>(new ResourceLocation("minecraft", "item"), AIR);
    public static final Registry<Item> f_257033_ = ITEM;
    /** Blocks; unknown ids give the block registered as minecraft:air. */
    public static final Registry<Block> BLOCK = new Registry<>(new ResourceLocation("minecraft", "block"), AIR);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(new ResourceLocation("minecraft", "entity_type"), null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(new ResourceLocation("minecraft", "block_entity_type"), null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(new ResourceLocation("minecraft", "sound_event"), null);

    private BuiltInRegistries() {}
}
