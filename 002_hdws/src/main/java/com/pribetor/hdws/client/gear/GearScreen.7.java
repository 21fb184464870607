/*
 * Client screen for a gear inventory: an 8 by 10 grid of 42-pixel cells plus equipment slots, with
 * extra modes for personal storage, zone editing, creative, loot bag and trash. Fields record
 * where a dragged stack came from, so it can be refreshed from its source or its origin shown.
 * Mouse helpers turn screen positions into grid cells or slot locations, while the context-menu
 * and split-slider handlers take clicks before other input and send a SplitGearItemPacket on
 * confirm. renderCellItem draws an item across a multi-cell footprint, and gear data is read fresh
 * from the player capability, so each reader handles null.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.SplitGearItemPacket;
import com.pribetor.hdws.storage.StorageUpgradeItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.tacz.guns.api.item.IGun;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class GearScreen extends Screen {

    // --- PERSONAL STORAGE MODE STATE ---
    private boolean storageMode = false;
    /**
     * Set when the held stack was taken from personal storage; the three source fields below keep
     * that tab and cell, with -1 meaning no source.
     */
    private boolean heldFromStorage = false;
    private int storageSrcTab = -1, storageSrcX = -1, storageSrcY = -1;

    // Layout
    private int gridX, gridY;

    /**
     * The stack attached to the cursor; it starts as the f_41583_ stack, and
     * syncHeldStackFromSource swaps in a fresh copy while a drag from a real source is in
     * progress.
     */
    private ItemStack heldStack = ItemStack.f_41583_;
    /** Origin of the held item. */
    private MoveGearItemPacket.Location heldFromLoc;
    /**
     * Grid cell the held stack came from; only read when heldFromLoc is GRID.
     */
    private int heldFromX, heldFromY;

    // --- ZONE EDIT MODE STATE ---
    private boolean zoneMode = false;

    private boolean creativeMode = false;
    /**
     * May be null; renderHoverTooltip checks it before asking the panel whether the mouse is over
     * it.
     */
    private CreativePanel creativePanel;

    /**
     * Creative drags have no source stack, so syncHeldStackFromSource skips them.
     */
    private boolean heldFromCreative = false;

    // --- LOOT BAG MODE STATE ---
    private boolean bagMode = false;
    /**
     * Set for drags that started in the loot bag; such drags are never synced from gear data.
     */
    private boolean heldFromBag = false;
    private int bagSrcX = -1, bagSrcY = -1;              // original loot-bag cell for ghost

    // --- DELETED ITEMS / TRASH MODE STATE ---
    private boolean trashMode = false;
    private boolean heldFromTrash = false;
    private long trashSrcId = -1;                          // id of the trash entry being re-added
    private boolean trashConfirmOpen = false;                    // confirmation modal showing
    /**
     * On-screen placement of one trash entry (position, size in pixels, rotation), as returned by
     * trashVisualAt for hover lookups.
     */
    private static class TrashVisual {
        final ClientDeletedItemsData.Entry e; final int x, y, w, h, rot;
        TrashVisual(ClientDeletedItemsData.Entry e, int x, int y, int w, int h, int rot) {
            this.e = e; this.x = x; this.y = y; this.w = w; this.h = h; this.rot = rot;
        }
    }

    /**
     * Screen rectangle of an equipment slot, tested with isHovered using half-open edges.
     */
    private record SlotBounds(int x, int y, int w, int h) {
    }

    /**
     * A gun sprite with its pixel size; width over height becomes the aspect ratio handed to
     * Gun3DRenderer.
     */
    private record GunTexture(ResourceLocation tex, int width, int height) {
    }

    private boolean isContextMenuOpen = false;
    private int contextMenuX;
    private int contextMenuY;
    /**
     * Stack the context menu or split slider acts on; null when neither has a target, and both
     * handlers clear it on close.
     */
    private ItemStack contextTargetStack = null;
    private MoveGearItemPacket.Location contextTargetLoc;
    private int contextTargetGridX, contextTargetGridY;
    private boolean contextTargetPinned = false;
    /**
     * Decided when the menu opens, from isInspectableGun on the target stack.
     */
    private boolean contextCanInspect = false;
    // Row the mouse went down on while a left-press is in progress on an open context menu.
    private int contextMenuPressedRow = -1;
    /**
     * Rotation of the targeted grid stack, captured with its cell so later menu actions use the
     * values from when it opened.
     */
    private int contextTargetRot = 0;

    // --- SPLIT SLIDER STATE ---
    private boolean isSplitSliderOpen = false;
    private boolean isDraggingSplitSlider = false;
    /**
     * Chosen split amount, kept between 1 and maxSplitCount by the slider math.
     */
    private int splitCount = 1;
    private int maxSplitCount = 1;

    /**
     * Returns true when the click is used by the slider. The track runs from sX+8 to sX+104 (96
     * px); with maxSplitCount 33 and the mouse at sX+56, progress is 0.5 and splitCount becomes 1
     * + round(0.5 * 32) = 17. A click outside the 140 by 45 box closes the slider and returns
     * false, so the caller can still handle that click.
     */
    private boolean handleSplitSliderClick(double mouseX, double mouseY, int button) {
        if (!isSplitSliderOpen) return false;

        int sX = contextMenuX; int sY = contextMenuY;
        int boxWidth = 140; int boxHeight = 45;

        // Recomputed on every click from the current target, so a cleared target gives a maximum
        // of 1 and the slider can only yield 1.
        maxSplitCount = contextTargetStack != null ? contextTargetStack.m_41613_() : 1;

        double minX = sX + 8; double maxX = sX + 104;
        int btnX = sX + 112; int btnY = sY + 16; int btnSize = 20;

        if (mouseX >= sX && mouseX <= sX + boxWidth && mouseY >= sY && mouseY <= sY + boxHeight) {
            // The hit band reaches 5 px past each end of the track; progress is clamped to 0..1,
            // so a press in that margin still snaps to the minimum or maximum.
            if (mouseX >= minX - 5 && mouseX <= maxX + 5 && mouseY >= sY + 15 && mouseY <= sY + 40) {
                isDraggingSplitSlider = true;
                double progress = (mouseX - minX) / (maxX - minX);
                progress = Math.max(0, Math.min(1, progress));
                splitCount = 1 + (int)Math.round(progress * (maxSplitCount - 1));
                return true;
            }

            // Hit detection for the [<] (Confirm) Button
            if (mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize) {
                // Checks the count again against the target stack, so no packet is sent for an
                // amount the stack no longer holds.
                if (contextTargetStack != null && splitCount > 0 && splitCount <= contextTargetStack.m_41613_()) {
                    ModNetwork.CHANNEL.sendToServer(
                            new SplitGearItemPacket(contextTargetLoc, contextTargetGridX, contextTargetGridY, splitCount));
                }
                // The slider closes after a confirm press whether or not a packet went out.
                isSplitSliderOpen = false; contextTargetStack = null; return true;
            }
            // Presses inside the box but off both controls are swallowed, so they never reach the
            // grid beneath.
            return true;
        } else {
            isSplitSliderOpen = false; contextTargetStack = null; return false;
        }
    }
    /**
     * The menu is 95 px wide and ctxMenuHeight() tall. A left press inside only records the row
     * under the mouse; nothing is carried out here. A press outside closes the menu and still
     * returns true, so that click does not also pick up or drop an item.
     */
    private boolean handleContextMenuClick(double mouseX, double mouseY, int button) {
        if (isContextMenuOpen) {
            boolean inside = mouseX >= contextMenuX && mouseX <= contextMenuX + 95 &&
                    mouseY >= contextMenuY && mouseY <= contextMenuY + ctxMenuHeight();
            if (inside) {
                if (button == 0) {
                    // Remember which row the mouse went down on.
                    contextMenuPressedRow = ctxRowAt(mouseX, mouseY);
                }
                return true;
            } else {
                closeContextMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Places the menu at the footprint's left edge, just below its bottom row. A 1 by 2 stack at
     * cell (2,3) gives x = gridX + 84 and y = gridY + (3 + 2) * 42 = gridY + 210; when rotated,
     * the width stands in for the height.
     */
    private void openContextMenuForGridStack(GridStack s) {
        isContextMenuOpen = true;
        contextMenuX = gridX + s.getX() * 42;
        contextMenuY = gridY + (s.getY() + (s.isRotated() ? s.getWidth() : s.getHeight())) * 42;
        contextTargetStack = s.getStack();
        contextTargetLoc = MoveGearItemPacket.Location.GRID;
        contextCanInspect = isInspectableGun(s.getStack());
        contextTargetGridX = s.getX();
        contextTargetGridY = s.getY();
        contextTargetPinned = s.isPinned();
        contextTargetRot = s.getRotation();
        // Clears any row left over from an earlier menu so a stale press cannot carry over.
        contextMenuPressedRow = -1;
    }

    /** Converts a mouse screen position to grid cell coordinates. Returns null outside the grid. */
    @Nullable
    private int[] mouseToGridCell(double mouseX, double mouseY) {
        // The early check is needed because the int cast truncates toward zero, so a point half a
        // cell left of the grid would otherwise map to column 0.
        if (mouseX < gridX || mouseY < gridY) return null;
        // Mouse at gridX+100, gridY+50 gives cell (2,1); column 8 or row 10 and beyond fall
        // outside the grid.
        int cx = (int)((mouseX - gridX) / 42.0);
        int cy = (int)((mouseY - gridY) / 42.0);

        if (cx >= 8 || cy >= 10) return null;
        return new int[]{cx, cy};
    }

    /** Returns the grid cell of the item's top-left corner when centered on the mouse, clamped to the grid; null outside the grid. */
    @Nullable
    private int[] getAdjustedGridCell(int mouseX, int mouseY, int w, int h) {
        // Only the mouse point is tested against the grid; the footprint is pulled inside
        // afterwards by clamping.
        if (mouseX < gridX || mouseY < gridY || mouseX >= gridX + 8 * 42 || mouseY >= gridY + 10 * 42) return null;
        // A 2 by 3 item with the mouse at gridX+100, gridY+60 has its corner at gridX+58, gridY-3,
        // which rounds to cell (1,0); clamping keeps cx within 0..8-w and cy within 0..10-h.
        int itemX = mouseX - (w * 42) / 2;
        int itemY = mouseY - (h * 42) / 2;
        int cx = Math.round((itemX - gridX) / 42.0F);
        int cy = Math.round((itemY - gridY) / 42.0F);
        if (cx + w > 8) cx = 8 - w;
        if (cy + h > 10) cy = 10 - h;
        if (cx < 0) cx = 0;
        if (cy < 0) cy = 0;
        return new int[]{cx, cy};
    }

    /** Returns the equipment slot Location at this mouse position, or null. */
    @Nullable
    private MoveGearItemPacket.Location getEquipmentSlotAtMouse(double mouseX, double mouseY) {
        // GRID and AUTO_EQUIP have no slot rectangle and are skipped; the first hit in enum order
        // wins.
        for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
            if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
            SlotBounds b = getSlotBounds(loc);
            if (isHovered((int) mouseX, (int) mouseY, b.x, b.y, b.w, b.h)) return loc;
        }
        return null;
    }

    @Override
    public void m_7861_() {
        // Resets the held stack, zone and storage modes, the trash-confirm state and all drag
        // source fields, then clears the client loot-bag data.
        super.m_7861_();
        heldFromTrash = false; zoneMode = false;
        trashSrcId = -1; trashConfirmOpen = false;
        heldStack = ItemStack.f_41583_; heldFromBag = false; heldFromCreative = false;
        bagSrcY = -1; bagSrcX = -1;
        storageMode = false; heldFromStorage = false;
        storageSrcY = -1; storageSrcX = -1; storageSrcTab = -1;
        ClientLootBagData.clear();
    }

    private void drawSlotBackground(GuiGraphics gfx, int x, int y, int w, int h, boolean hovered) {
        // Hovered slots use the lighter fill, 0xFF3A3A3A rather than 0xFF262626.
        gfx.m_280509_(x, y, x + w, y + h, hovered ? 0xFF3A3A3A : 0xFF262626);
        gfx.m_280637_(x, y, w, h, 0xFF454545);
    }

    /**
     * Same as the full overload with overlays on.
     */
    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int x, int y, int width, int height, int rotation) {
        renderCellItem(gfx, stack, x, y, width, height, rotation, true);
    }

    /**
     * width and height are in cells. Guns try the 3D renderer first and fall back to the 2D paths
     * if it returns false. After that the choice is: a gun texture stretched to fit; a 1 by 1
     * icon; a non-square icon drawn at natural size and centred; otherwise the icon scaled to fill
     * a square footprint. Overlays are drawn last so they sit on top.
     */
    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int x, int y,
                               int width, int height, int rotation, boolean showOverlays) {
        if (stack.m_41619_()) return;

        // A 2 by 3 footprint at x = 10 is 84 by 126 px with its centre at x = 52.
        int itemW = width * 42;
        int itemH = height * 42;
        float centerX = (float) x + (itemW / 2f);
        float centerY = (float) y + (itemH / 2f);

        GunTexture tex = getGunTexture(stack);
        boolean isGun = stack.m_41720_() instanceof IGun;

        boolean rendered3D = false;
        if (isGun) {
            if (showOverlays) {
                gfx.m_280509_(x, y, x + itemW, y + itemH, 0xFF262626);
                gfx.m_280637_(x, y, itemW, itemH, 0xFF3C3C3C);
            }
            // An aspect of 0 signals that no texture was found.
            float aspect = (tex != null) ? (float) tex.width() / (float) tex.height() : 0f;
            rendered3D = Gun3DRenderer.renderGun3D(gfx, stack, x, y, itemW, itemH, rotation, aspect);
            // The label is drawn here only when the 3D render worked; otherwise the fallback
            // branch draws it.
            if (rendered3D && showOverlays) {
                drawItemLabel(gfx, stack, x, y, width, height, rotation);
            }
        }

        if (!rendered3D) {
            if (tex != null) {
                // A tall (vertical) footprint renders its sprite sideways: swap the fitted draw
                // extents and turn it -90°, or +90° for rotation 3.
                boolean verticalFootprint = (height > width);
                if (showOverlays) {
                    gfx.m_280509_(x, y, x + itemW, y + itemH, 0xFF262626);
                    gfx.m_280637_(x, y, itemW, itemH, 0xFF3C3C3C);
                }

                // Constrain to fit the footprint, leaving a margin so items don't touch the edge.
                float pad = 2f;
                // A 3 by 1 footprint gives 126 by 42 px and a target of 122 by 38; a 1 by 3
                // footprint gives 38 by 122, which the swap below turns back into 122 by 38 before
                // the turn.
                float targetW = itemW - pad * 2f;
                float targetH = itemH - pad * 2f;

                gfx.m_280168_().m_85836_();
                // Moves the origin to the footprint centre at depth 150, so the sprite is drawn
                // centred on (0,0) and turns about its middle.
                gfx.m_280168_().m_252880_(centerX, centerY, 150f);
                if (verticalFootprint) {
                    // Turn the landscape sprite 90° about the footprint center and swap the
                    // fit dimensions so the rotated bounds still fit the cell.
                    gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotation == 3 ? 90f : -90f));
                    float sw = targetW; targetW = targetH; targetH = sw;
                } else {
                    // Only wide or square footprints reach here: rotation 1 turns -90°, 2 mirrors,
                    // 3 turns +90°, and 0 leaves the sprite as is.
                    switch (rotation) {
                        case 1 -> gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-90));
                        case 2 -> {
                            // Mirror horizontally; culling is disabled so the mirrored quad stays visible.
                            RenderSystem.disableCull();
                            gfx.m_280168_().m_85841_(-1, 1, 1);
                        }
                        case 3 -> gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
                        default -> {}
                    }
                }
                // Round offsets/size to whole pixels so pixel-art sprites stay sharp.
                gfx.m_280411_(tex.tex(),
                        Math.round(-targetW / 2f), Math.round(-targetH / 2f),
                        Math.round(targetW), Math.round(targetH),
                        0f, 0f, 16, 16, 16, 16);

                // Culling comes back on only in the case that turned it off, and before the pose
                // pop.
                if (rotation == 2 && !verticalFootprint) RenderSystem.enableCull();
                gfx.m_280168_().m_85849_();
                if (showOverlays) {
                    drawItemLabel(gfx, stack, x, y, width, height, rotation);
                }

            } else if (width == 1 && height == 1) {
                // Offset 13 is half of 42 minus 16, which centres a 16-pixel icon (the same icon
                // size the square path scales from) in one cell.
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(x + 13f, y + 13f, 100f);
                gfx.m_280480_(stack, 0, 0);
                gfx.m_280168_().m_85849_();

            } else if (width != height && Math.max(width, height) >= 2) {
                if (showOverlays) {
                    gfx.m_280509_(x, y, x + itemW, y + itemH, 0xFF262626);
                    gfx.m_280637_(x, y, itemW, itemH, 0xFF3C3C3C);
                }
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(centerX - 8, centerY - 8, 100f);
                gfx.m_280480_(stack, 0, 0);
                gfx.m_280168_().m_85849_();
                if (showOverlays) {
                    drawItemLabel(gfx, stack, x, y, width, height, rotation);
                }

            } else {
                // Reached by square footprints larger than one cell. A 2 by 2 footprint gets a
                // target of 82 px, a scale of 82 / 16 = 5.125, and a -8 shift so the 16-pixel icon
                // is centred before scaling.
                boolean isAspectFlipped = (rotation % 2 != 0);
                int baseW = isAspectFlipped ? height : width;
                int baseH = isAspectFlipped ? width : height;

                float padding = 2f;
                float targetPixelW = (baseW * 42) - padding;
                float targetPixelH = (baseH * 42) - padding;

                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(centerX, centerY, 100f);

                if (rotation != 0) {
                    gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotation * 90f));
                }

                gfx.m_280168_().m_85841_(targetPixelW / 16f, targetPixelH / 16f, 1f);
                gfx.m_280168_().m_252880_(-8f, -8f, 0f);
                gfx.m_280480_(stack, 0, 0);
                gfx.m_280168_().m_85849_();
            }
        }

        // Stack count and quick-access overlays
        if (showOverlays) {
            // Badges come after the pose pops, so they are not rotated or scaled with the item.
            drawCountBadge(gfx, stack, x, y, itemW);
            drawQuickAccessBadge(gfx, stack, x, y);
        }
    }

    // --- HELPERS ---

    private boolean isHovered(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, so a point on a shared border matches only one of
        // two adjacent rectangles.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Each special mode returns early, so the normal slot and grid tooltips never appear in it.
     * Loot-bag mode checks bag entries first, then falls back to the gear grid. In normal mode an
     * empty equipment slot falls through to the grid lookup.
     */
    private void renderHoverTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // No tooltip over the toolbar or while the context menu / split slider is open.
        if (isOverToolbar(mouseX, mouseY) || isContextMenuOpen || isSplitSliderOpen) return;

        // The creative panel draws its own tooltips; don't draw a second one over it.
        if (creativeMode && isOverLeftPanel(mouseX, mouseY) && creativePanel != null
                && creativePanel.isMouseOver(mouseX, mouseY)) return;

        if (zoneMode) {
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null) gfx.m_280153_(f_96547_, s.getStack(), mouseX, mouseY);
            return;
        }
        if (trashMode) {
            // While the trash confirm modal is open, no item tooltip shows behind it.
            if (!trashConfirmOpen) {
                TrashVisual tv = trashVisualAt(mouseX, mouseY);
                if (tv != null) gfx.m_280153_(f_96547_, tv.e.stack, mouseX, mouseY);
            }
            return;
        }
        if (bagMode) {
            ClientLootBagData.Entry be = bagEntryAt(mouseX, mouseY);
            if (be != null) { gfx.m_280153_(f_96547_, be.stack, mouseX, mouseY); return; }
            // Fallback: item in the gear grid.
            GridStack s = getGridStackAtMouse(mouseX, mouseY);
            if (s != null) gfx.m_280153_(f_96547_, s.getStack(), mouseX, mouseY);
            return;
        }
        if (storageMode) {
            ClientPersonalStorageData.Entry se = storageEntryAt(mouseX, mouseY);
            if (se != null) gfx.m_280153_(f_96547_, se.stack, mouseX, mouseY);
            return;
        }

        GearInventoryData data = getData();
        // Without gear data there is no tooltip.
        if (data == null) return;

        for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
            if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
            SlotBounds b = getSlotBounds(loc);
            if (isHovered(mouseX, mouseY, b.x, b.y, b.w, b.h)) {
                ItemStack s = data.getSlot(toGearSlot(loc));
                if (!s.m_41619_()) { gfx.m_280153_(f_96547_, s, mouseX, mouseY); return; }
            }
        }

        GridStack s = getGridStackAtMouse(mouseX, mouseY);
        if (s != null) {
            gfx.m_280153_(f_96547_, s.getStack(), mouseX, mouseY);
        }
    }

    @Nullable
    private GearInventoryData getData() {
        // Null until both the client and its player exist; orElse(null) covers a player without
        // the gear capability.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return null;
        return this.f_96541_.f_91074_.getCapability(GearCapability.GEAR).orElse(null);
    }

    /**
     * Throws for GRID and AUTO_EQUIP; callers skip those locations first.
     */
    private GearSlot toGearSlot(MoveGearItemPacket.Location loc) {
        return switch (loc) {
            case HELMET -> GearSlot.HELMET;
            case CHESTPLATE -> GearSlot.CHESTPLATE;
            case LEGGINGS -> GearSlot.LEGGINGS;
            case BOOTS -> GearSlot.BOOTS;
            case PLATE_1 -> GearSlot.PLATE_1;
            case PLATE_2 -> GearSlot.PLATE_2;
            case GRENADE -> GearSlot.GRENADE;
            case KNIFE -> GearSlot.KNIFE;
            case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON;
            case MAIN_WEAPON -> GearSlot.MAIN_WEAPON;
            default -> throw new IllegalStateException();
        };
    }

    /**
     * Replaces the held copy with a new copy of its source, so changes at the source, such as a
     * new count from the server, show on the cursor. With the held stack from grid cell (3,4), the
     * stack now at (3,4) is copied if it is still the same item.
     */
    private void syncHeldStackFromSource() {
        // Creative, loot-bag and trash drags have no real source stack to sync from.
        if (heldStack.m_41619_() || heldFromLoc == null || heldFromCreative || heldFromBag || heldFromTrash) return;
        GearInventoryData data = getData();
        if (data == null) return;

        ItemStack src = ItemStack.f_41583_;
        if (heldFromLoc == MoveGearItemPacket.Location.GRID) {
            GridStack gs = data.getGrid().getStackAt(heldFromX, heldFromY);
            if (gs != null) src = gs.getStack();
        } else {
            GearSlot slot = heldSourceGearSlot(heldFromLoc);
            if (slot != null) src = data.getSlot(slot);
        }
        // m_41720_ results are compared by reference; if the source is empty or holds another
        // item, the held stack is left unchanged.
        if (!src.m_41619_() && src.m_41720_() == heldStack.m_41720_()) {
            heldStack = src.m_41777_();
        }
    }

    @Nullable
    private GearSlot heldSourceGearSlot(MoveGearItemPacket.Location loc) {
        return switch (loc) {
            case HELMET -> GearSlot.HELMET;
            case CHESTPLATE -> GearSlot.CHESTPLATE;
            case LEGGINGS -> GearSlot.LEGGINGS;
            case BOOTS -> GearSlot.BOOTS;
            case PLATE_1 -> GearSlot.PLATE_1;
            case PLATE_2 -> GearSlot.PLATE_2;
            case GRENADE -> GearSlot.GRENADE;
            case KNIFE -> GearSlot.KNIFE;
            case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON;
            case MAIN_WEAPON -> GearSlot.MAIN_WEAPON;
            default -> null;
        };
    }

    /** Current client-known plate slot count; 0 when no gear data is available. */
    private int plateCapacity() {
        GearInventoryData data = getData();
        return data == null ? 0 : data.plateCapacity;
    }

    private boolean plateSlotsVisible() {
        // Plate slots count as shown only while capacity is above zero.
        return plateCapacity() > 0;
    }

    private static boolean isPlateLocation(MoveGearItemPacket.Location loc) {
        return loc == MoveGearItemPacket.Location.PLATE_1 || loc == MoveGearItemPacket.Location.PLATE_2;
    }

    /** Whether the mouse is over a visible plate slot. */
    private boolean isOverPlateSlot(double mouseX, double mouseY) {
        // Hidden plate slots never register as hovered, even though getSlotBounds still gives them
        // a rectangle.
        if (!plateSlotsVisible()) return false;
        for (MoveGearItemPacket.Location loc : new MoveGearItemPacket.Location[] {
                MoveGearItemPacket.Location.PLATE_1, MoveGearItemPacket.Location.PLATE_2 }) {
            SlotBounds b = getSlotBounds(loc);
            if (isHovered((int) mouseX, (int) mouseY, b.x, b.y, b.w, b.h)) return true;
        }
        return false;
    }

    /** Client-side check whether a stack may be placed into the given gear location. */
    private boolean clientSlotAccepts(MoveGearItemPacket.Location loc, ItemStack stack) {
        // An empty stack is accepted everywhere. Plates also need visible plate slots, weapon
        // slots defer to SlotRules, and GRID or AUTO_EQUIP accept any stack that is not a storage
        // upgrade.
        if (stack.m_41619_()) return true;
        // Storage upgrades never go into a gear slot.
        if (stack.m_41720_() instanceof StorageUpgradeItem) return false;
        return switch (loc) {
            case HELMET -> isArmorFor(stack, EquipmentSlot.HEAD);
            case CHESTPLATE -> isArmorFor(stack, EquipmentSlot.CHEST);
            case LEGGINGS -> isArmorFor(stack, EquipmentSlot.LEGS);
            case BOOTS -> isArmorFor(stack, EquipmentSlot.FEET);
            case PLATE_1, PLATE_2 -> plateSlotsVisible() && isPlateLikeClient(stack);
            case GRENADE -> isGrenadeLikeClient(stack);
            case KNIFE, SECONDARY_WEAPON, MAIN_WEAPON ->
                    SlotRules.fitsWeaponSlot(toGearSlot(loc), stack);
            default -> true;
        };
    }
}
