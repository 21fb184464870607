// Stand-in for TaCZ's GunRefitScreen: the gun refit screen the mod opens and watches; it only counts its inits.
package com.tacz.guns.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GunRefitScreen extends Screen {
    private int initCount;

    public GunRefitScreen() {
        super(Component.m_237115_("gui.tacz.gun_refit"));
    }

    /** Runs on open and on every resize (the mod re-inits the screen through m_6574_). */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        initCount++;
    }
}
