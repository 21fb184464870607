/*
 * Draws a zone editing panel. It shows a top-down map of coloured and height-shaded cells around
 * the panel's block, the zone box as a dashed outline, markers for the panel and the player, and,
 * when editing is allowed, sliders for the three radii, storage mode buttons and an area-display
 * toggle. All state is static and shared. render lays out the sliders and button rectangles each
 * frame, and the mouse handlers hit-test against those positions, so input only works after a
 * render has drawn the edit controls. Dragging a radius slider pushes a live preview to
 * ZoneWorldRenderer. Releasing a slider sends either a radii packet or a storage-config packet to
 * the server.
 */
package com.pribetor.hdws.client.zone;

import com.pribetor.hdws.gear.network.SetZoneRadiiPacket;
import com.pribetor.hdws.gear.network.SetZoneStorageConfigPacket;
import com.pribetor.hdws.network.ModNetwork;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ZonePanelRenderer {

    private static final int COL_TEXT = 0xFFE8EEF4;
    private static final int COL_LABEL = 0xFFB9C4CE;
    private static final int COL_VALUE = 0xFF7DFF9E;
    private static final int COL_TEXT_DIM = 0xFF8A929A;
    private static final int COL_VOID = 0xFF0D1218;
    private static final int COL_BORDER = 0xFF3A4450;
    private static final int COL_ZONE = 0xFF00E070;
    private static final int COL_CENTER = 0xFF00FFAA;
    private static final int COL_TRACK = 0xFF141A20;
    private static final int COL_TRACK_LINE = 0xFF2C3844;
    private static final int COL_THUMB = 0xFF00E070;
    private static final int LABEL_W = 48;
    private static final int VALUE_W = 30;

    /**
     * A horizontal slider. Its pixel position is reassigned by layout on every frame, and its
     * value is kept between min and max. For a radius slider (2..48), a value of 25 gives norm
     * 0.5.
     */
    private static final class Slider {
        final double min, max;
        double value;
        int x, y, w;
        boolean dragging;
        Slider(double min, double max, double value) {
            this.min = min; this.max = max;
            this.value = Mth.m_14008_(value, min, max);
        }
        void layout(int x, int y, int w) { this.x = x; this.y = y; this.w = w; }
        /**
         * Every slider built here has max greater than min, so the division is never by zero.
         */
        double norm() { return (value - min) / (max - min); }
        /**
         * The fraction is first limited to 0..1, so dragging past the track's end stops at the
         * bound. For example, n = 1.3 on a radius slider yields 48.
         */
        void setNorm(double n) {
            value = Mth.m_14008_(min + Mth.m_14008_(n, 0.0, 1.0) * (max - min), min, max);
        }
        // The hit area extends a few pixels above and below the track for easier grabbing.
        boolean hit(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y - 4 && my <= y + 11;
        }
    }

    /**
     * These are null until ensureSliders or ensureCfg first runs, which is why the mouse handlers
     * null-check them.
     */
    private static Slider sRx, sRy, sRz, sTabs, sRows;
    /**
     * These hold the server-side values the sliders were last built from. The initial -1 differs
     * from any real value, so the first sync always rebuilds.
     */
    private static double lastRx = -1, lastRy = -1, lastRz = -1;
    private static int lastMode = -1;
    private static int lastCfgTabs = -1, lastCfgRows = -1;
    /**
     * Each array holds {x, y, width, height}. render fills them and mouseClicked reads them.
     */
    private static final int[] BTN_BIG = new int[4], BTN_SMALL = new int[4], BTN_SHOW = new int[4];
    /**
     * This is true only when the last frame drew the edit controls. Clicks are ignored otherwise.
     */
    private static boolean btnsVisible = false;

    private ZonePanelRenderer() {}

    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    public static void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                              double mouseX, double mouseY) {
        // Cleared first so that a frame which returns early leaves no stale button rectangles
        // clickable.
        btnsVisible = false;
        g.m_280509_(x, y, x + w, y + h, 0xC0141A21);
        g.m_280637_(x, y, w, h, COL_BORDER);

        if (!ClientZoneData.hasPanel()) {
            g.m_280137_(font, Component.m_237115_("gui.hdws.zone.no_data").getString(),
                    x + w / 2, y + h / 2 - 4, COL_TEXT_DIM);
            return;
        }

        BlockPos pos = ClientZoneData.getPanelPos();
        double rx = ClientZoneData.getPanelRx();
        double ry = ClientZoneData.getPanelRy();
        double rz = ClientZoneData.getPanelRz();

        g.m_280056_(font, Component.m_237115_("gui.hdws.zone.title").getString(), x + 8, y + 6, COL_TEXT, false);
        // The vertical bound rounds ry up. For example, a block at y 64 with ry 2.5 shows "Y:
        // 61..67".
        int y1 = pos.m_123342_() - (int) Math.ceil(ry);
        int y2 = pos.m_123342_() + (int) Math.ceil(ry);
        String yRange = "Y: " + y1 + ".." + y2;
        g.m_280056_(font, yRange, x + w - 8 - font.m_92895_(yRange), y + 6, COL_TEXT_DIM, false);

        if (!ClientZoneData.hasMapFor(pos)) {
            g.m_280137_(font, Component.m_237115_("gui.hdws.zone.scanning").getString(),
                    x + w / 2, y + h / 2 - 4, COL_TEXT_DIM);
            return;
        }

        int mode = ClientZoneData.panelMode();
        int pad = 8;
        int top = y + 20;
        // Space reserved below the map: radius sliders and buttons, plus the tab/row sliders in small mode.
        int bottomArea = !ClientZoneData.canEdit() ? 20
                : (mode == 2) ? 102 : 70;

        int mapX = x + pad;
        int mapY = top;
        int mapW = w - pad * 2;
        int mapH = h - (top - y) - bottomArea - pad;
        int size = ClientZoneData.getMapSize();
        // The cell size is the largest whole-pixel scale that fits the square map in both
        // directions, but never below 2. For example, a 200x150 area with size 64 gives min(3, 2)
        // = 2, and a very small area can let the map overflow.
        int cs = Math.max(2, Math.min(mapW / size, mapH / size));
        int mapPixW = cs * size, mapPixH = cs * size;
        // These offsets centre the map in its area. Math.max(0, ...) pins it to the left or top
        // edge when it is larger than the space.
        int ox = mapX + Math.max(0, (mapW - mapPixW) / 2);
        int oy = mapY + Math.max(0, (mapH - mapPixH) / 2);

        int[] colors = ClientZoneData.getMapColors();
        byte[] heights = ClientZoneData.getMapHeights();
        // A span of at least 1 avoids division by zero for a completely flat map.
        int ySpan = Math.max(1, ClientZoneData.getMapMaxY() - ClientZoneData.getMapMinY());

        // The zone edges in cell units may fall outside the map. The clamped copies below only
        // decide which cells are dimmed, while drawDashedRect gets the raw values and clamps them
        // itself.
        int zx1 = worldToCell(pos.m_123341_() - rx, ClientZoneData.getMapBaseX());
        int zx2 = worldToCell(pos.m_123341_() + rx, ClientZoneData.getMapBaseX());
        int zz1 = worldToCell(pos.m_123343_() - rz, ClientZoneData.getMapBaseZ());
        int zz2 = worldToCell(pos.m_123343_() + rz, ClientZoneData.getMapBaseZ());
        int zx1c = Mth.m_14045_(Math.min(zx1, zx2), 0, size - 1);
        int zx2c = Mth.m_14045_(Math.max(zx1, zx2), 0, size - 1);
        int zz1c = Mth.m_14045_(Math.min(zz1, zz2), 0, size - 1);
        int zz2c = Mth.m_14045_(Math.max(zz1, zz2), 0, size - 1);

        for (int cz = 0; cz < size; cz++) {
            for (int cx = 0; cx < size; cx++) {
                int idx = cz * size + cx;
                int c = colors[idx];
                int px = ox + cx * cs, pz = oy + cz * cs;
                // A colour of 0 marks a cell without data, and such a cell is drawn as void
                // instead of shaded.
                if (c == 0) {
                    g.m_280509_(px, pz, px + cs, pz + cs, COL_VOID);
                } else {
                    // The height byte is read as unsigned 0..255 and mapped to a brightness of
                    // 0.45..1.0. For example, a height of 50 with a span of 100 gives t = 0.5 and
                    // a factor of 0.725.
                    float t = ((heights[idx] & 0xFF) / (float) ySpan);
                    g.m_280509_(px, pz, px + cs, pz + cs, shade(c, 0.45f + 0.55f * t));
                }
                boolean inZone = cx >= zx1c && cx <= zx2c && cz >= zz1c && cz <= zz2c;
                // A translucent dark layer is drawn over each cell outside the zone box, dimming
                // it.
                if (!inZone) g.m_280509_(px, pz, px + cs, pz + cs, 0x32000000);
            }
        }
        g.m_280637_(ox, oy, mapPixW, mapPixH, COL_BORDER);
        drawDashedRect(g, ox, oy, cs, zx1, zz1, zx2, zz2, size);

        int ccx = worldToCell(pos.m_123341_(), ClientZoneData.getMapBaseX());
        int ccz = worldToCell(pos.m_123343_(), ClientZoneData.getMapBaseZ());
        // This draws a 4x4 marker centred in the panel's own cell.
        g.m_280509_(ox + ccx * cs + cs / 2 - 2, oy + ccz * cs + cs / 2 - 2,
                ox + ccx * cs + cs / 2 + 2, oy + ccz * cs + cs / 2 + 2, COL_CENTER);

        Minecraft mc = Minecraft.m_91087_();
        // There may be no local player, for example before a world is loaded, so the player marker
        // is skipped.
        if (mc.f_91074_ != null) {
            int pcx = ox + worldToCell(mc.f_91074_.m_20185_(), ClientZoneData.getMapBaseX()) * cs + cs / 2;
            int pcz = oy + worldToCell(mc.f_91074_.m_20189_(), ClientZoneData.getMapBaseZ()) * cs + cs / 2;
            // Short line through the player marker showing the facing direction.
            double rad = Math.toRadians(mc.f_91074_.m_146908_());
            // Yaw 0 gives direction (0, 1), pointing down the map towards +z. Yaw 90 gives (-1,
            // 0), pointing left. The seven pixels at i = -3..3 form the line.
            double dx = -Math.sin(rad), dz = Math.cos(rad);
            for (int i = -3; i <= 3; i++) {
                int lx = pcx + (int) Math.round(dx * i), lz = pcz + (int) Math.round(dz * i);
                g.m_280509_(lx, lz, lx + 1, lz + 1, 0xFFFFFFFF);
            }
            g.m_280509_(pcx - 1, pcz - 1, pcx + 1, pcz + 1, 0xFFFFFFFF);
        }

        if (ClientZoneData.canEdit()) {
            // Passing the current radii rebuilds the sliders whenever the server-reported values
            // change.
            ensureSliders(rx, ry, rz);
            int labelX = x + pad;
            int sx = labelX + LABEL_W;
            // The slider width leaves LABEL_W on the left for the label and VALUE_W on the right
            // for the number.
            int sw = (x + w - pad - VALUE_W) - sx;
            int row0 = y + h - bottomArea + 4;
            sRx.layout(sx, row0, sw);
            sRy.layout(sx, row0 + 16, sw);
            sRz.layout(sx, row0 + 32, sw);
            drawLabeledSlider(g, font, labelX, tr("gui.hdws.zone.radius_x"), sRx, fmt(sRx.value), x + w - pad);
            drawLabeledSlider(g, font, labelX, tr("gui.hdws.zone.radius_y"), sRy, fmt(sRy.value), x + w - pad);
            drawLabeledSlider(g, font, labelX, tr("gui.hdws.zone.radius_z"), sRz, fmt(sRz.value), x + w - pad);

            int modeY = row0 + 48;
            // The button rectangles are stored here, not just drawn, because mouseClicked tests
            // clicks against them later.
            BTN_BIG[0] = sx; BTN_BIG[1] = modeY; BTN_BIG[2] = 62; BTN_BIG[3] = 13;
            BTN_SMALL[0] = sx + 62 + 4; BTN_SMALL[1] = modeY; BTN_SMALL[2] = 56; BTN_SMALL[3] = 13;
            BTN_SHOW[0] = (x + w - pad) - 76; BTN_SHOW[1] = modeY; BTN_SHOW[2] = 76; BTN_SHOW[3] = 13;
            btnsVisible = true;

            g.m_280056_(font, tr("gui.hdws.zone.storage_label"), labelX, modeY + 3, COL_LABEL, false);
            drawModeButton(g, font, BTN_BIG, tr("gui.hdws.zone.big"), mode == 1, mouseX, mouseY);
            drawModeButton(g, font, BTN_SMALL, tr("gui.hdws.zone.small"), mode == 2, mouseX, mouseY);
            boolean zoneShown = ZoneWorldRenderer.isShown(pos);
            drawModeButton(g, font, BTN_SHOW,
                    tr(zoneShown ? "gui.hdws.zone.area_on" : "gui.hdws.zone.area_off"),
                    zoneShown, mouseX, mouseY);

            if (mode == 2) {
                // The mode is passed so that switching into small mode resyncs the tab and row
                // sliders.
                ensureCfg(mode, ClientZoneData.panelSmallTabs(), ClientZoneData.panelSmallRows());
                sTabs.layout(sx, modeY + 16, sw);
                sRows.layout(sx, modeY + 34, sw);
                drawLabeledSlider(g, font, labelX, tr("gui.hdws.zone.tabs"), sTabs,
                        String.valueOf((int) Math.round(sTabs.value)), x + w - pad);
                drawLabeledSlider(g, font, labelX, tr("gui.hdws.zone.rows"), sRows,
                        String.valueOf((int) Math.round(sRows.value)), x + w - pad);
            }
        } else {
            // Without edit rights, only a text line of the three radii is shown.
            String radii = "R: " + fmt(rx) + " / " + fmt(ry) + " / " + fmt(rz);
            g.m_280056_(font, radii, x + pad, y + h - pad - 8, COL_TEXT_DIM, false);
        }
    }

    private static void drawLabeledSlider(GuiGraphics g, Font font, int labelX, String label,
                                          Slider s, String value, int valueRightX) {
        g.m_280056_(font, label, labelX, s.y, COL_LABEL, false);
        g.m_280509_(s.x, s.y, s.x + s.w, s.y + 6, COL_TRACK);
        g.m_280509_(s.x, s.y + 2, s.x + s.w, s.y + 3, COL_TRACK_LINE);
        // The translucent fill covers the track from its start up to the current fraction.
        g.m_280509_(s.x, s.y, s.x + (int) (s.norm() * s.w), s.y + 6, 0x3C00E070);
        // The thumb is 4 pixels wide and travels over w - 4 pixels so it stays inside the track.
        // For example, with w 100 and norm 1, it starts at x + 96.
        int tx = s.x + (int) (s.norm() * Math.max(0, s.w - 4));
        g.m_280509_(tx, s.y - 2, tx + 4, s.y + 8, s.dragging ? 0xFFFFFFFF : COL_THUMB);
        g.m_280056_(font, value, valueRightX - font.m_92895_(value), s.y, COL_VALUE, false);
    }

    public static boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 is handled. A return of true means the click was consumed. The buttons are
        // checked first, then the tab and row sliders in small mode, then the radius sliders.
        if (button != 0 || !ClientZoneData.hasPanel() || !ClientZoneData.canEdit()) return false;

        if (btnsVisible) {
            if (hitRect(BTN_SHOW, mx, my)) {
                // The toggle uses the slider values when present, so the world area reflects radii
                // that have not been sent yet.
                ZoneWorldRenderer.toggle(ClientZoneData.getPanelPos(),
                        sRx != null ? sRx.value : ClientZoneData.getPanelRx(),
                        sRy != null ? sRy.value : ClientZoneData.getPanelRy(),
                        sRz != null ? sRz.value : ClientZoneData.getPanelRz());
                return true;
            }
            // The chosen mode is sent together with the current tab and row slider values, not
            // with the stored config.
            if (hitRect(BTN_BIG, mx, my)) { sendCfg(1); return true; }
            if (hitRect(BTN_SMALL, mx, my)) { sendCfg(2); return true; }
        }
        // Sliders are only laid out for the current zone when the last render reached them.
        if (!btnsVisible) return false;
        // A negative argument only creates missing sliders and never overwrites in-progress
        // values.
        ensureSliders(-1, -1, -1);
        if (ClientZoneData.panelMode() == 2) {
            ensureCfg(2, ClientZoneData.panelSmallTabs(), ClientZoneData.panelSmallRows());
            if (sTabs != null && sTabs.hit(mx, my)) {
                // A click jumps the value to the pointer. For example, a slider at x 100 and w 200
                // clicked at 150 gives 0.25, so tabs = 1 + 0.25 * 12 = 4. Math.max(1, w) guards
                // against a zero width.
                sTabs.dragging = true; sTabs.setNorm((mx - sTabs.x) / Math.max(1, sTabs.w)); return true;
            }
            if (sRows != null && sRows.hit(mx, my)) {
                sRows.dragging = true; sRows.setNorm((mx - sRows.x) / Math.max(1, sRows.w)); return true;
            }
        }
        if (sRx.hit(mx, my)) {
            sRx.dragging = true; sRx.setNorm((mx - sRx.x) / Math.max(1, sRx.w));
            pushRadiusPreview(); return true;
        }
        if (sRy.hit(mx, my)) {
            sRy.dragging = true; sRy.setNorm((mx - sRy.x) / Math.max(1, sRy.w));
            pushRadiusPreview(); return true;
        }
        if (sRz.hit(mx, my)) {
            sRz.dragging = true; sRz.setNorm((mx - sRz.x) / Math.max(1, sRz.w));
            pushRadiusPreview(); return true;
        }
        return false;
    }

    public static boolean mouseDragged(double mx, double my, int button) {
        if (!ClientZoneData.canEdit()) return false;
        boolean used = false;
        // The button argument is ignored here. Every slider currently flagged as dragging follows
        // the pointer, using the same fraction formula as a click.
        if (sRx != null && sRx.dragging) { sRx.setNorm((mx - sRx.x) / Math.max(1, sRx.w)); used = true; }
        if (sRy != null && sRy.dragging) { sRy.setNorm((mx - sRy.x) / Math.max(1, sRy.w)); used = true; }
        if (sRz != null && sRz.dragging) { sRz.setNorm((mx - sRz.x) / Math.max(1, sRz.w)); used = true; }
        if (sTabs != null && sTabs.dragging) { sTabs.setNorm((mx - sTabs.x) / Math.max(1, sTabs.w)); used = true; }
        if (sRows != null && sRows.dragging) { sRows.setNorm((mx - sRows.x) / Math.max(1, sRows.w)); used = true; }
        if (used) pushRadiusPreview();
        return used;
    }

    public static boolean mouseReleased(double mx, double my, int button) {
        if (!ClientZoneData.canEdit()) return false;
        // The drag flags are read before being cleared, because they decide which packet, if any,
        // gets sent.
        boolean radiusWas = (sRx != null && sRx.dragging)
                || (sRy != null && sRy.dragging)
                || (sRz != null && sRz.dragging);
        boolean cfgWas = (sTabs != null && sTabs.dragging) || (sRows != null && sRows.dragging);
        if (sRx != null) sRx.dragging = false;
        if (sRy != null) sRy.dragging = false;
        if (sRz != null) sRz.dragging = false;
        if (sTabs != null) sTabs.dragging = false;
        if (sRows != null) sRows.dragging = false;

        if (sRx != null && sRy != null && sRz != null) {
            // The world preview always receives the final rounded radii on release, even when no
            // radius slider was dragged.
            ZoneWorldRenderer.update(ClientZoneData.getPanelPos(),
                    round1(sRx.value), round1(sRy.value), round1(sRz.value));
        }

        // A radius drag takes precedence, so at most one packet is sent per release.
        if (radiusWas) {
            // round1 sends the radii rounded to one decimal. For example, 12.34 is sent as 12.3.
            ModNetwork.CHANNEL.sendToServer(new SetZoneRadiiPacket(ClientZoneData.getPanelPos(),
                    round1(sRx.value), round1(sRy.value), round1(sRz.value)));
            return true;
        }
        if (cfgWas) {
            sendCfg(ClientZoneData.panelMode());
            return true;
        }
        return false;
    }

    private static void pushRadiusPreview() {
        // The preview changes only while a radius slider is being dragged, so tab and row drags
        // leave the world display alone.
        if (sRx == null || sRy == null || sRz == null) return;
        if (!sRx.dragging && !sRy.dragging && !sRz.dragging) return;
        ZoneWorldRenderer.update(ClientZoneData.getPanelPos(),
                round1(sRx.value), round1(sRy.value), round1(sRz.value));
    }

    private static void sendCfg(int mode) {
        // When the sliders do not exist yet, the stored config is used instead. Values are
        // rounded, so a tabs value of 4.6 is sent as 5, and then clamped to 1..13 tabs and 1..40
        // rows.
        int tabs = sTabs != null ? (int) Math.round(sTabs.value) : ClientZoneData.panelSmallTabs();
        int rows = sRows != null ? (int) Math.round(sRows.value) : ClientZoneData.panelSmallRows();
        ModNetwork.CHANNEL.sendToServer(new SetZoneStorageConfigPacket(ClientZoneData.getPanelPos(),
                mode, Mth.m_14045_(tabs, 1, 13), Mth.m_14045_(rows, 1, 40)));
    }

    // Rebuilds the tab/row sliders when the server-side config changes, unless the user is dragging one.
    private static void ensureCfg(int mode, int tabs, int rows) {
        // A slider the user is currently dragging is kept, so incoming server values do not yank
        // it away mid-drag.
        if (mode != lastMode || tabs != lastCfgTabs || rows != lastCfgRows) {
            if (sTabs == null || !sTabs.dragging) sTabs = new Slider(1, 13, tabs);
            if (sRows == null || !sRows.dragging) sRows = new Slider(1, 40, rows);
            lastMode = mode; lastCfgTabs = tabs; lastCfgRows = rows;
        }
        // This fallback creates the sliders if they still do not exist after the check above.
        if (sTabs == null) {
            sTabs = new Slider(1, 13, ClientZoneData.panelSmallTabs());
            sRows = new Slider(1, 40, ClientZoneData.panelSmallRows());
        }
    }

    private static boolean hitRect(int[] r, double mx, double my) {
        // The test is half-open. A button at x 100 with width 62 responds to x 100..161, not 162.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private static void drawModeButton(GuiGraphics g, Font font, int[] r, String label,
                                       boolean active, double mx, double my) {
        boolean hov = hitRect(r, mx, my);
        // The active state wins over the hover highlight.
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3],
                active ? 0xFF2E4A38 : (hov ? 0xFF303030 : 0xFF232323));
        g.m_280637_(r[0], r[1], r[2], r[3],
                active ? COL_ZONE : (hov ? 0xFF6A6A6A : 0xFF3F3F3F));
        g.m_280137_(font, label, r[0] + r[2] / 2, r[1] + 3,
                active ? 0xFF7DFF7D : 0xFFCCCCCC);
    }

    // A negative rx only makes sure the sliders exist without resyncing them.
    private static void ensureSliders(double rx, double ry, double rz) {
        // Any one changed radius rebuilds all three sliders, apart from one being dragged.
        if (rx >= 0 && (rx != lastRx || ry != lastRy || rz != lastRz)) {
            if (sRx == null || !sRx.dragging) sRx = new Slider(2, 48, rx);
            if (sRy == null || !sRy.dragging) sRy = new Slider(2, 48, ry);
            if (sRz == null || !sRz.dragging) sRz = new Slider(2, 48, rz);
            lastRx = rx; lastRy = ry; lastRz = rz;
        }
        if (sRx == null) {
            sRx = new Slider(2, 48, ClientZoneData.getPanelRx());
            sRy = new Slider(2, 48, ClientZoneData.getPanelRy());
            sRz = new Slider(2, 48, ClientZoneData.getPanelRz());
        }
    }

    private static int worldToCell(double world, int base) {
        // The world coordinate is rounded down and shifted by the map origin. For example, world
        // -0.5 with base -32 gives -1 + 32 = 31.
        return Mth.m_14107_(world) - base;
    }

    private static void drawDashedRect(GuiGraphics g, int ox, int oy, int cs,
                                       int x1, int z1, int x2, int z2, int size) {
        // Adding 1 to the larger index makes the outline enclose that last cell, and the clamp to
        // 0..size keeps it on the map. For example, cells 3..5 with cs 2 span from ox + 6 to ox +
        // 12.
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
        // Dashes are 4 pixels long with 3-pixel gaps, since the step is 7. The last dash is cut
        // off at x2.
        for (int x = x1; x < x2; x += 7) g.m_280509_(x, y, Math.min(x + 4, x2), y + 1, COL_ZONE);
    }

    private static void drawDashedV(GuiGraphics g, int y1, int y2, int x) {
        for (int y = y1; y < y2; y += 7) g.m_280509_(x, y, x + 1, Math.min(y + 4, y2), COL_ZONE);
    }

    // Scales the RGB channels by factor; a fully transparent color is treated as opaque.
    private static int shade(int argb, float factor) {
        // For example, 0x00FF8040 with factor 0.5 gets alpha 0xFF, and its channels become 127, 64
        // and 32, giving 0xFF7F4020. Factors above 1 are capped at 255 per channel.
        int a = (argb >>> 24) & 0xFF;
        if (a == 0) a = 0xFF;
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * factor));
        int gr = Math.min(255, (int) (((argb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((argb & 0xFF) * factor));
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
     */
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    /**
     * For example, 2.25 becomes 22.5, which rounds to 23 and returns 2.3.
     */
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }
}
