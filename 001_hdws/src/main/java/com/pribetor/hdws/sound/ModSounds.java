/*
 * Registers the mod's sound events with Forge through one deferred register in the hdws namespace.
 * Each public field is a handle that the private helper creates while the class initializes. The
 * sound events exist only after SOUNDS has been added to a mod event bus.
 */
package com.pribetor.hdws.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All mod sounds are registered here. Each event resolves by id to hdws:&lt;name&gt;. */
public final class ModSounds {

    /**
     * Declared before the handle fields on purpose: static initializers run in textual order, so
     * if this came later, register() would see a null SOUNDS.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "hdws");

    // Inventory UI
    public static final RegistryObject<SoundEvent> INVENTORY_OPEN  = register("inventory_open");
    public static final RegistryObject<SoundEvent> INVENTORY_CLOSE = register("inventory_close");

    // Item interaction
    public static final RegistryObject<SoundEvent> ITEM_PICKUP = register("item_pickup");
    public static final RegistryObject<SoundEvent> ITEM_PLACE  = register("item_place");
    public static final RegistryObject<SoundEvent> ITEM_SWAP   = register("item_swap");
    public static final RegistryObject<SoundEvent> ITEM_ROTATE = register("item_rotate");
    public static final RegistryObject<SoundEvent> ITEM_DROP   = register("item_drop");

    // Container / loot
    public static final RegistryObject<SoundEvent> LOOT_TAKE_ALL = register("loot_take_all");

    // Crate signal
    public static final RegistryObject<SoundEvent> CRATE_SIGNAL = register("crate_signal");

    /**
     * One name serves as both the registry key and the sound id, so "item_pickup" becomes
     * hdws:item_pickup. The supplier runs only when Forge fires registration.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("hdws", name)));
    }

    private ModSounds() {}
}
