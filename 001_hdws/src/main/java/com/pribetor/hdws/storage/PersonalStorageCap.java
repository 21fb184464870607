/*
 * Exposes a player's personal-storage data as a Forge capability. Provider owns one
 * PersonalStorageData, hands it out only for CAP, and forwards NBT saving and loading to it.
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

/** Capability holding a player's personal-storage data. */
public class PersonalStorageCap {

    /** Stable on-disk id. */
    public static final String SAVE_ID = "hdws:personal_storage";
    /**
     * Same namespace and path as SAVE_ID, in ResourceLocation form.
     */
    public static final ResourceLocation ID = new ResourceLocation("hdws", "personal_storage");

    /**
     * Resolved from the token's generic type, so every lookup for PersonalStorageData gets one
     * shared instance, which the identity check below relies on.
     */
    public static final Capability<PersonalStorageData> CAP =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final PersonalStorageData backend = new PersonalStorageData();
        private final LazyOptional<PersonalStorageData> optional = LazyOptional.of(() -> backend);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Identity comparison works because capability instances are singletons; any other
            // capability, on any side, gets an empty optional.
            return cap == CAP ? optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() { return backend.serializeNBT(); }

        @Override
        public void deserializeNBT(CompoundTag nbt) { backend.deserializeNBT(nbt); }
    }
}
