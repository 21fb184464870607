package com.pribetor.hdws.client.rarity;

import com.pribetor.hdws.rarity.Rarity;
import com.pribetor.hdws.rarity.RarityConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the rarity accent as an <b>L-shape along the bottom and left edges</b>:
 * a horizontal bar near the bottom and a vertical bar up the left. The two bars
 * are kept apart by a one-pixel gap so they never touch at the corner.
 *
 * <p>Bar thickness is constant at any slot size; only the segment lengths
 * scale with the cell, inset by a fixed per-edge pad.
 */
public final class RarityOverlayRenderer {
  // Bar thickness (px). Fixed so it reads the same at any slot size.
  private static final int THICK = 1;
  // Fixed inset from each edge (px), so the L doesn't scale with the cell.
  private static final int LEFT_PAD = 3;
  private static final int TOP_PAD = 3;
  private static final int RIGHT_PAD = 3;
  private static final int BOTTOM_INSET = 2;

  // Gap (px) left uncoloured between the horizontal and vertical segments so the
  // two bars never meet at the corner.
  private static final int CORNER_GAP = 1;

  private RarityOverlayRenderer() {
  }

  /**
   * Fallback rarities for guns that have no configured rarity, picked
   * deterministically from their {@code GunId} so the same gun always shows
   * the same colour.
   */
  private static final Rarity[] GUN_FALLBACK = {
      Rarity.UNCOMMON, Rarity.RARE, Rarity.EPIC, Rarity.MYTHIC, Rarity.LEGENDARY };

  /**
   * Resolves the rarity to show for a stack: the rarity from
   * {@link RarityConfig#of} wins; otherwise a gun (a stack carrying a string
   * {@code GunId} tag) gets a deterministic fallback tier; otherwise null.
   */
  public static Rarity resolve(ItemStack stack) {
    if (stack.m_41619_()) return null;
    Rarity r = com.pribetor.hdws.rarity.RarityConfig.of(stack);            // configured rarity
    if (r != null) return r;
    CompoundTag tag = stack.m_41783_();
    // Only a string-typed GunId counts here; a GunId stored as any other tag type falls through to
    // null.
    if (tag != null && tag.m_128425_("GunId", 8)) {                       // 8 = string tag
      // Masking the sign bit keeps the index non-negative; a negative hashCode would otherwise
      // give a negative remainder and an out-of-range index.
      int hash = tag.m_128461_("GunId").hashCode() & 0x7FFFFFFF;
      return GUN_FALLBACK[hash % GUN_FALLBACK.length];
    }
    return null;
  }

  /**
   * Draws the L-shaped rarity accent for {@code stack} in a slot area
   * ({@code x,y,w,h} relative to the current pose). No-op when the stack is
   * empty, the area is too small, or no rarity resolves.
   *
   * <p>Only draws; never modifies the stack.
   */
  public static void draw(GuiGraphics g, ItemStack stack, int x, int y, int w, int h) {
    // Cells under 8 px on either side get no accent, so the fixed pads never overlap or invert the
    // bar ends.
    if (stack.m_41619_() || w < 8 || h < 8) return;
    Rarity r = resolve(stack);
    if (r == null) return;
    int color = r.argb();

    // Horizontal bar near the bottom, plus a vertical bar up the left edge
    // from just above that row to the top pad.
    final int hy0 = y + h - BOTTOM_INSET - THICK;     // horizontal bar top row
    final int hx0 = x + LEFT_PAD;                     // left end
    final int hx1 = x + w - RIGHT_PAD;                // right end
    // Horizontal leg. Starts right of the vertical leg so the two segments
    // never touch.
    g.m_280509_(hx0, hy0, hx1, hy0 + THICK, color);
    final int vx0 = x + 1;                            // left edge, close to the border
    // For a 16x16 cell at y=0: hy0 = 16-2-1 = 13, so the vertical bar covers rows 3 to 11 and row
    // 12 stays clear as the corner gap.
    int vy1 = hy0 - 1;                                // the gap row left clear above the bar
    // Skipped when the cell is too short to leave any rows between the top pad and the gap row; at
    // h=8 exactly one row is drawn.
    if (vy1 > y + TOP_PAD) g.m_280509_(vx0, y + TOP_PAD, vx0 + THICK, vy1, color);
  }
}
