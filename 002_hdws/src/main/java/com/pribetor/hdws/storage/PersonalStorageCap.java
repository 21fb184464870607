/*
 * Exposes one PersonalStorageData per entity through a capability key, and saves and loads it as
 * NBT with the entity.
 */
package com.pribetor.hdws.storage;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/** Hosts the player's personal tabbed storage capability. */
public class PersonalStorageCap {

    public static final ResourceLocation ID = new ResourceLocation("hdws", "personal_storage");
    /**
     * This is filled in once the type is registered in PersonalStorageEvents.onRegisterCaps.
     */
    public static final Capability<PersonalStorageData> CAP = CapabilityManager.get(new CapabilityToken<>() {});

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final PersonalStorageData backend = new PersonalStorageData();
        /**
         * Every lookup gets this same backend instance.
         */
        private final LazyOptional<PersonalStorageData> optional = LazyOptional.of(() -> backend);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Only answers for CAP; the side is ignored.
            return cap == CAP ? optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return backend.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Replaces all stored state, because PersonalStorageData.deserializeNBT clears its
            // maps first.
            backend.deserializeNBT(nbt);
        }
    }
}
