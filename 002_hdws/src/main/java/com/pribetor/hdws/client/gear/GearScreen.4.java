package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.PersonalDepositPacket;
import com.pribetor.hdws.gear.network.PersonalTakePacket;
import com.pribetor.hdws.gear.network.SortPersonalStoragePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class GearScreen extends Screen {

    /**
     * Panel height used to hit-test storage clicks and to work out how many trash rows fit.
     */
    private static final int LEFT_PANEL_HEIGHT = 320 + MAIN_H;

    private boolean storageMode = false;
    /**
     * Five rects of {x, y, w, h}: index 0 is the sort button and indexes 1 to 4 map to ViewMode
     * values through b - 1. A width of 0 means the button is not laid out, and clicks skip it.
     */
    private final int[][] storageBtnRects = new int[5][4];
    private final int[] storageThumbRect = new int[4];
    private boolean storageScrollDrag = false;
    /**
     * Distance between the mouse y and the thumb top when a drag starts, so the thumb keeps its
     * grab point instead of jumping to the cursor.
     */
    private int storageScrollGrab = 0;
    private enum ViewMode { ALL, WEAPONS, ARMOR, MISC }
    /**
     * ALL keeps entries at their stored cells, and any other mode repacks the matching entries, as
     * storageFiltered decides.
     */
    private ViewMode storageViewMode = ViewMode.ALL;

    private boolean heldFromStorage = false;
    /**
     * Source tab and cell of a stack picked up from storage; -1 means none, and a right-click
     * cancel resets all three to -1.
     */
    private int storageSrcTab = -1, storageSrcX = -1, storageSrcY = -1;
    private int storageGridY;
    private int storageScroll = 0;
    private boolean storageRenameEdit = false;
    /**
     * Text of the tab name being edited, seeded from the current name when editing starts, with a
     * null name becoming an empty buffer.
     */
    private final StringBuilder storageRenameBuf = new StringBuilder();
    /**
     * Bounds of the rename field; a width of 0 disables clicking it.
     */
    private final int[] storageRenameRect = new int[4];

    private int panelX, panelY;
    private int leftPanelX, leftPanelY;
    private int totalWidth, totalHeight;

    /**
     * When this stack is empty nothing is on the cursor, so render shows hover tooltips instead of
     * a dragged item.
     */
    private ItemStack heldStack = ItemStack.f_41583_;
    private MoveGearItemPacket.Location heldFromLoc;
    private int heldFromX, heldFromY;
    private int heldRotated = 0;

    private boolean zoneMode = false;
    private boolean creativeMode = false;
    private CreativePanel creativePanel;

    private boolean bagMode = false;
    private int bagGridX, bagGridY;

    private boolean trashMode = false;
    private boolean trashConfirmOpen = false;
    /**
     * Number of whole 42-px rows below the 16-px header; integer division drops a partial row.
     */
    private static final int TRASH_VIEW_ROWS = (LEFT_PANEL_HEIGHT - 16) / 42;
    private int trashScroll = 0;
    /**
     * A deleted entry placed in the trash grid, with its cell, its footprint in cells and its
     * rotation.
     */
    private static class TrashVisual {
        final ClientDeletedItemsData.Entry e;
        final int x, y, w, h, rot;
        TrashVisual(ClientDeletedItemsData.Entry e, int x, int y, int w, int h, int rot){
            this.e=e; this.x=x; this.y=y; this.w=w; this.h=h; this.rot=rot;
        }
    }
    private final List<TrashVisual> trashLayout = new ArrayList<>();

    private boolean isDraggingItem = false;
    private MoveGearItemPacket.Location originalLoc;
    /**
     * Where a drag from the grid began, recorded when a left press picks up a grid stack.
     */
    private int originalX, originalY;
    private int originalRotated = 0;

    private boolean isContextMenuOpen = false;
    private int contextMenuX, contextMenuY;
    private ItemStack contextTargetStack = null;
    /**
     * Menu row under the mouse press, or -1; a row looks pressed only while it is also the hovered
     * row.
     */
    private int contextMenuPressedRow = -1;

    private boolean isSplitSliderOpen = false;
    private int splitCount = 1;
    /**
     * Upper bound for splitCount, which starts at 1; the slider maps this range onto a 96-px
     * track.
     */
    private int maxSplitCount = 1;

    /**
     * Starts at Integer.MIN_VALUE so the first render rebuilds the layout unless the computed
     * fingerprint happens to equal it.
     */
    private int uiFingerprint = Integer.MIN_VALUE;

    /**
     * An entry together with the cell it is drawn at, which differs from the entry's own x and y
     * in a filtered view.
     */
    private static class StorageVisual {
        final ClientPersonalStorageData.Entry e;
        final int vx, vy;
        StorageVisual(ClientPersonalStorageData.Entry e, int vx, int vy){ this.e=e; this.vx=vx; this.vy=vy; }
    }
    private final List<StorageVisual> storageVisual = new ArrayList<>();
    /**
     * Cells claimed during the storage layout, cleared at the start of each rebuild.
     */
    private final boolean[][] storageCovered = new boolean[80][8];
    private int storageFingerprint = Integer.MIN_VALUE;

    /**
     * Handlers run in a fixed order: split slider, context menu, rename field, toolbar buttons,
     * tabs, scrollbar, m_96638_ quick take and deposit, right-button cancel, pick-up and context
     * menu, then a left press that starts a drag. A click that no handler takes is consumed only
     * if it lands on the 360-px storage panel.
     */
    private boolean storageMouseClicked(double mouseX, double mouseY, int button) {

        if (handleSplitSliderClick(mouseX, mouseY, button)) return true;

        if (handleContextMenuClick(mouseX, mouseY, button)) return true;

        // The first click on the rename field starts editing and seeds the buffer, and later
        // clicks inside it only keep editing.
        if (button == 0 && storageRenameRect[2] > 0
                && isHovered((int) mouseX, (int) mouseY,
                storageRenameRect[0], storageRenameRect[1], storageRenameRect[2], storageRenameRect[3])) {
            if (!storageRenameEdit) {
                storageRenameEdit = true;
                String cur = ClientPersonalStorageData.getTabName(ClientPersonalStorageData.activeTab());
                storageRenameBuf.setLength(0);
                storageRenameBuf.append(cur == null ? "" : cur);
            }
            return true;
        }
        // While editing, any other click is swallowed, and a left click commits the name first.
        if (storageRenameEdit) {
            if (button == 0) commitStorageRename();
            return true;
        }

        int active = ClientPersonalStorageData.activeTab();

        if (button == 0) {
            for (int b = 0; b < storageBtnRects.length; b++) {
                int[] r = storageBtnRects[b];
                if (r[2] > 0 && isHovered((int) mouseX, (int) mouseY, r[0], r[1], r[2], r[3])) {
                    // Button 0 asks the server to sort the active tab; buttons 1 to 4 select ALL,
                    // WEAPONS, ARMOR or MISC.
                    if (b == 0) {
                        ModNetwork.CHANNEL.sendToServer(
                                new SortPersonalStoragePacket(ClientPersonalStorageData.key(), active));
                    } else {
                        storageViewMode = ViewMode.values()[b - 1];
                    }
                    return true;
                }
            }
        }

        if (button == 0) {
            int tabs = ClientPersonalStorageData.tabs();
            // The 356-px strip is shared between tabs with a minimum of 10 px each, for example 4
            // tabs give 89 px and 50 tabs give 10. The inner max avoids division by zero.
            int tw = Math.max(10, 356 / Math.max(1, tabs));
            int ty0 = leftPanelY + 16;
            // The tab strip is 14 px tall, starting 16 px below the panel top.
            if (mouseY >= ty0 && mouseY < ty0 + 16 - 2
                    && mouseX >= leftPanelX + 2 && mouseX < leftPanelX + 2 + tabs * tw) {
                // Example: with tw = 89, a click 200 px right of leftPanelX + 2 gives idx 2.
                int idx = (int) ((mouseX - leftPanelX - 2.0) / tw);
                if (idx >= 0 && idx < tabs) {
                    if (storageRenameEdit) commitStorageRename();
                    ClientPersonalStorageData.setActiveTab(idx);
                    // A new tab starts scrolled to the top.
                    storageScroll = 0;
                    return true;
                }
            }
        }

        // The thumb's hit zone starts 2 px left of its x, reaches 6 px right of it and covers the
        // full grid height, not just the thumb.
        if (button == 0 && storageThumbRect[2] > 0
                && mouseX >= storageThumbRect[0] - 2 && mouseX <= storageThumbRect[0] + 6
                && mouseY >= storageGridY && mouseY < storageGridY + storageGridH()) {
            storageScrollDrag = true;
            storageScrollGrab = (int) mouseY - storageThumbRect[1];
            return true;
        }

        isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT);

        ClientPersonalStorageData.Entry se = storageEntryAt(mouseX, mouseY);

        // The m_96638_ check plus a left click on an entry, with nothing held, sends a take with
        // -1 placeholders and removes the entry locally at once, so it disappears before the
        // server answers.
        if (button == 0 && m_96638_() && se != null && heldStack.m_41619_()) {
            ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                    ClientPersonalStorageData.key(), se.tab, se.x, se.y, -1, -1, -1, false));
            ClientPersonalStorageData.applyLocalRemove(se.tab, se.x, se.y);
            return true;
        }

        // The same check over a grid stack deposits it in the first free storage spot, given as
        // {tab, x, y, rotated flag}. The click is consumed even when no spot is found.
        if (button == 0 && m_96638_() && heldStack.m_41619_() && se == null && !isOverToolbar(mouseX, mouseY)) {
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null) {
                int[] spot = findFreeSpotFrom(active, s.getStack());
                if (spot != null) {
                    ModNetwork.CHANNEL.sendToServer(new PersonalDepositPacket(
                            ClientPersonalStorageData.key(), spot[0], spot[1],
                            spot[2], spot[3] != 0, MoveGearItemPacket.Location.GRID.name(), s.getX(), s.getY()));
                    ClientPersonalStorageData.applyLocalAdd(spot[0], spot[1], spot[2], spot[3] != 0,
                            s.getStack().m_41777_());
                    registerPendingMove(MoveGearItemPacket.Location.GRID, s.getX(), s.getY(), s.getRotation(), s.getStack());
                }
                return true;
            }
        }

        // A right click while holding a storage copy drops the copy; no packet is sent because the
        // entry was never removed.
        if (button == 1 && heldFromStorage && !heldStack.m_41619_()) {
            heldStack = ItemStack.f_41583_; heldFromStorage = false; heldRotated = 0; storageSrcY = -1; storageSrcX = -1; storageSrcTab = -1;
            return true;
        }

        // A right click picks up a copy of the entry without setting isDraggingItem.
        if (button == 1 && se != null && heldStack.m_41619_()) {
            heldStack = se.stack.m_41777_();
            heldFromStorage = true; heldFromLoc = null;
            storageSrcTab = se.tab; storageSrcX = se.x; storageSrcY = se.y;
            heldRotated = se.rot;
            return true;
        }

        if (button == 1 && heldStack.m_41619_() && se == null && !isOverToolbar(mouseX, mouseY)) {
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null && !s.getStack().m_41619_()) {
                openContextMenuForGridStack(s);
                return true;
            }
        }

        // A left press with nothing held starts a drag from a storage entry first, otherwise from
        // the grid stack, recording the original spot.
        if (button == 0 && heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)) {

            if (se != null) {
                heldStack = se.stack.m_41777_();
                heldFromStorage = true; heldFromLoc = null;
                storageSrcTab = se.tab; storageSrcX = se.x; storageSrcY = se.y;
                heldRotated = se.rot;
                isDraggingItem = true;
                return true;
            }

            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null) {
                originalLoc = MoveGearItemPacket.Location.GRID;
                originalX = s.getX(); originalY = s.getY();
                originalRotated = s.getRotation();

                heldStack = s.getStack().m_41777_();
                heldFromLoc = MoveGearItemPacket.Location.GRID;
                heldFromX = s.getX(); heldFromY = s.getY();
                heldRotated = s.getRotation();

                isDraggingItem = true;
                return true;
            }
        }

        // Clicks anywhere over the storage panel are consumed.
        return isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT);
    }

    private boolean storageFiltered() {
        return storageViewMode != ViewMode.ALL;
    }

    /**
     * Mixes the active tab, the view mode, the total entry count and, for the active tab's
     * entries, position, rotation, count, item and tag hashes. The layout is rebuilt only when
     * this value changes.
     */
    private int computeStorageFingerprint() {
        int active = ClientPersonalStorageData.activeTab();
        int h = active * 31 + storageViewMode.ordinal() + ClientPersonalStorageData.items.size() * 7;
        for (ClientPersonalStorageData.Entry e : ClientPersonalStorageData.items) {
            if (e.tab != active) continue;
            h = h * 31 + e.x;
            h = h * 31 + e.y;
            h = h * 31 + e.rot;
            h = h * 31 + e.stack.m_41613_();
            h = h * 31 + e.stack.m_41720_().hashCode();
            CompoundTag t = e.stack.m_41783_();
            h = h * 31 + (t != null ? t.hashCode() : 0);
        }
        return h;
    }

    /**
     * Unfiltered views keep each entry at its own cell. Filtered views sort entries by y then x
     * and place each at the first free cell scanning top to bottom and left to right; an entry
     * that fits nowhere is not shown. Example: 1x1 matches at (5,3) and (2,0) land at (0,0) and
     * (1,0).
     */
    private void rebuildStorageVisualIfNeeded() {
        int fp = computeStorageFingerprint();
        if (fp == storageFingerprint) return;
        storageFingerprint = fp;
        storageVisual.clear();
        for (boolean[] row : storageCovered) Arrays.fill(row, false);

        int active = ClientPersonalStorageData.activeTab();
        List<ClientPersonalStorageData.Entry> list = new ArrayList<>();
        for (ClientPersonalStorageData.Entry e : ClientPersonalStorageData.items) {
            // Empty stacks and entries that do not match the view are left out of the layout.
            if (e.tab != active || e.stack.m_41619_() || !storageMatchesView(e.stack)) continue;
            list.add(e);
        }

        if (!storageFiltered()) {
            for (ClientPersonalStorageData.Entry e : list) {
                storageVisual.add(new StorageVisual(e, e.x, e.y));
                occupy(storageCovered, e.x, e.y, storageEntryW(e), storageEntryH(e));
            }
            return;
        }

        // Filtered view: pack matching entries into the first free spots, top-left first.
        list.sort(Comparator.<ClientPersonalStorageData.Entry>comparingInt(
                e1 -> e1.y).thenComparingInt(e1 -> e1.x));
        outer:
        for (ClientPersonalStorageData.Entry e : list) {
            int w = storageEntryW(e), h = storageEntryH(e);
            for (int cy = 0; cy <= ClientPersonalStorageData.rows() - h; cy++) {
                for (int cx = 0; cx <= ClientPersonalStorageData.cols() - w; cx++) {
                    if (areaFree(storageCovered, cx, cy, w, h)) {
                        occupy(storageCovered, cx, cy, w, h);
                        storageVisual.add(new StorageVisual(e, cx, cy));
                        continue outer;
                    }
                }
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {

        // Gun3DRenderer.beginFrame runs once per frame, before any panel draws.
        this.m_280273_(gfx); Gun3DRenderer.beginFrame();

        int fp = computeGridFingerprint();
        if (fp != uiFingerprint) {
            uiFingerprint = fp;
            rebuildVisualLayout();
            rebuildToolbar();

            // The held stack is resynced only after the layout is rebuilt, so it follows the new
            // grid contents.
            syncHeldStackFromSource();
        }

        gfx.m_280509_(panelX, panelY, panelX + totalWidth, panelY + totalHeight, 0xF0141414);
        gfx.m_280637_(panelX, panelY, totalWidth, totalHeight, 0xFF3A3A3A);

        // Divider x is an 8-px margin plus the 360-px left panel plus a 5-px gap.
        int dividerX = panelX + 8 + 360 + 5;
        int dividerYStart = panelY + 8;
        // The divider stops above the bottom bar, leaving 8 + 2 + 20 px.
        int dividerYEnd = panelY + totalHeight - 8 - 2 - 20;
        gfx.m_280509_(dividerX, dividerYStart, dividerX + 1, dividerYEnd, 0xFF2A2A2A);

        if (creativeMode && creativePanel != null) {
            // Creative tooltips are hidden while an item is held.
            creativePanel.setSuppressTooltip(!heldStack.m_41619_());
            creativePanel.render(gfx, mouseX, mouseY, partialTick);
        } else if (zoneMode) {
            renderZonePanel(gfx, mouseX, mouseY);
        } else if (trashMode) {
            renderTrashPanel(gfx, mouseX, mouseY);
        } else if (bagMode) {
            renderBagPanel(gfx, mouseX, mouseY);
        } else if (storageMode) {
            renderStoragePanel(gfx, mouseX, mouseY);
        } else {

            renderGearSlots(gfx, mouseX, mouseY);
            renderPreviewAndStats(gfx, mouseX, mouseY, partialTick);
        }
        renderGrid(gfx, mouseX, mouseY);

        renderToolbar(gfx, mouseX, mouseY);
        renderBottomBar(gfx);

        PoseStack pose = gfx.m_280168_();

        if (isContextMenuOpen && contextTargetStack != null) {
            pose.m_85836_();
            // The pose is raised by 500 on z so the menu draws over items, and the pop restores it
            // afterwards.
            pose.m_252880_(0, 0, 500);

            int mX = contextMenuX;
            int mY = contextMenuY;
            int rows = ctxRows();
            int mHeight = ctxMenuHeight();

            gfx.m_280509_(mX, mY, mX + 95, mY + mHeight, 0xF01E1E1E);
            gfx.m_280637_(mX, mY, 95, mHeight, 0xFF555555);

            int hoverRow = ctxRowAt(mouseX, mouseY);
            for (int row = 0; row < rows; row++) {
                boolean enabled = ctxRowEnabled(row);
                boolean hov = enabled && row == hoverRow;
                boolean pressed = hov && row == contextMenuPressedRow;
                boolean del = (row == ctxDeleteRow());
                int bx = ctxBtnX(), by = ctxBtnY(row), bw = ctxBtnW();
                // Pressed beats hovered beats idle; disabled rows never count as hovered.
                int bg = pressed ? 0xFF4E4E4E : (hov ? 0xFF3A3A3A : 0xFF262626);
                int border = pressed ? 0xFF9A9A9A : (hov ? 0xFF7A7A7A : 0xFF454545);
                gfx.m_280509_(bx, by, bx + bw, by + 15, bg);
                gfx.m_280637_(bx, by, bw, 15, border);
                // Centres text in a 15-px row, for example a font height of 9 gives (15 - 9) / 2 +
                // 1 = 4, and a pressed row moves down 1 more.
                int ty = by + (15 - f_96547_.f_92714_) / 2 + 1;
                if (pressed) ty += 1;
                int textCol = !enabled ? 0xFF666666
                        : pressed ? (del ? 0xFFFF9E9E : 0xFFFFE9A0)
                        : (hov ? (del ? 0xFFFF6B6B : 0xFFFFFFFF) : (del ? 0xFFD96A6A : 0xFFDDDDDD));
                gfx.m_280056_(f_96547_, ctxRowLabel(row), bx + 5, ty, textCol, false);
            }

            pose.m_85849_();
        }

        if (isSplitSliderOpen && contextTargetStack != null) {
            pose.m_85836_();
            pose.m_252880_(0, 0, 500);

            int sX = contextMenuX;
            int sY = contextMenuY;
            int boxWidth = 140;
            int boxHeight = 45;

            gfx.m_280509_(sX, sY, sX + boxWidth, sY + boxHeight, 0xF01E1E1E);
            gfx.m_280637_(sX, sY, boxWidth, boxHeight, 0xFF555555);

            gfx.m_280056_(f_96547_, tr("gui.hdws.split.count", splitCount, maxSplitCount), sX + 8, sY + 6, 0xFFFFFFFF, false);

            int startX = sX + 8;
            int startY = sY + 26;
            gfx.m_280509_(startX, startY, startX + 96, startY + 4, 0xFF444444);

            int sliderTrackWidth = 96;
            // Example: a split of 3 of 5 gives 2 / 4 = 0.5, putting the handle 48 px along. A max
            // of 1 gives 0, which avoids division by zero.
            double progress = (maxSplitCount > 1) ? (double)(splitCount - 1) / (double)(maxSplitCount - 1) : 0.0;
            int handleX = startX + (int)(progress * sliderTrackWidth);
            gfx.m_280509_(handleX - 3, startY - 6, handleX + 3, startY + 10, 0xFF00AAFF);

            // A 20-px confirm button sits to the right of the track.
            int btnX = sX + 112; int btnY = sY + 16; int btnSize = 20;
            gfx.m_280509_(btnX, btnY, btnX + btnSize, btnY + btnSize, 0xFF333333);
            gfx.m_280637_(btnX, btnY, btnSize, btnSize, 0xFF666666);
            gfx.m_280056_(f_96547_, "✔", btnX + 6, btnY + 6, 0xFF55FF55, false);

            pose.m_85849_();
        }

        if (trashConfirmOpen) {
            renderTrashConfirm(gfx, mouseX, mouseY);
        }

        // Widgets draw before the cursor item, so the held stack stays on top.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);

        if (!heldStack.m_41619_()) {
            int w = footprintWidth();
            int h = footprintHeight();
            // Centres the footprint on the cursor, for example a 2x1 item is offset by 42 and 21
            // px.
            renderCellItem(gfx, heldStack, mouseX - (w * 42) / 2, mouseY - (h * 42) / 2, w, h, heldRotated, false);
        } else {

            renderHoverTooltip(gfx, mouseX, mouseY);
        }
    }

    /**
     * Draws the header, refreshes the layout, clamps the scroll, then draws the visible rows in
     * passes: cell backgrounds with hover highlight, borders, locks, items with timers, and
     * finally a scrollbar when needed.
     */
    private void renderTrashPanel(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280509_(leftPanelX, leftPanelY, leftPanelX + 360, leftPanelY + 16 - 2, 0xFF1D1D1D);
        gfx.m_280056_(f_96547_, tr("gui.hdws.trash.title"), leftPanelX + 2, leftPanelY + 4, 0xFFE8E8E8, true);

        rebuildTrashLayoutIfNeeded();
        // Clamps the scroll in case the content shrank since the last frame.
        trashScroll = Math.min(trashScroll, trashMaxScroll());
        // Hover highlight applies only when nothing is held.
        TrashVisual hov = heldStack.m_41619_() ? trashVisualAt(mouseX, mouseY) : null;

        // The area is 8 cells of 42 px, 336 px wide, covering the visible rows; the m_280618_ call
        // after the items ends it.
        gfx.m_280588_(bagGridX, bagGridY, bagGridX + 336, bagGridY + TRASH_VIEW_ROWS * 42);

        for (int cy = trashScroll; cy < trashScroll + TRASH_VIEW_ROWS; cy++) {
            int sy = bagGridY + (cy - trashScroll) * 42;
            for (int cx = 0; cx < 8; cx++) {
                int x = bagGridX + cx * 42;
                boolean cellHover = hov != null && cx >= hov.x && cx < hov.x + hov.w && cy >= hov.y && cy < hov.y + hov.h;
                gfx.m_280509_(x, sy, x + 42 - 1, sy + 42 - 1,
                        cellHover ? 0xFF3A3A3A : 0xFF262626);
            }
        }
        for (int cy = trashScroll; cy < trashScroll + TRASH_VIEW_ROWS; cy++) {
            int sy = bagGridY + (cy - trashScroll) * 42;
            for (int cx = 0; cx < 8; cx++) gfx.m_280637_(bagGridX + cx * 42, sy, 41, 41, 0xFF454545);
        }

        // Cells not covered by any deleted item are drawn locked.
        for (int cy = trashScroll; cy < trashScroll + TRASH_VIEW_ROWS; cy++) {
            int sy = bagGridY + (cy - trashScroll) * 42;
            for (int cx = 0; cx < 8; cx++) {
                boolean covered = false;
                // Linear scan of every trash entry for each visible cell.
                for (TrashVisual tv : trashLayout) {
                    if (cx >= tv.x && cx < tv.x + tv.w && cy >= tv.y && cy < tv.y + tv.h) { covered = true; break; }
                }
                if (!covered) drawLock(gfx, bagGridX + cx * 42, sy);
            }
        }

        for (TrashVisual tv : trashLayout) {
            // Skips entries wholly above or below the visible rows; partly visible ones are still
            // drawn.
            if (tv.y + tv.h <= trashScroll || tv.y >= trashScroll + TRASH_VIEW_ROWS) continue;
            int px = bagGridX + tv.x * 42;
            int py = bagGridY + (tv.y - trashScroll) * 42;
            renderCellItem(gfx, tv.e.stack, px, py, tv.w, tv.h, tv.rot);
            // Remaining time as m:ss, for example 125 seconds gives "2:05".
            String t = (tv.e.secondsLeft / 60) + ":" + String.format("%02d", tv.e.secondsLeft % 60);
            gfx.m_280056_(f_96547_, t, px + 2, py + tv.h * 42 - 11, 0xFF9A9A9A, true);
        }

        gfx.m_280618_();

        if (trashMaxScroll() > 0) {
            int trackX = bagGridX + 336 + 3;
            int trackY = bagGridY, trackH = TRASH_VIEW_ROWS * 42;
            gfx.m_280509_(trackX, trackY, trackX + 4, trackY + trackH, 0xFF1E1E1E);
            // The thumb's share of the track equals the share of rows visible, with a 14-px
            // minimum. Example: 7 of 14 rows on a 294-px track gives 147 px, and scroll 3 of 7
            // puts its top 63 px down.
            float frac = (float) TRASH_VIEW_ROWS / trashContentRows();
            int thumbH = Math.max(14, (int)(trackH * frac));
            int thumbY = trackY + (int)((trackH - thumbH) * ((float) trashScroll / trashMaxScroll()));
            gfx.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xFF6A6A6A);
        }
    }

}
