package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.lootbag.LootBagHintOverlay;
import com.pribetor.hdws.gear.QuickAccessConfig;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.network.OpenLootBagPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SelectWeaponPacket;
import com.pribetor.hdws.network.UseQuickAccessPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side key and mouse input dispatch.
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public class ClientInputHandler {

    /** Whether we're waiting for the combo detection window to see if a second key arrives */
    private static boolean wheelPressPending = false;
    /** Ticks remaining in the combo window */
    private static int wheelOpenTimer = -1;

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Action 1 is a key press
        if (event.getAction() == 1 && mc.f_91080_ == null
                && ModKeyBinds.MARK_PLAYER_KEY.m_90832_(event.getKey(), event.getScanCode())
                && PlayerMarkerData.markAimedPlayer()) {
            // Drain the queued clicks so this press is not handled again later through that
            // mapping.
            while (mc.f_91066_.f_92092_.m_90859_()) {
                // Discard queued clicks of this mapping.
            }
            return;
        }

        // Handle quick-access digit keypresses while the wheel key is held or the wheel is open
        if (event.getAction() == 1) {
            // This runs before the wheel is armed, so a digit pressed while the wheel key is held
            // uses a quick slot. Subtracting one turns the digit into index 0 to 8.
            int digit = digitFromKey(event.getKey());
            if (digit != -1) {
                if (mc.f_91080_ == null && ModKeyBinds.OPEN_WHEEL_KEY.m_90857_()) {
                    useQuickSlot(digit - 1);
                    return;
                }
                if (mc.f_91080_ instanceof QuickAccessScreen wheel) {
                    wheel.selectAndUse(digit - 1);
                    return;
                }
            }
        }

        // Arm the quick-access wheel. It opens after the combo window in onClientTick,
        // so digits pressed while the bind is held still use quick slots.
        if (event.getAction() == 1 && mc.f_91080_ == null
                && ModKeyBinds.OPEN_WHEEL_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            armWheelPending();
        }
        if (mc.f_91080_ != null) return;

        // Digit keys 1-4 (key codes 49-52) select weapon slot 1-4.
        if (event.getAction() == 1 && !ModKeyBinds.OPEN_WHEEL_KEY.m_90857_()) {
            for (int i = 0; i < 4; i++) {
                if (event.getKey() == 49 + i) {
                    ModNetwork.CHANNEL.sendToServer(new SelectWeaponPacket(i + 1));
                    break;
                }
            }
        }

        checkCustomBinds();
    }

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (event.getAction() == 1
                && ModKeyBinds.OPEN_WHEEL_KEY.m_90830_(event.getButton())) {
            armWheelPending();
        }
        checkCustomBinds();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The pending check runs once per tick, in the START phase.
        if (event.phase != TickEvent.Phase.START) return;
        if (!wheelPressPending) return;

        Minecraft mc = Minecraft.m_91087_();
        // Releasing the key, opening any screen or losing the player cancels the pending wheel
        // without opening it.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !ModKeyBinds.OPEN_WHEEL_KEY.m_90857_()) {
            wheelPressPending = false;
            wheelOpenTimer = -1;
            return;
        }

        // With a window of 5, the wheel opens on the fifth tick after arming if the key is still
        // held.
        wheelOpenTimer--;
        if (wheelOpenTimer <= 0) {
            // No second key detected — open the quick-access wheel.
            wheelPressPending = false;
            wheelOpenTimer = -1;
            mc.m_91152_(new QuickAccessScreen());
        }
    }

    private static void armWheelPending() {
        // Repeated presses during the window do not restart the timer.
        if (wheelPressPending) return;
        int window = QuickAccessConfig.COMBO_WINDOW_TICKS.get();
        // A window of zero or less skips combo detection and opens the wheel immediately.
        if (window <= 0) {
            Minecraft.m_91087_().m_91152_(new QuickAccessScreen());
            return;
        }
        wheelPressPending = true;
        wheelOpenTimer = window;
        // A digit already held when the wheel key goes down counts as the combo. useQuickSlot then
        // clears the pending state, so the wheel does not open.
        int heldDigit = firstHeldDigit();
        if (heldDigit != -1) useQuickSlot(heldDigit - 1);
    }

    private static void useQuickSlot(int index) {
        // The pending state is cleared before the checks, so any quick-slot attempt cancels the
        // wheel even if nothing is sent.
        wheelPressPending = false;
        wheelOpenTimer = -1;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (index < 0 || index >= 9) return;
        ItemStack bound = QuickAccessData.getBoundStack(index);
        if (bound.m_41619_()) return;
        ModNetwork.CHANNEL.sendToServer(new UseQuickAccessPacket(bound));
    }

    /** Maps the top-row digits (49-57) and keypad digits (321-329) to 1-9, otherwise -1. */
    private static int digitFromKey(int keyCode) {
        if (keyCode >= 49 && keyCode <= 57) {
            return keyCode - 49 + 1;
        }
        if (keyCode >= 321 && keyCode <= 329) {
            return keyCode - 321 + 1;
        }
        return -1;
    }

    private static int firstHeldDigit() {
        // Digits are checked from 1 upward, so the lowest held digit wins.
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        for (int i = 0; i < 9; i++) {
            if (InputConstants.m_84830_(window, 49 + i)) return i + 1;
            if (InputConstants.m_84830_(window, 321 + i)) return i + 1;
        }
        return -1;
    }

    private static void checkCustomBinds() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // Discard wheel key clicks; the wheel is opened through armWheelPending.
        while (ModKeyBinds.OPEN_WHEEL_KEY.m_90859_()) {
        }

        // Open grenade wheel
        while (ModKeyBinds.OPEN_GRENADE_WHEEL_KEY.m_90859_()) {
            mc.m_91152_(new GrenadeWheelScreen());
        }

        // Open loot bag when looking at it
        while (ModKeyBinds.OPEN_LOOT_BAG_KEY.m_90859_()) {
            // While mc.f_91074_.m_5833_() is true, clicks are consumed but no request is sent.
            if (mc.f_91074_.m_5833_()) continue;
            LootBagEntity bag = LootBagHintOverlay.findLookedBag();
            if (bag != null) {
                ClientLootBagData.requestOpen();
                ModNetwork.CHANNEL.sendToServer(new OpenLootBagPacket(bag.m_19879_()));
            }
        }
    }

    // Block mouse wheel scrolling while no GUI is open
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Scrolling is cancelled only in game. Open screens still receive scroll input.
        event.setCanceled(true);
    }
}
