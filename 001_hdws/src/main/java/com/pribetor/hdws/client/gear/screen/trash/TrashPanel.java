/*
 * Packs the deleted-item entries from ClientDeletedItemsData into a fixed-width cell grid, then
 * scrolls, hit-tests and draws that grid. The packed layout is cached and rebuilt only when the
 * data's version counter changes; every query method calls rebuildLayoutIfNeeded first, and each
 * rebuild resets the scroller. setBounds has to run before the first build, because columns, cell
 * and viewRows drive packing, the scroll range and hit-testing. render calls tickScroll once per
 * frame, which refreshes the pixel offset that visualAt and mouseClicked rely on. A separate
 * confirm state holds the id and target of a pending action opened by a shift-click.
 */
package com.pribetor.hdws.client.gear.screen.trash;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.SmoothScroller;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.input.GearPanelInput;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.gear.GridItemProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class TrashPanel {
    /**
     * Height of the packing grid; an entry that fits neither upright nor rotated within these rows
     * is left out of the layout.
     */
    private static final int MAX_ROWS = 50;

    private final SmoothScroller scroll = new SmoothScroller();
    private final List<Visual> layout = new ArrayList<>();
    /**
     * Starts at -1 so the first query builds the layout, unless the data version is also -1.
     */
    private int layoutVersion = -1;
    /** Pixel scroll offset, updated by {@link #tickScroll}. */
    private int scrollOffsetPx = 0;

    private boolean confirmOpen = false;
    private long confirmId = -1L;
    private int confirmTargetX = -1;
    private int confirmTargetY = -1;
    private int confirmRotation = 0;

    public long confirmId() { return confirmId; }
    public int confirmTargetX() { return confirmTargetX; }
    public int confirmTargetY() { return confirmTargetY; }
    public int confirmRotation() { return confirmRotation; }

    /**
     * Looks the entry up by id in the live list on each call, so it returns null when the confirm
     * is closed or when that id is no longer in the list.
     */
    @Nullable
    public ClientDeletedItemsData.Entry confirmEntry() {
        if (!confirmOpen) return null;
        for (ClientDeletedItemsData.Entry entry : ClientDeletedItemsData.items) {
            if (entry.id == confirmId) return entry;
        }
        return null;
    }

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int gridX;
    private int gridY;
    private int cell;
    private int columns;
    private int viewRows;

    /**
     * The layout cache is keyed only on the data version, so a new column count takes effect at
     * the next rebuild.
     */
    public void setBounds(int panelX, int panelY, int panelWidth, int panelHeight,
                          int gridX, int gridY, int cell, int columns, int viewRows) {
        this.panelX = panelX;
        this.panelY = panelY;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.gridX = gridX;
        this.gridY = gridY;
        this.cell = cell;
        this.columns = columns;
        this.viewRows = viewRows;
    }

    /**
     * x and y are cell coordinates in content space; w and h are the footprint after rotation;
     * rotation is 0 when upright and 1 when rotated.
     */
    public record Visual(ClientDeletedItemsData.Entry entry, int x, int y, int w, int h, int rotation) {
    }

    /**
     * Returns the cached list itself, which later rebuilds clear and refill in place.
     */
    public List<Visual> visuals() {
        rebuildLayoutIfNeeded();
        return layout;
    }

    private void rebuildLayoutIfNeeded() {
        if (layoutVersion == ClientDeletedItemsData.version) return;
        layoutVersion = ClientDeletedItemsData.version;
        scroll.reset();
        layout.clear();
        // Sorts a copy so the shared data list keeps its order.
        List<ClientDeletedItemsData.Entry> sorted = new ArrayList<>(ClientDeletedItemsData.items);
        // Tallest first, then widest, for greedy first-fit packing; List.sort is stable, so equal
        // sizes keep their data order.
        sorted.sort(Comparator
                .<ClientDeletedItemsData.Entry>comparingInt(e -> -GridItemProperties.get(e.stack).height())
                .thenComparingInt(e -> -GridItemProperties.get(e.stack).width()));
        boolean[][] occ = new boolean[MAX_ROWS][columns];
        for (ClientDeletedItemsData.Entry e : sorted) {
            GridItemProperties.Size size = GridItemProperties.get(e.stack);
            // Width is clamped to the column count, so an item wider than the grid can still be
            // placed upright.
            int w = Math.min(size.width(), columns);
            int h = size.height();
            int placedRot = -1;
            int px = 0;
            int py = 0;
            // First-fit scan in row-major order: the topmost row that has room wins, then the
            // leftmost column within it.
            search:
            {
                for (int cy = 0; cy <= MAX_ROWS - h; cy++) {
                    for (int cx = 0; cx <= columns - w; cx++) {
                        if (areaFree(occ, cx, cy, w, h)) {
                            px = cx;
                            py = cy;
                            placedRot = 0;
                            break search;
                        }
                    }
                }
                // Not placeable upright: try the rotated footprint.
                if (w != h) {
                    // The rotated footprint is h wide and w tall, so both loop bounds are swapped;
                    // if h exceeds the column count, the inner loop never runs.
                    for (int cy = 0; cy <= MAX_ROWS - w; cy++) {
                        for (int cx = 0; cx <= columns - h; cx++) {
                            if (areaFree(occ, cx, cy, h, w)) {
                                px = cx;
                                py = cy;
                                placedRot = 1;
                                break search;
                            }
                        }
                    }
                }
            }
            // An entry with no free spot is skipped, so it is neither drawn nor clickable.
            if (placedRot == -1) continue;
            // Stores the rotated footprint: a 1x3 item placed rotated is recorded as w=3, h=1.
            if (placedRot == 1) { int t = w; w = h; h = t; }
            occupy(occ, px, py, w, h);
            layout.add(new Visual(e, px, py, w, h, placedRot));
        }
    }

    /**
     * At least viewRows, so a sparse trash still fills the view; with viewRows 6 and the lowest
     * item ending at row 9, this returns 9.
     */
    public int contentRows() {
        rebuildLayoutIfNeeded();
        int bottom = 0;
        for (Visual visual : layout) {
            bottom = Math.max(bottom, visual.y() + visual.h());
        }
        return Math.max(viewRows, bottom);
    }

    public float maxScroll() {
        // Measured in rows; in the example above it is 9 - 6 = 3.
        return Math.max(0, contentRows() - viewRows);
    }

    public void scroll(double delta, float step) {
        scroll.wheel(delta, step);
    }

    /**
     * Advances the scroll animation toward its target and resyncs the pixel
     * offset.
     */
    public float tickScroll() {
        rebuildLayoutIfNeeded();
        // The limit is refreshed every tick because a rebuild can change the content height.
        scroll.setMax(maxScroll());
        float value = scroll.tick();
        // Converts the value from cells to pixels: 1.5 cells at cell 18 gives 27 px.
        scrollOffsetPx = Math.round(value * cell);
        return value;
    }

    public int scrollOffsetPx() {
        return scrollOffsetPx;
    }

    public float scrollValue() {
        return scroll.value();
    }

    private static boolean areaFree(boolean[][] occ, int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                // No bounds checks here; the callers' loop limits keep the whole area inside the
                // array.
                if (occ[y + dy][x + dx]) return false;
            }
        }
        return true;
    }

    private static void occupy(boolean[][] occ, int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int yy = y + dy;
                int xx = x + dx;
                // Cells outside the array are dropped rather than throwing.
                if (yy >= 0 && yy < occ.length && xx >= 0 && xx < occ[0].length) occ[yy][xx] = true;
            }
        }
    }

    @Nullable
    public Visual visualAt(double mouseX, double mouseY) {
        rebuildLayoutIfNeeded();
        // Only the visible viewport is hit-testable; scrolled-off rows are not.
        if (mouseX < gridX || mouseY < gridY) return null;
        if (mouseX >= gridX + columns * cell || mouseY >= gridY + viewRows * cell) return null;
        int cx = (int) ((mouseX - gridX) / cell);
        // Adding the pixel offset turns a screen y into a content row: gridY 20, cell 18, offset
        // 27, mouseY 30 gives (30-20+27)/18 = 2.05, which is row 2.
        int cy = (int) ((mouseY - gridY + scrollOffsetPx) / cell);
        for (Visual tv : layout) {
            if (cx >= tv.x() && cx < tv.x() + tv.w() && cy >= tv.y() && cy < tv.y() + tv.h()) {
                return tv;
            }
        }
        return null;
    }

    public void openConfirm(long id, int targetX, int targetY, int rotation) {
        confirmOpen = true;
        confirmId = id;
        confirmTargetX = targetX;
        confirmTargetY = targetY;
        confirmRotation = rotation;
    }

    public boolean isConfirmOpen() {
        return confirmOpen;
    }

    public void closeConfirm() {
        confirmOpen = false;
    }

    @Nullable
    public ClientDeletedItemsData.Entry entryAt(double mouseX, double mouseY) {
        Visual visual = visualAt(mouseX, mouseY);
        return visual == null ? null : visual.entry();
    }

    /**
     * Returns null when the entry did not get a place in the layout.
     */
    public int[] visualPosition(long id) {
        rebuildLayoutIfNeeded();
        for (Visual visual : layout) {
            if (visual.entry().id == id) {
                return new int[] {visual.x(), visual.y()};
            }
        }
        return null;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button, boolean overLeft,
                                GearPanelInput input) {
        GearCursorState cursor = input.cursor();
        // The context menu gets the click first and consumes it if it handles it.
        if (input.contextMenu().mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        ClientDeletedItemsData.Entry entry = entryAt(mouseX, mouseY);
        // Shift with the left button opens the confirm for the entry, with no target (-1, -1) and
        // no rotation.
        if (button == 0 && input.shift() && entry != null && cursor.heldStack.m_41619_()) {
            openConfirm(entry.id, -1, -1, 0);
            return true;
        }
        if (button == 0 && entry != null && cursor.heldStack.m_41619_() && !input.overToolbar()) {
            // A copy of the entry's stack goes onto the cursor, tagged with the trash source id
            // and with any earlier source location cleared.
            cursor.heldStack = entry.stack.m_41777_();
            cursor.heldFromTrash = true;
            cursor.trashSrcId = entry.id;
            cursor.heldFromLoc = null;
            cursor.heldRotated = 0;
            int[] pos = visualPosition(entry.id);
            if (pos != null) {
                // The grab origin is the item's on-screen top-left, shifted up by the current
                // scroll so it lines up with what is drawn.
                input.drag().beginGrab(mouseX, mouseY,
                        gridX + pos[0] * input.cell(), gridY + pos[1] * input.cell() - scrollOffsetPx,
                        input.cell());
            }
            return true;
        }
        // Any click over the left area is consumed; if the cursor holds a stack taken from the
        // trash, that stack is dropped from the cursor.
        if (overLeft) {
            if (cursor.heldFromTrash && !cursor.heldStack.m_41619_()) {
                cursor.heldStack = ItemStack.f_41583_;
                cursor.heldFromTrash = false;
                cursor.trashSrcId = -1L;
                cursor.heldRotated = 0;
            }
            return true;
        }
        return input.simpleGridClick(mouseX, mouseY, button);
    }

    /**
     * A white fill with a very low alpha, drawn over the hovered item.
     */
    private static final int HOVER_TINT = 0x0AFFFFFF;

    public void render(GuiGraphics gfx, Font font, int mouseX, int mouseY, GearCursorState cursor,
                       GearPanelRenderBridge renderer, int leftX, int leftY, int leftWidth, int headerHeight,
                       int gridX, int gridY, int cell, int cols, int viewRows) {
        gfx.m_280509_(leftX, leftY, leftX + leftWidth, leftY + headerHeight - 2, 0xFF1D1D1D);
        gfx.m_280056_(font, Component.m_237115_("gui.hdws.trash.title").getString(),
                leftX + 2, leftY + 4, 0xFFE8E8E8, true);

        // Render drives the scroll animation, so scrolling advances only while the panel is drawn.
        float offCells = tickScroll();
        int offPx = scrollOffsetPx();
        // One scroll offset shared by the grid, the lock underlay and the items.
        int firstRow = (int) offCells;
        Visual hovered = cursor.heldStack.m_41619_() ? visualAt(mouseX, mouseY) : null;

        FixedScaleScreen.scissor(gfx, gridX, gridY, gridX + cols * cell, gridY + viewRows * cell);
        // One extra row covers the partly visible row at the bottom; the limit never goes past
        // contentRows.
        int maxRow = Math.min(contentRows(), firstRow + viewRows + 1);
        for (int y = firstRow; y < maxRow; y++) {
            int sy = gridY + y * cell - offPx;
            for (int x = 0; x < cols; x++) {
                boolean hover = hovered != null && x >= hovered.x() && x < hovered.x() + hovered.w()
                        && y >= hovered.y() && y < hovered.y() + hovered.h();
                renderer.drawSlotCell(gfx, gridX + x * cell, sy, cell, cell, hover);
            }
        }
        // Lock underlay: every visible cell that no visual covers gets a lock, checked against all
        // visuals for each cell.
        for (int y = firstRow; y < maxRow; y++) {
            int sy = gridY + y * cell - offPx;
            for (int x = 0; x < cols; x++) {
                boolean covered = false;
                for (Visual tv : visuals()) {
                    if (x >= tv.x() && x < tv.x() + tv.w() && y >= tv.y() && y < tv.y() + tv.h()) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) renderer.drawLock(gfx, gridX + x * cell, sy, cell);
            }
        }
        for (Visual visual : visuals()) {
            // Skips visuals that lie wholly above or below the visible rows.
            if (visual.y() + visual.h() <= offCells || visual.y() > offCells + viewRows) continue;
            int px = gridX + visual.x() * cell;
            int py = gridY + visual.y() * cell - offPx;
            renderer.renderItem(gfx, visual.entry().stack, px, py, visual.w(), visual.h(), visual.rotation(), cell);
            // Remaining time as minutes and zero-padded seconds: 125 seconds shows as 2:05.
            String time = (visual.entry().secondsLeft / 60) + ":"
                    + String.format("%02d", visual.entry().secondsLeft % 60);
            gfx.m_280056_(font, time, px + 2, py + visual.h() * cell - 11, 0xFF9A9A9A, true);
            if (hovered == visual) {
                gfx.m_280509_(px, py,
                        px + visual.w() * cell - 1, py + visual.h() * cell - 1, HOVER_TINT);
            }
        }
        gfx.m_280618_();

        // Scrollbar at the grid's right edge.
        if (maxScroll() > 0) {
            int trackX = gridX + cols * cell + 3;
            int trackH = viewRows * cell;
            gfx.m_280509_(trackX, gridY, trackX + 4, gridY + trackH, 0xFF1E1E1E);
            // The thumb is proportional to the visible share: 6 of 12 rows on a 108 px track gives
            // 54 px, never less than 14.
            float frac = (float) viewRows / contentRows();
            int thumbH = Math.max(14, (int) (trackH * frac));
            // The thumb moves along the free track in proportion to the scroll value over
            // maxScroll.
            int thumbY = gridY + (int) ((trackH - thumbH) * (scrollValue() / maxScroll()));
            gfx.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xFF6A6A6A);
        }
    }
}
