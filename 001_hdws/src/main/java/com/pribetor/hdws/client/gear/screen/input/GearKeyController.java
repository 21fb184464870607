package com.pribetor.hdws.client.gear.screen.input;

import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.network.MoveGearItemPacket;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Handles gear-screen keyboard input (number-key quick binds, R-rotate, drop key).
 */
public final class GearKeyController {
    private final GearCursorState cursor;
    private final GearDragController drag;
    private final GearItemLocator itemLocator;
    private final QuickBindHandler quickBind;
    private final DropHandler dropHandler;

    @FunctionalInterface
    public interface QuickBindHandler { void toggle(int slotIdx, ItemStack stack); }
    @FunctionalInterface
    public interface DropHandler { void drop(MoveGearItemPacket.Location loc, int fromX, int fromY); }

    public GearKeyController(
        GearCursorState cursor,
        GearDragController drag,
        GearItemLocator itemLocator,
        QuickBindHandler quickBind,
        DropHandler dropHandler
    ) {
        this.cursor = cursor;
        this.drag = drag;
        this.itemLocator = itemLocator;
        this.quickBind = quickBind;
        this.dropHandler = dropHandler;
    }

    /** Snapshot of inputs the controller needs to resolve a key press. */
    public record KeyContext(
        @Nullable GearInventoryData data,
        double mouseX,
        double mouseY,
        int cell,
        boolean overToolbar,
        boolean allowEquipmentDrop,
        ItemStack itemUnderMouse
    ) {}

    /** Returns true when the key has been consumed. Caller passes the already-resolved drop key. */
    public boolean handle(int keyCode, boolean dropPressed, KeyContext cx) {
        // 1-9 (or keypad 1-9) → toggle quick-bind on the hovered item.
        int quickSlot = quickSlot(keyCode);
        // This is checked before R and the drop key. If the drop key is a digit and an item is
        // hovered, the quick-bind toggle wins. A null itemUnderMouse is tolerated.
        if (quickSlot != -1 && cx.itemUnderMouse() != null && !cx.itemUnderMouse().m_41619_()) {
            quickBind.toggle(quickSlot, cx.itemUnderMouse());
            return true;
        }
        // R → rotate held item around its grab point.
        if (keyCode == GLFW.GLFW_KEY_R && !cursor.heldStack.m_41619_()) {
            rotateHeld(cx.cell());
            return true;
        }
        // Drop key → drop the held stack at its origin, or drop the hovered item to the world.
        if (dropPressed) {
            return handleDrop(cx);
        }
        return false;
    }

    private static int quickSlot(int keyCode) {
        // Digit 1 maps to slot 0 through digit 9 to slot 8. Every other key gives -1.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) return keyCode - GLFW.GLFW_KEY_1;
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) return keyCode - GLFW.GLFW_KEY_KP_1;
        return -1;
    }

    private void rotateHeld(int cell) {
        // The held item's visible footprint in pixels (w, h) before this rotation. Rotating 90°
        // mathematically maps the offset (gox - w/2, goy - h/2) onto a rotated rect with (h/2, w/2)
        // half-extents. We rotate the *offset*, not the item's visual rect — that way the grab
        // point stays pinned to the cursor as the item spins.
        int w = drag.footprintWidth() * cell;
        int h = drag.footprintHeight() * cell;
        double offX = cursor.grabOffX - w / 2.0;
        double offY = cursor.grabOffY - h / 2.0;
        // Standard +90° rotation in screen coords (y-axis down): (x, y) -> (-y, x). Right → Down → Left → Up.
        double newOffX = -offY;
        double newOffY = offX;
        // The value wraps from 3 back to 0, so four presses return to the starting orientation.
        cursor.heldRotated = (cursor.heldRotated + 1) % 4;
        // The footprint is read again after heldRotated advances, so w2 and h2 follow whatever the
        // drag controller reports for the new orientation. Example: cell 16, a 2x1 footprint (w
        // 32, h 16) and grab (28, 8) give offset (12, 0), which becomes (0, 12). If the footprint
        // becomes 1x2 (w2 16, h2 32), the grab becomes (8, 28).
        int w2 = drag.footprintWidth() * cell;
        int h2 = drag.footprintHeight() * cell;
        // The grab is clamped to the last pixel inside the footprint, so it never lands outside
        // the item.
        cursor.grabOffX = Math.max(0, Math.min(w2 - 1, w2 / 2.0 + newOffX));
        cursor.grabOffY = Math.max(0, Math.min(h2 - 1, h2 / 2.0 + newOffY));
        InventoryUiSounds.rotate();
    }

    private boolean handleDrop(KeyContext cx) {
        // If we're already holding something, the drop key cancels the drag and returns it to origin.
        if (!cursor.heldStack.m_41619_()) {
            return dropHeld();
        }
        // Otherwise drop the hovered item directly to the world. Blocked over the hotbar.
        if (cx.overToolbar()) {
            return false;
        }
        if (cx.data() == null) {
            return false;
        }
        // When equipment drops are disallowed, the grid under the cursor is still checked.
        if (cx.allowEquipmentDrop()) {
            GearItemLocator.EquipmentHit eq = itemLocator.equipmentAt(cx.mouseX(), cx.mouseY(), cx.data());
            if (eq != null && !eq.stack().m_41619_()) {
                // The slot is cleared locally before the drop is sent, so the screen stops showing
                // the item without waiting for a reply.
                cx.data().setSlot(eq.slot(), ItemStack.f_41583_);
                dropHandler.drop(eq.location(), 0, 0);
                InventoryUiSounds.drop();
                return true;
            }
        }
        GridStack gridStack = itemLocator.gridAt(cx.mouseX(), cx.mouseY());
        if (gridStack != null) {
            // Grid items are removed locally in the same way. The drop is addressed by the stored
            // position.
            cx.data().getGrid().getItems().remove(gridStack);
            dropHandler.drop(MoveGearItemPacket.Location.GRID, gridStack.getX(), gridStack.getY());
            InventoryUiSounds.drop();
            return true;
        }
        return false;
    }

    private boolean dropHeld() {
        // Items held from creative, bag, storage, crate or trash are just released: reset the
        // source markers and cancel the hold without a drop.
        if (cursor.heldFromCreative) {
            cursor.heldFromCreative = false;
            cancelHeld();
            return true;
        }
        if (cursor.heldFromBag) {
            cursor.heldFromBag = false;
            cursor.bagSrcX = -1;
            cursor.bagSrcY = -1;
            cancelHeld();
            return true;
        }
        if (cursor.heldFromStorage) {
            cursor.heldFromStorage = false;
            cursor.storageSrcTab = -1;
            cursor.storageSrcX = -1;
            cursor.storageSrcY = -1;
            cancelHeld();
            return true;
        }
        if (cursor.heldFromCrate) {
            cursor.heldFromCrate = false;
            cursor.crateSrcX = -1;
            cursor.crateSrcY = -1;
            cancelHeld();
            return true;
        }
        if (cursor.heldFromTrash) {
            cursor.heldFromTrash = false;
            cursor.trashSrcId = -1L;
            cancelHeld();
            return true;
        }
        // If origin is unknown, silently cancel the drag rather than throwing the item.
        MoveGearItemPacket.Location origLoc = cursor.heldFromLoc;
        int origX = cursor.heldFromX;
        int origY = cursor.heldFromY;
        if (origLoc == null) {
            cancelHeld();
            return true;
        }
        // The held stack itself is not sent. The drop names the stored origin.
        dropHandler.drop(origLoc, origX, origY);
        InventoryUiSounds.drop();
        cancelHeld();
        return true;
    }

    /** Clears the held item through the drag controller. */
    private void cancelHeld() {
        drag.cancelHeld();
    }
}
