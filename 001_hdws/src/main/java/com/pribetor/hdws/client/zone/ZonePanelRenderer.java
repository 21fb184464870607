package com.pribetor.hdws.client.zone;

import com.pribetor.hdws.gear.network.SetZoneRadiiPacket;
import com.pribetor.hdws.gear.network.SetZoneStorageConfigPacket;
import com.pribetor.hdws.network.ModNetwork;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Draws the zone panel: a top-down map of the area around the zone with the
 * zone footprint, the zone center and the player, plus the radius sliders and
 * storage configuration controls when the zone can be edited.
 * <p>
 * Top-down, cardinal-correct: North(-Z) is up, South(+Z) down, East(+X) right,
 * West(-X) left. The dashed box is the zone's X/Z footprint.
 */
public final class ZonePanelRenderer {

    // Fixed, opaque palette -- this is a UI panel, so it must read on any
    // background and never be muddied by world lighting or block alpha.
    private static final int COL_TEXT     = 0xFFE8E8E8;
    private static final int COL_LABEL    = 0xFFB5B5B5;
    private static final int COL_VALUE    = 0xFFDDDDDD;
    private static final int COL_TEXT_DIM = 0xFF777777;
    private static final int COL_VOID     = 0xFF111111;
    private static final int COL_BORDER   = 0xFF3A3A3A;
    private static final int COL_ZONE     = 0xFF00D878; // zone outline
    private static final int COL_CENTER   = 0xFF00D878; // zone center
    private static final int COL_TRACK     = 0xFF232323; // slider rail
    private static final int COL_TRACK_LINE = 0xFF454545; // rail centre line
    private static final int COL_TRACK_FILL = 0xFF5A5A5A; // filled portion
    private static final int COL_THUMB      = 0xFFB9B9B9; // slider knob

    private static final int LABEL_W = 64;
    private static final int VALUE_W = 30;

    private static Slider sU, sD, sE, sW, sS, sN;
    /** Last slider radii we were synced to. When the source changes we reset
     *  the sliders -- unless one is being dragged. */
    private static double[] lastRadii;
    private static Slider sTabs, sRows, sCols;

    private ZonePanelRenderer() {}

    /** A horizontal slider over the range [min, max]. */
    private static final class Slider {
        final double min, max;
        double value;
        int x, y, w;
        boolean dragging;

        Slider(double min, double max, double value) {
            this.min = min;
            this.max = max;
            // A synced value outside the range is pulled to the nearest bound. For example, a
            // radius of 60 shows as 48, and 48 is what sliderRadii then returns.
            this.value = Mth.m_14008_(value, min, max);
        }

        void layout(int x, int y, int w) {
            this.x = x;
            this.y = y;
            this.w = w;
        }

        double norm() {
            // Every slider is built with min < max, so this never divides by zero.
            return (value - min) / (max - min);
        }

        void setNorm(double n) {
            // n is limited to 0..1, so dragging past either end of the track stops at min or max.
            value = Mth.m_14008_(min + Mth.m_14008_(n, 0.0, 1.0) * (max - min), min, max);
        }

        boolean hit(double mx, double my) {
            // The hit band is taller than the 6 px rail so that the whole knob, drawn from y-2 to
            // y+8, can be grabbed.
            return mx >= x && mx <= x + w && my >= y - 4 && my <= y + 11;
        }
    }

    // Storage config the tab/row/col sliders were last built from.
    private static int lastMode = -1;
    private static int lastCfgTabs = -1, lastCfgRows = -1, lastCfgCols = -1;
    // Hit-boxes for the three styled buttons (refreshed every frame).
    private static final int[] BTN_BIG = new int[4];
    private static final int[] BTN_SMALL = new int[4];
    private static final int[] BTN_SHOW = new int[4];
    private static boolean btnsVisible = false;

    /** Translated string for a language key ({@code gui.hdws.zone.*}). */
    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** Draw the panel into the area (x, y, w, h), with {@code mouseX/mouseY}
     *  already in screen space (drives button hover). */
    public static void render(GuiGraphics g, Font font, int x, int y, int w, int h, double mouseX, double mouseY) {
        // Cleared every frame and set again only where the edit buttons are drawn. Clicks
        // therefore only hit buttons that were shown on the last frame.
        btnsVisible = false;
        g.m_280509_(x, y, x + w, y + h, 0xFF141414);
        g.m_280637_(x, y, w, h, COL_BORDER);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 18, 0xFF1D1D1D); // header bar

        if (!ClientZoneData.hasPanel()) {
            g.m_280137_(font, Component.m_237115_("gui.hdws.zone.no_data").getString(), x + w / 2, y + h / 2 - 4, COL_TEXT_DIM);
            return;
        }

        BlockPos pos = ClientZoneData.getPanelPos();
        double[] rad = ClientZoneData.getPanelRadii();

        // Header: title left, the zone's vertical range right.
        g.m_280056_(font, Component.m_237115_("gui.hdws.zone.title").getString(), x + 8, y + 6, COL_TEXT, false);
        // rad[1] is the down radius and rad[0] the up radius, each rounded outward to whole
        // blocks. Example: center Y 64, D 2.5, U 3.1 gives "Y: 61..68".
        int y1 = pos.m_123342_() - (int) Math.ceil(rad[1]);
        int y2 = pos.m_123342_() + (int) Math.ceil(rad[0]);
        String yRange = "Y: " + y1 + ".." + y2;
        g.m_280056_(font, yRange, x + w - 8 - font.m_92895_(yRange), y + 6, COL_TEXT_DIM, false);

        if (!ClientZoneData.hasMapFor(pos)) {
            g.m_280137_(font, Component.m_237115_("gui.hdws.zone.scanning").getString(), x + w / 2, y + h / 2 - 4, COL_TEXT_DIM);
            return;
        }

        int mode = ClientZoneData.panelMode();

        // ---- 2D top-down map (cardinal-correct) -------------------------
        // Top fills below the header (~y+20); the bottom reserves room for the
        // tallest edit block (zone sliders + storage block), tightens for view-only.
        int pad = 8;
        int top = y + 20;
        // 138 px holds three radius rows (16 px each), the storage button row and three config
        // rows. The last knob ends about 26 px above the panel bottom.
        int bottomArea = ClientZoneData.canEdit() ? 138 : 20;
        int mapX = x + pad;
        int mapY = top;
        int mapW = w - pad * 2;
        int mapH = h - (top - y) - bottomArea - pad;
        int size = ClientZoneData.getMapSize();
        // getMapSize must be positive; both divisions need it. Cells are at least 2 px, so on a
        // small panel the map can be larger than its area. Example: mapW 200, mapH 150, size 64
        // gives cs = min(3, 2) = 2 and a 128 px map.
        int cs = Math.max(2, Math.min(mapW / size, mapH / size));
        int mapPixW = cs * size;
        int mapPixH = cs * size;
        // Centres the map in its area; Math.max pins it to the top-left when it is larger than the
        // area instead of shifting it off to the left or top.
        int ox = mapX + Math.max(0, (mapW - mapPixW) / 2);
        int oy = mapY + Math.max(0, (mapH - mapPixH) / 2);

        int[] colors = ClientZoneData.getMapColors();
        byte[] heights = ClientZoneData.getMapHeights();
        int ySpan = Math.max(1, ClientZoneData.getMapMaxY() - ClientZoneData.getMapMinY());

        // Zone XZ bounds in map cells.
        int zx1 = worldToCell(pos.m_123341_() - rad[3], ClientZoneData.getMapBaseX());
        int zx2 = worldToCell(pos.m_123341_() + rad[2], ClientZoneData.getMapBaseX());
        int zz1 = worldToCell(pos.m_123343_() - rad[5], ClientZoneData.getMapBaseZ());
        int zz2 = worldToCell(pos.m_123343_() + rad[4], ClientZoneData.getMapBaseZ());
        // Ordered and clamped copies are used only for the in-zone test. drawDashedRect gets the
        // raw indices and clamps them itself.
        int zx1c = Mth.m_14045_(Math.min(zx1, zx2), 0, size - 1);
        int zx2c = Mth.m_14045_(Math.max(zx1, zx2), 0, size - 1);
        int zz1c = Mth.m_14045_(Math.min(zz1, zz2), 0, size - 1);
        int zz2c = Mth.m_14045_(Math.max(zz1, zz2), 0, size - 1);

        for (int cz = 0; cz < size; cz++) {
            for (int cx = 0; cx < size; cx++) {
                int idx = cz * size + cx;
                int c = colors[idx];
                int px = ox + cx * cs;
                int pz = oy + cz * cs;
                // A colour of 0 marks a cell with no data and is drawn as void, not shaded.
                if (c == 0) {
                    g.m_280509_(px, pz, px + cs, pz + cs, COL_VOID);
                } else {
                    // Shade by the column's stored height relative to the map's Y span.
                    float t = (heights[idx] & 0xFF) / (float) ySpan;
                    g.m_280509_(px, pz, px + cs, pz + cs, shade(c, 0.45f + 0.55f * t));
                }
                // Dim cells outside the zone rect so the X/Z extent reads at a glance.
                boolean inZone = cx >= zx1c && cx <= zx2c && cz >= zz1c && cz <= zz2c;
                if (!inZone) {
                    // Drawn over the cell just filled, so this translucent black darkens it rather
                    // than replacing it.
                    g.m_280509_(px, pz, px + cs, pz + cs, 0x32000000);
                }
            }
        }

        // Map border + zone footprint rectangle.
        g.m_280637_(ox, oy, mapPixW, mapPixH, COL_BORDER);
        drawDashedRect(g, ox, oy, cs, zx1, zz1, zx2, zz2, size);

        // Zone center marker.
        int ccx = worldToCell(pos.m_123341_(), ClientZoneData.getMapBaseX());
        int ccz = worldToCell(pos.m_123343_(), ClientZoneData.getMapBaseZ());
        g.m_280509_(ox + ccx * cs + cs / 2 - 2, oy + ccz * cs + cs / 2 - 2,
                ox + ccx * cs + cs / 2 + 2, oy + ccz * cs + cs / 2 + 2, COL_CENTER);

        // Player marker + facing arrow.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            int pcx = ox + worldToCell(mc.f_91074_.m_20185_(), ClientZoneData.getMapBaseX()) * cs + cs / 2;
            int pcz = oy + worldToCell(mc.f_91074_.m_20189_(), ClientZoneData.getMapBaseZ()) * cs + cs / 2;
            // Yaw -> facing: 0=South(+Z down), 90=West(-X left), -90=East(+X right).
            double rad2 = Math.toRadians(mc.f_91074_.m_146908_());
            double dx = -Math.sin(rad2);
            double dz = Math.cos(rad2);
            // A 7-pixel stroke through the player cell along the facing direction. It is not
            // clamped to the map, so it can spill past the map border.
            for (int i = -3; i <= 3; i++) {
                int lx = pcx + (int) Math.round(dx * i);
                int lz = pcz + (int) Math.round(dz * i);
                g.m_280509_(lx, lz, lx + 1, lz + 1, 0xFFFFFFFF);
            }
            g.m_280509_(pcx - 1, pcz - 1, pcx + 1, pcz + 1, 0xFFFFFFFF);
        }

        // ---- Six radius sliders ------------------------------------------
        // U/D = ±Y (above/below), E/W = ±X, S/N = ±Z. Dragging updates the world
        // preview instantly; the radii are sent to the server on release.
        if (ClientZoneData.canEdit()) {
            ensureSliders(null);
            int colW = (w - pad * 2 - 10) / 2;
            // Left column: U/E/S. Right column: D/W/N. Slider tracks scale to the column.
            int lx1 = x + pad, tx1 = lx1 + LABEL_W, tw1 = Math.max(10, (x + pad + colW) - VALUE_W - tx1), vx1 = x + pad + colW;
            int lx2 = x + pad + colW + 10, tx2 = lx2 + LABEL_W, tw2 = Math.max(10, (x + w - pad) - VALUE_W - tx2), vx2 = x + w - pad;
            int row0 = y + h - bottomArea + 4, rowP = 16;
            // Layout sliders top-to-bottom per column (U,E,S left / D,W,N right).
            sU.layout(tx1, row0,            tw1);
            sE.layout(tx1, row0 + rowP, tw1);
            sS.layout(tx1, row0 + rowP*2, tw1);
            sD.layout(tx2, row0,            tw2);
            sW.layout(tx2, row0 + rowP, tw2);
            sN.layout(tx2, row0 + rowP*2, tw2);
            drawLabeledSlider(g, font, lx1, tr("gui.hdws.zone.radius_up"),    sU, fmt(sU.value), vx1);
            drawLabeledSlider(g, font, lx1, tr("gui.hdws.zone.radius_east"),  sE, fmt(sE.value), vx1);
            drawLabeledSlider(g, font, lx1, tr("gui.hdws.zone.radius_south"), sS, fmt(sS.value), vx1);
            drawLabeledSlider(g, font, lx2, tr("gui.hdws.zone.radius_down"),  sD, fmt(sD.value), vx2);
            drawLabeledSlider(g, font, lx2, tr("gui.hdws.zone.radius_west"),  sW, fmt(sW.value), vx2);
            drawLabeledSlider(g, font, lx2, tr("gui.hdws.zone.radius_north"), sN, fmt(sN.value), vx2);

            // Storage reference: Big/Small pick + stepper layout + Show/Hide zone.
            int modeY = row0 + 3 * rowP + 4;
            BTN_BIG[0] = tx1;   BTN_BIG[1] = modeY;   BTN_BIG[2] = 62; BTN_BIG[3] = 13;
            BTN_SMALL[0] = tx1 + 66; BTN_SMALL[1] = modeY; BTN_SMALL[2] = 56; BTN_SMALL[3] = 13;
            // Right-aligned toggle (between the size buttons and the right edge).
            BTN_SHOW[0] = (x + w - pad) - 76; BTN_SHOW[1] = modeY; BTN_SHOW[2] = 76; BTN_SHOW[3] = 13;
            btnsVisible = true;
            g.m_280056_(font, tr("gui.hdws.zone.storage_label"), lx1, modeY + 3, COL_LABEL, false);
            drawModeButton(g, font, BTN_BIG,   tr("gui.hdws.zone.big"),   mode == 1, mouseX, mouseY);
            drawModeButton(g, font, BTN_SMALL, tr("gui.hdws.zone.small"), mode == 2, mouseX, mouseY);
            boolean zoneShown = ZoneWorldRenderer.isShown(pos);
            drawModeButton(g, font, BTN_SHOW, tr(zoneShown ? "gui.hdws.zone.area_on" : "gui.hdws.zone.area_off"), zoneShown, mouseX, mouseY);

            // Tabs / rows / cols steppers -- ranges depend on mode.
            ensureCfg(mode, ClientZoneData.tabsForMode(mode), ClientZoneData.rowsForMode(mode), ClientZoneData.colsForMode(mode));
            int sx = lx1 + LABEL_W;
            int sw = (x + w - pad) - VALUE_W - sx;
            int sy0 = modeY + 16;
            sTabs.layout(sx, sy0, sw);
            sRows.layout(sx, sy0 + 16, sw);
            sCols.layout(sx, sy0 + 32, sw);
            drawLabeledSlider(g, font, lx1, tr("gui.hdws.zone.tabs"), sTabs, String.valueOf((int) Math.round(sTabs.value)), x + w - pad);
            drawLabeledSlider(g, font, lx1, tr("gui.hdws.zone.rows"), sRows, String.valueOf((int) Math.round(sRows.value)), x + w - pad);
            drawLabeledSlider(g, font, lx1, tr("gui.hdws.zone.cols"), sCols, String.valueOf((int) Math.round(sCols.value)), x + w - pad);
        } else {
            String radii = "U/D " + fmt(rad[0]) + "/" + fmt(rad[1]) + "  E/W "
                    + fmt(rad[2]) + "/" + fmt(rad[3]) + "  S/N " + fmt(rad[4]) + "/" + fmt(rad[5]);
            // View-only: show the radii as a line of text.
            g.m_280056_(font, radii, x + pad, y + h - pad - 8, COL_TEXT_DIM, false);
        }
    }

    private static void drawLabeledSlider(GuiGraphics g, Font font, int labelX, String label, Slider s,
                                          String value, int valueRightX) {
        g.m_280056_(font, label, labelX, s.y, COL_LABEL, false);
        g.m_280509_(s.x, s.y, s.x + s.w, s.y + 6, COL_TRACK);        // rail
        g.m_280509_(s.x, s.y + 2, s.x + s.w, s.y + 3, COL_TRACK_LINE); // centre line
        g.m_280509_(s.x, s.y, s.x + (int) (s.norm() * s.w), s.y + 6, COL_TRACK_FILL); // filled
        // The knob travels w-4 px so the 4 px knob stays inside the rail at 100%. The fill uses
        // the full width.
        int tx = s.x + (int) (s.norm() * Math.max(0, s.w - 4));
        g.m_280509_(tx, s.y - 2, tx + 4, s.y + 8, s.dragging ? 0xFFFFFFFF : COL_THUMB); // knob
        g.m_280056_(font, value, valueRightX - font.m_92895_(value), s.y, COL_VALUE, false);
    }

    /** @return true if a control consumed the click (so the screen won't dismiss). */
    public static boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !ClientZoneData.hasPanel() || !ClientZoneData.canEdit()) return false;
        // Mode buttons + show/hide toggle (styled rects).
        if (btnsVisible) {
            if (hitRect(BTN_SHOW, mx, my)) {
                ZoneWorldRenderer.toggle(ClientZoneData.getPanelPos(), sliderRadii());
                return true;
            }
            if (hitRect(BTN_BIG, mx, my))   { sendCfg(1); return true; }
            if (hitRect(BTN_SMALL, mx, my)) { sendCfg(2); return true; }
        }
        // Builds the sliders here too, in case a click arrives before any edit-mode frame has been
        // drawn.
        ensureSliders(null);
        int mode = ClientZoneData.panelMode();
        ensureCfg(mode, ClientZoneData.tabsForMode(mode), ClientZoneData.rowsForMode(mode), ClientZoneData.colsForMode(mode));
        if (sTabs != null && sTabs.hit(mx, my)) { sTabs.dragging = true; sTabs.setNorm((mx - sTabs.x) / (double) Math.max(1, sTabs.w)); return true; }
        if (sRows != null && sRows.hit(mx, my)) { sRows.dragging = true; sRows.setNorm((mx - sRows.x) / (double) Math.max(1, sRows.w)); return true; }
        if (sCols != null && sCols.hit(mx, my)) { sCols.dragging = true; sCols.setNorm((mx - sCols.x) / (double) Math.max(1, sCols.w)); return true; }
        // The non-short-circuit | runs every grab. Radius rows are 16 px apart and a hit band is
        // 15 px tall (y-4 to y+11), and the two columns do not overlap, so at most one radius
        // slider can start dragging per click.
        if (grab(sU, mx, my) | grab(sD, mx, my) | grab(sE, mx, my)
                | grab(sW, mx, my) | grab(sS, mx, my) | grab(sN, mx, my)) {
            pushRadiusPreview();
            return true;
        }
        return false;
    }

    private static boolean grab(Slider s, double mx, double my) {
        if (s == null) return false;
        if (s.hit(mx, my)) { s.dragging = true; s.setNorm((mx - s.x) / (double) Math.max(1, s.w)); return true; }
        return false;
    }

    public static boolean mouseDragged(double mx, double my, int button) {
        if (!ClientZoneData.canEdit()) return false;
        boolean used = false;
        // Config sliders are moved here too; only radius drags update the preview.
        for (Slider s : new Slider[] { sU, sD, sE, sW, sS, sN, sTabs, sRows, sCols }) {
            if (s != null && s.dragging) { s.setNorm((mx - s.x) / (double) Math.max(1, s.w)); used = true; }
        }
        // Every drag step updates only the local overlay. The server gets a packet once, on
        // release.
        if (used) pushRadiusPreview(); // instant client preview; server only on release
        return used;
    }

    public static boolean mouseReleased(double mx, double my, int button) {
        if (!ClientZoneData.canEdit()) return false;
        // Both flags are read before the loop below clears every dragging flag; reading them
        // afterwards would always give false, so no packet would be sent on release.
        boolean radiusWas = anyDragging(sU, sD, sE, sW, sS, sN);
        boolean cfgWas = anyDragging(sTabs, sRows, sCols);
        for (Slider s : new Slider[] { sU, sD, sE, sW, sS, sN, sTabs, sRows, sCols }) {
            if (s != null) s.dragging = false;
        }
        // The overlay always gets the final slider values, even when only a config slider was
        // released.
        ZoneWorldRenderer.update(ClientZoneData.getPanelPos(), sliderRadii());
        if (radiusWas) {
            ModNetwork.CHANNEL.sendToServer(new SetZoneRadiiPacket(ClientZoneData.getPanelPos(), sliderRadii()));
            return true;
        }
        if (cfgWas) { sendCfg(ClientZoneData.panelMode()); return true; }
        return false;
    }

    private static boolean anyDragging(Slider... sliders) {
        for (Slider s : sliders) if (s != null && s.dragging) return true;
        return false;
    }

    /** Slider radii as a 6-length array in {@code[U, D, E, W, S, N]} order. */
    private static double[] sliderRadii() {
        double[] r = ClientZoneData.getPanelRadii();
        if (sU != null) {
            r[0] = sU.value; r[1] = sD.value; r[2] = sE.value;
            r[3] = sW.value; r[4] = sS.value; r[5] = sN.value;
        }
        return r;
    }

    /** Mirror the live slider state into the world overlay, but only while a
     *  radius drag is in progress. */
    private static void pushRadiusPreview() {
        // Only a radius drag changes the overlay. A config-only drag leaves it untouched.
        if (anyDragging(sU, sD, sE, sW, sS, sN)) ZoneWorldRenderer.update(ClientZoneData.getPanelPos(), sliderRadii());
    }

    private static void sendCfg(int mode) {
        // When switching between Big and Small, the sliders still hold the old mode's values and
        // row range, so the stored values for the new mode are sent instead. Rows are capped at
        // 256 for mode 1 and 40 otherwise, matching the slider ranges in ensureCfg.
        boolean same = (mode == ClientZoneData.panelMode());
        int tabs = same && sTabs != null ? (int) Math.round(sTabs.value) : ClientZoneData.tabsForMode(mode);
        int rows = same && sRows != null ? (int) Math.round(sRows.value) : ClientZoneData.rowsForMode(mode);
        int cols = same && sCols != null ? (int) Math.round(sCols.value) : ClientZoneData.colsForMode(mode);
        ModNetwork.CHANNEL.sendToServer(new SetZoneStorageConfigPacket(
                ClientZoneData.getPanelPos(), mode,
                Mth.m_14045_(tabs, 1, 13), Mth.m_14045_(rows, 1, mode == 1 ? 256 : 40), Mth.m_14045_(cols, 1, 8)));
    }

    /** The server sent the zone's config (also after refusing a change): the next frame rebuilds
     *  the idle tab/row/col sliders from it, even when it equals the values they were built from. */
    public static void configSynced() { lastMode = -1; }

    /** (Re)build the tab/row/col sliders when the mode or a value changed. */
    private static void ensureCfg(int mode, int tabs, int rows, int cols) {
        if (mode != lastMode || tabs != lastCfgTabs || rows != lastCfgRows || cols != lastCfgCols) {
            // A slider under the mouse keeps its instance so a server echo does not snap it back
            // mid-drag. A mode change rebuilds the idle sliders so rows pick up the 256 or 40
            // range.
            if (sTabs == null || !sTabs.dragging) sTabs = new Slider(1, 13, tabs);
            if (sRows == null || !sRows.dragging) sRows = new Slider(1, mode == 1 ? 256 : 40, rows);
            if (sCols == null || !sCols.dragging) sCols = new Slider(1, 8, cols);
            lastMode = mode; lastCfgTabs = tabs; lastCfgRows = rows; lastCfgCols = cols;
        }
        if (sTabs == null || sCols == null) {
            // Fallback if the config sliders were never built, for example before any mode values
            // have changed.
            sTabs = new Slider(1, 13, ClientZoneData.tabsForMode(mode));
            sRows = new Slider(1, mode == 1 ? 256 : 40, ClientZoneData.rowsForMode(mode));
            sCols = new Slider(1, 8, ClientZoneData.colsForMode(mode));
        }
    }

    private static boolean hitRect(int[] r, double mx, double my) {
        // Half-open, unlike Slider.hit: a button's right and bottom edge pixels do not count.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private static void drawModeButton(GuiGraphics g, Font font, int[] r, String label, boolean active,
                                       double mx, double my) {
        boolean hov = hitRect(r, mx, my);
        int bg = hov ? 0xFF303030 : (active ? 0xFF2A2A2A : 0xFF232323);
        int border = (hov || active) ? 0xFF6A6A6A : 0xFF3F3F3F;
        int text = active ? 0xFFFFFFFF : 0xFFCCCCCC;
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], bg);
        g.m_280637_(r[0], r[1], r[2], r[3], border);
        g.m_280137_(font, label, r[0] + r[2] / 2, r[1] + 3, text);
    }

    /** A radius slider ranges 0.1..48. */
    private static Slider mkSlider(double v) {
        return new Slider(0.1, 48.0, v);
    }

    /** (Re)build the six radius sliders from the synced state, only when the
     *  source radii change (or the sliders don't exist yet). A slider that is
     *  being dragged is left alone so the sync does not fight the drag. */
    private static void ensureSliders(double[] radii) {
        if (radii == null) radii = ClientZoneData.getPanelRadii();
        // Arrays.equals is false while lastRadii is still null, so the first call always builds
        // all six sliders.
        if (sU == null || !Arrays.equals(radii, lastRadii)) {
            if (sU == null || !sU.dragging) sU = mkSlider(radii[0]);
            if (sD == null || !sD.dragging) sD = mkSlider(radii[1]);
            if (sE == null || !sE.dragging) sE = mkSlider(radii[2]);
            if (sW == null || !sW.dragging) sW = mkSlider(radii[3]);
            if (sS == null || !sS.dragging) sS = mkSlider(radii[4]);
            if (sN == null || !sN.dragging) sN = mkSlider(radii[5]);
            // Snapshot, not the array itself: sliderRadii writes slider values into arrays from
            // getPanelRadii, and a copy keeps those writes from changing what the next sync is
            // compared against.
            lastRadii = radii.clone();
        }
    }

    /** Map a world coordinate to a map-cell index for the given base. */
    private static int worldToCell(double world, int base) {
        // Floors rather than truncates, so negative coordinates land in the correct cell. Example:
        // base 0, world 10.7 gives 10 and world -0.3 gives -1, not 0.
        return (Mth.m_14107_(world)) - base;
    }

    private static void drawDashedRect(GuiGraphics g, int ox, int oy, int cs,
                                       int x1, int z1, int x2, int z2, int size) {
        // Clamped to size, not size-1, because these are cell edges. An edge equal to size is the
        // map's right or bottom border.
        int px1 = ox + Mth.m_14045_(Math.min(x1, x2), 0, size) * cs;
        int px2 = ox + Mth.m_14045_(Math.max(x1, x2) + 1, 0, size) * cs;
        int pz1 = oy + Mth.m_14045_(Math.min(z1, z2), 0, size) * cs;
        int pz2 = oy + Mth.m_14045_(Math.max(z1, z2) + 1, 0, size) * cs;
        drawDashedH(g, px1, px2, pz1);
        drawDashedH(g, px1, px2, pz2);
        drawDashedV(g, pz1, pz2, px1);
        drawDashedV(g, pz1, pz2, px2);
    }

    private static void drawDashedH(GuiGraphics g, int x1, int x2, int y) {
        // Dashes are 4 px on and 3 px off (period 7). The last dash is cut short at the end point.
        for (int x = x1; x < x2; x += 7) {
            g.m_280509_(x, y, Math.min(x + 4, x2), y + 1, COL_ZONE);
        }
    }

    private static void drawDashedV(GuiGraphics g, int y1, int y2, int x) {
        for (int y = y1; y < y2; y += 7) {
            g.m_280509_(x, y, x + 1, Math.min(y + 4, y2), COL_ZONE);
        }
    }

    /** Scale a color's RGB channels by factor f; a zero alpha is treated as
     *  fully opaque. */
    private static int shade(int argb, float f) {
        int a = (argb >>> 24) & 0xFF;
        if (a == 0) a = 0xFF;
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * f));
        int gg = Math.min(255, (int) (((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        // Example: 0x00806040 at f 0.5 becomes 0xFF403020. The alpha is forced to opaque and each
        // channel is halved.
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a decimal point in every locale, so 2.5 never shows as "2,5".
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
