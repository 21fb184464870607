package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.PacketOpenPersonalStorage;
import com.pribetor.hdws.gear.network.RenameStorageTabPacket;
import com.pribetor.hdws.network.CreativeGivePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Gear screen: equipment slots, item grid and the storage, zone, trash, loot bag and creative panels. */
public class GearScreen extends Screen {
    private static final int CELL        = 42;
    private static final int GRID_COLS   = 8;
    private static final int GRID_ROWS   = 10;
    private static final int PADDING     = 8;
    private static final int DIVIDER_GAP = 10;

    private static final int BTN_COL_W      = 22;
    private static final int BTN_GRID_GAP   = 2;
    private static final int BTN_SIZE        = 19;
    private static final int BTN_ICON_PAD    = 3;
    private static final int BTN_GAP         = 2;
    private static final int BTN_DIVIDER_GAP = 8;

    private static final int BOTTOM_BAR_H = 20;
    private static final int BOTTOM_GAP   = 2;

    private static final int BAG_HEADER_H   = 16;
    private static final int BAG_TAKEALL_H  = 20;

    private static final int LEFT_PANEL_WIDTH  = 360;

    // ── paper-doll layout ───────────────────────────────────────────────────
    private static final int ARMOR_SLOT        = 50;   // uniform slot size for head/chest/legs/boots
    private static final int ARMOR_GAP         = 4;    // gap between stacked armor slots
    /**
     * 4 × 50 + 3 × 4 = 212 px, the same as PREVIEW_H, so the armor column and the preview line up
     * top and bottom.
     */
    private static final int ARMOR_COLUMN_H    = ARMOR_SLOT * 4 + ARMOR_GAP * 3;   // total column height
    private static final int PREVIEW_GAP       = 6;    // gap between armor column and preview box
    private static final int PLATE_SLOT        = 40;   // smaller than armor slot
    private static final int PLATE_MARGIN      = 4;    // inset distance from preview corners
    private static final int EFFECTS_W         = 120;  // right-hand slot for effects panel
    private static final int LEFT_CONTENT_W  = 360;
    private static final int PREVIEW_W        = 178;
    private static final int PREVIEW_H        = 212;

    // ── left-panel layout below the paper-doll ──────────────────────────
    private static final int TAB_H         = 14;   // Person / Effects tab row
    private static final int SECTION_GAP   = 12;   // gap between rows/sections below the paper-doll
    private static final int SLOT_GAP      = 5;    // gap between adjacent slots in a row
    private static final int POCKET_W      = 50;
    private static final int WEAPON_ROW_H  = 90;
    private static final int KNIFE_W       = 50;
    private static final int GRENADE_SIZE  = 50;
    private static final int SECONDARY_X   = 110;
    private static final int WEAPONS_MAX_W = 235;
    /**
     * 235 - 110 = 125 px, so the secondary slot ends where the main weapon slot does.
     */
    private static final int SECONDARY_W   = WEAPONS_MAX_W - SECONDARY_X;
    private static final int SECONDARY_H   = WEAPON_ROW_H;
    private static final int WEAPON_ROW_GAP = 6;               // gap between the weapon row and the main weapon slot
    private static final int MAIN_W        = WEAPONS_MAX_W;
    /**
     * Always 100.
     */
    private static final int MAIN_H        = Math.max(60, 100);

    /**
     * This is 420 px: the 320 px above the main weapon slot plus its height. It must stay in step
     * with getSlotBounds if any row size changes.
     */
    private static final int LEFT_PANEL_HEIGHT = 320 + MAIN_H;

    private static final ResourceLocation TEX_SORT        = tex("hdws_sort");
    private static final ResourceLocation TEX_SORT_ACT    = tex("hdws_sort_active");
    private static final ResourceLocation TEX_VS          = tex("hdws_vs");
    private static final ResourceLocation TEX_VS_ACT      = tex("hdws_vs_active");
    private static final ResourceLocation TEX_RW          = tex("hdws_rw");
    private static final ResourceLocation TEX_RW_ACT      = tex("hdws_rw_active");
    private static final ResourceLocation TEX_AR          = tex("hdws_ar");
    private static final ResourceLocation TEX_AR_ACT      = tex("hdws_ar_active");
    private static final ResourceLocation TEX_PR          = tex("hdws_pr");
    private static final ResourceLocation TEX_PR_ACT      = tex("hdws_pr_active");
    private static final ResourceLocation TEX_STORAGE     = tex("hdws_storage");
    private static final ResourceLocation TEX_STORAGE_ACT = tex("hdws_storage_active");

    private static final int CTX_MENU_W  = 95;
    private static final int CTX_BTN_H   = 15;
    private static final int CTX_BTN_GAP = 2;
    private static final int CTX_PAD     = 3;

    private static final float BADGE_LABEL_OFFSET = 12f;

    // ── personal storage panel ──────────────────────────────────────────
    private static final int STORAGE_HEADER_H = 16;
    private static final int STORAGE_TABS_H   = 16;
    private boolean storageMode = false;
    private final int[][] storageBtnRects = new int[5][4];
    private final int[] storageThumbRect = new int[4];
    private boolean storageScrollDrag = false;
    private int storageScrollGrab = 0;
    private ViewMode storageViewMode = ViewMode.ALL;
    // Source of a stack picked up from storage
    private boolean heldFromStorage = false;
    private int storageSrcTab = -1;
    private int storageSrcX = -1;
    private int storageSrcY = -1;
    private int storageScroll = 0;
    private float storageScrollAnim = -1f;
    private int storageScrollView = 0;
    // Tab rename editing
    private boolean storageRenameEdit = false;
    private final StringBuilder storageRenameBuf = new StringBuilder();
    private final int[] storageRenameRect = new int[4];

    private int gridX, gridY;      // main grid
    private int storageGridX, storageGridY;
    private int panelX, panelY;

    private int totalWidth, totalHeight;

    // Left panel: armor slots + preview
    private int leftPanelX, leftPanelY;
    private int btnColX;

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("hdws", "textures/gui/inventory/" + name + ".png");
    }

    // Held item follows cursor
    private ItemStack heldStack = ItemStack.f_41583_;
    // Where the held stack was picked up from
    private MoveGearItemPacket.Location heldFromLoc = null;
    private int heldFromX, heldFromY;
    // Rotation of the held stack
    private int heldRotated = 0;
    private boolean zoneMode = false;

    // Creative panel overlay
    private boolean creativeMode;
    private CreativePanel creativePanel;
    // True when the held stack was pulled from the creative panel. Dropping it just clears the cursor,
    // and closing the creative panel discards it.
    private boolean heldFromCreative = false;

    // Loot bag mode: shows the open loot bag's grid.
    private boolean bagMode = false;
    private boolean heldFromBag = false;
    private int bagSrcX = -1;
    private int bagSrcY = -1;
    private int bagHideX = -1;
    private int bagHideY = -1;
    private long bagHideUntil = 0L;
    private int bagGridX;
    private int bagGridY;
    private boolean trashMode = false;
    private boolean heldFromTrash = false;
    // Id of the trash entry the held stack came from
    private long trashSrcId = -1L;

    // Trash delete confirm dialog
    private boolean trashConfirmOpen = false;
    private long trashConfirmId = -1L;
    private int trashConfirmTx = -1, trashConfirmTy = -1, trashConfirmRot = 0;
    private int trashConfirmMX, trashConfirmMY; // dialog anchor

    private static final int TRASH_COLS = 8;
    /**
     * (420 - 16) / 42 = 9 rows visible.
     */
    private static final int TRASH_VIEW_ROWS = (LEFT_PANEL_HEIGHT - 2 * 8) / 42;
    private static final int TRASH_MAX_ROWS = 50;
    private int trashScroll = 0;
    /** Cached trash layout; {@link #trashLayoutVersion} is the version it was built for. */
    private final List<TrashVisual> trashLayout = new ArrayList<>();
    private int trashLayoutVersion = -1;

    // 3D character preview rotation, changed by dragging.
    private float previewYaw = 0f, previewPitch = 0f;
    private boolean draggingPreview = false;
    private double lastMouseX, lastMouseY;

    // Drag state
    private boolean isDraggingItem = false;
    private MoveGearItemPacket.Location originalLoc;
    private int originalX, originalY;
    private int originalRotated = 0;

    // Context Menu State
    private boolean isContextMenuOpen = false;
    private int contextMenuX, contextMenuY;
    private ItemStack contextTargetStack = null;
    private MoveGearItemPacket.Location contextTargetLoc;
    private int contextTargetGridX, contextTargetGridY;
    private boolean contextTargetPinned = false;
    private boolean contextCanInspect = false; // whether the menu offers the inspect row
    private int contextMenuPressedRow = -1;
    private int contextTargetRot = 0;

    private boolean isSplitSliderOpen = false;
    private boolean isDraggingSplitSlider = false;
    private int splitCount = 1;
    private int maxSplitCount = 1;

    private enum ViewMode { ALL, WEAPONS, ARMOR, MISC }
    private ViewMode viewMode = ViewMode.ALL;

    private record VisualStack(GridStack gs, int vx, int vy) {}
    private final List<VisualStack> visualLayout = new ArrayList<>();

    private record SlotBounds(int x, int y, int w, int h) {}

    private SlotBounds getSlotBounds(MoveGearItemPacket.Location loc) {
        // Paper-doll: armor column on left of preview, plates inset over preview's corners.
        int armorX = leftPanelX;
        int armorY = leftPanelY;
        int armorStep = ARMOR_SLOT + ARMOR_GAP;
        // Weapon row below the paper-doll, main weapon below that.
        int weaponRowY = leftPanelY + ARMOR_COLUMN_H + SECTION_GAP;
        // With these constants, mainWeaponY is leftPanelY + 212 + 12 + 90 + 6 = leftPanelY + 320,
        // so the 100 px main slot ends exactly at LEFT_PANEL_HEIGHT.
        int mainWeaponY = weaponRowY + WEAPON_ROW_H + WEAPON_ROW_GAP;
        return switch (loc) {
            case HELMET       -> new SlotBounds(armorX, armorY, ARMOR_SLOT, ARMOR_SLOT);
            case CHESTPLATE   -> new SlotBounds(armorX, armorY + armorStep, ARMOR_SLOT, ARMOR_SLOT);
            case LEGGINGS     -> new SlotBounds(armorX, armorY + armorStep * 2, ARMOR_SLOT, ARMOR_SLOT);
            case BOOTS        -> new SlotBounds(armorX, armorY + armorStep * 3, ARMOR_SLOT, ARMOR_SLOT);
            case PLATE_1      -> new SlotBounds(
                leftPanelX + ARMOR_SLOT + PREVIEW_GAP + PREVIEW_W - PLATE_SLOT - PLATE_MARGIN,
                leftPanelY + PREVIEW_H - PLATE_SLOT - PLATE_MARGIN,
                PLATE_SLOT, PLATE_SLOT);
            // Sits directly above PLATE_1 with one PLATE_MARGIN between them. PLATE_1 is at
            // leftPanelY + 168 and PLATE_2 at leftPanelY + 124, both at leftPanelX + 190.
            case PLATE_2      -> new SlotBounds(
                leftPanelX + ARMOR_SLOT + PREVIEW_GAP + PREVIEW_W - PLATE_SLOT - PLATE_MARGIN,
                leftPanelY + PREVIEW_H - PLATE_SLOT * 2 - PLATE_MARGIN - PLATE_MARGIN,
                PLATE_SLOT, PLATE_SLOT);
            // Bottom-aligned with the weapon row: 90 - 50 puts it 40 px below the row's top.
            case GRENADE            -> new SlotBounds(leftPanelX, weaponRowY + WEAPON_ROW_H - GRENADE_SIZE, GRENADE_SIZE, GRENADE_SIZE);
            // Starts after the pocket width plus a gap (leftPanelX + 55) and ends at leftPanelX +
            // 105, leaving 5 px before the secondary slot at leftPanelX + 110.
            case KNIFE              -> new SlotBounds(leftPanelX + POCKET_W + SLOT_GAP, weaponRowY, KNIFE_W, WEAPON_ROW_H);
            case SECONDARY_WEAPON   -> new SlotBounds(leftPanelX + SECONDARY_X, weaponRowY, SECONDARY_W, SECONDARY_H);
            case MAIN_WEAPON        -> new SlotBounds(leftPanelX, mainWeaponY, MAIN_W, MAIN_H);
            // Locations with no slot on the left panel get a zero-size rect at the origin.
            default                 -> new SlotBounds(0, 0, 0, 0);
        };
    }

    private final List<ToolButton> toolbarButtons = new ArrayList<>();
    private boolean lastDragCanPlace = false;
    // MIN_VALUE until the first cache build.
    private int uiFingerprint = Integer.MIN_VALUE;
    // Reusable covered-cell arrays for the grid and the bag
    private final boolean[][] gridCovered = new boolean[GRID_ROWS][GRID_COLS];
    private final boolean[][] bagCovered  = new boolean[18][GRID_COLS];
    private int bagCoveredKey = Integer.MIN_VALUE;

    public GearScreen() {
        super(Component.m_237115_("screen.hdws.gear"));
        // Start in bag mode when a loot bag is already open.
        this.bagMode = ClientLootBagData.isActive();
    }

    /** Translated UI string. */
    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** Left-panel tab mode: PERSON = paper-doll and slots, EFFECTS = effects panel. */
    private enum SideTab { PERSON, EFFECTS }
    private SideTab sideTab = SideTab.PERSON;
    /** Y scroll offset of the Effects list. */
    private int effectsScroll = 0;
    private static final int EFFECT_ROW_H = 26;

    /** X where the EFFECTS panel sits, to the right of the preview. */
    private int effectsPanelX() {
        // leftPanelX + 50 + 6 + 178 + 6 = leftPanelX + 240.
        return leftPanelX + ARMOR_SLOT + PREVIEW_GAP + PREVIEW_W + PREVIEW_GAP;
    }

    /** Pre-computed trash render rect. */
    private static class TrashVisual {
        final ClientDeletedItemsData.Entry e;
        final int x, y, w, h, rot;
        TrashVisual(ClientDeletedItemsData.Entry e, int x, int y, int w, int h, int rot) {
            this.e = e; this.x = x; this.y = y; this.w = w; this.h = h; this.rot = rot;
        }
    }

    private static int bagRows() {
        // At least one row, even when the bag reports a height of 0 or less.
        return Math.max(1, ClientLootBagData.height);
    }

    private int bagScroll = 0;

    /** Bag rows visible at once. */
    private int bagViewRows() {
        // Available height after BAG_HEADER_H and BAG_TAKEALL_H, minus one gap
        int avail = (LEFT_PANEL_HEIGHT - BAG_HEADER_H - BAG_TAKEALL_H - 4);
        // With these constants, 380 / 42 gives 9 rows, and the result is never below 1.
        return Math.max(1, avail / CELL);
    }
    private int bagMaxScroll() {
        // Never negative, so a bag shorter than the view cannot scroll.
        return Math.max(0, bagRows() - bagViewRows());
    }

    /** Creative panel toggle. Discards a creative-sourced held stack when closing. */
    private void toggleCreative() {
        // Does nothing until a creative panel exists.
        if (creativePanel == null) return;
        creativeMode = !creativeMode;
        if (creativeMode) {
            // Opening creative closes the context menu and the split slider so neither stays over
            // the panel.
            isContextMenuOpen = false; isSplitSliderOpen = false; contextMenuPressedRow = -1; contextTargetStack = null;
            creativePanel.onShown();
        } else if (heldFromCreative) {
            heldStack = ItemStack.f_41583_; heldFromCreative = false; heldRotated = 0;
        }
    }

    /** Click hooks wiring the CreativePanel back into this screen's cursor. */
    private CreativePanel.ClickHandler creativeClickHandler() {
        return new CreativePanel.ClickHandler() {
            @Override public void pickup(ItemStack stack, int count) {
                // A busy cursor keeps its stack, and the pickup is dropped rather than replacing
                // it.
                if (!heldStack.m_41619_()) return; // cursor busy — ignore
                ItemStack c = stack.m_41777_();
                // The copy's count is clamped to between 1 and the max stack size: count 0 gives
                // 1, and count 100 on a 64-stack item gives 64.
                c.m_41764_(Math.max(1, Math.min(count, c.m_41741_())));
                // Creative pickups follow the cursor without starting a drag, and always start
                // unrotated.
                heldStack = c; heldRotated = 0; heldFromCreative = true; isDraggingItem = false;
            }
            @Override public boolean dropCursor() {
                if (heldFromCreative && !heldStack.m_41619_()) {
                    heldStack = ItemStack.f_41583_; heldFromCreative = false; heldRotated = 0; return true;
                }
                return false;
            }
            @Override public void giveAnywhere(ItemStack stack) {
                if (stack.m_41619_()) return;
                ModNetwork.CHANNEL.sendToServer(new CreativeGivePacket(-1, -1, 0, stack.m_41777_()));
            }
            @Override public boolean cursorBusy() { return !heldStack.m_41619_(); }
        };
    }

    /** CreativePanel item-cell renderer: delegates to the regular cell renderer. */
    private void renderCellItemForCreative(GuiGraphics gfx, ItemStack stack, int x, int y, int w, int h) {
        renderCellItem(gfx, stack, x, y, w, h, 0);
    }

    private static class ToolButton {
        final int x, y;
        final int w, h;
        @Nullable final ResourceLocation tex;
        @Nullable final ResourceLocation texActive;
        @Nullable final String label;
        final Runnable action;
        boolean selected = false;
        boolean disabled = false;
        ToolButton(int x, int y, ResourceLocation tex, ResourceLocation texActive, Runnable action) {
            this(x, y, tex, texActive, action, null);
        }
        ToolButton(int x, int y, @Nullable ResourceLocation tex, @Nullable ResourceLocation texActive, Runnable action, @Nullable String label) {
            // Every tool button is a BTN_SIZE square, 19 × 19 px.
            this.x = x; this.y = y; this.w = BTN_SIZE; this.h = BTN_SIZE;
            this.tex = tex; this.texActive = texActive; this.action = action; this.label = label;
        }
    }

    /** Storage cell {x, y} for a w×h item centred on the mouse, clamped into the grid;
     *  null when the mouse is outside the grid or the item can't fit. */
    @Nullable
    private int[] getAdjustedStorageCell(double mouseX, double mouseY, int w, int h) {
        int cols = ClientPersonalStorageData.cols();
        int rows = ClientPersonalStorageData.rows();
        if (mouseX < storageGridX || mouseY < storageGridY) return null;
        // The height limit is the visible grid area from storageGridH(), not rows * CELL, because
        // the storage grid scrolls.
        if (mouseX >= storageGridX + cols * CELL || mouseY >= storageGridY + storageGridH()) return null;
        // This must run before the clamp. With w > cols, cols - w is negative and the clamp would
        // yield 0 for an item that cannot fit.
        if (w > cols || h > rows) return null;
        // Subtracting half the item's pixel size makes the cursor the item's centre. For example,
        // a 2-wide item with the mouse 100 px into the grid gives (100 - 42) / 42 ≈ 1.38, which
        // rounds to column 1.
        int cx = (int) Math.round((mouseX - w * CELL / 2.0 - storageGridX) / (double) CELL);
        // Adding storageScrollView turns a visible row into a storage row, so cy is in storage
        // coordinates, not screen rows.
        int cy = (int) Math.round((mouseY - h * CELL / 2.0 - storageGridY) / (double) CELL) + storageScrollView;
        cx = Math.max(0, Math.min(cols - w, cx));
        cy = Math.max(0, Math.min(rows - h, cy));
        return new int[]{cx, cy};
    }

    /** First free spot {tab, x, y, rot} for the stack, searching unlocked tabs from startTab
     *  and trying both rotations; null if there is none. */
    @Nullable
    private int[] findFreeSpotFrom(int startTab, ItemStack stack) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int unlocked = ClientPersonalStorageData.unlocked();
        // With no unlocked tabs there is no spot to find. This check also keeps the modulo below
        // from dividing by zero.
        if (unlocked <= 0) return null;
        // Normalises startTab into 0..unlocked-1, negatives included: with 3 unlocked tabs, -1
        // gives 2 and 7 gives 1. The loop then wraps from there through every unlocked tab exactly
        // once.
        int start = (startTab % unlocked + unlocked) % unlocked;
        for (int k = 0; k < unlocked; k++) {
            int t = (start + k) % unlocked;
            // Search order is tab, then rotation, then row, then column, so an unrotated fit
            // anywhere on a tab wins over a rotated fit on that tab. The returned r is 0 or 1.
            for (int r = 0; r <= 1; r++) {
                int w = r == 0 ? size.width() : size.height();
                int h = r == 0 ? size.height() : size.width();
                // An orientation larger than the grid is skipped. If both orientations are, the
                // tab loop finishes and returns null.
                if (w > ClientPersonalStorageData.cols() || h > ClientPersonalStorageData.rows()) continue;
                for (int cy = 0; cy <= ClientPersonalStorageData.rows() - h; cy++) {
                    for (int cx = 0; cx <= ClientPersonalStorageData.cols() - w; cx++) {
                        if (storageAreaFree(t, cx, cy, w, h, null)) {
                            return new int[]{t, cx, cy, r};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Ends tab rename editing; an empty name clears the tab name. */
    private void commitStorageRename() {
        storageRenameEdit = false;
        // The local name becomes null when blank, but the packet still carries the trimmed string,
        // empty included.
        String name = storageRenameBuf.toString().trim();
        int t = ClientPersonalStorageData.activeTab();
        ClientPersonalStorageData.setTabName(t, name.isEmpty() ? null : name);
        ModNetwork.CHANNEL.sendToServer(new RenameStorageTabPacket(ClientPersonalStorageData.key(), t, name));
    }

    public void openPersonalStoragePanel() {
        storageMode = true;
        creativeMode = false;
        zoneMode = false;
        trashMode = false;
        trashConfirmOpen = false;
        bagMode = false;
        // Stacks held from the bag, trash or creative panel come from panels this closes, so they
        // are dropped and their source fields reset. A stack held from storage or the main grid
        // stays on the cursor.
        if (heldFromBag || heldFromTrash || heldFromCreative) {
            heldStack = ItemStack.f_41583_;
            heldFromBag = false; heldFromTrash = false; heldFromCreative = false;
            trashSrcId = -1L;
            bagSrcY = -1; bagSrcX = -1;
            heldRotated = 0;
        }
        isContextMenuOpen = false; isSplitSliderOpen = false; contextMenuPressedRow = -1; contextTargetStack = null;
        // Storage always reopens scrolled to the top.
        storageScroll = 0;
    }

    private int storageGridH() {
        // The storage grid runs down to 4 px above the left panel's bottom edge.
        return leftPanelY + LEFT_PANEL_HEIGHT - 4 - storageGridY;
    }

    private boolean storageMatchesView(ItemStack s) {
        return switch (storageViewMode) {
            case ALL -> true;
            case WEAPONS -> isWeaponItem(s);
            case ARMOR -> isArmorItem(s);
            case MISC -> !isWeaponItem(s) && !isArmorItem(s);
        };
    }

    /** True when no storage entry on the tab (other than ignore) overlaps the w×h area at x, y. */
    private boolean storageAreaFree(int tab, int x, int y, int w, int h,
            @Nullable ClientPersonalStorageData.Entry ignore) {
        for (ClientPersonalStorageData.Entry e : ClientPersonalStorageData.items) {
            if (e != ignore && e.tab == tab
                    && x < e.x + storageEntryW(e) && x + w > e.x && y < e.y + storageEntryH(e) && y + h > e.y) {
                return false;
            }
        }
        return true;
    }

    public void openZonePanel() {
        zoneMode = true;
        storageMode = false;
        creativeMode = false;
        trashMode = false;
        trashConfirmOpen = false;
        bagMode = false;
        // Unlike the storage opener, this also drops a storage-held stack, since storage mode is
        // switched off here.
        if (heldFromBag || heldFromTrash || heldFromCreative || heldFromStorage) {
            heldStack = ItemStack.f_41583_;
            heldFromBag = false; heldFromTrash = false; heldFromCreative = false; heldFromStorage = false;
            trashSrcId = -1L;
            bagSrcY = -1; bagSrcX = -1;
            storageSrcY = -1; storageSrcX = -1; storageSrcTab = -1;
            heldRotated = 0;
        }
        isContextMenuOpen = false; isSplitSliderOpen = false; contextMenuPressedRow = -1; contextTargetStack = null;
    }

    /** Storage button: closes the storage panel, or asks the server to open it when in a zone. */
    private void onStorageClicked() {
        // While the panel is open, the button only closes it locally. Opening needs a zone and is
        // requested from the server, so nothing changes on screen here.
        if (storageMode) {
            storageMode = false;
            return;
        }
        if (!ClientZoneData.hasZone()) return;
        ModNetwork.CHANNEL.sendToServer(new PacketOpenPersonalStorage());
    }

    private int storageRowsVisible() {
        // (420 - 16 - 16 - 4) / 42 = 9 rows, and never fewer than 1.
        return Math.max(1, (LEFT_PANEL_HEIGHT - STORAGE_HEADER_H - STORAGE_TABS_H - 4) / CELL);
    }

    private int storageMaxScroll() {
        return Math.max(0, ClientPersonalStorageData.rows() - storageRowsVisible());
    }

    /** Entry width in cells, after rotation. */
    private int storageEntryW(ClientPersonalStorageData.Entry e) {
        GridItemProperties.Size s = GridItemProperties.get(e.stack);
        // Any odd rotation swaps width and height. For example, a 1×3 item with rot 1 or 3 takes 3
        // columns and 1 row. A negative odd rot also leaves a nonzero remainder and is treated the
        // same.
        return e.rot % 2 != 0 ? s.height() : s.width();
    }

    /** Entry height in cells, after rotation. */
    private int storageEntryH(ClientPersonalStorageData.Entry e) {
        GridItemProperties.Size s = GridItemProperties.get(e.stack);
        return e.rot % 2 != 0 ? s.width() : s.height();
    }

    /**
     * Only the active tab is checked, and cy is a storage row, not a screen row.
     */
    private boolean storageCellOccupied(int cx, int cy) {
        int at = ClientPersonalStorageData.activeTab();
        for (ClientPersonalStorageData.Entry e : ClientPersonalStorageData.items) {
            if (e.tab == at && cx >= e.x && cx < e.x + storageEntryW(e) && cy >= e.y && cy < e.y + storageEntryH(e)) {
                return true;
            }
        }
        return false;
    }

}
