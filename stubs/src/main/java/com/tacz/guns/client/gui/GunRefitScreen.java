// Stand-in for TaCZ's GunRefitScreen: the gun refit screen the mod opens and watches (an empty screen).
package com.tacz.guns.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GunRefitScreen extends Screen {
    public GunRefitScreen() {
        super(Component.m_237115_("gui.tacz.gun_refit"));
    }
}
