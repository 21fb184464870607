package com.pribetor.hdws;

import com.pribetor.hdws.config.HdwsConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Test items, registered once, and the mod's default item sizes. */
public final class TestItems {
    static {
        // Loads every config group's defaults; gear_item_sizes gives minecraft:*_helmet a 1x2 footprint.
        HdwsConfig.reset();
    }

    /** 1x1, stacks to 64. */
    public static final Item PLAIN = register("hdwstest:plain", new Item(new Item.Properties()));
    /** 1x1, stacks to 16. */
    public static final Item SMALL_STACK = register("hdwstest:small_stack", new Item(new Item.Properties().stacksTo(16)));
    /** 4x2 (the registry-path rule for "rifle"), stacks to 1. */
    public static final Item RIFLE = register("hdwstest:test_rifle", new Item(new Item.Properties().stacksTo(1)));
    /** 1x2 (the config default "minecraft:helmet" through the *_helmet fallback), stacks to 64. */
    public static final Item HELMET = register("minecraft:hdwstest_helmet", new Item(new Item.Properties()));

    private TestItems() {}

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(new ResourceLocation(id), item);
    }

    public static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }
}
