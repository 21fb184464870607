package com.pribetor.hdws.client.gear.creative;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Grid packer: places items of arbitrary (width × height) into a fixed number
 * of columns, first-fit, scanning rows top-down. Pure and side-effect-free.
 */
public final class CreativeGridPacker {

    /** Resolves the {width, height} footprint (in cells) of a stack. */
    @FunctionalInterface
    public interface SizeResolver {
        /**
         * May return null or a short array; pack then treats a missing width or height as 1.
         */
        int[] size(ItemStack stack);

        /** Every item is 1×1. */
        SizeResolver ONE_BY_ONE = stack -> new int[]{1, 1};
    }

    /** A stack placed at a cell position with its resolved footprint. */
    public record Placed(ItemStack stack, int x, int y, int w, int h) {
    }

    private CreativeGridPacker() {
    }

    /**
     * Packs {@code items} into {@code columns} columns, in order, first-fit. Each search
     * starts at the lowest row an earlier item was placed on.
     * Items wider than the grid are clamped to the full width; taller items
     * simply occupy more rows. An item for which no free spot is found is placed
     * full-width at the current search row.
     *
     * @param items    stacks in display order
     * @param columns  grid column count (>= 1)
     * @param resolver footprint per stack
     * @return placed entries in input order
     */
    public static List<Placed> pack(List<ItemStack> items, int columns, SizeResolver resolver) {
        List<Placed> out = new ArrayList<>();

        if (items == null || items.isEmpty() || columns <= 0) {
            return out;
        }

        // Occupied cells, keyed by their (x, y) position.
        Set<Long> occupied = new HashSet<>();
        // Only ever grows, so rows above it are never searched again and earlier gaps stay empty.
        int searchFromY = 0;

        for (ItemStack stack : items) {
            int[] wh = resolver.size(stack);
            // Width is clamped to 1..columns, so findSpot always has at least one start column.
            // Height is clamped to 1..4096.
            int w = Mth.m_14045_(wh != null && wh.length >= 1 ? wh[0] : 1, 1, columns);
            int h = Mth.m_14045_(wh != null && wh.length >= 2 ? wh[1] : 1, 1, 4096);

            int[] pos = findSpot(occupied, columns, searchFromY, w, h);
            // Null only when no spot opened within 8192 rows of searchFromY.
            if (pos == null) {
                // Fallback: place full-width at the current search row.
                pos = new int[]{0, searchFromY};
                w = columns;
            }

            occupy(occupied, pos[0], pos[1], w, h);
            // pos[1] is the item's top row, not its bottom, so tall items do not push later
            // searches below them.
            searchFromY = Math.max(searchFromY, pos[1]);
            out.add(new Placed(stack, pos[0], pos[1], w, h));
        }

        return out;
    }

    /** Total rows occupied by a packed layout. */
    public static int totalRows(List<Placed> placed) {
        // An empty layout gives 0.
        int rows = 0;
        for (Placed p : placed) {
            rows = Math.max(rows, p.y() + p.h());
        }
        return rows;
    }

    /** First-fit scan: top-to-bottom rows, left-to-right columns. */
    private static int[] findSpot(Set<Long> occupied, int columns, int fromY, int w, int h) {
        int y = Math.max(0, fromY);
        // Bounded vertical search.
        int limit = y + 8192;
        for (; y < limit; y++) {
            // x stops at columns − w, so the footprint never runs past the right edge.
            for (int x = 0; x <= columns - w; x++) {
                if (isFree(occupied, x, y, w, h)) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private static boolean isFree(Set<Long> occupied, int x, int y, int w, int h) {
        for (int iy = y; iy < y + h; iy++) {
            for (int ix = x; ix < x + w; ix++) {
                if (occupied.contains(key(ix, iy))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void occupy(Set<Long> occupied, int x, int y, int w, int h) {
        for (int iy = y; iy < y + h; iy++) {
            for (int ix = x; ix < x + w; ix++) {
                occupied.add(key(ix, iy));
            }
        }
    }

    private static long key(int x, int y) {
        // y goes in the high 32 bits and x in the low 32 bits. Masking keeps a negative x from
        // sign-extending over y. Example: (3, 2) becomes 0x0000000200000003.
        return (((long) y) << 32) | (x & 0xFFFFFFFFL);
    }
}
