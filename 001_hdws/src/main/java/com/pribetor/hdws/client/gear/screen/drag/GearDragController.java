/*
 * Decides what happens when the player drags and drops an item on the gear screen. The screen
 * passes in mouse grabs, drags and releases, with a ReleaseContext snapshot of what the pointer is
 * over. The controller then chooses which server packet to send, if any, and which local change to
 * show before the server replies. Held-item details such as source flags, held stack, rotation,
 * ghost position and grab offset live on the shared GearCursorState. This class keeps only the
 * drag flag, the Ctrl split arming, the grab origin and a short blocked-cell flash. Calls run
 * beginGrab, then updateGhost and mouseDragged on each move, then release, which ends by clearing
 * the cursor whenever it consumes the click.
 */
package com.pribetor.hdws.client.gear.screen.drag;

import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.GearScreenMode;
import com.pribetor.hdws.client.gear.screen.crate.LootCratePanel;
import com.pribetor.hdws.client.gear.screen.equipment.EquipmentPanel;
import com.pribetor.hdws.client.gear.screen.grid.InventoryGridPanel;
import com.pribetor.hdws.client.gear.screen.lootbag.LootBagPanel;
import com.pribetor.hdws.client.gear.screen.storage.PersonalStoragePanel;
import com.pribetor.hdws.client.gear.screen.trash.TrashPanel;
import com.pribetor.hdws.client.gear.screen.util.GearSlotUtil;
import com.pribetor.hdws.client.gear.screen.widget.AmountSelector;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.curios.CuriosEquipmentBridge;
import com.pribetor.hdws.gear.curios.CuriosEquipmentManager;
import com.pribetor.hdws.gear.curios.CuriosSlotTransactions;
import com.pribetor.hdws.gear.network.DepositCrateItemPacket;
import com.pribetor.hdws.gear.network.PersonalDepositPacket;
import com.pribetor.hdws.gear.network.PersonalTakePacket;
import com.pribetor.hdws.gear.network.TakeCrateItemPacket;
import com.pribetor.hdws.gear.network.TakeLootBagItemPacket;
import com.pribetor.hdws.network.CreativeGivePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the high-level move decisions for the gear screen: release targets,
 * pending-move registration, grab setup, and ghost-footprint math.
 * Cursor/source fields live on {@link GearCursorState}; this class orchestrates.
 */
public final class GearDragController {
    /* Drag-to-move state */
    private boolean dragging;
    /** Whether Ctrl was held at grab time, allowing the drag to become a split. */
    private boolean ctrlGrab;
    /**
     * Mouse position recorded by beginGrab; mouseDragged measures the 3-pixel split threshold from
     * this point.
     */
    private double grabStartX;
    private double grabStartY;

    /** Grid cell that last refused placement, and the time until which it stays flagged. */
    private int blockedGridX = -1;
    private int blockedGridY = -1;
    /**
     * Millisecond deadline from System.currentTimeMillis; isBlockedGrid reports the cell only
     * while the clock is below it, so a flash lasts 80 ms.
     */
    private long blockedUntil;

    /** Origin of the item currently being moved. */
    private MoveGearItemPacket.Location originalLoc;
    /**
     * Set by rememberOrigin and exposed through getters; inside this class only originalRotation
     * is read, for pending-move registration and the rotation-only drop check in releaseGear.
     */
    private int originalX;
    private int originalY;
    private int originalRotation;

    // Placement state values
    public static final int DRAG_NO = 0;
    /**
     * These share their numeric values with the 0 blocked, 1 free and 2 merge-or-swap results
     * returned by gridState and storageState.
     */
    public static final int DRAG_FREE = 1;
    public static final int DRAG_OVER = 2;

    /**
     * Shared with the screen; every consuming release path ends with cursor.clear, either directly
     * or through cancelHeld.
     */
    private final GearCursorState cursor;
    private final EquipmentPanel equipmentPanel;
    private final PersonalStoragePanel storagePanel;
    private final LootBagPanel lootBagPanel;
    private final LootCratePanel lootCratePanel;
    private final TrashPanel trashPanel;
    private final AmountSelector amountSelector;
    private final InventoryGridPanel gridViewport;

    /**
     * Only stores the collaborators; panels are queried live on every call, so the controller
     * holds no copy of their state.
     */
    public GearDragController(GearCursorState cursor, EquipmentPanel equipmentPanel,
                              PersonalStoragePanel storagePanel, LootBagPanel lootBagPanel,
                              LootCratePanel lootCratePanel, TrashPanel trashPanel,
                              AmountSelector amountSelector, InventoryGridPanel gridViewport) {
        this.cursor = cursor;
        this.equipmentPanel = equipmentPanel;
        this.storagePanel = storagePanel;
        this.lootBagPanel = lootBagPanel;
        this.lootCratePanel = lootCratePanel;
        this.trashPanel = trashPanel;
        this.amountSelector = amountSelector;
        this.gridViewport = gridViewport;
    }

    /** Hit-test snapshot fed from the screen's hover state and panel coordinates. */
    public record ReleaseContext(GearScreenMode mode,
                                 GearInventoryData data,
                                 int gridX, int gridY, int cell, int cols, int rows,
                                 int storageCell,
                                 boolean filtered,
                                 boolean overToolbar, boolean overLeft,
                                 boolean lastDragCanPlace,
                                 @Nullable MoveGearItemPacket.Location equipmentTarget) {}

    /**
     * Registers a move that was sent to the server, so the screen can show it
     * before the server confirms.
     */
    @FunctionalInterface
    public interface PendingMoveHandler {
        /**
         * Callers in this class pass the source location and cell, the rotation recorded at grab
         * time (originalRotation, not the current heldRotated) and the held stack.
         */
        void register(MoveGearItemPacket.Location from, int fromX, int fromY, int rot, ItemStack stack);
    }

    /** Dispatches one release; {@code true} = the click was consumed. */
    public boolean release(int button, ReleaseContext ctx, PendingMoveHandler pending) {
        // The order of checks decides which handler wins. Split drags go first whatever their
        // source, then creative, trash and crate sources, then a grid item dropped on a crate,
        // then bag and storage sources, then a gear item dropped on storage, and last a plain gear
        // drag. Any button other than 0, or a held stack for which m_41619_ is true, returns false
        // so the screen can handle the click itself.
        if (button != 0 || cursor.heldStack.m_41619_()) return false;
        if (cursor.splitDrag) return releaseSelectedAmount(ctx);
        if (cursor.heldFromCreative) return releaseCreative(ctx);
        if (cursor.heldFromTrash) return releaseTrash(ctx);
        if (cursor.heldFromCrate) return releaseCrateSource(ctx);
        if (releaseToCrate(ctx, pending)) return true;
        if (cursor.heldFromBag) return releaseBag(ctx);
        if (cursor.heldFromStorage) return releaseStorageSource(ctx);
        if (releaseToStorage(ctx, pending)) return true;
        // Reached only when no earlier branch claimed the release; if no drag is active, the click
        // is not consumed.
        if (dragging) return releaseGear(ctx, pending);
        return false;
    }

    /* ── Release handlers ── */

    private boolean releaseCreative(ReleaseContext ctx) {
        stop();
        // Filtered grid views and toolbar drops give nothing, but the cursor is still cleared
        // below.
        if (!ctx.filtered && !ctx.overToolbar) {
            int[] cell = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
            if (cell != null) {
                // Sends the m_41777_ result of the held stack at the ghost cell with the current
                // rotation; no pending move is registered because nothing leaves a source slot.
                ModNetwork.CHANNEL.sendToServer(new CreativeGivePacket(
                        cell[0], cell[1], cursor.heldRotated, cursor.heldStack.m_41777_()));
                InventoryUiSounds.place();
            }
        }
        cursor.clear();
        return true;
    }

    private boolean releaseSelectedAmount(ReleaseContext ctx) {
        // Creative, crate and trash sources cannot be split, so those and any toolbar drop cancel;
        // only storage, bag and gear sources reach the amount prompt.
        if (ctx.overToolbar || cursor.heldFromCreative || cursor.heldFromCrate || cursor.heldFromTrash) {
            cancelHeld();
            return true;
        }
        // Every source detail is copied into effectively final locals before cancelHeld runs
        // further down. The capacity, send and confirm lambdas run later, when the prompt is
        // confirmed, and they read only these locals, never the cursor.
        boolean fromPersonal = cursor.heldFromStorage;
        boolean fromBag = cursor.heldFromBag;
        boolean targetStorage = ctx.mode == GearScreenMode.STORAGE && ctx.overLeft;
        String storageKey = ClientPersonalStorageData.key();
        int sourceTab = cursor.storageSrcTab;
        int sourceX = fromPersonal ? cursor.storageSrcX : fromBag ? cursor.bagSrcX : cursor.heldFromX;
        int sourceY = fromPersonal ? cursor.storageSrcY : fromBag ? cursor.bagSrcY : cursor.heldFromY;
        int sourceBag = ClientLootBagData.entityId;
        int sourceRotation = cursor.heldRotated;
        MoveGearItemPacket.Location sourceLocation = cursor.heldFromLoc;
        // Bag stacks are compared with transport tags stripped, both here and in sourceCurrent, so
        // the later m_150942_ check compares stacks in the same form.
        ItemStack originalStack = fromBag
                ? ItemIdentity.withoutTransportTags(cursor.heldStack)
                : cursor.heldStack.m_41777_();
        // Re-reads the source at confirm time. It yields f_41583_ when the storage key or bag
        // entity id changed since the prompt opened, when the entry is gone, or when the inventory
        // data is null, and the confirm check then rejects the amount.
        Supplier<ItemStack> sourceCurrent = () -> {
            if (fromPersonal) {
                if (!storageKey.equals(ClientPersonalStorageData.key())) return ItemStack.f_41583_;
                ClientPersonalStorageData.Entry e = ClientPersonalStorageData.entryAt(
                        sourceTab, sourceX, sourceY);
                return e == null ? ItemStack.f_41583_ : e.stack;
            }
            if (fromBag) {
                if (ClientLootBagData.entityId != sourceBag) return ItemStack.f_41583_;
                ClientLootBagData.Entry e = ClientLootBagData.entryAt(sourceX, sourceY);
                return e == null ? ItemStack.f_41583_ : ItemIdentity.withoutTransportTags(e.stack);
            }
            if (ctx.data == null) return ItemStack.f_41583_;
            if (sourceLocation == MoveGearItemPacket.Location.GRID) {
                GridStack stack = ctx.data.getGrid().getStackAt(sourceX, sourceY);
                return stack == null ? ItemStack.f_41583_ : stack.getStack();
            }
            var slot = GearSlotUtil.tryGearSlot(sourceLocation);
            return slot == null ? ItemStack.f_41583_ : ctx.data.getSlot(slot);
        };
        int promptX = (int) cursor.ghostDrawX;
        // The prompt sits above the ghost, AmountSelector.HEIGHT plus 3 pixels higher than the
        // ghost's top edge.
        int promptY = (int) cursor.ghostDrawY - AmountSelector.HEIGHT - 3;

        IntSupplier capacity;
        IntConsumer send;
        if (targetStorage) {
            int width = footprintWidth();
            int height = footprintHeight();
            int[] cell = storageCell(width, height, ctx.storageCell);
            int targetTab = ClientPersonalStorageData.activeTab();
            // Bag sources and filtered storage are forced to state 0. A null cell passes -1
            // coordinates, which fail storageState's bounds check and give 0, so past the early
            // return below cell is never null.
            int state = fromBag || storagePanel.isFiltered()
                    ? 0
                    : storageState(ctx.data, cell == null ? -1 : cell[0],
                    cell == null ? -1 : cell[1], width, height);
            if (state == 0) {
                cancelHeld();
                return true;
            }
            int targetX = cell[0];
            int targetY = cell[1];
            // Evaluated again on every call, so the confirm callback sees storage as it is at that
            // moment rather than when the prompt opened.
            capacity = () -> storagePanel.transferCapacity(originalStack, targetTab,
                    targetX, targetY, sourceRotation);
            // Storage sources move within storage through PersonalTakePacket, and gear sources
            // deposit through PersonalDepositPacket using the source Location name. The literal
            // true fills the position where other handlers pass cursor.splitDrag.
            send = amount -> {
                if (fromPersonal) {
                    ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                            storageKey, sourceTab, sourceX, sourceY, targetTab, targetX, targetY,
                            sourceRotation, true, false, amount));
                } else {
                    ModNetwork.CHANNEL.sendToServer(new PersonalDepositPacket(
                            storageKey, targetTab, targetX, targetY, sourceRotation,
                            sourceLocation.name(), sourceX, sourceY, true, false, amount));
                }
            };
        } else {
            // An equipment target from the context takes precedence; otherwise the drop must
            // resolve to a grid cell whose gridState is not 0.
            MoveGearItemPacket.Location target = ctx.equipmentTarget;
            int targetX = 0;
            int targetY = 0;
            if (target == null) {
                int[] cell = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
                // A drop over the left panel, on a filtered grid, outside the grid or on a blocked
                // cell cancels without opening a prompt.
                if (ctx.overLeft || ctx.filtered || cell == null || gridState(ctx.data,
                        cell[0], cell[1], footprintWidth(), footprintHeight(),
                        ctx.cols, ctx.rows) == 0) {
                    cancelHeld();
                    return true;
                }
                target = MoveGearItemPacket.Location.GRID;
                targetX = cell[0];
                targetY = cell[1];
            }
            MoveGearItemPacket.Location finalTarget = target;
            int finalX = targetX;
            int finalY = targetY;
            if (finalTarget == MoveGearItemPacket.Location.GRID) {
                // Grid capacity asks the grid how much of the original stack fits at the target
                // cell with the source rotation; null data gives 0.
                capacity = () -> ctx.data == null ? 0 : ctx.data.getGrid().insertionCapacity(
                        originalStack, finalX, finalY, sourceRotation);
            } else if (fromPersonal || fromBag || finalTarget == sourceLocation
                    || !equipmentPanel.accepts(finalTarget, originalStack, ctx.data)) {
                cancelHeld();
                return true;
            } else {
                // For an m_41619_ slot, capacity is resolveInventory of the original stack. A
                // matching resident gives its limit minus its count, floored at 0; for example, 40
                // held against a limit of 64 leaves 24. Any other resident gives 0.
                capacity = () -> {
                    GearSlot slot = GearSlotUtil.tryGearSlot(finalTarget);
                    if (ctx.data == null || slot == null) return 0;
                    ItemStack current = ctx.data.getSlot(slot);
                    if (current.m_41619_()) return StackSizeManager.resolveInventory(originalStack);
                    return ItemStack.m_150942_(originalStack, current)
                            ? Math.max(0, StackSizeManager.resolveInventory(current) - current.m_41613_())
                            : 0;
                };
            }
            send = amount -> {
                // A storage source sends PersonalTakePacket with target tab -1, the value this
                // class uses whenever the destination is the player grid rather than a storage
                // tab.
                if (fromPersonal) {
                    ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                            storageKey, sourceTab, sourceX, sourceY,
                            -1, finalX, finalY, sourceRotation,
                            true, false, amount));
                } else if (fromBag) {
                    ModNetwork.CHANNEL.sendToServer(new TakeLootBagItemPacket(
                            sourceBag, sourceX, sourceY, finalX, finalY,
                            (sourceRotation & 1) != 0, true, false, amount));
                } else {
                    ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                            sourceLocation, sourceX, sourceY, finalTarget,
                            finalX, finalY, sourceRotation, true, amount));
                }
            };
        }

        // The prompt range is 1 to the smaller of stack count and capacity, with half the count as
        // the starting value. Example: a count of 7 and capacity 20 give max 7 and a default of 7
        // / 2 = 3.
        int max = Math.min(originalStack.m_41613_(), capacity.getAsInt());
        // The cursor is emptied before the prompt opens; the transfer itself is sent only from the
        // confirm callback.
        cancelHeld();
        // With no room the click is still consumed, but no prompt appears.
        if (max < 1) return true;
        amountSelector.open(1, max, Math.max(1, originalStack.m_41613_() / 2),
                promptX, promptY, amount -> {
                    ItemStack currentStack = sourceCurrent.get();
                    // Returning false refuses the amount. For instance, if the source dropped from
                    // 7 to 2 while the prompt was open, confirming 3 fails. A changed item or a
                    // capacity that shrank below the amount fails the same way.
                    if (!ItemStack.m_150942_(originalStack, currentStack)
                            || amount > currentStack.m_41613_()
                            || amount > capacity.getAsInt()) return false;
                    send.accept(amount);
                    InventoryUiSounds.place();
                    return true;
                }, null);
        return true;
    }

    private boolean releaseTrash(ReleaseContext ctx) {
        // Nothing is sent here: a drop on a grid cell opens the trash panel's confirmation with
        // the trash source id, the cell and the rotation, and any other drop just clears.
        stop();
        if (!ctx.overToolbar) {
            int[] cell = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
            if (cell != null) {
                trashPanel.openConfirm(cursor.trashSrcId, cell[0], cell[1], cursor.heldRotated);
            }
        }
        cursor.clear();
        return true;
    }

    private boolean releaseCrateSource(ReleaseContext ctx) {
        // Crate item dropped on a placeable player grid cell is taken from the
        // crate; anywhere else nothing is sent.
        stop();
        // Takes from the crate only when a crate position is known and the drop lands on a grid
        // cell whose gridState is not 0.
        if (!ctx.overLeft && !ctx.overToolbar && ClientCrateData.pos != null) {
            int w = footprintWidth();
            int h = footprintHeight();
            int[] cell = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
            if (cell != null) {
                int state = gridState(ctx.data, cell[0], cell[1], w, h, ctx.cols, ctx.rows);
                if (state != 0) {
                    // The swap check reads ctx.data as it was before this packet, so the sound
                    // reflects what sat at the cell at release time.
                    boolean swap = isGridSwap(ctx.data, cell[0], cell[1]);
                    ModNetwork.CHANNEL.sendToServer(new TakeCrateItemPacket(
                            ClientCrateData.pos, cursor.crateSrcX, cursor.crateSrcY,
                            cell[0], cell[1], cursor.heldRotated % 2 != 0));
                    playPlaceSound(swap);
                }
            }
        }
        cursor.clear();
        return true;
    }

    private boolean releaseToCrate(ReleaseContext ctx, PendingMoveHandler pending) {
        // A player grid item dropped on the open crate grid is deposited into the crate.
        boolean toCrate = ctx.mode == GearScreenMode.LOOT_CRATE && ClientCrateData.phase == 1
                && dragging && cursor.heldFromLoc == MoveGearItemPacket.Location.GRID
                && !cursor.heldFromCrate && !cursor.heldFromCreative && !cursor.heldFromBag
                && !cursor.heldFromTrash && !cursor.heldFromStorage
                && ClientCrateData.pos != null && ctx.overLeft;
        if (!toCrate) return false;
        // Split drags cannot deposit into a crate and are cancelled.
        if (cursor.splitDrag) { cancelHeld(); return true; }
        int w = footprintWidth();
        int h = footprintHeight();
        // The crate cell is found by rounding the ghost offset, with scroll added to y so rows
        // count from the top of the content. Example: ghostDrawX 100, crate gridX 46, cell 18
        // gives 54 / 18 = 3, so column 3.
        int targetCellX = (int) Math.round((cursor.ghostDrawX - lootCratePanel.gridX()) / ctx.cell);
        int targetCellY = (int) Math.round((cursor.ghostDrawY - lootCratePanel.gridY()
                + lootCratePanel.scrollOffsetPx()) / ctx.cell);
        // An occupied crate area clears the cursor without sending anything.
        if (!lootCratePanel.areaFree(targetCellX, targetCellY, w, h)) {
            stop();
            cursor.clear();
            return true;
        }
        stop();
        ModNetwork.CHANNEL.sendToServer(new DepositCrateItemPacket(
                ClientCrateData.pos, cursor.heldFromX, cursor.heldFromY,
                targetCellX, targetCellY, cursor.heldRotated));
        InventoryUiSounds.place();
        // Registered with the GRID origin and the grab-time rotation, so the screen can show the
        // item leaving the grid before the server confirms.
        pending.register(MoveGearItemPacket.Location.GRID, cursor.heldFromX, cursor.heldFromY,
                originalRotation, cursor.heldStack);
        cursor.clear();
        return true;
    }

    private boolean releaseBag(ReleaseContext ctx) {
        stop();
        if (!ctx.overLeft && !ctx.overToolbar) {
            // A negative bag entity id skips the take entirely.
            if (ClientLootBagData.entityId >= 0) {
                int w = footprintWidth();
                int h = footprintHeight();
                int[] cell = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
                if (cell != null) {
                    int state = gridState(ctx.data, cell[0], cell[1], w, h, ctx.cols, ctx.rows);
                    if (state != 0) {
                        // A whole-stack take hides the bag entry until the next sync; a split
                        // leaves it shown, since part of the stack stays behind.
                        ModNetwork.CHANNEL.sendToServer(new TakeLootBagItemPacket(
                                ClientLootBagData.entityId, cursor.bagSrcX, cursor.bagSrcY,
                                cell[0], cell[1], cursor.heldRotated % 2 != 0,
                                cursor.splitDrag, false));
                        playPlaceSound(isGridSwap(ctx.data, cell[0], cell[1]));
                        if (!cursor.splitDrag) lootBagPanel.hideUntilSync(
                                cursor.bagSrcX, cursor.bagSrcY);
                    }
                }
            }
        }
        cursor.clear();
        return true;
    }

    private boolean releaseStorageSource(ReleaseContext ctx) {
        stop();
        // The destination tab is whichever tab is active at release, which may differ from the
        // source tab.
        int targetTab = ClientPersonalStorageData.activeTab();
        if (ctx.overLeft && !ctx.overToolbar) {
            // Dropping onto a locked tab sends nothing and switches the view back to the source
            // tab.
            if (!ClientPersonalStorageData.isUnlocked(targetTab)) {
                ClientPersonalStorageData.setActiveTab(cursor.storageSrcTab);
            } else if (!storagePanel.isFiltered()) {
                int w = footprintWidth();
                int h = footprintHeight();
                int[] cell = storageCell(w, h, ctx.storageCell);
                if (cell != null) {
                    int state = storageState(ctx.data, cell[0], cell[1], w, h);
                    if (state != 0) {
                        ClientPersonalStorageData.Entry src = ClientPersonalStorageData.entryAt(
                                cursor.storageSrcTab, cursor.storageSrcX, cursor.storageSrcY);
                        ClientPersonalStorageData.Entry target = ClientPersonalStorageData.entryAt(
                                targetTab, cell[0], cell[1]);
                        // A drop back onto the source cell still sends the packet but plays no
                        // sound.
                        boolean samePosition = targetTab == cursor.storageSrcTab
                                && cell[0] == cursor.storageSrcX && cell[1] == cursor.storageSrcY;
                        // Counts as a swap when the target is a different non-empty entry that
                        // either fails m_150942_ against the held stack or is already at
                        // storageMax.
                        boolean swap = target != null && target != src && !target.stack.m_41619_()
                                && (!ItemStack.m_150942_(cursor.heldStack, target.stack)
                                || target.stack.m_41613_() >= storageMax(target.stack));
                        ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                                ClientPersonalStorageData.key(), cursor.storageSrcTab,
                                cursor.storageSrcX, cursor.storageSrcY, targetTab,
                                cell[0], cell[1], cursor.heldRotated, cursor.splitDrag, false));
                        if (!samePosition) playPlaceSound(swap);
                        // Optimistic display: a move into free space relocates the
                        // entry locally; a swap moves the displaced entry to the
                        // source cell.
                        if (src != null && state == 1 && !cursor.splitDrag) {
                            ClientPersonalStorageData.applyLocalMove(src.tab, src.x, src.y,
                                    targetTab, cell[0], cell[1], cursor.heldRotated);
                        }
                        // For a whole-stack drop onto a non-matching entry, that entry is shown at
                        // the source cell with its own rotation.
                        if (!cursor.splitDrag && target != null && target != src
                                && !ItemStack.m_150942_(cursor.heldStack, target.stack)) {
                            ClientPersonalStorageData.applyLocalMove(target.tab, target.x, target.y,
                                    cursor.storageSrcTab, cursor.storageSrcX, cursor.storageSrcY,
                                    target.rot);
                        }
                    }
                }
            }
        } else if (!ctx.overLeft && !ctx.overToolbar) {
            // Dropped outside the storage panel: storage to player grid, using target tab -1.
            int w = footprintWidth();
            int h = footprintHeight();
            int[] cell = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
            if (cell != null) {
                int state = gridState(ctx.data, cell[0], cell[1], w, h, ctx.cols, ctx.rows);
                if (state != 0) {
                    ModNetwork.CHANNEL.sendToServer(new PersonalTakePacket(
                            ClientPersonalStorageData.key(), cursor.storageSrcTab,
                            cursor.storageSrcX, cursor.storageSrcY,
                            -1, cell[0], cell[1],
                            cursor.heldRotated, cursor.splitDrag, false));
                    InventoryUiSounds.place();
                }
            }
        }
        cursor.clear();
        return true;
    }

    private boolean releaseToStorage(ReleaseContext ctx, PendingMoveHandler pending) {
        // A non-null heldFromLoc limits this to gear sources, meaning grid or equipment; the other
        // source flags were handled earlier.
        boolean toStore = ctx.mode == GearScreenMode.STORAGE && dragging && ctx.overLeft
                && !cursor.heldFromStorage && !cursor.heldFromCreative && !cursor.heldFromBag
                && !cursor.heldFromTrash && cursor.heldFromLoc != null;
        if (!toStore) return false;
        stop();
        // Filtered storage accepts no deposits; the drop clears without sending.
        if (storagePanel.isFiltered()) {
            cursor.clear();
            return true;
        }
        int w = footprintWidth();
        int h = footprintHeight();
        int[] cell = storageCell(w, h, ctx.storageCell);
        // A footprint that overlaps the storage grid without fitting cancels. Only drops that miss
        // the grid entirely fall through to the automatic free-spot search.
        if (cell == null && touchesStorage(w, h, ctx.storageCell)) {
            cursor.clear();
            return true;
        }
        // Deposit target as {tab, x, y, rotation}; null means nothing is sent.
        int[] cells = null;
        boolean localAdd = false;
        boolean swapDrop = false;
        int activeTab = ClientPersonalStorageData.activeTab();
        // With a cell on a locked tab, neither branch sets cells, so nothing is sent.
        if (cell != null && ClientPersonalStorageData.isUnlocked(activeTab)) {
            int state = storageState(ctx.data, cell[0], cell[1], w, h);
            if (state != 0) {
                // Deposit target laid out as tab, x, y and rotation, the same order
                // findFreeSpotFrom is indexed with below.
                cells = new int[]{activeTab, cell[0], cell[1], cursor.heldRotated};
                localAdd = state == 1;
                // Only a state-2 drop that isStorageSwap confirms plays the swap sound; merges
                // sound as placements.
                swapDrop = state == 2 && isStorageSwap(activeTab, cell[0], cell[1]);
            }
        } else if (cell == null && !cursor.splitDrag) {
            // Drop outside the storage grid: look for a free spot starting from the active tab.
            cells = storagePanel.findFreeSpotFrom(activeTab, cursor.heldStack, cursor.heldRotated);
            localAdd = cells != null;
        }
        if (cells != null) {
            ModNetwork.CHANNEL.sendToServer(new PersonalDepositPacket(
                    ClientPersonalStorageData.key(), cells[0], cells[1], cells[2], cells[3],
                    cursor.heldFromLoc.name(), cursor.heldFromX, cursor.heldFromY,
                    cursor.splitDrag, false));
            // A local add is shown only for whole-stack drops into free space whose count fits
            // storageMax; larger stacks wait for the server.
            if (localAdd && !cursor.splitDrag
                    && cursor.heldStack.m_41613_() <= storageMax(cursor.heldStack)) {
                ClientPersonalStorageData.applyLocalAdd(
                        cells[0], cells[1], cells[2], cells[3], cursor.heldStack.m_41777_());
            }
            // Split deposits leave the source in place, so only whole-stack deposits register a
            // pending move.
            if (!cursor.splitDrag) {
                pending.register(cursor.heldFromLoc, cursor.heldFromX, cursor.heldFromY,
                        originalRotation, cursor.heldStack);
            }
            playPlaceSound(swapDrop);
        }
        cursor.clear();
        return true;
    }

    /** Whether dropping the held stack at a grid cell would SWAP with the resident. */
    private boolean isGridSwap(@Nullable GearInventoryData data, int x, int y) {
        // With no inventory data, drops never count as swaps.
        if (data == null) return false;
        GridStack residentStack = data.getGrid().getStackAt(x, y);
        if (residentStack == null || residentStack.getStack().m_41619_()) return false;
        ItemStack resident = residentStack.getStack();
        // Joining needs m_150942_ and a resident count below m_41741_; everything else is a swap.
        // Example: a resident at 64 of 64 counts as a swap even for the same item.
        boolean join = ItemStack.m_150942_(cursor.heldStack, resident)
                && resident.m_41613_() < resident.m_41741_();
        return !join;
    }

    /** Whether dropping the held stack at a storage cell would SWAP with the resident. */
    private boolean isStorageSwap(int tab, int x, int y) {
        ClientPersonalStorageData.Entry target = ClientPersonalStorageData.entryAt(tab, x, y);
        if (target == null || target.stack.m_41619_()) return false;
        // Same rule as isGridSwap, but the limit is storageMax instead of the item's own limit.
        boolean join = ItemStack.m_150942_(cursor.heldStack, target.stack)
                && target.stack.m_41613_() < storageMax(target.stack);
        return !join;
    }

    /** The landing audio for a drop: place, or swap when it displaces a resident item. */
    private static void playPlaceSound(boolean swap) {
        if (swap) InventoryUiSounds.swap();
        else InventoryUiSounds.place();
    }

    /** Effective personal-storage stack limit. */
    private static int storageMax(ItemStack stack) {
        return StackSizeManager.resolvePersonalStorage(stack,
                stack.m_41720_().getMaxStackSize(stack));
    }

    private boolean releaseGear(ReleaseContext ctx, PendingMoveHandler pending) {
        stop();
        MoveGearItemPacket.Location target = ctx.equipmentTarget;
        int targetX = 0, targetY = 0;
        // The grid is tried only when there is no equipment target and the drop is not on a
        // filtered grid or the toolbar. Otherwise target stays null and nothing is sent.
        if (target == null && !ctx.filtered && !ctx.overToolbar) {
            int w = footprintWidth();
            int h = footprintHeight();
            int[] gc = ghostCell(ctx.gridX, ctx.gridY, ctx.cell, ctx.cols, ctx.rows);
            if (gc != null) {
                int state = gridState(ctx.data, gc[0], gc[1], w, h, ctx.cols, ctx.rows);
                if (state != 0) {
                    target = MoveGearItemPacket.Location.GRID;
                    targetX = gc[0];
                    targetY = gc[1];
                }
            }
        }

        // sameLoc compares the drop with the cursor's source location and cell, not with the
        // values stored by rememberOrigin.
        boolean sameLoc = target == cursor.heldFromLoc
                && targetX == cursor.heldFromX && targetY == cursor.heldFromY;
        // Same-cell drops still send when the shape rotated (rotation flip).
        boolean noop = sameLoc && cursor.heldRotated == originalRotation;
        // A null target or a no-op sends nothing and simply clears the cursor below.
        if (target != null && !noop) {
            // The equipment slot must accept the held stack.
            if (target != MoveGearItemPacket.Location.GRID
                    && !equipmentPanel.accepts(target, cursor.heldStack, ctx.data)) {
                cancelHeld();
                return true;
            }
            // A split into an occupied equipment slot needs a resident that passes m_150942_ and
            // is below its resolveInventory limit; otherwise the drop cancels.
            if (cursor.splitDrag
                    && target != MoveGearItemPacket.Location.GRID
                    && ctx.data != null) {
                var slot = GearSlotUtil.tryGearSlot(target);
                ItemStack resident = slot == null
                        ? ItemStack.f_41583_
                        : ctx.data.getSlot(slot);
                if (!resident.m_41619_()
                        && (!ItemStack.m_150942_(cursor.heldStack, resident)
                        || resident.m_41613_()
                        >= StackSizeManager.resolveInventory(resident))) {
                    cancelHeld();
                    return true;
                }
            }
            boolean swapSound = false;
            // Drops on the source location play no sound, matching the no-sound rule for
            // same-position storage drops.
            if (!sameLoc) {
                if (target == MoveGearItemPacket.Location.GRID) {
                    swapSound = isGridSwap(ctx.data, targetX, targetY);
                } else if (ctx.data != null) {
                    // An occupied equipment slot means the drop swaps.
                    var targetSlot = GearSlotUtil.tryGearSlot(target);
                    if (targetSlot != null) {
                        swapSound = !ctx.data.getSlot(targetSlot).m_41619_();
                    }
                }
            }
            ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                    cursor.heldFromLoc, cursor.heldFromX, cursor.heldFromY,
                    target, targetX, targetY, cursor.heldRotated, cursor.splitDrag));
            if (!sameLoc) playPlaceSound(swapSound);

            // Register the pending move only when the placement was predicted
            // to succeed; split drags are never registered.
            boolean guessLegal = target != MoveGearItemPacket.Location.GRID
                    || ctx.lastDragCanPlace;
            if (guessLegal && !cursor.splitDrag) {
                pending.register(cursor.heldFromLoc, cursor.heldFromX, cursor.heldFromY,
                        originalRotation, cursor.heldStack);
            }
        }

        cursor.clear();
        return true;
    }

    /** Drops the held stack without applying any move. */
    public void cancelHeld() {
        // Ends the drag and empties the cursor; no packet is sent and nothing is registered.
        stop();
        cursor.clear();
    }

    /**
     * Cancels the held stack only when it came from a foreign source;
     * returns whether it did.
     */
    public boolean cancelForeignHeld() {
        // Whether the source counts as foreign is decided by GearCursorState.hasForeignSource;
        // here it only gates the cancel.
        if (!cursor.hasForeignSource()) return false;
        cancelHeld();
        return true;
    }

    /* ── Grab / drag bookkeeping ── */

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Resets only the drag flag; cursor contents stay until cleared separately.
     */
    public void stop() {
        dragging = false;
    }

    /** Remembers where the grabbed item started. */
    public void rememberOrigin(MoveGearItemPacket.Location loc, int x, int y, int rotation) {
        // Called by the screen at grab time; the stored rotation is what pending registrations
        // report, even after the player rotates the held item.
        originalLoc = loc;
        originalX = x;
        originalY = y;
        originalRotation = rotation;
    }

    @Nullable
    public MoveGearItemPacket.Location originalLoc() {
        return originalLoc;
    }

    public int originalX() {
        return originalX;
    }

    public int originalY() {
        return originalY;
    }

    public int originalRotation() {
        return originalRotation;
    }

    public int footprintWidth() {
        // Odd rotations swap the axes. Example: a 1-wide, 3-tall item with heldRotated 1 gives
        // width 3 and height 1, while rotation 2 keeps 1 by 3.
        var size = GridItemProperties.get(cursor.heldStack);
        return cursor.heldRotated % 2 != 0 ? size.height() : size.width();
    }

    public int footprintHeight() {
        var size = GridItemProperties.get(cursor.heldStack);
        return cursor.heldRotated % 2 != 0 ? size.width() : size.height();
    }

    /** Effective held preview amount after source-specific transfer limits. */
    public ItemStack previewStack(boolean storageTarget) {
        // An m_41619_ held stack previews as f_41583_, and split drags show the held stack
        // unchanged.
        if (cursor.heldStack.m_41619_()) return ItemStack.f_41583_;
        if (cursor.splitDrag) return cursor.heldStack;
        int limit = storageTarget
                ? StackSizeManager.resolvePersonalStorage(cursor.heldStack)
                : StackSizeManager.resolveInventory(cursor.heldStack);
        // Storage-to-inventory drags preview the transferCount amount under the inventory limit,
        // at least 1, through m_255036_; all other combinations show the held stack as is.
        if (cursor.heldFromStorage && !storageTarget) {
            int amount = StackSizeManager.transferCount(cursor.heldStack, limit);
            return cursor.heldStack.m_255036_(Math.max(1, amount));
        }
        return cursor.heldStack;
    }

    /**
     * Begins a drag. Holding Ctrl allows it to become a split drag; the grab
     * offset is clamped to stay inside the held item's footprint.
     */
    public void beginGrab(double mouseX, double mouseY, double itemX, double itemY, int cell) {
        // Ctrl splitting is armed only when m_96637_ is true and the source is not a curio,
        // creative, crate or trash item; it becomes a split only once mouseDragged sees enough
        // movement.
        ctrlGrab = Screen.m_96637_() && cursor.heldCurio == null
                && !cursor.heldFromCreative && !cursor.heldFromCrate && !cursor.heldFromTrash;
        grabStartX = mouseX;
        grabStartY = mouseY;
        // Every grab starts as a whole-stack move, whatever the previous drag was.
        cursor.splitDrag = false;
        int pw = footprintWidth() * cell;
        int ph = footprintHeight() * cell;
        // Keeps the grab point inside the footprint. Example: a 2-cell-wide item with cell 18
        // gives pw 36, so a 40-pixel offset clamps to 35 and a negative offset to 0.
        cursor.grabOffX = Math.max(0, Math.min(pw - 1, mouseX - itemX));
        cursor.grabOffY = Math.max(0, Math.min(ph - 1, mouseY - itemY));
        dragging = true;
        InventoryUiSounds.pickup();
    }

    public void mouseDragged(double x, double y) {
        // Split threshold is 3 pixels of straight-line distance. Example: moving 2 right and 2
        // down gives about 2.83, which is not yet a split, while 3 right is.
        if (dragging && ctrlGrab && Math.hypot(x - grabStartX, y - grabStartY) >= 3) {
            cursor.splitDrag = true;
        }
    }

    /** Records the cell that refused placement, for the blocked-ghost blink. */
    public void flashBlockedGrid(int x, int y) {
        blockedGridX = x;
        blockedGridY = y;
        // Each call restarts the 80 ms window and replaces any earlier cell, so only one cell can
        // blink at a time.
        blockedUntil = System.currentTimeMillis() + 80L;
    }

    public boolean isBlockedGrid(int x, int y) {
        // After the deadline this returns false even for the recorded cell.
        return x == blockedGridX && y == blockedGridY
                && System.currentTimeMillis() < blockedUntil;
    }

    /* ── Ghost footprint ── */

    /** Stores the ghost's pixel drawing position, keeping the grab point under the cursor. */
    public void updateGhost(double mouseX, double mouseY, int cell) {
        // With nothing held, the previous ghost position is left as it was.
        if (cursor.heldStack.m_41619_()) return;
        int pw = footprintWidth() * cell;
        int ph = footprintHeight() * cell;
        // Creative give trails the cursor from the ghost center; other drags
        // keep the grab point stuck.
        double keepX = cursor.heldFromCreative ? pw / 2.0
                : Math.max(0, Math.min(pw - 1, cursor.grabOffX));
        double keepY = cursor.heldFromCreative ? ph / 2.0
                : Math.max(0, Math.min(ph - 1, cursor.grabOffY));
        // The ghost's top-left is the mouse minus the kept point. Example: a creative 2x2 item at
        // cell 18 keeps (18, 18), so the ghost centers on the cursor.
        cursor.ghostDrawX = mouseX - keepX;
        cursor.ghostDrawY = mouseY - keepY;
    }

    /**
     * Grid cell nearest to the ghost's top-left, or null when the footprint
     * falls outside the grid or its visible area.
     */
    @Nullable
    public int[] ghostCell(int gridX, int gridY, int cell, int cols, int rows) {
        int fw = footprintWidth();
        int fh = footprintHeight();
        // Rounding snaps to the nearest cell. Example: ghostDrawX 105, gridX 10, cell 18 gives 95
        // / 18 ≈ 5.28, so column 5; at 5.5 or more it snaps to 6.
        int cx = (int) Math.round((cursor.ghostDrawX - gridX) / cell);
        int cy = (int) Math.round((cursor.ghostDrawY - gridY) / cell);
        // The whole footprint must fit: cx + fw past cols or cy + fh past rows returns null rather
        // than a clipped cell.
        if (cx < 0 || cy < 0 || cx + fw > cols || cy + fh > rows) return null;
        // Cells scrolled out of the grid viewport count as off-grid.
        if (!gridViewport.visiblePlacement(cx, cy, fw, fh)) return null;
        return new int[]{cx, cy};
    }

    /** Dry-run placement state: 0 blocked, 1 free, 2 merge/swap is legal. */
    public int gridState(@Nullable GearInventoryData data, int rawCx, int rawCy, int w, int h,
                         int cols, int rows) {
        // Out-of-bounds, hidden by scroll or no data all give 0 before any occupancy check.
        if (rawCx < 0 || rawCy < 0 || rawCx + w > cols || rawCy + h > rows) return 0;
        if (!gridViewport.visiblePlacement(rawCx, rawCy, w, h)) return 0;
        if (data == null) return 0;
        // The grid stack being moved is ignored so it does not collide with its own old footprint.
        GridStack excluded = cursor.heldFromLoc == MoveGearItemPacket.Location.GRID
                ? data.getGrid().getStackAt(cursor.heldFromX, cursor.heldFromY) : null;
        // A split leaves the source stack in place. A zero transferCount or a footprint
        // overlapping the source gives 0, and the source then counts as an obstacle again.
        if (cursor.splitDrag) {
            if (StackSizeManager.transferCount(cursor.heldStack,
                    StackSizeManager.resolveInventory(cursor.heldStack)) == 0) return 0;
            if (excluded != null && data.getGrid().getStacksInArea(
                    rawCx, rawCy, w, h, null).contains(excluded)) return 0;
            excluded = null;
        }
        // A free area wins before any merge or swap is considered.
        if (data.getGrid().canPlace(rawCx, rawCy, w, h, excluded)) return 1;

        List<GridStack> overlapping = data.getGrid().getStacksInArea(rawCx, rawCy, w, h, excluded);
        // Anything other than exactly one overlapping stack gives 0.
        if (overlapping.size() != 1) return 0;
        GridStack hovered = overlapping.get(0);
        // Merging needs the same item variant and a resident below its resolveInventory limit, and
        // gives 2 whatever the ghost's alignment.
        if (ItemIdentity.sameStackVariant(cursor.heldStack, hovered.getStack())
                && hovered.getStack().m_41613_() < StackSizeManager.resolveInventory(hovered.getStack())) return 2;
        if (cursor.splitDrag || cursor.heldFromStorage) return 0;
        // A swap also needs the ghost's top-left exactly on the hovered stack's origin; partial
        // overlaps give 0.
        if (rawCx != hovered.getX() || rawCy != hovered.getY()) return 0;

        // Equipment source: its slot must accept the hovered item.
        boolean slotSwap = cursor.heldFromLoc != null
                && cursor.heldFromLoc != MoveGearItemPacket.Location.GRID
                && equipmentPanel.accepts(cursor.heldFromLoc, hovered.getStack(), data);
        // Grid source: the two stacks swap origins.
        boolean gridSwap = cursor.heldFromLoc == MoveGearItemPacket.Location.GRID
                && excluded != null;
        // Storage source: the hovered item must fit back at the storage origin.
        boolean storageSwap = cursor.heldFromStorage && !cursor.heldStack.m_41619_();
        // Curios source: an unmanaged curio slot must accept and hold the hovered stack.
        boolean curioSwap = false;
        if (cursor.heldCurio != null
                && CuriosEquipmentManager.managedPlate(cursor.heldCurio) < 0) {
            // The curio slot is looked up for Minecraft.m_91087_().f_91074_, and the hovered stack
            // must pass accepts and fit within that slot's limit.
            CuriosSlotTransactions.Slot source = CuriosEquipmentBridge.slot(
                    Minecraft.m_91087_().f_91074_, cursor.heldCurio);
            curioSwap = source != null && source.accepts(hovered.getStack())
                    && source.limit(hovered.getStack()) >= hovered.getStack().m_41613_();
        }
        // With no applicable kind of swap, the state is blocked.
        if (!slotSwap && !gridSwap && !storageSwap && !curioSwap) return 0;

        // Swap destination area: the hovered stack's effective footprint must
        // fit the place the held stack vacated.
        GridItemProperties.Size hovSize = GridItemProperties.get(hovered.getStack());
        boolean hovRot = hovered.isRotated();
        // The hovered stack's footprint keeps its current orientation when sent back to the grid
        // origin.
        int tw = hovRot ? hovSize.height() : hovSize.width();
        int th = hovRot ? hovSize.width() : hovSize.height();
        // The held stack must fit at the drop cell once both the moved stack and the hovered stack
        // are ignored.
        boolean heldDestinationFree = data.getGrid()
                .canPlaceIgnoringTwo(rawCx, rawCy, w, h, excluded, hovered);
        boolean hovDestinationFree;
        if (gridSwap) {
            // For grid swaps the hovered stack must fit at the moved stack's origin, again
            // ignoring both stacks.
            hovDestinationFree = data.getGrid()
                    .canPlaceIgnoringTwo(excluded.getX(), excluded.getY(), tw, th, excluded, hovered);
        } else if (storageSwap) {
            // The hovered item must land exactly where the held one came from,
            // in either orientation.
            hovDestinationFree = false;
            var source = ClientPersonalStorageData.entryAt(
                    cursor.storageSrcTab, cursor.storageSrcX, cursor.storageSrcY);
            for (int r = 0; r <= 1 && !hovDestinationFree; r++) {
                int effective = hovered.getRotation() % 2 ^ r;
                int sw = effective != 0 ? hovSize.height() : hovSize.width();
                int sh = effective != 0 ? hovSize.width() : hovSize.height();
                if (cursor.storageSrcX + sw <= ClientPersonalStorageData.cols()
                        && cursor.storageSrcY + sh <= ClientPersonalStorageData.rows()) {
                    hovDestinationFree = storagePanel.areaFreeEx(
                            cursor.storageSrcTab, cursor.storageSrcX, cursor.storageSrcY,
                            sw, sh, source, null);
                }
            }
        } else {
            // Equipment and curios swaps need no extra room check here.
            hovDestinationFree = true;
        }
        // The state is 2 only when both sides of the swap have room; otherwise it is 0.
        return heldDestinationFree && hovDestinationFree ? 2 : 0;
    }

    /** Storage-target placement state with the same visual contract. */
    public int storageState(@Nullable GearInventoryData data, int rawCx, int rawCy, int w, int h) {
        int cols = ClientPersonalStorageData.cols();
        int rows = ClientPersonalStorageData.rows();
        int activeTab = ClientPersonalStorageData.activeTab();
        // A locked active tab blocks every storage placement.
        if (!ClientPersonalStorageData.isUnlocked(activeTab)) return 0;
        if (rawCx < 0 || rawCy < 0 || rawCx + w > cols || rawCy + h > rows) return 0;
        boolean fromPersonal = cursor.heldFromStorage && !cursor.heldStack.m_41619_();
        boolean fromGrid = !fromPersonal && cursor.heldFromLoc == MoveGearItemPacket.Location.GRID
                && !cursor.heldStack.m_41619_();
        boolean fromSlot = !fromPersonal && cursor.heldFromLoc != null
                && cursor.heldFromLoc != MoveGearItemPacket.Location.GRID
                && !cursor.heldStack.m_41619_();
        ClientPersonalStorageData.Entry source = fromPersonal
                ? ClientPersonalStorageData.entryAt(
                cursor.storageSrcTab, cursor.storageSrcX, cursor.storageSrcY) : null;
        // Bag items can never target personal storage, whatever the cell.
        if (cursor.heldFromBag) return 0;
        if (cursor.splitDrag) {
            if (StackSizeManager.transferCount(cursor.heldStack,
                    storageMax(cursor.heldStack)) == 0) return 0;
            // Rectangle overlap test against the source entry. Example: a source at x 2 with width
            // 2 spans columns 2 to 3, so a 1-wide drop at column 3 overlaps and is blocked.
            if (source != null && source.tab == activeTab && rawCx < source.x
                    + storagePanel.entryW(source) && rawCx + w > source.x
                    && rawCy < source.y + storagePanel.entryH(source)
                    && rawCy + h > source.y) return 0;
            source = null;
        }

        // The source entry is ignored here, so a whole-stack move may overlap its own old cells.
        if (storagePanel.areaFree(activeTab, rawCx, rawCy, w, h, source)) return 1;
        ClientPersonalStorageData.Entry merge = null;
        int overlaps = 0;
        // Counts entries on the active tab that overlap the footprint, excluding the source; a
        // merge or swap needs exactly one.
        for (ClientPersonalStorageData.Entry entry : ClientPersonalStorageData.items) {
            if (entry == source || entry.tab != activeTab) continue;
            if (rawCx < entry.x + storagePanel.entryW(entry)
                    && rawCx + w > entry.x
                    && rawCy < entry.y + storagePanel.entryH(entry)
                    && rawCy + h > entry.y) {
                merge = entry;
                overlaps++;
            }
        }
        if (overlaps != 1 || merge == null) return 0;
        // A matching entry below storageMax merges with state 2 regardless of alignment.
        if (ItemStack.m_150942_(cursor.heldStack, merge.stack)
                && merge.stack.m_41613_() < storageMax(merge.stack)) return 2;
        // Full same-item targets are rejected. Different items may swap, but
        // only when one plain source stack can represent the resulting move.
        if (cursor.splitDrag) return 0;
        // For grid and equipment sources the displaced entry goes into the inventory, so an entry
        // holding more than resolveInventory cannot swap.
        if (!fromPersonal && merge.stack.m_41613_()
                > StackSizeManager.resolveInventory(merge.stack)) return 0;
        // A personal source on a locked tab cannot receive the displaced entry.
        if (fromPersonal && !ClientPersonalStorageData.isUnlocked(cursor.storageSrcTab)) return 0;
        if (rawCx != merge.x || rawCy != merge.y) return 0;
        boolean destinationFree = false;
        GridItemProperties.Size mergeSize = GridItemProperties.get(merge.stack);
        if (fromPersonal && source != null) {
            // Tries the displaced entry in its own orientation, then flipped. With rot 1, r 0
            // gives effective 1 and swapped axes, and r 1 gives 0 and native axes. The loop stops
            // at the first fit.
            for (int r = 0; r <= 1 && !destinationFree; r++) {
                int effective = merge.rot % 2 ^ r;
                int sw = effective != 0 ? mergeSize.height() : mergeSize.width();
                int sh = effective != 0 ? mergeSize.width() : mergeSize.height();
                if (source.x + sw <= cols && source.y + sh <= rows) {
                    destinationFree = storagePanel.areaFreeEx(
                            source.tab, source.x, source.y, sw, sh, source, merge);
                }
            }
        } else if (fromGrid && data != null) {
            // For a grid source, the displaced entry must fit at the held stack's grid origin,
            // ignoring that stack.
            GridStack sourceStack = data.getGrid().getStackAt(cursor.heldFromX, cursor.heldFromY);
            for (int r = 0; r <= 1 && !destinationFree; r++) {
                int effective = merge.rot % 2 ^ r;
                int sw = effective != 0 ? mergeSize.height() : mergeSize.width();
                int sh = effective != 0 ? mergeSize.width() : mergeSize.height();
                destinationFree = data.getGrid().canPlaceIgnoringTwo(
                        cursor.heldFromX, cursor.heldFromY, sw, sh, sourceStack, null);
            }
        } else if (fromSlot) {
            // For an equipment source, the slot the held item left must accept the displaced
            // stack.
            destinationFree = equipmentPanel.accepts(cursor.heldFromLoc, merge.stack, data);
        }
        if (!destinationFree) return 0;
        // Finally the held footprint must fit at the drop cell ignoring both the source and the
        // displaced entry.
        return storagePanel.areaFreeEx(activeTab, rawCx, rawCy, w, h,
                source, merge) ? 2 : 0;
    }

    /**
     * Storage cell nearest to the ghost's top-left (scroll included, consistent
     * with {@link #ghostCell}); null when the footprint does not fit there.
     */
    @Nullable
    public int[] storageCell(int w, int h, int cell) {
        int cols = ClientPersonalStorageData.cols();
        int rows = ClientPersonalStorageData.rows();
        // A footprint wider or taller than the whole storage grid can never land, so this returns
        // null before any rounding.
        if (w > cols || h > rows) return null;
        // Same rounding as ghostCell, with scroll added to y. Example: ghost y 90, gridY 40,
        // scroll 36, cell 18 gives 86 / 18 ≈ 4.78, so row 5.
        int cx = (int) Math.round((cursor.ghostDrawX - storagePanel.gridX()) / cell);
        int cy = (int) Math.round((cursor.ghostDrawY - storagePanel.gridY()
                + storagePanel.scrollOffsetPx()) / cell);
        if (cx < 0 || cy < 0 || cx + w > cols || cy + h > rows) return null;
        return new int[]{cx, cy};
    }

    /** Whether the ghost footprint overlaps the storage grid area at all. */
    public boolean touchesStorage(int w, int h, int cell) {
        int cols = ClientPersonalStorageData.cols();
        double gx = cursor.ghostDrawX, gy = cursor.ghostDrawY;
        // Standard box-overlap test. The grid is cols * cell pixels wide and gridH pixels tall,
        // and the ghost is w by h cells starting at its draw position; touching edges do not count
        // as overlap.
        return gx + w * cell > storagePanel.gridX() && gy + h * cell > storagePanel.gridY()
                && gx < storagePanel.gridX() + cols * cell
                && gy < storagePanel.gridY() + storagePanel.gridH();
    }
}
