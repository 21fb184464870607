/*
 * Draws and drives a creative-inventory panel: a paged row of category tabs, a search field and a
 * scrolling grid of items. The items are laid out by CreativeGridPacker into multi-cell
 * footprints. repack() rebuilds the grid from the current tab and query whenever the bounds, cell
 * size, tab, query or config layout revision change. render() records the hovered item and tab for
 * this frame, and the click handlers use those positions and scrollPx from the last frame. The
 * host forwards all mouse and key input here and owns the inventory through ClickHandler. An
 * AmountSelector popup takes input first while it is open.
 */
package com.pribetor.hdws.client.gear.creative;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.SmoothScroller;
import com.pribetor.hdws.client.gear.screen.widget.AmountSelector;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.config.HdwsConfig;
import com.pribetor.hdws.config.StackSizeManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Creative panel: a scrollable category-tabs row, a search field and a packed
 * item grid in a smooth-scrolling viewport.
 *
 * <p>Left-click picks up the stack, Shift-click gives a copy straight into the
 * inventory. Right-click opens the {@link AmountSelector} above the stack; an
 * unstackable item is just picked up.
 *
 * <p>It is a pure renderer + click/scroll/hover tracker; the host forwards
 * clicks, scrolls and keys here.
 */
public class CreativePanel {

    /** Click target handed back to the host, which owns the inventory/menu. */
    public interface ClickHandler {
        void pickup(ItemStack stack, int count);

        boolean dropCursor();

        boolean giveAnywhere(ItemStack stack);

        boolean cursorBusy();
    }

    /** Draws the item for a grid cell; supplied by the host. */
    public interface CellRenderer {
        void render(GuiGraphics g, ItemStack stack, int x, int y, int w, int h);
    }

    /** Draws a tooltip for the hovered grid item; supplied by the host. */
    @FunctionalInterface
    public interface TooltipRenderer {
        void render(GuiGraphics g, ItemStack stack, int mouseX, int mouseY);
    }

    /**
     * Heights and widths in GUI pixels for the tab band, search band, scrollbar column and tab
     * arrows; viewportX/Y/Width/Height derive the grid box from them.
     */
    private static final int TAB_H = 24;
    private static final int SEARCH_H = 14;
    private static final int SCROLL_W = 6;
    private static final int ARROW_W = 12;
    private static final int TAB_GAP = 2;
    private static final int TAB_MIN_W = 28;
    private static final int TAB_MAX_W = 140;
    private static final int GRID_PAD_L = 4;

    private static final int PANEL_BG = 0xFF1D1D1D;
    private static final int CELL_FILL = 0xFF262626;
    private static final int CELL_FILL_HOVER = 0xFF3A3A3A;
    private static final int CELL_BORDER = 0xFF454545;
    private static final int TAB_FILL = 0xFF232323;
    private static final int TAB_FILL_HOVER = 0xFF2A2A2A;
    private static final int TAB_FILL_ACTIVE = 0xFF2E2E2E;
    private static final int BORDER = 0xFF3A3A3A;
    private static final int BORDER_ACTIVE = 0xFF5A5A5A;

    /**
     * Client instance, used for the font, for drawing items and for rebuilding the tab list.
     */
    private final Minecraft mc = Minecraft.m_91087_();
    private final CreativeTabsProvider tabsProvider = new CreativeTabsProvider();

    private final CreativeGridPacker.SizeResolver sizeResolver;
    private final CellRenderer cellRenderer;
    private final ClickHandler clickHandler;
    private final AmountSelector amountSelector;

    /**
     * Panel box in GUI coordinates; width and height are floored at 40 and 60 wherever they are
     * set.
     */
    private int x, y, w, h;
    /**
     * Side of one grid cell in pixels, at least 8; a placed item of size w by h spans w*cell by
     * h*cell pixels.
     */
    private int cell;

    /** Tab last selected, kept across panel instances. */
    private static int lastTabIndex = 0;
    private int tabIndex = lastTabIndex;
    /**
     * Index of the first tab drawn when the tabs overflow the row; stays 0 while all tabs fit.
     */
    private int tabScroll = 0;
    /**
     * Written by layoutTabs on every call, and read by renderTabs and scrollTabs to bound paging.
     */
    private int visibleTabs = 1;

    private List<CreativeTabsProvider.TabInfo> tabs = List.of();
    /**
     * Grid output of the last repack in cell units, rebuilt in full each time and never edited in
     * place.
     */
    private List<CreativeGridPacker.Placed> placed = List.of();
    private int contentRows = 0;
    private final SmoothScroller scroll = new SmoothScroller();
    /**
     * Whole-pixel scroll offset rounded from the scroller each frame; placedAt and openPopup use
     * this last rendered value.
     */
    private int scrollPx = 0;
    /** Search query passed to the tab's item filter. */
    private String query = "";
    private boolean searchFocused = false;

    private boolean suppressTooltip = false;
    private TooltipRenderer tooltipRenderer;
    /**
     * Both hover fields are cleared at the start of each render and set while drawing, so the
     * tooltip step only sees what is under the cursor this frame.
     */
    private CreativeGridPacker.Placed hovered;
    private CreativeTabsProvider.TabInfo hoveredTab;

    private boolean draggingScrollbar = false;
    /**
     * Cursor Y and scroller value when the scrollbar drag began; mouseDragged moves relative to
     * these, not by per-event deltas.
     */
    private double dragStartY = 0;
    private float dragStartScroll = 0;

    /** Stack the amount selector is open for. */
    private ItemStack popupStack = ItemStack.f_41583_;

    /** Last {@link HdwsConfig#layoutRevision()} seen; a change re-packs the grid. */
    private long configLayoutRevision = -1;

    public CreativePanel(int px, int py, int pw, int ph, int cellSize,
            CreativeGridPacker.SizeResolver resolver, CellRenderer renderer, ClickHandler handler,
            AmountSelector amountSelector) {
        this.x = px;
        this.y = py;
        // The same floors as setBounds, so the layout math never sees a box narrower than 40 or
        // shorter than 60.
        this.w = Math.max(40, pw);
        this.h = Math.max(60, ph);
        this.cell = Math.max(8, cellSize);
        // A null resolver falls back to ONE_BY_ONE, so the packer always has a resolver.
        this.sizeResolver = resolver != null ? resolver : CreativeGridPacker.SizeResolver.ONE_BY_ONE;
        this.cellRenderer = renderer;
        this.clickHandler = handler;
        this.amountSelector = amountSelector;
    }

    /** Moves/resizes the panel; re-packs only when the box actually changed. */
    public void setBounds(int px, int py, int pw, int ph) {
        // Compared against the raw arguments, before the floors below are applied.
        boolean changed = px != this.x || py != this.y || pw != this.w || ph != this.h;
        this.x = px;
        this.y = py;
        this.w = Math.max(40, pw);
        this.h = Math.max(60, ph);
        if (changed) repack();
    }

    /**
     * Sizes below 8 are raised to 8, and a repack runs only when the resulting size differs.
     */
    public void setCellSize(int cellSize) {
        int c = Math.max(8, cellSize);
        if (c != cell) {
            cell = c;
            repack();
        }
    }

    /** Whether the cursor is inside the panel. */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** True while the panel's search field is focused. */
    public boolean isSearchFocused() {
        return this.searchFocused;
    }

    /** Defocuses the search field. */
    public void blurSearch() {
        this.searchFocused = false;
    }

    /**
     * Focuses the search field on a left click inside its band, or defocuses it on
     * any other click. Returns {@code true} only for the focusing click, letting
     * other clicks through.
     */
    public boolean handleSearchClick(double mouseX, double mouseY, int button) {
        // The band spans the search box drawn by renderSearch, from x+2 to x+w-4 and SEARCH_H rows
        // starting just under the tab band.
        if (button == 0 && mouseX >= x + 2 && mouseX < x + w - 4
                && mouseY >= y + TAB_H + 2 && mouseY < y + TAB_H + 2 + SEARCH_H) {
            searchFocused = true;
            return true;
        }
        blurSearch();
        return false;
    }

    /** True while a right-click amount selector is open. */
    public boolean isPopupOpen() {
        // Both conditions are needed: popupStack is cleared by the selector's own callbacks, and
        // the selector may be open for another caller.
        return !popupStack.m_41619_() && amountSelector.isOpen();
    }

    /** Host: suppresses the hovered-item and tab tooltips. */
    public void setSuppressTooltip(boolean value) {
        this.suppressTooltip = value;
    }

    /** Host: sets the renderer used for the hovered item's tooltip. */
    public void setTooltipRenderer(TooltipRenderer tooltipRenderer) {
        this.tooltipRenderer = tooltipRenderer;
    }

    /** Rebuilds the tab list and re-packs against the current config (call on screen open). */
    public void onShown() {
        // Any popup from a previous showing is cancelled first, before the tabs are rebuilt and
        // the grid is repacked.
        closePopup();
        searchFocused = false;
        tabsProvider.rebuild(mc);
        tabs = tabsProvider.tabs();
        if (tabs.isEmpty()) {
            tabIndex = 0;
        } else {
            // The saved tab index may point past the end of a rebuilt, shorter list, so it is
            // brought back into 0..size-1.
            tabIndex = Mth.m_14045_(tabIndex, 0, tabs.size() - 1);
        }
        repack();
    }

    private CreativeTabsProvider.TabInfo currentTab() {
        if (tabs.isEmpty()) return null;
        // The index is bounded again on read, so this stays valid even if tabs changed after
        // tabIndex was set.
        return tabs.get(Mth.m_14045_(tabIndex, 0, tabs.size() - 1));
    }

    private void repack() {
        // Records the revision first, so render() repacks only once per config change.
        configLayoutRevision = HdwsConfig.layoutRevision();
        // Old hover references point into the previous placement list, so they are dropped.
        hovered = null;
        hoveredTab = null;
        CreativeTabsProvider.TabInfo info = currentTab();
        if (info == null || viewportWidth() <= 0) {
            placed = List.of();
            contentRows = 0;
            return;
        }
        // For example, w=200 and cell=18 give a viewport width of 200-4-6-6 = 184 and 184/18 = 10
        // columns; a viewport narrower than one cell still gets one column.
        int columns = Math.max(1, viewportWidth() / cell);
        java.util.List<ItemStack> items = tabsProvider.itemsOf(info, query);
        placed = CreativeGridPacker.pack(items, columns, sizeResolver);
        contentRows = CreativeGridPacker.totalRows(placed);
    }

    private int viewportX() {
        return x + GRID_PAD_L;
    }

    private int viewportY() {
        return y + TAB_H + SEARCH_H + 4;
    }

    private int viewportWidth() {
        // Leaves the left padding, the scrollbar column and a 6-pixel margin on the right.
        return w - GRID_PAD_L - SCROLL_W - 6;
    }

    private int viewportHeight() {
        // For example, h=160 gives 160-24-14-4 = 118 pixels of grid height.
        return h - TAB_H - SEARCH_H - 4;
    }

    private int contentHeight() {
        return contentRows * cell;
    }

    private int maxScroll() {
        // For example, 20 content rows at cell 18 are 360 pixels; with a 118-pixel viewport that
        // allows 242 pixels of scroll, and content shorter than the viewport allows 0.
        return Math.max(0, contentHeight() - viewportHeight());
    }

    private int tabRowX() {
        // Tabs sit between the two arrow buttons: 2 px margin, the arrow, then a 3 px gap on each
        // side.
        return x + 2 + ARROW_W + 3;
    }

    private int tabRowEnd() {
        return x + w - 2 - ARROW_W - 3;
    }

    private int tabRowWidth() {
        return Math.max(0, tabRowEnd() - tabRowX());
    }

    /** Natural width of a tab (fixed). */
    private int naturalTabWidth(CreativeTabsProvider.TabInfo info) {
        return 22;
    }

    /** Whether every tab fits the row at its natural width. */
    private boolean tabsFitAll() {
        if (tabs.isEmpty()) return true;
        // Starts at minus one gap, so n tabs count n-1 gaps. For example, with w=200 the row is
        // 166 wide: 5 tabs need 5*22+4*2 = 118 and fit, while 8 tabs need 190 and do not.
        int total = -TAB_GAP;
        for (CreativeTabsProvider.TabInfo t : tabs) total += naturalTabWidth(t) + TAB_GAP;
        return total <= tabRowWidth();
    }

    /**
     * Lays out the tabs for the current state: when all fit, equal-width tiles
     * filling the row; otherwise natural-width tabs starting at {@link #tabScroll}.
     * Returns {@code {tabIndex, x, width}} triples and records {@link #visibleTabs}
     * for arrow-click paging.
     */
    private java.util.List<int[]> layoutTabs() {
        java.util.List<int[]> out = new ArrayList<>();
        if (tabs.isEmpty()) return out;
        int rowX = tabRowX();
        int rowW = tabRowWidth();
        if (!tabsFitAll()) {
            int cx = rowX;
            int count = 0;
            for (int i = tabScroll; i < tabs.size(); i++) {
                int tw = naturalTabWidth(tabs.get(i));
                // Stops at the first tab that would cross the row's end. With w=200 and 8 tabs,
                // tabs start at offsets 0, 24 … 144, and 144+22 = 166 just fits, so 7 are shown.
                if (cx + tw > rowX + rowW) break;
                out.add(new int[] { i, cx, tw });
                cx += tw + TAB_GAP;
                count++;
            }
            visibleTabs = Math.max(1, count);
            return out;
        }
        int n = tabs.size();
        // Equal tiles share what is left after the gaps; for example, rowW 166 and 5 tabs give
        // (166-8)/5 = 31 pixels each, and the remainder is left unused.
        int eq = (rowW - TAB_GAP * (n - 1)) / n;
        int cx = rowX;
        for (int i = 0; i < n; i++) {
            out.add(new int[] { i, cx, eq });
            cx += eq + TAB_GAP;
        }
        visibleTabs = n;
        return out;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Polled every frame, so a config change that alters layout re-packs the grid and cancels
        // a popup whose position would be stale.
        if (configLayoutRevision != HdwsConfig.layoutRevision()) {
            closePopup();
            repack();
        }
        hovered = null;
        hoveredTab = null;
        g.m_280509_(x, y, x + w, y + h, PANEL_BG);
        // Below this size only the background is drawn; no hover is recorded, so no tooltip shows
        // either.
        if (w < 60 || h < 60) return;
        renderTabs(g, mouseX, mouseY);
        renderSearch(g, mouseX, mouseY);
        renderItems(g, mouseX, mouseY);
        renderScrollbar(g, mouseX, mouseY);
        g.m_280637_(x, y, w, h, CELL_BORDER);
        // Tooltips are skipped while the host suppresses them or the amount selector is open, so
        // neither covers the popup.
        if (!suppressTooltip && !amountSelector.isOpen()) {
            if (hovered != null && !hovered.stack().m_41619_()) {
                if (tooltipRenderer != null)
                    tooltipRenderer.render(g, hovered.stack(), mouseX, mouseY);
            } else if (hoveredTab != null) {
                renderTabTooltip(g, hoveredTab.tab().m_40786_(), mouseX, mouseY);
            }
        }
    }

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int tabY = y + 2;
        int tabH = TAB_H - 4;
        boolean fitAll = tabsFitAll();
        // Arrows are enabled only when tabs overflow; the right one stays on while tabs beyond the
        // last visible one remain.
        boolean leftEnabled = !fitAll && tabScroll > 0;
        boolean rightEnabled = !fitAll && tabScroll + visibleTabs < tabs.size();
        int laX = x + 2;
        int raX = x + w - ARROW_W - 2;
        boolean laHover = leftEnabled && mouseX >= laX && mouseX < laX + ARROW_W
                && mouseY >= tabY && mouseY < tabY + tabH;
        boolean raHover = rightEnabled && mouseX >= raX && mouseX < raX + ARROW_W
                && mouseY >= tabY && mouseY < tabY + tabH;
        drawArrowButton(g, laX, tabY, ARROW_W, tabH, false, leftEnabled, laHover);
        drawArrowButton(g, raX, tabY, ARROW_W, tabH, true, rightEnabled, raHover);

        // layoutTabs also refreshes visibleTabs here, which the arrow state above and scrollTabs
        // then use on the next frame and the next click.
        for (int[] e : layoutTabs()) {
            int idx = e[0];
            int cx = e[1];
            int tw = e[2];
            CreativeTabsProvider.TabInfo info = tabs.get(idx);
            boolean active = idx == tabIndex;
            boolean hover = mouseX >= cx && mouseX < cx + tw
                    && mouseY >= tabY && mouseY < tabY + tabH;
            if (hover) hoveredTab = info;
            g.m_280509_(cx, tabY, cx + tw, tabY + tabH,
                    active ? TAB_FILL_ACTIVE : hover ? TAB_FILL_HOVER : TAB_FILL);
            outline(g, cx, tabY, cx + tw, tabY + tabH, active ? BORDER_ACTIVE : BORDER);
            int contentW = 16;
            // Centres a 16-pixel icon, but keeps at least 3 px of inset on narrow tabs.
            int innerX = cx + Math.max(3, (tw - contentW) / 2);
            int iconY = tabY + (tabH - 16) / 2;
            if (!info.icon().m_41619_()) g.m_280480_(info.icon(), innerX, iconY);
            int textX = innerX + 16 + 4;
            int maxTextW = cx + tw - textX - 3;
            // The title is drawn only if more than 4 px remain to the right of the icon; the 22-px
            // natural tabs never have that room.
            if (maxTextW > 4) {
                String title = mc.f_91062_.m_92834_(info.title(), maxTextW);
                g.m_280056_(mc.f_91062_, title, textX, tabY + (tabH - 8) / 2,
                        active ? 0xFFFFFF : 0xFF9A9A9A, false);
            }
        }
    }

    /**
     * Floating tooltip for a hovered creative tab, lifted to z 600 so it lands on
     * top: shadow, dark fill, border.
     */
    private void renderTabTooltip(GuiGraphics gfx, net.minecraft.network.chat.Component text,
            int mouseX, int mouseY) {
        final int padX = 6;
        final int padY = 4;
        int textW = mc.f_91062_.m_92852_(text);
        int boxW = textW + padX * 2;
        int boxH = 9 + padY * 2; // font line height + padding
        int tx = mouseX + 10;
        int ty = mouseY + 8;
        // If the box would pass the horizontal limit of the graphics context, it is flipped to the
        // left of the cursor. Then both coordinates are kept at least 4 px from the top-left.
        if (tx + boxW > gfx.m_280182_() - 4) tx = mouseX - boxW - 10;
        if (ty + boxH > gfx.m_280206_() - 4) ty = gfx.m_280206_() - boxH - 4;
        tx = Math.max(4, tx);
        ty = Math.max(4, ty);
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
        // Shadow offset by 2 px under the box, then the fill, border and text, all inside a pushed
        // pose that is popped at the end.
        gfx.m_280509_(tx + 2, ty + 2, tx + boxW + 2, ty + boxH + 2, 0x90000000);
        gfx.m_280509_(tx, ty, tx + boxW, ty + boxH, 0xF2181818);
        gfx.m_280637_(tx, ty, boxW, boxH, 0xFF3D3D3D);
        gfx.m_280614_(mc.f_91062_, text, tx + padX, ty + padY, 0xFFD0D0D0, false);
        gfx.m_280168_().m_85849_();
    }

    /** Small arrow button ({@code right=false} = ◄, {@code true} = ►). */
    private void drawArrowButton(GuiGraphics g, int bx, int by, int bw, int bh,
            boolean right, boolean enabled, boolean hover) {
        int bg = hover ? 0xFF303030 : 0xFF1E1E1E;
        int border = hover ? 0xFF6A6A6A : 0xFF3F3F3F;
        g.m_280509_(bx, by, bx + bw, by + bh, bg);
        g.m_280637_(bx, by, bw, bh, border);
        int color = enabled ? 0xFFD0D0D0 : 0xFF484848;
        // The glyph is 7 wide and 9 tall, centred in the button.
        int cx0 = bx + (bw - 7) / 2;
        int cy0 = by + (bh - 9) / 2;
        for (int i = 0; i < 3; i++) {
            // Three 2-px bars whose vertical inset grows 0,1,2 for the right arrow and shrinks
            // 2,1,0 for the left, so the tall end faces away from the point.
            int pad = right ? i : 2 - i;
            g.m_280509_(cx0 + i * 2, cy0 + pad, cx0 + i * 2 + 2, cy0 + (9 - pad), color);
        }
    }

    private void renderSearch(GuiGraphics g, int mouseX, int mouseY) {
        int sy = y + TAB_H + 2;
        int sh = SEARCH_H;
        g.m_280509_(x + 2, sy, x + w - 4, sy + sh, 0xFF161616);
        outline(g, x + 2, sy, x + w - 4, sy + sh, searchFocused ? BORDER_ACTIVE : BORDER);
        String text = query;
        // The cursor blinks by toggling every 500 ms of wall-clock time.
        if (searchFocused && System.currentTimeMillis() / 500 % 2 == 0) text += "_";
        // The placeholder shows only while the field is empty and unfocused; when focused and
        // empty, the blinking cursor is drawn instead.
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
        if (vw <= 0 || vh <= 0) {
            // The scroller is still ticked with zero range, so scrollPx stays consistent even when
            // there is nothing to draw.
            scroll.setMax(0);
            scrollPx = Math.round(scroll.tick());
            return;
        }
        scroll.setMax(maxScroll());
        scrollPx = Math.round(scroll.tick());
        // Clip to the viewport so partially-scrolled items never bleed out.
        FixedScaleScreen.scissor(g, vx, vy, vx + vw, vy + vh);

        int cols = Math.max(1, vw / cell);
        // Only the rows the viewport touches are drawn. For example, scrollPx 27, cell 18 and vh
        // 118 give rows 1 to 145/18+1 = 9; the extra row covers a partly visible last row.
        int firstRow = scrollPx / cell;
        int lastRow = (scrollPx + vh) / cell + 1;
        // Fixed background grid of empty cells.
        for (int cy = firstRow; cy <= lastRow; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                int px = vx + cx * cell;
                int py = vy + cy * cell - scrollPx;
                // Each cell is drawn one pixel smaller than the pitch, which leaves a 1-px gap
                // between cells.
                GearScreen.drawSlotBackdrop(g, px, py, cell - 1, cell - 1);
                g.m_280637_(px, py, cell - 1, cell - 1, CELL_BORDER);
            }
        }
        for (CreativeGridPacker.Placed p : placed) {
            int px = vx + p.x() * cell;
            int py = vy + p.y() * cell - scrollPx;
            int bw = p.w() * cell;
            int bh = p.h() * cell;
            // Items wholly above or below the viewport are skipped; those partly inside are drawn
            // and clipped by the scissor.
            if (py + bh < vy || py > vy + vh) continue; // outside the viewport
            // The hover test also requires the cursor to be inside the viewport, so a part clipped
            // by the scissor cannot be hovered.
            boolean hover = mouseX >= px && mouseX < px + bw && mouseY >= py && mouseY < py + bh
                    && mouseX >= vx && mouseX < vx + vw && mouseY >= vy && mouseY < vy + vh;
            if (hover) {
                hovered = p;
                g.m_280509_(px, py, px + bw, py + bh, CELL_FILL_HOVER);
            }
            drawPlaced(g, p, px, py, bw, bh);
        }
        // Ends the scissor opened above, so later drawing is not clipped.
        g.m_280618_();
    }

    private void drawPlaced(GuiGraphics g, CreativeGridPacker.Placed p, int px, int py, int bw, int bh) {
        // Visibility comes from Gun3DRenderer; when it reports false, a flat box stands in for the
        // item.
        if (!Gun3DRenderer.isVisible(px, py, bw, bh)) {
            // Flat placeholder panel when the cell isn't visible.
            g.m_280509_(px, py, px + bw, py + bh, 0xFF1A1A1A);
            g.m_280637_(px, py, bw, bh, 0xFF2A2A2A);
            return;
        }
        if (cellRenderer != null) {
            // A host renderer takes over every cell and receives the size in cells, not pixels.
            cellRenderer.render(g, p.stack(), px, py, p.w(), p.h());
            return;
        }
        if (p.w() == 1 && p.h() == 1) {
            g.m_280480_(p.stack(), px + (bw - 16) / 2, py + (bh - 16) / 2);
            g.m_280302_(mc.f_91062_, p.stack(), px + (bw - 16) / 2, py + (bh - 16) / 2, null);
        } else {
            // Larger footprints are scaled by the shorter side over 16; for example, 2x1 at cell
            // 18 gives 36x18 and a scale of 1.125. The item is drawn at -8,-8 after moving to the
            // centre, so its 16-pixel icon stays centred.
            float s = Math.min(bw, bh) / 16.0f;
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(px + bw / 2.0f, py + bh / 2.0f, 150.0f);
            pose.m_85841_(s, s, 1.0f);
            g.m_280480_(p.stack(), -8, -8);
            pose.m_85849_();
        }
    }

    /**
     * The grid viewport as {@code {x0, y0, x1, y1}} (GUI scale). {@link #render}
     * clips its grid items and selection to the same box.
     */
    public int[] viewportRect() {
        return new int[] { viewportX(), viewportY(),
                viewportX() + viewportWidth(), viewportY() + viewportHeight() };
    }

    private void renderScrollbar(GuiGraphics g, int mouseX, int mouseY) {
        int sx = x + w - SCROLL_W - 2;
        int sy = viewportY();
        int sh = viewportHeight();
        if (sh <= 0) return;
        g.m_280509_(sx, sy, sx + SCROLL_W, sy + sh, 0xFF161616);
        if (maxScroll() <= 0) return;
        // The thumb height is the viewport share of the content, but never below 10; for example,
        // 118*118/360 = 38 px. The long cast avoids int overflow on large viewports.
        int thumbH = Math.max(10, (int) ((long) sh * sh / contentHeight()));
        int maxThumb = Math.max(1, sh - thumbH);
        // Maps the scroller value, not the rounded scrollPx, onto the thumb track; with a 38-px
        // thumb in 118 px the track is 80, so at scroll 121 of 242 the thumb sits 40 px down.
        int thumbY = sy + (int) (maxThumb * scroll.value() / maxScroll());
        g.m_280509_(sx + 1, thumbY, sx + SCROLL_W - 1, thumbY + thumbH,
                draggingScrollbar ? 0xFF8A8A8A : BORDER_ACTIVE);
    }

    private static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Four 1-px strips: top, bottom, then the left and right sides between them, so the
        // corners are not painted twice.
        g.m_280509_(x1, y1, x2, y1 + 1, color);
        g.m_280509_(x1, y2 - 1, x2, y2, color);
        g.m_280509_(x1, y1 + 1, x1 + 1, y2 - 1, color);
        g.m_280509_(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }

    // ── input ──────────────────────────────────────────────────────────────

    /** @return true if the panel handled the click (so the host swallows it). */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        // While the popup is open it gets every click, even ones outside the panel.
        if (isPopupOpen()) return amountSelector.mouseClicked(mouseX, mouseY, button);
        if (!isMouseOver(mouseX, mouseY)) {
            searchFocused = false;
            return false;
        }
        // A left click in the search band is consumed here; any other click also defocuses the
        // field and falls through to the checks below.
        if (handleSearchClick(mouseX, mouseY, button)) return true;

        int tabY = y + 2;
        int tabH = TAB_H - 4;
        // Clicks anywhere in the tab band are consumed, even on a gap between tabs.
        if (my >= tabY && my < tabY + tabH) {
            int laX = x + 2;
            int raX = x + w - ARROW_W - 2;
            if (mx >= laX && mx < laX + ARROW_W) { scrollTabs(-1); return true; }
            if (mx >= raX && mx < raX + ARROW_W) { scrollTabs(1); return true; }
            int idx = tabIndexAt(mx);
            if (idx >= 0) selectTab(idx);
            return true;
        }
        // Any click in the right-hand column below the tab band starts a scrollbar drag, not only
        // a click on the thumb; the drag keeps the value it had at this point.
        if (mx >= x + w - SCROLL_W - 2 && maxScroll() > 0) {
            draggingScrollbar = true;
            dragStartY = mouseY;
            dragStartScroll = scroll.value();
            return true;
        }
        // Uses positions from the last rendered frame, through scrollPx.
        CreativeGridPacker.Placed p = placedAt(mx, my);
        if (p != null && !p.stack().m_41619_() && clickHandler != null) {
            if (button == 0) {
                // Shift-click gives a copy straight into the inventory; otherwise,
                // with a free cursor, the stack is picked up.
                if (Screen.m_96638_()) {
                    clickHandler.giveAnywhere(p.stack().m_41777_());
                } else if (!clickHandler.cursorBusy() && !clickHandler.dropCursor()) {
                    // A stack with a count under 1 is still picked up as 1.
                    clickHandler.pickup(p.stack(), Math.max(1, p.stack().m_41613_()));
                }
                return true;
            }
            if (button == 1) {
                if (clickHandler.cursorBusy()) return true;
                // Only stackable items get the amount selector, placed at the cell's top-left on
                // screen.
                if (p.stack().m_41741_() > 1) {
                    openPopup(p.stack(), viewportX() + p.x() * cell, viewportY() + p.y() * cell - scrollPx);
                } else {
                    clickHandler.pickup(p.stack(), 1);
                }
                return true;
            }
        }
        // Every click inside the panel is reported as handled, even one on empty grid space.
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (isPopupOpen()) return true;
        if (!isMouseOver(mouseX, mouseY)) return false;
        if (mouseY < y + TAB_H) {
            // Over the tab band, wheeling down (negative delta) pages the tabs right and wheeling
            // up pages them left.
            scrollTabs(delta < 0 ? 1 : -1);
            return true;
        }
        // Each wheel notch moves half a cell, for example 9 px at cell 18.
        scroll.wheel(delta, cell * 0.5f);
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isPopupOpen()) return amountSelector.mouseDragged(mouseX, button);
        if (!draggingScrollbar) return false;
        int sh = viewportHeight();
        if (sh <= 0 || maxScroll() <= 0) return true;
        int thumbH = Math.max(10, (int) ((long) sh * sh / contentHeight()));
        int maxThumb = Math.max(1, sh - thumbH);
        double dy = mouseY - dragStartY;
        // Thumb travel is converted back to content pixels; with a 242-px range and an 80-px
        // track, 10 px of mouse movement scrolls 30.25 px.
        scroll.drag((float) (dragStartScroll + dy * maxScroll() / maxThumb));
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isPopupOpen()) return amountSelector.mouseReleased(button);
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return false;
    }

    /**
     * Typing into the search field. Returns {@code false} while the field is not
     * focused so the host can route the input elsewhere.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        if (isPopupOpen()) return amountSelector.charTyped(codePoint);
        if (!searchFocused) return false; // not ours — let the host route it
        // Control characters below 32 and DEL are ignored; every accepted character re-filters and
        // re-packs the grid right away.
        if (codePoint >= 32 && codePoint != 127) {
            query += codePoint;
            repack();
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (isPopupOpen()) return amountSelector.keyPressed(keyCode, modifiers);
        if (!searchFocused) return false; // not ours — let the host route it
        // GLFW key codes. Backspace on an empty query falls through to the final return and is
        // still swallowed.
        if (keyCode == 259 /* BACKSPACE */ && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            repack();
            return true;
        }
        if (keyCode == 256 /* ESCAPE */) {
            searchFocused = false;
            return true;
        }
        return true; // swallow other keys while the field owns the keyboard
    }

    // ── popup / paging ─────────────────────────────────────────────────────

    private void openPopup(ItemStack stack, int mx, int my) {
        // The popup's stack is a single-count copy; its configured inventory stack size sets the
        // selector's upper bound.
        popupStack = stack.m_255036_(1);
        searchFocused = false;
        ItemStack template = popupStack.m_41777_();
        int max = Math.max(1, StackSizeManager.resolveInventory(template));
        // The amount range starts at 1 and defaults to half the maximum, for example 32 of 64; the
        // popup opens 3 px above the clicked cell.
        amountSelector.open(1, max, Math.max(1, max / 2),
                mx, my - AmountSelector.HEIGHT - 3,
                amount -> {
                    // The copy is sized to the chosen amount; popupStack is cleared only if the
                    // host accepts it, and a false return reports the give as failed.
                    if (clickHandler != null && clickHandler.giveAnywhere(template.m_255036_(amount))) {
                        popupStack = ItemStack.f_41583_;
                        return true;
                    }
                    return false;
                },
                () -> popupStack = ItemStack.f_41583_);
    }

    private void closePopup() {
        // Cancels only a popup this panel opened, then clears the stack in any case.
        if (isPopupOpen()) amountSelector.cancel();
        popupStack = ItemStack.f_41583_;
    }

    private void scrollTabs(int dir) {
        if (tabsFitAll()) return;
        // The last valid first index leaves visibleTabs tabs on screen; for 8 tabs with 7 visible,
        // tabScroll stays within 0..1.
        int maxFirst = Math.max(0, tabs.size() - Math.max(1, visibleTabs));
        tabScroll = Mth.m_14045_(tabScroll + dir, 0, maxFirst);
    }

    public void selectTab(int index) {
        if (tabs.isEmpty()) return;
        tabIndex = Mth.m_14045_(index, 0, tabs.size() - 1);
        // Saved in the static field so the next panel opens on this tab.
        lastTabIndex = tabIndex;
        // The new tab starts at the top, and the popup from the old tab is closed.
        scroll.reset();
        closePopup();
        repack();
    }

    private int tabIndexAt(int mx) {
        // Runs the layout again, so a hit matches the positions that were last drawn.
        for (int[] e : layoutTabs()) if (mx >= e[1] && mx < e[1] + e[2]) return e[0];
        return -1;
    }

    private CreativeGridPacker.Placed placedAt(int mx, int my) {
        int vx = viewportX();
        int vy = viewportY();
        int vw = viewportWidth();
        int vh = viewportHeight();
        // Clicks outside the viewport never hit an item, even where a clipped item's footprint
        // reaches.
        if (mx < vx || mx >= vx + vw || my < vy || my >= vy + vh) return null;
        // A linear scan returns the first footprint under the cursor; the packer's output is
        // assumed not to overlap.
        for (CreativeGridPacker.Placed p : placed) {
            int px = vx + p.x() * cell;
            int py = vy + p.y() * cell - scrollPx;
            if (mx >= px && mx < px + p.w() * cell
                    && my >= py && my < py + p.h() * cell) return p;
        }
        return null;
    }
}
