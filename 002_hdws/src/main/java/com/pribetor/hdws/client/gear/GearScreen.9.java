package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.client.zone.ZonePanelRenderer;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.PersonalDepositPacket;
import com.pribetor.hdws.gear.network.PersonalTakePacket;
import com.pribetor.hdws.gear.network.RestoreDeletedItemPacket;
import com.pribetor.hdws.gear.network.TakeLootBagItemPacket;
import com.pribetor.hdws.network.CreativeGivePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GearScreen extends Screen {

    /** Total left panel height: header area + body */
    private static final int LEFT_PANEL_HEIGHT = 320 + MAIN_H;

    private boolean storageMode = false;

    /** dragging the storage grid's scrollbar knob */
    private boolean storageScrollDrag = false;

    /** item dragged OUT of a storage cell */
    private boolean heldFromStorage = false;
    /**
     * -1 means no storage source.
     */
    private int storageSrcTab = -1, storageSrcX = -1, storageSrcY = -1;
    /** storage grid scroll (rows) */
    private int storageScroll = 0;
    /** inline rename edit state */
    private boolean storageRenameEdit = false;
    private final StringBuilder storageRenameBuf = new StringBuilder();

    private int leftPanelX;
    private int leftPanelY;

    private ItemStack heldStack = ItemStack.f_41583_;

    private MoveGearItemPacket.Location heldFromLoc;
    private int heldFromX, heldFromY;
    /**
     * Only the parity of heldRotated is sent to the storage and bag packets; an odd value means
     * rotated.
     */
    private int heldRotated = 0;

    private boolean zoneMode = false;

    private boolean creativeMode = false;
    private CreativePanel creativePanel;
    /** Current item was picked from the creative panel, NOT a real inventory move.
     * On release we send CreativeGivePacket instead of MoveGearItemPacket. */
    private boolean heldFromCreative = false;

    // Loot bag popup
    private boolean bagMode = false;

    /** item dragged OUT of the loot bag */
    private boolean heldFromBag = false;
    private int bagSrcX = -1, bagSrcY = -1;
    /** the bag cell we just took from, kept HIDDEN for a short while so the item
     * doesn't flash back into it before the server's sync arrives */
    private int bagHideX = -1, bagHideY = -1;
    /**
     * This is a wall-clock time in ms, compared against System.currentTimeMillis().
     */
    private long bagHideUntil = 0;

    // Deleted-items ("Trash") popup
    private boolean trashMode = false;
    /** item dragged OUT of a trash cell (= restore attempt, confirm dialog on drop) */
    private boolean heldFromTrash = false;
    private long trashSrcId = -1;
    /** pending restore-confirm state, chosen anchor is the drop cell */
    private boolean trashConfirmOpen = false;
    private long trashConfirmId = -1;
    private int trashConfirmTx = -1, trashConfirmTy = -1, trashConfirmRot = 0;
    /** trash list scroll (rows) */
    private int trashScroll = 0;

    /** cache of where each trash entry is drawn */
    private static class TrashVisual {
        final ClientDeletedItemsData.Entry e;
        final int x, y, w, h, rot;
        TrashVisual(ClientDeletedItemsData.Entry e, int x, int y, int w, int h, int rot) {
            this.e = e; this.x = x; this.y = y; this.w = w; this.h = h; this.rot = rot;
        }
    }
    /**
     * The trash confirm dialog looks up the item's name here by entry id.
     */
    private final List<TrashVisual> trashLayout = new ArrayList<>();

    private int bagScroll = 0; /* in rows from top */

    private boolean draggingPreview = false;
    private boolean isDraggingItem = false;
    private int originalRotated = 0;
    private boolean isContextMenuOpen = false;
    private int contextMenuPressedRow = -1; // pressed row awaiting release; -1 = none
    private boolean isDraggingSplitSlider = false;

    /**
     * This is read on a grid drop to decide whether the source is suppressed while the move is
     * pending.
     */
    private boolean lastDragCanPlace = false;

    private enum SideTab { PERSON, EFFECTS }
    private SideTab sideTab = SideTab.PERSON;
    private int effectsScroll = 0;

    private static record SlotBounds(int x, int y, int w, int h) {}

    /**
     * Order matters here. The context menu, the creative panel and the zone panel see each release
     * before any held item is dropped. Each source-specific drop (creative, trash, bag, storage,
     * deposit) is tested before the generic move, which would otherwise send a MoveGearItemPacket
     * for an item that isn't in the gear inventory. Every handled left release ends by clearing
     * the held stack and its rotation.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (storageScrollDrag) { storageScrollDrag = false; return true; }

        // Context menu intercept
        if (isContextMenuOpen && button == 0) {
            // The action runs only when press and release land on the same enabled row. Any other
            // left release closes the menu and is swallowed.
            if (contextMenuPressedRow != -1) {
                int row = ctxRowAt(mouseX, mouseY);
                boolean fire = row == contextMenuPressedRow && ctxRowEnabled(row);
                contextMenuPressedRow = -1;
                if (fire) { runContextAction(row); return true; }
            }
            closeContextMenu(); // released elsewhere — close the menu
            return true;
        }

        // The creative list owns the press — its drags extend past the panel edge,
        // so every release has to reach it, not just the ones inside.
        if (creativeMode && creativePanel != null) {
            // This does not return, so a held item can still be dropped by the same release.
            creativePanel.mouseReleased(mouseX, mouseY, button);
        }
        if (zoneMode && ZonePanelRenderer.mouseReleased(mouseX, mouseY, button)) return true;

        if (isDraggingSplitSlider) { isDraggingSplitSlider = false; return true; }
        if (draggingPreview) { draggingPreview = false; return true; }

        // Creative pick dropped on a grid cell -> give it there; otherwise just reset.
        if (button == 0 && heldFromCreative && !heldStack.m_41619_()) {
            // In a filtered view, or over the toolbar, no give is sent, but the pick is still
            // discarded.
            if (!isFiltered() && !isOverToolbar(mouseX, mouseY)) {
                int w = footprintWidth();
                int h = footprintHeight();
                int[] cell = getAdjustedGridCell((int) mouseX, (int) mouseY, w, h);
                if (cell != null)
                    ModNetwork.CHANNEL.sendToServer(new CreativeGivePacket(
                            cell[0], cell[1], heldRotated, heldStack.m_41777_()));
            }
            heldStack = ItemStack.f_41583_; heldRotated = 0; heldFromCreative = false;
            return true;
        }
        if (button == 0 && heldFromTrash && !heldStack.m_41619_()) {
            isDraggingItem = false;
            // dropped on a grid cell -> ask to confirm the restore
            if (!isOverToolbar(mouseX, mouseY)) {
                int w = footprintWidth(); int h = footprintHeight();
                int[] cell = getAdjustedGridCell((int) mouseX, (int) mouseY, w, h);
                // Nothing is sent yet. The dialog keeps the drop cell and rotation, and only its
                // Restore button sends the packet.
                if (cell != null) openTrashConfirm(trashSrcId, cell[0], cell[1], heldRotated);
            }
            heldStack = ItemStack.f_41583_; heldRotated = 0;
            heldFromTrash = false; trashSrcId = -1;
            return true;
        }
        if (button == 0 && heldFromBag && !heldStack.m_41619_()) {
            isDraggingItem = false;
            // A release anywhere over the left panel counts as back over the bag, so no take is
            // sent.
            boolean overBag = isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT);
            if (!overBag && !isOverToolbar(mouseX, mouseY) && ClientLootBagData.entityId >= 0) {
                int w = footprintWidth(); int h = footprintHeight();
                int[] cell = getAdjustedGridCell((int) mouseX, (int) mouseY, w, h);
                if (cell != null) {
                    ModNetwork.CHANNEL.sendToServer(new TakeLootBagItemPacket(
                            ClientLootBagData.entityId, bagSrcX, bagSrcY,
                            cell[0], cell[1], heldRotated % 2 != 0));
                    // hide the old bag cell until the server's sync confirms the take
                    bagHideX = bagSrcX; bagHideY = bagSrcY;
                    // 600 ms, the same as the pending-move TTL; after that the cell shows whatever
                    // the last sync holds.
                    bagHideUntil = System.currentTimeMillis() + 600;
                }
            }
            heldStack = ItemStack.f_41583_; heldRotated = 0;
            heldFromBag = false; bagSrcY = -1; bagSrcX = -1;
            return true;
        }
        if (button == 0 && heldFromStorage && !heldStack.m_41619_()) {
            isDraggingItem = false;
            int unlockedNow = ClientPersonalStorageData.unlocked();
            int activeNow = ClientPersonalStorageData.activeTab();
            boolean overLeft = isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT);
            if (overLeft && !isOverToolbar(mouseX, mouseY)) {
                // A tab index at or above the unlocked count is not a storage tab.
                if (activeNow >= unlockedNow) {
                    // active tab isn't an unlocked storage tab = just switch back to the source tab
                    ClientPersonalStorageData.setActiveTab(storageSrcTab);
                } else if (!storageFiltered()) {
                    int w = footprintWidth(); int h = footprintHeight();
                    int[] c = getAdjustedStorageCell(mouseX, mouseY, w, h);
                    if (c != null) {
                        // server re-validates anyway — don't even send a colliding move
                        ClientPersonalStorageData.Entry src =
                                ClientPersonalStorageData.entryAt(storageSrcTab, storageSrcX, storageSrcY);
                        // The deposit branch below passes null here, since its item has no storage
                        // entry yet.
                        if (storageAreaFree(activeNow, c[0], c[1], w, h, src)) {
                            ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                                    ClientPersonalStorageData.key(), storageSrcTab, storageSrcX, storageSrcY,
                                    activeNow, c[0], c[1], heldRotated % 2 != 0));
                            // The local move is applied right after sending so the grid updates
                            // before the server's sync.
                            ClientPersonalStorageData.applyLocalMove(storageSrcTab, storageSrcX, storageSrcY,
                                    activeNow, c[0], c[1], heldRotated % 2 != 0);
                        }
                    }
                }
            } else if (!overLeft && !isOverToolbar(mouseX, mouseY)) {
                // dropped outside the panel = take out to that grid cell
                int w = footprintWidth(); int h = footprintHeight();
                int[] cell = getAdjustedGridCell((int) mouseX, (int) mouseY, w, h);
                if (cell != null) {
                    // The target tab is -1 because the target is a gear grid cell, not a storage
                    // tab.
                    ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                            ClientPersonalStorageData.key(), storageSrcTab, storageSrcX, storageSrcY,
                            -1, cell[0], cell[1], heldRotated % 2 != 0));
                    ClientPersonalStorageData.applyLocalRemove(storageSrcTab, storageSrcX, storageSrcY);
                }
            }
            heldStack = ItemStack.f_41583_; heldRotated = 0;
            heldFromStorage = false; storageSrcY = -1; storageSrcX = -1; storageSrcTab = -1;
            return true;
        }
        // Only plain gear-inventory drags get here. heldFromLoc must be set because the deposit
        // packet names the source slot.
        if (button == 0 && storageMode && isDraggingItem && !heldStack.m_41619_() && !heldFromStorage && !heldFromCreative && !heldFromBag && !heldFromTrash && heldFromLoc != null) {
            // left-click drop onto the PERSONAL STORAGE grid -> deposit
            if (isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT)) {
                isDraggingItem = false;
                // In a filtered storage view the held copy is dropped locally and no pending move
                // is registered, so the source stays shown.
                if (storageFiltered()) { heldStack = ItemStack.f_41583_; heldRotated = 0; return true; }
                int[] spot = null;
                int activeNow = ClientPersonalStorageData.activeTab();
                // If the active tab is locked, spot stays null and nothing is deposited.
                if (activeNow < ClientPersonalStorageData.unlocked()) {
                    int w = footprintWidth(); int h = footprintHeight();
                    int[] c = getAdjustedStorageCell(mouseX, mouseY, w, h);
                    // try the cell under the cursor first, then fall back to any free spot
                    if (c != null && storageAreaFree(activeNow, c[0], c[1], w, h, null))
                        spot = new int[]{activeNow, c[0], c[1], (heldRotated % 2 != 0) ? 1 : 0};
                    if (spot == null) spot = findFreeSpotFrom(activeNow, heldStack);
                }
                if (spot != null) {
                    ModNetwork.CHANNEL.sendToServer(new PersonalDepositPacket(
                            ClientPersonalStorageData.key(), spot[0], spot[1], spot[2], spot[3] != 0,
                            heldFromLoc.name(), heldFromX, heldFromY));
                    ClientPersonalStorageData.applyLocalAdd(spot[0], spot[1], spot[2], spot[3] != 0, heldStack.m_41777_());
                    // The source is suppressed like a normal move, so the item isn't shown in
                    // storage and in its old slot at once.
                    registerPendingMove(heldFromLoc, heldFromX, heldFromY, originalRotated, heldStack);
                }
                heldStack = ItemStack.f_41583_; heldRotated = 0;
                return true;
            }
        }
        if (button == 0 && isDraggingItem && !heldStack.m_41619_()) {
            isDraggingItem = false;

            MoveGearItemPacket.Location targetLoc = null;
            int targetX = 0, targetY = 0;

            if (bagMode || creativeMode || zoneMode || storageMode) {
                // popup covers the equipment slots — grid-only drop
            } else for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
                // GRID and AUTO_EQUIP have no slot rectangle to test; the grid is tried below. If
                // rectangles overlap, the last match in enum order wins.
                if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
                SlotBounds b = getSlotBounds(loc);
                if (isHovered((int) mouseX, (int) mouseY, b.x, b.y, b.w, b.h)) {
                    targetLoc = loc;
                }
            }

            // In a filtered view targetLoc stays null, so nothing is sent and the item just
            // returns.
            if (targetLoc == null && !isFiltered()) {
                int w = footprintWidth(); int h = footprintHeight();
                int[] cell = getAdjustedGridCell((int) mouseX, (int) mouseY, w, h);
                if (cell != null) { targetLoc = MoveGearItemPacket.Location.GRID; targetX = cell[0]; targetY = cell[1]; }
            }

            // Same-cell click (no actual move) -> do NOT bounce from server, just reset.
            boolean sameCell = (targetLoc == heldFromLoc && targetX == heldFromX && targetY == heldFromY);
            // The same cell with a changed rotation still sends a move, which rotates the item in
            // place.
            boolean nothingChanged = sameCell && heldRotated == originalRotated;
            if (targetLoc != null && !nothingChanged) {
                // Client-side per-slot validation; the server re-validates anyway.
                if (targetLoc != MoveGearItemPacket.Location.GRID) {
                    if (!clientSlotAccepts(targetLoc, heldStack)) {
                        // A rejected slot sends nothing; the held copy is cleared and the item
                        // stays at its source.
                        heldStack = ItemStack.f_41583_; heldRotated = 0; return true;
                    }
                }
                ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(heldFromLoc, heldFromX, heldFromY, targetLoc, targetX, targetY, heldRotated));
                // Suppress the source until the server confirms, so the item isn't shown in
                // two places. Skipped for in-place rotations and for grid drops that the
                // client predicted wouldn't fit.
                boolean rotationInPlace = sameCell;
                // Grid drops the client predicted wouldn't fit are not suppressed, so the item
                // stays visible where it is instead of vanishing for up to 600 ms before bouncing
                // back.
                boolean predictedOk = targetLoc != MoveGearItemPacket.Location.GRID || lastDragCanPlace;
                if (!rotationInPlace && predictedOk) {
                    registerPendingMove(heldFromLoc, heldFromX, heldFromY, originalRotated, heldStack);
                }
            }
            heldStack = ItemStack.f_41583_; heldRotated = 0;
            return true;
        }

        return super.m_6348_(mouseX, mouseY, button);
    }

    /** A recently-issued move waiting for server confirmation. */
    private static class PendingMove {
        final MoveGearItemPacket.Location loc;
        final int x, y;
        final int rot;
        final ItemStack original;
        final long createdAtMs = System.currentTimeMillis();

        PendingMove(MoveGearItemPacket.Location loc, int x, int y, int rot, ItemStack original) {
            this.loc = loc; this.x = x; this.y = y; this.rot = rot; this.original = original.m_41777_();
        }
    }

    private final List<PendingMove> pendingMoves = new ArrayList<>();

    private void registerPendingMove(MoveGearItemPacket.Location loc, int x, int y, int rot, ItemStack original) {
        if (original == null || original.m_41619_()) return;
        pendingMoves.add(new PendingMove(loc, x, y, rot, original));
    }

    /** Returns true if (loc, x, y) is still flagged as pending. Clears entries once
     * the server reports the source as changed (move took) OR the TTL expired. */
    private boolean isSourceSuppressed(MoveGearItemPacket.Location loc, int x, int y) {
        GearInventoryData data = getData();
        Iterator<PendingMove> it = pendingMoves.iterator();
        while (it.hasNext()) {
            PendingMove pm = it.next();
            // Safety: drop stale entries so a missed sync can't lock a slot forever.
            if (System.currentTimeMillis() - pm.createdAtMs > 600) { it.remove(); continue; }
            if (pm.loc != loc || pm.x != x || pm.y != y) continue;
            boolean confirmed = false;
            if (loc == MoveGearItemPacket.Location.GRID) {
                GridStack gs = (data != null) ? data.getGrid().getStackAt(pm.x, pm.y) : null;
                // Any difference at the source cell (gone, rotation, count or stack match) counts
                // as the server having applied the move, and the entry is dropped.
                if (gs == null || gs.getRotation() != pm.rot
                        || gs.getStack().m_41613_() != pm.original.m_41613_()
                        || !ItemStack.m_150942_(gs.getStack(), pm.original)) confirmed = true;
            } else {
                ItemStack cur = (data != null) ? data.getSlot(toGearSlot(loc)) : ItemStack.f_41583_;
                if (cur.m_41619_() || !ItemStack.m_150942_(cur, pm.original)) confirmed = true;
            }
            if (confirmed) { it.remove(); continue; } // move applied (server-sync catch-up)
            // The first live entry that is still unconfirmed for this slot decides; later entries
            // aren't looked at.
            return true;
        }
        return false;
    }

    private void openTrashConfirm(long id, int tx, int ty, int rot) {
        trashConfirmOpen = true; trashConfirmId = id;
        trashConfirmTx = tx; trashConfirmTy = ty; trashConfirmRot = rot;
    }

    private boolean handleTrashConfirmClick(double mouseX, double mouseY, int button) {
        // This geometry must match renderTrashConfirm. With w = 170, each button is (170 - 18) / 2
        // = 76 wide: Restore spans x+6..x+82 and Cancel spans x+88..x+164.
        int w = 170, h = 82, x = f_96543_ / 2 - w / 2, y = f_96544_ / 2 - h / 2;
        // A left click that misses both buttons also returns true and leaves the dialog open.
        if (button != 0) return true; // modal: swallow everything
        int btnY = y + 46, btnW = (w - 18) / 2;
        boolean restore = isHovered((int) mouseX, (int) mouseY, x + 6, btnY, btnW, 14);
        boolean cancel = isHovered((int) mouseX, (int) mouseY, x + w - 6 - btnW, btnY, btnW, 14);
        if (restore) {
            ModNetwork.CHANNEL.sendToServer(new RestoreDeletedItemPacket(trashConfirmId, false,
                    trashConfirmTx, trashConfirmTy, trashConfirmRot));
            trashConfirmOpen = false;
        } else if (cancel) { trashConfirmOpen = false; }
        return true;
    }

    private void renderTrashConfirm(GuiGraphics gfx, int mouseX, int mouseY) {
        int w = 170, h = 82, x = f_96543_ / 2 - w / 2, y = f_96544_ / 2 - h / 2;
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // Everything from here is drawn at z 600, and the pose pushed above is popped at the end.
        pose.m_252880_(0, 0, 600); // ABOVE the grid + both side panels
        gfx.m_280509_(x, y, x + w, y + h, 0xF01E1E1E);
        gfx.m_280637_(x, y, w, h, 0xFF555555);
        gfx.m_280137_(this.f_96547_, tr("gui.hdws.trash.confirm.title"), x + w / 2, y + 5, 0xFFE8E8E8);
        gfx.m_280509_(x + 5, y + 17, x + w - 5, y + 18, 0xFF2A2A2A);
        gfx.m_280137_(this.f_96547_, tr("gui.hdws.trash.confirm.q"), x + w / 2, y + 23, 0xFFCCCCCC);
        // name of the item being restored, scaled to fit
        String name = tr("gui.hdws.trash.confirm.fallback");
        // The fallback label stays when the entry is no longer in trashLayout.
        for (TrashVisual tv : trashLayout) if (tv.e.id == trashConfirmId) { name = tv.e.stack.m_41786_().getString(); break; }
        // The name is drawn at most at 0.9 scale and shrunk further to fit w - 14.
        float ns = fitScale(name, w - 14, 0.9f);
        String nm = fitText(name, w - 14, ns);
        PoseStack sp = gfx.m_280168_(); sp.m_85836_();
        sp.m_252880_(x + w / 2f, y + 33, 0); sp.m_85841_(ns, ns, 1f);
        gfx.m_280137_(this.f_96547_, nm, 0, 0, 0xFFE05555);
        sp.m_85849_();
        int btnY = y + 46, btnW = (w - 18) / 2;
        drawConfirmButton(gfx, mouseX, mouseY, x + 6, btnY, btnW, tr("gui.hdws.trash.restore"), 0xFF7FD98A);
        drawConfirmButton(gfx, mouseX, mouseY, x + w - 6 - btnW, btnY, btnW, tr("gui.hdws.trash.cancel"), 0xFFD96A6A);
        pose.m_85849_();
    }

    private void drawConfirmButton(GuiGraphics gfx, double mx, double my, int x, int y, int w, String label, int color) {
        boolean hov = isHovered((int) mx, (int) my, x, y, w, 14);
        gfx.m_280509_(x, y, x + w, y + 14, hov ? 0xFF3A3A3A : 0xFF262626);
        gfx.m_280637_(x, y, w, 14, hov ? 0xFF7A7A7A : 0xFF454545);
        gfx.m_280137_(this.f_96547_, label, x + w / 2, y + 3, color);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Creative side-panel owns scroll over itself — intercept before the generic panels below.
        if (creativeMode && creativePanel != null && isOverLeftPanel(mouseX, mouseY)) {
            if (creativePanel.mouseScrolled(mouseX, mouseY, delta)) return true;
        }
        // Zone panel swallows scroll over itself.
        if (zoneMode && isOverLeftPanel(mouseX, mouseY)) return true;
        if (trashMode && isOverLeftPanel(mouseX, mouseY)) {
            // signum makes every wheel event move exactly one row, whatever its size; a positive
            // delta scrolls toward the top.
            trashScroll = Math.max(0, Math.min(trashMaxScroll(), trashScroll - (int) Math.signum(delta)));
            return true;
        }
        if (bagMode && isOverLeftPanel(mouseX, mouseY)) {
            bagScroll = Math.max(0, Math.min(bagMaxScroll(), bagScroll - (int) Math.signum(delta)));
            return true;
        }
        if (storageMode && isOverLeftPanel(mouseX, mouseY)) {
            storageScroll = Math.max(0, Math.min(storageMaxScroll(), storageScroll - (int) Math.signum(delta)));
            return true;
        }
        // Effects scroll over the effects panel
        int epx = effectsPanelX();
        int contentY = leftPanelY + 14 + 3;
        int contentH = 193;
        if (sideTab == SideTab.EFFECTS && isHovered((int) mouseX, (int) mouseY, epx, contentY, 120, contentH)) {
            Player player = f_96541_.f_91074_;
            int rows = (player != null) ? player.m_21220_().size() : 0;
            // The step is one 26-pixel row. For example, 10 effects give 260 - 193 = 67 pixels of
            // scroll.
            int maxScroll = Math.max(0, rows * 26 - contentH);
            effectsScroll = Math.max(0, Math.min(maxScroll, effectsScroll - (int)Math.signum(delta) * 26));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Storage inline-rename eats typed chars. Runs before creative so it wins.
        if (storageRenameEdit) {
            // Code points below 32 are dropped, and the buffer is capped at 24 chars.
            if (codePoint >= 32 && storageRenameBuf.length() < 24) storageRenameBuf.appendCodePoint(codePoint);
            return true;
        }
        // Creative mode: forward typed characters to the creative panel.
        if (creativeMode && creativePanel != null
                && creativePanel.charTyped(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }
}
