/*
 * Lays out and drives a personal storage panel: a header with the tab name, a strip of numbered
 * tabs, a search row, a toolbar column and a scrollable grid whose contents live in the static
 * ClientPersonalStorageData. setBounds must run before render or any hit test, since every pixel
 * position is derived from the fields it sets. Each render lazily creates the search box,
 * refreshes stale search results, advances the smooth scroller and rebuilds the cached visual
 * layout only when a fingerprint of the data changes. Clicks, keys and typed characters pass
 * through a fixed priority chain (context menu, search, rename, toolbar, tabs, scrollbar, item
 * actions), and item moves are sent to the server as packets. In a filtered view mode matching
 * entries are repacked into a compact layout, so hit tests use visual positions rather than stored
 * ones.
 */
package com.pribetor.hdws.client.gear.screen.storage;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.SmoothScroller;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.ItemViewMode;
import com.pribetor.hdws.client.gear.screen.context.ItemContextMenu;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.gear.screen.input.GearPanelInput;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.PersonalDepositPacket;
import com.pribetor.hdws.gear.network.PersonalTakePacket;
import com.pribetor.hdws.gear.network.RenameStorageTabPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Owns the personal storage tabs, grid viewport and item interactions.
 */
public final class PersonalStoragePanel {

    private static final int TOOLBAR_BTN = 16;
    private static final int TOOLBAR_GAP = 2;
    private static final int TOOLBAR_DIVIDER_GAP = 8;
    private static final int TOOLBAR_ICON_PAD = 3;
    /**
     * Translucent ARGB overlay laid over the entry under an empty cursor.
     */
    private static final int HOVER_TINT = 0x0AFFFFFF;
    /**
     * Height of the search row; setBounds adds it to gridY, so the grid starts below the header,
     * the tabs and this row.
     */
    private static final int SEARCH_H = 18;
    private static final int SEARCH_FIELD_H = 14;
    /**
     * Width of each of the two search step buttons at the right end of the search row; several
     * width sums below subtract twice this value.
     */
    private static final int SEARCH_BUTTON_W = 16;
    /**
     * Toolbar icons come in pairs; the *_ACT texture is drawn while the button is hovered or its
     * view mode is selected.
     */
    private static final ResourceLocation TEX_SORT =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_sort.png");
    private static final ResourceLocation TEX_SORT_ACT =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_sort_active.png");
    private static final ResourceLocation TEX_RW =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_rw.png");
    private static final ResourceLocation TEX_RW_ACT =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_rw_active.png");
    private static final ResourceLocation TEX_AR =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_ar.png");
    private static final ResourceLocation TEX_AR_ACT =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_ar_active.png");
    private static final ResourceLocation TEX_PR =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_pr.png");
    private static final ResourceLocation TEX_PR_ACT =
            new ResourceLocation("hdws", "textures/gui/inventory/hdws_pr_active.png");
    /**
     * Drag preview tints: the merge fill marks storageState 2, and the block fill marks a rejected
     * drop and also the 80 ms flash from flashBlocked.
     */
    private static final int DRAG_MERGE_FILL = 0x203B7DFF;
    private static final int DRAG_BLOCK_FILL = 0x20CC4444;

    /**
     * One drawn entry and the cell it occupies on screen; in the ALL view x and y equal the stored
     * position, in a filtered view they are the repacked position.
     */
    public record Visual(ClientPersonalStorageData.Entry entry, int x, int y) {}

    private final List<ToolbarButton> toolbar = new ArrayList<>();
    /**
     * Defaults to a no-op so the sort button can run before setSortAction is called.
     */
    private Runnable sortAction = () -> {};

    /**
     * Scroll position is held in rows, not pixels; tickScroll converts it to scrollOffsetPx.
     */
    private final SmoothScroller scroll = new SmoothScroller();
    /**
     * Scrollbar thumb as x, y, width, height; a width of 0 means no scrollbar is shown and
     * beginScrollDrag refuses to start.
     */
    private final int[] thumbRect = new int[4];
    /**
     * Clickable tab-name area as x, y, width, height; width 0 disables rename clicks.
     */
    private final int[] renameRect = new int[4];
    private final StringBuilder renameBuf = new StringBuilder();
    /**
     * Cached layout for the active tab, rebuilt by rebuildVisualIfNeeded and returned directly by
     * visuals().
     */
    private final List<Visual> visual = new ArrayList<>();
    /**
     * Classifiers for the view filters and toolbar buttons; MISC means neither predicate matches.
     */
    private final Predicate<ItemStack> weaponCheck;
    private final Predicate<ItemStack> armorCheck;

    private int leftX;
    private int leftY;
    private int leftWidth;
    private int leftHeight;
    private int gridX;
    private int gridY;
    private int btnColX;
    private int headerH;
    private int tabsH;
    private int cell;
    /**
     * Scroll value times cell size, rounded; subtracted from every grid row's screen y and added
     * back when mapping the mouse to a row.
     */
    private int scrollOffsetPx;
    /**
     * Distance from the thumb top to the point grabbed, so the thumb does not jump to the pointer
     * when a drag starts.
     */
    private int scrollGrab;
    private boolean scrollDrag;
    private boolean renameEdit;

    /**
     * Sentinel meaning no layout has been built yet; rebuildVisualIfNeeded compares the current
     * fingerprint with it.
     */
    private int fingerprint = Integer.MIN_VALUE;
    /**
     * Occupancy of the visual layout, indexed [row][column]; used to pack filtered entries and to
     * tell empty cells from filled ones when drawing locks.
     */
    private boolean[][] covered = new boolean[0][0];

    /**
     * One storage position (tab, x, y) to flash as blocked until the blockedUntil timestamp in
     * milliseconds passes.
     */
    private int blockedTab = -1;
    private int blockedX = -1;
    private int blockedY = -1;
    private long blockedUntil;

    private ItemViewMode viewMode = ItemViewMode.ALL;

    /**
     * Created on the first render because it needs a Font, so every search method first checks for
     * null.
     */
    private EditBox searchBox;
    /**
     * Results in the order PersonalStorageSearch returns them; searchMatches holds the same
     * entries for lookups while drawing, and searchIndex -1 means nothing is selected.
     */
    private List<ClientPersonalStorageData.Entry> searchResults = List.of();
    private Set<ClientPersonalStorageData.Entry> searchMatches = Set.of();
    private int searchIndex = -1;
    /**
     * Data revision the results were computed for; -1 makes the first check differ and forces a
     * refresh.
     */
    private long searchRevision = -1L;

    public PersonalStoragePanel(Predicate<ItemStack> weaponCheck, Predicate<ItemStack> armorCheck) {
        this.weaponCheck = weaponCheck;
        this.armorCheck = armorCheck;
    }

    /**
     * Stores the panel geometry and derives the grid origin; for example leftY 20, headerH 14 and
     * tabsH 14 give gridY 20 + 14 + 14 + 18 = 66.
     */
    public void setBounds(int leftX, int leftY, int leftWidth, int leftHeight,
                          int headerH, int tabsH, int cell, int gridXOffset) {
        this.leftX = leftX;
        this.leftY = leftY;
        this.leftWidth = leftWidth;
        this.leftHeight = leftHeight;
        this.headerH = headerH;
        this.tabsH = tabsH;
        this.cell = cell;
        this.btnColX = leftX + 1;
        this.gridX = leftX + gridXOffset;
        this.gridY = leftY + headerH + tabsH + SEARCH_H;
        // Before the first render there is no box to move; render then creates it at the same
        // coordinates.
        if (searchBox != null) {
            searchBox.m_252865_(leftX + 6);
            searchBox.m_253211_(gridY - SEARCH_H + 5);
            // Provisional width only; renderSearch recomputes it every frame to leave room for the
            // result count.
            searchBox.m_93674_(leftWidth - 14 - SEARCH_BUTTON_W * 2 - 44);
        }
    }

    public int gridX() { return gridX; }
    public int gridY() { return gridY; }
    public int btnColX() { return btnColX; }
    public int scrollOffsetPx() { return scrollOffsetPx; }
    public float scrollValue() { return scroll.value(); }
    public boolean isScrollDragging() { return scrollDrag; }
    /**
     * Grid height runs from gridY down to 4 px above the panel bottom; for example leftY 20,
     * leftHeight 200 and gridY 66 give 150.
     */
    public int gridH() { return leftY + leftHeight - 4 - gridY; }
    /**
     * Whole rows that fit, never less than 1 so the division in maxScroll and the thumb size stay
     * sane; 150 px with 18 px cells gives 8.
     */
    public int rowsVisible() { return Math.max(1, gridH() / cell); }
    /**
     * Rows that cannot be shown at once; 20 rows with 8 visible allow scrolling 12 rows, and a
     * grid shorter than the view gives 0.
     */
    public float maxScroll() { return Math.max(0, ClientPersonalStorageData.rows() - rowsVisible()); }

    /**
     * The maximum is set before ticking so a shrunken grid or a taller view clamps the position; a
     * value of 2.5 rows with 18 px cells yields a 45 px offset.
     */
    public float tickScroll() {
        scroll.setMax(maxScroll());
        float value = scroll.tick();
        scrollOffsetPx = Math.round(value * cell);
        return value;
    }

    public void scroll(double delta, float step) { scroll.wheel(delta, step); }

    /**
     * Clears the smoother and the cached pixel offset together so the next frame does not draw
     * with a stale offset.
     */
    public void resetScroll() {
        scroll.reset();
        scrollOffsetPx = 0;
    }

    public void setThumbRect(int x, int y, int w, int h) {
        thumbRect[0] = x;
        thumbRect[1] = y;
        thumbRect[2] = w;
        thumbRect[3] = h;
    }

    /**
     * Only the width is cleared, which is enough for beginScrollDrag and isOverRename style checks
     * to treat the rect as absent.
     */
    public void clearThumbRect() { thumbRect[2] = 0; }

    /**
     * The horizontal hit zone runs from 2 px left of the thumb to 8 px right of its x, wider than
     * the 6 px thumb, and vertically covers the whole track, so pressing anywhere on the track
     * starts a drag.
     */
    public boolean beginScrollDrag(double mouseX, double mouseY) {
        if (thumbRect[2] <= 0) return false;
        if (mouseX < thumbRect[0] - 2 || mouseX > thumbRect[0] + 8) return false;
        if (mouseY < gridY || mouseY >= gridY + gridH()) return false;
        scrollDrag = true;
        scrollGrab = (int) mouseY - thumbRect[1];
        return true;
    }

    /**
     * Maps the pointer to a scroll value using the same thumb height as render; with trackH 150,
     * 20 rows and 8 visible the thumb is 60 px, the span 90 px, so rel 45 gives 0.5 of 12 = 6
     * rows.
     */
    public boolean dragScroll(double mouseY) {
        if (!scrollDrag) return false;
        int trackH = gridH();
        int rows = Math.max(1, ClientPersonalStorageData.rows());
        int thumbH = Math.max(16, (int) (trackH * ((float) rowsVisible() / rows)));
        int rel = (int) mouseY - scrollGrab - gridY;
        int span = Math.max(1, trackH - thumbH);
        scroll.drag((float) rel / span * maxScroll());
        return true;
    }

    public boolean endScrollDrag() {
        if (!scrollDrag) return false;
        scrollDrag = false;
        return true;
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public ItemViewMode viewMode() { return viewMode; }
    public void setViewMode(ItemViewMode mode) { viewMode = mode; }
    /**
     * Choosing the mode that is already active turns the filter off.
     */
    public void toggleViewMode(ItemViewMode mode) { viewMode = viewMode == mode ? ItemViewMode.ALL : mode; }
    public boolean isFiltered() { return viewMode != ItemViewMode.ALL; }

    private boolean matchesView(ItemStack stack) {
        return switch (viewMode) {
            case ALL -> true;
            case WEAPONS -> weaponCheck.test(stack);
            case ARMOR -> armorCheck.test(stack);
            case MISC -> !weaponCheck.test(stack) && !armorCheck.test(stack);
        };
    }

    /**
     * Odd rotations (1 and 3) swap the item's width and height; rotation 2 keeps the footprint of
     * rotation 0.
     */
    public int entryW(ClientPersonalStorageData.Entry entry) {
        GridItemProperties.Size size = GridItemProperties.get(entry.stack);
        return entry.rot % 2 != 0 ? size.height() : size.width();
    }

    public int entryH(ClientPersonalStorageData.Entry entry) {
        GridItemProperties.Size size = GridItemProperties.get(entry.stack);
        return entry.rot % 2 != 0 ? size.width() : size.height();
    }

    /**
     * Axis-aligned overlap test in cells against every entry of the given tab except ignore;
     * rectangles that only share an edge do not overlap, and grid bounds are not checked here.
     */
    public boolean areaFree(int tab, int x, int y, int w, int h, @Nullable ClientPersonalStorageData.Entry ignore) {
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry == ignore || entry.tab != tab) continue;
            if (x < entry.x + entryW(entry) && x + w > entry.x
                    && y < entry.y + entryH(entry) && y + h > entry.y) return false;
        }
        return true;
    }

    /**
     * Same overlap test with two excluded entries, for cases where two items are both leaving
     * their cells.
     */
    public boolean areaFreeEx(int tab, int x, int y, int w, int h, @Nullable ClientPersonalStorageData.Entry a,
                              @Nullable ClientPersonalStorageData.Entry b) {
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry == a || entry == b || entry.tab != tab) continue;
            if (x < entry.x + entryW(entry) && x + w > entry.x
                    && y < entry.y + entryH(entry) && y + h > entry.y) return false;
        }
        return true;
    }

    /**
     * Returns {tab, x, y, rotation} for the first spot that fits, or null; tabs are tried from
     * startTab wrapping around, each tab in the preferred orientation first and then the other,
     * scanning rows top to bottom and columns left to right.
     */
    @Nullable
    public int[] findFreeSpotFrom(int startTab, ItemStack stack, int baseRot) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int unlocked = ClientPersonalStorageData.tabs();
        if (unlocked <= 0) return null;
        // Normalises any startTab into range, including negatives; startTab -1 with 3 tabs gives
        // ((-1 % 3) + 3) % 3 = 2.
        int start = ((startTab % unlocked) + unlocked) % unlocked;
        // Bit 2 of the rotation is kept as given and only bit 1 is searched; baseRot 3 tries
        // rotation 3 first, then 2.
        int mirror = baseRot & 2;
        int pref = baseRot & 1;
        for (int k = 0; k < unlocked; k++) {
            int tab = (start + k) % unlocked;
            if (!ClientPersonalStorageData.isUnlocked(tab)) continue;
            for (int p = 0; p <= 1; p++) {
                int parity = pref ^ p;
                int w = parity != 0 ? size.height() : size.width();
                int h = parity != 0 ? size.width() : size.height();
                // An orientation wider or taller than the grid is skipped before the scan loops,
                // which would otherwise have a negative upper bound.
                if (w > ClientPersonalStorageData.cols() || h > ClientPersonalStorageData.rows()) continue;
                for (int y = 0; y <= ClientPersonalStorageData.rows() - h; y++) {
                    for (int x = 0; x <= ClientPersonalStorageData.cols() - w; x++) {
                        if (areaFree(tab, x, y, w, h, null)) return new int[]{tab, x, y, mirror | parity};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works on stored positions of the active tab, not on the visual layout, so in a filtered view
     * the answer may differ from what is drawn.
     */
    public boolean cellOccupied(int x, int y) {
        int tab = ClientPersonalStorageData.activeTab();
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry.tab != tab) continue;
            if (x >= entry.x && x < entry.x + entryW(entry)
                    && y >= entry.y && y < entry.y + entryH(entry)) return true;
        }
        return false;
    }

    /**
     * True when some stack in an unlocked tab passes ItemStack.m_150942_ against the offered stack
     * and holds less than its personal storage limit, or when a free spot exists starting at the
     * active tab in rotation 0; how many items would actually fit is not computed.
     */
    public boolean canAccept(ItemStack stack) {
        for (ClientPersonalStorageData.Entry existing : ClientPersonalStorageData.items) {
            if (!ClientPersonalStorageData.isUnlocked(existing.tab)
                    || !ItemStack.m_150942_(stack, existing.stack)) continue;
            if (existing.stack.m_41613_() < StackSizeManager.resolvePersonalStorage(existing.stack)) return true;
        }
        return findFreeSpotFrom(ClientPersonalStorageData.activeTab(), stack, 0) != null;
    }

    /**
     * Returns how many of the stack can go to this spot: 0 when the tab is locked, the footprint
     * leaves the grid, it overlaps two or more entries, or the one overlapped entry fails
     * m_150942_; the full limit on empty cells; otherwise the target's free room capped at the
     * limit, so a limit of 64 over a count of 50 gives 14.
     */
    public int transferCapacity(ItemStack stack, int tab, int x, int y, int rotation) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int w = (rotation & 1) != 0 ? size.height() : size.width();
        int h = (rotation & 1) != 0 ? size.width() : size.height();
        if (!ClientPersonalStorageData.isUnlocked(tab) || x < 0 || y < 0
                || x + w > ClientPersonalStorageData.cols()
                || y + h > ClientPersonalStorageData.rows()) return 0;

        ClientPersonalStorageData.Entry target = null;
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry.tab != tab) continue;
            if (x < entry.x + entryW(entry) && x + w > entry.x
                    && y < entry.y + entryH(entry) && y + h > entry.y) {
                // A footprint across two different entries cannot merge into either, so it is
                // rejected outright.
                if (target != null) return 0;
                target = entry;
            }
        }
        int limit = StackSizeManager.resolvePersonalStorage(stack);
        if (target == null) return limit;
        if (!ItemStack.m_150942_(stack, target.stack)) return 0;
        return Math.min(limit, Math.max(0,
                StackSizeManager.resolvePersonalStorage(target.stack) - target.stack.m_41613_()));
    }

    private void flashBlocked(ClientPersonalStorageData.Entry entry) { flashBlocked(entry.tab, entry.x, entry.y); }

    public void flashBlocked(int tab, int x, int y) {
        blockedTab = tab;
        blockedX = x;
        blockedY = y;
        // The flash is shown while render sees the current time below this mark, 80 ms from now.
        blockedUntil = System.currentTimeMillis() + 80L;
    }

    /**
     * Maps the mouse to a cell, adding the scroll offset for rows, and searches the visual layout
     * so that in a filtered view the repacked spot is hit; with gridY 66, cell 18, offset 45 and
     * mouseY 70 the row is (4 + 45) / 18 = 2.
     */
    @Nullable
    public ClientPersonalStorageData.Entry entryAt(double mouseX, double mouseY) {
        rebuildVisualIfNeeded();
        if (mouseX < gridX || mouseY < gridY
                || mouseX >= gridX + ClientPersonalStorageData.cols() * cell
                || mouseY >= gridY + gridH()) return null;
        int cx = (int) ((mouseX - gridX) / cell);
        int cy = (int) ((mouseY - gridY + scrollOffsetPx) / cell);
        for (Visual entry : visual) {
            ClientPersonalStorageData.Entry stored = entry.entry();
            if (cx >= entry.x() && cx < entry.x() + entryW(stored)
                    && cy >= entry.y() && cy < entry.y() + entryH(stored)) return stored;
        }
        return null;
    }

    /**
     * Falls back to the stored position when the entry is not in the layout, for example when a
     * filter hides it.
     */
    private Visual visualOf(ClientPersonalStorageData.Entry entry) {
        for (Visual shown : visual) if (shown.entry() == entry) return shown;
        return new Visual(entry, entry.x, entry.y);
    }

    /**
     * Hands out the live internal list; it is cleared and refilled by the next rebuild.
     */
    public List<Visual> visuals() {
        rebuildVisualIfNeeded();
        return visual;
    }

    /**
     * Cells outside the layout read as free instead of throwing.
     */
    public boolean isCovered(int x, int y) {
        rebuildVisualIfNeeded();
        if (y < 0 || y >= covered.length || x < 0 || x >= covered[y].length) return false;
        return covered[y][x];
    }

    /**
     * Combines the active tab, view mode, item count, grid size and data revision with each
     * active-tab entry's position, rotation, count, item and tag hash, so a change to any of them
     * normally leads to a rebuild.
     */
    private int computeFingerprint() {
        int active = ClientPersonalStorageData.activeTab();
        int h = active * 31 + viewMode.ordinal() + ClientPersonalStorageData.items.size() * 7;
        h = h * 31 + ClientPersonalStorageData.cols();
        h = h * 31 + ClientPersonalStorageData.rows();
        h = h * 31 + Long.hashCode(ClientPersonalStorageData.revision());
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry.tab != active) continue;
            h = h * 31 + entry.x;
            h = h * 31 + entry.y;
            h = h * 31 + entry.rot;
            h = h * 31 + entry.stack.m_41613_();
            h = h * 31 + entry.stack.m_41720_().hashCode();
            CompoundTag tag = entry.stack.m_41783_();
            h = h * 31 + (tag != null ? tag.hashCode() : 0);
        }
        return h;
    }

    /**
     * In the ALL view entries keep their stored positions; in a filtered view they are sorted in
     * reading order and placed first-fit into covered, and an entry that fits nowhere is left out
     * of the layout.
     */
    public void rebuildVisualIfNeeded() {
        int fp = computeFingerprint();
        if (fp == fingerprint) return;
        fingerprint = fp;
        visual.clear();
        // The length-zero test keeps the covered[0] access from running on an empty array; the
        // array is reallocated only when the grid size changed.
        if (covered.length != ClientPersonalStorageData.rows()
                || covered.length == 0 || covered[0].length != ClientPersonalStorageData.cols()) {
            covered = new boolean[ClientPersonalStorageData.rows()][ClientPersonalStorageData.cols()];
        }
        for (boolean[] row : covered) Arrays.fill(row, false);

        int active = ClientPersonalStorageData.activeTab();
        List<ClientPersonalStorageData.Entry> list = new ArrayList<>();
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry.tab == active && !entry.stack.m_41619_() && matchesView(entry.stack)) list.add(entry);
        }

        // Unfiltered entries are copied as they are; occupy clips any part that lies past the grid
        // edge.
        if (!isFiltered()) {
            for (ClientPersonalStorageData.Entry entry : list) {
                visual.add(new Visual(entry, entry.x, entry.y));
                occupy(entry.x, entry.y, entryW(entry), entryH(entry));
            }
            return;
        }

        // Sorting by stored row, then column, keeps the packed order close to the stored reading
        // order.
        list.sort(Comparator.<ClientPersonalStorageData.Entry>comparingInt(e -> e.y)
                .thenComparingInt(e -> e.x));
        // After an entry is placed the labelled continue moves on to the next one, so each entry
        // is placed at most once.
        nextEntry:
        for (ClientPersonalStorageData.Entry entry : list) {
            int w = entryW(entry);
            int h = entryH(entry);
            for (int y = 0; y <= ClientPersonalStorageData.rows() - h; y++) {
                for (int x = 0; x <= ClientPersonalStorageData.cols() - w; x++) {
                    if (!areaFreeCovered(x, y, w, h)) continue;
                    occupy(x, y, w, h);
                    visual.add(new Visual(entry, x, y));
                    continue nextEntry;
                }
            }
        }
    }

    /**
     * No bounds checks: the packing loops only pass rectangles that lie inside the grid.
     */
    private boolean areaFreeCovered(int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++) for (int dx = 0; dx < w; dx++) {
            if (covered[y + dy][x + dx]) return false;
        }
        return true;
    }

    /**
     * Clips each cell to the grid, since stored positions in the ALL view are not bounds-checked.
     */
    private void occupy(int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++) for (int dx = 0; dx < w; dx++) {
            int yy = y + dy;
            int xx = x + dx;
            if (yy >= 0 && yy < covered.length && xx >= 0 && xx < covered[0].length) covered[yy][xx] = true;
        }
    }

    public boolean isRenameEditing() { return renameEdit; }
    public String renameText() { return renameBuf.toString(); }
    /**
     * Set by render each frame when the header is wide enough to show the tab name.
     */
    public void setRenameRect(int x, int y, int w, int h) {
        renameRect[0] = x;
        renameRect[1] = y;
        renameRect[2] = w;
        renameRect[3] = h;
    }
    public void clearRenameRect() { renameRect[2] = 0; }
    public boolean isOverRename(double mouseX, double mouseY) {
        return renameRect[2] > 0 && mouseX >= renameRect[0] && mouseX < renameRect[0] + renameRect[2]
                && mouseY >= renameRect[1] && mouseY < renameRect[1] + renameRect[3];
    }

    /**
     * Locked tabs cannot be renamed; the buffer starts with the current name, or empty when none
     * is set.
     */
    public void beginRename() {
        if (!ClientPersonalStorageData.isUnlocked(ClientPersonalStorageData.activeTab())) return;
        renameEdit = true;
        String current = ClientPersonalStorageData.getTabName(ClientPersonalStorageData.activeTab());
        renameBuf.setLength(0);
        renameBuf.append(current == null ? "" : current);
    }

    /**
     * A trimmed empty name clears the local name (null) while the packet carries the empty string;
     * the local change is applied before the packet is sent.
     */
    public void commitRename() {
        if (!renameEdit) return;
        renameEdit = false;
        String name = renameBuf.toString().trim();
        int tab = ClientPersonalStorageData.activeTab();
        ClientPersonalStorageData.setTabName(tab, name.isEmpty() ? null : name);
        ModNetwork.CHANNEL.sendToServer(new RenameStorageTabPacket(ClientPersonalStorageData.key(), tab, name));
    }

    /**
     * The buffer is left as is; beginRename overwrites it next time.
     */
    public void cancelRename() { renameEdit = false; }

    public void blurSearch() { if (searchBox != null) searchBox.m_93692_(false); }
    public boolean isSearchFocused() { return searchBox != null && searchBox.m_93696_(); }

    /**
     * The field hit box is 4 px wider on each side and starts 3 px higher, matching the frame
     * drawn in renderSearch; a click there commits any rename, then calls m_93692_(true) and
     * m_5716_ with the x clamped into the box.
     */
    public boolean handleSearchClick(double mouseX, double mouseY, int button) {
        if (searchBox == null) return false;
        if (button == 0 && inside(mouseX, mouseY, searchBox.m_252754_() - 4, searchBox.m_252907_() - 3,
                searchBox.m_5711_() + 8, SEARCH_FIELD_H)) {
            if (renameEdit) commitRename();
            searchBox.m_93692_(true);
            searchBox.m_5716_(Math.max(searchBox.m_252754_(),
                    Math.min(mouseX, searchBox.m_252754_() + searchBox.m_5711_() - 1)),
                    searchBox.m_252907_() + 1);
            return true;
        }
        // Any other click passes m_93692_(false) to the box; clicks still inside the search row
        // are consumed, and a left click on the last two button widths steps back or forward, e.g.
        // with leftX 10 and leftWidth 200 the buttons start at 177 and x below 193 steps back.
        blurSearch();
        if (inside(mouseX, mouseY, leftX, gridY - SEARCH_H, leftWidth, SEARCH_H)) {
            if (button == 0 && mouseX >= leftX + leftWidth - 3 - SEARCH_BUTTON_W * 2) {
                stepSearch(mouseX < leftX + leftWidth - 3 - SEARCH_BUTTON_W ? -1 : 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Recomputes results over tabs that allow withdrawal; after a data refresh (query unchanged)
     * the previous selection is found again by tab and position and kept without scrolling, while
     * a new query selects and reveals the first hit.
     */
    private void refreshSearch(boolean queryChanged) {
        ClientPersonalStorageData.Entry previous =
                searchIndex >= 0 && searchIndex < searchResults.size() ? searchResults.get(searchIndex) : null;
        searchRevision = ClientPersonalStorageData.revision();
        // Withdraw rights are copied into an array once so the predicate passed to the search
        // reads a fixed snapshot; tabs outside it count as not accessible.
        boolean[] accessible = new boolean[ClientPersonalStorageData.tabs()];
        for (int tab = 0; tab < accessible.length; tab++) accessible[tab] = ClientPersonalStorageData.canWithdraw(tab);
        searchResults = PersonalStorageSearch.find(ClientPersonalStorageData.items,
                searchBox.m_94155_(), tab -> tab >= 0 && tab < accessible.length && accessible[tab]);
        searchMatches = Set.copyOf(searchResults);
        searchIndex = searchResults.isEmpty() ? -1 : 0;
        if (!queryChanged && previous != null) {
            for (int i = 0; i < searchResults.size(); i++) {
                ClientPersonalStorageData.Entry entry = searchResults.get(i);
                if (entry.tab == previous.tab && entry.x == previous.x && entry.y == previous.y) {
                    searchIndex = i;
                    return;
                }
            }
        }
        if (searchIndex >= 0) revealSearchResult();
    }

    /**
     * Wraps in both directions; from index 0 with 5 results, stepping -1 gives floorMod(-1, 5) =
     * 4.
     */
    private void stepSearch(int direction) {
        if (searchRevision != ClientPersonalStorageData.revision()) refreshSearch(false);
        if (searchResults.isEmpty()) return;
        searchIndex = Math.floorMod(searchIndex + direction, searchResults.size());
        revealSearchResult();
    }

    /**
     * Switches to the result's tab and the ALL view so its stored position equals its drawn
     * position, then centres it; with 150 / 18 = 8.33 visible rows, an entry 2 rows tall at y 10
     * scrolls to 10 - 3.17 = 6.83.
     */
    private void revealSearchResult() {
        ClientPersonalStorageData.Entry entry = searchResults.get(searchIndex);
        if (renameEdit) commitRename();
        ClientPersonalStorageData.setActiveTab(entry.tab);
        setViewMode(ItemViewMode.ALL);
        scrollDrag = false;
        // The maximum is set before the scroller is moved so the target is clamped to the new
        // tab's rows; the pixel offset is updated at once instead of waiting for the next tick.
        scroll.setMax(maxScroll());
        float visible = (float) gridH() / cell;
        scroll.drag(entry.y - Math.max(0.0F, (visible - entryH(entry)) / 2.0F));
        scrollOffsetPx = Math.round(scroll.value() * cell);
    }

    /**
     * Uses the set built by refreshSearch rather than scanning the result list for every drawn
     * entry.
     */
    private boolean isSearchResult(ClientPersonalStorageData.Entry entry) { return searchMatches.contains(entry); }
    public void tick() { if (searchBox != null) searchBox.m_94120_(); }

    /**
     * A pending rename belongs to the old tab, so it is committed before the switch, and scrolling
     * restarts at the top.
     */
    public void selectTab(int tab) {
        if (renameEdit) commitRename();
        ClientPersonalStorageData.setActiveTab(tab);
        resetScroll();
    }

    /**
     * A search box passing m_93696_ takes characters first; while renaming, control characters
     * below 32 are dropped and the name is capped at 24 chars, and every character is consumed
     * even when dropped.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.m_93696_()) return searchBox.m_5534_(codePoint, modifiers);
        if (!renameEdit) return false;
        if (codePoint >= 32 && renameBuf.length() < 24) renameBuf.appendCodePoint(codePoint);
        return true;
    }

    /**
     * F with Screen.m_96637_ focuses search unless a rename is open; while the box passes m_93696_
     * every key is consumed, Escape leaves the box, and Enter steps through results, backwards
     * when Screen.m_96638_ holds.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!renameEdit && searchBox != null && keyCode == GLFW.GLFW_KEY_F && Screen.m_96637_()) {
            searchBox.m_93692_(true);
            return true;
        }
        if (searchBox != null && searchBox.m_93696_()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) blurSearch();
            else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                stepSearch(Screen.m_96638_() ? -1 : 1);
            } else searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // While renaming, Enter commits, Escape cancels, Backspace removes the last char, and
        // other keys are swallowed so the screen does not act on them.
        if (!renameEdit) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) commitRename();
        else if (keyCode == GLFW.GLFW_KEY_ESCAPE) cancelRename();
        else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && renameBuf.length() > 0) {
            renameBuf.deleteCharAt(renameBuf.length() - 1);
        }
        return true;
    }

    public boolean isOverPanel(double mouseX, double mouseY) {
        return mouseX >= leftX && mouseX < leftX + leftWidth
                && mouseY >= leftY && mouseY < leftY + leftHeight;
    }

    /**
     * Handlers run in priority order and the first that consumes the click returns true; the
     * remaining checks only run when none earlier did.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, GearPanelInput input,
                                 Predicate<ItemStack> storageInspectable) {
        GearCursorState cursor = input.cursor();
        if (input.contextMenu().mouseClicked(mouseX, mouseY, button)) return true;
        if (handleSearchClick(mouseX, mouseY, button)) return true;
        if (button == 0 && isOverRename(mouseX, mouseY)) {
            if (!isRenameEditing()) beginRename();
            return true;
        }
        // While a rename is open any click outside the name area is consumed, and a left click
        // also commits the name.
        if (isRenameEditing()) {
            if (button == 0) commitRename();
            return true;
        }
        if (toolbarClick(mouseX, mouseY, button)) return true;
        int active = ClientPersonalStorageData.activeTab();

        // Uses the same tab width as render so hit boxes match the drawn tabs; leftWidth 200 with
        // 6 tabs gives 196 / 6 = 32 px, so a click 70 px past leftX + 2 selects tab 2.
        if (button == 0) {
            int tabs = ClientPersonalStorageData.tabs();
            int tw = Math.max(10, (leftWidth - 4) / Math.max(1, tabs));
            int ty = leftY + headerH;
            if (mouseY >= ty && mouseY < ty + tabsH - 2
                    && mouseX >= leftX + 2 && mouseX < leftX + 2 + tabs * tw) {
                int tab = (int) ((mouseX - leftX - 2.0) / tw);
                if (tab >= 0 && tab < tabs) { selectTab(tab); return true; }
            }
        }

        // The scrollbar is checked before items because the thumb can sit over grid cells when the
        // panel is narrow.
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) return true;
        ClientPersonalStorageData.Entry entry = entryAt(mouseX, mouseY);
        // Shift-left on an entry with an empty cursor asks the server to move it into the gear
        // grid; it flashes instead when there is no gear data, the tab forbids withdrawal, or the
        // grid cannot take the stack.
        if (button == 0 && input.shift() && entry != null && cursor.heldStack.m_41619_()) {
            if (input.data() == null || !ClientPersonalStorageData.canWithdraw(entry.tab)
                    || !input.data().getGrid().canAccept(entry.stack)) {
                flashBlocked(entry);
            } else {
                ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                        ClientPersonalStorageData.key(), entry.tab, entry.x, entry.y,
                        -1, -1, -1, entry.rot & 3, false, input.control()));
                InventoryUiSounds.quickTransfer();
            }
            return true;
        }
        // Shift-left over a gear grid stack outside storage deposits it into the active tab,
        // letting the server pick the spot (-1, -1); the local canAccept check only decides
        // between sending and flashing the source cell.
        if (button == 0 && input.shift() && cursor.heldStack.m_41619_()
                && entry == null && !input.overToolbar()) {
            GridStack source = input.gridAt(mouseX, mouseY);
            if (source != null) {
                if (!canAccept(source.getStack())) {
                    input.drag().flashBlockedGrid(source.getX(), source.getY());
                } else {
                    ModNetwork.CHANNEL.sendToServer(new PersonalDepositPacket(
                            ClientPersonalStorageData.key(), active, -1, -1, source.getRotation(),
                            MoveGearItemPacket.Location.GRID.name(), source.getX(), source.getY(),
                            false, input.control()));
                    InventoryUiSounds.quickTransfer();
                }
                return true;
            }
        }
        // Right-click while holding an item picked from storage drops the hold locally; the entry
        // never left the data, so no packet is needed.
        if (button == 1 && cursor.heldFromStorage && !cursor.heldStack.m_41619_()) {
            cursor.heldStack = ItemStack.f_41583_;
            cursor.heldFromStorage = false;
            cursor.heldRotated = 0;
            cursor.storageSrcY = -1;
            cursor.storageSrcX = -1;
            cursor.storageSrcTab = -1;
            return true;
        }
        // The context menu opens at the left edge just below the entry's drawn footprint, using
        // its visual position so it follows the layout in filtered views.
        if (button == 1 && entry != null && cursor.heldStack.m_41619_()) {
            Visual shown = visualOf(entry);
            int menuX = gridX + shown.x() * cell;
            int menuY = gridY + shown.y() * cell - scrollOffsetPx + entryH(entry) * cell;
            input.contextMenu().open(
                    new ItemContextMenu.Target(entry.stack, null, 0, 0, entry.rot, false, true,
                            entry.tab, entry.x, entry.y,
                            ClientPersonalStorageData.isUnlocked(entry.tab)
                                    && storageInspectable.test(entry.stack)),
                    menuX, menuY, input.screenWidth(), input.screenHeight());
            return true;
        }
        if (button == 1 && entry == null && input.openGridContext(mouseX, mouseY)) return true;

        // A left click on an entry with an empty cursor holds a m_41777_ of its stack and records
        // the source tab and position; the entry stays in the data, and render hides it while it
        // is held.
        if (button == 0 && cursor.heldStack.m_41619_() && !input.overToolbar()) {
            if (entry != null) {
                // Tabs without withdraw rights swallow the click without picking anything up.
                if (!ClientPersonalStorageData.canWithdraw(entry.tab)) return true;
                cursor.heldStack = entry.stack.m_41777_();
                cursor.heldFromStorage = true;
                cursor.heldFromLoc = null;
                cursor.storageSrcTab = entry.tab;
                cursor.storageSrcX = entry.x;
                cursor.storageSrcY = entry.y;
                cursor.heldRotated = entry.rot;
                Visual shown = visualOf(entry);
                input.drag().beginGrab(mouseX, mouseY, gridX + shown.x() * cell,
                        gridY + shown.y() * cell - scrollOffsetPx, cell);
                return true;
            }
            if (input.beginGridDrag(mouseX, mouseY)) return true;
        }
        // Clicks nothing else handled are still consumed when they land on the panel, so they do
        // not fall through to what lies behind it.
        return isOverPanel(mouseX, mouseY);
    }

    /**
     * Immutable button snapshot; rebuilt whenever the toolbar is laid out, so selected reflects
     * the view mode at that moment.
     */
    private static final class ToolbarButton {
        final int x;
        final int y;
        final int size;
        final ResourceLocation tex;
        final ResourceLocation activeTex;
        final Runnable action;
        final boolean selected;

        ToolbarButton(int x, int y, ResourceLocation tex, ResourceLocation activeTex,
                      Runnable action, boolean selected) {
            this.x = x;
            this.y = y;
            this.size = TOOLBAR_BTN;
            this.tex = tex;
            this.activeTex = activeTex;
            this.action = action;
            this.selected = selected;
        }
    }

    /**
     * A null action is replaced by a no-op so the sort button never calls through null.
     */
    public void setSortAction(Runnable sortAction) { this.sortAction = sortAction != null ? sortAction : () -> {}; }

    /**
     * Each item on the active tab counts as weapon, else armor, else misc, so an item matching
     * both predicates only enables the weapons button.
     */
    private void rebuildToolbar() {
        toolbar.clear();
        boolean hasW = false;
        boolean hasA = false;
        boolean hasM = false;
        int active = ClientPersonalStorageData.activeTab();
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry.stack.m_41619_() || entry.tab != active) continue;
            if (weaponCheck.test(entry.stack)) hasW = true;
            else if (armorCheck.test(entry.stack)) hasA = true;
            else hasM = true;
        }
        // When the active filter's category has no items left, the view falls back to ALL, since
        // no button would remain to switch the filter off.
        if ((viewMode == ItemViewMode.WEAPONS && !hasW) || (viewMode == ItemViewMode.ARMOR && !hasA)
                || (viewMode == ItemViewMode.MISC && !hasM)) setViewMode(ItemViewMode.ALL);

        // The sort button sits at gridY, then an 8 px divider gap, then one button per present
        // category 18 px apart; with all three present they sit at gridY + 24, + 42 and + 60.
        int x = btnColX + 1;
        int y = gridY;
        // Sorting is offered only on an unlocked active tab; the check runs when clicked, not when
        // the button is built.
        toolbar.add(new ToolbarButton(x, y, TEX_SORT, TEX_SORT_ACT, () -> {
            if (ClientPersonalStorageData.isUnlocked(ClientPersonalStorageData.activeTab())) {
                sortAction.run();
            }
        }, false));
        y += TOOLBAR_BTN + TOOLBAR_DIVIDER_GAP;
        if (hasW) { toolbar.add(viewButton(x, y, TEX_RW, TEX_RW_ACT, ItemViewMode.WEAPONS)); y += TOOLBAR_BTN + TOOLBAR_GAP; }
        if (hasA) { toolbar.add(viewButton(x, y, TEX_AR, TEX_AR_ACT, ItemViewMode.ARMOR)); y += TOOLBAR_BTN + TOOLBAR_GAP; }
        if (hasM) { toolbar.add(viewButton(x, y, TEX_PR, TEX_PR_ACT, ItemViewMode.MISC)); }
    }

    private ToolbarButton viewButton(int x, int y, ResourceLocation tex, ResourceLocation activeTex, ItemViewMode mode) {
        return new ToolbarButton(x, y, tex, activeTex, () -> toggleViewMode(mode), viewMode == mode);
    }

    /**
     * The toolbar is rebuilt before hit testing so button positions match the current data even if
     * a render has not run since it changed.
     */
    private boolean toolbarClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        rebuildToolbar();
        for (ToolbarButton candidate : toolbar) {
            if (inside(mouseX, mouseY, candidate.x, candidate.y, candidate.size, candidate.size)) {
                candidate.action.run();
                return true;
            }
        }
        return false;
    }

    /**
     * Draw order matters: header and tabs first, then the grid inside a scissor region, items and
     * drag preview, and finally the toolbar and scrollbar after the m_280618_ call.
     */
    public void render(GuiGraphics gfx, Font font, int mouseX, int mouseY, GearCursorState cursor,
                       GearDragController drag, GearInventoryData data, GearPanelRenderBridge renderer) {
        // The callback given to m_94151_ calls refreshSearch(true), so a query edit restarts
        // selection at the first hit and reveals it.
        if (searchBox == null) {
            searchBox = new EditBox(font, leftX + 6, gridY - SEARCH_H + 5,
                    leftWidth - 14 - SEARCH_BUTTON_W * 2 - 44, 8,
                    Component.m_237115_("gui.hdws.storage.search"));
            searchBox.m_94182_(false);
            searchBox.m_94202_(0xFFE0E0E0);
            searchBox.m_94199_(96);
            searchBox.m_94151_(value -> refreshSearch(true));
        }
        // Results are recomputed when the storage data revision moved since the last search,
        // keeping the current selection where possible.
        if (searchRevision != ClientPersonalStorageData.revision()) refreshSearch(false);
        int tabs = ClientPersonalStorageData.tabs();
        int unlocked = ClientPersonalStorageData.unlocked();
        int active = ClientPersonalStorageData.activeTab();
        boolean tabLocked = !ClientPersonalStorageData.isUnlocked(active);
        boolean withdrawalOnly = ClientPersonalStorageData.withdrawalOnly(active);
        int cols = ClientPersonalStorageData.cols();
        int rows = ClientPersonalStorageData.rows();
        int gridH = gridH();
        float offCells = tickScroll();
        rebuildVisualIfNeeded();

        gfx.m_280509_(leftX, leftY, leftX + leftWidth, leftY + headerH - 2, 0xFF1D1D1D);
        String title = Component.m_237115_("gui.hdws.storage.title").getString();
        gfx.m_280056_(font, title, leftX + 2, leftY + 4, 0xFFE8E8E8, true);
        String count = unlocked + "/" + tabs;
        int countX = leftX + leftWidth - 4 - font.m_92895_(count);
        gfx.m_280056_(font, count, countX, leftY + 4, 0xFF8A929A, true);
        // The tab name sits between the title and the unlocked count, with 10 px and 8 px gaps on
        // either side.
        int nameL = leftX + 2 + font.m_92895_(title) + 10;
        int nameR = countX - 8;
        String shelf = ClientPersonalStorageData.getTabName(active);
        // The rename buffer gets a trailing underscore while editing; a withdrawal-only tab shows
        // its label instead, overriding both the buffer and the custom name.
        String shown = renameEdit ? renameBuf + "_"
                : shelf != null ? shelf
                : Component.m_237110_("gui.hdws.storage.shelf", active + 1).getString();
        if (withdrawalOnly) shown = Component.m_237115_("gui.hdws.storage.withdraw_only").getString();
        // Below 30 px the name is not drawn and the rename rect is cleared, so a rename cannot
        // start from a spot where nothing is visible.
        if (nameR - nameL > 30) {
            // The text is shrunk to at most 0.9 and trimmed to fit, then centred using its scaled
            // width.
            float scale = renderer.fitScale(shown, nameR - nameL, 0.9F);
            String text = renderer.fitText(shown, nameR - nameL, scale);
            float tx = nameL + (nameR - nameL - font.m_92895_(text) * scale) / 2.0F;
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(tx, leftY + 4, 0.0F);
            gfx.m_280168_().m_85841_(scale, scale, 1.0F);
            gfx.m_280056_(font, text, 0, 0, withdrawalOnly ? 0xFFE5C07B : renameEdit ? 0xFF7FD98A : 0xFFB9C2CC, false);
            gfx.m_280168_().m_85849_();
            setRenameRect(nameL, leftY + 1, nameR - nameL, headerH - 3);
            if (!renameEdit && inside(mouseX, mouseY, nameL, leftY + 1, nameR - nameL, headerH - 3)) {
                gfx.m_280509_(nameL, leftY + headerH - 3, nameR, leftY + headerH - 2, 0xFF666666);
            }
        } else {
            clearRenameRect();
        }

        // Tab width never drops below 10 px, so with many tabs the strip can run past the panel
        // edge.
        int tabW = Math.max(10, (leftWidth - 4) / Math.max(1, tabs));
        int tabY = leftY + headerH;
        for (int i = 0; i < tabs; i++) {
            int x = leftX + 2 + i * tabW;
            boolean selected = i == active;
            boolean unlockedTab = ClientPersonalStorageData.isUnlocked(i);
            boolean takeOnly = ClientPersonalStorageData.withdrawalOnly(i);
            boolean hovered = inside(mouseX, mouseY, x, tabY, tabW - 1, tabsH - 2);
            // Colour priority is selected, then hovered, then unlocked, then locked; a
            // withdrawal-only tab gets its own outline and label colour regardless.
            gfx.m_280509_(x, tabY, x + tabW - 1, tabY + tabsH - 2,
                    selected ? 0xFF3A3A3A : hovered ? 0xFF2E2E2E : unlockedTab ? 0xFF232323 : 0xFF1B1B1B);
            gfx.m_280637_(x, tabY, tabW - 1, tabsH - 2,
                    takeOnly ? 0xFFC8A165 : selected ? 0xFF6A6A6A : unlockedTab ? 0xFF3F3F3F : 0xFF2A2A2A);
            gfx.m_280137_(font, String.valueOf(i + 1), x + (tabW - 1) / 2, tabY + 4,
                    takeOnly ? 0xFFE5C07B : unlockedTab ? selected ? 0xFFFFFFFF : 0xFFB0B0B0 : 0xFF555555);
        }

        rebuildToolbar();
        renderSearch(gfx, font, mouseX, mouseY);
        FixedScaleScreen.scissor(gfx, gridX, gridY, gridX + cols * cell, gridY + gridH);
        int hoverX = -1;
        int hoverY = -1;
        // The hovered cell is highlighted only with an empty cursor on an unlocked tab.
        if (cursor.heldStack.m_41619_() && !tabLocked && mouseX >= gridX && mouseX < gridX + cols * cell
                && mouseY >= gridY && mouseY < gridY + gridH) {
            hoverX = (mouseX - gridX) / cell;
            hoverY = (mouseY - gridY + scrollOffsetPx) / cell;
        }
        // Only visible rows are drawn, plus one for the partly visible bottom row; offCells 2.5
        // with 150 px and 18 px cells draws rows 2 up to min(rows, 11).
        int firstRow = (int) offCells;
        int lastRow = Math.min(rows, firstRow + gridH / cell + 1);
        for (int y = firstRow; y < lastRow; y++) {
            int sy = gridY + y * cell - scrollOffsetPx;
            if (sy >= gridY + gridH) break;
            for (int x = 0; x < cols; x++) renderer.drawSlotCell(gfx, gridX + x * cell, sy, cell, cell, x == hoverX && y == hoverY);
        }

        // A locked tab shows a lock on every free cell; a filtered view also marks free cells with
        // a lock, since the packed layout cannot take drops.
        if (tabLocked) {
            for (int y = firstRow; y < lastRow; y++) {
                int sy = gridY + y * cell - scrollOffsetPx;
                if (sy >= gridY + gridH) break;
                for (int x = 0; x < cols; x++) if (!isCovered(x, y)) {
                    int px = gridX + x * cell;
                    gfx.m_280509_(px + 1, sy + 1, px + cell - 2, sy + cell - 2, 0x59000000);
                    renderer.drawLock(gfx, px, sy, cell);
                }
            }
        } else if (isFiltered()) {
            for (int y = firstRow; y < lastRow; y++) {
                int sy = gridY + y * cell - scrollOffsetPx;
                if (sy >= gridY + gridH) break;
                for (int x = 0; x < cols; x++) {
                    if (!isCovered(x, y)) renderer.drawLock(gfx, gridX + x * cell, sy, cell);
                }
            }
        }

        // Hover is only resolved with an empty cursor; while something is held the drag preview
        // replaces it.
        ClientPersonalStorageData.Entry hovered = cursor.heldStack.m_41619_() ? entryAt(mouseX, mouseY) : null;
        float viewCells = (float) gridH / cell;
        for (Visual visual : visuals()) {
            ClientPersonalStorageData.Entry entry = visual.entry();
            if (entry.stack.m_41619_()) continue;
            // Entries entirely above the view or more than one row below it are skipped.
            if (visual.y() + entryH(entry) <= offCells || visual.y() >= offCells + viewCells + 1) continue;
            // The storage entry currently held by the cursor is hidden at its source, except
            // during a split drag.
            if (cursor.heldFromStorage && !cursor.heldStack.m_41619_() && entry.tab == cursor.storageSrcTab
                    && entry.x == cursor.storageSrcX && entry.y == cursor.storageSrcY && !cursor.splitDrag) continue;
            int px = gridX + visual.x() * cell;
            int py = gridY + visual.y() * cell - scrollOffsetPx;
            renderer.renderItem(gfx, entry.stack, px, py, entryW(entry), entryH(entry), entry.rot, cell);
            // Search hits get a fill and outline, with a separate colour for the selected result.
            if (isSearchResult(entry)) {
                boolean selected = searchIndex >= 0 && searchResults.get(searchIndex) == entry;
                gfx.m_280509_(px + 1, py + 1, px + entryW(entry) * cell - 1, py + entryH(entry) * cell - 1,
                        selected ? 0x35FFD166 : 0x187FD98A);
                gfx.m_280637_(px, py, entryW(entry) * cell - 1, entryH(entry) * cell - 1,
                        selected ? 0xFFFFD166 : 0xFF7FD98A);
            }
            if (entry.tab == blockedTab && entry.x == blockedX && entry.y == blockedY
                    && System.currentTimeMillis() < blockedUntil) {
                gfx.m_280509_(px, py, px + entryW(entry) * cell, py + entryH(entry) * cell, DRAG_BLOCK_FILL);
            }
            if (hovered == entry) {
                gfx.m_280509_(px, py, px + entryW(entry) * cell - 1, py + entryH(entry) * cell - 1, HOVER_TINT);
            }
        }

        // The drop preview is shown only on an unlocked, unfiltered tab; the ghost's drawn
        // position is rounded to the nearest cell and the footprint comes from the drag
        // controller.
        if (!cursor.heldStack.m_41619_() && !tabLocked && !isFiltered()) {
            int w = drag.footprintWidth();
            int h = drag.footprintHeight();
            int rawX = (int) Math.round((cursor.ghostDrawX - gridX) / cell);
            int rawY = (int) Math.round((cursor.ghostDrawY - gridY + scrollOffsetPx) / cell);
            boolean touches = rawX + w > 0 && rawY + h > 0 && rawX < cols && rawY < rows;
            if (touches) {
                // A footprint partly outside the grid is tinted as blocked; otherwise storageState
                // picks 1 for a plain placement, 2 for a merge, anything else for blocked.
                boolean fullyInside = rawX >= 0 && rawY >= 0 && rawX + w <= cols && rawY + h <= rows;
                int state = fullyInside ? drag.storageState(data, rawX, rawY, w, h) : 0;
                int tint = !fullyInside ? DRAG_BLOCK_FILL
                        : state == 1 ? 0x2A00E070
                        : state == 2 ? DRAG_MERGE_FILL
                        : DRAG_BLOCK_FILL;
                // The tint is clipped to the grid so a footprint hanging over the edge only shades
                // the cells inside it.
                int x0 = Math.max(0, rawX);
                int y0 = Math.max(0, rawY);
                int x1 = Math.min(cols, rawX + w);
                int y1 = Math.min(rows, rawY + h);
                gfx.m_280509_(gridX + x0 * cell, gridY + y0 * cell - scrollOffsetPx,
                        gridX + x1 * cell, gridY + y1 * cell - scrollOffsetPx, tint);
            }
        }

        gfx.m_280618_();
        renderToolbar(gfx, mouseX, mouseY);

        // The scrollbar appears only when scrolling is possible; its track hugs the grid's right
        // edge but stays 7 px inside the panel, and the thumb size matches dragScroll's.
        if (maxScroll() > 0) {
            int trackX = Math.min(gridX + cols * cell + 1, leftX + leftWidth - 7);
            int trackH = gridH;
            gfx.m_280509_(trackX, gridY, trackX + 6, gridY + trackH, 0xFF121212);
            gfx.m_280637_(trackX, gridY, 6, trackH, 0xFF3A3A3A);
            int thumbH = Math.max(16, (int) (trackH * ((float) rowsVisible() / Math.max(1, rows))));
            float frac = scrollValue() / maxScroll();
            int thumbY = gridY + (int) ((trackH - thumbH) * frac);
            boolean hover = mouseX >= trackX - 2 && mouseX <= trackX + 8
                    && mouseY >= gridY && mouseY < gridY + trackH;
            // Stores the thumb geometry for beginScrollDrag on the next click; without a scrollbar
            // the rect is cleared instead.
            setThumbRect(trackX, thumbY, 6, thumbH);
            int color = scrollDrag ? 0xFFD6D6D6 : hover ? 0xFFB9B9B9 : 0xFF7E7E7E;
            gfx.m_280509_(trackX + 1, thumbY, trackX + 5, thumbY + thumbH, color);
            gfx.m_280509_(trackX + 1, thumbY + 2, trackX + 5, thumbY + 3, 0xFF2A2A2A);
            gfx.m_280509_(trackX + 1, thumbY + thumbH - 3, trackX + 5, thumbY + thumbH - 2, 0xFF2A2A2A);
        } else {
            clearThumbRect();
        }
    }

    /**
     * The field width is recomputed every frame, at least 40 px, leaving at least 44 px for the
     * result count before the step buttons.
     */
    private void renderSearch(GuiGraphics gfx, Font font, int mouseX, int mouseY) {
        if (searchBox == null) return;
        int buttonsX = leftX + leftWidth - 3 - SEARCH_BUTTON_W * 2;
        String count = (searchIndex < 0 ? 0 : searchIndex + 1) + "/" + searchResults.size();
        searchBox.m_93674_(Math.max(40, buttonsX - searchBox.m_252754_() - 4 - Math.max(44, font.m_92895_(count) + 6)));
        int fieldX = searchBox.m_252754_() - 4;
        int fieldY = searchBox.m_252907_() - 3;
        int fieldW = searchBox.m_5711_() + 8;
        gfx.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + SEARCH_FIELD_H, 0xFF161616);
        gfx.m_280637_(fieldX, fieldY, fieldW, SEARCH_FIELD_H, isSearchFocused() ? 0xFF5A5A5A : 0xFF3A3A3A);
        // With an empty query and an unfocused box a placeholder is drawn in place of the box.
        if (searchBox.m_94155_().isEmpty() && !isSearchFocused()) {
            gfx.m_280614_(font, Component.m_237115_("gui.hdws.storage.search"),
                    searchBox.m_252754_(), searchBox.m_252907_(), 0xFF5A5A5A, false);
        } else {
            searchBox.m_88315_(gfx, mouseX, mouseY, 0.0F);
        }
        // The count turns red when a non-blank query has no results; it reads 0/N while nothing is
        // selected.
        gfx.m_280056_(font, count, buttonsX - 3 - font.m_92895_(count), gridY - SEARCH_H + 5,
                !searchBox.m_94155_().isBlank() && searchResults.isEmpty() ? 0xFFE58080 : 0xFFB9C2CC, false);
        for (int i = 0; i < 2; i++) {
            int x = buttonsX + i * SEARCH_BUTTON_W;
            int y = gridY - SEARCH_H + 2;
            boolean hovered = inside(mouseX, mouseY, x, y, SEARCH_BUTTON_W - 1, SEARCH_FIELD_H);
            gfx.m_280509_(x, y, x + SEARCH_BUTTON_W - 1, y + SEARCH_FIELD_H,
                    hovered ? 0xFF303030 : 0xFF1E1E1E);
            gfx.m_280637_(x, y, SEARCH_BUTTON_W - 1, SEARCH_FIELD_H, 0xFF3A3A3A);
            gfx.m_280137_(font, i == 0 ? "<" : ">", x + 7, y + 3,
                    searchResults.isEmpty() ? 0xFF555555 : 0xFFE8E8E8);
        }
        // The tooltip covers both step buttons and the full row height.
        if (inside(mouseX, mouseY, buttonsX, gridY - SEARCH_H, SEARCH_BUTTON_W * 2, SEARCH_H)) {
            FixedScaleScreen.renderVirtualTooltip(gfx, font,
                    List.of(Component.m_237115_("gui.hdws.storage.search.next")), mouseX, mouseY);
        }
    }

    /**
     * Each button uses its active texture when hovered or selected; the divider line is drawn 4 px
     * below the sort button, inside the gap before the view buttons.
     */
    private void renderToolbar(GuiGraphics gfx, int mouseX, int mouseY) {
        for (ToolbarButton button : toolbar) {
            boolean hovered = inside(mouseX, mouseY, button.x, button.y, button.size, button.size);
            boolean active = hovered || button.selected;
            gfx.m_280509_(button.x, button.y, button.x + button.size, button.y + button.size,
                    hovered ? 0xFF303030 : button.selected ? 0xFF2A2A2A : 0xFF1E1E1E);
            gfx.m_280637_(button.x, button.y, button.size, button.size,
                    active ? 0xFF6A6A6A : 0xFF3F3F3F);
            int icon = button.size - TOOLBAR_ICON_PAD * 2;
            gfx.m_280411_(active ? button.activeTex : button.tex, button.x + TOOLBAR_ICON_PAD,
                    button.y + TOOLBAR_ICON_PAD, icon, icon, 0, 0, icon, icon, icon, icon);
        }
        if (!toolbar.isEmpty()) {
            ToolbarButton sort = toolbar.get(0);
            int y = sort.y + sort.size + 4;
            gfx.m_280509_(btnColX + 1, y, btnColX + 1 + TOOLBAR_BTN, y + 1, 0xFF3A3A3A);
        }
    }
}
