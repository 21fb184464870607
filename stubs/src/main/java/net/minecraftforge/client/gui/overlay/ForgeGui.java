// Stand-in for Forge's ForgeGui: the HUD object handed to overlays.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
