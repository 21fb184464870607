/*
 * Attaches one GearInventoryData to every Player entity under the key hdws:gear and saves it with
 * the entity's NBT. When Forge replaces a player with a cloned entity, the data is copied to the
 * new entity through a serialize and deserialize round trip.
 */
package com.pribetor.hdws.gear;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class GearCapability {
    public static final Capability<GearInventoryData> GEAR =
        CapabilityManager.get(new CapabilityToken<>() {});

    public static final ResourceLocation ID = new ResourceLocation("hdws", "gear");

    /**
     * Owns a single data instance per player and hands it out only for the GEAR capability.
     * Serialization delegates to the data itself.
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final GearInventoryData data = new GearInventoryData();
        private final LazyOptional<GearInventoryData> optional = LazyOptional.of(() -> data);

        @Nonnull
        @Override
        public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
            return cap == GEAR ? optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return data.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            data.deserializeNBT(nbt);
        }
    }

    @Mod.EventBusSubscriber(modid = "hdws")
    public static class AttachEvents {
        @SubscribeEvent
        public static void onAttach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // The original entity's capabilities are revived so getCapability can return its data.
            // They are invalidated again once the copy is done.
            event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(GEAR).ifPresent(oldData -> {
                event.getEntity().getCapability(GEAR).ifPresent(newData -> {
                    // The NBT round trip leaves the new player with its own data object instead of
                    // sharing the old one.
                    newData.deserializeNBT(oldData.serializeNBT());
                });
            });
            event.getOriginal().invalidateCaps();
        }
    }
}
