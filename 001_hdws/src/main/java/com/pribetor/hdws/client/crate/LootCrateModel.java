package com.pribetor.hdws.client.crate;

import com.pribetor.hdws.crate.LootCrateBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Feeds the loot crate's geometry, texture and animation set to GeckoLib, per crate style. */
public class LootCrateModel extends GeoModel<LootCrateBlockEntity> {

    /**
     * Each resource comes from the block entity's crate type, so one model instance serves every
     * crate style.
     */
    @Override
    public ResourceLocation getModelResource(LootCrateBlockEntity be) {
        return be.crateType().modelRl();
    }

    @Override
    public ResourceLocation getTextureResource(LootCrateBlockEntity be) {
        return be.crateType().textureRl();
    }

    @Override
    public ResourceLocation getAnimationResource(LootCrateBlockEntity be) {
        return be.crateType().animRl();
    }
}
