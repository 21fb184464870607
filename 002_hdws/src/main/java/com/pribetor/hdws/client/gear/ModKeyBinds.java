/*
 * Declares the mod's client key mappings as shared static fields, which other client classes read
 * through matches, matchesMouse or consumeClick, and registers all nine with the game when the mod
 * event bus fires RegisterKeyMappingsEvent. All use one category key, so they are grouped together
 * in the controls screen. Several share a default key: F for pickup, loot bag, crate and zone
 * storage, and G for dropping and the grenade wheel.
 */
package com.pribetor.hdws.client.gear;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Все клавиатурные привязки HDWS SYSTEM.
 * Если клавиша занята другими модами — можно перепривязать в настройках управления Minecraft.
 */
@Mod.EventBusSubscriber(modid = "hdws", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModKeyBinds {

    /**
     * Built with the constructor that takes no input type, which defaults to a keyboard key like
     * the others.
     */
    public static final KeyMapping DROP_ITEM_KEY = new KeyMapping(
            "key.hdws.drop_item",
            GLFW.GLFW_KEY_G,  // Выбрасывание предметов
            "key.categories.hdws"
    );

    public static final KeyMapping OPEN_WHEEL_KEY = new KeyMapping(
            "key.hdws.open_wheel",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,  // Радиальное колесо
            "key.categories.hdws"
    );

    /**
     * ItemPickupClientHandler drains this mapping's presses with consumeClick on every client
     * tick, so presses queued while a screen was open are used up too.
     */
    public static final KeyMapping PICKUP_ITEM_KEY = new KeyMapping(
            "key.hdws.pickup_item",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,  // Подобрать предмет, на который навёлся в мире
            "key.categories.hdws"
    );

    public static final KeyMapping QUICK_USE_KEY = new KeyMapping(
            "key.hdws.quick_use_slot",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,  // Быстрое использование предмета
            "key.categories.hdws"
    );

    /**
     * GrenadeWheelScreen checks this same mapping, as a key or a mouse button, to confirm a choice
     * and close.
     */
    public static final KeyMapping OPEN_GRENADE_WHEEL_KEY = new KeyMapping(
            "key.hdws.open_grenade_wheel",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,  // Колесо гранат
            "key.categories.hdws"
    );

    /** Открыть сумку с лутом. */
    public static final KeyMapping OPEN_LOOT_BAG_KEY = new KeyMapping(
            "key.hdws.open_loot_bag",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.hdws"
    );

    /** Открыть ящик с лутом. */
    public static final KeyMapping OPEN_CRATE_KEY = new KeyMapping(
            "key.hdws.open_crate",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.hdws"
    );

    /** Использовать блок зоны хранилища. */
    public static final KeyMapping ZONE_STORAGE_KEY = new KeyMapping(
            "key.hdws.zone_storage",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.hdws"
    );

    /** Отметить игрока. */
    public static final KeyMapping MARK_PLAYER_KEY = new KeyMapping(
            "key.hdws.mark_player",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB,
            "key.categories.hdws"
    );

    /**
     * A field not passed here is never registered, so a new mapping must be added both as a field
     * and to this list.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(DROP_ITEM_KEY);
        event.register(OPEN_WHEEL_KEY);
        event.register(PICKUP_ITEM_KEY);
        event.register(QUICK_USE_KEY);
        event.register(OPEN_GRENADE_WHEEL_KEY);
        event.register(OPEN_LOOT_BAG_KEY);
        event.register(MARK_PLAYER_KEY);
        event.register(OPEN_CRATE_KEY);
        event.register(ZONE_STORAGE_KEY);
    }
}
