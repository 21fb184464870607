/*
 * Client inventory screen that lays out a left panel, a toolbar column and a scrollable item grid,
 * and sends rendering, mouse, wheel, key and text input to the left-side panel chosen by the
 * current GearScreenMode. A carried item lives in the shared GearCursorState, which the drag,
 * click and key controllers and the panels all read and write. Changes reach the server as
 * packets, and the grid panel re-syncs from the gear capability on every render. A pending-move
 * list hides a moved item's source cell until the capability's moveRevision changes or two seconds
 * pass. m_7856_ must fill the layout fields before render or input runs, and the drop decision on
 * release reads lastDragCanPlace, which only the grid render sets.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.client.crate.CrateSettingsRenderer;
import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.creative.HdwsCreativeSizes;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.GearScreenMode;
import com.pribetor.hdws.client.gear.screen.ItemViewMode;
import com.pribetor.hdws.client.gear.screen.context.ItemContextMenu;
import com.pribetor.hdws.client.gear.screen.crate.LootCratePanel;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.gear.screen.equipment.CuriosEquipmentPanel;
import com.pribetor.hdws.client.gear.screen.equipment.EquipmentPanel;
import com.pribetor.hdws.client.gear.screen.grid.InventoryGridPanel;
import com.pribetor.hdws.client.gear.screen.input.GearClickController;
import com.pribetor.hdws.client.gear.screen.input.GearItemLocator;
import com.pribetor.hdws.client.gear.screen.input.GearKeyController;
import com.pribetor.hdws.client.gear.screen.input.GearPanelInput;
import com.pribetor.hdws.client.gear.screen.lootbag.LootBagPanel;
import com.pribetor.hdws.client.gear.screen.render.GearItemRenderer;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.client.gear.screen.stats.GunStatsComparison;
import com.pribetor.hdws.client.gear.screen.stats.GunStatsPanel;
import com.pribetor.hdws.client.gear.screen.storage.PersonalStoragePanel;
import com.pribetor.hdws.client.gear.screen.trash.TrashPanel;
import com.pribetor.hdws.client.gear.screen.util.GearSlotUtil;
import com.pribetor.hdws.client.gear.screen.widget.AmountSelector;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.event.RefitScreenWatcher;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.network.ApplyStorageUpgradePacket;
import com.pribetor.hdws.gear.network.CloseCratePacket;
import com.pribetor.hdws.gear.network.OpenDeletedItemsPacket;
import com.pribetor.hdws.gear.network.RestoreDeletedItemPacket;
import com.pribetor.hdws.gear.network.SortPersonalStoragePacket;
import com.pribetor.hdws.gear.network.StorageItemActionPacket;
import com.pribetor.hdws.network.BlockedTransferPacket;
import com.pribetor.hdws.network.CreativeGivePacket;
import com.pribetor.hdws.network.DeleteGearItemPacket;
import com.pribetor.hdws.network.DropGearItemPacket;
import com.pribetor.hdws.network.FillAmmoBoxPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.PinGridItemPacket;
import com.pribetor.hdws.network.SortGridPacket;
import com.pribetor.hdws.network.SplitGearItemPacket;
import com.tacz.guns.client.gui.GunRefitScreen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public class GearScreen extends FixedScaleScreen {

    /**
     * Pixel size of one square cell, shared by the main grid, loot bag, trash and crate layouts;
     * an item w by h cells covers w*CELL by h*CELL pixels, so a 2x3 item spans 84x126.
     */
    private static final int CELL = 42;
    private static final int GRID_COLS = 8;
    private static final int GRID_ROWS = 10;
    /**
     * Passed with the wheel delta to the trash, bag, crate and storage panels' scroll methods in
     * mouseScrolledScaled.
     */
    private static final float SCROLL_STEP_SLOTS = 0.5F;
    private static final int PADDING   = 8;
    private static final int DIVIDER_GAP = 10;
    /**
     * Toolbar column width and the gap before the grid; a 19-pixel button centred in the 22-pixel
     * column sits (22-19)/2 = 1 pixel in from the column's left edge.
     */
    private static final int BTN_COL_W = 22, BTN_GRID_GAP = 2;
    private static final int BTN_SIZE = 19, BTN_ICON_PAD = 3;
    private static final int BTN_GAP = 2;
    private static final int BTN_DIVIDER_GAP = 8;
    private static final int BOTTOM_BAR_H = 20, BOTTOM_GAP = 2;
    private static final int BAG_HEADER_H = 16, BAG_TAKEALL_H = 20;

    private static final int LEFT_PANEL_WIDTH = 360;
    private static final int ARMOR_SLOT = 50, ARMOR_GAP = 4, ARMOR_COLUMN_H = 212;
    private static final int PREVIEW_GAP = 6, PLATE_SLOT = 40, PLATE_MARGIN = 4;
    private static final int EFFECTS_W = 120, LEFT_CONTENT_W = LEFT_PANEL_WIDTH;
    private static final int PREVIEW_W = 178;
    private static final int PREVIEW_H = ARMOR_COLUMN_H;
    private static final int TAB_H = 14, SECTION_GAP = 12;
    private static final int SLOT_GAP = 5;
    private static final int POCKET_W = 50;
    private static final int WEAPON_ROW_H = 90;
    private static final int KNIFE_W = 50, GRENADE_SIZE = 50;
    private static final int SECONDARY_X = 110;
    private static final int WEAPONS_MAX_W = 235;
    private static final int SECONDARY_W = 125;
    private static final int SECONDARY_H = WEAPON_ROW_H;
    private static final int WEAPON_ROW_GAP = 6;
    private static final int MAIN_W = 235;
    /**
     * Evaluates to 100, which makes LEFT_PANEL_HEIGHT 420, equal to the grid's 10 rows of 42
     * pixels, so neither column adds height to the other in m_7856_.
     */
    private static final int MAIN_H = Math.max(60, 100);

    private static final int LEFT_PANEL_HEIGHT = 320 + MAIN_H;

/**
 * Built in m_7856_ from the screen font and CELL; the render and tooltip paths dereference it
 * without a null check, so they rely on m_7856_ having run first.
 */
private GearItemRenderer itemRenderer;

    /**
     * One cursor state shared with the drag, click and key controllers; the held stack, its
     * rotation and the heldFrom* flags with their source coordinates tell each handler where the
     * carried item came from.
     */
    private final GearCursorState cursor = new GearCursorState();
    private final AmountSelector amountSelector = new AmountSelector();
    private final ItemContextMenu contextMenu;
    private final GearClickController clickController;
    private final GearKeyController keyController;
    private final TrashPanel trashPanel = new TrashPanel();
    private final LootBagPanel lootBagPanel = new LootBagPanel();
    private final LootCratePanel lootCratePanel = new LootCratePanel();
    /**
     * The storage and grid panels receive the two static item predicates defined further down, so
     * both classify stacks the same way.
     */
    private final PersonalStoragePanel storagePanel = new PersonalStoragePanel(GearScreen::isWeaponItem, GearScreen::isArmorItem);
    private final EquipmentPanel equipmentPanel = new EquipmentPanel();
    /**
     * The curios panel is built on the equipment panel and is only synced, drawn and given input
     * while the screen is in EQUIPMENT mode.
     */
    private final CuriosEquipmentPanel curiosPanel = new CuriosEquipmentPanel(equipmentPanel);
    private final InventoryGridPanel inventoryGridPanel = new InventoryGridPanel(GearScreen::isWeaponItem, GearScreen::isArmorItem);
    private final GearItemLocator itemLocator = new GearItemLocator(equipmentPanel, inventoryGridPanel);
    /**
     * The drag controller receives the cursor, the amount selector and every left panel plus the
     * grid, so one object decides moves between all sources and targets.
     */
    private final GearDragController dragController = new GearDragController(cursor, equipmentPanel, storagePanel,
            lootBagPanel, lootCratePanel, trashPanel, amountSelector, inventoryGridPanel);

    /**
     * Builds a texture location under hdws textures/gui/inventory with a .png suffix; each button
     * has a plain and an active variant, and renderToolbar draws the active one while the button
     * is hovered or selected.
     */
    private static ResourceLocation tex(String n) { return new ResourceLocation("hdws", "textures/gui/inventory/" + n + ".png"); }
    private static final ResourceLocation TEX_SORT = tex("hdws_sort"),  TEX_SORT_ACT = tex("hdws_sort_active");
    private static final ResourceLocation TEX_VS   = tex("hdws_vs"),  TEX_VS_ACT = tex("hdws_vs_active");
    private static final ResourceLocation TEX_RW   = tex("hdws_rw"),  TEX_RW_ACT = tex("hdws_rw_active");
    private static final ResourceLocation TEX_AR   = tex("hdws_ar"),  TEX_AR_ACT = tex("hdws_ar_active");
    private static final ResourceLocation TEX_PR   = tex("hdws_pr"),  TEX_PR_ACT = tex("hdws_pr_active");
    private static final ResourceLocation TEX_STORAGE = tex("hdws_storage"), TEX_STORAGE_ACT = tex("hdws_storage_active");
    private static final ResourceLocation TEX_TRASH = tex("hdws_trash"), TEX_TRASH_ACT = tex("hdws_trash_active");
    private static final ResourceLocation TEX_CRATE_LENS = new ResourceLocation("hdws", "textures/gui/inventory/crate_search_lens.png");

    /**
     * Overlay colours keep a small value in the top byte, so the cell underneath stays visible
     * under the hover, merge-target and blocked tints.
     */
    private static final int HOVER_TINT      = 0x0AFFFFFF;
    private static final int DRAG_MERGE_FILL = 0x203B7DFF;   // soft blue
private static final int DRAG_BLOCK_FILL = 0x20CC4444;   // soft red for state "blocked"
    /**
     * Starts as EQUIPMENT; the constructor may switch it to a crate or bag mode, and afterwards it
     * changes through setMode so that text fields, the amount selector and held curios are reset
     * on each switch.
     */
    private GearScreenMode mode = GearScreenMode.EQUIPMENT;

    /**
     * Storage pane header, tab strip, cell size and grid x offset, passed to
     * storagePanel.setBounds in m_7856_.
     */
    private static final int STORAGE_HEADER_H = 16;
    private static final int STORAGE_TABS_H = 16;
    private static final int STORAGE_CELL = 42;
    private static final int STORAGE_GRID_X_OFF = 20;

    public boolean isLootCrateMode() { return isMode(GearScreenMode.LOOT_CRATE); }
    public boolean isCrateSettingsMode() { return isMode(GearScreenMode.CRATE_SETTINGS); }
    public boolean isStorageMode() { return isMode(GearScreenMode.STORAGE); }

    /**
     * Screen-space origins of the whole panel, the left panel, the toolbar column and the grid;
     * all are derived in m_7856_ from the screen size and stay zero until it runs.
     */
    private int panelX, panelY;
    private int leftPanelX, leftPanelY;
    private int btnColX, gridX, gridY;
    private int totalWidth, totalHeight;

    /**
     * Created on the first m_7856_ call and only re-bounded on later calls; callers check it for
     * null because it does not exist before the first layout.
     */
    private CreativePanel creativePanel;
    private static final int TRASH_COLS      = 8;

    /**
     * Visible trash rows: (420 - 16) / 42 = 9 with integer division, so the leftover pixels below
     * the ninth row are unused.
     */
    private static final int TRASH_VIEW_ROWS  = (LEFT_PANEL_HEIGHT - BAG_HEADER_H) / CELL;

    /**
     * Clickable square in the toolbar column; selected draws it lit and disabled stops hover
     * highlighting and greys the label.
     */
    private static class ToolButton {
        final int x, y, w, h;
        @Nullable final ResourceLocation tex, texActive;
        @Nullable final String label;        // shown instead of tex when set (e.g. the "C" creative button)
        final Runnable action;
        boolean selected;
        boolean disabled;                    // greyed out & non-interactive (e.g. storage button with no zone)
        /**
         * Every constructor chains down to the last one, which sets both width and height to the
         * same size; the shorter forms default to BTN_SIZE and to no label.
         */
        ToolButton(int x, int y, ResourceLocation tex, ResourceLocation texActive, Runnable action) {
            this(x, y, BTN_SIZE, tex, texActive, action);
        }
        ToolButton(int x, int y, @Nullable ResourceLocation tex, @Nullable ResourceLocation texActive, Runnable action, @Nullable String label) {
            this(x, y, BTN_SIZE, tex, texActive, action, label);
        }
        ToolButton(int x, int y, int size, ResourceLocation tex, ResourceLocation texActive, Runnable action) {
            this(x, y, size, tex, texActive, action, null);
        }
        ToolButton(int x, int y, int size, @Nullable ResourceLocation tex, @Nullable ResourceLocation texActive, Runnable action, @Nullable String label) {
            this.x = x; this.y = y; this.w = size; this.h = size; this.tex = tex; this.texActive = texActive; this.action = action; this.label = label;
        }
    }
    /**
     * Cleared and refilled by rebuildToolbar; the sort button is always added first, and
     * renderToolbar relies on that when it places the separator under entry 0.
     */
    private final List<ToolButton> toolbarButtons = new ArrayList<>();

    /**
     * Set only by renderGrid while a held item's footprint touches the grid, then read by
     * mouseReleasedScaled for the drop; outside that case it keeps its last value.
     */
    private boolean lastDragCanPlace = false;
    /**
     * Placement states returned by the drag controller's gridState: DRAG_NO blocks placement,
     * DRAG_FREE means empty cells, DRAG_OVER means the footprint overlaps a stack it can merge
     * with; renderGrid maps them to red, green and blue tints.
     */
    private static final int DRAG_NO   = 0;
    private static final int DRAG_FREE = 1;
    private static final int DRAG_OVER = 2;

    /**
     * Wires the context menu, the storage sort action and the click and key controllers to network
     * packets and local callbacks, then picks the starting mode from the client crate and bag
     * data.
     */
    public GearScreen() {
        super(Component.m_237115_("screen.hdws.gear"));
        // A storage target on a locked tab disables every menu action; DELETE also has to pass
        // contextDeleteAllowed, and all other actions are otherwise enabled.
        contextMenu = new ItemContextMenu(new ItemContextMenu.Actions() {
            @Override public boolean isEnabled(ItemContextMenu.Action action, ItemContextMenu.Target target) {
                if (target.storage() && !ClientPersonalStorageData.isUnlocked(target.storageTab())) return false;
                if (action == ItemContextMenu.Action.DELETE) return contextDeleteAllowed(target);
                return true;
            }
            @Override public void execute(ItemContextMenu.Action action, ItemContextMenu.Target target, int amount) {
                executeContextAction(action, target, amount);
            }
        }, amountSelector);
        // Sorting storage sends the player's storage key with the active tab and plays the sort
        // sound right away, without waiting for the server reply.
        storagePanel.setSortAction(() -> {
            ModNetwork.CHANNEL.sendToServer(new SortPersonalStoragePacket(
                    ClientPersonalStorageData.key(), ClientPersonalStorageData.activeTab()));
            InventoryUiSounds.sort();
        });
        // The click controller gets predicates for inspectable guns, the refit opener and two
        // senders: one applies a storage upgrade at a grid cell, the other fills an ammo box from
        // a source stack at sx,sy into a target at tx,ty.
        clickController = new GearClickController(cursor, dragController, inventoryGridPanel, contextMenu,
                this::isInspectableGun, this::openRefitFor,
                (x, y) -> ModNetwork.CHANNEL.sendToServer(new ApplyStorageUpgradePacket(x, y)),
                (src, sx, sy, tx, ty) -> ModNetwork.CHANNEL.sendToServer(new FillAmmoBoxPacket(src, sx, sy, tx, ty)));
        // The key controller gets the quick-access toggle and a drop sender that carries the
        // location and cell of the item under the mouse.
        keyController = new GearKeyController(cursor, dragController, itemLocator,
                this::toggleQuickAccess,
                (loc, x, y) -> ModNetwork.CHANNEL.sendToServer(new DropGearItemPacket(loc, x, y)));

        // An active crate takes priority: if both crate and bag data are active, the screen opens
        // in LOOT_CRATE mode.
        if (ClientCrateData.isActive())  mode = GearScreenMode.LOOT_CRATE;
        else if (ClientLootBagData.isActive()) mode = GearScreenMode.LOOT_BAG;
    }

    private boolean isMode(GearScreenMode m) { return mode == m; }
    /**
     * Every cleanup step runs only on a real change, so re-selecting the current mode keeps an
     * open amount selector, focused search fields and a held curio intact.
     */
    private void setMode(GearScreenMode next) {
        if (mode != next) {
            amountSelector.cancel();
        }
        if (mode != next) {
            storagePanel.blurSearch();
        }
        if (mode != next && creativePanel != null) creativePanel.blurSearch();
        if (mode != next && cursor.heldCurio != null) dragController.cancelHeld();
        mode = next;
    }

    /**
     * True while any text field owns the keyboard; because && binds tighter than ||, each mode
     * clause counts only in its own mode, and m_7933_ uses the result to suppress game keybinds
     * after routing a key to storage or creative.
     */
    public boolean isTextInputActive() {
        return amountSelector.isOpen()
                || isMode(GearScreenMode.STORAGE) && (storagePanel.isSearchFocused() || storagePanel.isRenameEditing())
                || isMode(GearScreenMode.CREATIVE) && creativePanel != null && creativePanel.isSearchFocused()
                || isMode(GearScreenMode.CRATE_SETTINGS) && CrateSettingsRenderer.isTyping();
    }

    /** Translated component → resolved string, for dynamic tooltip/hint text. */
    private static String tr(String key, Object... args) { return net.minecraft.network.chat.Component.m_237110_(key, args).getString(); }

    /** Apply the shared inventory-cell backdrop (see {@link GearItemRenderer#drawSlotBackdrop}). */
    public static void drawSlotBackdrop(net.minecraft.client.gui.GuiGraphics gfx, int cellX, int cellY, int w, int h) {
        GearItemRenderer.drawSlotBackdrop(gfx, cellX, cellY, w, h);
    }

    /**
     * Switching between CREATIVE and EQUIPMENT; opening closes menus and refocuses the creative
     * panel, while closing deletes a stack carried from creative instead of placing it.
     */
    private void toggleCreative() {
        if (creativePanel == null) return;
        boolean opening = !isMode(GearScreenMode.CREATIVE);
        setMode(opening ? GearScreenMode.CREATIVE : GearScreenMode.EQUIPMENT);
        if (opening) { contextMenu.closeAll(); creativePanel.onShown(); }
        else if (cursor.heldFromCreative) {    // anything carried from Creative vanishes on close.
            cursor.heldStack = ItemStack.f_41583_; cursor.heldFromCreative = false; cursor.heldRotated = 0;
        }
    }

    private CreativePanel.ClickHandler creativeClickHandler() {
        // Adapter that lets the creative panel work with the shared cursor: items picked from it
        // are local copies flagged heldFromCreative, and real items reach the server only through
        // giveAnywhere.
        return new CreativePanel.ClickHandler() {
            /** Puts a copy on the cursor, clamped to 1..max stack size. */
            @Override public void pickup(ItemStack realStack, int amount) {
                if (!cursor.heldStack.m_41619_()) return;     // belt & suspenders: cursor must be empty
                ItemStack copy = realStack.m_41777_();
                // Clamps the requested amount to 1..max: asking for 100 of a 64-limit item gives
                // 64, and asking for 0 gives 1.
                copy.m_41764_(Math.max(1, Math.min(amount, copy.m_41741_())));
                cursor.heldStack = copy;
                cursor.heldRotated = 0;
                cursor.heldFromCreative = true;
                dragController.stop();
            }
            /** Discards the stack carried from Creative. */
            @Override public boolean dropCursor() {
                if (!cursor.heldFromCreative || cursor.heldStack.m_41619_()) return false;
                cursor.heldStack = ItemStack.f_41583_; cursor.heldFromCreative = false; cursor.heldRotated = 0;
                return true;
            }
            /** Gives the stack if the grid has a free spot in either orientation. */
            @Override public boolean giveAnywhere(ItemStack realStack) {
                // Refuses an empty stack, missing gear data or a count above
                // StackSizeManager.resolveInventory, then needs a free grid spot either as w by h
                // or rotated as h by w before sending anything.
                GearInventoryData data = getData();
                if (realStack.m_41619_() || data == null
                        || realStack.m_41613_() > com.pribetor.hdws.config.StackSizeManager.resolveInventory(realStack)) return false;
                GridItemProperties.Size size = GridItemProperties.get(realStack);
                if (data.getGrid().findFreeSpot(size.width(), size.height()).isEmpty()
                        && data.getGrid().findFreeSpot(size.height(), size.width()).isEmpty()) return false;

                // Sends a copy with coordinates -1,-1 and rotation 0 rather than a chosen cell;
                // the local free-spot check above only decides whether to send.
                ModNetwork.CHANNEL.sendToServer(new CreativeGivePacket(-1, -1, 0, realStack.m_41777_()));
                return true;
            }
            /** True while the cursor holds an item. */
            @Override public boolean cursorBusy() { return !cursor.heldStack.m_41619_(); }
        };
    }

    private void renderCellItemForCreative(net.minecraft.client.gui.GuiGraphics gfx, ItemStack stack, int x, int y, int w, int h) {
        itemRenderer.renderCellItem(gfx, stack, x, y, w, h, 0);
    }

    /**
     * Switches to STORAGE, drops any item carried from the bag, trash or creative on the client,
     * closes menus and the trash confirmation, and resets the storage scroll.
     */
    public void openPersonalStoragePanel() {
        setMode(GearScreenMode.STORAGE);
        trashPanel.closeConfirm();
        if (cursor.heldFromBag || cursor.heldFromTrash || cursor.heldFromCreative) {
            cursor.heldStack = ItemStack.f_41583_; cursor.heldFromBag = false; cursor.heldFromTrash = false;
            cursor.heldFromCreative = false; cursor.trashSrcId = -1; cursor.bagSrcX = cursor.bagSrcY = -1; cursor.heldRotated = 0;
        }
        contextMenu.closeAll();
        storagePanel.resetScroll();
    }

    /**
     * Only reacts in STORAGE mode: a rename in progress, the amount selector, menus and the held
     * item are cancelled so no action targets a storage cell that has moved.
     */
    public void storageLayoutChanged() {
        if (!isMode(GearScreenMode.STORAGE)) return;
        storagePanel.cancelRename();
        amountSelector.cancel();
        contextMenu.closeAll();
        dragController.cancelHeld();
    }

    /** Open the Zone Storage browse panel on the LEFT side (it fits in the left region). */
    public void openZonePanel() {
        setMode(GearScreenMode.ZONE);
        trashPanel.closeConfirm();
        // Unlike the storage opener, this also discards an item carried from storage and resets
        // its tab and cell coordinates, since the storage pane is not shown in ZONE mode.
        if (cursor.heldFromBag || cursor.heldFromTrash || cursor.heldFromCreative || cursor.heldFromStorage) {
            cursor.heldStack = ItemStack.f_41583_; cursor.heldFromBag = false; cursor.heldFromTrash = false;
            cursor.heldFromCreative = false; cursor.heldFromStorage = false; cursor.trashSrcId = -1;
            cursor.bagSrcX = cursor.bagSrcY = cursor.storageSrcX = cursor.storageSrcY = cursor.storageSrcTab = -1; cursor.heldRotated = 0;
        }
        contextMenu.closeAll();
    }

    private void onStorageClicked() {
        // Toggle: already on the Storage pane → back to inventory. Otherwise (in-zone only)
        // ask the server to open it. Off-zone the button is disabled, so no-op.
        if (isMode(GearScreenMode.STORAGE)) { setMode(GearScreenMode.EQUIPMENT); return; }
        if (!com.pribetor.hdws.client.zone.ClientZoneData.hasZone()) return;
        ModNetwork.CHANNEL.sendToServer(new com.pribetor.hdws.gear.network.PacketOpenPersonalStorage());
    }

    private void renderZonePanel(GuiGraphics gfx, int mouseX, int mouseY) {
        com.pribetor.hdws.client.zone.ZonePanelRenderer.render(gfx, f_96547_, leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT, mouseX, mouseY);
    }

    /**
     * Recomputes the whole layout from the current screen size, so it must run before any render
     * or input; it plays the open sound once per screen instance and rebuilds the toolbar.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!openSoundPlayed) { openSoundPlayed = true; InventoryUiSounds.open(); }
        itemRenderer = new GearItemRenderer(f_96547_, CELL);
        // Sum of the columns: 8 + 360 + 10 + 22 + 2 + 8*42 + 8 = 746 pixels.
        totalWidth       = PADDING + LEFT_CONTENT_W + DIVIDER_GAP + BTN_COL_W + BTN_GRID_GAP + GRID_COLS * CELL + PADDING;
        int gridColumnHeight = GRID_ROWS * CELL;
        int contentHeight    = Math.max(LEFT_PANEL_HEIGHT, gridColumnHeight);
        // Height = 2*8 + max(420, 420) + 2 + 20 = 458 pixels, with the bottom hint bar below the
        // content.
        totalHeight      = PADDING * 2 + contentHeight + BOTTOM_GAP + BOTTOM_BAR_H;

        // Centres the panel with integer division, so a screen 1 pixel wider than an even margin
        // leaves the extra pixel on the right.
        panelX      = (f_96543_ - totalWidth)  / 2;
        panelY      = (f_96544_ - totalHeight) / 2;
        leftPanelX  = panelX + PADDING;
        leftPanelY  = panelY + PADDING;
        btnColX     = leftPanelX + LEFT_CONTENT_W + DIVIDER_GAP;
        gridX       = btnColX + BTN_COL_W + BTN_GRID_GAP;
        gridY       = panelY + PADDING;

        // The bag grid starts 12 pixels in and below the 16-pixel header; the trash panel reuses
        // the same origin.
        int bagGridX = leftPanelX + 12, bagGridY = leftPanelY + BAG_HEADER_H;
        equipmentPanel.setLayout(new EquipmentPanel.Layout(leftPanelX, leftPanelY, ARMOR_SLOT, ARMOR_GAP, ARMOR_COLUMN_H,
                PREVIEW_GAP, PREVIEW_W, PREVIEW_H, PLATE_SLOT, PLATE_MARGIN, SECTION_GAP, POCKET_W, SLOT_GAP, WEAPON_ROW_H, KNIFE_W, GRENADE_SIZE,
                SECONDARY_X, SECONDARY_W, SECONDARY_H, WEAPON_ROW_GAP,
                MAIN_W, MAIN_H, EFFECTS_W, LEFT_PANEL_HEIGHT, TAB_H));
        lootBagPanel.setBounds(leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT, bagGridX, bagGridY, CELL, BAG_HEADER_H, BAG_TAKEALL_H);
        lootCratePanel.setBounds(leftPanelX + 8, leftPanelY + BAG_HEADER_H, LEFT_PANEL_HEIGHT, CELL, BAG_HEADER_H);
        storagePanel.setBounds(leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT, STORAGE_HEADER_H, STORAGE_TABS_H, STORAGE_CELL, STORAGE_GRID_X_OFF);
        trashPanel.setBounds(leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT, bagGridX, bagGridY, CELL, TRASH_COLS, TRASH_VIEW_ROWS);
        inventoryGridPanel.setBounds(gridX, gridY, CELL, GRID_COLS, GRID_ROWS);
        // The creative panel keeps its search text and scroll across layouts because it is only
        // created once; later layouts pass it the new bounds and cell size.
        if (creativePanel == null) {
            creativePanel = new CreativePanel(leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT, CELL,
                    HdwsCreativeSizes.INSTANCE, this::renderCellItemForCreative, creativeClickHandler(), amountSelector);
        } else {
            creativePanel.setBounds(leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT);
            creativePanel.setCellSize(CELL);
        }
        creativePanel.setTooltipRenderer((gfx, s, mx, my) -> itemRenderer.renderCustomTooltip(gfx, s, mx, my, f_96543_, f_96544_));
        if (isMode(GearScreenMode.CREATIVE)) creativePanel.onShown();   // keep focus after resize too
        // Gives the grid panel the current gear data; the flag is false only in LOOT_BAG mode, the
        // same condition that hides view filters there.
        inventoryGridPanel.sync(getData(), !isMode(GearScreenMode.LOOT_BAG));
        rebuildToolbar();
        // Both pending flags are consumed here; if both were set, the zone panel opens last and
        // wins.
        if (ClientPersonalStorageData.consumePendingOpen()) openPersonalStoragePanel();
        if (com.pribetor.hdws.client.zone.ClientZoneData.consumePendingOpen()) openZonePanel();
    }

    /** TacZ gun that can be opened in the refit screen. */
    private boolean isInspectableGun(ItemStack s) {
        return s != null && !s.m_41619_() && s.m_41720_() instanceof com.tacz.guns.api.item.IGun;
    }

    /** True when the stack shares the model of the gun in the active weapon slot. */
    private boolean isActiveGunModel(ItemStack s) {
        // activeWeaponSlot 1 maps to MAIN_WEAPON and 2 to SECONDARY_WEAPON; any other value, an
        // empty slot or a non-gun stack gives false.
        GearInventoryData data = getData();
        if (data == null || s.m_41619_() || !(s.m_41720_() instanceof com.tacz.guns.api.item.IGun)) return false;
        if (data.activeWeaponSlot != 1 && data.activeWeaponSlot != 2) return false;
        GearSlot active = data.activeWeaponSlot == 2 ? GearSlot.SECONDARY_WEAPON : GearSlot.MAIN_WEAPON;
        ItemStack activeGun = data.getSlot(active);
        return !activeGun.m_41619_() && ItemIdentity.sameModel(activeGun, s);
    }

    /** Open TacZ's refit UI onto this gun. */
    private void openRefitFor(MoveGearItemPacket.Location loc, int x, int y, ItemStack gunStack) {
        // A gun of the same model as the active weapon opens GunRefitScreen directly; any other
        // gun goes through RefitScreenWatcher.requestInspect with its location and cell.
        if (f_96541_ == null) return;
        if (isActiveGunModel(gunStack)) {
            f_96541_.m_91152_(new GunRefitScreen());
            return;
        }
        com.pribetor.hdws.event.RefitScreenWatcher.requestInspect(loc, x, y, gunStack);
    }

    /**
     * Turns a context-menu choice into a packet; storage targets carry the storage key, tab and
     * cell, and gear targets carry location and grid cell.
     */
    private void executeContextAction(ItemContextMenu.Action action, ItemContextMenu.Target target,
                                      int amount) {
        switch (action) {
            case USE -> ModNetwork.CHANNEL.sendToServer(
                    new com.pribetor.hdws.gear.network.ApplyStorageUpgradePacket(target.gridX(), target.gridY()));
            case SPLIT -> {
                if (target.storage()) {
                    if (!ClientPersonalStorageData.isUnlocked(target.storageTab())) return;
                    ModNetwork.CHANNEL.sendToServer(new StorageItemActionPacket(
                            ClientPersonalStorageData.key(), target.storageTab(), target.storageX(),
                            target.storageY(), StorageItemActionPacket.Action.SPLIT, amount));
                } else {
                    ModNetwork.CHANNEL.sendToServer(new SplitGearItemPacket(
                            target.location(), target.gridX(), target.gridY(), amount));
                }
            }
            // PIN sends the negated current pin state, so the same menu entry toggles pinning on
            // and off.
            case PIN -> ModNetwork.CHANNEL.sendToServer(new PinGridItemPacket(target.gridX(), target.gridY(), !target.pinned()));
            case INSPECT -> {
                if (target.storage()) {
                    if (!ClientPersonalStorageData.isUnlocked(target.storageTab())) return;
                    RefitScreenWatcher.requestInspectStorage(ClientPersonalStorageData.key(),
                            target.storageTab(), target.storageX(), target.storageY(), target.stack());
                } else {
                    openRefitFor(target.location(), target.gridX(), target.gridY(), target.stack());
                }
            }
            case DELETE -> {
                if (!contextDeleteAllowed(target)) return;
                if (target.storage()) {
                    ModNetwork.CHANNEL.sendToServer(new StorageItemActionPacket(
                            ClientPersonalStorageData.key(), target.storageTab(), target.storageX(),
                            target.storageY(), StorageItemActionPacket.Action.DELETE, 0));
                    // The storage entry is removed locally right after the packet, so the pane no
                    // longer shows it before the server answers.
                    ClientPersonalStorageData.applyLocalRemove(target.storageTab(), target.storageX(), target.storageY());
                } else {
                    if (!contextDeleteAllowed(target)) return;
                    // Registers a pending move on the target cell first, so the item is hidden at
                    // once and reappears only if the server revision stays unchanged for two
                    // seconds.
                    registerPendingMove(target.location(), target.gridX(), target.gridY(), target.rotation(), target.stack());
                    ModNetwork.CHANNEL.sendToServer(new DeleteGearItemPacket(target.location(), target.gridX(), target.gridY()));
                }
            }
        }
    }

    /**
     * Storage deletes need an unlocked tab, an existing entry and StackSizeManager approval; gear
     * deletes need a location and gear data, and then depend on the slot kind below.
     */
    private boolean contextDeleteAllowed(ItemContextMenu.Target target) {
        if (target.storage()) {
            if (!ClientPersonalStorageData.isUnlocked(target.storageTab())) return false;
            ClientPersonalStorageData.Entry source = ClientPersonalStorageData.entryAt(
                    target.storageTab(), target.storageX(), target.storageY());
            return source != null && StackSizeManager.canDeleteFromStorage(source.stack);
        }
        if (target.location() == null) return false;
        GearInventoryData data = getData();
        if (data == null) return false;
        // A grid item is blocked only when a pending quick-use is active, was found in the grid
        // and sits at exactly this cell; any other grid cell can be deleted.
        if (target.location() == MoveGearItemPacket.Location.GRID) {
            return !data.pendingQuickUseActive || !data.pendingQuickUseFoundInGrid
                    || data.pendingQuickUseX != target.gridX() || data.pendingQuickUseY != target.gridY();
        }
        // Plate slots can be deleted only while the equipment panel reports them visible for the
        // current data.
        if (target.location() == MoveGearItemPacket.Location.PLATE_1
                || target.location() == MoveGearItemPacket.Location.PLATE_2) {
            return equipmentPanel.plateSlotsVisible(getData());
        }
        if (target.location() == MoveGearItemPacket.Location.CHESTPLATE) return true;
        // Other gear slots are blocked when a pending quick-use is active, was not found in the
        // grid and points at this slot; requireGearSlot converts the location into that slot.
        return !data.pendingQuickUseActive || data.pendingQuickUseFoundInGrid
                || data.pendingQuickUseSlot != GearSlotUtil.requireGearSlot(target.location());
    }

    /**
     * Routes a server-reported blocked transfer to the panel that owns the source so that it can
     * flash the cell; storage also gets the tab.
     */
    public void flashBlockedTransfer(BlockedTransferPacket.Source source, int tab, int x, int y) {
        switch (source) {
            case STORAGE -> storagePanel.flashBlocked(tab, x, y);
            case GRID -> dragController.flashBlockedGrid(x, y);
            case BAG -> lootBagPanel.flashBlocked(x, y);
        }
    }

    /**
     * Half-open bounds: a point at leftPanelX + 360 or leftPanelY + 420 is already outside.
     */
    private boolean isOverLeftPanel(double mx, double my) {
        return mx >= leftPanelX && mx < leftPanelX + LEFT_CONTENT_W
                && my >= leftPanelY && my < leftPanelY + LEFT_PANEL_HEIGHT;
    }

    /** Every IGun and vanilla weapon type counts as a weapon; anything else is matched by registry path keywords. */
    private static boolean isWeaponItem(ItemStack s) {
        if (s.m_41619_()) return false;
        if (s.m_41720_() instanceof com.tacz.guns.api.item.IGun) return true;
        // Vanilla melee/ranged weapon types count as weapons (so mods' swords/axes land in the category).
        if (s.m_41720_() instanceof net.minecraft.world.item.SwordItem
                || s.m_41720_() instanceof net.minecraft.world.item.DiggerItem
                || s.m_41720_() instanceof net.minecraft.world.item.BowItem
                || s.m_41720_() instanceof net.minecraft.world.item.CrossbowItem
                || s.m_41720_() instanceof net.minecraft.world.item.TridentItem) return true;
        // A registry lookup that returns null counts as no weapon.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        if (id == null) return false;
        // Keywords are matched as substrings of the lower-cased registry path, so any path that
        // contains one of them counts, gunpowder aside.
        String p = id.m_135815_().toLowerCase();
        // Example: paths such as machine_gun or pistol_ammo match, gunpowder alone does not, and
        // any path containing both gunpowder and gun fails the first clause unless another keyword
        // matches.
        return (p.contains("gun") && !p.contains("gunpowder")) || p.contains("rifle") || p.contains("pistol")
                || p.contains("smg")  || p.contains("shotgun") || p.contains("sniper")
                || p.contains("revolver") || p.contains("weapon")
                || p.contains("knife") || p.contains("sword") || p.contains("katana");
    }

    private static boolean isArmorItem(ItemStack s) {
        return !s.m_41619_() && s.m_41720_() instanceof net.minecraft.world.item.ArmorItem;
    }

    /**
     * Filtering only applies outside LOOT_BAG; while filtered, sorting is a no-op, the grid draws
     * locks on uncovered cells, and no placement preview or lastDragCanPlace update happens.
     */
    private boolean isFiltered() { return !isMode(GearScreenMode.LOOT_BAG) && inventoryGridPanel.viewMode() != ItemViewMode.ALL; }

    /**
     * Lays out the column top to bottom from gridY, with optional buttons appearing only when
     * needed, and anchors trash, storage and creative buttons to the bottom of the grid area.
     */
    private void rebuildToolbar() {
        toolbarButtons.clear();
        GearInventoryData d = getData();
        boolean hasW = inventoryGridPanel.hasItems(d, ItemViewMode.WEAPONS);
        boolean hasA = inventoryGridPanel.hasItems(d, ItemViewMode.ARMOR);
        boolean hasM = inventoryGridPanel.hasItems(d, ItemViewMode.MISC);

        int x = btnColX + (BTN_COL_W - BTN_SIZE) / 2;  // +1 centring
        int y = gridY;
        // Sorting is ignored while a view filter is active; otherwise the server sorts the grid
        // and the sound plays at once.
        toolbarButtons.add(new ToolButton(x, y, TEX_SORT,  TEX_SORT_ACT,  () -> { if (!isFiltered()) { ModNetwork.CHANNEL.sendToServer(new SortGridPacket()); InventoryUiSounds.sort(); } })); y += BTN_SIZE + BTN_DIVIDER_GAP;
        // The ALL view button always shows outside loot-bag mode; WEAPONS, ARMOR and MISC buttons
        // appear only when the grid holds matching items, so the column shrinks with an empty
        // category.
        if (!isMode(GearScreenMode.LOOT_BAG)) {
        toolbarButtons.add(viewBtn(x, y, TEX_VS,   TEX_VS_ACT,   ItemViewMode.ALL)); y += BTN_SIZE + BTN_GAP;
        if (hasW) { toolbarButtons.add(viewBtn(x, y, TEX_RW, TEX_RW_ACT, ItemViewMode.WEAPONS)); y += BTN_SIZE + BTN_GAP; }
        if (hasA) { toolbarButtons.add(viewBtn(x, y, TEX_AR, TEX_AR_ACT, ItemViewMode.ARMOR)); y += BTN_SIZE + BTN_GAP; }
        if (hasM) { toolbarButtons.add(viewBtn(x, y, TEX_PR, TEX_PR_ACT, ItemViewMode.MISC)); }
        }
        boolean cre = (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_()) && !isMode(GearScreenMode.LOOT_BAG);
        // With the creative button, trash sits at gridY + 420 - 19 - 2 - 19 = gridY + 380 and
        // storage at gridY + 359; without it, trash sits at gridY + 401 and storage at gridY +
        // 380.
        int trashY = cre ? gridY + GRID_ROWS * CELL - BTN_SIZE - BTN_GAP - BTN_SIZE : gridY + GRID_ROWS * CELL - BTN_SIZE;
        ToolButton trashBtn = new ToolButton(x, trashY, TEX_TRASH, TEX_TRASH_ACT, this::toggleTrash);
        trashBtn.selected = isMode(GearScreenMode.TRASH);
        toolbarButtons.add(trashBtn);
        ToolButton storageBtn = new ToolButton(x, trashY - BTN_SIZE - BTN_GAP, TEX_STORAGE, TEX_STORAGE_ACT, this::onStorageClicked);
        storageBtn.selected = isMode(GearScreenMode.STORAGE);          // lit while on the Storage pane
        storageBtn.disabled = !com.pribetor.hdws.client.zone.ClientZoneData.hasZone();  // zone-only: greyed off-zone
        toolbarButtons.add(storageBtn);
        if (!isMode(GearScreenMode.LOOT_BAG) && f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_()) {
            // The creative button has no texture, so renderToolbar draws its label C instead; it
            // occupies gridY + 401, the slot trash uses otherwise.
            ToolButton creativeBtn = new ToolButton(x, gridY + GRID_ROWS * CELL - BTN_SIZE, null, null, this::toggleCreative, "C");
            creativeBtn.selected = isMode(GearScreenMode.CREATIVE);
            toolbarButtons.add(creativeBtn);
        }
    }

    /**
     * Draws every button with hover and selection colours, then a one-pixel separator under the
     * sort button; it assumes rebuildToolbar has filled the list.
     */
    private void renderToolbar(GuiGraphics gfx, int mouseX, int mouseY) {
        // Storage button state follows the current zone status and mode, independent of
        // when the toolbar was last rebuilt.
        for (ToolButton b : toolbarButtons) {
            // The storage button is found by texture reference, so its zone-based disabled flag
            // and selection follow the live state between toolbar rebuilds.
            if (b.tex == TEX_STORAGE) {
                b.disabled = !com.pribetor.hdws.client.zone.ClientZoneData.hasZone();
                b.selected = isMode(GearScreenMode.STORAGE);
            }
        }
        for (ToolButton b : toolbarButtons) {
            boolean hov = !b.disabled && isHovered(mouseX, mouseY, b.x, b.y, b.w, b.h);
            boolean active = hov || b.selected;
            // Hover wins over selection for the background; hover and selection share the lighter
            // border.
            int bg = hov ? 0xFF303030 : (b.selected ? 0xFF2A2A2A : 0xFF1E1E1E);
            int border = active ? 0xFF6A6A6A : 0xFF3F3F3F;
            gfx.m_280509_(b.x, b.y, b.x + b.w, b.y + b.h, bg);
            gfx.m_280637_(b.x, b.y, b.w, b.h, border);
            if (b.tex != null) {
                // Icon size is 19 - 2*3 = 13 pixels, drawn from a 13x13 texture region so it is
                // not scaled.
                int icon = b.w - BTN_ICON_PAD * 2;  // icon inset by BTN_ICON_PAD on each side
                gfx.m_280411_(active ? b.texActive : b.tex, b.x + BTN_ICON_PAD, b.y + BTN_ICON_PAD, icon, icon, 0, 0, icon, icon, icon, icon);
            } else if (b.label != null) {
                // Labels are centred horizontally and placed (19 - 9) / 2 + 1 = 6 pixels below the
                // button top.
                gfx.m_280137_(f_96547_, b.label, b.x + b.w / 2, b.y + (b.h - 9) / 2 + 1, b.disabled ? 0xFF555555 : (active ? 0xFFFFFFFF : 0xFFAAAAAA));
            }
        }
        // Separator below the sort button.
        if (!toolbarButtons.isEmpty()) {
            // With the sort button at y, the line lands at y + 23, in the middle of the 8-pixel
            // gap before the next button at y + 27.
            ToolButton sort = toolbarButtons.get(0);
            int ly = sort.y + sort.h + 4;
            gfx.m_280509_(btnColX + 1, ly, btnColX + BTN_COL_W - 1, ly + 1, 0xFF3A3A3A);
        }
    }

    /**
     * View buttons only switch the grid panel's view mode; selection is computed here and stays
     * fixed until the next rebuild.
     */
    private ToolButton viewBtn(int x, int y, ResourceLocation tex, ResourceLocation texActive, ItemViewMode target) {
        ToolButton b = new ToolButton(x, y, tex, texActive, () -> inventoryGridPanel.setViewMode(target));
        b.selected = inventoryGridPanel.viewMode() == target;
        return b;
    }

    /**
     * Toggles between TRASH and EQUIPMENT; opening discards any stack still carried from the trash
     * and asks the server for the deleted-items list.
     */
    private void toggleTrash() {
        if (mode == GearScreenMode.TRASH) {
            setMode(GearScreenMode.EQUIPMENT);
            trashPanel.closeConfirm();
            return;
        }
        setMode(GearScreenMode.TRASH);
        contextMenu.closeAll();
        if (cursor.heldFromTrash) {
            cursor.heldStack = ItemStack.f_41583_;
            cursor.heldFromTrash = false;
            cursor.trashSrcId = -1;
            cursor.heldRotated = 0;
        }
        ModNetwork.CHANNEL.sendToServer(new OpenDeletedItemsPacket());
    }

    /**
     * Linear scan over the current buttons with the same half-open hit test used for clicks.
     */
    private boolean isOverToolbar(double mouseX, double mouseY) {
        for (ToolButton b : toolbarButtons) {
            if (isHovered((int) mouseX, (int) mouseY, b.x, b.y, b.w, b.h)) return true;
        }
        return false;
    }


    /**
     * Per-call upkeep: advances the storage panel in STORAGE mode and leaves the screen through
     * m_91152_(null) once the player no longer has a zone while that pane is shown.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (isMode(GearScreenMode.STORAGE)) storagePanel.tick();
        // Leaving the zone while on the Storage pane closes the screen.
        if (isMode(GearScreenMode.STORAGE)
                && !com.pribetor.hdws.client.zone.ClientZoneData.hasZone()
                && f_96541_ != null) f_96541_.m_91152_(null);
    }

    /**
     * Frame order matters: sync data, prune pending moves and move the ghost first, then draw the
     * backdrop, the left panel for the current mode, the grid, toolbar and hint bar, then the
     * raised layers, the held item or tooltip, and the amount selector last.
     */
    @Override
    protected void renderScaled(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        m_280273_(gfx);
        com.pribetor.hdws.client.render.Gun3DRenderer.beginFrame();
        // A true result from sync means the grid data changed, so the toolbar is rebuilt for the
        // new item categories and the held copy is refreshed from its source.
        if (inventoryGridPanel.sync(getData(), !isMode(GearScreenMode.LOOT_BAG))) { rebuildToolbar(); syncHeldStackFromSource(); }
        if (inventoryGridPanel.sync(getData(), !isMode(GearScreenMode.LOOT_BAG))) { rebuildToolbar(); syncHeldStackFromSource(); }
        // Pending moves are pruned before any drawing, so a source cell reappears in the same
        // frame the server revision changes.
        cleanupPendingMoves();
        // Curios are synced, advanced and matched against the held item only in EQUIPMENT mode,
        // the only mode that draws them.
        if (isMode(GearScreenMode.EQUIPMENT)) {
            curiosPanel.sync();
            curiosPanel.advance();
            curiosPanel.syncHeld(cursor, dragController);
        }
        // The ghost position is updated before the grid draws, because the placement preview in
        // renderGrid reads cursor.ghostDrawX and ghostDrawY.
        dragController.updateGhost(mouseX, mouseY, CELL);

        gfx.m_280509_(panelX, panelY, panelX + totalWidth, panelY + totalHeight, 0xF0141414);
        gfx.m_280637_(panelX, panelY, totalWidth, totalHeight, 0xFF3A3A3A);

        // The divider sits in the middle of the 10-pixel gap, 5 pixels right of the left content,
        // and stops above the bottom bar.
        int dividerX      = panelX + PADDING + LEFT_CONTENT_W + DIVIDER_GAP / 2;
        int dividerYStart = panelY + PADDING;
        int dividerYEnd   = panelY + totalHeight - PADDING - BOTTOM_GAP - BOTTOM_BAR_H;
        gfx.m_280509_(dividerX, dividerYStart, dividerX + 1, dividerYEnd, 0xFF2A2A2A);

        // Exactly one left-side panel draws per frame; EQUIPMENT, and any mode not listed, falls
        // to the equipment panel at the end.
        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null) {
            // Hide the panel's tooltip while an item is held.
            creativePanel.setSuppressTooltip(!cursor.heldStack.m_41619_());
            creativePanel.render(gfx, mouseX, mouseY, partialTick);
        } else if (isMode(GearScreenMode.ZONE)) {
            renderZonePanel(gfx, mouseX, mouseY);
        } else if (isMode(GearScreenMode.TRASH)) {
            trashPanel.render(gfx, f_96547_, mouseX, mouseY, cursor, panelRenderBridge,
                    leftPanelX, leftPanelY, LEFT_CONTENT_W, BAG_HEADER_H, lootBagPanel.gridX(), lootBagPanel.gridY(),
                    CELL, TRASH_COLS, TRASH_VIEW_ROWS);
        } else if (isMode(GearScreenMode.CRATE_SETTINGS)) {
            com.pribetor.hdws.client.crate.CrateSettingsRenderer.setBounds(leftPanelX, leftPanelY, LEFT_CONTENT_W);
            com.pribetor.hdws.client.crate.CrateSettingsRenderer.render(gfx, f_96547_, leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT, mouseX, mouseY);
        } else if (isMode(GearScreenMode.LOOT_CRATE)) {
            // The crate panel shows its settings button for players that pass the same player
            // check used for the creative button, or when the crate data grants canEdit.
            boolean canSettings = f_96541_ != null && f_96541_.f_91074_ != null
                    && (f_96541_.f_91074_.m_7500_() || com.pribetor.hdws.client.crate.ClientCrateData.canEdit);
            lootCratePanel.render(gfx, f_96547_, mouseX, mouseY, cursor, dragController, panelRenderBridge,
                    leftPanelX, leftPanelY, LEFT_CONTENT_W, canSettings);
        } else if (isMode(GearScreenMode.LOOT_BAG)) {
            lootBagPanel.render(gfx, f_96547_, mouseX, mouseY, cursor, panelRenderBridge);
        } else if (isMode(GearScreenMode.STORAGE)) {
            storagePanel.render(gfx, f_96547_, mouseX, mouseY, cursor, dragController, getData(), panelRenderBridge);
        } else {
            equipmentPanel.render(gfx, f_96547_, f_96541_, mouseX, mouseY, partialTick, cursor, getData(), panelRenderBridge, this::isSourceSuppressed);
        }

        // The grid and toolbar draw after the left panel and before the raised layers, so menus
        // and tooltips cover them.
        renderGrid(gfx, mouseX, mouseY);
        renderToolbar(gfx, mouseX, mouseY);
        renderBottomBar(gfx);

        var pose = gfx.m_280168_();
        // The pushed pose raises curios by 1200, then by 400 more, so the context menu, the trash
        // confirmation and everything after draw 1600 above the base until the pop at the end.
        pose.m_85836_();
        // Curio icons must sit above every equipment-panel layer/text, but below tooltips/menus.
        if (isMode(GearScreenMode.EQUIPMENT)) {
            pose.m_252880_(0, 0, 1200);
            curiosPanel.render(gfx, f_96547_, mouseX, mouseY, cursor, getData(), panelRenderBridge);
            pose.m_252880_(0, 0, 400);
        }

        contextMenu.render(gfx, f_96547_, mouseX, mouseY);
        if (trashPanel.isConfirmOpen()) renderTrashConfirm(gfx, mouseX, mouseY);
        renderScreenBase(gfx, mouseX, mouseY, partialTick);

        // While holding an item the ghost replaces the hover tooltip, and the tooltip is also
        // skipped while the amount selector is open.
        if (!cursor.heldStack.m_41619_()) {
            int w = footprintWidth(), h = footprintHeight();
            ItemStack preview = dragController.previewStack(
                    isMode(GearScreenMode.STORAGE) && isOverLeftPanel(mouseX, mouseY));
            itemRenderer.renderCellItem(gfx, preview, (int) Math.round(cursor.ghostDrawX), (int) Math.round(cursor.ghostDrawY), w, h, cursor.heldRotated, false);
            if (cursor.splitDrag || cursor.heldFromStorage) {
                // Split drags and stacks from storage show a count badge sized to the footprint
                // width in pixels, w*CELL.
                itemRenderer.drawCountBadge(gfx, preview, (int) Math.round(cursor.ghostDrawX), (int) Math.round(cursor.ghostDrawY), w * CELL);
            }
        } else if (!amountSelector.isOpen()) {
            renderHoverTooltip(gfx, mouseX, mouseY);
        }
        // The amount selector is clamped into the screen each frame before drawing, so it stays
        // visible after a resize.
        amountSelector.fitToScreen(f_96543_, f_96544_);
        amountSelector.render(gfx, f_96547_, mouseX, mouseY);
        pose.m_85849_();
    }

    /**
     * Public forwards to the item renderer for code that holds the screen; the overloads differ
     * only in overlays and cell size.
     */
    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int cellX, int cellY, int w, int h, int rotation) {
        itemRenderer.renderCellItem(gfx, stack, cellX, cellY, w, h, rotation);
    }

    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int cellX, int cellY, int w, int h, int rotation, boolean showOverlays) {
        itemRenderer.renderCellItem(gfx, stack, cellX, cellY, w, h, rotation, showOverlays);
    }

    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int cellX, int cellY, int w, int h,
                               int rotation, boolean showOverlays, int cellSize) {
        itemRenderer.renderCellItem(gfx, stack, cellX, cellY, w, h, rotation, showOverlays, cellSize);
    }

    /**
     * Builds five key-and-label hints, measures them, centres the group under the panel and draws
     * a separator above it.
     */
    private void renderBottomBar(GuiGraphics gfx) {
        // The drop hint shows the current binding of the drop key in upper case, so it follows
        // rebinding.
        String dropKey = ModKeyBinds.DROP_ITEM_KEY.m_90863_().getString().toUpperCase();
        String[][] hints = {
                {tr("gui.hdws.hint.lmb"), tr("gui.hdws.hint.take")},
                {"R", tr("gui.hdws.hint.rotate")},
                {"1-9", tr("gui.hdws.hint.quick")},
                {dropKey, tr("gui.hdws.hint.drop")},
                {tr("gui.hdws.hint.rmb"), tr("gui.hdws.hint.menu")},
        };
        // Key boxes are the font line height plus 3 pixels tall, with text offset so it sits
        // centred plus 1 pixel.
        int boxH = f_96547_.f_92809_ + 3, boxTextYOff = (boxH - f_96547_.f_92809_) / 2 + 1;
        // Each hint takes its key text width + 8 for the box, 5 pixels to the label, the label
        // width, and 18 pixels before the next hint; only the four inner gaps are added to the
        // total.
        int groupGap = 18, boxGap = 5, total = 0, keyW[] = new int[hints.length];
        for (int i = 0; i < hints.length; i++) {
            keyW[i] = f_96547_.m_92895_(hints[i][0]) + 8;
            total += keyW[i] + boxGap + f_96547_.m_92895_(hints[i][1]);
            if (i < hints.length - 1) total += groupGap;
        }

        // Centring uses the measured total, so longer translated labels widen the group
        // symmetrically and can extend beyond the panel edges.
        int x = panelX + (totalWidth - total) / 2;
        int boxY = panelY + totalHeight - boxH - 3;
        // The separator lies 6 pixels above the key boxes and spans the panel width minus padding.
        int lineY = boxY - 5 - 1;
        gfx.m_280509_(panelX + PADDING, lineY, panelX + totalWidth - PADDING, lineY + 1, 0xFF2A2A2A);

        for (int i = 0; i < hints.length; i++) {
            gfx.m_280509_(x, boxY, x + keyW[i], boxY + boxH, 0xFF232323);
            gfx.m_280637_(x, boxY, keyW[i], boxH, 0xFF555555);
            gfx.m_280056_(f_96547_, hints[i][0], x + (keyW[i] - f_96547_.m_92895_(hints[i][0])) / 2,
                    boxY + boxTextYOff, 0xFFE6E6E6, false);
            x += keyW[i] + boxGap;
            gfx.m_280056_(f_96547_, hints[i][1], x, boxY + boxTextYOff, 0xFF9A9A9A, false);
            x += f_96547_.m_92895_(hints[i][1]) + groupGap;
        }
    }

    /**
     * Draws cells, locks, items, badges, hover and placement tints inside a scissor on the visible
     * grid area, then ends the scissor before drawing the scrollbars.
     */
    private void renderGrid(GuiGraphics gfx, int mouseX, int mouseY) {
        inventoryGridPanel.tickScroll();
        scissor(gfx, gridX, gridY, gridX + GRID_COLS * CELL, gridY + GRID_ROWS * CELL);
        int hovCx = -1, hovCy = -1;
        // Cell hover highlighting only happens with an empty cursor and away from the toolbar.
        if (cursor.heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)) {
            int[] c = mouseToGridCell(mouseX, mouseY);
            if (c != null) { hovCx = c[0]; hovCy = c[1]; }
        }
        // First visible column and row from the scroll offset: content scrolled 63 pixels left
        // gives firstX = 63 / 42 = 1, and the loop then covers columns 1 to 9.
        int firstX = Math.max(0, (gridX - inventoryGridPanel.contentX()) / CELL);
        int firstY = Math.max(0, (gridY - inventoryGridPanel.contentY()) / CELL);
        // One extra row/column covers cells that are partly scrolled into view.
        for (int cy = firstY; cy <= firstY + GRID_ROWS; cy++) {
            for (int cx = firstX; cx <= firstX + GRID_COLS; cx++) {
                int x = inventoryGridPanel.screenX(cx), y = inventoryGridPanel.screenY(cy);
                drawSlotCell(gfx, x, y, CELL, CELL, cx == hovCx && cy == hovCy);
                // Cells past the grid's current columns or rows are drawn darkened with a lock,
                // showing area that is not part of the grid.
                if (cx >= inventoryGridPanel.cols() || cy >= inventoryGridPanel.rows()) {
                    gfx.m_280509_(x, y, x + CELL - 1, y + CELL - 1, 0x59000000);
                    drawLock(gfx, x, y);
                }
            }
        }
        // In a filtered view, every cell not covered by a matching item gets a lock over it as
        // well.
        if (isFiltered()) {
            for (int cy = firstY; cy <= firstY + GRID_ROWS; cy++) {
                for (int cx = firstX; cx <= firstX + GRID_COLS; cx++) {
                    if (!inventoryGridPanel.isCovered(cx, cy)) {
                        drawLock(gfx, inventoryGridPanel.screenX(cx), inventoryGridPanel.screenY(cy));
                    }
                }
            }
        }
        // The hover highlight uses the item locator's stack, so a multi-cell item lights up as a
        // whole.
        GridStack hoverStack = cursor.heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)
                ? itemLocator.gridAt(mouseX, mouseY) : null;
        for (InventoryGridPanel.Visual visual : inventoryGridPanel.visuals()) {
            GridStack stack = visual.stack();
            // Items whose footprint falls outside the visible window are skipped before any
            // drawing.
            if (!inventoryGridPanel.visibleItem(visual.x(), visual.y(), stack.getWidth(), stack.getHeight())) continue;
            // The carried source stays hidden unless it is a split drag.
            if (cursor.heldFromLoc == MoveGearItemPacket.Location.GRID && stack.getX() == cursor.heldFromX
                    && stack.getY() == cursor.heldFromY && !cursor.heldStack.m_41619_() && !cursor.splitDrag) continue;
            // Sources of moves awaiting a server revision change are hidden as well, which stops
            // the item from showing in both old and new places.
            if (isSourceSuppressed(MoveGearItemPacket.Location.GRID, stack.getX(), stack.getY())) continue;
            int x = inventoryGridPanel.screenX(visual.x()), y = inventoryGridPanel.screenY(visual.y());
            itemRenderer.renderCellItem(gfx, stack.getStack(), x, y, stack.getWidth(), stack.getHeight(), stack.getRotation());
            // A grid stack flagged by a blocked-transfer flash gets the red overlay across its
            // full footprint.
            if (dragController.isBlockedGrid(stack.getX(), stack.getY())) {
                gfx.m_280509_(x, y, x + stack.getWidth() * CELL, y + stack.getHeight() * CELL, DRAG_BLOCK_FILL);
            }
            // The pin badge sits 5 pixels from the left and 13 pixels above the bottom edge of the
            // item's footprint.
            if (stack.isPinned()) drawPinBadge(gfx, x + 5, y + stack.getHeight() * CELL - 13);
            if (stack == hoverStack) {
                gfx.m_280509_(x, y, x + stack.getWidth() * CELL - 1, y + stack.getHeight() * CELL - 1, HOVER_TINT);
            }
        }
        // The placement preview only runs with a held item, no view filter, the mouse away from
        // the toolbar and gear data present.
        if (!cursor.heldStack.m_41619_() && !isFiltered() && !isOverToolbar(mouseX, mouseY)) {
            int w = footprintWidth(), h = footprintHeight();
            GearInventoryData data = getData();
            if (data != null) {
                // The ghost's top-left snaps to the nearest cell: 20 pixels into column 2 gives
                // (84 + 20) / 42 = 2.48, rounded to column 2, and 22 pixels gives 2.52, rounded to
                // column 3.
                int rawCx = (int) Math.round((cursor.ghostDrawX - inventoryGridPanel.contentX()) / (double) CELL);
                int rawCy = (int) Math.round((cursor.ghostDrawY - inventoryGridPanel.contentY()) / (double) CELL);
                // touchesGrid is true when any part of the footprint overlaps the grid; when it is
                // false no tint is drawn and placement is marked impossible.
                boolean touchesGrid = rawCx + w > 0 && rawCy + h > 0 && rawCx < inventoryGridPanel.cols()
                        && rawCy < inventoryGridPanel.rows();
                if (!touchesGrid) {
                    lastDragCanPlace = false;
                } else {
                    // A footprint hanging over an edge or outside the visible window is treated as
                    // blocked without asking the drag controller.
                    boolean fullyInside = rawCx >= 0 && rawCy >= 0 && rawCx + w <= inventoryGridPanel.cols()
                            && rawCy + h <= inventoryGridPanel.rows()
                            && inventoryGridPanel.visiblePlacement(rawCx, rawCy, w, h);
                    int state = fullyInside ? dragStateAt(rawCx, rawCy, w, h) : DRAG_NO;
                    lastDragCanPlace = state != DRAG_NO;
                    int tint = !fullyInside ? DRAG_BLOCK_FILL
                            : state == DRAG_FREE ? 0x2A00E070 : state == DRAG_OVER ? DRAG_MERGE_FILL : DRAG_BLOCK_FILL;
                    // The tint is clipped to the grid, so a footprint half over the left edge only
                    // tints its inside cells.
                    int ix0 = Math.max(0, rawCx), iy0 = Math.max(0, rawCy);
                    int ix1 = Math.min(inventoryGridPanel.cols(), rawCx + w);
                    int iy1 = Math.min(inventoryGridPanel.rows(), rawCy + h);
                    gfx.m_280509_(inventoryGridPanel.screenX(ix0), inventoryGridPanel.screenY(iy0),
                            inventoryGridPanel.screenX(ix1), inventoryGridPanel.screenY(iy1), tint);
                }
            }
        }
        gfx.m_280618_();
        inventoryGridPanel.renderScrollbars(gfx);
    }

    /**
     * Kept per screen instance, so re-layouts on resize do not replay the open sound.
     */
    private boolean openSoundPlayed;

    /**
     * Adapter through which the left panels use this screen's cell, lock, striped and lens drawing
     * and the item renderer, without depending on the screen class.
     */
    private final GearPanelRenderBridge panelRenderBridge = new GearPanelRenderBridge() {
        @Override public void drawSlotCell(GuiGraphics gfx, int x, int y, int w, int h, boolean hovered) {
            GearScreen.this.drawSlotCell(gfx, x, y, w, h, hovered);
        }

        @Override public void drawLock(GuiGraphics gfx, int x, int y, int cell) {
            GearScreen.this.drawLock(gfx, x, y, cell);
        }

        @Override public void renderItem(GuiGraphics gfx, ItemStack stack, int x, int y, int w, int h,
                                         int rotation, int cellSize) {
            // Bridge rendering always requests overlays and passes the panel's own cell size,
            // unlike the grid's calls.
            itemRenderer.renderCellItem(gfx, stack, x, y, w, h, rotation, true, cellSize);
        }

        // Item centered in the given cell.
        @Override public void renderCenteredItem(GuiGraphics gfx, ItemStack stack, int cellX, int cellY,
                                                 int cellW, int cellH) {
            itemRenderer.renderCenteredItem(gfx, stack, cellX, cellY, cellW, cellH);
        }

        // Diagonal striped backdrop for locked slots.
        @Override public void renderStripedBackdrop(GuiGraphics gfx, int x, int y, int w, int h) {
            GearScreen.this.renderStripedBackdrop(gfx, x, y, w, h);
        }

        @Override public void drawLensOrbit(GuiGraphics gfx, float cx, float cy, int radius, int size) {
            GearScreen.this.drawLensOrbit(gfx, cx, cy, radius, size);
        }

        @Override public float fitScale(String text, int maxPx, float maxScale) {
            return itemRenderer.fitScale(text, maxPx, maxScale);
        }

        @Override public String fitText(String text, int maxPx, float scale) {
            return itemRenderer.fitText(text, maxPx, scale);
        }
    };

    /**
     * A hovered model bound to the same quick slot is unbound (toggle off); otherwise it is
     * removed from all nine slots and bound here, so binding a model to slot 5 clears it from slot
     * 3.
     */
    private void toggleQuickAccess(int quickSlot, ItemStack hovered) {
        if (hovered == null || hovered.m_41619_()) return;
        if (ItemIdentity.sameModel(QuickAccessData.getBoundStack(quickSlot), hovered)) {
            QuickAccessData.setBoundStack(quickSlot, ItemStack.f_41583_);
            return;
        }
        // A model is bound to at most one quick slot: clear it elsewhere, then bind it here.
        for (int i = 0; i < 9; i++) {
            if (ItemIdentity.sameModel(QuickAccessData.getBoundStack(i), hovered)) {
                QuickAccessData.setBoundStack(i, ItemStack.f_41583_);
            }
        }
        QuickAccessData.setBoundStack(quickSlot, hovered);
    }

    /**
     * Draws a 6 by 7 pixel pin shape from five rectangles, with a dark inner square.
     */
    private void drawPinBadge(GuiGraphics gfx, int x, int y) {
        int c = 0xFFE8E8E8;
        gfx.m_280509_(x + 1, y, x + 2, y + 2, c);
        gfx.m_280509_(x + 4, y, x + 5, y + 2, c);
        gfx.m_280509_(x + 2, y + 1, x + 4, y + 2, c);
        gfx.m_280509_(x, y + 2, x + 6, y + 7, c);
        gfx.m_280509_(x + 2, y + 4, x + 4, y + 6, 0xFF262626);
    }

    private void drawLock(GuiGraphics gfx, int x, int y) { drawLock(gfx, x, y, CELL); }

    /**
     * Draws a 10 by 10 lock centred in the cell and shifted 2 pixels down: for a 42-pixel cell the
     * body starts 16 pixels right and 17 pixels below the cell origin.
     */
    private void drawLock(GuiGraphics gfx, int x, int y, int cell) {
        int lock = 0x9A8A8A8A;
        int dark = 0xFF1E1E1E;
        int bx = x + (cell - 10) / 2;
        int by = y + (cell - 12) / 2 + 2;
        gfx.m_280509_(bx + 2, by + 0, bx + 8, by + 1, lock);
        gfx.m_280509_(bx + 1, by + 1, bx + 2, by + 3, lock);
        gfx.m_280509_(bx + 8, by + 1, bx + 9, by + 3, lock);
        gfx.m_280509_(bx + 0, by + 3, bx + 10, by + 10, lock);
        gfx.m_280509_(bx + 4, by + 5, bx + 6, by + 8, dark);
    }

    /**
     * Snapshot of cursor, grid geometry, modifier keys, toolbar hover and gear data, built fresh
     * per click so the panels see the state at that moment.
     */
    private GearPanelInput panelInput(double mouseX, double mouseY) {
        return new GearPanelInput(cursor, dragController, inventoryGridPanel, contextMenu,
                inventoryGridPanel.contentX(), inventoryGridPanel.contentY(), CELL, f_96543_, f_96544_, m_96638_(),
                m_96637_(), isOverToolbar(mouseX, mouseY), getData(), this::isInspectableGun, this::registerPendingMove);
    }

    /**
     * Teardown: cancels the amount selector and any held drag, plays the close sound, tells the
     * server a crate was closed when a crate mode was showing, and clears cursor, bag and crate
     * client state.
     */
    @Override
    public void m_7861_() {
        amountSelector.cancel();
        dragController.cancelHeld();
        super.m_7861_();
        InventoryUiSounds.close();
        // The crate mode is read before setMode below resets the mode to EQUIPMENT, otherwise the
        // close packet would never be sent.
        boolean wasCrateOpen = isMode(GearScreenMode.LOOT_CRATE) || isMode(GearScreenMode.CRATE_SETTINGS);
        BlockPos cratePos = ClientCrateData.pos;
        if (wasCrateOpen && cratePos != null) ModNetwork.CHANNEL.sendToServer(new CloseCratePacket(cratePos));
        cursor.heldFromTrash = false;
        cursor.trashSrcId = -1;
        trashPanel.closeConfirm();
        cursor.heldStack = ItemStack.f_41583_; cursor.heldFromBag = false; cursor.heldFromCreative = false;
        cursor.bagSrcX = cursor.bagSrcY = -1;
        cursor.heldFromStorage = false;
        cursor.storageSrcX = cursor.storageSrcY = cursor.storageSrcTab = -1;
        ClientLootBagData.clear();
        setMode(GearScreenMode.EQUIPMENT);
        cursor.heldFromCrate = false;
        cursor.crateSrcX = cursor.crateSrcY = -1;
        ClientCrateData.clear();
        CrateSettingsRenderer.reset();
    }

    /**
     * Fills one pixel short of w and h, leaving a one-pixel seam between neighbouring cells, then
     * outlines the same area.
     */
    private void drawSlotCell(GuiGraphics gfx, int x, int y, int w, int h, boolean hovered) {
        gfx.m_280509_(x, y, x + w - 1, y + h - 1, hovered ? 0xFF3A3A3A : 0xFF262626);
        gfx.m_280637_(x, y, w - 1, h - 1, 0xFF454545);
    }

    /**
     * Half-open hit test: a 19-pixel button at x = 100 answers for x from 100 to 118.
     */
    private boolean isHovered(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Finds the stack under the mouse for the current mode, checking the mode's own panel before
     * the grid, then draws a tooltip; toolbar hover, a tooltip-blocking menu and covered areas
     * suppress it.
     */
    private void renderHoverTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (isOverToolbar(mouseX, mouseY)) return;
        if (contextMenu.isBlockingTooltip()) return;

        if (isMode(GearScreenMode.EQUIPMENT)) {
            CuriosEquipmentPanel.Hit hit = curiosPanel.hit(mouseX, mouseY);
            if (hit != null && !hit.view().stack().m_41619_()) {
                itemRenderer.renderCustomTooltip(gfx, hit.view().stack(), mouseX, mouseY, f_96543_, f_96544_);
                return;
            }
            java.util.List<net.minecraft.network.chat.Component> tip = curiosPanel.tooltip(mouseX, mouseY);
            if (!tip.isEmpty()) {
                renderVirtualTooltip(gfx, f_96547_, tip, mouseX, mouseY);
                return;
            }
            // When curios cover the mouse but no item or text is hit, nothing shows, so equipment
            // beneath them gets no tooltip.
            if (curiosPanel.covers(mouseX, mouseY)) return;
        }

        if (isMode(GearScreenMode.CRATE_SETTINGS) && isOverLeftPanel(mouseX, mouseY)) return;

        if (isMode(GearScreenMode.CREATIVE) && isOverLeftPanel(mouseX, mouseY)
                && creativePanel != null && creativePanel.isMouseOver(mouseX, mouseY)) return;

        // Starts empty; each branch fills it only on a hit, and an empty result draws nothing.
        ItemStack hovered = ItemStack.f_41583_;

        if (isMode(GearScreenMode.ZONE)) {
            GridStack gridHit = itemLocator.gridAt(mouseX, mouseY);
            if (gridHit != null) hovered = gridHit.getStack();

        } else if (isMode(GearScreenMode.TRASH)) {
            if (trashPanel.isConfirmOpen()) return;

            ClientDeletedItemsData.Entry trashEntry = trashPanel.entryAt(mouseX, mouseY);
            if (trashEntry != null) hovered = trashEntry.stack;
            else {
                GridStack gridHit = itemLocator.gridAt(mouseX, mouseY);
                if (gridHit != null) hovered = gridHit.getStack();
            }

        } else if (isMode(GearScreenMode.LOOT_BAG)) {
            ClientLootBagData.Entry bagEntry = lootBagPanel.entryAt(mouseX, mouseY);
            if (bagEntry != null) hovered = bagEntry.stack;
            else {
                GridStack gridHit = itemLocator.gridAt(mouseX, mouseY);
                if (gridHit != null) hovered = gridHit.getStack();
            }

        } else if (isMode(GearScreenMode.LOOT_CRATE)) {
            ClientCrateData.Entry crateEntry = lootCratePanel.entryAt(mouseX, mouseY);
            if (crateEntry != null && !crateEntry.stack.m_41619_()) hovered = crateEntry.stack;
            else {
                GridStack gridHit = itemLocator.gridAt(mouseX, mouseY);
                if (gridHit != null) hovered = gridHit.getStack();
            }

        } else if (isMode(GearScreenMode.STORAGE)) {
            ClientPersonalStorageData.Entry st = storagePanel.entryAt(mouseX, mouseY);
            if (st != null) hovered = st.stack;
            else {
                GridStack gridHit = itemLocator.gridAt(mouseX, mouseY);
                if (gridHit != null) hovered = gridHit.getStack();
            }

        } else {
            // EQUIPMENT and any other mode not listed look up owned items, so equipment slots and
            // the grid both answer.
            GearInventoryData d = getData();
            if (d != null) {
                GearItemLocator.OwnedHit owned = itemLocator.ownedAt(mouseX, mouseY, d);
                if (owned != null) hovered = owned.stack();
            }
        }

        if (!hovered.m_41619_()) {
            ItemStack tooltipReference = ItemStack.f_41583_;
            // Gun tooltips compare against a reference gun only when the hovered gun sits in the
            // inventory grid; the reference comes from the gear data and the player's stack
            // reported by m_21205_.
            if (GunStatsPanel.isGun(hovered) && inventoryGridPanel.stackAt(mouseX, mouseY) != null) {
                tooltipReference = GunStatsComparison.reference(
                        getData(), f_96541_.f_91074_.m_21205_());
            }
            itemRenderer.renderCustomTooltip(gfx, hovered, mouseX, mouseY, f_96543_, f_96544_, tooltipReference);
        }
    }

    @Nullable
    private GearInventoryData getData() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return null;
        return f_96541_.f_91074_.getCapability(GearCapability.GEAR).orElse(null);
    }

    /**
     * Replaces the cursor copy with a fresh copy of the source item, so changes made on the server
     * show on the held item while it is carried; creative, bag and trash items and sourceless
     * stacks are left alone.
     */
    private void syncHeldStackFromSource() {
        if (cursor.heldStack.m_41619_() || cursor.heldFromLoc == null || cursor.heldFromCreative
                || cursor.heldFromBag || cursor.heldFromTrash) return;
        GearInventoryData d = getData();
        if (d == null) return;
        ItemStack src = ItemStack.f_41583_;
        if (cursor.heldFromLoc == MoveGearItemPacket.Location.GRID) {
            GridStack gs = d.getGrid().getStackAt(cursor.heldFromX, cursor.heldFromY);
            if (gs != null) src = gs.getStack();
        } else {
            GearSlot slot = GearSlotUtil.tryGearSlot(cursor.heldFromLoc);
            if (slot != null) src = d.getSlot(slot);
        }
        // Refresh the carried copy while the source still holds the same item.
        if (!src.m_41619_() && src.m_41720_() == cursor.heldStack.m_41720_()) cursor.heldStack = src.m_41777_();
    }

    /**
     * Footprint in cells of the held item, as computed by the drag controller, including rotation.
     */
    private int footprintWidth()  { return dragController.footprintWidth(); }
    private int footprintHeight() { return dragController.footprintHeight(); }

    private void beginGrab(double mouseX, double mouseY, double itemX, double itemY) {
        dragController.beginGrab(mouseX, mouseY, itemX, itemY, CELL);
    }

    // Every move registers a pending entry at once; the source slot is suppressed until the
    // server's moveRevision changes or the entry times out.

    private static class PendingMove {
        final MoveGearItemPacket.Location loc;
        final int x, y;
        /**
         * Gear data moveRevision at registration time; any change to it ends suppression of this
         * source.
         */
        final long revision;
        long createdAtMs;
        PendingMove(MoveGearItemPacket.Location loc, int x, int y, long rev) {
            this.loc = loc; this.x = x; this.y = y; this.revision = rev;
            this.createdAtMs = System.currentTimeMillis();
        }
    }

    /**
     * Upper bound on how long a source stays hidden without a revision change, after which the
     * item shows again.
     */
    private static final long PENDING_MOVE_TIMEOUT_MS = 2000L;
    private final java.util.List<PendingMove> pendingMoves = new java.util.ArrayList<>();

    /**
     * Keyed on location and cell only; a second move from the same cell replaces the earlier entry
     * instead of adding a duplicate, and an empty or null stack registers nothing.
     */
    private void registerPendingMove(MoveGearItemPacket.Location loc,
                                     int tx, int ty, int rot, ItemStack intended) {
        if (loc == null || intended == null || intended.m_41619_()) return;
        GearInventoryData d = getData();
        if (d == null) return;
        pendingMoves.removeIf(pm -> pm.loc == loc && pm.x == tx && pm.y == ty);
        pendingMoves.add(new PendingMove(loc, tx, ty, d.moveRevision));
    }

    /**
     * Registered at revision 7, an entry survives while the revision stays 7 and less than 2000 ms
     * have passed; revision 8 or 2001 ms removes it; missing gear data clears the whole list.
     */
    private void cleanupPendingMoves() {
        GearInventoryData d = getData();
        if (d == null) { pendingMoves.clear(); return; }
        long revision = d.moveRevision;
        long now = System.currentTimeMillis();
        pendingMoves.removeIf(pm -> pm.revision != revision
                || (now - pm.createdAtMs) > PENDING_MOVE_TIMEOUT_MS);
    }

    /**
     * Linear scan; the list stays short because entries last two seconds at most and duplicates
     * are replaced.
     */
    private boolean isSourceSuppressed(MoveGearItemPacket.Location loc, int x, int y) {
        for (PendingMove pm : pendingMoves)
            if (pm.loc == loc && pm.x == x && pm.y == y) return true;
        return false;
    }

    /**
     * Passes the grid size so the drag controller can judge the footprint at cell cx,cy.
     */
    private int dragStateAt(int cx, int cy, int fw, int fh) {
        return dragController.gridState(getData(), cx, cy, fw, fh, inventoryGridPanel.cols(), inventoryGridPanel.rows());
    }

    /**
     * Returns the {column, row} under the mouse from the grid panel, or null outside it.
     */
    @Nullable
    private int[] mouseToGridCell(double mx, double my) {
        return inventoryGridPanel.cellAt(mx, my);
    }

    /**
     * Returns no hit in CRATE_SETTINGS mode, so equipment slots there do not react to clicks.
     */
    @Nullable private GearClickController.SlotHit getEquipmentHitAtMouse(double mx, double my) {
        GearItemLocator.EquipmentHit hit = itemLocator.equipmentAt(mx, my, getData());
        if (isMode(GearScreenMode.CRATE_SETTINGS)) return null;
        if (hit == null) return null;
        EquipmentPanel.SlotBounds b = hit.bounds();
        return new GearClickController.SlotHit(hit.location(), b.x(), b.y(), b.w(), b.h(), hit.stack());
    }

    /**
     * Input is offered in a fixed order: amount selector, search fields, grid scrollbar, base
     * class, creative middle-click, creative panel, toolbar, then the current mode's handler;
     * equipment mode ends with context menu, curios, effects tab, preview drag and the click
     * controller.
     */
    @Override
    protected boolean mouseClickedScaled(double mouseX, double mouseY, int button) {
        if (amountSelector.mouseClicked(mouseX, mouseY, button)) return true;

        // Search box of the Storage/Creative pane: a click focuses it.
        boolean searchClick = isMode(GearScreenMode.STORAGE)
                && storagePanel.handleSearchClick(mouseX, mouseY, button)
                || isMode(GearScreenMode.CREATIVE) && creativePanel != null
                && creativePanel.handleSearchClick(mouseX, mouseY, button);
        // Focusing a search field closes menus and suppresses keybind actions, so typing does not
        // trigger game keys.
        if (searchClick) {
            // Keep keybind actions from firing while the text field has focus.
            contextMenu.closeAll();
            ClientInputHandler.suppressTextInputActions();
            return true;
        }

        // A left press on the grid scrollbar starts a scroll drag and consumes the click before
        // the base class or any item logic sees it.
        if (button == 0 && inventoryGridPanel.beginScrollDrag(mouseX, mouseY)) return true;
        if (super.mouseClickedScaled(mouseX, mouseY, button)) return true;

        // A middle click by a player passing the creative check puts a full-size copy of the item
        // under the mouse on the cursor, marked as from creative with no source location, so the
        // source stays untouched.
        if (button == 2 && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_()) {
            ItemStack src = getItemUnderMouse(mouseX, mouseY);
            if (src != null && !src.m_41619_()) {
                cursor.clear();
                cursor.heldStack = src.m_255036_(src.m_41741_() > 1 ? src.m_41741_() : 1);
                cursor.heldFromCreative = true;
                cursor.heldFromLoc = null;
                cursor.heldRotated = 0;
                dragController.stop();
                return true;
            }
        }

        // Creative panel clicks are only tried over the left panel, and toolbar buttons still work
        // on the other side.
        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null && isOverLeftPanel(mouseX, mouseY)) {
            if (creativePanel.mouseClicked(mouseX, mouseY, button)) return true;
        }

        // Only the left button activates toolbar buttons, and at most one runs per click.
        if (button == 0) {
            for (ToolButton btn : toolbarButtons) {
                if (isHovered((int) mouseX, (int) mouseY, btn.x, btn.y, btn.w, btn.h)) {
                    btn.action.run();
                    return true;
                }
            }
        }

        // In ZONE mode, clicks the zone renderer ignores are still swallowed over the left panel;
        // clicks elsewhere go through the bag panel's handler with the full panel input.
        if (isMode(GearScreenMode.ZONE)) {
            if (com.pribetor.hdws.client.zone.ZonePanelRenderer.mouseClicked(mouseX, mouseY, button)) return true;
            if (isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT)) return true;
            return lootBagPanel.mouseClicked(mouseX, mouseY, button, panelInput(mouseX, mouseY));
        }

        if (isMode(GearScreenMode.TRASH)) {
            return trashMouseClicked(mouseX, mouseY, button);
        }

        if (isMode(GearScreenMode.LOOT_BAG)) {
            return lootBagPanel.mouseClicked(mouseX, mouseY, button, panelInput(mouseX, mouseY));
        }

        // The settings renderer sees the click first; a pending back request returns to LOOT_CRATE
        // even when the click was handled.
        if (isMode(GearScreenMode.CRATE_SETTINGS)) {
            boolean handled = com.pribetor.hdws.client.crate.CrateSettingsRenderer.mouseClicked(mouseX, mouseY, button);
            if (com.pribetor.hdws.client.crate.CrateSettingsRenderer.consumeBack()) { setMode(GearScreenMode.LOOT_CRATE); return true; }
            if (handled) return true;
            // Shift+LMB on a grid item adds it as a crate template.
            if (button == 0 && m_96638_() && cursor.heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)) {
                GridStack s = itemLocator.gridAt(mouseX, mouseY);
                if (s != null && !s.getStack().m_41619_() && com.pribetor.hdws.client.crate.ClientCrateData.pos != null) {
                    ModNetwork.CHANNEL.sendToServer(new com.pribetor.hdws.gear.network.AddCrateTemplatePacket(
                            com.pribetor.hdws.client.crate.ClientCrateData.pos, s.getStack().m_41777_()));
                    return true;
                }
            }
            if (isHovered((int) mouseX, (int) mouseY, leftPanelX, leftPanelY, LEFT_CONTENT_W, LEFT_PANEL_HEIGHT)) return true;
            return lootBagPanel.mouseClicked(mouseX, mouseY, button, panelInput(mouseX, mouseY));
        }

        // Crate, trash, bag and storage modes return their handler's result directly, so clicks
        // never fall through to the equipment logic below.
        if (isMode(GearScreenMode.LOOT_CRATE)) {
            return crateMouseClicked(mouseX, mouseY, button);
        }

        // This shortcut runs before the storage panel, so Shift+RMB on an unlocked gun inspects it
        // instead of opening the panel's own right-click handling.
        if (isMode(GearScreenMode.STORAGE)) {
            // Shift+RMB with an empty cursor on an unlocked storage gun opens the refit inspect.
            if (button == 1 && m_96638_() && cursor.heldStack.m_41619_()) {
                ClientPersonalStorageData.Entry st = storagePanel.entryAt(mouseX, mouseY);
                if (st != null && ClientPersonalStorageData.isUnlocked(st.tab)
                        && isInspectableGun(st.stack)) {
                    RefitScreenWatcher.requestInspectStorage(ClientPersonalStorageData.key(),
                            st.tab, st.x, st.y, st.stack);
                    return true;
                }
            }
            return storagePanel.mouseClicked(mouseX, mouseY, button, panelInput(mouseX, mouseY), this::isInspectableGun);
        }

        if (contextMenu.mouseClicked(mouseX, mouseY, button)) return true;

        if (isMode(GearScreenMode.EQUIPMENT)) {
            curiosPanel.sync();
            if (curiosPanel.mouseClicked(mouseX, mouseY, button, m_96638_(), cursor, dragController)) return true;
        }

        // Effects panel tab.
        if (button == 0) {
            // The effects tab is hit-tested at the equipment panel's effects x, the top of the
            // left panel, EFFECTS_W wide and TAB_H tall.
            int epx = equipmentPanel.effectsPanelX();
            if (button == 0 && equipmentPanel.handleTabClick(mouseX, mouseY, epx, leftPanelY, EFFECTS_W, TAB_H)) return true;
        }

        // With an empty cursor, pressing on the player preview outside a plate slot starts
        // rotating or dragging the preview instead of picking up an item.
        int previewX = equipmentPanel.previewX(), previewY = equipmentPanel.previewY();
        if (!cursor.hasItem()
                && isHovered((int) mouseX, (int) mouseY, previewX, previewY,
                           equipmentPanel.previewW(), equipmentPanel.previewH())
                && !equipmentPanel.isOverPlateSlot(mouseX, mouseY, getData())) {
            equipmentPanel.beginPreviewDrag(mouseX, mouseY);
            return true;
        }

        // Context for the click controller: grid origin, size and filter state, toolbar hover,
        // screen size and the equipment slot under the mouse.
        GearClickController.ClickContext ctx = new GearClickController.ClickContext(
                getData(), inventoryGridPanel.contentX(), inventoryGridPanel.contentY(), CELL,
                inventoryGridPanel.cols(), inventoryGridPanel.rows(),
                isFiltered(), isOverToolbar(mouseX, mouseY), f_96543_, f_96544_, getEquipmentHitAtMouse(mouseX, mouseY));

        if (clickController.handle(mouseX, mouseY, button, m_96638_(), ctx)) return true;
        return false;
    }

    /**
     * The context menu has first claim; then the settings button for editors; then the crate
     * panel.
     */
    private boolean crateMouseClicked(double mouseX, double mouseY, int button) {
        // The context menu gets the click first.
        if (contextMenu.mouseClicked(mouseX, mouseY, button)) return true;

        if (button == 0 && f_96541_ != null && f_96541_.f_91074_ != null
                && (f_96541_.f_91074_.m_7500_() || com.pribetor.hdws.client.crate.ClientCrateData.canEdit)) {
            // Settings button rectangle at the top right of the left panel: 52 by 12 pixels, 56
            // pixels in from the right edge and 1 pixel below the top.
            int bx = leftPanelX + LEFT_CONTENT_W - 56, by = leftPanelY + 1;
            if (isHovered((int) mouseX, (int) mouseY, bx, by, 52, 12)) {
                // An item taken from the crate is discarded when switching to settings, so no
                // crate item is carried into that mode.
                if (cursor.heldFromCrate) { cursor.heldStack = ItemStack.f_41583_; cursor.heldFromCrate = false; cursor.crateSrcX = cursor.crateSrcY = -1; cursor.heldRotated = 0; }
                setMode(GearScreenMode.CRATE_SETTINGS); contextMenu.closeAll(); return true;
            }
        }
        return lootCratePanel.mouseClicked(mouseX, mouseY, button, isOverLeftPanel(mouseX, mouseY), panelInput(mouseX, mouseY));
    }

    /**
     * While the restore confirmation is open it takes every click and none reach the trash panel
     * or the grid.
     */
    private boolean trashMouseClicked(double mouseX, double mouseY, int button) {
        // The restore confirmation swallows every click while it is open.
        if (trashPanel.isConfirmOpen() && handleTrashConfirmClick(mouseX, mouseY, button)) return true;
        if (trashPanel.isConfirmOpen()) return true;

        return trashPanel.mouseClicked(mouseX, mouseY, button, isOverLeftPanel(mouseX, mouseY), panelInput(mouseX, mouseY));
    }

    /**
     * Drag events also go through a fixed chain: selector, grid scroll, item drag, creative,
     * storage scroll, zone, crate settings, preview rotation, then the context menu.
     */
    @Override
    protected boolean mouseDraggedScaled(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (amountSelector.mouseDragged(mouseX, button)) return true;
        if (inventoryGridPanel.dragScroll(mouseX, mouseY)) return true;
        // The item drag is updated without consuming the event, so a panel later in the chain can
        // still scroll or react.
        if (button == 0) dragController.mouseDragged(mouseX, mouseY);
        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null
                && creativePanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (storagePanel.dragScroll(mouseY)) return true;
        if (isMode(GearScreenMode.ZONE) && com.pribetor.hdws.client.zone.ZonePanelRenderer.mouseDragged(mouseX, mouseY, button)) return true;
        if (isMode(GearScreenMode.CRATE_SETTINGS) && com.pribetor.hdws.client.crate.CrateSettingsRenderer.mouseDragged(mouseX, mouseY, button)) return true;
        if (equipmentPanel.dragPreview(mouseX, mouseY)) return true;
        if (contextMenu.mouseDragged(mouseX, button)) return true;
        return super.mouseDraggedScaled(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Release order: selector, scrollbars, final ghost update, panels, menu, preview and curios,
     * then the drag controller decides the drop.
     */
    @Override
    protected boolean mouseReleasedScaled(double mouseX, double mouseY, int button) {
        if (amountSelector.mouseReleased(button)) return true;
        if (inventoryGridPanel.endScrollDrag()) return true;
        // The ghost is refreshed to the release position before the drop, so the drop matches the
        // position under the pointer rather than the last frame.
        dragController.updateGhost(mouseX, mouseY, CELL);
        if (storagePanel.endScrollDrag()) return true;
        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null) creativePanel.mouseReleased(mouseX, mouseY, button);
        if (isMode(GearScreenMode.ZONE) && com.pribetor.hdws.client.zone.ZonePanelRenderer.mouseReleased(mouseX, mouseY, button)) return true;
        if (isMode(GearScreenMode.CRATE_SETTINGS)) com.pribetor.hdws.client.crate.CrateSettingsRenderer.mouseReleased(mouseX, mouseY, button);
        if (contextMenu.mouseReleased(mouseX, mouseY, button)) return true;
        if (equipmentPanel.endPreviewDrag()) return true;
        if (isMode(GearScreenMode.EQUIPMENT) && curiosPanel.release(mouseX, mouseY, button, cursor, dragController, inventoryGridPanel, CELL, isFiltered(), getData())) return true;

        // Equipment slots are drop targets only while the equipment side is showing.
        boolean overLeft = isOverLeftPanel(mouseX, mouseY);
        boolean overToolbar = isOverToolbar(mouseX, mouseY);
        // Equipment slots count as drop targets in EQUIPMENT, TRASH and CRATE_SETTINGS modes, and
        // in any mode not excluded here; in the excluded modes the left panel is not the equipment
        // panel.
        boolean fullEquipment = !isMode(GearScreenMode.LOOT_BAG) && !isMode(GearScreenMode.CREATIVE)
                && !isMode(GearScreenMode.ZONE) && !isMode(GearScreenMode.STORAGE)
                && !isMode(GearScreenMode.LOOT_CRATE);
        MoveGearItemPacket.Location equipmentTarget = fullEquipment
                ? equipmentPanel.slotAt(mouseX, mouseY, getData()) : null;

        // lastDragCanPlace from the last grid render decides whether a grid drop is accepted, so a
        // release before any render sees only the default value false.
        GearDragController.ReleaseContext ctx = new GearDragController.ReleaseContext(
                mode, getData(), inventoryGridPanel.contentX(), inventoryGridPanel.contentY(), CELL,
                inventoryGridPanel.cols(), inventoryGridPanel.rows(),
                CELL, isFiltered(), overToolbar, overLeft, lastDragCanPlace, equipmentTarget);
        if (dragController.release(button, ctx, this::registerPendingMove)) return true;
        return super.mouseReleasedScaled(mouseX, mouseY, button);
    }

    /**
     * The wheel goes to the curio panel in equipment mode, then is swallowed while the amount
     * selector is open, then goes to the grid, then to the left panel of the current mode, and
     * finally to the effects list.
     */
    @Override
    protected boolean mouseScrolledScaled(double mouseX, double mouseY, double delta) {
        // The curio panel gets the wheel first.
        if (isMode(GearScreenMode.EQUIPMENT) && curiosPanel.scroll(mouseX, mouseY, delta)) {
            return true;
        }

        if (amountSelector.isOpen()) return true;

        if (inventoryGridPanel.containsMouse(mouseX, mouseY)) {
            inventoryGridPanel.scroll(delta, m_96638_());
            return true;
        }

        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null && isOverLeftPanel(mouseX, mouseY)) {
            if (creativePanel.mouseScrolled(mouseX, mouseY, delta)) return true;
        }

        // In ZONE mode the wheel over the left panel is consumed with no scrolling here.
        if (isMode(GearScreenMode.ZONE) && isOverLeftPanel(mouseX, mouseY)) {
            return true;
        }

        if (mode == GearScreenMode.TRASH && isOverLeftPanel(mouseX, mouseY)) {
            trashPanel.scroll(delta, SCROLL_STEP_SLOTS);
            return true;
        }

        if (isMode(GearScreenMode.LOOT_BAG) && isOverLeftPanel(mouseX, mouseY)) {
            lootBagPanel.scroll(delta, SCROLL_STEP_SLOTS);
            return true;
        }

        if (isMode(GearScreenMode.CRATE_SETTINGS) && isOverLeftPanel(mouseX, mouseY)) {
            com.pribetor.hdws.client.crate.CrateSettingsRenderer.wheel(delta); return true;
        }
        if (isMode(GearScreenMode.LOOT_CRATE) && isOverLeftPanel(mouseX, mouseY)) {
            lootCratePanel.scroll(delta, SCROLL_STEP_SLOTS); return true;
        }
        if (isMode(GearScreenMode.STORAGE) && isOverLeftPanel(mouseX, mouseY)) {
            storagePanel.scroll(delta, SCROLL_STEP_SLOTS); return true;
        }

        // The effects list scrolls inside a fixed 193-pixel area just under the tab strip, sized
        // by how many entries the player's effect collection holds.
        int epx    = equipmentPanel.effectsPanelX();
        int contentY  = leftPanelY + TAB_H + 3;
        int contentH  = 193;
        Player player = f_96541_.f_91074_;
        int effectCount = player != null ? player.m_21220_().size() : 0;
        if (equipmentPanel.scrollEffects(mouseX, mouseY, delta, epx, contentY, EFFECTS_W, contentH, effectCount, EquipmentPanel.EFFECT_ROW_H)) return true;

        return super.mouseScrolledScaled(mouseX, mouseY, delta);
    }

    /**
     * Typed characters go to the amount selector, then to the text field of the current mode,
     * before the base class.
     */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (amountSelector.charTyped(c)) return true;
        if (isMode(GearScreenMode.CRATE_SETTINGS) && com.pribetor.hdws.client.crate.CrateSettingsRenderer.charTyped(c)) return true;
        if (isMode(GearScreenMode.STORAGE) && storagePanel.charTyped(c, modifiers)) return true;
        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null && creativePanel.charTyped(c, modifiers)) return true;
        return super.m_5534_(c, modifiers);
    }

    /**
     * Keys go first to open text inputs and popups, then to the close mapping, the loot-bag
     * take-all key, and finally to the key controller with the item under the mouse.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (amountSelector.keyPressed(keyCode, modifiers)) return true;

        // While crate settings is typing, every key is handed over and the result returned, so no
        // other shortcut can fire.
        if (isMode(GearScreenMode.CRATE_SETTINGS) && com.pribetor.hdws.client.crate.CrateSettingsRenderer.isTyping())
            return com.pribetor.hdws.client.crate.CrateSettingsRenderer.keyPressed(keyCode, scanCode);

        // Keys handled by the storage pane also suppress game keybinds while one of its fields has
        // focus.
        if (isMode(GearScreenMode.STORAGE) && storagePanel.keyPressed(keyCode, scanCode, modifiers)) {
            // Keep keys typed into a focused text field from reaching game keybinds.
            if (isTextInputActive()) ClientInputHandler.suppressTextInputActions();
            return true;
        }
        // While the creative search or a popup is open, the key is always consumed whatever the
        // panel does with it.
        if (isMode(GearScreenMode.CREATIVE) && creativePanel != null
                && (creativePanel.isSearchFocused() || creativePanel.isPopupOpen())) {
            creativePanel.keyPressed(keyCode, scanCode, modifiers);
            if (isTextInputActive()) ClientInputHandler.suppressTextInputActions();
            return true;
        }

        // A key matching this client key mapping calls m_7379_ and is consumed.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }

        // X takes all items from the loot bag through the shared cursor.
        if (isMode(GearScreenMode.LOOT_BAG) && keyCode == GLFW.GLFW_KEY_X) {
            lootBagPanel.takeAll(cursor);
            return true;
        }

        if (isMode(GearScreenMode.CRATE_SETTINGS) && com.pribetor.hdws.client.crate.CrateSettingsRenderer.isTyping())
            return com.pribetor.hdws.client.crate.CrateSettingsRenderer.keyPressed(keyCode, scanCode);

        if (f_96541_ != null) {
            // Key events carry no position, so the mouse position is derived by scaling the
            // client's raw pointer values by the screen size over the window size.
            double mouseX   = f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_();
            double mouseY   = f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_();
            ItemStack underMouse = getItemUnderMouse(mouseX, mouseY);
            if (underMouse == null) underMouse = ItemStack.f_41583_;
            // Equipment counts as under the mouse only in EQUIPMENT mode and where the curio panel
            // does not cover the point.
            boolean overEquipment = isMode(GearScreenMode.EQUIPMENT) && !curiosPanel.covers(mouseX, mouseY);

            GearKeyController.KeyContext ctx = new GearKeyController.KeyContext(getData(),
                    mouseX, mouseY, CELL, isOverToolbar(mouseX, mouseY),
                    overEquipment, underMouse);
            boolean dropPressed = ModKeyBinds.DROP_ITEM_KEY.m_90832_(keyCode, scanCode);
            if (keyController.handle(keyCode, dropPressed, ctx)) return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returns null only without gear data; otherwise an empty stack when the toolbar, curios,
     * creative panel or another mode's left panel covers the point, or the owned item under the
     * mouse.
     */
    @Nullable
    public ItemStack getItemUnderMouse(double mouseX, double mouseY) {
        GearInventoryData d = getData();
        if (d == null) return null;

        if (isOverToolbar(mouseX, mouseY)) return ItemStack.f_41583_;

        if (isMode(GearScreenMode.EQUIPMENT)) {
            CuriosEquipmentPanel.Hit hit = curiosPanel.hit(mouseX, mouseY);
            if (hit != null) return hit.view().stack();
            if (curiosPanel.covers(mouseX, mouseY)) return ItemStack.f_41583_;
        }

        if (isMode(GearScreenMode.CREATIVE) && isOverLeftPanel(mouseX, mouseY)
                && creativePanel != null && creativePanel.isMouseOver(mouseX, mouseY))
            return ItemStack.f_41583_;

        // Non-equipment left panels hide owned-item hits beneath them.
        boolean foreignLeftPanel = isMode(GearScreenMode.LOOT_BAG)
                || isMode(GearScreenMode.LOOT_CRATE) || isMode(GearScreenMode.CRATE_SETTINGS)
                || isMode(GearScreenMode.TRASH) || isMode(GearScreenMode.STORAGE)
                || isMode(GearScreenMode.ZONE);
        if (foreignLeftPanel && isOverLeftPanel(mouseX, mouseY)) return ItemStack.f_41583_;

        GearItemLocator.OwnedHit hit = itemLocator.ownedAt(mouseX, mouseY, d);
        return hit != null ? hit.stack() : ItemStack.f_41583_;
    }

    @Override
    public boolean m_7043_() { return false; }

    // Locked visual: opaque dark base with rotated diagonal stripes, clipped to the slot.
    private void renderStripedBackdrop(net.minecraft.client.gui.GuiGraphics gfx, int x, int y, int w, int h) {
        gfx.m_280509_(x, y, x + w, y + h, 0xFF191919);   // opaque base (covers item icon)
        scissor(gfx, x, y, x + w, y + h);
        var pose = gfx.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x + w / 2f, y + h / 2f, 0);
        pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(30));
        // Stripes 4 pixels wide every 12 pixels, rotated 30 degrees about the centre; a length of
        // w + h covers the rotated box, so a 42-pixel slot draws 7 stripes from -42 to 30, clipped
        // by the scissor.
        int period = 12, stripeW = 4, diag = w + h;
        for (int sx = -diag / 2; sx < diag / 2; sx += period)
            gfx.m_280509_(sx, -diag / 2, sx + stripeW, diag / 2, 0xFF212121);
        pose.m_85849_();
        gfx.m_280618_();
    }

    // Lens icon orbiting the given center, one revolution every 1.6 s.
    private void drawLensOrbit(net.minecraft.client.gui.GuiGraphics gfx,
                               float cx, float cy, int orbit, int size) {
        // Angle from the time modulo 1600 ms: 400 ms in gives a quarter turn, placing the icon
        // below the centre by the orbit radius.
        long t = System.currentTimeMillis();
        double ang = (t % 1600) / 1600.0 * (Math.PI * 2);
        int lx = (int) (cx + Math.cos(ang) * orbit) - size / 2;
        int ly = (int) (cy + Math.sin(ang) * orbit) - size / 2;
        // Blending is enabled only around the lens draw so that the texture's transparency shows
        // over the crate panel.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        gfx.m_280411_(TEX_CRATE_LENS, lx, ly, size, size, 0, 0, 32, 32, 32, 32);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

                                            /**
                                             * Float-width forms of the bridge's fit helpers, used
                                             * by the trash confirmation.
                                             */
                                            private float fitScale(String text, float maxPx, float maxScale) {
        return itemRenderer.fitScale(text, maxPx, maxScale);
    }

                                            private String fitText(String text, float maxPx, float scale) {
        return itemRenderer.fitText(text, maxPx, scale);
    }

    /** Restore confirmation modal for a trashed item. */
    private void renderTrashConfirm(GuiGraphics gfx, int mouseX, int mouseY) {
        // A 170 by 82 modal centred on the screen; handleTrashConfirmClick repeats these numbers,
        // so both must change together.
        int w = 170, h = 82, x = f_96543_ / 2 - w / 2, y = f_96544_ / 2 - h / 2;
        var pose = gfx.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0, 0, 600);   // modal above all
        gfx.m_280509_(x, y, x + w, y + h, 0xF01E1E1E);
        gfx.m_280637_(x, y, w, h, 0xFF555555);
        gfx.m_280137_(f_96547_, tr("gui.hdws.trash.confirm.title"), x + w / 2, y + 5, 0xFFE8E8E8);
        gfx.m_280509_(x + 5, y + 17, x + w - 5, y + 18, 0xFF2A2A2A);
        gfx.m_280137_(f_96547_, tr("gui.hdws.trash.confirm.q"), x + w / 2, y + 23, 0xFFCCCCCC);
        // Item name, or a fallback label when the entry has no stack.
        String name = tr("gui.hdws.trash.confirm.fallback");
        ClientDeletedItemsData.Entry ce = trashPanel.confirmEntry();
        if (ce != null && !ce.stack.m_41619_()) name = ce.stack.m_41786_().getString();
        // The name is scaled down to at most 0.9 to fit 156 pixels and trimmed at that scale, then
        // drawn centred about x + 85.
        float ns = fitScale(name, w - 14, 0.9f);
        String nm = fitText(name, w - 14, ns);
        var sp = gfx.m_280168_(); sp.m_85836_();
        sp.m_252880_(x + w / 2f, y + 33, 0); sp.m_85841_(ns, ns, 1f);
        gfx.m_280137_(f_96547_, nm, 0, 0, 0xFFE05555);
        sp.m_85849_();
        // Button width (170 - 18) / 2 = 76: Restore spans x + 6 to x + 82 and Cancel x + 88 to x +
        // 164, each 14 pixels tall at y + 46.
        int btnY = y + 46, btnW = (w - 18) / 2;
        drawConfirmButton(gfx, mouseX, mouseY, x + 6, btnY, btnW, tr("gui.hdws.trash.restore"), 0xFF7FD98A);
        drawConfirmButton(gfx, mouseX, mouseY, x + w - 6 - btnW, btnY, btnW, tr("gui.hdws.trash.cancel"), 0xFFD96A6A);
        pose.m_85849_();
    }

    /**
     * Draws a 14-pixel-tall button whose background and border lighten under the mouse, with a
     * centred coloured label.
     */
    private void drawConfirmButton(GuiGraphics gfx, double mouseX, double mouseY,
                                   int x, int y, int w, String label, int color) {
        boolean hovered = isHovered((int) mouseX, (int) mouseY, x, y, w, 14);
        gfx.m_280509_(x, y, x + w, y + 14, hovered ? 0xFF3A3A3A : 0xFF262626);
        gfx.m_280637_(x, y, w, 14, hovered ? 0xFF7A7A7A : 0xFF454545);
        gfx.m_280137_(f_96547_, label, x + w / 2, y + 3, color);
    }

    /**
     * Any non-left click and any click outside both buttons is swallowed with the modal left open;
     * Restore sends the stored id, target cell and rotation from the trash panel, and both buttons
     * close the modal.
     */
    private boolean handleTrashConfirmClick(double mouseX, double mouseY, int button) {
        int w = 170, h = 82, x = f_96543_ / 2 - w / 2, y = f_96544_ / 2 - h / 2;
        if (button != 0) return true;
        int btnY = y + 46, btnW = (w - 18) / 2;
        boolean restore = isHovered((int) mouseX, (int) mouseY, x + 6, btnY, btnW, 14);
        boolean cancel  = isHovered((int) mouseX, (int) mouseY, x + w - 6 - btnW, btnY, btnW, 14);
        if (restore) {
            ModNetwork.CHANNEL.sendToServer(new RestoreDeletedItemPacket(
                    trashPanel.confirmId(), false,
                    trashPanel.confirmTargetX(), trashPanel.confirmTargetY(), trashPanel.confirmRotation()));
            trashPanel.closeConfirm();
        } else if (cancel) {
            trashPanel.closeConfirm();
        }
        return true;
    }

}
