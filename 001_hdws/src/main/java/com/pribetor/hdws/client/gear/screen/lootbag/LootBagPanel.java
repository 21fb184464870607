/*
 * Shows a loot bag's entries as an 8-column grid that scrolls by whole cells, with a title bar
 * above and a take-all button below, all placed inside bounds given by setBounds. Rendering drives
 * everything else: each render call advances the scroller, caches the pixel offset that entryAt
 * and mouseClicked reuse to map the mouse to a grid cell, refreshes the covered-cell mask, and
 * then draws slots, locks and items. Mouse clicks either send take packets to the server or copy
 * an entry into the shared GearCursorState so it can be dragged. Two short timers give feedback:
 * one hides a quick-transferred entry and one tints a refused entry.
 */
package com.pribetor.hdws.client.gear.screen.lootbag;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.SmoothScroller;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.input.GearPanelInput;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.network.TakeAllLootBagPacket;
import com.pribetor.hdws.gear.network.TakeLootBagItemPacket;
import com.pribetor.hdws.network.ModNetwork;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Left-hand loot bag panel: an 8-column scrollable grid of the bag's entries with a "take all" button.
 * Quick-transferred entries are hidden optimistically until the server syncs, and refused transfers
 * flash briefly.
 */
public final class LootBagPanel {

    private final SmoothScroller scroll = new SmoothScroller();
    /**
     * Scroll position in pixels, equal to the scroller's cell value times cell and rounded; it
     * only changes in tickScroll, so hit tests use the value from the last rendered frame.
     */
    private int scrollOffsetPx;

    /**
     * Grid cell of the entry hidden after a quick transfer, until hideUntil in wall-clock
     * milliseconds; -1 means no cell.
     */
    private int hideX = -1;
    private int hideY = -1;
    private long hideUntil;
    /**
     * Grid cell of the entry tinted after a refused transfer, until blockedUntil.
     */
    private int blockedX = -1;
    private int blockedY = -1;
    private long blockedUntil;

    private int gridX;
    private int gridY;
    private int leftX;
    private int leftY;
    private int leftWidth;
    private int leftHeight;
    private int cell;
    private int headerHeight;
    private int takeAllHeight;

    /**
     * Marks the grid cells that some entry occupies, indexed [row][column], for up to 18 rows of 8
     * columns; cells outside this range are never marked.
     */
    private final boolean[][] covered = new boolean[18][8];
    /**
     * Hash of the last entry layout the mask was built from; it starts at Integer.MIN_VALUE so
     * that the first rebuild call fills the mask.
     */
    private int coveredKey = Integer.MIN_VALUE;

    private static final int HOVER_TINT = 0x0AFFFFFF;

    /**
     * Stores the layout in screen pixels; it must be called before render or any hit test, because
     * every int field here starts at zero.
     */
    public void setBounds(int leftX, int leftY, int leftWidth, int leftHeight, int gridX, int gridY, int cell,
                          int headerHeight, int takeAllHeight) {
        this.leftX = leftX;
        this.leftY = leftY;
        this.leftWidth = leftWidth;
        this.leftHeight = leftHeight;
        this.gridX = gridX;
        this.gridY = gridY;
        this.cell = cell;
        this.headerHeight = headerHeight;
        this.takeAllHeight = takeAllHeight;
    }

    /**
     * The bag's row count from the synced data, with a floor of one.
     */
    public int rows() {
        return Math.max(1, ClientLootBagData.height);
    }

    /**
     * Rows that fit between the header, the take-all button and a 4px margin; for example (200 -
     * 14 - 16 - 4) / 18 = 9 rows when leftHeight is 200, headerHeight 14, takeAllHeight 16 and
     * cell 18.
     */
    public int viewRows() {
        return Math.max(1, (leftHeight - headerHeight - takeAllHeight - 4) / cell);
    }

    /**
     * Scroll limit in whole rows; for example 12 rows with 9 visible gives 3, and a bag that fits
     * entirely gives 0.
     */
    public float maxScroll() {
        return Math.max(0, rows() - viewRows());
    }

    /**
     * Updates the limit before ticking so a bag that shrinks clamps the scroll; a value of 1.5
     * cells at cell 18 gives an offset of 27px.
     */
    public float tickScroll() {
        scroll.setMax(maxScroll());
        float value = scroll.tick();
        scrollOffsetPx = Math.round(value * cell);
        return value;
    }

    public void scroll(double delta, float step) {
        scroll.wheel(delta, step);
    }

    public int scrollOffsetPx() {
        return scrollOffsetPx;
    }

    public int gridX() {
        return gridX;
    }

    public int gridY() {
        return gridY;
    }

    /**
     * An entry stays hidden only while the timer runs and only at the exact top-left cell that was
     * recorded.
     */
    public boolean isHidden(int x, int y) {
        return System.currentTimeMillis() < hideUntil && x == hideX && y == hideY;
    }

    public void hideUntilSync(int x, int y) {
        hideX = x;
        hideY = y;
        hideUntil = System.currentTimeMillis() + 600L;
    }

    /**
     * Clearing hideUntil makes any pending hide end at once, so a refused entry stays visible
     * while its tint flashes for 80ms.
     */
    public void flashBlocked(int x, int y) {
        hideUntil = 0L;
        blockedX = x;
        blockedY = y;
        blockedUntil = System.currentTimeMillis() + 80L;
    }

    /**
     * Maps screen coordinates to a bag cell, adding the scroll offset to the y value; for example
     * a mouse 40px below gridY with a 27px offset gives (40 + 27) / 18 = row 3.
     */
    @Nullable
    public ClientLootBagData.Entry entryAt(double mouseX, double mouseY) {
        if (mouseX < gridX || mouseY < gridY) {
            return null;
        }
        int view = Math.min(rows(), viewRows());
        // Clicks below the visible rows are rejected, even though rows further down exist after
        // scrolling.
        if (mouseY >= gridY + view * cell) {
            return null;
        }
        int cx = (int) ((mouseX - gridX) / cell);
        int cy = (int) ((mouseY - gridY + scrollOffsetPx) / cell);
        if (cx < 0 || cx >= 8 || cy < 0 || cy >= rows()) {
            return null;
        }
        return ClientLootBagData.entryAt(cx, cy);
    }

    /**
     * Runs on every render, but only rebuilds the mask when the bag entity, the entry count or any
     * entry's position or size has changed.
     */
    public void rebuildCoveredIfNeeded() {
        // change key: bag entity, entry count and each entry's cells
        int key = ClientLootBagData.entityId * 31 + ClientLootBagData.entries.size();
        for (ClientLootBagData.Entry entry : ClientLootBagData.entries) {
            key = (((key * 31 + entry.x) * 31 + entry.y) * 31 + entry.w) * 31 + entry.h;
        }
        if (key == coveredKey) {
            return;
        }
        coveredKey = key;
        for (boolean[] row : covered) {
            Arrays.fill(row, false);
        }
        // Marks every cell inside each entry's w by h rectangle and skips cells that fall outside
        // the mask.
        for (ClientLootBagData.Entry entry : ClientLootBagData.entries) {
            for (int dy = 0; dy < entry.h; dy++) {
                for (int dx = 0; dx < entry.w; dx++) {
                    int yy = entry.y + dy;
                    int xx = entry.x + dx;
                    if (yy >= 0 && yy < covered.length && xx >= 0 && xx < covered[yy].length) {
                        covered[yy][xx] = true;
                    }
                }
            }
        }
    }

    public boolean isOverPanel(double mouseX, double mouseY) {
        return mouseX >= leftX && mouseX < leftX + leftWidth && mouseY >= leftY && mouseY < leftY + leftHeight;
    }

    /**
     * Does nothing until a bag entity is known, which is shown by a negative id.
     */
    public void takeAll(GearCursorState cursor) {
        if (ClientLootBagData.entityId < 0) {
            return;
        }
        // Drops anything held on the cursor before asking the server to move everything, so no
        // copy of a bag item stays on the cursor.
        cursor.heldStack = ItemStack.f_41583_;
        cursor.heldFromBag = false;
        cursor.heldRotated = 0;
        cursor.bagSrcY = -1;
        cursor.bagSrcX = -1;
        ModNetwork.CHANNEL.sendToServer(new TakeAllLootBagPacket(ClientLootBagData.entityId));
        // The packet is sent even for an empty bag, but the sound only plays when there is
        // something to take.
        if (!ClientLootBagData.entries.isEmpty()) {
            InventoryUiSounds.lootTakeAll();
        }
    }

    public boolean isCovered(int x, int y) {
        if (y < 0 || y >= covered.length || x < 0 || x >= covered[y].length) {
            return false;
        }
        return covered[y][x];
    }

    public int takeAllY() {
        return leftY + leftHeight - takeAllHeight;
    }

    public boolean isOverTakeAll(double mouseX, double mouseY) {
        return mouseX >= leftX && mouseX < leftX + leftWidth && mouseY >= takeAllY()
                && mouseY < takeAllY() + takeAllHeight;
    }

    /**
     * Checks handlers in order of priority: the context menu, the take-all button, shift-click
     * quick transfer, right-click cancel or grab, right-click context menu, shift-equip, and then
     * left-click grab or grid drag. The first handler that accepts the click ends the method.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, GearPanelInput input) {
        GearCursorState cursor = input.cursor();
        if (input.contextMenu().mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && isOverTakeAll(mouseX, mouseY)) {
            takeAll(cursor);
            return true;
        }
        ClientLootBagData.Entry entry = entryAt(mouseX, mouseY);
        if (button == 0 && input.shift() && cursor.heldStack.m_41619_() && !input.overToolbar()
                && entry != null) {
            // The quick transfer is only sent when the player's grid reports it can accept the
            // entry's stack without its transport tags; otherwise the entry flashes.
            if (input.data() != null && input.data().getGrid()
                    .canAccept(ItemIdentity.withoutTransportTags(entry.stack))) {
                ModNetwork.CHANNEL.sendToServer(new TakeLootBagItemPacket(ClientLootBagData.entityId, entry.x,
                        entry.y, -1, -1, false, false, input.control()));
                InventoryUiSounds.quickTransfer();
                // With control held the entry is not hidden, so it stays visible until the server
                // sync arrives.
                if (!input.control()) {
                    // hide the entry until the server sync arrives
                    hideUntilSync(entry.x, entry.y);
                }
            } else {
                flashBlocked(entry.x, entry.y);
            }
            return true;
        }
        if (button == 1 && cursor.heldFromBag && !cursor.heldStack.m_41619_()) {
            // right click cancels a grab taken from the bag
            cursor.heldStack = ItemStack.f_41583_;
            cursor.heldFromBag = false;
            cursor.heldRotated = 0;
            cursor.bagSrcY = -1;
            cursor.bagSrcX = -1;
            return true;
        }
        // A right click on an entry with an empty cursor grabs a copy of the entry's stack and
        // records its bag cell, so render can skip drawing it at its source.
        if (button == 1 && entry != null && cursor.heldStack.m_41619_()) {
            cursor.heldStack = entry.stack.m_41777_();
            cursor.heldFromBag = true;
            cursor.heldFromLoc = null;
            cursor.bagSrcX = entry.x;
            cursor.bagSrcY = entry.y;
            cursor.heldRotated = 0;
            // The grab origin is the entry's on-screen top-left corner, with the scroll offset
            // subtracted, measured in the input's cell size.
            input.drag().beginGrab(mouseX, mouseY,
                    gridX + entry.x * input.cell(), gridY + entry.y * input.cell() - scrollOffsetPx,
                    input.cell());
            return true;
        }
        if (button == 1 && entry == null && input.openGridContext(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && entry == null && input.shiftEquip(mouseX, mouseY)) {
            return true;
        }
        // A left click grabs an entry the same way as a right click; on an empty cell it falls
        // back to a grid drag.
        if (button == 0 && cursor.heldStack.m_41619_() && !input.overToolbar()) {
            if (entry != null) {
                cursor.heldStack = entry.stack.m_41777_();
                cursor.heldFromBag = true;
                cursor.heldFromLoc = null;
                cursor.bagSrcX = entry.x;
                cursor.bagSrcY = entry.y;
                cursor.heldRotated = 0;
                input.drag().beginGrab(mouseX, mouseY,
                        gridX + entry.x * input.cell(), gridY + entry.y * input.cell() - scrollOffsetPx,
                        input.cell());
                return true;
            }
            if (input.beginGridDrag(mouseX, mouseY)) {
                return true;
            }
        }
        // Any other click inside the panel is still consumed, so it does not pass through to
        // whatever lies underneath.
        return isOverPanel(mouseX, mouseY);
    }

    public void render(GuiGraphics gfx, Font font, int mouseX, int mouseY, GearCursorState cursor,
            GearPanelRenderBridge renderer) {
        gfx.m_280509_(leftX, leftY, leftX + leftWidth, leftY + headerHeight - 2, 0xFF1D1D1D);
        // A null owner name is treated as empty, which selects the title without an owner.
        String owner = ClientLootBagData.ownerName == null ? "" : ClientLootBagData.ownerName;
        String title = owner.isEmpty()
                ? Component.m_237115_("gui.hdws.bag.title").getString()
                : Component.m_237110_("gui.hdws.bag.title_owner", owner).getString();
        gfx.m_280056_(font, title, leftX + 2, leftY + 4, 0xFFE8E8E8, true);

        // Ticking here means the scroll animation only moves while the panel is being rendered.
        float offCells = tickScroll();
        int offPx = scrollOffsetPx();
        int rows = rows();
        int view = Math.min(rows, viewRows());
        // The first visible row is the scroll value cut down to a whole row; for example 1.5 cells
        // gives row 1.
        int firstRow = (int) offCells;

        FixedScaleScreen.scissor(gfx, gridX, gridY, gridX + 8 * cell, gridY + view * cell);

        // cell under the mouse, only while nothing is held
        int hoverX = -1;
        int hoverY = -1;
        if (cursor.heldStack.m_41619_() && mouseX >= gridX && mouseY >= gridY) {
            int hx = (mouseX - gridX) / cell;
            int hy = (mouseY - gridY + offPx) / cell;
            // Hover only counts on rows that are visible at the moment, so a cell scrolled out of
            // view never lights up.
            if (hx >= 0 && hx < 8 && hy >= firstRow && hy < firstRow + view) {
                hoverX = hx;
                hoverY = hy;
            }
        }

        // one extra row so a partially scrolled row is drawn too
        int maxRow = Math.min(rows, firstRow + view + 1);
        for (int y = firstRow; y < maxRow; y++) {
            int sy = gridY + y * cell - offPx;
            for (int x = 0; x < 8; x++) {
                renderer.drawSlotCell(gfx, gridX + x * cell, sy, cell, cell, x == hoverX && y == hoverY);
            }
        }
        rebuildCoveredIfNeeded();
        // cells not covered by any entry get a lock
        for (int y = firstRow; y < maxRow; y++) {
            int sy = gridY + y * cell - offPx;
            for (int x = 0; x < 8; x++) {
                // The lock pass only draws on rows that the mask can hold, that is rows 0 to 17.
                if (y < covered.length && !isCovered(x, y)) {
                    renderer.drawLock(gfx, gridX + x * cell, sy, cell);
                }
            }
        }

        // skip entries out of view, the one currently grabbed (unless split-dragging) and hidden ones
        ClientLootBagData.Entry hovered =
                cursor.heldStack.m_41619_() ? entryAt(mouseX, mouseY) : null;
        for (ClientLootBagData.Entry e : ClientLootBagData.entries) {
            // An entry is culled when it ends at or above the scroll value or starts at or below
            // the last visible row; with offCells 1.5 an entry at y 0 and h 1 is skipped, while
            // one with h 2 is drawn partly.
            if (e.stack.m_41619_() || e.y + e.h <= offCells || e.y >= offCells + view
                    || cursor.heldFromBag && !cursor.heldStack.m_41619_() && e.x == cursor.bagSrcX
                    && e.y == cursor.bagSrcY && !cursor.splitDrag || isHidden(e.x, e.y)) {
                continue;
            }
            int px = gridX + e.x * cell;
            int py = gridY + e.y * cell - offPx;
            renderer.renderItem(gfx, e.stack, px, py, e.w, e.h, e.rotated ? 1 : 0, cell);
            if (e.x == blockedX && e.y == blockedY && System.currentTimeMillis() < blockedUntil) {
                // The refused tint covers the entry's full w by h cell area for 80ms after
                // flashBlocked.
                gfx.m_280509_(px, py, px + e.w * cell, py + e.h * cell, 0x20CC4444);
            }
            if (hovered == e) {
                // The hover tint is 1px smaller than the entry on the right and bottom edges.
                gfx.m_280509_(px, py, px + e.w * cell - 1, py + e.h * cell - 1, HOVER_TINT);
            }
        }
        gfx.m_280618_();

        int takeY = takeAllY();
        boolean hoverTake = isOverTakeAll(mouseX, mouseY);
        // The take-all button becomes lighter while hovered, and its label is drawn centred on the
        // panel width.
        gfx.m_280509_(leftX, takeY, leftX + leftWidth, takeY + takeAllHeight, hoverTake ? 0xFF3A3A3A : 0xFF232323);
        gfx.m_280637_(leftX, takeY, leftWidth, takeAllHeight, hoverTake ? 0xFF6A6A6A : 0xFF454545);
        String label = Component.m_237115_("gui.hdws.bag.take_all").getString();
        gfx.m_280137_(font, label, leftX + leftWidth / 2, takeY + (takeAllHeight - 9) / 2 + 1,
                hoverTake ? 0xFFFFFFFF : 0xFFDDDDDD);
    }
}
