/*
 * Immutable per-click bundle of grid geometry, modifier flags, screen size and collaborators, with
 * grid-only click handling for the gear panel. simpleGridClick sends a right-click to the context
 * menu, and a left-click first to the Shift quick-equip and otherwise to starting a drag. Every
 * action declines over the toolbar or unless m_41619_ holds for the cursor's held stack. A drag
 * start writes the held stack and its origin into the shared GearCursorState, then calls
 * rememberOrigin and beginGrab on the drag controller. Because the record is built per click, the
 * geometry always reflects the current layout.
 */
package com.pribetor.hdws.client.gear.screen.input;

import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.context.ItemContextMenu;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.gear.screen.grid.InventoryGridPanel;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Grid click handling for the gear panel: context menu, shift quick-equip and drag start.
 * Bundles cursor state, grid hit-testing, context-menu dispatch, and click-guard coordinates.
 */
public record GearPanelInput(
    GearCursorState cursor,
    GearDragController drag,
    InventoryGridPanel grid,
    ItemContextMenu contextMenu,
    int gridX,
    int gridY,
    int cell,
    int screenWidth,
    int screenHeight,
    boolean shift,
    boolean control,
    boolean overToolbar,
    GearInventoryData data,
    Predicate<ItemStack> inspectable,
    GearDragController.PendingMoveHandler pending
) {

    /**
     * Hit-tests through the grid panel, so only grid items are found, never equipment slots.
     */
    public GridStack gridAt(double mouseX, double mouseY) {
        return grid.stackAt(mouseX, mouseY);
    }

    /** Opens the right-click context menu for the grid item under cursor, when applicable. */
    public boolean openGridContext(double mouseX, double mouseY) {
        // A context menu is never opened while an item is held, unlike GearClickController's
        // version, which does not look at the cursor.
        if (overToolbar || !cursor.heldStack.m_41619_()) {
            return false;
        }
        GridStack gs = gridAt(mouseX, mouseY);
        if (gs == null || gs.getStack().m_41619_()) return false;

        // The menu is placed below the item's bottom-left corner, using its drawn position. For
        // example, gridX 100, gridY 40, cell 18, visual position (3,2) and a footprint of 3 rows
        // give the point (154, 130).
        int[] sgl = grid.visualPosOf(gs);
        int gridH = gs.isRotated() ? gs.getWidth() : gs.getHeight();
        int absX = gridX + sgl[0] * cell;
        int absY = gridY + (sgl[1] + gridH) * cell;
        contextMenu.open(
            new ItemContextMenu.Target(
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
            ),
            absX,
            absY,
            screenWidth,
            screenHeight
        );
        return true;
    }

    /** Shift+left-click: quick-equip a grid item into its matching gear slot. */
    public boolean shiftEquip(double mouseX, double mouseY) {
        // Shift comes from the record's flag captured at build time, not from the current button
        // state.
        if (!shift || overToolbar || !cursor.heldStack.m_41619_()) {
            return false;
        }
        GridStack gs = gridAt(mouseX, mouseY);
        if (gs == null) return false;

        // The source is the grid item's origin and the destination is AUTO_EQUIP with zero
        // coordinates and rotation. Unlike GearClickController, upgrade items are not excluded
        // here.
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

    /** Left-click on a grid item starts a drag-from-grid gesture. */
    public boolean beginGridDrag(double mouseX, double mouseY) {
        if (overToolbar || !cursor.heldStack.m_41619_()) {
            return false;
        }
        GridStack gs = gridAt(mouseX, mouseY);
        if (gs == null) return false;

        // The same hand-off as GearClickController's grid pickup: record the origin, keep m_41777_
        // of the stack along with its origin and rotation in the cursor, then start the grab.
        drag.rememberOrigin(MoveGearItemPacket.Location.GRID, gs.getX(), gs.getY(), gs.getRotation());
        cursor.heldStack = gs.getStack().m_41777_();
        cursor.heldFromLoc = MoveGearItemPacket.Location.GRID;
        cursor.heldFromX = gs.getX();
        cursor.heldFromY = gs.getY();
        cursor.heldRotated = gs.getRotation();

        // Pixel position of the item's drawn top-left corner, used so the grab offset matches what
        // is on screen.
        int[] sgl = grid.visualPosOf(gs);
        int absX = gridX + sgl[0] * cell;
        int absY = gridY + sgl[1] * cell;
        drag.beginGrab(mouseX, mouseY, absX, absY, cell);
        return true;
    }

    /** Routes a left/right click on a gear-panel grid item. Returns false when nothing matched. */
    public boolean simpleGridClick(double mouseX, double mouseY, int button) {
        // Shift-equip is tried before the drag, so a Shift+Left-click equips the item. Without
        // shift, shiftEquip returns false and the drag begins. A right-click that opens no menu
        // returns false, because both left-button tests fail.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && openGridContext(mouseX, mouseY)) {
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && shiftEquip(mouseX, mouseY)) {
            return true;
        }
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT && beginGridDrag(mouseX, mouseY);
    }
}
