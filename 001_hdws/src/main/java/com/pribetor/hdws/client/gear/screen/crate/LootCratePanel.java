/*
 * Runs the crate half of the gear screen, showing the entries from the static ClientCrateData as a
 * scrollable grid of cells. The screen calls setBounds before anything else, because a zero cell
 * size would make the integer cell divisions throw. Each render frame calls tickScroll, which
 * refreshes scrollOffsetPx. entryAt, mouseClicked and the drawing code all read that offset, so a
 * click maps to the same row that was last drawn. Clicks either change the shared GearCursorState
 * to pick up or drop a crate item, or send take and deposit packets. While the phase is 0, a
 * searching animation is drawn instead of the grid.
 */
package com.pribetor.hdws.client.gear.screen.crate;

import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.SmoothScroller;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.gear.screen.input.GearPanelInput;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.DepositCrateItemPacket;
import com.pribetor.hdws.gear.network.TakeCrateItemPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class LootCratePanel {
    private static final int HOVER_TINT = 0x0AFFFFFF;
    private static final int DRAG_BLOCK_FILL = 0x20CC4444;

    private final SmoothScroller scroll = new SmoothScroller();

    /**
     * All are pixel values from setBounds, except scrollOffsetPx, which is the current scroll in
     * pixels set by tickScroll.
     */
    private int gridX, gridY, leftHeight, cell, headerHeight, scrollOffsetPx;

    public void setBounds(int gridX, int gridY, int leftHeight, int cell, int headerHeight) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.leftHeight = leftHeight;
        this.cell = cell;
        this.headerHeight = headerHeight;
    }

    /**
     * Never returns less than one row, so an empty crate still lays out and scrolls as one row.
     */
    public int rows() { return Math.max(1, ClientCrateData.height); }

    public int viewRows() {
        // Four pixels of padding are taken off under the header before dividing into whole cells.
        // For example, leftHeight 200, headerHeight 20 and cell 18 give (200-20-4)/18 = 9 rows.
        return Math.max(1, (leftHeight - headerHeight - 4) / cell);
    }

    /**
     * This is in rows: 12 crate rows shown in a 9-row view allow scrolling up to 3.0.
     */
    public float maxScroll() { return Math.max(0, rows() - viewRows()); }

    /** Advances scrolling, updates scrollOffsetPx, returns the current scroll in cells. */
    public float tickScroll() {
        // The limit is set again on every tick, so the scroller follows the crate height when it
        // changes.
        scroll.setMax(maxScroll());
        float s = scroll.tick();
        // A scroll of 1.5 rows with 18-pixel cells gives a 27-pixel offset, which rounds to a
        // whole pixel so the grid does not shimmer.
        scrollOffsetPx = Math.round(s * cell);
        return s;
    }

    public void scroll(double dir, float curScroll) { scroll.wheel(dir, curScroll); }

    public int gridX() { return gridX; }
    public int gridY() { return gridY; }
    public int scrollOffsetPx() { return scrollOffsetPx; }

    /**
     * Turns a mouse position into a crate entry, using the scroll offset from the latest
     * tickScroll.
     */
    public @Nullable ClientCrateData.Entry entryAt(double mouseX, double mouseY) {
        if (mouseX < gridX || mouseY < gridY) return null;
        // Only within the visible region
        int visRows = Math.min(rows(), viewRows());
        // Clicks below the last visible row are rejected, so cells that are scrolled out of view
        // but still under the panel do not respond.
        if (mouseY >= gridY + visRows * cell) return null;
        int x = (int) ((mouseX - gridX) / cell);
        // The scroll offset is added back to get a content row: 10 px into the grid with a 27 px
        // offset gives 37/18, which is row 2.
        int y = (int) ((mouseY - gridY + scrollOffsetPx) / cell);
        if (x < 0 || x >= ClientCrateData.width || y < 0 || y >= rows()) return null;
        return ClientCrateData.entryAt(x, y);
    }

    /**
     * Checks that a w by h block of cells fits inside the crate and overlaps no entry. Edges may
     * touch: an entry at x=2 with w=2 covers columns 2 and 3, so a block starting at cx=4 passes.
     */
    public boolean areaFree(int cx, int cy, int w, int h) {
        if (cx < 0 || cy < 0 || cx + w > ClientCrateData.width || cy + h > rows()) return false;
        for (ClientCrateData.Entry e : ClientCrateData.entries) {
            if (cx < e.x + e.w && cx + w > e.x && cy < e.y + e.h && cy + h > e.y) return false;
        }
        return true;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button, boolean insideLeft, GearPanelInput in) {
        GearCursorState cursor = in.cursor();
        // The context menu goes first, so while it is open it takes the click before anything
        // below it.
        if (in.contextMenu().mouseClicked(mouseX, mouseY, button)) return true;

        boolean busy = ClientCrateData.phase == 1;
        // Outside phase 1, the crate grid does not react. The click goes only to the plain grid
        // handler, or is swallowed when it is inside the panel.
        if (!busy) return insideLeft || in.simpleGridClick(mouseX, mouseY, button);

        ClientCrateData.Entry hit = entryAt(mouseX, mouseY);
        // Shift plus left click with an empty hand moves an item at once: a crate entry is sent to
        // the server, or failing that, the grid stack under the cursor is deposited.
        if (button == 0 && in.shift() && cursor.heldStack.m_41619_() && !in.overToolbar()) {
            if (hit != null && !hit.stack.m_41619_() && ClientCrateData.pos != null) {
                ModNetwork.CHANNEL.sendToServer(new TakeCrateItemPacket(ClientCrateData.pos, hit.x, hit.y, -1, -1, false));
                InventoryUiSounds.quickTransfer();
                return true;
            }
            GridStack sg = in.gridAt(mouseX, mouseY);
            if (sg != null && ClientCrateData.pos != null) {
                ModNetwork.CHANNEL.sendToServer(new DepositCrateItemPacket(ClientCrateData.pos, sg.getX(), sg.getY(), -1, -1, sg.getRotation()));
                // The deposited stack is also registered as pending at its GRID position.
                in.pending().register(MoveGearItemPacket.Location.GRID, sg.getX(), sg.getY(), sg.getRotation(), sg.getStack());
                InventoryUiSounds.quickTransfer();
                return true;
            }
        }

        // Right click cancels a crate drag
        if (button == 1 && cursor.heldFromCrate && !cursor.heldStack.m_41619_()) {
            cursor.heldStack = ItemStack.f_41583_;
            cursor.heldFromCrate = false;
            cursor.heldRotated = 0;
            cursor.crateSrcX = -1;
            cursor.crateSrcY = -1;
            return true;
        }
        // Right click on an empty hand opens the grid context menu
        if (button == 1 && cursor.heldStack.m_41619_()) {
            if (in.openGridContext(mouseX, mouseY)) return true;
        }

        // Left click takes the crate item to hand
        if (button == 0 && cursor.heldStack.m_41619_() && !in.overToolbar()) {
            if (hit != null && !hit.stack.m_41619_() && ClientCrateData.pos != null) {
                cursor.heldStack = hit.stack.m_41777_();
                cursor.heldFromCrate = true;
                cursor.heldFromLoc = null;
                cursor.crateSrcX = hit.x;
                cursor.crateSrcY = hit.y;
                // Masking with 3 keeps the rotation in the range 0 to 3.
                cursor.heldRotated = hit.rot & 3;
                // The grab is anchored at the entry's top-left corner on screen, with the scroll
                // offset removed.
                in.drag().beginGrab(mouseX, mouseY, gridX + hit.x * in.cell(),
                        gridY + hit.y * in.cell() - scrollOffsetPx, in.cell());
                return true;
            }
            if (in.beginGridDrag(mouseX, mouseY)) return true;
        }

        // An unhandled click inside the panel is still reported as used, so it does not fall
        // through.
        return insideLeft;
    }

    /** Renders the whole left panel: header, scrollable grid and items. */
    public void render(GuiGraphics g, Font font, int mouseX, int mouseY, GearCursorState cursor,
                       GearDragController drag, GearPanelRenderBridge renderer,
                       int leftX, int top, int leftWidth, boolean canSettings) {
        g.m_280509_(leftX, top, leftX + leftWidth, top + headerHeight - 2, 0xFF1D1D1D);
        g.m_280056_(font, Component.m_237115_("gui.hdws.crate.title").getString(), leftX + 2, top + 4, 0xFFE8E8E8, true);
        if (canSettings) {
            // The settings button is 52 px wide and sits 4 px from the right edge. Its label is
            // centred at cbx+26, and the vertical offset treats the text as 9 px high.
            int cbx = leftX + leftWidth - 56, cby = top + 1;
            boolean ch = inside(mouseX, mouseY, cbx, cby, 52, headerHeight - 4);
            g.m_280509_(cbx, cby, cbx + 52, cby + headerHeight - 4, ch ? 0xFF3A3A3A : 0xFF232323);
            g.m_280637_(cbx, cby, 52, headerHeight - 4, ch ? 0xFF6A6A6A : 0xFF454545);
            g.m_280137_(font, Component.m_237115_("gui.hdws.crate.settings").getString(), cbx + 26, cby + (headerHeight - 4 - 9) / 2, ch ? 0xFFFFFFFF : 0xFFDDDDDD);
        }
        if (ClientCrateData.phase == 0) {
            renderSearchArea(g, font, renderer);
            return;
        }

        float scroll = tickScroll();
        int scrollPx = scrollOffsetPx();
        int totalRows = rows();
        int visibleRows = Math.min(totalRows, viewRows());
        int startRow = (int) scroll;
        int width = ClientCrateData.width;

        // Clips drawing to the visible rows, so rows that are only partly scrolled in are cut at
        // the grid edges.
        FixedScaleScreen.scissor(g, gridX, gridY, gridX + width * cell, gridY + visibleRows * cell);

        // Slot highlight under hovered cell
        int hoverX = -1, hoverY = -1;
        if (cursor.heldStack.m_41619_()) {
            int mx = (mouseX - gridX) / cell;
            int my = (mouseY - gridY + scrollPx) / cell;
            // The mouseX/mouseY >= grid checks are needed because integer division truncates
            // toward zero: a mouse 5 px left of the grid gives -5/18 = 0, which would otherwise
            // highlight column 0.
            if (mouseX >= gridX && mouseY >= gridY && mx >= 0 && mx < width && my >= startRow && my < startRow + visibleRows) {
                hoverX = mx;
                hoverY = my;
            }
        }
        // One extra row is drawn when the scroll is fractional, so the bottom row that is partly
        // scrolled in is not left blank.
        int endRow = Math.min(totalRows, startRow + visibleRows + 1);
        for (int row = startRow; row < endRow; row++) {
            int sy = gridY + row * cell - scrollPx;
            for (int column = 0; column < width; column++) {
                renderer.drawSlotCell(g, gridX + column * cell, sy, cell, cell, column == hoverX && row == hoverY);
            }
        }

        ClientCrateData.Entry hovered = cursor.heldStack.m_41619_() ? entryAt(mouseX, mouseY) : null;
        for (ClientCrateData.Entry e : ClientCrateData.entries) {
            // Skips entries lying wholly above or below the scrolled window. With scroll 3.0 and 9
            // visible rows, an entry at y=1 with h=2 ends at 3 and is skipped.
            if (e.y + e.h <= scroll || e.y >= scroll + visibleRows) continue;
            // Skip item still being carried from this crate
            if (cursor.heldFromCrate && !cursor.heldStack.m_41619_() && e.x == cursor.crateSrcX && e.y == cursor.crateSrcY) continue;
            int px = gridX + e.x * cell;
            int py = gridY + e.y * cell - scrollPx;
            // An entry with an empty stack has no known item yet and is drawn as an unknown block.
            if (e.stack.m_41619_()) renderUnknown(g, renderer, px, py, e.w, e.h, e.searching);
            else {
                renderer.renderItem(g, e.stack, px, py, e.w, e.h, e.rot, cell);
                if (hovered == e) g.m_280509_(px, py, px + e.w * cell - 1, py + e.h * cell - 1, HOVER_TINT);
            }
        }

        // Ghost preview for a floating grid drag
        if (!cursor.heldStack.m_41619_() && cursor.heldFromLoc == MoveGearItemPacket.Location.GRID && !cursor.heldFromCrate && !cursor.heldFromCreative && !cursor.heldFromBag && !cursor.heldFromTrash && !cursor.heldFromStorage) {
            int w = drag.footprintWidth();
            int h = drag.footprintHeight();
            // The ghost's top-left corner is snapped to the nearest cell: 40 px right of the grid
            // with 18-px cells rounds to column 2.
            int dx = (int) Math.round((cursor.ghostDrawX - gridX) / cell);
            int dy = (int) Math.round((cursor.ghostDrawY - gridY + scrollPx) / cell);
            boolean overlaps = !(dx + w <= 0 || dy + h <= 0 || dx >= width || dy >= totalRows);
            if (overlaps) {
                boolean ok = areaFree(dx, dy, w, h);
                int gx0 = Math.max(0, dx), gy0 = Math.max(0, dy);
                // The highlight is cut to the crate bounds, so a footprint hanging off the grid
                // only tints the cells that lie inside it. It is green when the whole footprint is
                // free.
                int gx1 = Math.min(width, dx + w), gy1 = Math.min(totalRows, dy + h);
                g.m_280509_(gridX + gx0 * cell, gridY + gy0 * cell - scrollPx, gridX + gx1 * cell, gridY + gy1 * cell - scrollPx, ok ? 0x2A00E070 : DRAG_BLOCK_FILL);
            }
        }
        g.m_280618_();
    }

    private void renderSearchArea(GuiGraphics g, Font font, GearPanelRenderBridge renderer) {
        int areaW = CrateConstants.SEARCH_AREA_W * cell, areaH = CrateConstants.SEARCH_AREA_H * cell;
        // The area is 12 px below the grid top, and its size comes from the CrateConstants search
        // dimensions in cells.
        int areaX = gridX, areaY = gridY + 12;
        renderer.renderStripedBackdrop(g, areaX, areaY, areaW, areaH);
        g.m_280637_(areaX - 1, areaY - 1, areaW + 2, areaH + 2, 0xFF3A4450);
        renderer.drawLensOrbit(g, areaX + areaW / 2.0F, areaY + areaH / 2.0F, Math.min(areaW, areaH) / 4, 20);
        g.m_280137_(font, Component.m_237115_("gui.hdws.crate.searching").getString(), areaX + areaW / 2, areaY + areaH + 4, 0xFF8A929A);
    }

    private void renderUnknown(GuiGraphics g, GearPanelRenderBridge renderer, int x, int y, int w, int h, boolean searching) {
        int width = w * cell - 1, height = h * cell - 1;
        g.m_280168_().m_85836_();
        // Pushing the pose up 250 on the z axis puts the unknown block above the slot cells drawn
        // earlier. The pop at the end undoes this.
        g.m_280168_().m_252880_(0.0F, 0.0F, 250.0F);
        renderer.renderStripedBackdrop(g, x, y, width, height);
        g.m_280509_(x + 1, y + 1, x + width, y + height, 0x28000000);
        g.m_280637_(x, y, width, height, searching ? 0xFF4B5660 : 0xFF343A40);
        if (searching) {
            // For a 2x3 entry with 18-px cells, the short side is 36, giving an orbit radius of
            // max(2, 36/14) = 2 and a lens size of min(16, max(2, 36/5)) = 7.
            int shortSide = Math.min(w, h) * cell;
            int orbitRadius = Math.max(2, shortSide / 14);
            int lensSize = Math.min(16, Math.max(2, shortSide / 5));
            renderer.drawLensOrbit(g, x + w * cell / 2.0F, y + h * cell / 2.0F, orbitRadius, lensSize);
        }
        g.m_280168_().m_85849_();
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Edges are half-open: the left and top edges count as inside, the right and bottom edges
        // do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
