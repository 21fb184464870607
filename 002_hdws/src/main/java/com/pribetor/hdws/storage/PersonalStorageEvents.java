/*
 * Registers the storage capability type on the mod bus and attaches a fresh provider to each
 * Player entity on the Forge bus. When a player entity is cloned, it copies the old entity's
 * storage into the new one through an NBT round trip.
 */
package com.pribetor.hdws.storage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class PersonalStorageEvents {
    private PersonalStorageEvents() {}

    @Mod.EventBusSubscriber(modid = "hdws", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBus {
        @SubscribeEvent
        public static void onRegisterCaps(RegisterCapabilitiesEvent event) {
            event.register(PersonalStorageData.class);
        }
    }

    @Mod.EventBusSubscriber(modid = "hdws")
    public static class ForgeBus {
        @SubscribeEvent
        public static void onAttach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                // Each new player starts with an empty PersonalStorageData; saved NBT is loaded
                // into it afterwards.
                event.addCapability(PersonalStorageCap.ID, new PersonalStorageCap.Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // The original's capabilities may already be invalidated, so without this the lookup
            // below would find nothing and the storage would be lost.
            event.getOriginal().reviveCaps();
            PersonalStorageData old = event.getOriginal().getCapability(PersonalStorageCap.CAP).orElse(null);
            if (old != null) {
                PersonalStorageData cur = event.getEntity().getCapability(PersonalStorageCap.CAP).orElse(null);
                // Serializing and then deserializing gives the new player its own item lists
                // instead of sharing the old entity's objects.
                if (cur != null) cur.deserializeNBT(old.serializeNBT());
            }
            // Invalidates the original's capabilities again after the copy.
            event.getOriginal().invalidateCaps();
        }
    }
}
