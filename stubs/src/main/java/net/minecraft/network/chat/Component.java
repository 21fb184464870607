// Stand-in for Minecraft's Component: chat/display text (literal or translatable), read as a plain string.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** The plain text: translations resolved, arguments filled in, siblings appended. */
    String getString();

    /** RGB colour of this text, or null when it has none. */
    Integer getColor();

    /** The text as one display line for a font. */
    default FormattedCharSequence getVisualOrderText() {
        Integer color = getColor();
        return FormattedCharSequence.of(getString(), color == null ? -1 : color);
    }

    static MutableComponent literal(String text) { return MutableComponent.literalOf(text); }
    static MutableComponent m_237113_(String text) { return literal(text); }

    static MutableComponent translatable(String key) { return MutableComponent.translatableOf(key, new Object[0]); }
    static MutableComponent m_237115_(String key) { return translatable(key); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translatableOf(key, args); }
    static MutableComponent m_237110_(String key, Object... args) { return translatable(key, args); }
}
