// Stand-in for Minecraft's Screen: the base of GUI screens (size, font, client, init/render/tick and input entry points).
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    protected Font font;
    public int f_96543_;
    public int width;
    public int f_96544_;
    public int height;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public static boolean m_96638_() {
        return keyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || keyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean m_96637_() {
        return keyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || keyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    private static boolean keyDown(int key) {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.m_91268_().isKeyDown(key);
    }

    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_,
                minecraft.f_91066_.f_92125_ ? TooltipFlag.Default.f_256730_ : TooltipFlag.Default.f_256752_);
    }

    /** Called by Minecraft.setScreen with the GUI size: stores the client, font and size, then runs init. */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    protected void m_7856_() {
        this.width = f_96543_;
        this.height = f_96544_;
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    /**
     * Vanilla draws the screen's added widgets here; this stub keeps no widget list, so it only
     * calls the overridable render.
     */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Always the dark gradient; vanilla draws the dirt background instead when there is no level.
     */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Only Escape is handled; vanilla also moves focus with Tab and arrows and passes keys to the
     * focused widget.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    /**
     * With no child widgets, clicks reach only subclasses that override mouseClicked.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    public void m_94757_(double mouseX, double mouseY) {
    }
}
