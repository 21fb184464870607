// Stand-in for Minecraft's EditBox: a one-line text field (value, cursor, typing, backspace/delete, focus, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox {
    private final Font font;
    private int x;
    private int y;
    private int width;
    private final int height;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean focused;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int frame;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public int m_5711_() {
        return width;
    }

    public void m_93674_(int width) {
        this.width = width;
    }

    public boolean m_93696_() {
        return focused;
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public String m_94155_() {
        return value;
    }

    private void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public void m_94120_() {
        frame++;
    }

    /**
     * Unlike vanilla, '§' is accepted here, and there is no editable flag, so a focused box always
     * takes typed text.
     */
    public boolean m_5534_(char c, int modifiers) {
        if (!focused || c < ' ' || c == 127) return false;
        if (value.length() >= maxLength) return true;
        String next = value.substring(0, cursor) + c + value.substring(cursor);
        int at = cursor + 1;
        setValue(next);
        cursor = at;
        return true;
    }

    /**
     * Modifiers are ignored here: Ctrl and Shift combinations that vanilla handles (moving by
     * word, deleting a word, selecting, select-all, copy, cut, paste) are not handled, and there
     * is no selection.
     */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!focused) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int at = cursor - 1;
                    setValue(value.substring(0, at) + value.substring(cursor));
                    cursor = at;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    int at = cursor;
                    setValue(value.substring(0, at) + value.substring(at + 1));
                    cursor = at;
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * mouseY is ignored, and the click is measured from the start of the value rather than from
     * the scrolled-in first visible character as in vanilla, so clicks on a scrolled box land too
     * far left.
     */
    public void m_5716_(double mouseX, double mouseY) {
        int rel = (int) Math.floor(mouseX) - x - (bordered ? 4 : 0);
        cursor = font.m_92834_(value, Math.max(0, rel)).length();
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int tx = x;
        int ty = y;
        if (bordered) {
            graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
            tx += 4;
            ty += (height - 8) / 2;
        }
        int inner = bordered ? width - 8 : width;
        int start = 0;
        while (start < cursor && font.m_92895_(value.substring(start, cursor)) > inner) start++;
        String shown = font.m_92834_(value.substring(start), inner);
        int end = graphics.m_280056_(font, shown, tx, ty, textColor, true);
        if (focused && (frame / 6) % 2 == 0) {
            int cx = tx + font.m_92895_(value.substring(start, Math.max(start, Math.min(cursor, start + shown.length()))));
            if (cursor >= value.length()) graphics.m_280056_(font, "_", end, ty, textColor, true);
            else graphics.m_280509_(cx, ty - 1, cx + 1, ty + 1 + font.f_92710_, 0xFFD0D0D0);
        }
    }
}
