// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD parts as named overlays (they draw nothing here; the host decides).
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR,
    ITEM_NAME,
    EXPERIENCE_BAR,
    ARMOR_LEVEL,
    FOOD_LEVEL,
    PLAYER_HEALTH;

    private final NamedGuiOverlay type;

    VanillaGuiOverlay() {
        type = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)), (gui, g, pt, w, h) -> { });
    }

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
