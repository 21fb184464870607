package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.creative.HdwsCreativeSizes;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.client.zone.ZonePanelRenderer;
import com.pribetor.hdws.event.RefitScreenWatcher;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.network.ApplyStorageUpgradePacket;
import com.pribetor.hdws.network.DeleteGearItemPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.PinGridItemPacket;
import com.pribetor.hdws.storage.StorageUpgradeItem;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public class GearScreen extends Screen
{
    // Left panel height
    private static final int LEFT_PANEL_HEIGHT = 320 + MAIN_H;

    private int storageGridX;
    private int storageGridY;

    private int storageScrollView = 0;

    private int panelX;
    private int panelY;

    // Left panel
    private int leftPanelX;
    private int leftPanelY;

    // Center button column
    private int btnColX;

    // Main grid — positioned right after the button column
    private int gridX;
    private int gridY;
    private int totalWidth;
    private int totalHeight;

    // ---- CREATIVE MODE ----
    private boolean creativeMode = false;
    private CreativePanel creativePanel;

    // ---- LOOT BAG MODE ----
    private boolean bagMode = false;
    private int bagGridX;
    private int bagGridY;

    // ---- HOVER/CONTEXT MENU TRACKING ----
    private boolean isContextMenuOpen = false;
    private int contextMenuX, contextMenuY;
    private ItemStack contextTargetStack = null;
    private MoveGearItemPacket.Location contextTargetLoc;
    private int contextTargetGridX, contextTargetGridY;
    private boolean contextTargetPinned = false;
    // Whether the Inspect row is shown for the menu target
    private boolean contextCanInspect = false;
    /**
     * -1 means no row is pressed.
     */
    private int contextMenuPressedRow = -1;         // mouse-down row, for press/release feedback
    private int contextTargetRot = 0; // orientation of the menu target

    // ---- SPLIT SLIDER TRACKING ----
    private boolean isSplitSliderOpen = false;
    private int splitCount = 1;
    private int maxSplitCount = 1;

    // ---- VIEW FILTER ---- show only a category of gear
    private enum ViewMode { ALL, WEAPONS, ARMOR, MISC }
    private ViewMode viewMode = ViewMode.ALL;
    // Precomputed visual layout + occupancy, rebuilt when the grid (fingerprint) or
    // the view filter changes rather than every frame.
    private final List<VisualStack> visualLayout = new ArrayList<>();
    /**
     * Integer.MIN_VALUE marks "never computed".
     */
    private int uiFingerprint = Integer.MIN_VALUE;
    /**
     * [row][column] occupancy for the 10x8 main grid; 10 rows of 42 px give the 420 px grid column
     * and 8 columns the 336 px width.
     */
    private final boolean[][] gridCovered = new boolean[10][8];
    private final boolean[][] bagCovered  = new boolean[18][8];
    private int bagCoveredKey = Integer.MIN_VALUE;

    /**
     * vx and vy are the displayed cells, which differ from the stack's own position when a filter
     * re-packs the grid.
     */
    private record VisualStack(GridStack gs, int vx, int vy) {}

    // Cached per-entry visual positions so mouse hit-testing matches rendering
    private static class StorageVisual
    {
        final ClientPersonalStorageData.Entry e;
        final int vx;
        final int vy;

        StorageVisual(ClientPersonalStorageData.Entry e, int vx, int vy)
        {
            this.e = e;
            this.vx = vx;
            this.vy = vy;
        }
    }

    private final List<StorageVisual> storageVisual = new ArrayList<>();

    @Nullable
    private ClientPersonalStorageData.Entry storageEntryAt(double mouseX, double mouseY)
    {
        if (mouseX < storageGridX || mouseY < storageGridY) {
            return null;
        }

        // The bounds check comes first so that positions outside the grid never map to a cell.
        if (mouseX >= storageGridX + ClientPersonalStorageData.cols() * 42
                || mouseY >= storageGridY + storageGridH())
        {
            return null;
        }

        // The scroll offset is added to the row, so comparisons use content rows: 100 px down with
        // scroll 2 gives row 2 + 2 = 4.
        int cx = (int) ((mouseX - storageGridX) / 42.0);
        int cy = (int) ((mouseY - storageGridY) / 42.0) + storageScrollView;

        // The first entry covering the cell wins.
        for (StorageVisual sv : storageVisual)
        {
            if (cx < sv.vx || cx >= sv.vx + storageEntryW(sv.e)
                    || cy < sv.vy || cy >= sv.vy + storageEntryH(sv.e))
            {
                continue;
            }
            return sv.e;
        }

        return null;
    }

    private void renderZonePanel(GuiGraphics gfx, int mouseX, int mouseY)
    {
        ZonePanelRenderer.render(gfx, this.f_96547_, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT, mouseX, mouseY);
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();

        // ============================================================================
        // 1. CALCULATE EXACT TOTAL SCREEN BOUNDS
        // ============================================================================
        // Panel width: 8 | 360 | 10 | 22 | 2 | 336 | 8 = 746
        totalWidth = 746;
        // The left panel shares vertical space with the grid column, so the content
        // is sized to the taller of the two.
        int gridColumnHeight = 420;
        int contentHeight = Math.max(LEFT_PANEL_HEIGHT, gridColumnHeight);
        // The total is 16 px padding, the content, a 2 px gap and a 20 px bottom row.
        totalHeight = 16 + contentHeight + 2 + 20; // padding + content + gap + bottom row

        // Calculate global origin point for screen centering
        panelX = (this.f_96543_ - totalWidth) / 2;
        // A window smaller than 746 wide or totalHeight tall gives a negative origin, and the
        // panel extends past the edges.
        panelY = (this.f_96544_ - totalHeight) / 2;

        // ============================================================================
        // 2. LAYOUT
        // ============================================================================
        leftPanelX = panelX + 8;
        // Top-align the left panel with the grid column.
        leftPanelY = panelY + 8;

        // Center column: button column between left panel and grid
        int btnColW = 22;
        btnColX = leftPanelX + 360 + 10;

        // Grid: after the button column + gap
        int gap = 2;
        gridX = btnColX + btnColW + gap;
        gridY = panelY + 8;

        // Loot bag grid: inside the left panel, below its label
        bagGridX = leftPanelX + 12;
        bagGridY = leftPanelY + 16;

        storageGridX = bagGridX;
        // Storage sits 16 px lower than the bag grid, which starts right below the label.
        storageGridY = leftPanelY + 16 + 16;
        // This can run again for the same screen, so an existing panel is only moved and resized
        // rather than replaced.
        if (creativePanel == null) {
            creativePanel = new CreativePanel(leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT, 42,
                HdwsCreativeSizes.INSTANCE, this::renderCellItemForCreative, creativeClickHandler());
        } else {
            creativePanel.setBounds(leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT);
            creativePanel.setCellSize(42);
        }
        if (creativeMode) creativePanel.onShown();
        // The fingerprint is stored before rebuilding so the cache counts as current for this
        // layout.
        uiFingerprint = computeGridFingerprint();
        rebuildVisualLayout();
        rebuildToolbar();
        // Pending opens are consumed, so a later init does not reopen the panel.
        if (ClientPersonalStorageData.consumePendingOpen()) {
            openPersonalStoragePanel();
        }
        // A pending zone-panel open switches into zone mode.
        if (ClientZoneData.consumePendingOpen()) {
            openZonePanel();
        }
    }

    // True for any non-empty IGun item.
    private boolean isInspectableGun(ItemStack s)
    {
        return s != null && !s.m_41619_() && s.m_41720_() instanceof IGun;
    }

    /** True iff the given gun is the same model as the gun in the active weapon slot.
     *  Compared by model rather than by exact identity. */
    private boolean isActiveGunModel(ItemStack s)
    {
        GearInventoryData data = getData();
        if (data == null || s.m_41619_() || !(s.m_41720_() instanceof IGun)) return false;
        // Only 1 (main) and 2 (secondary) name a weapon slot; any other value means there is no
        // active gun. The stack must be non-null, since it is read before any null check.
        if (data.activeWeaponSlot != 1 && data.activeWeaponSlot != 2) return false;
        GearSlot active = data.activeWeaponSlot == 2 ? GearSlot.SECONDARY_WEAPON : GearSlot.MAIN_WEAPON;
        ItemStack activeGun = data.getSlot(active);
        return !activeGun.m_41619_() && ItemIdentity.sameModel(activeGun, s);
    }

    /** Open TACZ refit/inspect for a gun. If it's the active gun model, open the live
     *  Refit screen; otherwise request an inspect through {@link RefitScreenWatcher}. */
    private void openRefitFor(MoveGearItemPacket.Location loc, int x, int y, ItemStack gunStack)
    {
        if (this.f_96541_ == null) return;
        if (isActiveGunModel(gunStack)) {
            this.f_96541_.m_91152_(new GunRefitScreen());
        } else {
            RefitScreenWatcher.requestInspect(loc, x, y, gunStack);
        }
    }

    // ======= CONTEXT MENU LAYOUT — rows are derived, never hard-coded =======
    private int ctxRows()
    {
        boolean isGrid = contextTargetLoc == MoveGearItemPacket.Location.GRID;
        boolean isUpgrade = contextTargetStack != null
            && contextTargetStack.m_41720_() instanceof StorageUpgradeItem;
        // split + pin (grid-only) + inspect (guns only) + delete + use (upgrades only)
        return 1 + (isGrid ? 1 : 0) + (contextCanInspect ? 1 : 0) + 1 + (isUpgrade ? 1 : 0);
    }

    private int ctxMenuHeight()
    {
        int rows = ctxRows();
        // Each row is 15 px with a 2 px gap and 3 px padding on both sides. Five rows give 6 + 75
        // + 8 = 89 px.
        return 6 + rows * 15 + Math.max(0, rows - 1) * 2;
    }

    /** Row indices for the currently-open menu, computed from which rows exist. */
    private int ctxUseRow()
    {
        ItemStack t = contextTargetStack;
        return (t != null && t.m_41720_() instanceof StorageUpgradeItem) ? 0 : -1;
    }
    private int ctxSplitRow()
    {
        // below the Use row when Use exists, otherwise first
        return ctxUseRow() == 0 ? 1 : 0;
    }
    private int ctxBtnX()
    {
        return contextMenuX + 3;
    }
    private int ctxBtnW()
    {
        return 89;
    }
    private int ctxBtnY(int row)
    {
        // The 17 px stride is one 15 px button plus the 2 px gap, matching ctxMenuHeight and
        // ctxRowAt.
        return contextMenuY + 3 + row * 17;
    }
    private int ctxPinRow()
    {
        if (contextTargetLoc != MoveGearItemPacket.Location.GRID) return -1;
        return ctxSplitRow() + 1;
    }
    private int ctxInspectRow()
    {
        if (!contextCanInspect) return -1;
        // sits below the 'split' row and the 'pin' row if present
        int r = ctxSplitRow() + 1;
        if (ctxPinRow() != -1) r++;
        return r;
    }
    private int ctxDeleteRow()
    {
        // Delete is always the last row, so its index follows from the row count.
        return ctxRows() - 1;
    }

    /** Whether 'Delete' should be offered for the current context-menu target.
     *    - grid: not the cell that is the origin of a pending quick-use;
     *    - armour-plate slots: only when the plate slots are visible;
     *    - chestplate: always;
     *    - other slots: not the slot targeted by a pending quick-use. */
    private boolean ctxDeleteAllowed()
    {
        GearInventoryData data = getData();
        if (data == null) return false;

        // In the grid, delete is blocked only when a quick-use is active, was found in the grid,
        // and started at this exact cell.
        if (contextTargetLoc == MoveGearItemPacket.Location.GRID) {
            // block only the grid cell that's the pending quick-use origin
            return !data.pendingQuickUseActive
                || !data.pendingQuickUseFoundInGrid
                || data.pendingQuickUseX != contextTargetGridX
                || data.pendingQuickUseY != contextTargetGridY;
        }
        if (contextTargetLoc == MoveGearItemPacket.Location.PLATE_1
            || contextTargetLoc == MoveGearItemPacket.Location.PLATE_2)
        {
            return plateSlotsVisible();
        }
        if (contextTargetLoc == MoveGearItemPacket.Location.CHESTPLATE) {
            return true;
        }
        // any other slot, unless it is the pending quick-use slot
        return !data.pendingQuickUseActive
            || data.pendingQuickUseFoundInGrid
            || data.pendingQuickUseSlot != toGearSlot(contextTargetLoc);
    }

    /** Context-menu row index under a mouse point, or -1. */
    private int ctxRowAt(double mouseX, double mouseY)
    {
        // 95 is the 89 px button plus 3 px of padding on each side.
        if (mouseX < contextMenuX || mouseX > contextMenuX + 95) return -1;
        double relY = mouseY - contextMenuY - 3;
        if (relY < 0) return -1;
        int row = (int) (relY / 17);
        if (row < 0 || row >= ctxRows()) return -1;
        double inRow = relY - row * 17;
        // For example, relY 33 gives row 1 with inRow 16, which falls in the gap and returns -1.
        return inRow < 15 ? row : -1; // not in the gap between buttons
    }

    private String ctxRowLabel(int row)
    {
        if (row == ctxUseRow())     return tr("gui.hdws.ctx.use");
        if (row == ctxSplitRow())   return tr("gui.hdws.ctx.split");
        if (row == ctxPinRow())     return contextTargetPinned ? tr("gui.hdws.ctx.unpin") : tr("gui.hdws.ctx.pin");
        if (row == ctxInspectRow()) return tr("gui.hdws.ctx.inspect");
        if (row == ctxDeleteRow())  return tr("gui.hdws.ctx.delete");
        // Indices of absent rows are -1, so they never match a real row.
        return "";
    }

    private boolean ctxRowEnabled(int row)
    {
        // Split needs at least two items to leave something behind.
        if (row == ctxSplitRow()) return contextTargetStack != null && contextTargetStack.m_41613_() > 1;
        if (row == ctxDeleteRow()) return ctxDeleteAllowed();
        return true;
    }

    /**
     * Every index is recomputed from the current target, so the branches below are tested in order
     * and the values they need are copied before closeContextMenu clears the target stack.
     */
    private void runContextAction(int row)
    {
        if (row == ctxUseRow()) {
            int gx = contextTargetGridX, gy = contextTargetGridY;
            closeContextMenu();
            ModNetwork.CHANNEL.sendToServer(new ApplyStorageUpgradePacket(gx, gy));
            return;
        }
        if (row == ctxSplitRow()) {
            if (contextTargetStack != null && contextTargetStack.m_41613_() > 1) {
                this.isContextMenuOpen = false;
                this.contextMenuPressedRow = -1;
                this.isSplitSliderOpen = true;
                this.maxSplitCount = contextTargetStack.m_41613_();
                // The slider starts at half the stack, at least 1: 64 gives 32 and 3 gives 1. The
                // fields are cleared by hand rather than through closeContextMenu, so
                // contextTargetStack stays set for the slider.
                this.splitCount = Math.max(1, maxSplitCount / 2);
            }
            return;
        }
        if (row == ctxPinRow()) {
            ModNetwork.CHANNEL.sendToServer(
                new PinGridItemPacket(contextTargetGridX, contextTargetGridY, !contextTargetPinned));
            closeContextMenu();
            return;
        }
        if (row == ctxInspectRow()) {
            // The empty stack stands in for a missing target, so isActiveGunModel never sees null.
            ItemStack target = contextTargetStack != null ? contextTargetStack : ItemStack.f_41583_;
            MoveGearItemPacket.Location loc = contextTargetLoc;
            int gx = contextTargetGridX, gy = contextTargetGridY;
            closeContextMenu();
            openRefitFor(loc, gx, gy, target);
        }
        if (row == ctxDeleteRow()) {
            // closeContextMenu nulls contextTargetStack, so location, cell, rotation and stack are
            // captured first. A null stack is sent as the empty stack.
            MoveGearItemPacket.Location loc = contextTargetLoc;
            int gx = contextTargetGridX, gy = contextTargetGridY;
            int rot = contextTargetRot;
            ItemStack target = contextTargetStack != null ? contextTargetStack : ItemStack.f_41583_;
            closeContextMenu();
            // Register the pending move only when deletion is permitted.
            if (ctxDeleteAllowed()) registerPendingMove(loc, gx, gy, rot, target);
            ModNetwork.CHANNEL.sendToServer(new DeleteGearItemPacket(loc, gx, gy));
        }
    }

    /** Hash of the current grid contents AND the view filter — changes only when
     *  something actually changed, so the layout cache is rebuilt only then. */
    private int computeGridFingerprint()
    {
        GearInventoryData data = getData();
        // With no data the hash is 0, which differs from the initial Integer.MIN_VALUE, so the
        // first init still rebuilds.
        if (data == null) return 0;
        // viewMode is mixed in so that switching the filter alone changes the hash and forces a
        // layout rebuild.
        int h = data.getGrid().getItems().size() * 31 + viewMode.ordinal();
        for (GridStack gs : data.getGrid().getItems()) {
            h = h * 31 + gs.getX();
            h = h * 31 + gs.getY();
            h = h * 31 + gs.getRotation();
            h = h * 31 + gs.getStack().m_41613_();
            h = h * 31 + gs.getStack().m_41720_().hashCode();
            var t = gs.getStack().m_41783_();
            h = h * 31 + (t != null ? t.hashCode() : 0);
            h = h * 31 + (gs.isPinned() ? 1 : 0);
        }
        return h;
    }

    /** True if the cursor is over the left panel. */
    private boolean isOverLeftPanel(double mx, double my)
    {
        return mx >= leftPanelX && mx < leftPanelX + 360
            && my >= leftPanelY && my < leftPanelY + LEFT_PANEL_HEIGHT;
    }

    /** Rebuild the 18x8 loot-bag cell mask only when the loot changed. */
    private void rebuildBagCoveredIfNeeded()
    {
        // The mask is keyed on bag entity, entry count and each entry's cells, so any change to
        // them rebuilds it.
        int key = ClientLootBagData.entityId * 31 + ClientLootBagData.entries.size();
        for (ClientLootBagData.Entry e : ClientLootBagData.entries) {
            key = (((key * 31 + e.x) * 31 + e.y) * 31 + e.w) * 31 + e.h;
        }
        if (key == bagCoveredKey) return;
        bagCoveredKey = key;
        for (boolean[] row : bagCovered) Arrays.fill(row, false);
        for (ClientLootBagData.Entry e : ClientLootBagData.entries) {
            for (int dy = 0; dy < e.h; dy++) {
                for (int dx = 0; dx < e.w; dx++) {
                    int yy = e.y + dy, xx = e.x + dx;
                    // Only upper bounds are clipped; the arrays are indexed [row][column], with 18
                    // rows of 8 in the bag.
                    if (yy < 18 && xx < 8) {
                        bagCovered[yy][xx] = true;
                    }
                }
            }
        }
    }

    private void closeContextMenu()
    {
        this.isContextMenuOpen = false;
        this.contextMenuPressedRow = -1;
        this.contextTargetStack = null;
    }

    // ======================= CATEGORY VIEW FILTER =======================

    private static boolean isWeaponItem(ItemStack s)
    {
        if (s.m_41619_()) return false;
        if (s.m_41720_() instanceof IGun) return true;
        if (s.m_41720_() instanceof SwordItem || s.m_41720_() instanceof DiggerItem
            || s.m_41720_() instanceof BowItem || s.m_41720_() instanceof CrossbowItem
            || s.m_41720_() instanceof TridentItem) return true;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        if (id == null) return false;
        String p = id.m_135815_().toLowerCase();
        // The registry path is lower-cased and matched by substring, so an id such as
        // "combat_knife" counts as a weapon.
        return (p.contains("gun") && !p.contains("gunpowder")) || p.contains("rifle") || p.contains("pistol")
            || p.contains("smg") || p.contains("shotgun") || p.contains("sniper")
            || p.contains("revolver") || p.contains("weapon") || p.contains("knife")
            || p.contains("sword") || p.contains("katana");
    }

    private static boolean isArmorItem(ItemStack s)
    {
        return !s.m_41619_() && s.m_41720_() instanceof ArmorItem;
    }

    /** True if the item should show under the current view mode. MISC = not a weapon and
     *  not armor — the catch-all bucket. */
    private boolean matchesView(ItemStack s)
    {
        return switch (viewMode) {
            case ALL -> true;
            case WEAPONS -> isWeaponItem(s);
            case ARMOR -> isArmorItem(s);
            // MISC is the exact complement of the other two filters, so every item falls into ALL
            // plus exactly one category.
            case MISC -> !isWeaponItem(s) && !isArmorItem(s);
        };
    }

    // The grid shows a filtered, re-packed layout outside bag mode when a filter is set
    private boolean isFiltered()
    {
        // Bag mode always shows true positions, regardless of the filter.
        return !bagMode && viewMode != ViewMode.ALL;
    }

    /** (Re)build the visual layout + grid occupancy. Called when the grid or the view
     *  filter changes. */
    private void rebuildVisualLayout()
    {
        visualLayout.clear();
        for (boolean[] row : gridCovered) Arrays.fill(row, false);
        GearInventoryData data = getData();
        if (data == null) return;

        if (!isFiltered()) {
            for (GridStack gs : data.getGrid().getItems()) {
                visualLayout.add(new VisualStack(gs, gs.getX(), gs.getY()));
            }
        } else {
            // filter: show only matching items, re-packed densely top-left with 1x1 scan
            List<GridStack> items = new ArrayList<>();
            for (GridStack gs : data.getGrid().getItems()) {
                if (matchesView(gs.getStack())) items.add(gs);
            }
            // Sorting by row, then column, keeps the re-packed order close to the stored order.
            items.sort(Comparator.<GridStack>comparingInt(GridStack::getY)
                .thenComparingInt(GridStack::getX));
            boolean[][] occ = new boolean[10][8];
            for (GridStack gs : items) {
                int w = gs.getWidth(), h = gs.getHeight();
                boolean placed = false;
                outer:
                for (int cy = 0; cy <= 10 - h && !placed; cy++) {
                    for (int cx = 0; cx <= 8 - w; cx++) {
                        boolean free = true;
                        for (int dy = 0; dy < h && free; dy++) {
                            for (int dx = 0; dx < w; dx++) {
                                if (occ[cy + dy][cx + dx]) { free = false; break; }
                            }
                        }
                        if (!free) continue;
                        for (int dy = 0; dy < h; dy++) {
                            for (int dx = 0; dx < w; dx++) occ[cy + dy][cx + dx] = true;
                        }
                        visualLayout.add(new VisualStack(gs, cx, cy));
                        placed = true;
                        break outer;
                    }
                }
            }
        }

        fillGridCovered();
    }

    /** Stamp the occupancy mask from the current visual layout cache. */
    private void fillGridCovered()
    {
        for (VisualStack vs : visualLayout) {
            int w = vs.gs().getWidth(), h = vs.gs().getHeight();
            for (int dy = 0; dy < h; dy++) {
                for (int dx = 0; dx < w; dx++) {
                    int yy = vs.vy() + dy, xx = vs.vx() + dx;
                    // Unfiltered layouts use stored positions, so any cells past the 10x8 mask are
                    // dropped here.
                    if (yy < 10 && xx < 8) {
                        gridCovered[yy][xx] = true;
                    }
                }
            }
        }
    }

    @Nullable
    private GridStack getGridStackAtMouse(double mouseX, double mouseY)
    {
        for (VisualStack vs : visualLayout) {
            int w = vs.gs().getWidth() * 42;
            int h = vs.gs().getHeight() * 42;
            int x = gridX + vs.vx() * 42;
            int y = gridY + vs.vy() * 42;

            // Hit-testing uses visual cells, so in a filtered view clicks land on what is drawn;
            // the first match in list order wins.
            if (isHovered((int)mouseX, (int)mouseY, x, y, w, h)) {
                return vs.gs();
            }
        }
        return null;
    }
}
