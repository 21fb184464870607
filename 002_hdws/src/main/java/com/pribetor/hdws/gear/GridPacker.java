package com.pribetor.hdws.gear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Deterministic best-fit placer for HDWS grid items.
 *
 * <p>This packer sorts biggest-first and places each item at the <em>first free cell</em> (top→bottom,
 * left→right), trying both rotations. Big multi-tile items form clean blocks first and small items fill
 * the gaps. The contract is simple: <b>either a valid, disjoint placement is returned, or no placement
 * is attempted and the caller drops the stack</b> — overlap is impossible by construction.
 */
public final class GridPacker {

    /** A resolved placement. rot: 0 = as-is, 1 = 90°. */
    public record Placement(int x, int y, int rot) {}

    private GridPacker() {}

    /**
     * Compute placements for the {@code stacks} into the given grid.
     *
     * @param stacks   stacks to place, in order
     * @param occupied grid occupancy — a cell is {@code true} if blocked before placement
     * @return an array parallel to {@code stacks}; an entry is {@code null} when the item could not be
     *     placed anywhere (the caller should drop it).
     */
    public static Placement[] pack(List<ItemStack> stacks, boolean[][] occupied, int width, int height) {
        int n = stacks.size();
        Placement[] out = new Placement[n];
        // An empty list returns an empty array, which requiredRows reads as "everything fits".
        if (n == 0) return out;

        GridItemProperties.Size[] sizes = new GridItemProperties.Size[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            sizes[i] = GridItemProperties.get(stacks.get(i));
            order[i] = i;
        }
        // Biggest footprint first; among equals, longer side first.
        Arrays.sort(order, (a, b) -> {
            int sa = sizes[a].width() * sizes[a].height();
            int sb = sizes[b].width() * sizes[b].height();
            // Areas are small cell counts, so the subtraction cannot overflow.
            if (sa != sb) return sb - sa; // larger area first
            return Math.max(sizes[b].width(), sizes[b].height()) - Math.max(sizes[a].width(), sizes[a].height());
        });

        boolean[][] used = new boolean[height][width];
        // Placements are marked on this copy, so the caller's occupied array is never modified.
        // Each occupied row must hold at least width cells.
        for (int y = 0; y < height; y++) System.arraycopy(occupied[y], 0, used[y], 0, width);

        for (int oi = 0; oi < n; oi++) {
            int i = order[oi];
            GridItemProperties.Size s = sizes[i];

            // Try both rotations; among the footprints that fit, prefer the one whose first free cell is
            // topmost then leftmost.
            Placement best = null;
            for (int rot = 0; rot < 2; rot++) {
                if (s.width() == s.height() && rot == 1) continue; // square: one orientation only
                int w = (rot == 0) ? s.width() : s.height();
                int h = (rot == 0) ? s.height() : s.width();
                if (w > width || h > height) continue;
                int[] pos = firstFit(used, w, h, width, height);
                // Rotation 1 must land strictly earlier to win, so rotation 0 is kept on a tie.
                // Example: a 4×2 item on a grid 3 wide skips rotation 0 and places as 2×4.
                if (pos != null && (best == null || pos[1] < best.y() || (pos[1] == best.y() && pos[0] < best.x()))) {
                    best = new Placement(pos[0], pos[1], rot);
                }
            }
            if (best != null) {
                int w = (best.rot() == 0) ? s.width() : s.height();
                int h = (best.rot() == 0) ? s.height() : s.width();
                for (int dy = 0; dy < h; dy++)
                    for (int dx = 0; dx < w; dx++) used[best.y() + dy][best.x() + dx] = true;
                out[i] = best;
            }
            // else: out[i] stays null → caller drops it. Never overlap.
        }
        return out;
    }

    /** Re-pack an EXISTING set of grid stacks compactly at (x,y,rot). Returns how many could not be
     *  placed; if any could not, every stack keeps its current position. */
    public static int repack(List<GridStack> items, boolean[][] occupied, int width, int height) {
        List<ItemStack> stacks = new ArrayList<>(items.size());
        for (GridStack gs : items) stacks.add(gs.getStack());
        Placement[] plan = pack(stacks, occupied, width, height);
        int unplaced = 0;
        for (Placement p : plan) if (p == null) unplaced++;
        if (unplaced > 0) return unplaced; // others could land on the unplaced items' cells → move nothing
        for (int i = 0; i < items.size(); i++) {
            Placement p = plan[i];
            GridStack gs = items.get(i);
            gs.setX(p.x());
            gs.setY(p.y());
            gs.setRotation(p.rot());
        }
        return unplaced;
    }

    /** The minimal number of rows (≤ maxRows cap) this set of stacks needs for the given width, using the
     *  same packer. Returns maxRows if they do not all fit. */
    public static int requiredRows(List<ItemStack> stacks, int width, int maxRows) {
        // Each height packs from an empty grid, so the cost is up to maxRows full packs. If
        // maxRows is below 1, maxRows is returned unchanged.
        for (int h = 1; h <= maxRows; h++) {
            Placement[] p = pack(stacks, new boolean[h][width], width, h);
            boolean all = true;
            for (Placement pl : p) if (pl == null) { all = false; break; }
            if (all) return h;
        }
        return maxRows;
    }

    /** First top→left free w×h window, or null if none. */
    private static int[] firstFit(boolean[][] used, int w, int h, int width, int height) {
        // Returns the row-major first window: the lowest y, then the lowest x within that row.
        for (int y = 0; y <= height - h; y++) {
            for (int x = 0; x <= width - w; x++) {
                if (fits(used, x, y, w, h, width)) return new int[] { x, y };
            }
        }
        return null;
    }

    private static boolean fits(boolean[][] used, int x, int y, int w, int h, int width) {
        for (int dy = 0; dy < h; dy++)
            for (int dx = 0; dx < w; dx++)
                if (used[y + dy][x + dx]) return false;
        return true;
    }
}
