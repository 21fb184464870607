// Stand-in for Minecraft's ClientTooltipComponent: one tooltip row (size, batched text, image part).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
    /** A plain text row. */
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTooltipComponent() {
            @Override
            public int m_142103_() {
                return 10;
            }

            @Override
            public int m_142069_(Font font) {
                return font.m_92724_(text);
            }

            @Override
            public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
                int color = text.getColor() == -1 ? 0xFFFFFFFF : 0xFF000000 | text.getColor();
                // Draws the plain string in one colour, unlike vanilla, which draws the styled
                // sequence so each part keeps its own style.
                font.m_271703_(text.getString(), x, y, color, true, matrix, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            }
        };
    }

    int m_142103_();

    int m_142069_(Font font);

    default void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
    }

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
    }
}
