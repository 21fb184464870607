/*
 * Exercises GridInventory's placement rules on small grids: bounds and overlap checks, rotation
 * that swaps width and height, first-fit search row by row, merging on insert, moves that roll
 * back, and the repair passes reflow and revalidateOverlaps. Tests place stacks with put, which
 * adds them without a fit check, so a test can start from overlapping or out-of-bounds layouts for
 * the repair passes to resolve. Footprints follow the test items: PLAIN 1x1, HELMET 1x2, RIFLE
 * 4x2.
 */
package com.pribetor.hdws.gear;

import static com.pribetor.hdws.TestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Placement, overlap and rotation rules of the grid. */
class GridInventoryTest {

    /**
     * Adds the stack directly, so the layout may overlap or leave the grid; the stack is returned
     * so tests can check it by identity.
     */
    private static GridStack put(GridInventory grid, ItemStack stack, int x, int y, int rot, boolean pinned) {
        GridStack s = new GridStack(stack, x, y, rot);
        s.setPinned(pinned);
        grid.add(s);
        return s;
    }

    @Test
    void canPlaceChecksBoundsAndOverlapWithHalfOpenEdges() {
        GridInventory grid = new GridInventory(4, 3);
        GridStack taken = put(grid, stack(PLAIN, 1), 1, 1, 0, false);

        // Edges are half open: a 4-wide footprint from x=0 ends at 4, the grid width, and fits,
        // while from x=1 it would end at 5.
        assertTrue(grid.canPlace(0, 0, 4, 1, null));
        assertFalse(grid.canPlace(1, 0, 4, 1, null), "right edge");
        assertFalse(grid.canPlace(0, 1, 1, 3, null), "bottom edge");
        assertFalse(grid.canPlace(-1, 0, 1, 1, null));
        assertFalse(grid.canPlace(Integer.MAX_VALUE, 0, 2, 1, null), "start + width must not wrap");
        // A zero width is refused even though it covers no cell.
        assertFalse(grid.canPlace(0, 0, 0, 1, null));
        assertFalse(grid.canPlace(0, 1, 2, 1, null), "overlaps the stack at (1,1)");
        assertTrue(grid.canPlace(2, 1, 2, 2, null), "touching its edge is no overlap");
        // The last argument names a stack to ignore; passing null checks against every stack.
        assertTrue(grid.canPlace(1, 1, 1, 1, taken), "a stack does not collide with itself");
    }

    @Test
    void rotatedFootprintSwapsSidesUpToTheGridEdge() {
        GridInventory grid = new GridInventory(4, 4);
        // The rifle is 4x2; turned it is 2x4.
        assertEquals(0, grid.insertAt(stack(RIFLE, 1), 3, 0, 1), "2 wide from x=3 leaves the grid");
        assertEquals(0, grid.insertAt(stack(RIFLE, 1), 0, 3, 0), "2 high from y=3 leaves the grid");
        assertEquals(1, grid.insertAt(stack(RIFLE, 1), 2, 0, 5), "rotation 5 counts as 1");

        // Turned and placed at (2,0), the 2x4 rifle covers columns 2 to 3 over rows 0 to 3, so the
        // bottom-right cell (3,3) finds it.
        GridStack rifle = grid.getStackAt(3, 3);
        assertNotNull(rifle);
        assertEquals(1, rifle.getRotation());
        assertEquals(2, rifle.getWidth());
        assertEquals(4, rifle.getHeight());
    }

    @Test
    void findFreeSpotTakesTheFirstFitRowByRow() {
        GridInventory grid = new GridInventory(3, 2);
        put(grid, stack(PLAIN, 1), 0, 0, 0, false);
        put(grid, stack(PLAIN, 1), 2, 0, 0, false);

        // Scanning from the top-left row by row, a 1x1 first fits in the gap at (1,0), while a 2x1
        // finds no gap in row 0 and lands at (0,1).
        assertArrayEquals(new int[] {1, 0}, grid.findFreeSpot(1, 1).orElseThrow());
        assertArrayEquals(new int[] {0, 1}, grid.findFreeSpot(2, 1).orElseThrow());
        assertEquals(Optional.empty(), grid.findFreeSpot(4, 1), "wider than the grid");
        assertEquals(Optional.empty(), grid.findFreeSpot(1, 3), "taller than the grid");
    }

    @Test
    void addItemTurnsAnItemThatOnlyFitsRotated() {
        GridInventory grid = new GridInventory(2, 4);
        // In a 2x4 grid the 4x2 rifle fits only turned, so addItem places it at (0,0) with
        // rotation 1 and returns an empty stack.
        assertTrue(grid.addItem(stack(RIFLE, 1)).isEmpty());
        GridStack placed = grid.getItems().get(0);
        assertEquals(List.of(0, 0, 1), List.of(placed.getX(), placed.getY(), placed.getRotation()));

        // The first rifle fills all eight cells, so a second is refused and returned with its
        // count.
        assertFalse(grid.canAccept(stack(RIFLE, 1)));
        ItemStack rest = grid.addItem(stack(RIFLE, 1));
        assertEquals(1, rest.getCount(), "a full grid hands the item back");
        assertEquals(1, grid.getItems().size());
    }

    @Test
    void insertAtMergesOnlyIntoASingleMatchingStack() {
        GridInventory grid = new GridInventory(3, 3);
        GridStack helmet = put(grid, stack(HELMET, 10), 0, 0, 0, false); // cells (0,0) (0,1)
        put(grid, stack(PLAIN, 1), 1, 0, 0, false);

        // The 1x2 footprint at (0,1) covers (0,1) and (0,2) and so touches only the helmet; all
        // five merge and 5 is returned.
        assertEquals(5, grid.insertAt(stack(HELMET, 5), 0, 1, 0), "a partial overlap is enough to merge");
        assertEquals(15, helmet.getStack().getCount());
        // PLAIN at (0,1) overlaps the helmet but is a different item, so nothing is placed or
        // merged.
        assertEquals(0, grid.insertAt(stack(PLAIN, 1), 0, 1, 0), "another item is in the way");
        assertEquals(0, grid.insertAt(stack(HELMET, 1), 0, 0, 1), "turned 2x1 it touches two stacks");
        assertEquals(2, grid.getItems().size());
    }

    @Test
    void moveToRestoresPositionAndRotationWhenItFails() {
        GridInventory grid = new GridInventory(4, 4);
        GridStack rifle = put(grid, stack(RIFLE, 1), 0, 0, 0, false);
        put(grid, stack(PLAIN, 1), 0, 3, 0, false);

        // Turned, the rifle is 2x4; from (0,1) it would reach row 4 of a 4-high grid, and the
        // failed move leaves x, y and rotation as they were.
        assertFalse(grid.moveTo(rifle, 0, 1, 1), "turned it would leave the grid");
        assertEquals(List.of(0, 0, 0), List.of(rifle.getX(), rifle.getY(), rifle.getRotation()));

        // Turned at (2,0) it covers columns 2 to 3 over all rows, which include its old cells;
        // back at (0,0) turned it would need (0,3), held by PLAIN.
        assertTrue(grid.moveTo(rifle, 2, 0, 1), "its own old cells do not block it");
        assertFalse(grid.moveTo(rifle, 0, 0, 1), "the stack at (0,3) blocks it");
        assertEquals(List.of(2, 0, 1), List.of(rifle.getX(), rifle.getY(), rifle.getRotation()));
    }

    @Test
    void reflowKeepsPinnedStacksAndReturnsWhatNoLongerFits() {
        // As after a shrink to 4x2: stacks overlap or lie outside the grid.
        GridInventory grid = new GridInventory(4, 2);
        GridStack loose = put(grid, stack(PLAIN, 1), 0, 0, 0, false);
        GridStack pinned = put(grid, stack(PLAIN, 2), 0, 0, 0, true);
        GridStack helmet = put(grid, stack(HELMET, 1), 3, 3, 0, false);
        GridStack rifle = put(grid, stack(RIFLE, 1), 0, 5, 0, false);
        put(grid, ItemStack.EMPTY, 3, 1, 0, false);

        // The pinned stack keeps (0,0) though the loose one was added first; the rest are repacked
        // first-fit, empty stacks are dropped, and a stack that fits nowhere is returned with its
        // coordinates unchanged.
        List<GridStack> overflow = grid.reflow();

        assertEquals(List.of(rifle), overflow);
        assertEquals(List.of(0, 5, 0), List.of(rifle.getX(), rifle.getY(), rifle.getRotation()));
        assertEquals(3, grid.getItems().size(), "the rifle and the empty stack are gone");
        assertSame(pinned, grid.getStackAt(0, 0));
        assertSame(loose, grid.getStackAt(1, 0));
        assertSame(helmet, grid.getStackAt(2, 0));
        assertSame(helmet, grid.getStackAt(2, 1));
    }

    @Test
    void revalidateOverlapsMovesOnlyUnpinnedStacksAndTriesTurningInPlaceFirst() {
        GridInventory grid = new GridInventory(3, 3);
        GridStack pinned = put(grid, stack(PLAIN, 1), 1, 2, 0, true);
        GridStack helmet = put(grid, stack(HELMET, 1), 1, 1, 0, false); // cells (1,1) (1,2)

        // The helmet's lower cell (1,2) is held by the pinned stack, which never moves; turned 2x1
        // at (1,1) the helmet covers (1,1) and (2,1), both free.
        grid.revalidateOverlaps();

        assertEquals(List.of(1, 2), List.of(pinned.getX(), pinned.getY()));
        // Turned 2x1 at its own spot it fits, which beats the first free spot (0,0).
        assertEquals(List.of(1, 1, 1), List.of(helmet.getX(), helmet.getY(), helmet.getRotation()));
        assertSame(helmet, grid.getStackAt(2, 1));
    }

    @Test
    void revalidateOverlapsKeepsATurnedStackTurnedAtItsNewSpot() {
        GridInventory grid = new GridInventory(3, 4);
        put(grid, stack(PLAIN, 1), 0, 0, 0, true);
        GridStack rifle = put(grid, stack(RIFLE, 1), 0, 0, 1, false); // turned: 2x4

        // A 2x4 footprint fits a 3-wide grid only at x=0 or x=1, and the pinned stack holds x=0.
        grid.revalidateOverlaps();

        // Unturned (4x2) it fits nowhere in a 3-wide grid; turned it fits at (1,0).
        assertEquals(List.of(1, 0, 1), List.of(rifle.getX(), rifle.getY(), rifle.getRotation()));
        assertTrue(rifle.getX() + rifle.getWidth() <= 3 && rifle.getY() + rifle.getHeight() <= 4);
    }
}
