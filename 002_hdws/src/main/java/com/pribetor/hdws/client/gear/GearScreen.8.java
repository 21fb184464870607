/*
 * Mouse handling for a gear inventory screen: an 8-column by 10-row item grid, equipment slots, a
 * rotatable character preview, and left-panel modes for creative, zone, trash, bag and personal
 * storage. Clicks go through open popups, the toolbar and the active mode first, then fall through
 * to picking up, equipping, ammo-box filling, inspecting and context menus. The held item lives in
 * heldStack, and the heldFrom* fields record where it came from. Inventory changes are sent to the
 * server as packets, while the shared fields drive what the screen renders.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.client.zone.ZonePanelRenderer;
import com.pribetor.hdws.gear.AmmoBoxBridge;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.ApplyStorageUpgradePacket;
import com.pribetor.hdws.network.FillAmmoBoxPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.storage.StorageUpgradeItem;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class GearScreen extends Screen {
    /**
     * Hit-box height for the left-panel area, which is 360 wide. The mode checks below use it to
     * swallow clicks and hovers anywhere over that panel.
     */
    private static final int LEFT_PANEL_HEIGHT = 160 + 160 + MAIN_H;

    private boolean storageMode = false;
    private boolean storageScrollDrag = false;
    /**
     * Pointer offset that the drag handler subtracts, along with storageGridY, from the mouse Y,
     * so the scrollbar thumb keeps the spot where it was grabbed.
     */
    private int storageScrollGrab = 0;
    private int storageGridY;
    private int storageScroll = 0;
    private int leftPanelX;
    private int leftPanelY;

    /**
     * An empty stack means nothing is in hand; the click handlers test this before picking up or
     * filling.
     */
    private ItemStack heldStack = ItemStack.f_41583_;
    /**
     * Null when the held item came from a creative copy or the trash, so the ammo-fill path and
     * source-cell comparisons skip it.
     */
    private MoveGearItemPacket.Location heldFromLoc;
    /**
     * Grid cell of the picked-up stack; both are 0 when the item came from an equipment slot.
     */
    private int heldFromX, heldFromY;
    /**
     * Quarter-turn count: odd values swap width and height in the footprint helpers.
     */
    private int heldRotated = 0;
    private boolean zoneMode = false;
    private boolean creativeMode = false;
    private CreativePanel creativePanel;
    /**
     * Set by the middle-click copy; it blocks the right-click ammo-box transfer for that stack.
     */
    private boolean heldFromCreative = false;

    private boolean bagMode = false;
    private boolean heldFromBag = false;

    private boolean trashMode = false;
    private boolean heldFromTrash = false;
    /**
     * Deleted-entry id of an item taken from the trash, or -1 when none is held.
     */
    private long trashSrcId = -1;
    private boolean trashConfirmOpen = false;

    /**
     * Rotation of the character preview, lowered by the horizontal distance the pointer moves
     * while dragging.
     */
    private float previewYaw = 0.0f;
    private boolean draggingPreview = false;
    private double lastMouseX, lastMouseY;

    private boolean isDraggingItem = false;
    /**
     * Snapshot of where a drag began, set at the same time as the heldFrom* fields on pickup.
     */
    private MoveGearItemPacket.Location originalLoc;
    private int originalX, originalY;
    private int originalRotated = 0;

    private boolean isContextMenuOpen = false;
    private int contextMenuX, contextMenuY;
    private ItemStack contextTargetStack = null;
    private MoveGearItemPacket.Location contextTargetLoc;
    private int contextTargetGridX, contextTargetGridY;
    private boolean contextTargetPinned = false;
    private boolean contextCanInspect = false;
    /**
     * Reset to -1 each time a menu opens, so no row starts out pressed.
     */
    private int contextMenuPressedRow = -1;
    private int contextTargetRot = 0;

    /**
     * The split slider maps a horizontal position to splitCount, which ranges from 1 to
     * maxSplitCount.
     */
    private boolean isSplitSliderOpen = false;
    private boolean isDraggingSplitSlider = false;
    private int splitCount = 1;
    private int maxSplitCount = 1;

    private final List<ToolButton> toolbarButtons = new ArrayList<>();

    private enum SideTab { PERSON, EFFECTS }
    private SideTab sideTab = SideTab.PERSON;
    /**
     * Reset to 0 whenever the PERSON tab is clicked.
     */
    private int effectsScroll = 0;

    /**
     * A deleted-item entry paired with the rectangle and rotation it was drawn at, so a click can
     * be matched back to its entry id and stack.
     */
    private static class TrashVisual {
        final ClientDeletedItemsData.Entry e;
        final int x, y, w, h;
        final int rot;

        TrashVisual(ClientDeletedItemsData.Entry e, int x, int y, int w, int h, int rot) {
            this.e = e;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.rot = rot;
        }
    }

    /**
     * Toolbar button with a fixed 19x19 hit box; a left click inside that box runs its action.
     */
    private static class ToolButton {
        final int x, y, w, h;
        @Nullable
        final ResourceLocation tex;
        @Nullable
        final ResourceLocation texActive;
        boolean selected;
        boolean disabled;
        final java.lang.Runnable action;
        @Nullable
        final String label;

        ToolButton(int x, int y, ResourceLocation tex, ResourceLocation texActive, java.lang.Runnable action) {
            this(x, y, tex, texActive, action, null);
        }

        ToolButton(int x, int y, @Nullable ResourceLocation tex, @Nullable ResourceLocation texActive, java.lang.Runnable action, @Nullable String label) {
            this.x = x; this.y = y; this.w = 19; this.h = 19;
            this.tex = tex; this.texActive = texActive; this.action = action; this.label = label;
        }
    }

    /**
     * Screen rectangle of an equipment slot, used for all slot hit tests.
     */
    private record SlotBounds(int x, int y, int w, int h) {}

    /**
     * True only when the item is an ArmorItem whose slot value equals eq; any other item gives
     * false.
     */
    private boolean isArmorFor(ItemStack s, EquipmentSlot eq) {
        return s.m_41720_() instanceof ArmorItem a
        && a.m_40402_() == eq;
    }

    /**
     * Checks the registry path first: an id path such as "frag_grenade" matches on "grenade".
     * Otherwise it tests the item against an optional interface class looked up by name, and the
     * lookup failure is ignored so the check still works without that class.
     */
    private boolean isGrenadeLikeClient(ItemStack s) {
        ResourceLocation id =
                BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        if (id != null) {
            String p = id.m_135815_().toLowerCase();
            if (p.contains("grenade") || p.contains("throwable")) return true;
        }
        try {
            Class<?> ifc = Class.forName("com.tacz.guns.api.item.IThrowable");
            return ifc.isInstance(s.m_41720_());
        } catch (ClassNotFoundException ignored) {
        }
        return false;
    }

    /**
     * True when the registry namespace equals one fixed namespace or the lowercased path contains
     * "plate"; an item with no id is never a plate.
     */
    private boolean isPlateLikeClient(ItemStack s) {
        ResourceLocation id =
                BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        if (id == null) return false;
        if ("zerocontact".equals(id.m_135827_())) return true;
        return id.m_135815_().toLowerCase().contains("plate");
    }

    /**
     * For odd rotations the footprint is transposed: a 2-wide, 3-tall item with heldRotated 1
     * gives width 3, and footprintHeight gives 2.
     */
    private int footprintWidth() {
        GridItemProperties.Size size = GridItemProperties.get(heldStack);
        return (heldRotated % 2 != 0) ? size.height() : size.width();
    }

    private int footprintHeight() {
        GridItemProperties.Size size = GridItemProperties.get(heldStack);
        return (heldRotated % 2 != 0) ? size.width() : size.height();
    }

    /**
     * Returns null only when there is no inventory data. Toolbar and left-panel hovers give an
     * empty stack so no item lookup happens through them. Otherwise an equipment slot under the
     * pointer wins over the grid.
     */
    public ItemStack getItemUnderMouse(double mouseX, double mouseY) {
        GearInventoryData data = getData();
        if (data == null) return null;

        if (isOverToolbar(mouseX, mouseY)) return ItemStack.f_41583_;

        if (creativeMode && isOverLeftPanel(mouseX, mouseY) && creativePanel != null && creativePanel.isMouseOver(mouseX, mouseY)) {
            return ItemStack.f_41583_;
        }
        if (bagMode && isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT)) return ItemStack.f_41583_;
        if (trashMode && isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT)) return ItemStack.f_41583_;
        if (storageMode && isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT)) return ItemStack.f_41583_;
        if (zoneMode && isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT)) return ItemStack.f_41583_;

        // GRID and AUTO_EQUIP are packet destinations with no slot rectangle, so the slot scan
        // skips them.
        for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
            if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
            SlotBounds b = getSlotBounds(loc);
            if (isHovered((int)mouseX, (int)mouseY, b.x, b.y, b.w, b.h)) {
                return data.getSlot(toGearSlot(loc));
            }
        }

        GridStack s = getGridStackAtMouse(mouseX, mouseY);
        return (s != null) ? s.getStack() : ItemStack.f_41583_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Child widgets get the click first; anything they consume never reaches the handling
        // below.
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        // A middle click with a local player for whom m_7500_ holds copies the hovered item into
        // hand. The copy is sized to m_41741_ when that exceeds 1, otherwise to 1. No source
        // location is recorded for it.
        if (button == 2 && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_()) {
            ItemStack under = getItemUnderMouse(mouseX, mouseY);
            if (under != null && !under.m_41619_()) {
                heldStack = under.m_255036_(under.m_41741_() > 1 ? under.m_41741_() : 1);
                heldFromCreative = true;
                heldFromLoc = null;
                heldRotated = 0;
                isDraggingItem = false;
                return true;
            }
        }

        // Over the left panel, the creative panel gets the click before the toolbar and the other
        // modes.
        if (creativeMode && creativePanel != null && isOverLeftPanel(mouseX, mouseY)) {
            if (creativePanel.mouseClicked(mouseX, mouseY, button)) return true;
        }

        if (button == 0) {
            for (ToolButton btn : toolbarButtons) {
                if (isHovered((int)mouseX, (int)mouseY, btn.x, btn.y, btn.w, btn.h)) {
                    btn.action.run();
                    return true;
                }
            }
        }

        // In zone mode, clicks the zone renderer ignores are still swallowed over the left panel.
        // Elsewhere they fall back to the bag handler, so the rest of the screen stays usable.
        if (zoneMode) {
            if (ZonePanelRenderer.mouseClicked(mouseX, mouseY, button)) return true;
            if (isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT)) return true;
            return bagMouseClicked(mouseX, mouseY, button);
        }

        // Trash, bag and storage modes each take over all remaining handling, checked in that
        // order.
        if (trashMode) return trashMouseClicked(mouseX, mouseY, button);
        if (bagMode) return bagMouseClicked(mouseX, mouseY, button);
        if (storageMode) return storageMouseClicked(mouseX, mouseY, button);

        // Open popups consume clicks before any item interaction beneath them.
        if (handleSplitSliderClick(mouseX, mouseY, button)) return true;
        if (handleContextMenuClick(mouseX, mouseY, button)) return true;

        // Two 58-wide, 14-tall tabs: PERSON starts at epx+1 and EFFECTS at epx+61.
        if (button == 0) {
            int epx = effectsPanelX();
            int epy = leftPanelY;
            int tabW = 58;
            if (isHovered((int)mouseX, (int)mouseY, epx + 1, epy + 1, tabW, 14)) {
                sideTab = SideTab.PERSON; effectsScroll = 0; return true;
            }
            if (isHovered((int)mouseX, (int)mouseY, epx + tabW + 3, epy + 1, tabW, 14)) {
                sideTab = SideTab.EFFECTS; return true;
            }
        }

        // The preview area is 178x212 and starts 56 px right of the left panel. Plate slots drawn
        // inside it are excluded so clicks on them reach the pickup code.
        int pX = leftPanelX + 50 + 6;
        int pY = leftPanelY;
        if (isHovered((int) mouseX, (int) mouseY, pX, pY, 178, 212)) {
            if (!isOverPlateSlot(mouseX, mouseY)) {
                draggingPreview = true;
                lastMouseX = mouseX;
                lastMouseY = mouseY;
                return true;
            }
        }

        // Shift plus left click is a quick move: a grid item is sent to AUTO_EQUIP, while a filled
        // equipment slot is sent into the first free grid spot.
        if (button == 0) {
            if (m_96638_()) {
                GearInventoryData data = getData();
                if (data == null) return false;
                if (creativeMode) return false;
                GridStack clickedGridStack = getGridStackAtMouse(mouseX, mouseY);
                // Storage upgrade items are kept out of auto-equip; shift plus right click applies
                // them instead.
                if (clickedGridStack != null && !isOverToolbar(mouseX, mouseY)
                        && !(clickedGridStack.getStack().m_41720_() instanceof StorageUpgradeItem)) {
                    ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                            MoveGearItemPacket.Location.GRID, clickedGridStack.getX(), clickedGridStack.getY(),
                            MoveGearItemPacket.Location.AUTO_EQUIP, 0, 0, 0
                    ));
                    return true;
                }

                // The upright scan is row-major from the top-left corner. A 2-wide, 3-tall item
                // tries rows 0..7 and columns 0..6, and the rotated scan then tries rows 0..8 and
                // columns 0..5.
                MoveGearItemPacket.Location clickedSlotLoc = getEquipmentSlotAtMouse(mouseX, mouseY);
                if (clickedSlotLoc != null) {
                    // Unequipping is blocked while a filter is active, but the click is still
                    // consumed.
                    if (isFiltered()) return true;
                    ItemStack stackToUnequip = data.getSlot(toGearSlot(clickedSlotLoc));
                    if (!stackToUnequip.m_41619_()) {
                        GridItemProperties.Size size = GridItemProperties.get(stackToUnequip);
                        int w = size.width();
                        int h = size.height();

                        int targetX = -1, targetY = -1, rotateTarget = 0;

                        searchLoop:
                        for (int cy = 0; cy <= 10 - h; cy++) {
                            for (int cx = 0; cx <= 8 - w; cx++) {
                                if (data.getGrid().canPlace(cx, cy, w, h, null)) {
                                    targetX = cx; targetY = cy; break searchLoop;
                                }
                            }
                        }

                        // No upright fit: try the rotated footprint
                        if (targetX == -1) {
                            rotSearchLoop:
                            for (int cy = 0; cy <= 10 - w; cy++) {
                                for (int cx = 0; cx <= 8 - h; cx++) {
                                    if (data.getGrid().canPlace(cx, cy, h, w, null)) {
                                        targetX = cx; targetY = cy; rotateTarget = 1; break rotSearchLoop;
                                    }
                                }
                            }
                        }

                        // When neither orientation fits, nothing is sent, yet the click still
                        // counts as handled.
                        if (targetX != -1) {
                            ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                                    clickedSlotLoc, 0, 0,
                                    MoveGearItemPacket.Location.GRID, targetX, targetY, rotateTarget
                            ));
                        }
                        return true;
                    }
                    return true;
                }
            }
            // Pickup with an empty hand: a visible equipment slot wins over the grid. The held
            // stack is a copy, and the original location is kept for the move packet.
            if (heldStack.m_41619_()) {
                if (isOverToolbar(mouseX, mouseY)) return false;
                GearInventoryData data = getData();
                if (data != null) {
                    for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
                        if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
                        // Hidden plate slots cannot be picked from even though their rectangles
                        // still exist.
                        if (isPlateLocation(loc) && !plateSlotsVisible()) continue;
                        SlotBounds b = getSlotBounds(loc);
                        if (isHovered((int)mouseX, (int)mouseY, b.x, b.y, b.w, b.h)) {
                            ItemStack s = data.getSlot(toGearSlot(loc));
                            if (!s.m_41619_()) {
                                originalLoc = loc; originalX = 0; originalY = 0; originalRotated = 0;
                                heldStack = s.m_41777_();
                                heldFromLoc = loc;
                                heldFromX = 0; heldFromY = 0;
                                heldRotated = 0;
                                isDraggingItem = true;
                                return true;
                            }
                        }
                    }

                    GridStack s = getGridStackAtMouse(mouseX, mouseY);
                    if (s != null) {
                        originalLoc = MoveGearItemPacket.Location.GRID; originalX = s.getX(); originalY = s.getY(); originalRotated = s.getRotation();
                        heldStack = s.getStack().m_41777_();
                        heldFromLoc = MoveGearItemPacket.Location.GRID;
                        heldFromX = s.getX(); heldFromY = s.getY();
                        heldRotated = s.getRotation();
                        isDraggingItem = true;
                        return true;
                    }
                }
            }
        }

        // Shift plus right click applies a storage upgrade at its grid cell; otherwise it opens
        // the refit view for an inspectable gun in the grid or an equipment slot.
        if (button == 1 && m_96638_()) {
            GearInventoryData upgradeData = getData();
            GridStack upgradeTarget = (upgradeData != null) ? getGridStackAtMouse(mouseX, mouseY) : null;
            if (upgradeTarget != null && upgradeTarget.getStack().m_41720_() instanceof StorageUpgradeItem) {
                ModNetwork.CHANNEL.sendToServer(new ApplyStorageUpgradePacket(upgradeTarget.getX(), upgradeTarget.getY()));
                return true;
            }
            if (!isOverToolbar(mouseX, mouseY)) {
                GearInventoryData inspectData = getData();
                if (inspectData != null) {
                    GridStack gridTarget = getGridStackAtMouse(mouseX, mouseY);
                    if (gridTarget != null && isInspectableGun(gridTarget.getStack())) {
                        openRefitFor(MoveGearItemPacket.Location.GRID, gridTarget.getX(), gridTarget.getY(), gridTarget.getStack());
                        return true;
                    }
                    MoveGearItemPacket.Location equipLoc = getEquipmentSlotAtMouse(mouseX, mouseY);
                    if (equipLoc != null && isInspectableGun(inspectData.getSlot(toGearSlot(equipLoc)))) {
                        openRefitFor(equipLoc, 0, 0, inspectData.getSlot(toGearSlot(equipLoc)));
                        return true;
                    }
                }
            }
        }

        // Right click while holding an item taken from gear moves ammo. It fills the stack under
        // the pointer, or extracts into an empty cell. Either way the target must not be the cell
        // the held item came from.
        if (button == 1 && !heldStack.m_41619_() && heldFromLoc != null
                && !heldFromCreative && !heldFromBag && !heldFromTrash
                && !isFiltered() && !isOverToolbar(mouseX, mouseY)) {
            int[] cell = mouseToGridCell(mouseX, mouseY);
            GridStack target = (cell != null) ? getGridStackAtMouse(mouseX, mouseY) : null;
            if (target != null && !target.getStack().m_41619_()
                    && (heldFromLoc != MoveGearItemPacket.Location.GRID || heldFromX != target.getX() || heldFromY != target.getY())
                    && AmmoBoxBridge.canFill(heldStack, target.getStack())) {
                ModNetwork.CHANNEL.sendToServer(new FillAmmoBoxPacket(heldFromLoc, heldFromX, heldFromY, target.getX(), target.getY()));
                return true;
            }
            // A null target with a valid cell means the cell is free, so the same packet carries
            // the empty cell as its destination.
            if (target == null && cell != null
                    && (heldFromLoc != MoveGearItemPacket.Location.GRID || heldFromX != cell[0] || heldFromY != cell[1])
                    && AmmoBoxBridge.canExtract(heldStack)) {
                ModNetwork.CHANNEL.sendToServer(new FillAmmoBoxPacket(heldFromLoc, heldFromX, heldFromY, cell[0], cell[1]));
                return true;
            }
        }

        // A plain right click opens the context menu. Grid stacks are checked before equipment
        // slots, and a slot menu opens just below the slot rectangle.
        if (button == 1) {
            if (isFiltered()) return false;
            GearInventoryData data = getData();
            if (data == null) return false;

            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null && !s.getStack().m_41619_() && !isOverToolbar(mouseX, mouseY)) {
                openContextMenuForGridStack(s);
                return true;
            }
            for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
                if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
                SlotBounds b = getSlotBounds(loc);
                if (isHovered((int)mouseX, (int)mouseY, b.x, b.y, b.w, b.h)) {
                    ItemStack slotStack = data.getSlot(toGearSlot(loc));
                    if (!slotStack.m_41619_()) {
                        isContextMenuOpen = true;
                        contextMenuX = b.x; contextMenuY = b.y + b.h;
                        contextTargetStack = slotStack; contextTargetLoc = loc;
                        contextCanInspect = isInspectableGun(slotStack);
                        contextTargetGridX = 0; contextTargetGridY = 0;
                        // Equipment-slot targets have no grid position, pin state or rotation, so
                        // those fields are zeroed.
                        contextTargetPinned = false;
                        contextTargetRot = 0;
                        contextMenuPressedRow = -1;
                        return true;
                    }
                }
            }
        }
        // Returning false leaves the event unhandled.
        return false;
    }

    /**
     * While the confirm dialog is open, it is tried before the slider and the context menu, and
     * any click it does not handle is swallowed. Shift plus left click on an entry asks for
     * confirmation; a plain left click takes a copy into hand.
     */
    private boolean trashMouseClicked(double mouseX, double mouseY, int button) {
        if (trashConfirmOpen && handleTrashConfirmClick(mouseX, mouseY, button)) return true;
        if (handleSplitSliderClick(mouseX, mouseY, button)) return true;
        if (handleContextMenuClick(mouseX, mouseY, button)) return true;
        if (trashConfirmOpen) return true;

        TrashVisual tv = trashVisualAt(mouseX, mouseY);
        boolean overLeft = isHovered((int)mouseX, (int)mouseY, leftPanelX, leftPanelY, 360, LEFT_PANEL_HEIGHT);

        if (button == 0 && m_96638_() && tv != null && heldStack.m_41619_()) {
            openTrashConfirm(tv.e.id, -1, -1, 0);
            return true;
        }

        if (button == 0 && tv != null && heldStack.m_41619_() && !isOverToolbar(mouseX, mouseY)) {
            heldStack = tv.e.stack.m_41777_();
            heldFromTrash = true; trashSrcId = tv.e.id;
            heldFromLoc = null;
            heldRotated = 0; isDraggingItem = true;
            return true;
        }

        // A trash item released over the left panel is dropped from the hand, clearing the trash
        // source id, and the click is consumed.
        if (overLeft) {
            if (heldFromTrash && !heldStack.m_41619_()) {
                heldStack = ItemStack.f_41583_; heldFromTrash = false; trashSrcId = -1; heldRotated = 0;
            }
            return true;
        }
        // Clicks outside the trash panel follow the bag rules.
        return bagMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Drag handling runs in priority order: creative panel, storage scrollbar, zone panel, preview
     * rotation, then split slider.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (creativeMode && creativePanel != null && creativePanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (storageScrollDrag) {
            int trackH = storageGridH();
            // Thumb height is the visible share of the track, at least 14 px. Example: a 210 px
            // track with 5 of 10 rows visible gives a 105 px thumb.
            int thumbH = Math.max(14, (int)(trackH * ((float)(storageRowsVisible() * 42) / (ClientPersonalStorageData.rows() * 42))));
            int rel = (int) mouseY - storageScrollGrab - storageGridY;
            int span = Math.max(1, trackH - thumbH);
            // The thumb offset is mapped linearly onto 0..storageMaxScroll. Example: span 105, rel
            // 52 and max 5 gives round(2.48) = 2, clamped at both ends.
            storageScroll = Math.max(0, Math.min(storageMaxScroll(), Math.round((float) rel / span * storageMaxScroll())));
            return true;
        }
        if (zoneMode && ZonePanelRenderer.mouseDragged(mouseX, mouseY, button)) return true;
        if (draggingPreview) {
            // Moving the pointer 10 px right lowers the yaw by 10; vertical movement is tracked
            // but does not rotate.
            previewYaw -= (float) (mouseX - lastMouseX);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        if (isSplitSliderOpen && button == 0 && isDraggingSplitSlider) {
            int sX = contextMenuX;
            double minX = sX + 8;
            double maxX = sX + 104;
            // The slider track runs from contextMenuX+8 to +104, a 96 px span clamped to 0..1.
            // With maxSplitCount 33, the midpoint gives 1 + round(16) = 17, and a maximum of 1
            // always yields 1.
            double progress = (mouseX - minX) / (maxX - minX);
            progress = Math.max(0, Math.min(1.0, progress));
            splitCount = 1 + (int)Math.round(progress * Math.max(0, maxSplitCount - 1));
            return true;
        }

        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
}
