// Stand-in for Minecraft's Font: text metrics from a Java2D font sized to a ~9px line, used by GuiGraphics to paint text.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    static final float POINT_SIZE = 8f;
    static final float ASCENT = 7f;
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private static final java.awt.Font AWT = loadAwtFont();

    public final int f_92710_ = 9;
    public final int f_92631_ = f_92710_;
    public final int f_92809_ = f_92710_;
    public final int f_92741_ = f_92710_;

    private static java.awt.Font loadAwtFont() {
        try {
            java.awt.Font f = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(POINT_SIZE);
            f.getStringBounds("A", FRC);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The Java2D font text is painted with, or null when the JVM has no fonts (text then has widths but is not drawn). */
    static java.awt.Font awtFont() {
        return AWT;
    }

    /**
     * Widths are Java2D bounds of an 8-point sans-serif font, rounded up, or five per character
     * when no font loads, not the game's glyph advances.
     */
    public int m_92895_(String text) {
        if (text == null || text.isEmpty()) return 0;
        if (AWT == null) return text.length() * 5;
        return (int) Math.ceil(AWT.getStringBounds(text, FRC).getWidth());
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        int end = text.length();
        while (end > 0 && m_92895_(text.substring(0, end)) > maxWidth) end--;
        return text.substring(0, end);
    }

    /**
     * Each line keeps only the component's top-level colour, whereas the game keeps the style of
     * each part.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int color = text.getColor() == null ? -1 : text.getColor();
        for (String paragraph : text.getString().split("\n", -1)) {
            for (String line : wrap(paragraph, maxWidth)) out.add(FormattedCharSequence.of(line, color));
        }
        return out;
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ", -1)) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && m_92895_(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                candidate = word;
            }
            while (m_92895_(candidate) > maxWidth && candidate.length() > 1) {
                String head = m_92834_(candidate, maxWidth);
                if (head.isEmpty()) head = candidate.substring(0, 1);
                lines.add(head);
                candidate = candidate.substring(head.length());
            }
            line.setLength(0);
            line.append(candidate);
        }
        lines.add(line.toString());
        return lines;
    }

    /** Batched text: painted when the buffers are a GuiGraphics' buffer source, otherwise (world text) nothing is drawn. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // Text under any other buffer source is not drawn, unlike the game, which writes its
        // glyphs into those buffers; only the end x comes back.
        if (buffers instanceof MultiBufferSource.BufferSource source && source.guiTarget() != null) {
            return source.guiTarget().text(text, x, y, color, shadow, matrix);
        }
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return m_271703_(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, light);
    }

    public enum DisplayMode {
        NORMAL
    }
}
