/*
 * A popup for picking a whole number in a clamped range, kept in sync across a digit field, a
 * slider track and a confirm button. open must come first, because every input handler returns
 * false while closed; the host forwards mouse, key and char events and calls render each frame.
 * After open, value stays within min..max, while text and draft hold what is shown and what is
 * being edited. Closing swaps both callbacks for no-ops, so cancellation runs at most once per
 * opening; confirmation may be tested repeatedly until it accepts.
 */
package com.pribetor.hdws.client.gear.screen.widget;

import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class AmountSelector {
    public static final int WIDTH = 188;
    public static final int HEIGHT = 44;
    private static final int FIELD_X = 8;
    private static final int FIELD_W = 50;
    private static final int CONTROL_Y = 21;
    private static final int TRACK_X = FIELD_X + FIELD_W + 8;
    private static final int TRACK_W = 90;
    private static final int CONFIRM_X = 166;
    private boolean open;
    private boolean focused;
    /**
     * When true, the next typed digit replaces the whole draft, and backspace clears the field.
     */
    private boolean selectAll;
    private boolean dragging;
    /**
     * Set by any click while open, so the matching release is still swallowed when that click
     * closed the selector.
     */
    private boolean consumeRelease;
    private int min;
    private int max;
    private int value;
    private int x;
    private int y;
    private String text = "";
    /**
     * Digits being edited; below min it keeps what was typed while text shows the clamped value.
     */
    private String draft = "";
    /**
     * Millisecond time until which the confirm border shows the rejection colour.
     */
    private long rejectedUntil;
    private IntPredicate confirmation = amount -> true;
    private Runnable cancellation = () -> {
    };

    /**
     * Rejects a negative min or a max below min. A still-open session is cancelled first, which
     * runs its cancellation before the new callbacks replace it. A null cancellation becomes a
     * no-op; a null confirmation throws.
     */
    public void open(int min, int max, int initial, int x, int y, IntPredicate confirmation, Runnable cancellation) {
        if (min < 0 || max < min) {
            throw new IllegalArgumentException("Invalid amount range");
        }
        cancel();
        this.min = min;
        this.max = max;
        this.x = x;
        this.y = y;
        this.confirmation = Objects.requireNonNull(confirmation);
        this.cancellation = cancellation == null ? () -> {
        } : cancellation;
        setValue(initial);
        dragging = false;
        consumeRelease = false;
        selectAll = false;
        focused = false;
        rejectedUntil = 0L;
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public int value() {
        return value;
    }

    public String text() {
        return text;
    }

    /**
     * Fraction of the range covered by value, or 0 when min equals max; e.g. min 2, max 12, value
     * 7 gives 0.5. Doubles keep max - min from overflowing.
     */
    public double progress() {
        return max == min ? 0D : ((double) value - min) / ((double) max - min);
    }

    /**
     * Keeps a 2-pixel margin; on a screen smaller than the panel the outer max wins and the panel
     * pins to 2,2.
     */
    public void fitToScreen(int width, int height) {
        x = Math.max(2, Math.min(x, width - WIDTH - 2));
        y = Math.max(2, Math.min(y, height - HEIGHT - 2));
    }

    public void setValue(int amount) {
        value = Math.max(min, Math.min(max, amount));
        text = Integer.toString(value);
        draft = text;
    }

    /**
     * Accepts at most 10 ASCII digits, so the long cannot overflow; anything else returns false
     * and changes nothing. Empty input is stored and leaves value untouched. Out-of-range numbers
     * clamp value and show it; above max the draft resets too, but below min it keeps the typed
     * digits so typing can continue, e.g. min 10: typing 1 shows 10 with draft 1, and a following
     * 5 yields 15.
     */
    public boolean setText(String input) {
        if (input == null || input.length() > 10) {
            return false;
        }
        long parsed = 0L;
        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if (character < '0' || character > '9') {
                return false;
            }
            parsed = parsed * 10L + (character - '0');
        }
        text = input;
        draft = input;
        if (input.isEmpty()) {
            return true;
        }
        value = (int) Math.max(min, Math.min(max, parsed));
        if (parsed < min || parsed > max) {
            text = Integer.toString(value);
        }
        if (parsed > max) {
            draft = text;
        }
        return true;
    }

    public void setProgress(double progress) {
        if (!Double.isFinite(progress)) {
            return;
        }
        // Clamps progress to 0..1 and rounds to the nearest amount; e.g. min 0, max 10, progress
        // 0.34 gives 3.4, rounded to 3. Non-finite input is ignored.
        setValue((int) Math.round(min + Math.max(0D, Math.min(1D, progress)) * ((double) max - min)));
        selectAll = false;
    }

    public boolean confirm() {
        if (!open) {
            return false;
        }
        // Resets text and draft to value so an empty or below-min field shows the amount actually
        // confirmed.
        setValue(value);
        // A refused amount keeps the selector open and only flashes the confirm border for 100 ms.
        if (!confirmation.test(value)) {
            rejectedUntil = System.currentTimeMillis() + 100L;
            return false;
        }
        dragging = false;
        focused = false;
        open = false;
        confirmation = amount -> true;
        cancellation = () -> {
        };
        return true;
    }

    public void cancel() {
        if (!open) {
            return;
        }
        dragging = false;
        focused = false;
        open = false;
        // The callback is detached before it runs, so a cancel from inside it returns at once and
        // an open from inside it keeps its own callbacks.
        Runnable callback = cancellation;
        cancellation = () -> {
        };
        confirmation = amount -> true;
        callback.run();
    }

    private boolean inside(double mx, double my, int dx, int dy, int w, int h) {
        return mx >= x + dx && mx < x + dx + w && my >= y + dy && my < y + dy + h;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!open) {
            return false;
        }
        consumeRelease = true;
        // Clicking outside, right-clicking or hitting the close mark cancels the selector
        if (!inside(mx, my, 0, 0, WIDTH, HEIGHT) || button == 1 || inside(mx, my, WIDTH - 15, 3, 12, 12)) {
            cancel();
            return true;
        }
        if (button != 0) {
            return true;
        }
        // A left click on the field focuses it with everything selected, so the first digit typed
        // replaces the shown number.
        if (inside(mx, my, FIELD_X, CONTROL_Y - 2, FIELD_W, 18)) {
            selectAll = true;
            focused = true;
            return true;
        }
        selectAll = false;
        focused = false;
        // Leaving the field commits the clamped value to the text, discarding an empty or partial
        // draft.
        setValue(value);
        if (inside(mx, my, CONFIRM_X, CONTROL_Y - 3, 16, 20)) {
            confirm();
        } else if (inside(mx, my, TRACK_X - 4, CONTROL_Y - 3, TRACK_W + 8, 20)) {
            dragging = true;
            // The 4-pixel slop on each side clamps to the ends; e.g. 2 pixels left of the track
            // gives -2/90, which becomes min.
            setProgress((mx - x - TRACK_X) / (double) TRACK_W);
        }
        return true;
    }

    public boolean mouseDragged(double mx, int button) {
        if (!open) {
            return false;
        }
        if (dragging && button == 0) {
            setProgress((mx - x - TRACK_X) / (double) TRACK_W);
        }
        return true;
    }

    public boolean mouseReleased(int button) {
        // A release is still consumed while closed if the press that closed the selector set
        // consumeRelease.
        if (!open && !consumeRelease) {
            return false;
        }
        if (button == 0 || button == 1) {
            dragging = false;
            consumeRelease = false;
        }
        return true;
    }

    public boolean charTyped(char character) {
        if (!open) {
            return false;
        }
        if (focused && character >= '0' && character <= '9'
                && setText((selectAll ? "" : draft) + character)) {
            selectAll = false;
        }
        return true;
    }

    // GLFW key codes: 256 escape, 257/335 enter, 65 A, 259 backspace, 261 delete, 265 up, 264 down
    public boolean keyPressed(int key, int modifiers) {
        if (!open) {
            return false;
        }
        if (key == 256) {
            cancel();
        } else if (key == 257 || key == 335) {
            confirm();
        } else if (focused && key == 65 && (modifiers & 2) != 0) {
            selectAll = true;
        } else if (focused && (key == 259 || key == 261)) {
            // Delete clears the whole field, and backspace drops the last draft digit; an emptied
            // field leaves value as it was.
            setText(selectAll || key == 261 ? "" : draft.substring(0, Math.max(0, draft.length() - 1)));
            selectAll = false;
        } else if (key == 265 || key == 264) {
            // Up and down step by one within the range; long arithmetic keeps a step at
            // Integer.MAX_VALUE from wrapping.
            setValue((int) Math.max(min, Math.min(max, value + (key == 265 ? 1L : -1L))));
            selectAll = false;
        }
        return true;
    }

    public void render(GuiGraphics gfx, Font font, int mouseX, int mouseY) {
        if (!open) {
            return;
        }
        gfx.m_280262_();
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0F, 0F, 1000F);
        gfx.m_280509_(x + 2, y + 2, x + WIDTH + 2, y + HEIGHT + 2, 0x80000000);
        gfx.m_280509_(x, y, x + WIDTH, y + HEIGHT, 0xF2181818);
        gfx.m_280509_(x, y, x + 2, y + HEIGHT, 0xFF8C3535);
        gfx.m_280509_(x, y, x + WIDTH, y + 1, 0xFF464646);
        gfx.m_280637_(x, y, WIDTH, HEIGHT, 0xFF353535);
        gfx.m_280509_(x + 8, y + 15, x + WIDTH - 8, y + 16, 0xFF333333);

        String title = Component.m_237110_("gui.hdws.split.count", value, max).getString();
        // The scale is capped at 1 and otherwise shrinks to 160 over the value font.m_92895_ gives
        // for the title, e.g. 200 gives 0.8; the max with 1 avoids dividing by zero.
        float titleScale = Math.min(1F, 160F / Math.max(1, font.m_92895_(title)));
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x + 8, y + 4, 0F);
        gfx.m_280168_().m_85841_(titleScale, titleScale, 1F);
        gfx.m_280056_(font, title, 0, 0, 0xFFF0F0F0, false);
        gfx.m_280168_().m_85849_();
        gfx.m_280056_(font, "×", x + WIDTH - 12, y + 4, 0xFF9A9A9A, false);

        int fy = y + CONTROL_Y - 2;
        gfx.m_280509_(x + FIELD_X, fy, x + FIELD_X + FIELD_W, fy + 18, 0xFF111111);
        gfx.m_280637_(x + FIELD_X, fy, FIELD_W, 18, focused ? 0xFF00AAFF : 0xFF353535);
        // An empty field shows the current value in the dimmer colour as a placeholder.
        String shown = text.isEmpty() ? Integer.toString(value) : text;
        if (focused && selectAll) {
            gfx.m_280509_(x + FIELD_X + 4, fy + 4, x + FIELD_X + FIELD_W - 4, fy + 14, 0x403B7DFF);
        }
        float textScale = Math.min(1F, (FIELD_W - 8F) / Math.max(1, font.m_92895_(shown)));
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x + FIELD_X + 4, fy + 5, 0F);
        gfx.m_280168_().m_85841_(textScale, textScale, 1F);
        gfx.m_280056_(font, shown, 0, 0, text.isEmpty() ? 0xFF9A9A9A : 0xFFE0E0E0, false);
        gfx.m_280168_().m_85849_();
        // Integer division by 500 flips parity every half second, so the caret blinks; it is
        // hidden while everything is selected.
        if (focused && !selectAll && (System.currentTimeMillis() / 500L) % 2L == 0L) {
            int caret = x + FIELD_X + 4 + Math.round(font.m_92895_(shown) * textScale);
            gfx.m_280509_(caret, fy + 4, caret + 1, fy + 14, 0xFFE0E0E0);
        }

        int tx = x + TRACK_X;
        int ty = y + CONTROL_Y + 5;
        gfx.m_280509_(tx, ty, tx + TRACK_W, ty + 5, 0xFF303030);
        // The thumb follows progress; e.g. progress 0.5 places it 45 pixels into the 90-pixel
        // track.
        int thumb = tx + (int) Math.round(progress() * TRACK_W);
        gfx.m_280509_(tx, ty, thumb, ty + 5, 0xFF00AAFF);
        gfx.m_280509_(thumb - 3, ty - 4, thumb + 4, ty + 9, 0xFFE0E0E0);
        gfx.m_280509_(thumb - 1, ty - 2, thumb + 2, ty + 7, 0xFF9A9A9A);

        int bx = x + CONFIRM_X;
        int by = y + CONTROL_Y - 3;
        boolean hover = inside(mouseX, mouseY, CONFIRM_X, CONTROL_Y - 3, 16, 20);
        gfx.m_280509_(bx, by, bx + 16, by + 20, hover ? 0xFF333333 : 0xFF262626);
        // For 100 ms after a refused confirm the rejection colour takes precedence over the hover
        // colour.
        gfx.m_280637_(bx, by, 16, 20, System.currentTimeMillis() < rejectedUntil ? 0xFFD96A6A : hover ? 0xFF7FD98A : 0xFF464646);
        gfx.m_280056_(font, "✔", bx + 4, by + 6, 0xFF7FD98A, false);

        gfx.m_280262_();
        gfx.m_280168_().m_85849_();
    }
}
