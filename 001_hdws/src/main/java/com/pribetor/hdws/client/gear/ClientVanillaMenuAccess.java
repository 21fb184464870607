/*
 * Gates the vanilla player inventory on the client behind an authorized flag. blocked reports
 * player-inventory screens while unauthorized, and replacement supplies a GearScreen in their
 * place. apply sets the flag and then either opens the vanilla inventory or swaps an open one for
 * the gear screen. screenChanging clears the flag and notifies the server once the player moves to
 * a non-inventory screen, while reset clears it without sending anything.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.VanillaMenuAccess;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.VanillaMenuAccessPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

public final class ClientVanillaMenuAccess {
    private static boolean authorized;

    private ClientVanillaMenuAccess() {
    }

    public static boolean isPlayerInventory(Screen screen) {
        return screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen
                || screen instanceof AbstractContainerScreen<?> container
                && VanillaMenuAccess.isPlayerMenu(container.m_6262_());
    }

    public static GearScreen replacement() {
        Minecraft mc = Minecraft.m_91087_();
        // Closes any other open container menu first, so the gear screen never opens while that
        // menu is still active.
        if (mc.f_91074_ != null && mc.f_91074_.f_36096_ != mc.f_91074_.f_36095_) {
            mc.f_91074_.m_6915_();
        }
        return new GearScreen();
    }

    public static boolean blocked(Screen screen) {
        return !authorized && isPlayerInventory(screen);
    }

    public static void apply(boolean allow) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, access stays denied even when allow is true.
        authorized = allow && mc.f_91074_ != null;
        if (authorized) {
            // Access granted: open the vanilla inventory.
            mc.m_91152_(new InventoryScreen(mc.f_91074_));
        } else if (isPlayerInventory(mc.f_91080_)) {
            mc.m_91152_(new GearScreen());
        }
    }

    public static void screenChanging(Screen screen) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a change from authorized to unauthorized sends the packet, so each grant produces
        // at most one revoke, and only while the connection is open.
        if (authorized && !isPlayerInventory(screen)) {
            authorized = false;
            if (mc.m_91403_() != null && mc.m_91403_().m_104910_().m_129536_()) {
                ModNetwork.CHANNEL.sendToServer(new VanillaMenuAccessPacket(false));
            }
        }
    }

    public static void reset() {
        authorized = false;
    }
}
