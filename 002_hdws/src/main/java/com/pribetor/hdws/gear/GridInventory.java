/*
 * Tracks GridStack rectangles on a width×height grid and answers placement questions by comparing
 * rectangles, with no per-cell occupancy array. canPlace and canPlaceIgnoringTwo combine a bounds
 * check with areaOverlaps. findFreeSpot returns the first fitting cell in row order, and both
 * addItem and placeBack rely on it. Footprints come from GridStack.getWidth/getHeight, which the
 * rotation code here treats as swapping with rotation. getItems exposes the live list, so callers
 * can change placements without any check.
 */
package com.pribetor.hdws.gear;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class GridInventory {
    private final int width;
    private final int height;
    /**
     * Kept in insertion order. getStackAt returns the first hit, so order decides the result where
     * stacks overlap.
     */
    private final List<GridStack> items = new ArrayList<>();

    public GridInventory(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public List<GridStack> getItems() { return items; }

    // Axis-aligned rect overlap, skipping up to two ignored stacks. The bound
    // rect is the stack's actual (rotation-dependent) footprint.
    private boolean areaOverlaps(int x, int y, int w, int h,
                                 GridStack ignore1, GridStack ignore2) {
        for (GridStack s : items) {
            // Skipping is by reference identity, and null ignore arguments skip nothing.
            if (s == ignore1 || s == ignore2) continue;
            if (rectsOverlap(x, y, w, h, s.getX(), s.getY(), s.getWidth(), s.getHeight())) return true;
        }
        return false;
    }

    private static boolean rectsOverlap(int ax, int ay, int aw, int ah,
                                        int bx, int by, int bw, int bh) {
        // Rectangles are half-open, so touching edges do not overlap. For example, x=0 with w=2
        // against x=2 gives 0<4 but not 2>2, so the result is false.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    public boolean canPlace(int startX, int startY, int w, int h, GridStack ignore) {
        // Zero or negative sizes and any footprint leaving the grid are rejected before the
        // overlap test.
        if (w <= 0 || h <= 0) return false;
        if (startX < 0 || startY < 0 || startX + w > width || startY + h > height) return false;
        return !areaOverlaps(startX, startY, w, h, ignore, null);
    }

    // Same bounds and overlap test as canPlace, but two stacks are exempt
    // from the overlap check.
    public boolean canPlaceIgnoringTwo(int startX, int startY, int w, int h,
                                       GridStack ignore1, GridStack ignore2) {
        if (w <= 0 || h <= 0) return false;
        if (startX < 0 || startY < 0 || startX + w > width || startY + h > height) return false;
        return !areaOverlaps(startX, startY, w, h, ignore1, ignore2);
    }

    public Optional<int[]> findFreeSpot(int w, int h) {
        // If h exceeds the grid height, or w its width, no cell is tried and the result is empty.
        for (int y = 0; y <= height - h; y++) {
            for (int x = 0; x <= width - w; x++) {
                if (canPlace(x, y, w, h, null)) return Optional.of(new int[]{x, y});
            }
        }
        return Optional.empty();
    }

    /**
     * Returns what did not fit, or ItemStack.f_41583_ when everything was stored. Merges into
     * existing stacks stay applied even when the leftover finds no cell.
     */
    public ItemStack addItem(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack remaining = stack.m_41777_();

        // 1. Próba nałożenia na istniejący stos (Stackowanie)
        for (GridStack gs : items) {
            // Each matching stack absorbs min(spaceLeft, remaining). For example, maxStack 64,
            // current 60 and remaining 10 adds 4 and leaves 6 for the next stack or a new cell.
            if (net.minecraft.world.item.ItemStack.m_150942_(gs.getStack(), remaining)) {
                int maxStack = gs.getStack().m_41741_();
                int currentCount = gs.getStack().m_41613_();
                int spaceLeft = maxStack - currentCount;
                
                if (spaceLeft > 0) {
                    int toAdd = Math.min(spaceLeft, remaining.m_41613_());
                    gs.getStack().m_41769_(toAdd);
                    remaining.m_41774_(toAdd);
                    if (remaining.m_41619_()) return ItemStack.f_41583_;
                }
            }
        }

        // 2. Próba umieszczenia w nowym miejscu (Jeśli niestackowalne lub się nie zmieściło)
        GridItemProperties.Size size = GridItemProperties.get(remaining);
        Optional<int[]> spot = findFreeSpot(size.width(), size.height());
        if (spot.isPresent()) {
            int[] p = spot.get();
            // Nowe przedmioty dodajemy najpierw Horyzontalnie (rotation=0)
            items.add(new GridStack(remaining.m_41777_(), p[0], p[1], 0));
            return ItemStack.f_41583_; // Pełen sukces
        }

        // 3. Próba z obróconym kształtem (tylko dla przedmiotów nie-kwadratowych)
        if (size.width() != size.height()) {
            Optional<int[]> rotatedSpot = findFreeSpot(size.height(), size.width());
            if (rotatedSpot.isPresent()) {
                int[] p = rotatedSpot.get();
                items.add(new GridStack(remaining.m_41777_(), p[0], p[1], 1));
                return ItemStack.f_41583_;
            }
        }

        return remaining; // Zwracamy to, co nie weszło
    }

    /**
     * Returns every stack that overlaps the area, with no bounds check, so an area partly outside
     * the grid is still matched.
     */
    public List<GridStack> getStacksInArea(int startX, int startY, int w, int h, GridStack ignore) {
        List<GridStack> overlapping = new ArrayList<>();
        if (w <= 0 || h <= 0) return overlapping;
        for (GridStack s : items) {
            if (s == ignore) continue;
            if (rectsOverlap(startX, startY, w, h, s.getX(), s.getY(), s.getWidth(), s.getHeight())) overlapping.add(s);
        }
        return overlapping;
    }

    /**
     * Returns null when no stack covers the cell.
     */
    public GridStack getStackAt(int x, int y) {
        // Hit-test uses the item's actual (rotation-dependent) footprint, so a
        // rotated item is not "invisible" along its rotated axis.
        for (GridStack s : items) {
            int gw = s.getWidth();
            int gh = s.getHeight();
            if (x >= s.getX() && x < s.getX() + gw &&
                y >= s.getY() && y < s.getY() + gh) {
                return s;
            }
        }
        return null;
    }

    public void revalidateOverlaps() {
        java.util.List<GridStack> toRelocate = new java.util.ArrayList<>();
        // Stacks are collected first and moved afterwards, so the list is not modified while it is
        // being iterated. Pinned stacks never move, so an unpinned stack overlapping a pinned one
        // is the one relocated.
        for (GridStack s : items) {
            if (s.isPinned()) continue;
            if (overlapsOthers(s)) toRelocate.add(s);
        }
        // Removal happens one stack at a time. If unpinned A and B overlap, A is removed while B
        // is still present, so A moves elsewhere. B is then removed and re-added and usually keeps
        // its own spot.
        for (GridStack s : toRelocate) {
            items.remove(s);
            placeBack(s);
        }
    }

    private boolean overlapsOthers(GridStack s) {
        return areaOverlaps(s.getX(), s.getY(), s.getWidth(), s.getHeight(), s, null);
    }

    /**
     * Tries, in order: the current pose, the same position with the other rotation, the first free
     * cell searched with the swapped footprint when rotated and stored as rotation 0, and the
     * first free cell at rotation 1. As a last resort it re-adds the stack at its old, possibly
     * overlapping pose.
     */
    private void placeBack(GridStack s) {
        int w0 = s.getWidth(), h0 = s.getHeight();
        if (canPlace(s.getX(), s.getY(), w0, h0, s)) { items.add(s); return; }
        if (w0 != h0) {
            int prevRot = s.getRotation();
            s.setRotation(prevRot == 1 ? 0 : 1);
            if (canPlace(s.getX(), s.getY(), s.getWidth(), s.getHeight(), s)) { items.add(s); return; }
            s.setRotation(prevRot);
        }
        java.util.Optional<int[]> spot = findFreeSpot(s.isRotated() ? h0 : w0, s.isRotated() ? w0 : h0);
        if (spot.isPresent()) { s.setRotation(0); s.setX(spot.get()[0]); s.setY(spot.get()[1]); items.add(s); return; }
        if (w0 != h0) {
            s.setRotation(1);
            java.util.Optional<int[]> rspot = findFreeSpot(s.getWidth(), s.getHeight());
            if (rspot.isPresent()) { s.setX(rspot.get()[0]); s.setY(rspot.get()[1]); items.add(s); return; }
            s.setRotation(0);
        }
        items.add(s); // nowhere to go — keep reachable
    }

    /**
     * add and remove do no bounds or overlap checks, so callers must validate placement with
     * canPlace first.
     */
    public void remove(GridStack stack) {
        items.remove(stack);
    }

    public void add(GridStack stack) {
        items.add(stack);
    }

    // Applies the requested rotation and position only if the resulting
    // footprint fits in the grid without overlapping another stack; otherwise
    // the previous pose is restored.
    public boolean moveTo(GridStack stack, int newX, int newY, int rotated) {
        int prevRotated = stack.getRotation();
        int prevX = stack.getX();
        int prevY = stack.getY();

        // Rotation is applied before reading the footprint, because the width and height tested
        // below depend on it.
        stack.setRotation(rotated);
        int w = stack.getWidth();
        int h = stack.getHeight();

        // The stack itself is ignored in the overlap test, so it can move onto cells it already
        // occupies.
        if (!canPlace(newX, newY, w, h, stack)) { stack.setRotation(prevRotated); stack.setX(prevX); stack.setY(prevY); return false; }
        stack.setX(newX);
        stack.setY(newY);
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (GridStack s : items) {
            CompoundTag stackTag = s.save();
            // Persist the pinned state alongside the stack data.
            stackTag.m_128379_("Pinned", s.isPinned());
            list.add(stackTag);
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Loaded stacks are added without validation. GearInventoryData.deserializeNBT re-packs
        // the grid afterwards.
        items.clear();
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag stackTag = list.m_128728_(i);
            GridStack gs = GridStack.load(stackTag);
            gs.setPinned(stackTag.m_128471_("Pinned"));
            items.add(gs);
        }
    }
}
