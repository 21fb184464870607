// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD parts as named overlays, drawn plainly (hotbar, hearts, food, armor, experience, held item name).
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public enum VanillaGuiOverlay {
    HOTBAR((gui, g, pt, w, h) -> {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        int x = w / 2 - 91, y = h - 22;
        g.m_280509_(x, y, x + 182, y + 22, 0xC0303030);
        for (int i = 0; i < 9; i++) {
            g.m_280637_(x + 1 + i * 20, y + 1, 20, 20, 0xFF8B8B8B);
            ItemStack stack = p.m_150109_().m_8020_(i);
            g.m_280480_(stack, x + 3 + i * 20, y + 3);
            g.m_280370_(Minecraft.m_91087_().f_91062_, stack, x + 3 + i * 20, y + 3);
        }
        g.m_280637_(x + p.m_150109_().f_35977_ * 20, y, 22, 22, 0xFFFFFFFF);
    }),
    /**
     * Unlike vanilla, which fades the held item's name out shortly after a slot change, this draws
     * it every frame while an item is held.
     */
    ITEM_NAME((gui, g, pt, w, h) -> {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || p.m_21205_().m_41619_()) return;
        g.m_280137_(Minecraft.m_91087_().f_91062_, p.m_21205_().m_41786_().getString(), w / 2, h - 59, 0xFFFFFFFF);
    }),
    /**
     * Unlike vanilla's bar, this fixed strip ignores experience progress and level.
     */
    EXPERIENCE_BAR((gui, g, pt, w, h) -> g.m_280509_(w / 2 - 91, h - 29, w / 2 + 91, h - 24, 0xFF1F3F0F)),
    ARMOR_LEVEL((gui, g, pt, w, h) -> {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        for (int i = 0; i < 10 && i * 2 < p.m_21230_(); i++) g.m_280509_(w / 2 - 91 + i * 8, h - 49, w / 2 - 84 + i * 8, h - 42, 0xFFC8C8C8);
    }),
    FOOD_LEVEL((gui, g, pt, w, h) -> {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        for (int i = 0; i < 10; i++) g.m_280509_(w / 2 + 84 - i * 8, h - 39, w / 2 + 91 - i * 8, h - 32, i * 2 < p.m_36324_().getFoodLevel() ? 0xFFB5762F : 0xFF3A2A1A);
    }),
    PLAYER_HEALTH((gui, g, pt, w, h) -> {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        for (int i = 0; i < 10; i++) g.m_280509_(w / 2 - 91 + i * 8, h - 39, w / 2 - 84 + i * 8, h - 32, i * 2 < p.m_21223_() ? 0xFFD01C1C : 0xFF3A1010);
    });

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(IGuiOverlay draw) {
        type = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)), draw);
    }

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
