package com.pribetor.hdws.client.zone;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;

import net.minecraft.client.Minecraft;

/**
 * Client helper to open the personal container panel. Mirrors
 * {@link ZonePanelOpener}: if the Gear screen is already open, the panel is
 * opened on it; if no screen is open, a fresh Gear screen is created with the
 * panel and shown.
 */
public final class PersonalStorageOpener {
    private PersonalStorageOpener() {}

    public static void openPanel() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GearScreen gs) {
            // The flag is cleared because the panel is opened right here. When some other screen
            // is showing, neither branch runs and the flag stays set.
            ClientPersonalStorageData.consumePendingOpen();
            gs.openPersonalStoragePanel();
        } else if (mc.f_91080_ == null) {
            GearScreen gs = new GearScreen();
            // The panel is opened on the new screen before it is shown.
            ClientPersonalStorageData.consumePendingOpen();
            gs.openPersonalStoragePanel();
            mc.m_91152_(gs);
        }
    }
}
