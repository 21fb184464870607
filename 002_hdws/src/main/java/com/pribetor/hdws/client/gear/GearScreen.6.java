package com.pribetor.hdws.client.gear;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.TakeAllLootBagPacket;
import com.pribetor.hdws.gear.network.TakeLootBagItemPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public class GearScreen extends Screen {
    /**
     * The Take All button occupies the bottom 20px of this height, both when it is drawn and when
     * it is hit-tested.
     */
    private static final int LEFT_PANEL_HEIGHT = 320 + MAIN_H;

    private int leftPanelX;
    private int leftPanelY;
    private int gridX;
    private int gridY;


    /**
     * An empty held stack means nothing is held. Most branches below test this before acting.
     */
    private ItemStack heldStack = ItemStack.f_41583_;
    private MoveGearItemPacket.Location heldFromLoc;
    private int heldFromX;
    private int heldFromY;

    /**
     * Rotation of the held stack. It is reset to 0 whenever a bag item is picked up or a drag is
     * dropped.
     */
    private int heldRotated = 0;
    private boolean bagMode = false; // true when the open gear screen is a loot-bag inventory
    private boolean heldFromBag = false; // held stack was dragged out of the loot bag
    // Source cell of a stack held from the bag; that bag entry is hidden while it is held.
    private int bagSrcX = -1, bagSrcY = -1;
    // bag item just shift-clicked to take whole; hidden briefly so it isn't drawn
    // again before the next bag snapshot arrives.
    private int bagHideX = -1, bagHideY = -1;
    private long bagHideUntil = 0L;
    private int bagGridX;
    private int bagGridY;
    private boolean isDraggingItem = false;

    /**
     * The grid stack's position and rotation from when the drag started, kept so an aborted drag
     * can be put back.
     */
    private MoveGearItemPacket.Location originalLoc;
    private int originalX;
    private int originalY;
    private int originalRotated = 0;

    /** Grid stacks together with the cells they are drawn at. */
    private final List<VisualStack> visualLayout = new ArrayList<>();

    /** A grid stack and the cell it is drawn at. */
    private record VisualStack(GridStack gs, int vx, int vy) {
    }

    /**
     * This is reset at the start of every drag-highlight pass, so a value from an earlier frame or
     * position never carries over.
     */
    private boolean lastDragCanPlace = false;   // used only during drag/hover
    /**
     * Indexed [row][column] for 10 rows of 8 columns, the same shape as the grid loops in
     * renderGrid.
     */
    private final boolean[][] gridCovered = new boolean[10][8];
    /**
     * Indexed [row][column] for up to 18 bag rows. Reads are guarded by cy < 18 because the
     * visible window may go past that.
     */
    private final boolean[][] bagCovered = new boolean[18][8];


    private int effectsScroll = 0;

    private int bagScroll = 0; // top visible row of the loot-bag grid

    private void drawStatRow(GuiGraphics g, String label, String value, int x, int y, int panelW, int color) {
        g.m_280509_(x + 2, y, x + panelW - 2, y + 18, 0xFF232323);
        g.m_280637_(x + 2, y, panelW - 4, 18, 0xFF303030);

        g.m_280056_(f_96547_, label, x + 6, y + 5, color, false);

        int vw = f_96547_.m_92895_(value);
        g.m_280056_(f_96547_, value, x + panelW - 8 - vw, y + 5, 0xFFDDDDDD, false);
    }

    private void renderEffectsList(GuiGraphics g, Player player, int x, int y, int w, int h, float pt) {
        List<MobEffectInstance> effects = new ArrayList<>(player.m_21220_());
        if (effects.isEmpty()) {
            String none = tr("gui.hdws.effects.none");
            g.m_280056_(f_96547_, none, x + (w - f_96547_.m_92895_(none)) / 2, y + 6, 0xFF6A6A6A, false);
            return;
        }
        int row = 26;
        // For example, 5 effects at 26px each is 130px. In a 100px area that gives a maxScroll of
        // 30, or 0 when the list fits.
        int maxScroll = Math.max(0, effects.size() * row - h);
        // The scroll is clamped every frame so a shrinking effect list cannot leave the view
        // scrolled past its end.
        effectsScroll = Math.min(effectsScroll, maxScroll);
        MobEffectTextureManager tex = f_96541_.m_91306_();
        for (int idx = 0; idx < effects.size(); idx++) {
            MobEffectInstance e = effects.get(idx);
            int ry = y + idx * row - effectsScroll;
            // Rows entirely above or below the area are skipped. Rows that are only partly visible
            // are still drawn.
            if (ry + row < y || ry > y + h) continue; // clipped
            // row background + border
            g.m_280509_(x, ry, x + w, ry + row - 2, 0xFF232323);
            g.m_280637_(x, ry, w, row - 2, 0xFF303030);
            // icon
            g.m_280159_(x + 4, ry + 4, 200, 16, 16, tex.m_118732_(e.m_19544_()));
            // name (scaled to fit the row) + duration below it
            String name = e.m_19544_().m_19482_().getString();
            // Amplifier 0 shows no numeral, and amplifier 1 shows "II".
            if (e.m_19564_() > 0) name += " " + roman(e.m_19564_() + 1);
            String dur = MobEffectUtil.m_267641_(e, pt).getString();
            float ns = fitScale(name, w - 28, 0.8f);
            String nm = fitText(name, w - 28, ns);
            // Every push below must be matched by a pop. The outer push lifts both texts 200 in z,
            // the same offset the icon is drawn with. Each inner push confines one translate and
            // scale.
            PoseStack ns2 = g.m_280168_();
            ns2.m_85836_();
            ns2.m_252880_(0.0F, 0.0F, 200.0F);
            ns2.m_85836_();
            ns2.m_252880_(x + 24, ry + 3, 0.0F);
            ns2.m_85841_(ns, ns, 1.0f);
            g.m_280056_(f_96547_, nm, 0, 0, 0xFF86D986, false);
            ns2.m_85849_();
            ns2.m_85836_();
            ns2.m_252880_(x + 24, ry + row - f_96547_.f_92710_ - 6, 0.0F);
            ns2.m_85841_(0.6f, 0.6f, 1.0f);
            g.m_280056_(f_96547_, dur, 0, 0, 0xFF9A9A9A, false);
            ns2.m_85849_();
            ns2.m_85849_();
        }
    }

    private static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Only levels 1 to 10 have numerals. Any other level is shown as "x" followed by the
        // number, for example 11 becomes "x11".
        return (n >= 1 && n < r.length) ? r[n] : ("x" + n);
    }

    // Renders the player with body and head turned by the given yaw and pitch,
    // restoring the player's rotations afterwards.
    private void renderPlayerPreview(GuiGraphics g, int x1, int y1, int size, float yaw, float pitch, Player player) {
        // All five rotations are saved first so the live player's orientation is left unchanged
        // after this preview.
        float savedBodyYaw = player.f_20883_;
        float savedYRot = player.m_146908_();
        float savedXRot = player.m_146909_();
        float savedHeadRotO = player.f_20886_;
        float savedHeadRot = player.f_20885_;

        // Body and head both follow the given yaw; pitch tilts the view.
        player.f_20883_ = 180.0F + yaw;
        player.m_146922_(180.0F + yaw);
        player.m_146926_(-pitch);
        // Current and previous head rotation are both set to the new yaw, so the model has no head
        // turn to interpolate between them.
        player.f_20885_ = player.m_146908_();
        player.f_20886_ = player.m_146908_();

        Quaternionf orientation = new Quaternionf().rotateZ((float) Math.PI);
        // Converts pitch from degrees to radians (π/180).
        Quaternionf cameraOrientation = new Quaternionf().rotateX(pitch * 0.017453292F);
        orientation.mul(cameraOrientation);

        InventoryScreen.m_280432_(g, x1, y1, size, orientation, cameraOrientation, player);

        player.f_20883_ = savedBodyYaw;
        player.m_146922_(savedYRot);
        player.m_146926_(savedXRot);
        player.f_20886_ = savedHeadRotO;
        player.f_20885_ = savedHeadRot;
    }

    private void renderGrid(GuiGraphics g, int mouseX, int mouseY) {

        // Pre-calculate hovered cell
        int hovCx = -1, hovCy = -1;

        // Cell hover is shown only when nothing is held. While dragging, the footprint highlight
        // in step 4 takes its place.
        if (heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)) {
            int[] c = mouseToGridCell(mouseX, mouseY);
            if (c != null) {
                hovCx = c[0];
                hovCy = c[1];
            }
        }

        // 1. Draw Cell Backgrounds & Highlight Hovered Cell
        for (int cy = 0; cy < 10; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                int x = gridX + cx * 42;
                int y = gridY + cy * 42;

                boolean isHovered = (cx == hovCx && cy == hovCy);
                int col = isHovered ? 0xFF3A3A3A : 0xFF262626; // Lighter grey on hover
                g.m_280509_(x, y, x + 42 - 1, y + 42 - 1, col);
            }
        }

        // 2. Draw Cell Borders
        for (int cy = 0; cy < 10; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                int x = gridX + cx * 42;
                int y = gridY + cy * 42;
                g.m_280637_(x, y, 42 - 1, 42 - 1, 0xFF454545);
            }
        }
        // 3. Draw locks on uncovered cells while a filter is active.
        if (isFiltered()) {
            for (int cy = 0; cy < 10; cy++)
                for (int cx = 0; cx < 8; cx++)
                    if (!gridCovered[cy][cx])
                        drawLock(g, gridX + cx * 42, gridY + cy * 42);
        }

        // 4. Placement highlight while dragging an item over the grid.
        if (!heldStack.m_41619_() && !isFiltered()) {
            lastDragCanPlace = false;
            int w = footprintWidth();
            int h = footprintHeight();
            int[] cell = getAdjustedGridCell(mouseX, mouseY, w, h);

            if (cell != null) {
                GearInventoryData data = getData();
                boolean canPlace = false;

                if (data != null) {
                    // The dragged stack is passed as ignored, so its own grid cells do not block
                    // its placement.
                    GridStack currentGridStack = heldFromLoc == MoveGearItemPacket.Location.GRID
                            ? data.getGrid().getStackAt(heldFromX, heldFromY)
                            : null;
                    boolean fits = data.getGrid().canPlace(cell[0], cell[1], w, h, currentGridStack);

                    if (fits) {
                        canPlace = true;
                    } else {
                        // Check for stacking
                        List<GridStack> overlapping = data.getGrid().getStacksInArea(cell[0], cell[1], w, h, currentGridStack);

                        // Merging is considered only when the footprint overlaps exactly one
                        // stack.
                        if (overlapping.size() == 1) {
                            GridStack targetStack = overlapping.get(0);

                            if (ItemStack.m_150942_(heldStack, targetStack.getStack())) {
                                // Merging also requires the target stack to be below its maximum
                                // stack size.
                                if (targetStack.getStack().m_41613_() < targetStack.getStack().m_41741_()) {
                                    canPlace = true;
                                }
                            } else {
                                // Check for swap
                                if (heldFromLoc == MoveGearItemPacket.Location.GRID && currentGridStack != null && cell[0] == targetStack.getX() && cell[1] == targetStack.getY()) {
                                    int sourceX = currentGridStack.getX();
                                    int sourceY = currentGridStack.getY();

                                    GridItemProperties.Size targetSize = GridItemProperties.get(targetStack.getStack());
                                    boolean targetIsRot = targetStack.isRotated();
                                    int tw = targetIsRot ? targetSize.height() : targetSize.width();
                                    int th = targetIsRot ? targetSize.width() : targetSize.height();

                                    boolean canPlaceMoving = data.getGrid().canPlaceIgnoringTwo(cell[0], cell[1], w, h, currentGridStack, targetStack);
                                    // The target must fit at the source origin using its own
                                    // rotated size, with both stacks ignored.
                                    boolean canPlaceTarget = data.getGrid().canPlaceIgnoringTwo(sourceX, sourceY, tw, th, currentGridStack, targetStack);

                                    if (canPlaceMoving && canPlaceTarget) {
                                        canPlace = true;
                                    }
                                }
                            }
                        }
                    }
                }

                lastDragCanPlace = canPlace;

                // Translucent green or red overlay, with alpha 0x50.
                int color = canPlace ? 0x50003300 : 0x50330000;
                for (int dy = 0; dy < h; dy++)
                    for (int dx = 0; dx < w; dx++) {
                        int ccx = cell[0] + dx, ccy = cell[1] + dy;
                        g.m_280509_(gridX + ccx * 42, gridY + ccy * 42, gridX + ccx * 42 + 42 - 1, gridY + ccy * 42 + 42 - 1, color);
                    }
            }
        }

        // 5. Render items from the visual layout.
        for (VisualStack vs : visualLayout) {
            GridStack stack = vs.gs();

            // Hide the held item if it's currently moving and should be attached to cursor
            if (heldFromLoc == MoveGearItemPacket.Location.GRID && stack.getX() == heldFromX && stack.getY() == heldFromY && !heldStack.m_41619_())
                continue;

            // Hide stacks whose source is suppressed
            if (isSourceSuppressed(MoveGearItemPacket.Location.GRID, stack.getX(), stack.getY()))
                continue;

            int x = gridX + vs.vx() * 42, y = gridY + vs.vy() * 42;
            renderCellItem(g, stack.getStack(), x, y, stack.getWidth(), stack.getHeight(), stack.getRotation());

            if (stack.isPinned()) {
                // Bottom-left corner, inset 2px.
                drawPinBadge(g, x + 2, y + stack.getHeight() * 42 - 9);
            }
        }
    }

    /**
     * Draws a small light-grey pin badge with a dark dot in its body.
     */
    private void drawPinBadge(GuiGraphics g, int x, int y) {
        final int c = 0xFFE8E8E8;
        g.m_280509_(x + 1, y, x + 2, y + 2, c);
        g.m_280509_(x + 4, y, x + 5, y + 2, c);
        g.m_280509_(x + 2, y + 1, x + 4, y + 2, c);
        g.m_280509_(x, y + 2, x + 6, y + 7, c);
        g.m_280509_(x + 2, y + 4, x + 4, y + 6, 0xFF262626);
    }

    /**
     * Draws a small padlock inside the slot cell at ({@code x},{@code y}).
     */
    private void drawLock(GuiGraphics g, int x, int y) {
        // The light colour is semi-transparent (alpha 0x9A), so the lock lets the cell show
        // through.
        final int L = 0x9A8A8A8A, D = 0xFF1E1E1E;
        // shackle + body, 10px wide
        int bx = x + 16, by = y + 15 + 2;
        g.m_280509_(bx + 2, by, bx + 8, by + 1, L);      // shackle top
        g.m_280509_(bx + 1, by + 1, bx + 2, by + 3, L);  // shackle left
        g.m_280509_(bx + 8, by + 1, bx + 9, by + 3, L);  // shackle right
        g.m_280509_(bx, by + 3, bx + 10, by + 10, L);    // body
        g.m_280509_(bx + 4, by + 5, bx + 6, by + 8, D);  // keyhole
    }

    // ================= Loot-bag left panel =================

    /** Renders the loot-bag panel: header, scrollable bag grid and the Take All button. */
    private void renderBagPanel(GuiGraphics g, int mouseX, int mouseY) {
        // header bar
        g.m_280509_(leftPanelX, leftPanelY, leftPanelX + 360, leftPanelY + 16 - 2, 0xFF1D1D1D);
        // A null or empty owner falls back to the untitled bag header.
        String owner = ClientLootBagData.ownerName == null ? "" : ClientLootBagData.ownerName;
        String title = owner.isEmpty() ? tr("gui.hdws.bag.title") : tr("gui.hdws.bag.title_owner", owner);
        g.m_280056_(this.f_96547_, title, leftPanelX + 2, leftPanelY + 4, 0xFFE8E8E8, true);

        // Only the visible row window is drawn, clipped to the grid area.
        bagScroll = Math.max(0, Math.min(bagMaxScroll(), bagScroll));
        int view = Math.min(bagRows(), bagViewRows());
        // Clipping starts here and must be ended by the disable call after the stacks are drawn.
        // Everything in between is cut to the visible rows.
        g.m_280588_(bagGridX, bagGridY, bagGridX + 8 * 42, bagGridY + view * 42);

        // 1) empty cell backgrounds (42px) + 2) outlines — for the visible row window only
        int hovCx = -1, hovCy = -1;
        if (heldStack.m_41619_()) {
            // floorDiv makes points left of or above the grid map to negative cells. Plain
            // division would round -5/42 to 0 and mark cell 0 as hovered.
            int bcx = Math.floorDiv(mouseX - bagGridX, 42);
            int bcy = Math.floorDiv(mouseY - bagGridY, 42) + bagScroll;
            if (bcx >= 0 && bcx < 8 && bcy >= bagScroll && bcy < bagScroll + view) {
                hovCx = bcx;
                hovCy = bcy;
            }
        }
        for (int cy = bagScroll; cy < bagScroll + view; cy++) {
            int sy = bagGridY + (cy - bagScroll) * 42;
            for (int cx = 0; cx < 8; cx++) {
                int x = bagGridX + cx * 42;
                boolean hovered = (cx == hovCx && cy == hovCy);
                g.m_280509_(x, sy, x + 42 - 1, sy + 42 - 1, hovered ? 0xFF3A3A3A : 0xFF262626);
            }
        }
        for (int cy = bagScroll; cy < bagScroll + view; cy++) {
            int sy = bagGridY + (cy - bagScroll) * 42;
            for (int cx = 0; cx < 8; cx++)
                g.m_280637_(bagGridX + cx * 42, sy, 42 - 1, 42 - 1, 0xFF454545);
        }

        // 2b) lock the cells the bag does not cover.
        rebuildBagCoveredIfNeeded();
        for (int cy = bagScroll; cy < bagScroll + view; cy++) {
            int sy = bagGridY + (cy - bagScroll) * 42;
            for (int cx = 0; cx < 8; cx++)
                if (cy < 18 && !bagCovered[cy][cx])
                    drawLock(g, bagGridX + cx * 42, sy);
        }

        // 3) bag stacks, skipping the held source and the just-taken one
        long nowMs = System.currentTimeMillis();
        for (ClientLootBagData.Entry e : ClientLootBagData.entries) {
            if (e.stack.m_41619_()) continue;
            // Entries that are only partly inside the window are still drawn. The clip region
            // trims them.
            if (e.y + e.h <= bagScroll || e.y >= bagScroll + view) continue; // scrolled out of view
            // This hides the source entry of a held bag copy, and also the shift-taken entry until
            // its hide time runs out.
            if ((heldFromBag && !heldStack.m_41619_() && e.x == bagSrcX && e.y == bagSrcY)
                    || (nowMs < bagHideUntil && e.x == bagHideX && e.y == bagHideY)) continue;
            renderCellItem(g, e.stack, bagGridX + e.x * 42, bagGridY + (e.y - bagScroll) * 42, e.w, e.h, e.rotated ? 1 : 0);
        }
        g.m_280618_();

        // 4) "Take All" button across the panel bottom
        int taY = leftPanelY + LEFT_PANEL_HEIGHT - 20;
        boolean hov = isHovered(mouseX, mouseY, leftPanelX, taY, 360, 20);
        g.m_280509_(leftPanelX, taY, leftPanelX + 360, taY + 20, hov ? 0xFF3A3A3A : 0xFF232323);
        g.m_280637_(leftPanelX, taY, 360, 20, hov ? 0xFF6A6A6A : 0xFF454545);
        // (20 - 9) / 2 + 1 = 6, which centres the 9px text line in the 20px button.
        g.m_280137_(f_96547_, tr("gui.hdws.bag.take_all"), leftPanelX + 180, taY + (20 - 9) / 2 + 1, hov ? 0xFFFFFFFF : 0xFFDDDDDD);
    }

    /** The bag entry under a screen point, or null (empty cell / outside the grid). */
    @Nullable
    private ClientLootBagData.Entry bagEntryAt(double mouseX, double mouseY) {
        // This early exit matters because the int casts below truncate toward zero. Without it,
        // points just left of or above the grid would land on column or row 0.
        if (mouseX < bagGridX || mouseY < bagGridY) return null;
        int view = Math.min(bagRows(), bagViewRows());
        if (mouseY >= bagGridY + view * 42) return null;
        int cx = (int) ((mouseX - bagGridX) / 42.0);
        int cy = (int) ((mouseY - bagGridY) / 42.0) + bagScroll;
        // This rejects columns past 8 and rows past the bag's size.
        if (cx >= 8 || cy >= bagRows()) return null;
        return ClientLootBagData.entryAt(cx, cy);
    }

    private void takeAllFromBag() {
        // Does nothing unless a bag screen is open with a non-negative entity id.
        if (!bagMode || ClientLootBagData.entityId < 0) return;
        // Clears any local drag before asking the server to move everything.
        heldStack = ItemStack.f_41583_;                  // drop any drag
        heldFromBag = false; heldRotated = 0; bagSrcX = bagSrcY = -1;
        ModNetwork.CHANNEL.sendToServer(new TakeAllLootBagPacket(ClientLootBagData.entityId));
    }

    /**
     * Bag-mode click handling. Returns true if the click was consumed.
     */
    private boolean bagMouseClicked(double mouseX, double mouseY, int button) {
        // The split slider and context menus are checked first so they capture clicks over the
        // grids below them.
        if (handleSplitSliderClick(mouseX, mouseY, button)) {
            return true;
        }
        // Let context menus capture clicks.
        if (handleContextMenuClick(mouseX, mouseY, button)) {
            return true;
        }
        // Take All button.
        int taY = leftPanelY + LEFT_PANEL_HEIGHT - 20;
        if (button == 0 && isHovered((int) mouseX, (int) mouseY, leftPanelX, taY, 360, 20)) {
            takeAllFromBag();
            return true;
        }
        // Shift + left-click a bag item to take it whole.
        if (button == 0 && heldStack.m_41619_() && m_96638_() && !isOverToolbar(mouseX, mouseY)) {
            ClientLootBagData.Entry be = bagEntryAt(mouseX, mouseY);
            if (be != null) {
                ModNetwork.CHANNEL.sendToServer(
                        new TakeLootBagItemPacket(ClientLootBagData.entityId, be.x, be.y, -1, -1, false));
                bagHideX = be.x; bagHideY = be.y;     // hide until the snapshot catches up
                bagHideUntil = System.currentTimeMillis() + 600L;
                return true;
            }
        }
        // Right-click while holding a bag item: drop the held copy.
        if (button == 1 && heldFromBag && !heldStack.m_41619_()) {
            heldStack = ItemStack.f_41583_;
            heldFromBag = false; heldRotated = 0; bagSrcX = bagSrcY = -1;
            return true;
        }

        // Right-click a bag item: pick it up.
        ClientLootBagData.Entry be = bagEntryAt(mouseX, mouseY);
        // A null heldFromLoc marks the held stack as coming from the bag. Unlike the left-click
        // path, this does not set isDraggingItem.
        if (button == 1 && be != null && heldStack.m_41619_()) {
            heldStack = be.stack.m_41777_();
            heldFromBag = true; heldFromLoc = null;
            bagSrcX = be.x; bagSrcY = be.y;
            heldRotated = 0;
            return true;
        }

        // Right-click item context menu.
        if (button == 1 && heldStack.m_41619_() && be == null && !isOverToolbar(mouseX, mouseY)) {
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null && !s.getStack().m_41619_()) {
                openContextMenuForGridStack(s);
                return true;
            }
        }
        // Shift+click a grid stack: auto-equip.
        if (button == 0 && heldStack.m_41619_() && m_96638_() && !isOverToolbar(mouseX, mouseY)) {
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null) {
                ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                        MoveGearItemPacket.Location.GRID, s.getX(), s.getY(),
                        MoveGearItemPacket.Location.AUTO_EQUIP, 0, 0, 0));
                return true;
            }
        }
        // Start dragging either from bag or from player grid.
        if (button == 0 && heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)) {
            // Prioritize bag click
            ClientLootBagData.Entry e = bagEntryAt(mouseX, mouseY);
            if (e != null) {
                heldStack = e.stack.m_41777_();
                heldFromBag = true; heldFromLoc = null;
                bagSrcX = e.x; bagSrcY = e.y;
                heldRotated = 0;
                isDraggingItem = true;
                return true;
            }
            // Otherwise grid
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null) {
                // Store original state for possible abort
                originalLoc = MoveGearItemPacket.Location.GRID;
                originalX = s.getX();
                originalY = s.getY();
                originalRotated = s.getRotation();
                heldStack = s.getStack().m_41777_();
                heldFromLoc = MoveGearItemPacket.Location.GRID;
                heldFromX = s.getX();
                heldFromY = s.getY();
                heldRotated = s.getRotation();

                // Begin dragging
                isDraggingItem = true;
                return true;
            }
        }
        // Absorb empty clicks inside panel
        if (isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT))
            return true;
        return false;
    }
}
