/*
 * Draws and drives a crate settings panel whose whole state lives in static fields, with the crate
 * data itself read from and written to ClientCrateData. Each render call lays out every control
 * and stores its rectangle in static arrays. The mouse handlers hit-test those same rectangles, so
 * they act on the layout of the last frame drawn. Edits change ClientCrateData right away and are
 * then sent to the server: SetCrateConfigPacket for respawn, item range, slowdown and signal
 * settings, UpdateCrateTemplatePacket for a template's chance or quantities, plus the preset and
 * removal packets. ensure() resyncs the sliders when settingsVersion changes, and reset() clears
 * all editing state.
 */
package com.pribetor.hdws.client.crate;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.rarity.RarityOverlayRenderer;
import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootQuantityChance;
import com.pribetor.hdws.gear.network.ApplyCratePresetPacket;
import com.pribetor.hdws.gear.network.RemoveCrateTemplatePacket;
import com.pribetor.hdws.gear.network.SaveCratePresetPacket;
import com.pribetor.hdws.gear.network.SetCrateConfigPacket;
import com.pribetor.hdws.gear.network.UpdateCrateTemplatePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.rarity.Rarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Crate settings panel: respawn and item range fields, a loot template grid, search slowdown,
 *  presets and the editor for the selected template. */
public final class CrateSettingsRenderer {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CrateSettingsRenderer() {}

    /**
     * Colours are ARGB ints with the alpha byte first.
     */
    private static final int COL_TEXT = 0xFFE6E6E6, COL_LABEL = 0xFF9A9A9A, COL_VALUE = 0xFF7FD98A;
    private static final int COL_THUMB = 0xFF00E070, COL_FRAME = 0xFF454545, COL_PANEL = 0xF0141414;
    private static final int COL_SLOT = 0xFF262626, COL_HOVER = 0xFF3A3A3A;
    /**
     * Side of one template cell in the grid; each slot draws 2 units smaller, which leaves a gap
     * between cells.
     */
    private static final int CELL = 40;
    /**
     * The grid is 8 columns wide and shows 3 rows at a time, so 24 templates are visible before
     * scrolling.
     */
    private static final int TPL_COLS = 8, TPL_VIEW_ROWS = 3;

    /**
     * Looks up a translation key and returns the resolved text for the current language.
     */
    private static String tr(String k) { return Component.m_237115_(k).getString(); }

    /**
     * Shows a status line at the bottom of the panel for 3 seconds. render compares the current
     * time with statusUntilMs, so the next render after expiry simply stops drawing it.
     */
    private static void status(String s) {
        statusText = s;
        statusUntilMs = System.currentTimeMillis() + 3_000L;
    }
    /**
     * Cached once so the slowdown chips and their click test use the same order, and ordinal()
     * lines up with the chip index.
     */
    private static final Rarity[] RARITIES = Rarity.values();
    /**
     * Panel origin and width from setBounds. The template-grid click test in mouseClicked rebuilds
     * cell positions from panelX and panelY, so they must match the x and y passed to render.
     */
    private static int panelX, panelY, panelW;

    /**
     * Splits respawnSec into hours, minutes and seconds. For example, 3725 s gives 3725/3600 = 1
     * h, 3725%3600/60 = 125/60 = 2 min and 3725%60 = 5 s.
     */
    private static int[] decomp() {
        long s = ClientCrateData.respawnSec;
        return new int[] {(int) (s / 3600), (int) (s % 3600 / 60), (int) (s % 60)};
    }
    /**
     * Returns what numeric box f currently means: the typed buffer if that box is being edited (an
     * empty buffer counts as 0), otherwise the stored value. Any index above 4 falls to
     * signalSeconds.
     */
    private static int fieldVal(int f) {
        if (editField == f) return editBuf.isEmpty() ? 0 : Integer.parseInt(editBuf.toString());
        return switch (f) {
            case 0, 1, 2 -> decomp()[f];
            case 3 -> ClientCrateData.minItems;
            case 4 -> ClientCrateData.maxItems;
            default -> ClientCrateData.signalSeconds;
        };
    }
    /**
     * Reads all six boxes, so the value being typed replaces only its own field and the others
     * keep their stored values. It then bounds everything, ends editing and sends the whole config
     * at once.
     */
    private static void commitBoxes() {
        // Minutes and seconds are not limited to 59 here. For example, 0 h, 90 min, 0 s gives 5400
        // s, which decomp later shows as 1 h 30 min.
        long sec = fieldVal(0) * 3600L + fieldVal(1) * 60L + fieldVal(2);
        if (sec < CrateConstants.MIN_RESPAWN_SEC) sec = CrateConstants.MIN_RESPAWN_SEC;
        if (sec > CrateConstants.MAX_RESPAWN_SEC) sec = CrateConstants.MAX_RESPAWN_SEC;
        // Both item counts are held to the MIN_ITEMS..MAX_ITEMS range on their own before being
        // compared.
        int min = Math.max(CrateConstants.MIN_ITEMS, Math.min(CrateConstants.MAX_ITEMS, fieldVal(3)));
        int max = Math.max(CrateConstants.MIN_ITEMS, Math.min(CrateConstants.MAX_ITEMS, fieldVal(4)));
        // A reversed range is swapped rather than rejected, so min 8 and max 3 becomes 3..8.
        if (min > max) { int t = min; min = max; max = t; }
        // Signal seconds are bounded between 1 and MAX_SIGNAL_SECONDS, so a typed 0 becomes 1.
        int signal = Mth.m_14045_(fieldVal(5), 1, CrateConstants.MAX_SIGNAL_SECONDS);
        // Editing ends before the fields are written back, so decomp and fieldVal read the new
        // stored values afterwards instead of the buffer.
        editField = -1; editBuf.setLength(0);
        ClientCrateData.respawnSec = (int) sec; ClientCrateData.minItems = min; ClientCrateData.maxItems = max;
        ClientCrateData.signalSeconds = signal;
        sendCurrentConfig();
    }

    /**
     * True while any of the four text inputs (numeric box, preset name, chance value, quantities)
     * holds focus.
     */
    public static boolean isTyping() { return editField >= 0 || nameEditing || chanceEditing || quantityEditing; }

    /**
     * Routes a key to the one active input, checked in the order quantities, chance, name, numeric
     * box. Every key is consumed (true) while an input is active, and false is returned only when
     * none is.
     */
    public static boolean keyPressed(int key, int scan) {
        // In the quantities editor, Enter commits and Escape abandons the text. A combined with
        // the Screen modifier check clears the buffer, as does Delete, and Backspace removes the
        // last character. Printable characters arrive through charTyped instead.
        if (quantityEditing) {
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) commitQuantities();
            else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) quantityEditing = false;
            else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_A && Screen.m_96637_()) quantityBuf.setLength(0);
            else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && !quantityBuf.isEmpty()) quantityBuf.deleteCharAt(quantityBuf.length() - 1);
            else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) quantityBuf.setLength(0);
            return true;
        }
        // Chance value editing: Enter parses and sends, and Escape discards the buffer without
        // changing the slider.
        if (chanceEditing) {
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) { commitChanceEdit(); return true; }
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { chanceEditing = false; chanceEditBuf.setLength(0); return true; }
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && chanceEditBuf.length() > 0) { chanceEditBuf.deleteCharAt(chanceEditBuf.length() - 1); return true; }
            return true;
        }
        // Preset name editing: Enter saves through savePreset, and Escape only drops focus,
        // leaving the typed name in nameBuf.
        if (nameEditing) {
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) { savePreset(); return true; }
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { nameEditing = false; return true; }
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && nameBuf.length() > 0) { nameBuf.deleteCharAt(nameBuf.length() - 1); return true; }
            return true;
        }
        // Numeric boxes take digits here rather than in charTyped, because charTyped returns false
        // unless the quantities, chance or name input is active.
        if (editField < 0) return false;
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) { commitBoxes(); return true; }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { editField = -1; editBuf.setLength(0); return true; }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && editBuf.length() > 0) { editBuf.deleteCharAt(editBuf.length() - 1); return true; }
        // d stays -1 for any key that is not a digit, so such keys are swallowed without changing
        // the buffer.
        int d = -1;
        // GLFW key codes 48..57 are the top-row digits and 320..329 the keypad digits, so both map
        // to 0..9.
        if (key >= 48 && key <= 57) d = key - 48;
        else if (key >= 320 && key <= 329) d = key - 320;
        // Length caps per box: 4 digits for h/min/sec (indices 0–2), 2 for the item counts (3–4)
        // and 5 for signal seconds (5).
        int maxLen = editField == 5 ? 5 : (editField >= 3 ? 2 : 4);
        if (d >= 0 && editBuf.length() < maxLen) editBuf.append((char) ('0' + d));
        return true;
    }

    /**
     * Parses the typed percentage, stores it on the slider and, when a valid template is selected,
     * converts it to a 0..1 fraction on the template and sends it with the template's rarity.
     */
    private static void commitChanceEdit() {
        if (sChance == null) { chanceEditing = false; chanceEditBuf.setLength(0); return; }
        try {
            // A decimal comma is accepted, so "12,5" parses as 12.5. An empty or bare "." buffer
            // throws and is ignored, which leaves the old value in place.
            double v = Double.parseDouble(chanceEditBuf.toString().replace(',', '.'));
            // The typed path allows values down to 0.01 %, while the slider drag path in
            // setChanceFromMouse starts at 0.5 %.
            v = Mth.m_14008_(v, 0.01d, 100.0d);
            sChance.value = v;
            // The slider value is updated even without a crate position or selection, but a packet
            // is sent only when both are valid.
            if (ClientCrateData.pos != null && selectedTemplate >= 0 && selectedTemplate < ClientCrateData.templates.size()) {
                ClientCrateData.Template t = ClientCrateData.templates.get(selectedTemplate);
                // The percentage is stored as a fraction, so 12.5 becomes 0.125f.
                t.chance = (float) (v / 100.0d);
                ModNetwork.CHANNEL.sendToServer(new UpdateCrateTemplatePacket(ClientCrateData.pos, selectedTemplate, t.chance, t.rarity));
            }
        } catch (NumberFormatException ignored) {}
        // Editing ends whether or not parsing succeeded.
        chanceEditing = false; chanceEditBuf.setLength(0);
    }

    /**
     * Receives printable characters for the quantity, chance and name inputs. It returns false
     * only when none of them is active, which leaves digits for the numeric boxes to keyPressed.
     */
    public static boolean charTyped(char c) {
        if (quantityEditing) {
            // Only digits, ':', ';', '.', ',' and space are kept, up to 512 characters;
            // LootQuantityChance.parse then decides on commit whether the text is valid.
            if (quantityBuf.length() < 512 && ((c >= '0' && c <= '9') || c == ':' || c == ';' || c == '.' || c == ',' || c == ' '))
                quantityBuf.append(c);
            return true;
        }
        if (chanceEditing) {
            if (Character.isDigit(c)) { if (chanceEditBuf.length() < 6) chanceEditBuf.append(c); return true; }
            // Both '.' and ',' are stored as '.', so a single indexOf check blocks a second
            // separator. Typing ',' into an empty buffer yields "0.".
            if ((c == '.' || c == ',') && chanceEditBuf.indexOf(".") < 0) {
                if (chanceEditBuf.isEmpty()) chanceEditBuf.append('0');
                chanceEditBuf.append('.');
                return true;
            }
            return true;
        }
        // The preset name takes any character from code 32 upward, up to 24 characters. savePreset
        // applies the stricter pattern.
        if (!nameEditing) return false;
        if (c >= 32 && nameBuf.length() < 24) nameBuf.append(c);
        return true;
    }
    /**
     * Clears the name input first, so a rejected name is also discarded. A name is accepted only
     * if, after trimming, it is 1–24 word characters, hyphens or spaces.
     */
    private static void savePreset() {
        String name = nameBuf.toString().trim();
        nameEditing = false; nameBuf.setLength(0);
        if (name.isEmpty() || !name.matches("[\\w\\- ]{1,24}")) return;
        // Without a crate position nothing is sent and no status is shown.
        if (ClientCrateData.pos != null) {
            status(tr("gui.hdws.crate.preset_saved").replace("%s", name));
            ModNetwork.CHANNEL.sendToServer(new SaveCratePresetPacket(ClientCrateData.pos, name));
        }
    }

    /**
     * Runs at the start of render and mouseClicked. It does work only when
     * ClientCrateData.settingsVersion differs from the last value seen, so server updates refresh
     * the sliders without overwriting them every frame.
     */
    private static void ensure() {
        if (lastSettingsVersion == ClientCrateData.settingsVersion) return;
        lastSettingsVersion = ClientCrateData.settingsVersion;
        // The template list may have shrunk since the selection was made, so an index past its end
        // is dropped.
        if (selectedTemplate >= ClientCrateData.templates.size()) selectedTemplate = -1;
        if (selectedTemplate >= 0) {
            ClientCrateData.Template t = ClientCrateData.templates.get(selectedTemplate);
            // A slider the user is currently dragging is kept, so an incoming update does not make
            // the thumb jump under the mouse.
            if (sChance == null || !sChance.dragging)
                sChance = new Slider(0.01d, 100.0d, t.chance * 100.0d);
        }
        // The slowdown slider works in seconds: stepTicks/20, so 7 ticks shows as 0.35 s on a
        // 0..10 s track.
        if (sSlowdown == null || !sSlowdown.dragging)
            sSlowdown = new Slider(0, 10, ClientCrateData.searchSlowdownStepTicks / 20.0d);
    }

    /**
     * Parses the quantity text and stores and sends the result for the selected template. It
     * returns false only on a parse error, which keeps the editor open and shows a status. With no
     * valid selection it simply closes the editor.
     */
    private static boolean commitQuantities() {
        if (selectedTemplate >= 0 && selectedTemplate < ClientCrateData.templates.size()) {
            try {
                List<LootQuantityChance> options = LootQuantityChance.parse(quantityBuf.toString());
                ClientCrateData.Template template = ClientCrateData.templates.get(selectedTemplate);
                template.quantities = options;
                ModNetwork.CHANNEL.sendToServer(UpdateCrateTemplatePacket.quantities(ClientCrateData.pos, selectedTemplate, options));
                quantityEditing = false;
                return true;
            } catch (IllegalArgumentException e) {
                status(tr("gui.hdws.crate.quantity_invalid"));
                return false;
            }
        }
        quantityEditing = false;
        return true;
    }

    /**
     * Horizontal slider model: value is kept inside [min, max], and x, y, w are the track
     * rectangle that render sets through layout.
     */
    private static final class Slider {
        final double min, max; double value; int x, y, w; boolean dragging;
        Slider(double min, double max, double v) { this.min = min; this.max = max; value = Mth.m_14008_(v, min, max); }
        void layout(int x, int y, int w) { this.x = x; this.y = y; this.w = w; }
        /**
         * Position of value along the track as 0..1. For 0..10, a value of 2.5 gives 0.25.
         */
        double norm() { return (value - min) / (max - min); }
        /**
         * Inverse of norm: a track fraction, bounded to 0..1, is mapped back into [min, max].
         */
        void setNorm(double n) { value = Mth.m_14008_(min + Mth.m_14008_(n, 0.0d, 1.0d) * (max - min), min, max); }
        /**
         * The grab area reaches 4 units above and 11 below the track's top edge, taller than the
         * 6-unit bar, and its right edge is inclusive, unlike hitRect.
         */
        boolean hit(double mx, double my) { return mx >= x && mx <= x + w && my >= y - 4 && my <= y + 11; }
    }

    /**
     * Chance slider for the selected template, in percent. It is rebuilt whenever a template is
     * clicked.
     */
    private static Slider sChance;
    /**
     * Rectangle of the chance value box as x, y, width, height, written by drawChanceSlider. It
     * stays all zeros until first drawn, and hitRect never matches a zero-size rectangle.
     */
    private static final int[] CHANCE_VALUE_BOX = new int[4];
    private static boolean chanceEditing = false;
    private static final StringBuilder chanceEditBuf = new StringBuilder();
    private static Slider sSlowdown;
    /**
     * Rarity chip rectangles packed as four ints per rarity in RARITIES order, so chip i starts at
     * index i*4.
     */
    private static int[] slowdownRarityRects = null;
    /**
     * -1 never equals a real version in practice, so the first ensure() after reset always
     * rebuilds the sliders.
     */
    private static int lastSettingsVersion = -1;
    /**
     * Index into ClientCrateData.templates, or -1 for no selection.
     */
    private static int selectedTemplate = -1;
    /**
     * First visible template row. It is bounded in render and wheel to 0..totalRows-3.
     */
    private static int templateScroll = 0;
    private static final int[] BTN_BACK = new int[4];
    /**
     * Set by back() and cleared when consumeBack() reads it, so one click yields one back action.
     */
    private static boolean backRequested = false;
    /**
     * A width of 0 marks these controls as hidden for the current frame so mouse clicks skip them.
     */
    private static final int[] QUANTITY_BOX = new int[4], BTN_SIGNAL = new int[4];
    private static boolean quantityEditing; private static final StringBuilder quantityBuf = new StringBuilder();

    // Numeric boxes: 0 h, 1 min, 2 sec (respawn), 3 min items, 4 max items, 5 signal seconds.
    private static final int[][] BOXES = new int[6][4];
    /**
     * Size of the numeric boxes; the signal seconds box is drawn wider, at 42.
     */
    private static final int BOX_W = 30, BOX_H = 14;
    /**
     * Index of the numeric box being typed into (-1 for none), with its digits kept in editBuf.
     */
    private static int editField = -1; private static final StringBuilder editBuf = new StringBuilder();

    // Preset controls.
    private static final int[] BOX_NAME = new int[4], BTN_SAVE = new int[4];
    /**
     * Preset name input state; the name is kept in nameBuf until saved or discarded.
     */
    private static boolean nameEditing = false; private static final StringBuilder nameBuf = new StringBuilder();
    /**
     * Rectangles of the preset chips actually drawn last frame, in presetNames order.
     */
    private static final List<int[]> CHIPS = new ArrayList<>();
    /**
     * Status message and the time in milliseconds until which it is drawn.
     */
    private static String statusText = null; private static long statusUntilMs = 0L;

    /**
     * Lays out and draws the whole panel top to bottom, storing each control's rectangle for the
     * mouse handlers. It calls ensure() first so the sliders reflect the latest settings.
     */
    public static void render(GuiGraphics g, Font f, int x, int y, int w, int h, double mx, double my) {
        ensure();
        g.m_280509_(x, y, x + w, y + h, COL_PANEL);
        g.m_280637_(x, y, w, h, COL_FRAME);
        g.m_280056_(f, tr("gui.hdws.crate.settings.title"), x + 8, y + 6, COL_TEXT, false);
        // The back button is anchored 34 units in from the right edge of the panel.
        BTN_BACK[0] = x + w - 34; BTN_BACK[1] = y + 3; BTN_BACK[2] = 28; BTN_BACK[3] = 12;
        boolean hovBack = hitRect(BTN_BACK, mx, my);
        g.m_280509_(BTN_BACK[0], BTN_BACK[1], BTN_BACK[0] + BTN_BACK[2], BTN_BACK[1] + BTN_BACK[3],
                hovBack ? 0xFF3A3A3A : 0xFF232323);
        g.m_280637_(BTN_BACK[0], BTN_BACK[1], BTN_BACK[2], BTN_BACK[3], hovBack ? 0xFF6A6A6A : 0xFF3F3F3F);
        g.m_280137_(f, tr("gui.hdws.crate.back"), BTN_BACK[0] + BTN_BACK[2] / 2, BTN_BACK[1] + 2, hovBack ? 0xFFFFFFFF : 0xFFCCCCCC);
        // The chance slider track leaves 34 units at the right for the value box.
        int lx = x + 8, trackW = w - 16 - 34;

        // Respawn time and item range rows.
        int ry = y + 20;
        g.m_280056_(f, tr("gui.hdws.crate.respawn"), lx, ry + 3, COL_LABEL, false);
        // The three respawn boxes sit 46 units apart: a 30-wide box plus its unit label.
        int bx = lx + 78; String[] units = {tr("gui.hdws.crate.uh"), tr("gui.hdws.crate.um"), tr("gui.hdws.crate.us")};
        for (int i = 0; i < 3; i++) { drawNumBox(g, f, i, bx, ry, units[i], mx, my); bx += 46; }
        int iy = y + 38;
        g.m_280056_(f, tr("gui.hdws.crate.items_range"), lx, iy + 3, COL_LABEL, false);
        int ix = lx + 78;
        // ".." after the min box reads as a range; the max box is drawn with no unit.
        drawNumBox(g, f, 3, ix, iy, "..", mx, my); ix += 38;
        drawNumBox(g, f, 4, ix, iy, "", mx, my);

        // Template grid.
        g.m_280056_(f, tr("gui.hdws.crate.templates"), lx, y + 58, COL_LABEL, false);
        // The counter shows templates out of 64.
        String cnt = ClientCrateData.templates.size() + "/64";
        g.m_280056_(f, cnt, x + w - 8 - f.m_92895_(cnt), y + 58, 0xFF888888, false);
        // The frame holds three rows of cells plus 6 units of padding above and below.
        int frameX = x + 4, frameY = y + 68, frameW = w - 8, frameH = TPL_VIEW_ROWS * CELL + 12;
        g.m_280509_(frameX, frameY, frameX + frameW, frameY + frameH, 0xFF1D1D1D);
        g.m_280637_(frameX, frameY, frameW, frameH, COL_FRAME);
        int gridX = frameX + 6, gridY = frameY + 6, gridH = TPL_VIEW_ROWS * CELL;
        // Rows round up, so 20 templates take (20+7)/8 = 3 rows and 30 take 4.
        int totalRows = (ClientCrateData.templates.size() + TPL_COLS - 1) / TPL_COLS;
        // Holds the scroll in range after templates change. With 4 rows, the scroll can be 0 or 1.
        templateScroll = Mth.m_14045_(templateScroll, 0, Math.max(0, totalRows - TPL_VIEW_ROWS));
        // Clips drawing to the grid area so partly scrolled rows do not spill outside the frame;
        // the clip is ended after the loop.
        FixedScaleScreen.scissor(g, gridX - 1, gridY - 1, gridX + CELL * TPL_COLS + 1, gridY + gridH);
        for (int i = 0; i < ClientCrateData.templates.size(); i++) {
            int col = i % TPL_COLS, row = i / TPL_COLS;
            // Cells move up by one CELL per scroll step.
            int cx = gridX + col * CELL, cy = gridY + row * CELL - templateScroll * CELL;
            // Rows wholly outside the visible band are skipped, both to save drawing and to keep
            // hover from matching them.
            if (cy + CELL <= gridY || cy >= gridY + gridH) continue;
            ClientCrateData.Template t = ClientCrateData.templates.get(i);
            boolean sel = (i == selectedTemplate), hov = hitRect(new int[]{cx, cy, CELL - 2, CELL - 2}, mx, my);
            g.m_280509_(cx, cy, cx + CELL - 2, cy + CELL - 2, sel ? 0xFF2F3B32 : (hov ? COL_HOVER : COL_SLOT));
            g.m_280637_(cx, cy, CELL - 2, CELL - 2, sel ? 0xFF00E070 : (hov ? 0xFF6A6A6A : 0xFF3F3F3F));
            // Larger, easier-to-read item preview.
            g.m_280168_().m_85836_();
            // The item is centred in the cell at depth 100, drawn 1.5× larger, and moved back 8
            // units to centre the 16-unit item image. The push and pop around it keep the
            // transform to this item only.
            g.m_280168_().m_252880_(cx + (CELL - 2) / 2f, cy + (CELL - 2) / 2f, 100.0f);
            float is = 1.5f; g.m_280168_().m_85841_(is, is, 1.0f);
            g.m_280168_().m_252880_(-8.0f, -8.0f, 0.0f);
            g.m_280480_(t.stack, 0, 0);
            g.m_280168_().m_85849_();
            // A count label is drawn when the stack holds more than one item or quantity options
            // exist.
            if (t.stack.m_41613_() > 1 || !t.quantities.isEmpty()) {
                // Only options with a positive chance count toward the range. With no such
                // options, both ends fall back to the stack's own count.
                int low = t.quantities.stream().filter(q -> q.chance() > 0.0d).mapToInt(LootQuantityChance::count).min().orElse(t.stack.m_41613_());
                int high = t.quantities.stream().filter(q -> q.chance() > 0.0d).mapToInt(LootQuantityChance::count).max().orElse(t.stack.m_41613_());
                // For example, options of 1 and 3 give "x1-3", while a stack of 4 with no options
                // gives "x4".
                String cc = low == high ? "x" + low : "x" + low + "-" + high;
                // Labels wider than 34 units are shrunk to fit, so a 40-unit label is drawn at
                // 0.85 scale; narrower ones stay at full size.
                float countScale = Math.min(1.0F, 34.0F / f.m_92895_(cc));
                g.m_280168_().m_85836_();
                // Right-aligned inside the cell and drawn at depth 400, in front of the item drawn
                // at 100.
                g.m_280168_().m_252880_(cx + CELL - 4 - f.m_92895_(cc) * countScale, cy + 2, 400.0F);
                g.m_280168_().m_85841_(countScale, countScale, 1.0F);
                g.m_280056_(f, cc, 0, 0, 0xFFFFFFFF, true);
                g.m_280168_().m_85849_();
            }
            RarityOverlayRenderer.draw(g, t.stack, cx, cy, 38, 38);
            String pc = formatChance(t.chance * 100.0d);
            // Each cell shows the template's chance as a percentage in its lower-left corner.
            g.m_280056_(f, pc, cx + 3, cy + CELL - 2 - f.f_92710_ - 1, COL_VALUE, true);
        }
        // Ends the clip region started before the loop.
        g.m_280618_();
        if (totalRows > TPL_VIEW_ROWS) {
            int trackX = gridX + CELL * TPL_COLS + 3;
            g.m_280509_(trackX, gridY, trackX + 4, gridY + gridH, 0xFF1E1E1E);
            // The thumb size is proportional to the visible share of rows, with a minimum of 14.
            // With gridH 120 and 4 rows it is 120*3/4 = 90.
            int thumbH = Math.max(14, gridH * TPL_VIEW_ROWS / Math.max(1, totalRows));
            // The thumb moves over the free track in proportion to scroll. At scroll 1 of a
            // maximum 1, it sits (120-90)*1 = 30 below the top.
            int thumbY = gridY + (int) ((gridH - thumbH) * ((float) templateScroll / Math.max(1, totalRows - TPL_VIEW_ROWS)));
            g.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xFF6A6A6A);
        }

        // Search slowdown settings below the template catalogue.
        int slowY = frameY + frameH + 8;
        g.m_280056_(f, tr("gui.hdws.crate.search_slowdown"), lx, slowY, COL_LABEL, false);
        // Allocated once; its size depends only on the rarity count.
        if (slowdownRarityRects == null) slowdownRarityRects = new int[RARITIES.length * 4];
        // Chips share the width with 4-unit gaps, with a minimum of 24. For example, w = 300 with
        // six rarities gives (300-16-20)/6 = 44.
        int slowChipY = slowY + 12, slowChipW = Math.max(24, (w - 16 - (RARITIES.length - 1) * 4) / RARITIES.length);
        for (int i = 0; i < RARITIES.length; i++) {
            int chipX = lx + i * (slowChipW + 4);
            slowdownRarityRects[i * 4] = chipX; slowdownRarityRects[i * 4 + 1] = slowChipY;
            slowdownRarityRects[i * 4 + 2] = slowChipW; slowdownRarityRects[i * 4 + 3] = 13;
            // The rarity at which the search slowdown starts is drawn filled in its own colour.
            boolean selected = (ClientCrateData.searchSlowdownFrom.ordinal() == i);
            int color = RARITIES[i].argb();
            g.m_280509_(chipX, slowChipY, chipX + slowChipW, slowChipY + 13, selected ? color : COL_SLOT);
            g.m_280637_(chipX, slowChipY, slowChipW, 13, selected ? 0xFFFFFFFF : COL_FRAME);
            g.m_280137_(f, rarityShort(RARITIES[i]), chipX + slowChipW / 2, slowChipY + 3, selected ? 0xFF101010 : color);
        }
        int delayY = slowChipY + 20;
        if (sSlowdown != null) {
            // The shown value is rounded to 0.05 s steps, the same step the drag handlers and the
            // tick conversion use.
            double snapped = Math.round(sSlowdown.value * 20.0) / 20.0;
            String delayValue = String.format(Locale.ROOT, "+%.2f %s", snapped, tr("gui.hdws.crate.us"));
            String delayLabel = tr("gui.hdws.crate.extra_per_rarity");
            int valueW = Math.max(48, f.m_92895_(delayValue) + 8);
            int valueX = x + w - 8 - valueW;
            g.m_280056_(f, delayLabel, lx, delayY, COL_LABEL, false);
            g.m_280509_(valueX, delayY - 3, valueX + valueW, delayY + 10, 0xFF1D1D1D);
            g.m_280637_(valueX, delayY - 3, valueW, 13, 0xFF4A4A4A); g.m_280137_(f, delayValue, valueX + valueW / 2, delayY, COL_VALUE);
            // The slider fills the space between its label and the value box, and is at least 40
            // wide.
            int sliderX = lx + 92, sliderRight = valueX - 6; sSlowdown.layout(sliderX, delayY, Math.max(40, sliderRight - sliderX));
            g.m_280509_(sSlowdown.x, sSlowdown.y, sSlowdown.x + sSlowdown.w, sSlowdown.y + 6, 0xFF202020);
            g.m_280509_(sSlowdown.x, sSlowdown.y + 2, sSlowdown.x + sSlowdown.w, sSlowdown.y + 3, 0xFF3A3A3A);
            // norm() times width gives the filled part of the track, drawn translucent over it.
            g.m_280509_(sSlowdown.x, sSlowdown.y, sSlowdown.x + (int) (sSlowdown.norm() * sSlowdown.w), sSlowdown.y + 6, 0x386A6A6A);
            // The 4-wide thumb travels over width-4 so it never runs past the right end of the
            // track.
            int thumbX = sSlowdown.x + (int) (sSlowdown.norm() * Math.max(0, sSlowdown.w - 4));
            g.m_280509_(thumbX, sSlowdown.y - 2, thumbX + 4, sSlowdown.y + 8, sSlowdown.dragging ? 0xFFFFFFFF : 0xFF00E070);
        }

        int py = delayY + 18; g.m_280056_(f, tr("gui.hdws.crate.presets"), lx, py, COL_LABEL, false);
        int ny = py + 12;
        BOX_NAME[0] = lx; BOX_NAME[1] = ny; BOX_NAME[2] = 120; BOX_NAME[3] = 14;
        boolean hovName = hitRect(BOX_NAME, mx, my);
        g.m_280509_(BOX_NAME[0], BOX_NAME[1], BOX_NAME[0] + BOX_NAME[2], BOX_NAME[1] + BOX_NAME[3], nameEditing ? 0xFF2F3B32 : (hovName ? 0xFF303030 : 0xFF1D1D1D));
        g.m_280637_(BOX_NAME[0], BOX_NAME[1], BOX_NAME[2], BOX_NAME[3], nameEditing ? 0xFF00E070 : (hovName ? 0xFF6A6A6A : 0xFF454545));
        // While editing, a trailing underscore acts as a caret; otherwise a placeholder text is
        // shown.
        String shownName = nameEditing ? nameBuf + "_" : tr("gui.hdws.crate.preset_name");
        g.m_280056_(f, shownName, BOX_NAME[0] + 4, ny + 3, nameEditing ? COL_VALUE : 0xFF777777, false);
        BTN_SAVE[0] = lx + 128; BTN_SAVE[1] = ny; BTN_SAVE[2] = 70; BTN_SAVE[3] = 14;
        boolean hovSave = hitRect(BTN_SAVE, mx, my);
        g.m_280509_(BTN_SAVE[0], BTN_SAVE[1], BTN_SAVE[0] + BTN_SAVE[2], BTN_SAVE[1] + BTN_SAVE[3], hovSave ? 0xFF3A3A3A : 0xFF232323);
        g.m_280637_(BTN_SAVE[0], BTN_SAVE[1], BTN_SAVE[2], BTN_SAVE[3], hovSave ? 0xFF6A6A6A : 0xFF3F3F3F);
        g.m_280137_(f, tr("gui.hdws.crate.preset_save"), BTN_SAVE[0] + BTN_SAVE[2] / 2, ny + 3, hovSave ? 0xFFFFFFFF : 0xFFCCCCCC);
        CHIPS.clear();
        int chx = BTN_SAVE[0] + BTN_SAVE[2] + 8;
        for (int i = 0; i < ClientCrateData.presetNames.size(); i++) {
            String n = ClientCrateData.presetNames.get(i);
            int cw = Math.min(64, f.m_92895_(n) + 8);
            // Chips are laid out left to right and stop at the first one that would cross the
            // right edge, so presets beyond it get no chip and cannot be clicked.
            if (chx + cw > x + w - 8) break;
            int[] chipRect = new int[]{chx, ny, cw, 14}; CHIPS.add(chipRect);
            boolean hov = hitRect(chipRect, mx, my);
            g.m_280509_(chx, ny, chx + cw, ny + 14, hov ? 0xFF2E4A38 : 0xFF232323);
            g.m_280637_(chx, ny, cw, 14, hov ? 0xFF00E070 : 0xFF3F3F3F);
            // Long names are cut one character at a time until they fit inside the chip with 4
            // units to spare.
            String fit = n; while (fit.length() > 1 && f.m_92895_(fit) > cw - 4) fit = fit.substring(0, fit.length() - 1);
            g.m_280056_(f, fit, chx + 3, ny + 3, COL_VALUE, false); chx += cw + 3;
        }
        g.m_280056_(f, tr("gui.hdws.crate.preset_hint"), lx, ny + 14 + 2, 0xFF777777, false);

        // Selected template editor.
        int selectY = ny + 14 + 14;
        if (selectedTemplate >= 0 && selectedTemplate < ClientCrateData.templates.size()) {
            if (sChance != null) {
                // The chance slider is laid out only while a template is selected; its track
                // starts 92 units right of the label.
                sChance.layout(lx + 92, selectY, trackW - 92);
                drawChanceSlider(g, f, lx, tr("gui.hdws.crate.chance"), sChance, x + w - 8);
            }
        } else {
            g.m_280056_(f, tr("gui.hdws.crate.select_hint"), lx, selectY, 0xFF888888, false);
        }
        g.m_280056_(f, tr("gui.hdws.crate.add_hint"), lx, selectY + 14, 0xFF777777, false);

        // Quantity options are edited only for the selected template; invalid text is rejected on commit.
        QUANTITY_BOX[2] = 0;
        // The quantity box is given a real width only in this branch, so mouseClicked can open it
        // only when a template was selected last frame. While editing, the shown text is trimmed
        // from the front to keep the caret end visible; otherwise it is trimmed from the end.
        if (selectedTemplate >= 0 && selectedTemplate < ClientCrateData.templates.size()) {
            ClientCrateData.Template template = ClientCrateData.templates.get(selectedTemplate);
            g.m_280056_(f, tr("gui.hdws.crate.quantities"), lx, selectY + 30, COL_LABEL, false);
            QUANTITY_BOX[0] = lx; QUANTITY_BOX[1] = selectY + 42; QUANTITY_BOX[2] = w - 16; QUANTITY_BOX[3] = 14;
            g.m_280509_(lx, selectY + 42, lx + w - 16, selectY + 56, 0xFF1D1D1D);
            g.m_280637_(lx, selectY + 42, w - 16, 14, quantityEditing ? 0xFF00E070 : COL_FRAME);
            String text = quantityEditing ? (quantityBuf + "_") : LootQuantityChance.format(template.quantities, template.stack.m_41613_());
            while (text.length() > 1 && f.m_92895_(text) > w - 24) text = text.substring(quantityEditing ? 1 : 0, quantityEditing ? text.length() : text.length() - 1);
            g.m_280056_(f, text, lx + 4, selectY + 45, COL_TEXT, false);
        }

        // Both signal controls are hidden each frame and given real sizes again only when signals
        // are supported.
        BTN_SIGNAL[2] = 0; BOXES[5][2] = 0;
        if (ClientCrateData.signalSupported) {
            int sy = selectY + 66;
            BTN_SIGNAL[0] = lx; BTN_SIGNAL[1] = sy; BTN_SIGNAL[2] = 105; BTN_SIGNAL[3] = 14;
            g.m_280509_(lx, sy, lx + 105, sy + 14, ClientCrateData.signalEnabled ? 0xFF283C33 : COL_SLOT);
            g.m_280637_(lx, sy, 105, 14, COL_FRAME);
            g.m_280056_(f, (ClientCrateData.signalEnabled ? "[x] " : "[ ] ") + tr("gui.hdws.crate.signal"), lx + 3, sy + 3, COL_TEXT, false);
            g.m_280056_(f, tr("gui.hdws.crate.signal_time"), lx + 116, sy + 3, COL_LABEL, false);
            drawNumBox(g, f, 5, lx + 182, sy, tr("gui.hdws.crate.us"), mx, my);
            g.m_280056_(f, tr("gui.hdws.crate.signal_next"), lx, sy + 18, COL_LABEL, false);
        }
        // The status line stays until its deadline passes, then stops being drawn without being
        // cleared.
        if (statusText != null && System.currentTimeMillis() < statusUntilMs)
            g.m_280056_(f, statusText, lx, y + h - 12, 0xFF7FD98A, true);
    }

    /**
     * Sets the chance from a mouse x position, mapping the track to 0.5..100 %.
     */
    private static void setChanceFromMouse(double mx) {
        if (sChance == null) return;
        // The left edge maps to 0.5%; values snap to 0.5% steps.
        double n = Mth.m_14008_((mx - sChance.x) / Math.max(1.0d, sChance.w), 0.0d, 1.0d);
        // For example, at half the track: 0.5 + 0.5*99.5 = 50.25.
        double v = 0.5d + n * 99.5d;
        // Rounds to the nearest 0.5, so 50.25 becomes Math.round(100.5)/2 = 50.5.
        v = Math.round(v * 2.0d) / 2.0d;
        sChance.value = Mth.m_14008_(v, 0.5d, 100.0d);
    }

    /**
     * Draws the chance slider on the same 0.5..100 % scale that setChanceFromMouse uses, then
     * places the clickable value box right-aligned at valueRightX.
     */
    private static void drawChanceSlider(GuiGraphics g, Font f, int labelX, String label, Slider s, int valueRightX) {
        g.m_280056_(f, label, labelX, s.y, COL_LABEL, false);
        g.m_280509_(s.x, s.y, s.x + s.w, s.y + 6, 0xFF1D1D1D);
        g.m_280509_(s.x, s.y + 2, s.x + s.w, s.y + 3, 0xFF454545);
        // Typed values below 0.5 %, such as 0.01, are drawn at the left end.
        double visualValue = Math.max(0.5d, s.value);
        double n = (visualValue - 0.5d) / 99.5d; n = Mth.m_14008_(n, 0.0d, 1.0d);
        g.m_280509_(s.x, s.y, s.x + (int)(n * s.w), s.y + 6, 0x3C00E070);
        int tx = s.x + (int)(n * Math.max(0, s.w - 4));
        g.m_280509_(tx, s.y - 2, tx + 4, s.y + 8, s.dragging ? 0xFFFFFFFF : 0xFF00E070);
        // While editing, the caret blinks: it is shown for 400 ms of every 800 ms.
        String value = chanceEditing ? (chanceEditBuf + (System.currentTimeMillis() % 800L < 400L ? "_" : "")) : formatChance(s.value);
        int valueW = Math.max(38, f.m_92895_(value) + 8);
        // The box width follows the text, with a minimum of 38, so its rectangle is recomputed
        // each frame for the click test.
        CHANCE_VALUE_BOX[0] = valueRightX - valueW; CHANCE_VALUE_BOX[1] = s.y - 3;
        CHANCE_VALUE_BOX[2] = valueW; CHANCE_VALUE_BOX[3] = 13;
        boolean edit = chanceEditing;
        g.m_280509_(CHANCE_VALUE_BOX[0], CHANCE_VALUE_BOX[1], CHANCE_VALUE_BOX[0] + CHANCE_VALUE_BOX[2],
                CHANCE_VALUE_BOX[1] + CHANCE_VALUE_BOX[3], edit ? 0xFF2F3B32 : 0xFF1D1D1D);
        g.m_280637_(CHANCE_VALUE_BOX[0], CHANCE_VALUE_BOX[1], CHANCE_VALUE_BOX[2], CHANCE_VALUE_BOX[3], edit ? 0xFF00E070 : 0xFF454545);
        g.m_280137_(f, value, CHANCE_VALUE_BOX[0] + CHANCE_VALUE_BOX[2] / 2, s.y, edit ? COL_VALUE : COL_VALUE);
    }

    /**
     * Draws numeric box idx and records its rectangle in BOXES[idx] for mouseClicked. While that
     * box is being edited it shows the buffer with a blinking caret, otherwise the stored value.
     */
    private static void drawNumBox(GuiGraphics g, Font f, int idx, int bx, int by, String unit, double mx, double my) {
        // The signal seconds box (index 5) is wider because it takes up to 5 digits.
        int bw = idx == 5 ? 42 : BOX_W;
        BOXES[idx][0] = bx; BOXES[idx][1] = by; BOXES[idx][2] = bw; BOXES[idx][3] = BOX_H;
        boolean edit = editField == idx; boolean hov = hitRect(BOXES[idx], mx, my);
        g.m_280509_(bx, by, bx + bw, by + BOX_H, edit ? 0xFF2F3B32 : (hov ? 0xFF303030 : 0xFF1D1D1D));
        g.m_280637_(bx, by, bw, BOX_H, edit ? 0xFF00E070 : (hov ? 0xFF6A6A6A : 0xFF454545));
        String val;
        if (edit) val = editBuf + (System.currentTimeMillis() % 800L < 400L ? "_" : " ");
        else if (idx == 0) val = String.valueOf(decomp()[0]);
        else if (idx == 1) val = String.valueOf(decomp()[1]);
        else if (idx == 2) val = String.valueOf(decomp()[2]);
        else if (idx == 3) val = String.valueOf(ClientCrateData.minItems);
        else if (idx == 4) val = String.valueOf(ClientCrateData.maxItems);
        else val = String.valueOf(ClientCrateData.signalSeconds);
        // The value is centred vertically using the font's line height.
        g.m_280137_(f, val, bx + bw / 2, by + (BOX_H - f.f_92710_) / 2 + 1, edit ? COL_VALUE : 0xFFE8EEF4);
        if (!unit.isEmpty()) g.m_280056_(f, unit, bx + bw + 3, by + 3, COL_LABEL, false);
    }
    /**
     * The switch names every Rarity constant, which lets it be an exhaustive switch expression
     * without a default.
     */
    private static String rarityShort(Rarity r) {
        return tr(switch (r) {
            case COMMON -> "rarity.hdws.short.common";
            case UNCOMMON -> "rarity.hdws.short.uncommon";
            case RARE -> "rarity.hdws.short.rare";
            case EPIC -> "rarity.hdws.short.epic";
            case MYTHIC -> "rarity.hdws.short.mythic";
            case LEGENDARY -> "rarity.hdws.short.legendary";
        });
    }
    /**
     * Draws a slider on its own min..max scale, with the value text right-aligned at valueRightX.
     */
    private static void drawSlider(GuiGraphics g, Font f, int labelX, String label, Slider s, String val, int valueRightX) {
        g.m_280056_(f, label, labelX, s.y, COL_LABEL, false);
        g.m_280509_(s.x, s.y, s.x + s.w, s.y + 6, 0xFF1D1D1D);
        g.m_280509_(s.x, s.y + 2, s.x + s.w, s.y + 3, 0xFF454545);
        g.m_280509_(s.x, s.y, s.x + (int)(s.norm() * s.w), s.y + 6, 0x3C00E070);
        int tx = s.x + (int)(s.norm() * Math.max(0, s.w - 4));
        g.m_280509_(tx, s.y - 2, tx + 4, s.y + 8, s.dragging ? 0xFFFFFFFF : 0xFF00E070);
        g.m_280056_(f, val, valueRightX - f.m_92895_(val), s.y, COL_VALUE, false);
    }
    /**
     * Rectangles are x, y, width, height with the right and bottom edges excluded, so a zero width
     * or height never matches.
     */
    private static boolean hitRect(int[] r, double mx, double my) { return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]; }

    /**
     * Handles clicks in a fixed priority order: quantity editor, signal toggle, back, slowdown
     * slider, numeric boxes, preset name, save, preset chips, rarity chips, chance value, chance
     * slider, then the template grid. The first match consumes the click.
     */
    public static boolean mouseClicked(double mx, double my, int button) {
        ensure();
        // A click outside an open quantity editor commits it first. If the text is invalid, the
        // click is swallowed and the editor stays open.
        if (quantityEditing && !hitRect(QUANTITY_BOX, mx, my) && !commitQuantities()) return true;
        // Opening the editor pre-fills the current options as text and closes every other input,
        // so only one input is ever active.
        if (button == 0 && QUANTITY_BOX[2] > 0 && hitRect(QUANTITY_BOX, mx, my)) {
            ClientCrateData.Template template = ClientCrateData.templates.get(selectedTemplate);
            quantityBuf.setLength(0); quantityBuf.append(LootQuantityChance.format(template.quantities, template.stack.m_41613_()));
            quantityEditing = true; nameEditing = false; chanceEditing = false; editField = -1; return true;
        }
        // Any open numeric box is committed before the toggle, so both changes go out in the
        // config packets.
        if (button == 0 && ClientCrateData.signalSupported && BTN_SIGNAL[2] > 0 && hitRect(BTN_SIGNAL, mx, my)) {
            if (editField >= 0) commitBoxes();
            ClientCrateData.signalEnabled = !ClientCrateData.signalEnabled; sendCurrentConfig(); return true;
        }
        if (button == 0 && hitRect(BTN_BACK, mx, my)) { back(); return true; }
        // Pressing on the slowdown slider starts a drag and jumps the value to the pointer,
        // snapped to 0.05 s. The tick value is sent only on release.
        if (button == 0 && sSlowdown != null && sSlowdown.hit(mx, my)) { sSlowdown.dragging = true; sSlowdown.setNorm((mx - sSlowdown.x) / Math.max(1, sSlowdown.w)); sSlowdown.value = Math.round(sSlowdown.value * 20d) / 20d; return true; }
        if (button == 0) {
            // Clicking a different box commits the one being edited. Clicking any box, including
            // the current one, restarts it with an empty buffer.
            for (int i = 0; i < BOXES.length; i++) {
                if (BOXES[i][2] > 0 && hitRect(BOXES[i], mx, my)) {
                    if (editField >= 0 && editField != i) commitBoxes(); nameEditing = false; chanceEditing = false; editField = i; editBuf.setLength(0); return true;
                }
            }
            // A left click anywhere outside the edited box commits it, then processing continues
            // so the same click can still hit another control.
            if (editField >= 0 && !hitRect(BOXES[editField], mx, my)) commitBoxes();
            if (BOX_NAME[2] > 0 && hitRect(BOX_NAME, mx, my)) { if (editField >= 0) commitBoxes(); chanceEditing = false; nameEditing = true; nameBuf.setLength(0); return true; }
            // Clicking elsewhere drops name focus but keeps the typed text until the box is
            // clicked again.
            if (nameEditing && (BOX_NAME[2] <= 0 || !hitRect(BOX_NAME, mx, my))) nameEditing = false;
            if (BTN_SAVE[2] > 0 && hitRect(BTN_SAVE, mx, my)) { savePreset(); return true; }
            // CHIPS holds distinct arrays and array equality is identity, so indexOf gives this
            // chip's position, which matches presetNames order.
            for (int[] c : CHIPS) { if (hitRect(c, mx, my) && ClientCrateData.pos != null) { int idx = CHIPS.indexOf(c); if (idx >= 0 && idx < ClientCrateData.presetNames.size()) { status(tr("gui.hdws.crate.preset_applied").replace("%s", ClientCrateData.presetNames.get(idx))); ModNetwork.CHANNEL.sendToServer(new ApplyCratePresetPacket(ClientCrateData.pos, ClientCrateData.presetNames.get(idx))); } return true; } }
        }
        // Choosing a rarity chip sets where the search slowdown begins and sends the full config.
        if (button == 0 && slowdownRarityRects != null && ClientCrateData.pos != null) {
            for (int i = 0; i < RARITIES.length; i++) { int[] r = {slowdownRarityRects[i * 4], slowdownRarityRects[i * 4 + 1], slowdownRarityRects[i * 4 + 2], slowdownRarityRects[i * 4 + 3]}; if (hitRect(r, mx, my)) { ClientCrateData.searchSlowdownFrom = RARITIES[i]; sendCurrentConfig(); return true; } }
        }
        // Clicking the value box starts typing with an empty buffer; the slider itself keeps its
        // value until Enter.
        if (button == 0 && sChance != null && hitRect(CHANCE_VALUE_BOX, mx, my)) { chanceEditing = true; chanceEditBuf.setLength(0); return true; }
        // Pressing on the track ends any chance typing, starts a drag and jumps to the pointer.
        // The value is sent on release.
        if (button == 0 && sChance != null && sChance.hit(mx, my)) { chanceEditing = false; sChance.dragging = true; setChanceFromMouse(mx); return true; }
        // The grid test uses panelX and panelY from setBounds with the same offsets as render,
        // since no rectangles are stored for the cells.
        if (ClientCrateData.pos != null) {
            int frameX = panelX + 4, frameY = panelY + 68, gridX = frameX + 6, gridY = frameY + 6, gridH = TPL_VIEW_ROWS * CELL;
            for (int i = 0; i < ClientCrateData.templates.size(); i++) {
                int col = i % TPL_COLS, row = i / TPL_COLS;
                int cx = gridX + col * CELL, cy = gridY + row * CELL - templateScroll * CELL;
                if (cy + CELL <= gridY || cy >= gridY + gridH) continue;
                // Cell bounds exclude the 2-unit gap, matching what render draws.
                if (mx >= cx && mx < cx + CELL - 2 && my >= cy && my < cy + CELL - 2) {
                    // A left click selects the template and rebuilds its chance slider. A right
                    // click asks the server to remove the template and shifts the local selection
                    // to match, so removing index 2 while 5 is selected leaves 4 selected.
                    if (button == 0) { selectedTemplate = i; sChance = new Slider(0.01d, 100.0d, ClientCrateData.templates.get(i).chance * 100.0d); }
                    else if (button == 1) { ModNetwork.CHANNEL.sendToServer(new RemoveCrateTemplatePacket(ClientCrateData.pos, i)); if (selectedTemplate == i) selectedTemplate = -1; else if (selectedTemplate > i) selectedTemplate--; }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Sends every crate setting in one packet; nothing is sent without a crate position.
     */
    private static void sendCurrentConfig() {
        if (ClientCrateData.pos == null) return;
        ModNetwork.CHANNEL.sendToServer(new SetCrateConfigPacket(ClientCrateData.pos, ClientCrateData.minItems, ClientCrateData.maxItems, ClientCrateData.respawnSec, ClientCrateData.searchSlowdownFrom, ClientCrateData.searchSlowdownStepTicks, ClientCrateData.signalEnabled, ClientCrateData.signalSeconds));
    }

    /**
     * Stores the panel origin for the grid click test; panelW is stored but not read in the code
     * shown.
     */
    public static void setBounds(int x, int y, int w) { panelX = x; panelY = y; panelW = w; }

    /**
     * Continues an active drag. The chance slider is checked first, and only one slider is dragged
     * at a time because a press starts only one.
     */
    public static boolean mouseDragged(double mx, double my, int button) {
        if (sChance != null && sChance.dragging) { setChanceFromMouse(mx); return true; }
        // Slowdown values snap to 0.05 s during the drag, matching one tick at 20 ticks per
        // second.
        if (sSlowdown != null && sSlowdown.dragging) { sSlowdown.setNorm((mx - sSlowdown.x) / Math.max(1, sSlowdown.w)); sSlowdown.value = Math.round(sSlowdown.value * 20d) / 20d; return true; }
        return false;
    }
    /**
     * Ends any drag and only then sends the final value, so dragging sends no packets.
     */
    public static void mouseReleased(double mx, double my, int button) {
        // The chance is written to the selected template as a fraction and sent with its rarity.
        if (sChance != null && sChance.dragging) { sChance.dragging = false; if (ClientCrateData.pos != null && selectedTemplate >= 0 && selectedTemplate < ClientCrateData.templates.size()) { ClientCrateData.Template t = ClientCrateData.templates.get(selectedTemplate); t.chance = (float)(sChance.value / 100.0d); ModNetwork.CHANNEL.sendToServer(new UpdateCrateTemplatePacket(ClientCrateData.pos, selectedTemplate, t.chance, t.rarity)); } }
        // Seconds become ticks at 20 per second, so 0.35 s gives 7 ticks, bounded between 0 and
        // MAX_SEARCH_SLOWDOWN_STEP_TICKS.
        if (sSlowdown != null && sSlowdown.dragging) { sSlowdown.dragging = false; ClientCrateData.searchSlowdownStepTicks = Mth.m_14045_((int)Math.round(sSlowdown.value * 20d), 0, CrateConstants.MAX_SEARCH_SLOWDOWN_STEP_TICKS); sendCurrentConfig(); }
    }
    /**
     * Each wheel event moves one row regardless of its size; a positive delta scrolls toward the
     * top.
     */
    public static void wheel(double delta) { int totalRows = (ClientCrateData.templates.size() + TPL_COLS - 1) / TPL_COLS; templateScroll = Mth.m_14045_(templateScroll - (int)Math.signum(delta), 0, Math.max(0, totalRows - TPL_VIEW_ROWS)); }
    public static void back() { backRequested = true; }
    /**
     * Returns whether back was requested since the last call and clears the request.
     */
    public static boolean consumeBack() { boolean r = backRequested; backRequested = false; return r; }
    /**
     * Returns every input, selection, slider and hidden-control width to its starting state. With
     * lastSettingsVersion at -1, the next ensure() rebuilds the sliders.
     */
    public static void reset() { quantityEditing = false; quantityBuf.setLength(0); BTN_SIGNAL[2] = 0; QUANTITY_BOX[2] = 0; selectedTemplate = -1; templateScroll = 0; lastSettingsVersion = -1; backRequested = false; editField = -1; editBuf.setLength(0); nameEditing = false; nameBuf.setLength(0); chanceEditing = false; chanceEditBuf.setLength(0); sChance = null; sSlowdown = null; }
    /**
     * Formats a percentage: values under 1 get two decimals (0.25 gives "0.25%"), whole numbers
     * none (50 gives "50%"), and others one decimal (12.5 gives "12.5%").
     */
    private static String formatChance(double p) {
        if (p < 0.1d) return String.format(Locale.ROOT, "%.2f%%", p);
        if (p < 1.0d) return String.format(Locale.ROOT, "%.2f%%", p);
        // Values within 0.0001 of a whole number count as whole, so float rounding such as
        // 49.99999 still shows "50%".
        if (Math.abs(p - Math.rint(p)) < 0.0001d) return ((int)Math.rint(p)) + "%";
        return String.format(Locale.ROOT, "%.1f%%", p);
    }
}
