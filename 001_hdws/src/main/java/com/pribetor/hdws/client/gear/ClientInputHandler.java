package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.interaction.InteractionHintManager;
import com.pribetor.hdws.config.WheelItemsConfig;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.network.OpenCratePacket;
import com.pribetor.hdws.gear.network.OpenLootBagPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SelectWeaponPacket;
import com.pribetor.hdws.network.UseQuickAccessPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side input handling for the gear system.
 *
 * <p>Provides:
 * <ul>
 *   <li>Wheel-open key handling (combo window, quick slot use via number keys)</li>
 *   <li>1-4 key mapping to weapon slot selection</li>
 *   <li>Movement while gear and wheel screens are open</li>
 *   <li>Custom keybinds for the grenade wheel, crates and loot bags</li>
 *   <li>Mouse scroll blocking while no screen is open</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public class ClientInputHandler {

    /**
     * Set while the wheel-open key is held inside the combo window. The tick handler opens the
     * wheel when wheelOpenTimer runs out, and a quick-slot use or a release clears both fields.
     */
    private static boolean wheelPressPending = false;
    /**
     * Ticks left in the combo window, or -1 whenever nothing is pending.
     */
    private static int wheelOpenTimer = -1;

    // ---- Screen-local keyboard input

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // While a gear-screen text field has focus, key presses must reach neither bindings nor
        // movement, so nothing below runs.
        if (mc.f_91080_ instanceof GearScreen gearScreen && gearScreen.isTextInputActive()) {
            suppressTextInputActions();
            return;
        }

        // Mark the player the crosshair is on.
        if (event.getAction() == GLFW.GLFW_PRESS && mc.f_91080_ == null
                && ModKeyBinds.MARK_PLAYER_KEY.m_90832_(event.getKey(), event.getScanCode())
                && PlayerMarkerData.markAimedPlayer()) {
            while (mc.f_91066_.f_92092_.m_90859_()) {
                // Drain queued clicks of this mapping so they don't fire after the mark.
            }
            // Reached only when markAimedPlayer reports success; otherwise the key continues
            // through the normal handling below.
            return;
        }

        if (event.getAction() == GLFW.GLFW_PRESS) {
            // Number-row and numpad keys both count, so 3 and numpad 3 both give 3. The quick-slot
            // index is one less.
            int quickSlotNumber = digitFromKey(event.getKey());
            if (quickSlotNumber != -1) {
                // With the wheel-open key held and no screen open, a digit uses a quick slot
                // instead of selecting a weapon.
                if (mc.f_91080_ == null && ModKeyBinds.OPEN_WHEEL_KEY.m_90857_()) {
                    useQuickSlot(quickSlotNumber - 1);
                    return;
                }
                if (mc.f_91080_ instanceof QuickAccessScreen quickAccessScreen) {
                    quickAccessScreen.selectAndUse(quickSlotNumber - 1);
                    return;
                }
            }
        }

        // Only a press with no screen open arms the combo window; repeats and releases never do.
        if (event.getAction() == GLFW.GLFW_PRESS
                && mc.f_91080_ == null
                && ModKeyBinds.OPEN_WHEEL_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            armWheelPending();
            // Don't return — fall through so the hotbar/custom binds still fire.
        }

        // Everything below acts only in-world; an open screen handles its own keys.
        if (mc.f_91080_ != null) return;

        // Number keys 1-4 select a weapon, unless the wheel-open key is held
        // (that combo uses a quick slot instead).
        if (event.getAction() == GLFW.GLFW_PRESS && !ModKeyBinds.OPEN_WHEEL_KEY.m_90857_()) {
            // Only number-row 1-4 select weapons; numpad keys and 5-9 do nothing here. Key 1 sends
            // 1, so the packet value is 1-based.
            for (int i = 0; i < 4; i++) {
                if (event.getKey() == GLFW.GLFW_KEY_1 + i) {
                    ModNetwork.CHANNEL.sendToServer(new SelectWeaponPacket(i + 1));
                    break;
                }
            }
        }

        checkCustomBinds();
    }

    // ---- Mouse button input (for wheel open-key keybound to a mouse button)

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton event) {
        Minecraft mc = Minecraft.m_91087_();
        // Mouse buttons never pick quick slots; they only arm the wheel and poll the custom binds.
        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            if (event.getAction() == GLFW.GLFW_PRESS
                    && ModKeyBinds.OPEN_WHEEL_KEY.m_90830_(event.getButton())) {
                armWheelPending();
            }
            checkCustomBinds();
        }
    }

    // ---- Movement while gear and wheel screens are open

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Lowest priority runs after other listeners, so the values written here are the ones that
        // stay.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Screen screen = mc.f_91080_;
        // With a text field focused, this event's input is zeroed as well, so typed letters never
        // move the player.
        if (screen instanceof GearScreen gearScreen && gearScreen.isTextInputActive()) {
            suppressTextInputActions();
            clearMovementInput(event.getInput());
            return;
        }
        boolean movementScreen = screen instanceof GearScreen
                || screen instanceof QuickAccessScreen
                || screen instanceof GrenadeWheelScreen;
        if (!movementScreen) return;

        // Reads physical key state from the window instead of relying on the mappings while a
        // screen is open.
        long window = mc.m_91268_().m_85439_();
        boolean forward = isPhysicalKeyDown(mc.f_91066_.f_92085_, window);
        boolean backward = isPhysicalKeyDown(mc.f_91066_.f_92087_, window);
        boolean left = isPhysicalKeyDown(mc.f_91066_.f_92086_, window);
        boolean right = isPhysicalKeyDown(mc.f_91066_.f_92088_, window);
        boolean jump = isPhysicalKeyDown(mc.f_91066_.f_92089_, window);
        boolean shift = isPhysicalKeyDown(mc.f_91066_.f_92090_, window);
        boolean sprint = isPhysicalKeyDown(mc.f_91066_.f_92091_, window);

        Input input = event.getInput();
        input.f_108568_ = forward;
        input.f_108569_ = backward;
        input.f_108570_ = left;
        input.f_108571_ = right;
        // Each axis is +1, 0 or -1; holding both keys of a pair cancels to 0.
        input.f_108567_ = (forward ? 1.0F : 0.0F) - (backward ? 1.0F : 0.0F);
        input.f_108566_ = (left ? 1.0F : 0.0F) - (right ? 1.0F : 0.0F);
        input.f_108572_ = jump;
        input.f_108573_ = shift;

        // Sneaking scales movement to 30%, e.g. forward 1.0 becomes 0.3.
        if (shift) {
            input.f_108567_ *= 0.3F;
            input.f_108566_ *= 0.3F;
        }
        // Sprint is turned on only with positive forward movement, and this handler never turns it
        // off.
        if (sprint && input.f_108567_ > 0.0F) {
            mc.f_91074_.m_6858_(true);
        }
    }

    public static void clearMovementInput(Input input) {
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108566_ = 0.0F;
        input.f_108567_ = 0.0F;
        input.f_108573_ = false;
        input.f_108572_ = false;
    }

    /**
     * Called on every input event and tick while a gear-screen text field has focus. It also works
     * before a player exists.
     */
    public static void suppressTextInputActions() {
        KeyMapping.m_90847_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null) {
            clearMovementInput(mc.f_91074_.f_108618_);
            mc.f_91074_.m_6858_(false);
        }
    }

    /**
     * Keyboard bindings are read from the window by key code; mouse and other bindings fall back
     * to the mapping's own state.
     */
    private static boolean isPhysicalKeyDown(KeyMapping mapping, long window) {
        InputConstants.Key key = InputConstants.m_84851_(mapping.m_90865_());
        if (key.m_84868_() != InputConstants.Type.KEYSYM) return mapping.m_90857_();
        return InputConstants.m_84830_(window, key.m_84873_());
    }

    // ---- Wheel open-key orchestration

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mcRaw = Minecraft.m_91087_();
        // Checked before the phase filter, so suppression runs in both tick phases.
        if (mcRaw.f_91080_ instanceof GearScreen gearScreen && gearScreen.isTextInputActive()) {
            suppressTextInputActions();
        }
        if (event.phase != TickEvent.Phase.START) return;

        Minecraft mc = mcRaw;
        if (!wheelPressPending) return;

        if (mc.f_91074_ == null || mc.f_91080_ != null || !ModKeyBinds.OPEN_WHEEL_KEY.m_90857_()) {
            // Key released or a screen opened before the combo window ran out.
            wheelPressPending = false;
            wheelOpenTimer = -1;
            return;
        }

        // Counts down once per START tick. With a 5-tick window, the wheel opens on the fifth tick
        // after the press.
        if (--wheelOpenTimer <= 0) {
            wheelPressPending = false;
            wheelOpenTimer = -1;
            // Both fields are cleared before the screen opens, so each press opens the wheel at
            // most once.
            mc.m_91152_(new QuickAccessScreen());
        }
    }

    /**
     * Arm the combo window when the wheel-open key is pressed. Without a combo window the
     * wheel opens immediately. If a number key is already held at this moment, that quick
     * slot is used right away.
     */
    private static void armWheelPending() {
        // Returning here keeps the running countdown instead of restarting it.
        if (wheelPressPending) return;
        int window = WheelItemsConfig.comboWindowTicks();
        // A window of 0 or less opens the wheel on the press itself.
        if (window <= 0) {
            Minecraft.m_91087_().m_91152_(new QuickAccessScreen());
            return;
        }
        wheelPressPending = true;
        wheelOpenTimer = window;

        // Covers a digit pressed before the wheel key: holding 3 and then pressing the key uses
        // slot index 2.
        int alreadyPressed = firstHeldDigit();
        if (alreadyPressed != -1) {
            useQuickSlot(alreadyPressed - 1);
        }
    }

    /** Cancel the pending wheel open and ask the server to use the stack bound to the slot. */
    private static void useQuickSlot(int slotIdx) {
        // Cleared first, even when nothing is sent, so a used combo never opens the wheel
        // afterwards.
        wheelPressPending = false;
        wheelOpenTimer = -1;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Only indexes 0-8 exist; anything else is dropped.
        if (slotIdx < 0 || slotIdx >= 9) return;
        ItemStack bound = QuickAccessData.getBoundStack(slotIdx);
        if (!bound.m_41619_()) {
            ModNetwork.CHANNEL.sendToServer(new UseQuickAccessPacket(bound));
        }
    }

    /** Digit (1-9) for a GLFW number-row or numpad key code, or -1. */
    private static int digitFromKey(int key) {
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) return key - GLFW.GLFW_KEY_1 + 1;
        if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_9) return key - GLFW.GLFW_KEY_KP_1 + 1;
        return -1;
    }

    /** First number digit (1-9, number-row or numpad) currently physically held, or -1.
     *  Bypasses {@code KeyMapping.isDown()} so unbound digits count too. */
    private static int firstHeldDigit() {
        long handle = Minecraft.m_91087_().m_91268_().m_85439_();
        // Digits are checked from 1 upward, number row before numpad, so the lowest held digit
        // wins.
        for (int i = 0; i < 9; i++) {
            if (InputConstants.m_84830_(handle, GLFW.GLFW_KEY_1 + i)) return i + 1;
            if (InputConstants.m_84830_(handle, GLFW.GLFW_KEY_KP_1 + i)) return i + 1;
        }
        return -1;
    }

    // ---- Custom keybind polling

    /** Poll & consume each custom keybind to open the corresponding screen. */
    private static void checkCustomBinds() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        while (ModKeyBinds.OPEN_WHEEL_KEY.m_90859_()) {
            // Only drained here; the wheel is opened by armWheelPending() and the tick handler.
        }

        while (ModKeyBinds.OPEN_GRENADE_WHEEL_KEY.m_90859_()) {
            mc.m_91152_(new GrenadeWheelScreen());
        }

        while (ModKeyBinds.OPEN_CRATE_KEY.m_90859_()) {
            // Clicks skipped by this check are still drained, so they don't fire later.
            if (mc.f_91074_.m_5833_()) continue;
            // When no crate is targeted, nothing is sent, but the click is still consumed.
            BlockPos pos = InteractionHintManager.findLookedCratePos();
            if (pos != null) {
                ClientCrateData.requestOpen();
                ModNetwork.CHANNEL.sendToServer(new OpenCratePacket(pos));
            }
        }

        while (ModKeyBinds.OPEN_LOOT_BAG_KEY.m_90859_()) {
            if (mc.f_91074_.m_5833_()) continue;
            LootBagEntity bag = InteractionHintManager.findLookedBag();
            if (bag != null) {
                ClientLootBagData.requestOpen();
                ModNetwork.CHANNEL.sendToServer(new OpenLootBagPacket(bag.m_19879_()));
            }
        }
    }

    // ---- Scroll-wheel blocking while no screen is open ----

    /**
     * Cancel mouse scrolling while the player is in-world with no screen open.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            event.setCanceled(true);
        }
    }
}
