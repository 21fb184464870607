package com.pribetor.hdws.client.zone;

import com.pribetor.hdws.client.gear.GearScreen;

import net.minecraft.client.Minecraft;

/**
 * Client helper to open the storage-claim zone panel: if the Gear screen is
 * already open, the panel is added to it; if no screen is open, a fresh Gear
 * screen is created, the panel opened onto it, and the screen shown.
 */
public final class ZonePanelOpener {
    private ZonePanelOpener() {}

    public static void openPanel() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GearScreen gs) {
            // Gear screen already open; just open the panel on it.
            ClientZoneData.consumePendingOpen();
            gs.openZonePanel();
        } else if (mc.f_91080_ == null) {
            // No screen open: build a Gear screen with the panel, then show it.
            GearScreen gs = new GearScreen();
            ClientZoneData.consumePendingOpen();
            // The panel is opened before the screen is shown.
            gs.openZonePanel();
            mc.m_91152_(gs);
        }
    }
}
