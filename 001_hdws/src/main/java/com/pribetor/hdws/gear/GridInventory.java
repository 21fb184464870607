/*
 * Keeps a width-by-height grid of GridStack entries, each covering a rectangle whose size comes
 * from GridItemProperties and whose sides swap on odd rotation. canPlace and canPlaceIgnoringTwo
 * check bounds and then rectangle overlap against the entry list. findFreeSpot scans rows top to
 * bottom, left to right, for the first origin that passes those checks. addItem, insertAt and
 * insertInFreeSlot use these to merge into matching entries or add new ones, capped by
 * StackSizeManager.resolveInventory. revalidateOverlaps and reflow repair layouts that collide or
 * no longer fit, and save/load write the list with a Pinned flag per entry.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.StackSizeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class GridInventory {

    /**
     * Fixed at construction. With a zero or negative value every canPlace bound check fails, so
     * nothing can be placed.
     */
    private final int width;
    private final int height;

    /**
     * The only mutable state, kept in insertion order. The list itself does not prevent overlap:
     * add and load put entries in unchecked, and revalidateOverlaps or reflow later separate them.
     */
    private final List<GridStack> items = new ArrayList<>();

    public GridInventory(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Entries can stay in the list while their stack passes m_41619_, so each stack is tested
     * instead of the list size.
     */
    public boolean isEmpty() {
        for (GridStack s : items) {
            if (!s.getStack().m_41619_()) return false;
        }
        return true;
    }

    
    public int getWidth() {
        return width;
    }

    
    public int getHeight() {
        return height;
    }

    
    /**
     * Returns the live list, so callers that change it change the layout directly.
     */
    public List<GridStack> getItems() {
        return items;
    }

    

    /**
     * Entries are skipped by identity, so up to two entries can be left out of the test, and null
     * skips nothing.
     */
    private boolean areaOverlaps(int x, int y, int w, int h, GridStack ignore1, GridStack ignore2) {
        for (GridStack s : items) {
            if (s == ignore1 || s == ignore2) continue;
            if (rectsOverlap(x, y, w, h, s.getX(), s.getY(), s.getWidth(), s.getHeight())) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Half-open test, so rectangles that only share an edge do not overlap. Example: a at x 0 with
     * width 2 against b at x 2 gives ax + aw > bx as 2 > 2, which is false.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    

    
    /**
     * The long casts stop startX + w from wrapping to a negative value that would pass the bound
     * check. Example: width 9, startX 7, w 3 gives 10 > 9, so it is rejected.
     */
    public boolean canPlace(int startX, int startY, int w, int h, GridStack ignore) {
        if (w <= 0 || h <= 0) return false;
        if (startX < 0 || startY < 0) return false;
        if ((long) startX + w > width || (long) startY + h > height) return false;
        return !areaOverlaps(startX, startY, w, h, ignore, null);
    }

    
    /**
     * Same checks as canPlace, but two entries are excluded, so a pair can be tested as if both
     * were lifted.
     */
    public boolean canPlaceIgnoringTwo(int startX, int startY, int w, int h, GridStack ignore1, GridStack ignore2) {
        if (w <= 0 || h <= 0) return false;
        if (startX < 0 || startY < 0) return false;
        if ((long) startX + w > width || (long) startY + h > height) return false;
        return !areaOverlaps(startX, startY, w, h, ignore1, ignore2);
    }

    
    /**
     * The result is the topmost, then leftmost, free origin. If w or h is larger than the grid, a
     * loop bound goes negative and the result is empty without any canPlace call.
     */
    public Optional<int[]> findFreeSpot(int w, int h) {
        for (int y = 0; y <= height - h; y++) {
            for (int x = 0; x <= width - w; x++) {
                if (canPlace(x, y, w, h, null)) return Optional.of(new int[]{x, y});
            }
        }
        return Optional.empty();
    }

    
    /**
     * Returns what could not be stored: ItemStack.f_41583_ when everything fit, otherwise
     * remaining. The argument is only read, and all changes go to remaining.
     */
    public ItemStack addItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;

        ItemStack remaining = stack.m_41777_();

        // Top up existing matching stacks first
        for (GridStack gs : items) {
            // Stops as soon as merging has absorbed everything.
            if (remaining.m_41619_()) return ItemStack.f_41583_;
            ItemStack target = gs.getStack();
            if (!ItemStack.m_150942_(target, remaining)) continue;

            // Math.max keeps the cap at 1 or more. Example: cap 64, target at 60, remaining 10
            // gives space 4, so 4 move and 6 are left.
            int max = Math.max(1, StackSizeManager.resolveInventory(target));
            int space = max - target.m_41613_();
            if (space <= 0) continue;

            int move = Math.min(space, remaining.m_41613_());
            target.m_41769_(move);
            remaining.m_41774_(move);
        }

        // Place the rest as new stacks, trying the rotated footprint if needed
        while (!remaining.m_41619_()) {
            // Each new entry holds at most one cap. Example: 150 with cap 64 becomes parts of 64,
            // 64 and 22, if room exists.
            int max = Math.max(1, StackSizeManager.resolveInventory(remaining));
            int amount = Math.min(max, remaining.m_41613_());
            // remaining is reduced only after a spot is found, so a failed placement returns the
            // whole unplaced rest. Entries added earlier in this loop stay in the grid.
            ItemStack part = remaining.m_41777_();
            part.m_41764_(amount);

            GridItemProperties.Size size = GridItemProperties.get(part);
            Optional<int[]> spot = findFreeSpot(size.width(), size.height());
            if (spot.isPresent()) {
                int[] p = spot.get();
                items.add(new GridStack(part, p[0], p[1], 0));
                remaining.m_41774_(amount);
                continue;
            }
            // A square footprint has the same shape when rotated, so the second search is skipped.
            if (size.width() == size.height()) return remaining;
            Optional<int[]> rotatedSpot = findFreeSpot(size.height(), size.width());
            if (!rotatedSpot.isPresent()) return remaining;
            int[] p = rotatedSpot.get();
            // Rotation 1 marks the swapped footprint that the rotated search just matched.
            items.add(new GridStack(part, p[0], p[1], 1));
            remaining.m_41774_(amount);
        }

        return ItemStack.f_41583_;
    }

    
    public int insertAt(ItemStack stack, int x, int y, int rotation) {
        return insertAt(stack, x, y, rotation, false);
    }

    /**
     * Reports how many items could go at x,y without changing anything: a full cap on an empty
     * area, the free space of a single matching entry, otherwise 0. rotation & 3 keeps the low two
     * bits, so 5 acts like 1.
     */
    public int insertionCapacity(ItemStack stack, int x, int y, int rotation) {
        if (stack == null || stack.m_41619_()) return 0;
        GridStack footprint = new GridStack(stack, x, y, rotation & 3);
        if (x < 0 || y < 0
                || (long) x + footprint.getWidth() > width
                || (long) y + footprint.getHeight() > height) {
            return 0;
        }
        // Overlap is checked against all entries. Two or more overlapping entries block insertion.
        List<GridStack> overlap = getStacksInArea(x, y, footprint.getWidth(), footprint.getHeight(), null);
        if (overlap.isEmpty()) return StackSizeManager.resolveInventory(stack);
        if (overlap.size() == 1 && ItemStack.m_150942_(stack, overlap.get(0).getStack())) {
            ItemStack target = overlap.get(0).getStack();
            return Math.max(0, StackSizeManager.resolveInventory(target) - target.m_41613_());
        }
        return 0;
    }

    /**
     * Returns the number placed into the grid. With requireAll, nothing is placed unless
     * insertionCapacity covers the whole m_41613_ value of stack.
     */
    public int insertAt(ItemStack stack, int x, int y, int rotation, boolean requireAll) {
        if (stack == null || stack.m_41619_()) return 0;
        if (requireAll && stack.m_41613_() > insertionCapacity(stack, x, y, rotation)) {
            return 0;
        }
        // The candidate entry holds at most resolveInventory items. Its rotated footprint is what
        // the bounds and overlap checks below use.
        GridStack part = new GridStack(
                stack.m_255036_(Math.min(stack.m_41613_(), StackSizeManager.resolveInventory(stack))),
                x,
                y,
                rotation & 3);
        if (x < 0 || y < 0
                || (long) x + part.getWidth() > width
                || (long) y + part.getHeight() > height) {
            return 0;
        }

        List<GridStack> overlap = getStacksInArea(x, y, part.getWidth(), part.getHeight(), null);
        // On an empty area the capped part becomes a new entry, and its amount is returned.
        if (overlap.isEmpty()) {
            items.add(part);
            return part.getStack().m_41613_();
        }
        // An area that spans several entries is refused instead of being split.
        if (overlap.size() != 1) return 0;

        ItemStack target = overlap.get(0).getStack();
        if (!ItemStack.m_150942_(stack, target)) return 0;
        // Moves the smaller of the part amount and the target's free space, so a full target
        // receives 0. The target's own position and rotation are not compared: any single matching
        // entry the footprint touches receives the items.
        int moved = Math.min(part.getStack().m_41613_(), Math.max(0,
                StackSizeManager.resolveInventory(target) - target.m_41613_()));
        target.m_41769_(moved);
        return moved;
    }

    /**
     * Checks for room without placing anything: a matching entry below its cap, or a free spot in
     * either orientation. The amount in stack is not considered, so true does not mean all of it
     * fits.
     */
    public boolean canAccept(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        for (GridStack item : items) {
            if (ItemStack.m_150942_(stack, item.getStack())
                    && item.getStack().m_41613_() < StackSizeManager.resolveInventory(item.getStack())) {
                return true;
            }
        }
        GridItemProperties.Size size = GridItemProperties.get(stack);
        return findFreeSpot(size.width(), size.height()).isPresent()
                || findFreeSpot(size.height(), size.width()).isPresent();
    }

    

    
    /**
     * Accepts only stacks that fit in one entry. Returns true only when insertAt placed the whole
     * amount.
     */
    public boolean insertInFreeSlot(ItemStack stack, int rotation) {
        if (stack.m_41619_() || stack.m_41613_() > StackSizeManager.resolveInventory(stack)) return false;
        GridItemProperties.Size size = GridItemProperties.get(stack);

        // First pass uses the requested orientation, second pass the flipped one
        for (int pass = 0; pass < 2; pass++) {
            // Keeps the 2 bit of the requested rotation and flips the 1 bit on the second pass.
            // Example: rotation 2 tries 2, then 3; rotation 1 tries 1, then 0.
            int rot = (rotation & 2) | ((rotation & 1) ^ pass);
            int w = (rot & 1) != 0 ? size.height() : size.width();
            int h = (rot & 1) != 0 ? size.width() : size.height();
            Optional<int[]> spot = findFreeSpot(w, h);
            // The first orientation that has a free spot decides the result. The flipped
            // orientation is not tried after an insert there.
            if (spot.isPresent()) return insertAt(stack, spot.get()[0], spot.get()[1], rot, true) == stack.m_41613_();
        }
        return false;
    }

    

    
    /**
     * A zero or negative size returns an empty list. Otherwise it returns every entry, except
     * ignore, whose footprint meets the area.
     */
    public List<GridStack> getStacksInArea(int startX, int startY, int w, int h, GridStack ignore) {
        List<GridStack> overlapping = new ArrayList<>();
        if (w <= 0 || h <= 0) return overlapping;
        for (GridStack s : items) {
            if (s == ignore) continue;
            if (rectsOverlap(startX, startY, w, h, s.getX(), s.getY(), s.getWidth(), s.getHeight())) {
                overlapping.add(s);
            }
        }
        return overlapping;
    }

    

    
    /**
     * Returns the first entry in list order whose footprint contains the cell, or null. Grid
     * bounds are not checked.
     */
    public GridStack getStackAt(int x, int y) {
        for (GridStack s : items) {
            int gw = s.getWidth();
            int gh = s.getHeight();
            if (x >= s.getX() && x < s.getX() + gw && y >= s.getY() && y < s.getY() + gh) {
                return s;
            }
        }
        return null;
    }

    

    
    /**
     * Colliding unpinned entries are collected before any are moved, because removing inside the
     * first loop would throw ConcurrentModificationException. Example: if unpinned A and B
     * overlap, A is re-placed while B still blocks its spot, so A moves; then B finds its spot
     * clear and stays. Pinned entries never move here.
     */
    public void revalidateOverlaps() {
        List<GridStack> toRelocate = new ArrayList<>();
        for (GridStack s : items) {
            if (!s.isPinned() && overlapsOthers(s)) {
                toRelocate.add(s);
            }
        }
        for (GridStack s : toRelocate) {
            items.remove(s);
            placeBack(s);
        }
    }

    

    
    /**
     * Rebuilds the list. Entries that still fit where they are stay, entries that do not are moved
     * to a free spot in either orientation, and entries with no spot are returned and left out.
     * Entries whose stack passes m_41619_ are dropped without being returned.
     */
    public List<GridStack> reflow() {
        List<GridStack> snapshot = new ArrayList<>(items);
        // Pinned stacks are placed first so they keep their positions
        snapshot.sort(Comparator.comparing(GridStack::isPinned).reversed());
        // Clearing first means canPlace checks each entry only against the entries already
        // re-added.
        items.clear();

        List<GridStack> relocate = new ArrayList<>();
        for (GridStack s : snapshot) {
            if (s.getStack().m_41619_()) continue;
            if (canPlace(s.getX(), s.getY(), s.getWidth(), s.getHeight(), null)) {
                items.add(s);
            } else {
                relocate.add(s);
            }
        }

        List<GridStack> overflow = new ArrayList<>();
        for (GridStack s : relocate) {
            // The original rotation is restored on failure, so returned entries keep their prior
            // rotation, x and y.
            int original = s.getRotation();
            boolean placed = false;
            for (int pass = 0; pass < 2; pass++) {
                s.setRotation((original & 2) | ((original & 1) ^ pass));
                Optional<int[]> spot = findFreeSpot(s.getWidth(), s.getHeight());
                if (spot.isPresent()) {
                    s.setX(spot.get()[0]);
                    s.setY(spot.get()[1]);
                    items.add(s);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                s.setRotation(original);
                overflow.add(s);
            }
        }
        return overflow;
    }

    private boolean overlapsOthers(GridStack s) {
        return areaOverlaps(s.getX(), s.getY(), s.getWidth(), s.getHeight(), s, null);
    }

    
    /**
     * Tries, in order: the current spot and rotation, the current spot swapped, a free spot
     * unswapped, a free spot swapped, and finally the old spot even though it overlaps. Every
     * branch adds s back, so the entry is not lost.
     */
    private void placeBack(GridStack s) {
        int w0 = s.getWidth();
        int h0 = s.getHeight();
        if (canPlace(s.getX(), s.getY(), w0, h0, s)) {
            items.add(s);
            return;
        }

        int prevRot = s.getRotation();
        if (w0 != h0) {
            // The swap sets rotation 0 or 1 only. Example: prevRot 3 becomes 0 and prevRot 2
            // becomes 1.
            s.setRotation(prevRot % 2 == 1 ? 0 : 1);
            if (canPlace(s.getX(), s.getY(), s.getWidth(), s.getHeight(), s)) {
                items.add(s);
                return;
            }
            // Restoring the rotation makes the search below use the original w0 by h0 footprint.
            s.setRotation(prevRot);
        }

        // The spot is found for the current footprint, so the rotation stays.
        Optional<int[]> spot = findFreeSpot(w0, h0);
        if (spot.isPresent()) {
            s.setX(spot.get()[0]);
            s.setY(spot.get()[1]);
            items.add(s);
            return;
        }

        if (w0 != h0) {
            s.setRotation(prevRot % 2 == 1 ? 0 : 1);
            Optional<int[]> rspot = findFreeSpot(s.getWidth(), s.getHeight());
            if (rspot.isPresent()) {
                s.setX(rspot.get()[0]);
                s.setY(rspot.get()[1]);
                items.add(s);
                return;
            }
            s.setRotation(prevRot);
        }

        // No free spot: keep the stack at its current position
        items.add(s);
    }

    

    
    public void remove(GridStack stack) {
        // Adds with no bounds or overlap check.
        items.remove(stack);
    }

    
    public void add(GridStack stack) {
        items.add(stack);
    }

    
    /**
     * The new rotation is applied before measuring, so the footprint matches it. Position is set
     * only if it fits; otherwise rotation and position are restored. The entry is excluded from
     * its own overlap check, and the pinned flag is not consulted.
     */
    public boolean moveTo(GridStack stack, int newX, int newY, int rotated) {
        int prevRotated = stack.getRotation();
        int prevX = stack.getX();
        int prevY = stack.getY();
        stack.setRotation(rotated);
        int w = stack.getWidth();
        int h = stack.getHeight();
        if (canPlace(newX, newY, w, h, stack)) {
            stack.setX(newX);
            stack.setY(newY);
            return true;
        }
        stack.setRotation(prevRotated);
        stack.setX(prevX);
        stack.setY(prevY);
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (GridStack s : items) {
            // Pinned is written here because GridStack.save does not include it. Width and height
            // are not saved.
            CompoundTag stackTag = s.save();
            stackTag.m_128379_("Pinned", s.isPinned());
            list.add(stackTag);
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    /**
     * Replaces the whole list, and width and height still come from the constructor. Loaded
     * entries go in without bounds or overlap checks.
     */
    public void load(CompoundTag tag) {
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
