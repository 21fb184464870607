package com.pribetor.hdws.crate;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The loot crates / safes: the blocks, their BlockItems, and the invisible {@link #CRATE_FILLER}
 * block used alongside them.
 */
public final class ModCrateBlocks {
    private ModCrateBlocks() { }

    /**
     * Both registers use the "hdws" namespace, so ids come out as e.g. "hdws:safe_crate". Changing
     * it renames every crate and breaks existing worlds and data that refer to them.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "hdws");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "hdws");

    // Shared properties of the real crates: heavy, hard but breakable, requires the correct tool.
    private static BlockBehaviour.Properties props() {
        // This builds a new Properties object on each call, so every crate block gets its own
        // instance rather than sharing one builder.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(6.0f, 1200.0f) // hard but breakable
                .m_60999_()
                .m_60918_(SoundType.f_56743_) // loud + heavy like a safe
                .m_60955_();
    }

    public static final RegistryObject<Block> PICK_SAFE_CRATE =
            BLOCKS.register("pick_safe_crate", () -> new LootCrateBlock(props(), CrateType.PICK_SAFE));
    /**
     * The block is looked up with get() inside the supplier, so it is only resolved at
     * registration time. Calling PICK_SAFE_CRATE.get() during class init would fail because the
     * block is not registered yet.
     */
    public static final RegistryObject<Item> PICK_SAFE_CRATE_ITEM =
            ITEMS.register("pick_safe_crate", () -> new BlockItem(PICK_SAFE_CRATE.get(), new Item.Properties()));

    public static final RegistryObject<Block> MINI_SAFE_CRATE =
            BLOCKS.register("mini_safe_crate", () -> new LootCrateBlock(props(), CrateType.MINI_SAFE));
    public static final RegistryObject<Item> MINI_SAFE_CRATE_ITEM =
            ITEMS.register("mini_safe_crate", () -> new BlockItem(MINI_SAFE_CRATE.get(), new Item.Properties()));

    /** The base safe. */
    public static final RegistryObject<Block> SAFE_CRATE =
            BLOCKS.register("safe_crate", () -> new LootCrateBlock(props(), CrateType.SAFE));
    /**
     * Any new crate item has to be added to ALL_ITEMS as well, or code that iterates that list
     * will not see it.
     */
    public static final RegistryObject<Item> SAFE_CRATE_ITEM =
            ITEMS.register("safe_crate", () -> new BlockItem(SAFE_CRATE.get(), new Item.Properties()));

    /** All crate items. */
    public static final List<RegistryObject<Item>> ALL_ITEMS = List.of(
            PICK_SAFE_CRATE_ITEM, MINI_SAFE_CRATE_ITEM, SAFE_CRATE_ITEM);

    /**
     * Filler block: unbreakable (hardness -1), drops no loot, and cannot be pushed by pistons.
     */
    public static final RegistryObject<Block> CRATE_FILLER = BLOCKS.register("crate_filler", () -> new CrateFillerBlock(
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(-1.0f, 3_600_000.0f) // unbreakable
                    .m_222994_()
                    .m_60955_()
                    .m_278166_(PushReaction.BLOCK))); // immovable
}
