/*
 * Turns one mouse click on the gear screen into at most one action: a quick transfer sent to the
 * server as a MoveGearItemPacket, a pickup that starts a drag, an upgrade install, an inspect, an
 * ammo fill or extract, or the item context menu. The screen builds a fresh ClickContext for each
 * click, and handle tries the private handlers in a fixed order, stopping at the first one that
 * returns true. Pickup writes the held stack and its origin into the GearCursorState it shares
 * with GearDragController, and the ammo handler later reads those same fields. Upgrade, inspect
 * and ammo work is handed to callbacks the screen supplies.
 */
package com.pribetor.hdws.client.gear.screen.input;

import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.context.ItemContextMenu;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.gear.screen.grid.InventoryGridPanel;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.gear.AmmoBoxBridge;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.storage.StorageUpgradeItem;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Dispatches mouse-button clicks for the Gear / Inventory screen.
 *
 * <p>The screen snapshots hit-test data ({@link SlotHit}, grid geometry, flags) into a
 * {@link ClickContext} and asks this controller to handle the click.
 */
public final class GearClickController {
    /**
     * Shared, mutable cursor state: handlePickup writes the held stack and its origin here, and
     * handleAmmoBox reads them back to find the source of a fill or extract.
     */
    private final GearCursorState cursor;
    private final GearDragController dragController;
    private final InventoryGridPanel gridPanel;
    private final ItemContextMenu contextMenu;
    /**
     * Decides whether an item may be inspected, both for the Shift+Right shortcut and for the
     * inspect flag passed to the context menu.
     */
    private final Predicate<ItemStack> inspectable;
    private final InspectHandler inspectHandler;
    private final UpgradeHandler upgradeHandler;
    private final AmmoPacketHandler ammoHandler;

    /**
     * For a grid item the callback gets GRID and the item's grid origin; for an equipment slot it
     * gets the slot's location with 0,0.
     */
    @FunctionalInterface
    public interface InspectHandler { void inspect(MoveGearItemPacket.Location loc, int x, int y, ItemStack stack); }
    /**
     * Receives the grid origin of the upgrade item that was Shift+Right-clicked.
     */
    @FunctionalInterface
    public interface UpgradeHandler { void apply(int gridX, int gridY); }
    /**
     * The source is always the held item's recorded origin, and the destination is a grid cell:
     * either the target item's origin or the empty cell under the mouse.
     */
    @FunctionalInterface
    public interface AmmoPacketHandler { void send(MoveGearItemPacket.Location srcLoc, int srcX, int srcY, int dstX, int dstY); }

    /**
     * Stores every collaborator as given, with no null checks, so each one must be non-null before
     * the first click arrives.
     */
    public GearClickController(
        GearCursorState cursor,
        GearDragController dragController,
        InventoryGridPanel gridPanel,
        ItemContextMenu contextMenu,
        Predicate<ItemStack> inspectable,
        InspectHandler inspectHandler,
        UpgradeHandler upgradeHandler,
        AmmoPacketHandler ammoHandler
    ) {
        this.cursor = cursor;
        this.dragController = dragController;
        this.gridPanel = gridPanel;
        this.contextMenu = contextMenu;
        this.inspectable = inspectable;
        this.inspectHandler = inspectHandler;
        this.upgradeHandler = upgradeHandler;
        this.ammoHandler = ammoHandler;
    }

    /**
     * Slot hit data for the slot under the cursor: its location, screen bounds and stack.
     */
    public record SlotHit(
        MoveGearItemPacket.Location location,
        int x,
        int y,
        int w,
        int h,
        ItemStack stack
    ) {}

    /**
     * Snapshot of everything the controller needs to classify a click.
     */
    public record ClickContext(
        @Nullable GearInventoryData data,
        int gridX,
        int gridY,
        int cell,
        int cols,
        int rows,
        boolean filtered,
        boolean overToolbar,
        int screenWidth,
        int screenHeight,
        @Nullable SlotHit slotHit
    ) {}

    /** Returns true when the click has been consumed and the screen should not process it further. */
    public boolean handle(double mx, double my, int button, boolean shift, ClickContext cx) {
        // The order decides which gesture wins. For example, a Shift+Right-click on an item that
        // is neither an upgrade nor inspectable is not consumed by handleShiftRight. It then falls
        // through to the ammo handler and finally to the context menu.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && shift && handleShiftLeft(mx, my, cx)) {
            return true;
        }
        // A pickup is tried only when m_41619_ holds for the held stack, so a left-click made
        // while carrying something goes back to the screen.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && cursor.heldStack.m_41619_() && handlePickup(mx, my, cx)) {
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && shift && handleShiftRight(mx, my, cx)) {
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && handleAmmoBox(mx, my, cx)) {
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && handleContextMenu(mx, my, cx)) {
            return true;
        }
        return false;
    }

    /**
     * Shift+LeftClick: quick-equip a grid item, or move the hovered slot's item into the first
     * free grid spot.
     */
    private boolean handleShiftLeft(double mx, double my, ClickContext cx) {
        if (cx.data() == null) {
            return false;
        }
        GridStack gs = gridPanel.stackAt(mx, my);
        // Upgrade items are skipped here so that they fall through to the slot check. Installing
        // them is left to Shift+Right-click.
        if (gs != null && !cx.overToolbar() && !(gs.getStack().m_41720_() instanceof StorageUpgradeItem)) {
            // The source is the grid item's origin. The destination is AUTO_EQUIP, and its
            // coordinates and rotation are all zero.
            ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                MoveGearItemPacket.Location.GRID,
                gs.getX(),
                gs.getY(),
                MoveGearItemPacket.Location.AUTO_EQUIP,
                0,
                0,
                0
            ));
            InventoryUiSounds.quickTransfer();
            return true;
        }
        // No grid item applies, so the click falls back to the equipment slot under the cursor.
        // Equipment slots always send 0,0 as their coordinates.
        SlotHit slot = cx.slotHit();
        if (slot == null) {
            return false;
        }
        // While filtered, shift+click on a slot is consumed without a transfer.
        if (cx.filtered()) {
            return true;
        }
        // Auto-place an equipment slot into the first empty grid spot if grid has room.
        if (slot.stack().m_41619_()) {
            return true;
        }
        // Both passes scan row by row, top to bottom and left to right, so the first free top-left
        // cell wins. The upper bounds keep the whole footprint inside the grid; for example, a 2x3
        // item in a 4x5 grid tries x from 0 to 2 and y from 0 to 2.
        GridItemProperties.Size size = GridItemProperties.get(slot.stack());
        int itemW = size.width();
        int itemH = size.height();
        int placeX = -1;
        int placeY = -1;
        int placeRot = 0;
        outer:
        for (int y = 0; y <= cx.rows() - itemH; y++) {
            for (int x = 0; x <= cx.cols() - itemW; x++) {
                if (cx.data().getGrid().canPlace(x, y, itemW, itemH, null)) {
                    placeX = x;
                    placeY = y;
                    break outer;
                }
            }
        }
        // The second pass tries the item turned sideways: width and height swap in both the loop
        // bounds and canPlace, and placeRot becomes 1. For example, a 1x3 item in a 2-row grid has
        // no unrotated position (y would run only while y <= -1), but rotated it fits in row 0 or
        // 1.
        if (placeX == -1) {
            outer:
            for (int y = 0; y <= cx.rows() - itemW; y++) {
                for (int x = 0; x <= cx.cols() - itemH; x++) {
                    if (cx.data().getGrid().canPlace(x, y, itemH, itemW, null)) {
                        placeX = x;
                        placeY = y;
                        placeRot = 1;
                        break outer;
                    }
                }
            }
        }
        // If neither pass finds room, no packet is sent, but the click is still consumed.
        if (placeX != -1) {
            ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                slot.location(),
                0,
                0,
                MoveGearItemPacket.Location.GRID,
                placeX,
                placeY,
                placeRot
            ));
            InventoryUiSounds.quickTransfer();
        }
        return true;
    }

    /** Pick up the item currently under the cursor (from the grid or equipment slots). */
    private boolean handlePickup(double mx, double my, ClickContext cx) {
        if (cx.overToolbar()) {
            return false;
        }
        if (cx.data() == null) {
            return false;
        }

        // Equipment slots are checked before the grid. A slot origin is recorded with zero
        // coordinates and zero rotation, and the cursor keeps the result of m_41777_ rather than
        // the slot's own stack object.
        SlotHit slot = cx.slotHit();
        if (slot != null && !slot.stack().m_41619_()) {
            dragController.rememberOrigin(slot.location(), 0, 0, 0);
            cursor.heldStack = slot.stack().m_41777_();
            cursor.heldFromLoc = slot.location();
            cursor.heldFromX = 0;
            cursor.heldFromY = 0;
            cursor.heldRotated = 0;
            // The slot's screen top-left is passed so that the grab offset is measured from the
            // slot's drawn corner.
            dragController.beginGrab(mx, my, slot.x(), slot.y(), cx.cell());
            return true;
        }

        GridStack gs = gridPanel.stackAt(mx, my);
        if (gs == null) {
            return false;
        }
        dragController.rememberOrigin(MoveGearItemPacket.Location.GRID, gs.getX(), gs.getY(), gs.getRotation());
        cursor.heldStack = gs.getStack().m_41777_();
        cursor.heldFromLoc = MoveGearItemPacket.Location.GRID;
        cursor.heldFromX = gs.getX();
        cursor.heldFromY = gs.getY();
        cursor.heldRotated = gs.getRotation();

        // The drawn cell position from visualPosOf is converted to pixels, not the item's stored
        // origin. For example, gridX 100, cell 18 and a visual column of 3 give absX = 100 + 54 =
        // 154.
        int[] sglPos = gridPanel.visualPosOf(gs);
        int absX = cx.gridX() + sglPos[0] * cx.cell();
        int absY = cx.gridY() + sglPos[1] * cx.cell();
        dragController.beginGrab(mx, my, absX, absY, cx.cell());
        return true;
    }

    /** Shift+Right-click: upgrade install or item inspect. */
    private boolean handleShiftRight(double mx, double my, ClickContext cx) {
        // The upgrade check runs before the toolbar and null-data checks, so an upgrade is applied
        // even while those guards would reject everything else.
        GearInventoryData data = cx.data();
        GridStack gs = gridPanel.stackAt(mx, my);
        if (gs != null && gs.getStack().m_41720_() instanceof StorageUpgradeItem) {
            upgradeHandler.apply(gs.getX(), gs.getY());
            return true;
        }
        if (cx.overToolbar() || data == null) {
            return false;
        }
        // A grid item is inspected first; an equipment slot is used only if no inspectable grid
        // item is under the cursor.
        if (gs != null && inspectable.test(gs.getStack())) {
            inspectHandler.inspect(MoveGearItemPacket.Location.GRID, gs.getX(), gs.getY(), gs.getStack());
            return true;
        }
        SlotHit slot = cx.slotHit();
        if (slot != null && !slot.stack().m_41619_() && inspectable.test(slot.stack())) {
            inspectHandler.inspect(slot.location(), 0, 0, slot.stack());
            return true;
        }
        return false;
    }

    /** Right-click while holding an item: fill the hovered item from it, or extract into an empty cell. */
    private boolean handleAmmoBox(double mx, double my, ClickContext cx) {
        // The handler bails out if m_41619_ holds for the held stack, if the origin is unknown, if
        // the item came from creative, bag or trash, or if the view is filtered or the cursor is
        // over the toolbar.
        if (cursor.heldStack.m_41619_()
            || cursor.heldFromLoc == null
            || cursor.heldFromCreative
            || cursor.heldFromBag
            || cursor.heldFromTrash
            || cx.filtered()
            || cx.overToolbar()) {
            return false;
        }
        // gridCell is non-null only inside the grid's cell range, and only then is a grid item
        // looked up.
        int[] cell = gridCell(mx, my, cx);
        GridStack targetGs = cell != null ? gridPanel.stackAt(mx, my) : null;
        // A fill needs a target stack that fails m_41619_ and that is not the spot the held item
        // came from. For example, an item held from GRID (2,1) is never filled into itself.
        // AmmoBoxBridge must also accept the pair.
        if (targetGs != null && !targetGs.getStack().m_41619_()
            && (cursor.heldFromLoc != MoveGearItemPacket.Location.GRID
                || cursor.heldFromX != targetGs.getX()
                || cursor.heldFromY != targetGs.getY())
            && AmmoBoxBridge.canFill(cursor.heldStack, targetGs.getStack())
        ) {
            ammoHandler.send(
                cursor.heldFromLoc,
                cursor.heldFromX,
                cursor.heldFromY,
                targetGs.getX(),
                targetGs.getY()
            );
            return true;
        }
        // An extract needs an empty cell inside the grid. The self-check compares the origin with
        // the clicked cell, so an item held from GRID (2,1) does not extract into cell (2,1).
        if (targetGs == null && cell != null
            && (cursor.heldFromLoc != MoveGearItemPacket.Location.GRID
                || cursor.heldFromX != cell[0]
                || cursor.heldFromY != cell[1])
            && AmmoBoxBridge.canExtract(cursor.heldStack)
        ) {
            ammoHandler.send(
                cursor.heldFromLoc,
                cursor.heldFromX,
                cursor.heldFromY,
                cell[0],
                cell[1]
            );
            return true;
        }
        return false;
    }

    /** Right-click (no shift): open the item context menu. */
    private boolean handleContextMenu(double mx, double my, ClickContext cx) {
        if (cx.filtered() || cx.data() == null) {
            return false;
        }
        GridStack gs = gridPanel.stackAt(mx, my);
        if (gs != null && !gs.getStack().m_41619_() && !cx.overToolbar()) {
            int[] sgl = gridPanel.visualPosOf(gs);
            // gridH is the number of rows the item covers on screen, which is its width when
            // rotated. The menu opens below the item's bottom-left corner; for example, gridY 40,
            // visual row 2, gridH 3 and cell 18 give absY = 40 + 5*18 = 130.
            int gridH = gs.isRotated() ? gs.getWidth() : gs.getHeight();
            int absX = cx.gridX() + sgl[0] * cx.cell();
            int absY = cx.gridY() + (sgl[1] + gridH) * cx.cell();
            // The final argument tells the menu whether to offer inspect, using the same predicate
            // as Shift+Right-click.
            contextMenu.open(new ItemContextMenu.Target(
                gs.getStack(),
                MoveGearItemPacket.Location.GRID,
                gs.getX(),
                gs.getY(),
                gs.getRotation(),
                gs.isPinned(),
                false,
                -1,
                -1,
                -1,
                inspectable.test(gs.getStack())
            ), absX, absY, cx.screenWidth(), cx.screenHeight());
            return true;
        }
        SlotHit slot = cx.slotHit();
        if (slot != null && !slot.stack().m_41619_()) {
            // An equipment slot's menu is anchored just below the slot's bounds, at slot.y +
            // slot.h.
            contextMenu.open(new ItemContextMenu.Target(
                slot.stack(),
                slot.location(),
                0,
                0,
                0,
                false,
                false,
                -1,
                -1,
                -1,
                inspectable.test(slot.stack())
            ), slot.x(), slot.y() + slot.h(), cx.screenWidth(), cx.screenHeight());
            return true;
        }
        return false;
    }

    /** Convert a mouse position to a grid cell (col,row) or {@code null} if outside the grid. */
    @Nullable
    private int[] gridCell(double mx, double my, ClickContext cx) {
        // The panel's own bounds are checked first, then the position is turned into offsets from
        // the grid origin.
        if (!gridPanel.containsMouse(mx, my)) {
            return null;
        }
        double gx = mx - cx.gridX();
        double gy = my - cx.gridY();
        // Negative offsets must be rejected before the int cast, because the cast truncates toward
        // zero. Without this check, gx = -5 with cell 18 would give (int)(-0.28) = 0 and map to
        // column 0.
        if (gx < 0 || gy < 0) {
            return null;
        }
        // For example, mx 154.9, gridX 100 and cell 18 give gx 54.9, and 54.9 / 18 = 3.05, which
        // truncates to column 3. The result is then range-checked against cols and rows.
        int cellX = (int) (gx / cx.cell());
        int cellY = (int) (gy / cx.cell());
        if (cellX < 0 || cellY < 0 || cellX >= cx.cols() || cellY >= cx.rows()) {
            return null;
        }
        return new int[]{cellX, cellY};
    }
}
