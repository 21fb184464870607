/*
 * Draws and drives a scrollable creative-style item picker: a strip of tabs with scroll arrows, a
 * search box, a grid of item blocks with a scrollbar, and a popup for choosing a count. Tabs come
 * from CreativeTabsProvider. repack() hands the current tab's items, filtered by the query, to
 * CreativeGridPacker and caches the placed blocks. render() and the mouse and key handlers then
 * share that cached layout, the scroll offsets and the hover fields. onShown() must run before the
 * panel has anything to show, because the constructor never packs. Clicks on items go to the
 * caller through ClickHandler, and drawing of cells can be replaced through CellRenderer.
 */
package com.pribetor.hdws.client.gear.creative;

import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class CreativePanel {

    /**
     * Sizes are in GUI pixels. The tab strip, the search box and a 4 px gap stack above the item
     * viewport, so the viewport starts 42 px below y.
     */
    private static final int TAB_H      = 24;
    private static final int SEARCH_H   = 14;
    private static final int SCROLL_W   = 6;
    private static final int ARROW_W    = 12;
    private static final int TAB_GAP    = 2;
    private static final int TAB_MIN_W  = 28;
    private static final int TAB_MAX_W  = 140;
    private static final int POPUP_W    = 140;
    private static final int POPUP_H    = 45;

    /**
     * ARGB colours, all with full alpha.
     */
    private static final int PANEL_BG         = 0xFF1D1D1D;
    private static final int CELL_FILL         = 0xFF262626;
    private static final int CELL_FILL_HOVER   = 0xFF3A3A3A;
    private static final int CELL_BORDER       = 0xFF454545;
    private static final int TAB_FILL          = 0xFF232323;
    private static final int TAB_FILL_HOVER    = 0xFF2A2A2A;
    private static final int TAB_FILL_ACTIVE   = 0xFF2E2E2E;
    private static final int BORDER            = 0xFF3A3A3A;
    private static final int BORDER_ACTIVE     = 0xFF5A5A5A;

    private final Minecraft mc = Minecraft.m_91087_();
    private final CreativeTabsProvider tabsProvider = new CreativeTabsProvider();
    private final CreativeGridPacker.SizeResolver sizeResolver;
    private final CellRenderer cellRenderer;
    private final ClickHandler clickHandler;

    private int x;
    private int y;
    private int w;
    private int h;
    private int cell;

    /**
     * Static, so it is shared by every panel. A newly built panel opens on the tab last chosen
     * through selectTab.
     */
    private static int lastTabIndex = 0;
    private int tabIndex = lastTabIndex;
    /**
     * Index of the first tab drawn. It only matters when the tabs overflow the strip.
     */
    private int tabScroll = 0;
    /**
     * Written as a side effect of layoutTabs(). renderTabs reads it before calling layoutTabs, so
     * the right-arrow state uses the count from the previous layout.
     */
    private int visibleTabs = 1;
    private List<CreativeTabsProvider.TabInfo> tabs = List.of();

    private List<CreativeGridPacker.Placed> placed = List.of();
    private int contentRows = 0;
    /**
     * Vertical pixel offset into the packed content, kept within 0..maxScroll() by clampScroll and
     * the scroll handlers.
     */
    private int scroll = 0;
    private String query = "";
    private boolean searchFocused = false;
    private boolean suppressTooltip = false;

    /**
     * Cleared at the start of every render. It is set again while tabs and items are drawn, and
     * read at the end of render for the tooltip.
     */
    private CreativeGridPacker.Placed hovered;
    private CreativeTabsProvider.TabInfo hoveredTab;

    private boolean draggingScrollbar = false;
    private double dragStartY = 0;
    private int dragStartScroll = 0;

    private boolean popupOpen = false;
    private int popupX;
    private int popupY;
    private ItemStack popupStack = ItemStack.f_41583_;
    private int popupCount = 1;
    private int popupMax = 1;
    private boolean draggingPopupSlider = false;

    /**
     * Width, height and cell size are raised to at least 40, 60 and 8. A null resolver falls back
     * to ONE_BY_ONE, while renderer and handler may stay null. Nothing is packed here, so the grid
     * stays empty until onShown, setBounds or setCellSize repacks.
     */
    public CreativePanel(int px, int py, int pw, int ph, int cellSize,
                         CreativeGridPacker.SizeResolver resolver,
                         CellRenderer renderer, ClickHandler handler) {
        this.x = px;
        this.y = py;
        this.w = Math.max(40, pw);
        this.h = Math.max(60, ph);
        this.cell = Math.max(8, cellSize);
        this.sizeResolver = resolver == null ? CreativeGridPacker.SizeResolver.ONE_BY_ONE : resolver;
        this.cellRenderer = renderer;
        this.clickHandler = handler;
    }

    public void setBounds(int px, int py, int pw, int ph) {
        // The raw requested size is compared with the stored, already raised size. A request below
        // the minimum therefore counts as a change, and repacks, on every call.
        boolean changed = px != this.x || py != this.y || pw != this.w || ph != this.h;
        this.x = px;
        this.y = py;
        this.w = Math.max(40, pw);
        this.h = Math.max(60, ph);
        if (changed) repack();
    }

    public void setCellSize(int cellSize) {
        int c = Math.max(8, cellSize);
        if (c != this.cell) {
            this.cell = c;
            repack();
        }
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    public boolean isSearchFocused() {
        return searchFocused;
    }

    public boolean isPopupOpen() {
        return popupOpen;
    }

    public void setSuppressTooltip(boolean v) {
        this.suppressTooltip = v;
    }

    /**
     * Order matters here. The popup closes, the tab list is rebuilt, the tab index is bounded to
     * the new list size, and only then does repack pack the chosen tab. The search query is kept
     * across calls.
     */
    public void onShown() {
        closePopup();
        searchFocused = false;
        tabsProvider.rebuild(mc);
        tabs = tabsProvider.tabs();
        if (tabs.isEmpty()) {
            tabIndex = 0;
        } else {
            tabIndex = Mth.m_14045_(tabIndex, 0, tabs.size() - 1);
        }
        repack();
    }

    /**
     * Returns null when there are no tabs. Otherwise it returns the tab at tabIndex, bounded to
     * the list size.
     */
    private CreativeTabsProvider.TabInfo currentTab() {
        if (tabs.isEmpty()) return null;
        return tabs.get(Mth.m_14045_(tabIndex, 0, tabs.size() - 1));
    }

    /**
     * Columns are viewportWidth() / cell, with at least 1. For example w=200 gives a viewport
     * width of 192, so cell=18 gives 10 columns. Re-packing invalidates the hover fields and may
     * shrink the content, so scroll is re-bounded afterwards.
     */
    private void repack() {
        hovered = null;
        hoveredTab = null;
        CreativeTabsProvider.TabInfo info = currentTab();
        if (info == null || viewportWidth() <= 0) {
            placed = List.of();
            contentRows = 0;
            clampScroll();
            return;
        }
        int columns = Math.max(1, viewportWidth() / cell);
        List<ItemStack> items = tabsProvider.itemsOf(info, query);
        placed = CreativeGridPacker.pack(items, columns, sizeResolver);
        contentRows = CreativeGridPacker.totalRows(placed);
        clampScroll();
    }

    private int viewportX() {
        return x;
    }

    /**
     * Below the 24 px tab strip, the 14 px search box and a 4 px gap.
     */
    private int viewportY() {
        return y + TAB_H + SEARCH_H + 4;
    }

    /**
     * Leaves 6 px for the scrollbar and a 2 px gap on the right.
     */
    private int viewportWidth() {
        return w - SCROLL_W - 2;
    }

    private int viewportHeight() {
        return h - (TAB_H + SEARCH_H + 4);
    }

    private int contentHeight() {
        return contentRows * cell;
    }

    /**
     * For example, 25 rows of 18 px give 450 px of content. With a 258 px viewport (h=300) that
     * allows 192 px of scroll. Content shorter than the viewport gives 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight() - viewportHeight());
    }

    private void clampScroll() {
        scroll = Mth.m_14045_(scroll, 0, maxScroll());
    }

    /**
     * The tab row starts after a 2 px margin, the 12 px left arrow and a 3 px gap. tabRowEnd
     * mirrors this on the right.
     */
    private int tabRowX() {
        return x + 2 + ARROW_W + 3;
    }

    private int tabRowEnd() {
        return x + w - 2 - ARROW_W - 3;
    }

    private int tabRowWidth() {
        return Math.max(0, tabRowEnd() - tabRowX());
    }

    /**
     * Room for the 16 px icon, its 4 px gap and padding, plus the title width, bounded to 28..140.
     * A title 50 px wide gives 22+50+8 = 80.
     */
    private int naturalTabWidth(CreativeTabsProvider.TabInfo info) {
        return Mth.m_14045_(22 + mc.f_91062_.m_92895_(info.title()) + 8, TAB_MIN_W, TAB_MAX_W);
    }

    private boolean tabsFitAll() {
        if (tabs.isEmpty()) return true;
        // Starting at minus one gap means n tabs add n-1 gaps in total.
        int total = -TAB_GAP;
        for (CreativeTabsProvider.TabInfo t : tabs) {
            total += naturalTabWidth(t) + TAB_GAP;
        }
        return total <= tabRowWidth();
    }

    // Each entry is {tab index, x, width}.
    private List<int[]> layoutTabs() {
        // There are two modes. When the natural widths overflow the row, tabs from tabScroll
        // onward are laid out at natural width until the next one would pass the row end. When
        // they all fit, the row is split evenly: rowW=300 with 4 tabs gives (300-6)/4 = 73 px
        // each.
        List<int[]> out = new ArrayList<>();
        if (tabs.isEmpty()) {
            return out;
        }
        int rowX = tabRowX();
        int rowW = tabRowWidth();
        if (!tabsFitAll()) {
            int cx = rowX;
            int count = 0;
            for (int i = tabScroll; i < tabs.size(); i++) {
                int tw = naturalTabWidth(tabs.get(i));
                if (cx + tw > rowX + rowW) break;
                out.add(new int[]{i, cx, tw});
                cx += tw + TAB_GAP;
                count++;
            }
            // Kept at least 1 even if the first tab alone is too wide, so scrollTabs can still
            // step past it.
            visibleTabs = Math.max(1, count);
            return out;
        }
        int n = tabs.size();
        int eq = (rowW - TAB_GAP * (n - 1)) / n;
        int cx = rowX;
        for (int i = 0; i < n; i++) {
            out.add(new int[]{i, cx, eq});
            cx += eq + TAB_GAP;
        }
        visibleTabs = n;
        return out;
    }

    /**
     * The hover fields are reset and refilled during this frame's drawing. The popup is drawn
     * after the items so it sits on top. The tooltip is chosen last from what was hovered.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hovered = null;
        hoveredTab = null;

        g.m_280509_(x, y, x + w, y + h, PANEL_BG);

        // Only the background is drawn for small panels. Because h is kept at 60 or more, only a
        // width of 40–59 reaches this return.
        if (w < 60 || h < 60) return;

        renderTabs(g, mouseX, mouseY);
        renderSearch(g, mouseX, mouseY);
        renderItems(g, mouseX, mouseY);
        renderScrollbar(g, mouseX, mouseY);
        if (popupOpen) renderAmountPopup(g);

        g.m_280637_(x, y, w, h, CELL_BORDER);

        // An item tooltip takes priority over a tab tooltip. Neither is shown while the popup is
        // open or tooltips are suppressed.
        if (!suppressTooltip && !popupOpen) {
            if (hovered != null && !hovered.stack().m_41619_()) {
                g.m_280153_(mc.f_91062_, hovered.stack(), mouseX, mouseY);
            } else if (hoveredTab != null) {
                g.m_280557_(mc.f_91062_, hoveredTab.tab().m_40786_(), mouseX, mouseY);
            }
        }
    }

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int tabY = y + 2;
        int tabH = TAB_H - 4;
        boolean fitAll = tabsFitAll();
        // Arrows are only enabled in overflow mode, and only when there are tabs hidden on that
        // side.
        boolean leftEnabled = !fitAll && tabScroll > 0;
        boolean rightEnabled = !fitAll && tabScroll + visibleTabs < tabs.size();
        int laX = x + 2;
        int raX = x + w - ARROW_W - 2;
        boolean laHover = leftEnabled && mouseX >= laX && mouseX < laX + ARROW_W && mouseY >= tabY && mouseY < tabY + tabH;
        boolean raHover = rightEnabled && mouseX >= raX && mouseX < raX + ARROW_W && mouseY >= tabY && mouseY < tabY + tabH;
        drawArrowButton(g, laX, tabY, ARROW_W, tabH, false, leftEnabled, laHover);
        drawArrowButton(g, raX, tabY, ARROW_W, tabH, true, rightEnabled, raHover);

        List<int[]> layout = layoutTabs();
        for (int[] e : layout) {
            int idx = e[0];
            int cx = e[1];
            int tw = e[2];

            CreativeTabsProvider.TabInfo info = tabs.get(idx);
            boolean active = (idx == tabIndex);
            boolean hover = mouseX >= cx && mouseX < cx + tw && mouseY >= tabY && mouseY < tabY + tabH;
            if (hover) hoveredTab = info;

            // The active fill wins over the hover fill. The active tab also gets the brighter
            // border and white title text.
            g.m_280509_(cx, tabY, cx + tw, tabY + tabH, active ? TAB_FILL_ACTIVE : (hover ? TAB_FILL_HOVER : TAB_FILL));
            outline(g, cx, tabY, cx + tw, tabY + tabH, active ? BORDER_ACTIVE : BORDER);

            // The icon, a 4 px gap and the title are centred as one group. The inset never drops
            // below 3 px, so a title wider than the tab starts near the left edge.
            int contentW = 16 + 4 + mc.f_91062_.m_92895_(info.title());
            int innerX = cx + Math.max(3, (tw - contentW) / 2);
            int iconY = tabY + (tabH - 16) / 2;
            if (!info.icon().m_41619_()) {
                g.m_280480_(info.icon(), innerX, iconY);
            }
            int textX = innerX + 16 + 4;
            // The title is trimmed to the space left before a 3 px right margin, and skipped
            // entirely when 4 px or less remain.
            int maxTextW = cx + tw - textX - 3;
            if (maxTextW > 4) {
                String title = mc.f_91062_.m_92834_(info.title(), maxTextW);
                g.m_280056_(mc.f_91062_, title, textX, tabY + (tabH - 8) / 2, active ? 0xFFFFFF : 0xFF9A9A9A, false);
            }
        }
    }

    private void drawArrowButton(GuiGraphics g, int bx, int by, int bw, int bh, boolean right, boolean enabled, boolean hover) {
        int bg = hover ? 0xFF303030 : 0xFF1E1E1E;
        int border = hover ? 0xFF6A6A6A : 0xFF3F3F3F;
        g.m_280509_(bx, by, bx + bw, by + bh, bg);
        g.m_280637_(bx, by, bw, bh, border);
        int color = enabled ? 0xFFD0D0D0 : 0xFF484848;
        int cx0 = bx + (bw - 7) / 2;
        int cy0 = by + (bh - 9) / 2;
        // Three columns of decreasing (or increasing) height form the arrow head.
        for (int i = 0; i < 3; i++) {
            // For a right arrow the first column is full height and later ones are inset by 1 and
            // 2 px, so the glyph narrows toward the right. A left arrow reverses the insets.
            int pad = right ? i : (2 - i);
            g.m_280509_(cx0 + i * 2, cy0 + pad, cx0 + i * 2 + 2, cy0 + 9 - pad, color);
        }
    }

    private void renderSearch(GuiGraphics g, int mouseX, int mouseY) {
        int sy = y + TAB_H + 2;
        int sh = SEARCH_H;
        g.m_280509_(x + 2, sy, x + w - 4, sy + sh, 0xFF161616);
        outline(g, x + 2, sy, x + w - 4, sy + sh, searchFocused ? BORDER_ACTIVE : BORDER);

        String text = query;
        // A trailing underscore appears during every other 500 ms interval while focused, which
        // makes a blinking caret.
        if (searchFocused && (System.currentTimeMillis() / 500L) % 2 == 0) text += "_";

        // The translated placeholder shows only when the query is empty and the box is unfocused.
        // Otherwise the text, with the caret if any, is trimmed to w-16 px.
        if (text.isEmpty() && !searchFocused) {
            g.m_280056_(mc.f_91062_, Component.m_237115_("gui.hdws.creative.search").getString(),
                x + 6, sy + (sh - 8) / 2, 0xFF5A5A5A, false);
        } else {
            g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(text, w - 16),
                x + 6, sy + (sh - 8) / 2, 0xFFE0E0E0, false);
        }
    }

    private void renderItems(GuiGraphics g, int mouseX, int mouseY) {
        int vx = viewportX();
        int vy = viewportY();
        int vw = viewportWidth();
        int vh = viewportHeight();
        if (vw <= 0 || vh <= 0) return;

        g.m_280588_(vx, vy, vx + vw, vy + vh);

        // Background cells are drawn only for rows that can be visible. With scroll=40, cell=18
        // and vh=258, rows 2 through (298/18)+1 = 17 are drawn. The extra row covers a partly
        // shown bottom row.
        int cols = Math.max(1, vw / cell);
        int firstRow = scroll / cell;
        int lastRow = (scroll + vh) / cell + 1;
        for (int cy = firstRow; cy <= lastRow; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                int px0 = vx + cx * cell;
                int py0 = vy + cy * cell - scroll;
                g.m_280509_(px0, py0, px0 + cell - 1, py0 + cell - 1, CELL_FILL);
                g.m_280637_(px0, py0, cell - 1, cell - 1, CELL_BORDER);
            }
        }

        // Blocks wholly above or below the viewport are skipped. Hover needs the mouse inside both
        // the block and the viewport, so clipped parts of a block cannot be hovered.
        for (CreativeGridPacker.Placed p : placed) {
            int px = vx + p.x() * cell;
            int py = vy + p.y() * cell - scroll;
            int bw = p.w() * cell;
            int bh = p.h() * cell;
            if (py + bh < vy || py > vy + vh) continue;

            boolean hover = mouseX >= px && mouseX < px + bw && mouseY >= py && mouseY < py + bh
                    && mouseX >= vx && mouseX < vx + vw && mouseY >= vy && mouseY < vy + vh;
            if (hover) {
                hovered = p;
                g.m_280509_(px, py, px + bw, py + bh, CELL_FILL_HOVER);
            }
            drawPlaced(g, p, px, py, bw, bh);
        }

        g.m_280618_();
    }

    private void drawPlaced(GuiGraphics g, CreativeGridPacker.Placed p, int px, int py, int bw, int bh) {
        // When Gun3DRenderer.isVisible rejects the block for the current window size, a plain
        // placeholder box is drawn instead of the item.
        if (!Gun3DRenderer.isVisible(px, py, bw, bh, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_())) {
            g.m_280509_(px, py, px + bw, py + bh, 0xFF1A1A1A);
            g.m_280637_(px, py, bw, bh, 0xFF2A2A2A);
            return;
        }
        // A supplied CellRenderer replaces all default drawing. It receives the block size in
        // cells, not pixels.
        if (cellRenderer != null) {
            cellRenderer.render(g, p.stack(), px, py, p.w(), p.h());
            return;
        }
        // A single cell draws the 16 px item and its decorations, centred in the cell.
        if (p.w() == 1 && p.h() == 1) {
            g.m_280480_(p.stack(), px + (bw - 16) / 2, py + (bh - 16) / 2);
            g.m_280302_(mc.f_91062_, p.stack(), px + (bw - 16) / 2, py + (bh - 16) / 2, null);
        } else {
            // Multi-cell items are scaled up to fill their block.
            float s = Math.min(bw, bh) / 16.0f;
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            // The item is drawn at -8,-8 after moving to the block centre and scaling, so the 16
            // px item stays centred. A 2x3 block with 18 px cells is 36x54 px, which gives s =
            // 36/16 = 2.25. The z offset of 150 is applied before scaling.
            pose.m_252880_(px + bw / 2.0f, py + bh / 2.0f, 150.0f);
            pose.m_85841_(s, s, 1.0f);
            g.m_280480_(p.stack(), -8, -8);
            pose.m_85849_();
        }
    }

    private void renderScrollbar(GuiGraphics g, int mouseX, int mouseY) {
        int sx = x + w - SCROLL_W;
        int sy = viewportY();
        int sh = viewportHeight();
        if (sh <= 0) return;

        g.m_280509_(sx, sy, sx + SCROLL_W, sy + sh, 0xFF161616);
        if (maxScroll() <= 0) return;

        // The thumb is proportional to the visible share of the content, with at least 10 px. The
        // long math avoids int overflow. With sh=258 and 450 px of content the thumb is
        // 258*258/450 = 147 px.
        int thumbH = Math.max(10, (int) ((long) sh * sh / contentHeight()));
        int maxThumb = Math.max(1, sh - thumbH);
        // The thumb travels over sh - thumbH pixels in proportion to scroll / maxScroll(). At full
        // scroll its bottom meets the track end.
        int thumbY = sy + (int) ((long) maxThumb * scroll / maxScroll());
        g.m_280509_(sx + 1, thumbY, sx + SCROLL_W - 1, thumbY + thumbH, draggingScrollbar ? 0xFF8A8A8A : 0xFF5A5A5A);
    }

    private void renderAmountPopup(GuiGraphics g) {
        int popupW = POPUP_W;
        int popupH = POPUP_H;
        int sX = popupX;
        int sY = popupY;

        g.m_280509_(sX, sY, sX + popupW, sY + popupH, 0xF01E1E1E);
        g.m_280637_(sX, sY, popupW, popupH, 0xFF555555);

        g.m_280056_(mc.f_91062_, "Кол-во: " + popupCount + " / " + popupMax, sX + 8, sY + 6, 0xFFFFFFFF, false);

        // The track runs from 8 px to 104 px across the popup. The handle travels 96 px
        // (popupW-44), matching the range used by setPopupCountFromSlider.
        g.m_280509_(sX + 8, sY + 26, sX + popupW - 36, sY + 30, 0xFF444444);
        // Maps a count of 1..popupMax onto 0..1. A maximum of 1 pins the handle to the left.
        double progress = popupMax > 1 ? (double) (popupCount - 1) / (popupMax - 1) : 0;
        int handleX = sX + 8 + (int)(progress * (popupW - 44));
        g.m_280509_(handleX - 3, sY + 20, handleX + 3, sY + 36, 0xFF00AAFF);

        // The confirm button is a 20 px square 28 px from the right edge. mouseClicked tests the
        // same rectangle.
        int btnX = sX + popupW - 28;
        int btnY = sY + 16;
        int btnSize = 20;
        g.m_280509_(btnX, btnY, btnX + btnSize, btnY + btnSize, 0xFF333333);
        g.m_280637_(btnX, btnY, btnSize, btnSize, 0xFF666666);
        g.m_280056_(mc.f_91062_, "✔", btnX + 6, btnY + 6, 0xFF55FF55, false);
    }

    /**
     * Draws a 1 px frame inside x1..x2 and y1..y2. The side edges skip the corner rows, so no
     * pixel is filled twice.
     */
    private static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.m_280509_(x1, y1, x2, y1 + 1, color);
        g.m_280509_(x1, y2 - 1, x2, y2, color);
        g.m_280509_(x1, y1 + 1, x1 + 1, y2 - 1, color);
        g.m_280509_(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // While the popup is open it is modal and every click is consumed. A click outside it
        // closes it. Inside, the slider zone and the confirm button act, and anywhere else does
        // nothing.
        if (popupOpen) {
            int popupW = POPUP_W;
            int popupH = POPUP_H;
            int sX = popupX;
            int sY = popupY;

            double minX = sX + 8;
            double maxX = sX + popupW - 36;

            int btnX = sX + popupW - 28;
            int btnY = sY + 16;
            int btnSize = 20;

            if (mouseX < sX || mouseX > sX + popupW || mouseY < sY || mouseY > sY + popupH) {
                closePopup();
                return true;
            }

            // The slider accepts left clicks 5 px beyond either end of the track and from 15 to 40
            // px down the popup. Clicking both sets the count and starts a drag.
            if (button == 0 && mouseX >= minX - 5 && mouseX <= maxX + 5 && mouseY >= sY + 15 && mouseY <= sY + 40) {
                draggingPopupSlider = true;
                setPopupCountFromSlider(mouseX);
                return true;
            }

            if (button == 0 && mx >= btnX && mx <= btnX + btnSize && my >= btnY && my <= btnY + btnSize) {
                // Confirming hands the single-item copy and the chosen count to the handler, then
                // closes the popup.
                if (clickHandler != null) clickHandler.pickup(popupStack, popupCount);
                closePopup();
                return true;
            }

            return true;
        }

        // A click outside the panel drops search focus and returns false, so the caller can handle
        // it.
        if (!isMouseOver(mouseX, mouseY)) {
            searchFocused = false;
            return false;
        }

        int tabY = y + 2;
        int tabH = TAB_H - 4;
        // In the tab strip, the arrow areas are handled even when disabled, because scrollTabs
        // ignores them when all tabs fit. Gaps between tabs give -1 and select nothing, but the
        // click is still consumed.
        if (my >= tabY && my < tabY + tabH) {
            int laX = x + 2;
            int raX = x + w - ARROW_W - 2;
            if (mx >= laX && mx < laX + ARROW_W) { scrollTabs(-1); return true; }
            if (mx >= raX && mx < raX + ARROW_W) { scrollTabs(+1); return true; }
            int idx = tabIndexAt(mx);
            if (idx >= 0) selectTab(idx);
            return true;
        }

        int sy = y + TAB_H + 2;
        if (my >= sy && my < sy + SEARCH_H) {
            searchFocused = true;
            return true;
        }
        // Any click below the search box removes its focus before items or the scrollbar are
        // handled.
        searchFocused = false;

        // A press anywhere in the scrollbar column starts a relative drag from the current scroll.
        // It does not jump to the click position.
        if (mx >= x + w - SCROLL_W && maxScroll() > 0) {
            draggingScrollbar = true;
            dragStartY = mouseY;
            dragStartScroll = scroll;
            return true;
        }

        // Shift with a left click gives a copy through giveAnywhere. A plain left click with a
        // free cursor first offers dropCursor, and picks up the whole stack (at least 1) only when
        // dropCursor returns false. A right click with a free cursor opens the count popup when
        // m_41741_() exceeds 1, and otherwise picks up 1.
        CreativeGridPacker.Placed p = placedAt(mx, my);
        if (p != null && !p.stack().m_41619_() && clickHandler != null) {
            if (button == 0) {
                if (Screen.m_96638_()) {
                    clickHandler.giveAnywhere(p.stack().m_41777_());
                } else if (!clickHandler.cursorBusy()) {
                    if (!clickHandler.dropCursor()) {
                        clickHandler.pickup(p.stack(), Math.max(1, p.stack().m_41613_()));
                    }
                }
                return true;
            } else if (button == 1) {
                if (clickHandler.cursorBusy()) return true;
                if (p.stack().m_41741_() > 1) {
                    openPopup(p.stack(), mx, my);
                } else {
                    clickHandler.pickup(p.stack(), 1);
                }
                return true;
            }
        }
        // Clicks inside the panel are always consumed, even when they hit nothing.
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Over the tab strip the wheel pages tabs instead, with a negative delta moving right.
        if (mouseY < y + TAB_H) {
            scrollTabs(delta < 0 ? +1 : -1);
            return true;
        }
        // Each wheel event scrolls exactly one cell by the sign of delta, whatever its size. With
        // cell=18 and scroll=0, delta=-1 gives 18, bounded by maxScroll().
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta) * cell, 0, maxScroll());
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A slider drag takes precedence over a scrollbar drag.
        if (draggingPopupSlider) {
            setPopupCountFromSlider(mouseX);
            return true;
        }
        if (!draggingScrollbar) return false;

        int sh = viewportHeight();
        if (sh <= 0 || maxScroll() <= 0) return true;

        int thumbH = Math.max(10, (int) ((long) sh * sh / contentHeight()));
        int maxThumb = Math.max(1, sh - thumbH);
        double dy = mouseY - dragStartY;
        // The pixel movement since the press is scaled by maxScroll/maxThumb. With maxScroll=192
        // and maxThumb=111, dragging 37 px adds 64 to the scroll it started from.
        scroll = Mth.m_14045_(dragStartScroll + (int)(dy * maxScroll() / maxThumb), 0, maxScroll());
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only one drag ends per release, the slider first.
        if (draggingPopupSlider) {
            draggingPopupSlider = false;
            return true;
        }
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!searchFocused) return false;
        // Characters below 32 and 127 are refused. Every accepted character repacks immediately,
        // so the grid filters as the user types.
        if (codePoint < 32 || codePoint == 127) return false;
        query += codePoint;
        repack();
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key 256 closes an open popup before search focus is checked. With focus, 259 removes the
        // last query character and repacks, and 256 drops focus. Other keys return false.
        if (popupOpen && keyCode == 256) {
            closePopup();
            return true;
        }
        if (!searchFocused) return false;
        if (keyCode == 259 && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            repack();
            return true;
        }
        if (keyCode == 256) {
            searchFocused = false;
            return true;
        }
        return false;
    }

    private void openPopup(ItemStack stack, int mx, int my) {
        // The popup keeps its own copy of the stack from m_255036_(1). The original is not kept.
        popupStack = stack.m_255036_(1);
        popupMax = Math.max(1, stack.m_41741_());
        // The count starts at half of m_41741_(), but never below 1. For example 64 gives 32 and
        // 16 gives 8.
        popupCount = Math.max(1, Math.min(popupMax, popupMax / 2));
        // Placed 6 px right of and below the cursor, then pulled back so it stays inside the panel
        // with a 2 px margin. A panel narrower than the popup pins it 2 px in from the left.
        popupX = Math.max(x + 2, Math.min(mx + 6, x + Math.max(2, w - POPUP_W - 2)));
        popupY = Math.max(y + 2, Math.min(my + 6, y + Math.max(2, h - POPUP_H - 2)));
        popupOpen = true;
        draggingPopupSlider = false;
    }

    /**
     * Also ends any slider drag and replaces the held stack with ItemStack.f_41583_.
     */
    private void closePopup() {
        popupOpen = false;
        draggingPopupSlider = false;
        popupStack = ItemStack.f_41583_;
    }

    private void setPopupCountFromSlider(double mouseX) {
        double minX = popupX + 8;
        double maxX = popupX + POPUP_W - 36;
        // The mouse position is turned into 0..1 across the 96 px track, and the count is rounded
        // from that. A mouse 48 px in with popupMax=64 gives 1 + round(0.5*63) = 33.
        double progress = Mth.m_14008_((mouseX - minX) / (maxX - minX), 0.0, 1.0);
        popupCount = 1 + (int) Math.round(progress * Math.max(0, popupMax - 1));
    }

    /**
     * Does nothing when all tabs fit. The last first-index allowed depends on visibleTabs from the
     * latest layout.
     */
    private void scrollTabs(int dir) {
        if (tabsFitAll()) return;
        int maxFirst = Math.max(0, tabs.size() - Math.max(1, visibleTabs));
        tabScroll = Mth.m_14045_(tabScroll + dir, 0, maxFirst);
    }

    /**
     * Remembers the choice for new panels, returns to the top, closes any popup and repacks.
     * tabScroll is left as it is, so the chosen tab may be scrolled out of view.
     */
    public void selectTab(int index) {
        if (tabs.isEmpty()) return;
        tabIndex = Mth.m_14045_(index, 0, tabs.size() - 1);
        lastTabIndex = tabIndex;
        scroll = 0;
        closePopup();
        repack();
    }

    /**
     * Hit-tests against the same layout used for drawing. Returns -1 for gaps and for space beyond
     * the last tab.
     */
    private int tabIndexAt(int mx) {
        for (int[] e : layoutTabs()) {
            if (mx >= e[1] && mx < e[1] + e[2]) return e[0];
        }
        return -1;
    }

    /**
     * Mirrors the geometry in renderItems, including the scroll offset. Points outside the
     * viewport return null, and the first block containing the point wins.
     */
    private CreativeGridPacker.Placed placedAt(int mx, int my) {
        int vx = viewportX();
        int vy = viewportY();
        int vw = viewportWidth();
        int vh = viewportHeight();
        if (mx < vx || mx >= vx + vw || my < vy || my >= vy + vh) return null;
        for (CreativeGridPacker.Placed p : placed) {
            int px = vx + p.x() * cell;
            int py = vy + p.y() * cell - scroll;
            if (mx >= px && mx < px + p.w() * cell && my >= py && my < py + p.h() * cell) {
                return p;
            }
        }
        return null;
    }

    /**
     * Receives the stack, the top-left pixel of the block and its width and height in cells.
     */
    public interface CellRenderer {
        void render(GuiGraphics g, ItemStack stack, int x, int y, int w, int h);
    }

    /**
     * Callbacks used by mouseClicked: pickup takes a stack and count, dropCursor returns true when
     * it handled the click, giveAnywhere receives a copy, and cursorBusy blocks both left and
     * right clicks on items.
     */
    public interface ClickHandler {
        void pickup(ItemStack stack, int count);

        boolean dropCursor();

        void giveAnywhere(ItemStack stack);

        boolean cursorBusy();
    }
}
