/*
 * Registers the loot bag entity type under the hdws namespace through a Forge deferred register;
 * LootBagEntity's position constructor reads LOOT_BAG, so that constructor only works once
 * ENTITY_TYPES has been registered.
 */
package com.pribetor.hdws.gear.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    private ModEntities() {}

    /**
     * The builder supplier runs only when Forge fills the registry; the 0.45 by 0.30 size set
     * there is close to the bag's 0.48 by 0.30 culling box.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "hdws");

    /** The loot bag entity type. */
    public static final RegistryObject<EntityType<LootBagEntity>> LOOT_BAG = ENTITY_TYPES.register(
            "loot_bag",
            () -> EntityType.Builder.<LootBagEntity>m_20704_(LootBagEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.30F)
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("loot_bag"));
}
