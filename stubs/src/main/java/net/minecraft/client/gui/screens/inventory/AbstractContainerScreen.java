// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu, painted as a plain panel with its slots and items.
package net.minecraft.client.gui.screens.inventory;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** Host: fires ContainerScreenEvent.Render.Foreground; called with the pose moved to the panel's corner. */
    public static BiConsumer<AbstractContainerScreen<?>, GuiGraphics> foregroundHook;

    private static final int IMAGE_WIDTH = 176;
    private static final int IMAGE_HEIGHT = 166;
    protected final T f_97732_;
    private int leftPos;
    private int topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    public T m_6262_() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        leftPos = (f_96543_ - IMAGE_WIDTH) / 2;
        topPos = (f_96544_ - IMAGE_HEIGHT) / 2;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The stub paints a plain panel itself; vanilla leaves the background to the subclass and
        // also draws a hovered-slot highlight, the carried item and tooltips.
        m_280273_(graphics);
        graphics.m_280509_(leftPos, topPos, leftPos + IMAGE_WIDTH, topPos + IMAGE_HEIGHT, 0xFFC6C6C6);
        graphics.m_280637_(leftPos, topPos, IMAGE_WIDTH, IMAGE_HEIGHT, 0xFF555555);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(leftPos, topPos, 0);
        for (Slot slot : f_97732_.f_38839_) {
            graphics.m_280509_(slot.f_40220_ - 1, slot.f_40221_ - 1, slot.f_40220_ + 17, slot.f_40221_ + 17, 0xFF8B8B8B);
            graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            graphics.m_280370_(f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_);
        }
        // Vanilla draws the title at y 6 and the inventory label at y 72; here only the title is
        // drawn, at y 62.
        graphics.m_280056_(f_96547_, f_96539_.getString(), 8, IMAGE_HEIGHT - 94 - 10, 0x404040, false);
        if (foregroundHook != null) foregroundHook.accept(this, graphics);
        graphics.m_280168_().m_85849_();
    }
}
