package com.pribetor.hdws.client.gear.screen.grid;

import com.pribetor.hdws.client.gear.SmoothScroller;
import com.pribetor.hdws.client.gear.screen.ItemViewMode;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The inventory grid panel of the gear screen: the item view filter, the visual item layout (real positions in
 * the full view, a first-fit packing in filtered views), the covered-cell map, hit testing and the scroll state
 * with its scrollbars.
 */
public final class InventoryGridPanel {

  private final Predicate<ItemStack> weaponCheck;
  private final Predicate<ItemStack> armorCheck;

  private final List<Visual> visualLayout = new ArrayList<>();
  private boolean[][] covered = new boolean[0][0];
  private ItemViewMode viewMode = ItemViewMode.ALL;
  private int gridX;
  private int gridY;
  private int cell;
  private int cols;
  private int rows;
  private int viewCols;
  private int viewRows;
  private final SmoothScroller vertical = new SmoothScroller();
  private final SmoothScroller horizontal = new SmoothScroller();
  /**
   * 0 when no thumb is grabbed, 1 for the vertical bar, 2 for the horizontal one.
   */
  private int dragAxis;
  private int scrollGrab;
  /**
   * MIN_VALUE marks the layout as stale so the next sync() rebuilds it.
   */
  private int fingerprint = Integer.MIN_VALUE;

  public InventoryGridPanel(Predicate<ItemStack> weaponCheck, Predicate<ItemStack> armorCheck) {
    this.weaponCheck = weaponCheck;
    this.armorCheck = armorCheck;
  }

  /**
   * Sets the item area and the visible grid size. The grid's real dimensions start out equal to the visible
   * ones and are adopted from the data by sync().
   *
   * @param gridX left edge of the item area in screen space
   * @param gridY top edge of the item area in screen space
   * @param cell  cell size in screen pixels
   * @param cols  visible columns
   * @param rows  visible rows
   */
  public void setBounds(int gridX, int gridY, int cell, int cols, int rows) {
    this.gridX = gridX;
    this.gridY = gridY;
    this.cell = cell;
    this.viewCols = cols;
    this.viewRows = rows;
    this.cols = cols;
    this.rows = rows;
    this.covered = new boolean[rows][cols];
    this.fingerprint = Integer.MIN_VALUE;
  }

  public ItemViewMode viewMode() {
    return viewMode;
  }

  public void setViewMode(ItemViewMode mode) {
    if (viewMode == mode) {
      // Re-selecting the current mode keeps the scroll position.
      return;
    }

    viewMode = mode;

    // Start the new view unscrolled and force a rebuild on the next sync().
    vertical.reset();
    horizontal.reset();
    fingerprint = Integer.MIN_VALUE;
  }

  /**
   * Whether the view filter is in effect.
   *
   * @param filtersAllowed false restricts the grid to the full view
   */
  public boolean isFiltered(boolean filtersAllowed) {
    // With filters disallowed the stored view mode is ignored but left unchanged.
    return filtersAllowed && viewMode != ItemViewMode.ALL;
  }

  /** Whether the given inventory data holds any item shown by the given view mode. */
  public boolean hasItems(@Nullable GearInventoryData data, ItemViewMode mode) {
    if (data == null) {
      return false;
    }
    if (mode == ItemViewMode.ALL) {
      return !data.getGrid().getItems().isEmpty();
    }

    for (GridStack gs : data.getGrid().getItems()) {
      if (matches(gs.getStack(), mode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Re-reads the inventory data: adopts the grid's real dimensions, updates the scroll ranges and rebuilds the
   * visual layout when the fingerprint changed. Returns whether a rebuild happened.
   */
  public boolean sync(@Nullable GearInventoryData data, boolean filtersAllowed) {
    // Adopt the grid's real dimensions; the scroll range covers whatever exceeds the visible area.
    if ((data != null) && ((cols != data.getGrid().getWidth()) || (rows != data.getGrid().getHeight()))) {
      cols = data.getGrid().getWidth();
      rows = data.getGrid().getHeight();
      covered = new boolean[rows][cols];
      fingerprint = Integer.MIN_VALUE;
    }

    // Scrolling covers only what exceeds the view; e.g. 12 rows shown 8 at a time gives a max of
    // 4. A grid no larger than the view gets 0, which hides its scrollbar.
    vertical.setMax(Math.max(0, rows - viewRows));
    horizontal.setMax(Math.max(0, cols - viewCols));

    // Drop the view back to ALL if the items behind the active filter are gone, then fingerprint the view.
    normalizeView(data);
    int fp = computeFingerprint(data, filtersAllowed);
    if (fp == fingerprint) {
      return false;
    }

    fingerprint = fp;
    rebuild(data, filtersAllowed);
    return true;
  }

  /** Drops the view back to ALL once the items behind the active filter no longer exist. */
  private void normalizeView(@Nullable GearInventoryData data) {
    if ((viewMode != ItemViewMode.ALL) && !hasItems(data, viewMode)) {
      viewMode = ItemViewMode.ALL;
      fingerprint = Integer.MIN_VALUE;
    }
  }

  /** A change-detection fingerprint over the items and the view, so rebuilds only happen on change. */
  private int computeFingerprint(@Nullable GearInventoryData data, boolean filtersAllowed) {
    if (data == null) {
      // Without data the fingerprint depends only on the view mode and the filter flag.
      return (viewMode.ordinal() * 31) + (filtersAllowed ? 1 : 0);
    }

    // The hash depends on item order and wraps on int overflow. That is harmless here because it
    // is only compared for equality.
    int h = (data.getGrid().getItems().size() * 31) + viewMode.ordinal();
    h = (h * 31) + (filtersAllowed ? 1 : 0);
    for (GridStack gs : data.getGrid().getItems()) {
      h = (h * 31) + gs.getX();
      h = (h * 31) + gs.getY();
      h = (h * 31) + gs.getRotation();
      h = (h * 31) + gs.getStack().m_41613_();
      h = (h * 31) + gs.getStack().m_41720_().hashCode();
      CompoundTag tag = gs.getStack().m_41783_();
      h = (h * 31) + ((tag != null) ? tag.hashCode() : 0);
      h = (h * 31) + ((gs.isPinned()) ? 1 : 0);
    }
    return h;
  }

  /**
   * Rebuilds the visual item map: the full view maps items to their real grid positions; filter views pack the
   * matching items into a first-fit flow layout. Either way, {@code covered} ends up marking exactly the cells
   * under the visible items.
   */
  private void rebuild(@Nullable GearInventoryData data, boolean filtersAllowed) {
    visualLayout.clear();
    // Cleared before the null check, so null data leaves an empty layout and no covered cells.
    for (boolean[] row : covered) {
      Arrays.fill(row, false);
    }

    if (data == null) {
      return;
    }

    if (!isFiltered(filtersAllowed)) {
      // Full view: each item at its real grid position, no re-packing.
      for (GridStack gs : data.getGrid().getItems()) {
        visualLayout.add(new Visual(gs, gs.getX(), gs.getY()));
      }
      fillCovered();
      return;
    }

    // Filter view: pack the matching items into a first-fit layout, top to bottom, left to right. Items go in
    // by existing position (top-left first) and keep their dimensions; each gets the first free spot that fits.
    // An item that fits nowhere is left out of the view.
    List<GridStack> items = new ArrayList<>();
    for (GridStack gs : data.getGrid().getItems()) {
      if (matches(gs.getStack(), viewMode)) {
        items.add(gs);
      }
    }

    // Sorting by position makes the packing independent of the list order, so the same items
    // always pack the same way.
    items.sort(Comparator.comparingInt(GridStack::getY).thenComparingInt(GridStack::getX));

    // Sized to the real grid, not the visible area, so a filtered layout can extend into the
    // scrolled-off region.
    boolean[][] occupied = new boolean[rows][cols];
    placement:
    for (GridStack gs : items) {
      int w = gs.getWidth();
      int h = gs.getHeight();
      // The loop bounds keep every tested area inside occupied; an item wider or taller than the
      // grid never enters the loop and is left out.
      for (int y = 0; y <= rows - h; y++) {
        for (int x = 0; x <= cols - w; x++) {
          if (areaFree(occupied, x, y, w, h)) {
            occupy(occupied, x, y, w, h);
            visualLayout.add(new Visual(gs, x, y));
            continue placement;
          }
        }
      }
    }

    fillCovered();
  }

  /** Marks every cell under the visible items as covered. */
  private void fillCovered() {
    for (Visual visual : visualLayout) {
      int w = visual.stack().getWidth();
      int h = visual.stack().getHeight();
      for (int dy = 0; dy < h; dy++) {
        for (int dx = 0; dx < w; dx++) {
          int y = visual.y() + dy;
          int x = visual.x() + dx;
          // Clips any part of an item outside rows by cols, so marking never indexes past the
          // covered array.
          if ((y >= 0) && (y < rows) && (x >= 0) && (x < cols)) {
            covered[y][x] = true;
          }
        }
      }
    }
  }

  /**
   * Caller must ensure the area lies within the array; areaFree() and occupy() do no bounds
   * checks.
   */
  private static boolean areaFree(boolean[][] occupied, int x, int y, int w, int h) {
    for (int dy = 0; dy < h; dy++) {
      for (int dx = 0; dx < w; dx++) {
        if (occupied[y + dy][x + dx]) {
          return false;
        }
      }
    }
    return true;
  }

  private static void occupy(boolean[][] occupied, int x, int y, int w, int h) {
    for (int dy = 0; dy < h; dy++) {
      for (int dx = 0; dx < w; dx++) {
        occupied[y + dy][x + dx] = true;
      }
    }
  }

  /** Whether an ItemStack is shown by an ItemViewMode. */
  private boolean matches(ItemStack stack, ItemViewMode mode) {
    return switch (mode) {
      case ALL ->
          true;
      case WEAPONS ->
          weaponCheck.test(stack);
      case ARMOR ->
          armorCheck.test(stack);
      case MISC ->
          !weaponCheck.test(stack) && !armorCheck.test(stack);
    };
  }

  /** The current visual placements. */
  public List<Visual> visuals() {
    // Returns the internal list itself, which rebuild() clears and refills in place.
    return visualLayout;
  }

  /** Whether the in-panel cell (x, y) is under a visible item. */
  public boolean isCovered(int x, int y) {
    return (y >= 0) && (y < rows) && (x >= 0) && (x < cols) && covered[y][x];
  }

  /** The item shown under the mouse, or null when the mouse is outside the item area or over no item. */
  @Nullable
  public GridStack stackAt(double mouseX, double mouseY) {
    if (!containsMouse(mouseX, mouseY)) {
      return null;
    }

    // The first placement containing the point wins, in layout order.
    for (Visual visual : visualLayout) {
      GridStack stack = visual.stack();
      int x = screenX(visual.x()), y = screenY(visual.y());
      int w = stack.getWidth() * cell;
      int h = stack.getHeight() * cell;
      if ((mouseX >= x) && (mouseX < x + w) && (mouseY >= y) && (mouseY < y + h)) {
        return stack;
      }
    }
    return null;
  }

  /** The panel's visual position of a stack, falling back to its real grid position when it isn't shown. */
  public int[] visualPosOf(GridStack stack) {
    for (Visual visual : visualLayout) {
      // Identity comparison: only the exact GridStack instance from the layout matches.
      if (visual.stack() == stack) {
        return new int[]{visual.x(), visual.y()};
      }
    }
    return new int[]{stack.getX(), stack.getY()};
  }

  public int cols() {
    return cols;
  }

  public int rows() {
    return rows;
  }

  /** Left edge (screen space) of the cell grid: the item area's left edge, shifted by the smooth scroll. */
  public int contentX() {
    return gridX - horizontal.pixelOffset(cell);
  }

  /** Top edge (screen space) of the cell grid: the item area's top edge, shifted by the smooth scroll. */
  public int contentY() {
    return gridY - vertical.pixelOffset(cell);
  }

  /** Screen x of a grid column's left edge. */
  public int screenX(int column) {
    return contentX() + (column * cell);
  }

  /** Screen y of a grid row's top edge. */
  public int screenY(int row) {
    return contentY() + (row * cell);
  }

  /** Advances the scroll animations. */
  public void tickScroll() {
    vertical.tick();
    horizontal.tick();
  }

  public boolean containsMouse(double x, double y) {
    // Only the visible area counts, not the full scrolled grid.
    return (x >= gridX) && (y >= gridY) && (x < gridX + (viewCols * cell)) && (y < gridY + (viewRows * cell));
  }

  /* Visibility of grid areas against the item area: visiblePlacement requires the area to lie fully inside,
   * visibleItem only that it overlaps. */
  public boolean visiblePlacement(int x, int y, int w, int h) {
    return (screenX(x) >= gridX) && (screenY(y) >= gridY)
        && (screenX(x + w) <= gridX + (viewCols * cell)) && (screenY(y + h) <= gridY + (viewRows * cell));
  }

  public boolean visibleItem(int x, int y, int w, int h) {
    return (screenX(x + w) > gridX) && (screenY(y + h) > gridY)
        && (screenX(x) < gridX + (viewCols * cell)) && (screenY(y) < gridY + (viewRows * cell));
  }

  /** The cell under the mouse, or null when outside the grid. */
  public int[] cellAt(double mx, double my) {
    if (!containsMouse(mx, my)) {
      return null;
    }

    // Math.floor rounds negative offsets down to -1 rather than toward 0, so the bounds test below
    // rejects them.
    int x = (int) Math.floor((mx - contentX()) / cell);
    int y = (int) Math.floor((my - contentY()) / cell);
    return ((x >= 0) && (y >= 0) && (x < cols) && (y < rows)) ? new int[]{x, y} : null;
  }

  /** Scrolls the grid by a wheel delta, sideways or vertically. */
  public void scroll(double delta, boolean sideways) {
    (sideways ? horizontal : vertical).wheel(delta, 0.5f);
  }

  /* Thumb lengths follow the visible/total ratio, with a minimum of 16 pixels. */
  private int verticalThumb() {
    // Track length times the visible fraction; e.g. 8 visible rows at cell 18 over 16 rows gives
    // 144 * 8 / 16 = 72. A grid no taller than the view gets the full track, and Math.max(1, rows)
    // guards an empty grid.
    return Math.max(16, ((viewRows * cell) * Math.min(viewRows, rows)) / Math.max(1, rows));
  }

  private int horizontalThumb() {
    return Math.max(16, ((viewCols * cell) * Math.min(viewCols, cols)) / Math.max(1, cols));
  }

  /** Grabs a scrollbar: true when the click hit the bar, with the thumb jumped and grabbed there. */
  public boolean beginScrollDrag(double mx, double my) {
    // The vertical bar is a 6-pixel strip starting one pixel right of the item area; it is only
    // grabbable while there is something to scroll.
    if ((vertical.max() > 0) && (mx >= gridX + (viewCols * cell) + 1) && (mx < gridX + (viewCols * cell) + 7)
        && (my >= gridY) && (my < gridY + (viewRows * cell))) {
      dragAxis = 1;
      int thumb = verticalThumb();
      int span = (viewRows * cell) - thumb;
      // Thumb top maps value 0..max onto the free track; e.g. track 144, thumb 72, value 2 of max
      // 4 gives gridY + 36. The max() > 0 test above keeps this division defined.
      int top = gridY + Math.round((span * vertical.value()) / vertical.max());
      // Keeps the mouse's offset inside the thumb so grabbing it doesn't make it jump; a click
      // elsewhere on the track centres the thumb under the mouse.
      scrollGrab = ((my >= top) && (my < top + thumb)) ? (int) my - top : thumb / 2;
      // Applies the grabbed position right away, so a track click scrolls before any drag event
      // arrives.
      dragScroll(mx, my);
      return true;
    }
    // The horizontal bar overlays the bottom 6 pixels inside the item area.
    if ((horizontal.max() > 0) && (mx >= gridX) && (mx < gridX + (viewCols * cell))
        && (my >= gridY + (viewRows * cell) - 6) && (my < gridY + (viewRows * cell))) {
      dragAxis = 2;
      int thumb = horizontalThumb();
      int span = (viewCols * cell) - thumb;
      int left = gridX + Math.round((span * horizontal.value()) / horizontal.max());
      scrollGrab = ((mx >= left) && (mx < left + thumb)) ? (int) mx - left : thumb / 2;
      dragScroll(mx, my);
      return true;
    }
    return false;
  }

  /** Drags the grabbed thumb along its axis. */
  public boolean dragScroll(double mx, double my) {
    if (dragAxis == 1) {
      // Inverse of the thumb placement in beginScrollDrag(). Math.max(1, ...) keeps the divisor
      // non-zero when the thumb fills the whole track.
      vertical.drag((float) ((my - scrollGrab - gridY) / Math.max(1, (viewRows * cell) - verticalThumb()))
          * vertical.max());
    } else if (dragAxis == 2) {
      horizontal.drag((float) ((mx - scrollGrab - gridX) / Math.max(1, (viewCols * cell) - horizontalThumb()))
          * horizontal.max());
    }
    // Tells the caller whether a drag is in progress, so it can consume the event.
    return dragAxis != 0;
  }

  public boolean endScrollDrag() {
    if (dragAxis == 0) {
      return false;
    }

    dragAxis = 0;
    return true;
  }

  public void renderScrollbars(GuiGraphics gfx) {
    if (vertical.max() > 0) {
      int x = gridX + (viewCols * cell) + 1;
      int height = viewRows * cell;
      int thumb = verticalThumb();
      // Same placement formula as beginScrollDrag(); the two must stay in step, or the drawn thumb
      // and its hit area drift apart.
      int y = gridY + Math.round(((height - thumb) * vertical.value()) / vertical.max());
      gfx.m_280509_(x, gridY, x + 6, gridY + height, 0xFF121212);
      gfx.m_280509_(x + 1, y, x + 5, y + thumb, (dragAxis == 1) ? 0xFFD6D6D6 : 0xFF7E7E7E);
    }
    if (horizontal.max() > 0) {
      int y = gridY + (viewRows * cell) - 6;
      int width = viewCols * cell;
      int thumb = horizontalThumb();
      int x = gridX + Math.round(((width - thumb) * horizontal.value()) / horizontal.max());
      gfx.m_280509_(gridX, y, gridX + width, y + 6, 0xFF121212);
      gfx.m_280509_(x, y + 1, x + thumb, y + 5, (dragAxis == 2) ? 0xFFD6D6D6 : 0xFF7E7E7E);
    }
  }

  /** An item as placed in the visual layout (its cell position in the currently shown grid). */
  public record Visual(GridStack stack, int x, int y) {
  }

}
