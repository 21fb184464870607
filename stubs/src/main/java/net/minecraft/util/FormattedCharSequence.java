// Stand-in for Minecraft's FormattedCharSequence: one line of display text (plain text plus an optional colour).
package net.minecraft.util;

public interface FormattedCharSequence {
    String getString();

    /** RGB colour of the text, or -1 when it has none of its own. */
    default int getColor() { return -1; }

    static FormattedCharSequence of(String text, int color) {
        return new FormattedCharSequence() {
            @Override public String getString() { return text; }
            @Override public int getColor() { return color; }
            @Override public String toString() { return text; }
        };
    }
}
