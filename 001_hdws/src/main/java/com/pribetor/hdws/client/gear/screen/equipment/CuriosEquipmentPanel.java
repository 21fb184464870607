/*
 * Draws and drives one sliding drawer per body part, laid across the equipment preview lane and
 * anchored to an armour slot's row. sync rebuilds each part's slot list from the Curios bridge.
 * advance moves the animations and reclamps scrolling every frame. render, hit, mouseClicked,
 * release and scroll all share the cellBounds geometry. A click on a toggle or arrow sets
 * consumeRelease so the matching mouse release is swallowed. Moves go to the server as
 * MoveCuriosItemPacket, and syncHeld keeps a held curio in step with its slot.
 */
package com.pribetor.hdws.client.gear.screen.equipment;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.drag.GearDragController;
import com.pribetor.hdws.client.gear.screen.grid.InventoryGridPanel;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.client.sound.InventoryUiSounds;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.curios.CuriosBodyParts;
import com.pribetor.hdws.gear.curios.CuriosEquipmentBridge;
import com.pribetor.hdws.gear.curios.CuriosEquipmentManager;
import com.pribetor.hdws.gear.curios.CuriosSlotTransactions;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveCuriosItemPacket;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Sliding Curios drawers beside the armour slots of the equipment silhouette, with their item transactions. */
public final class CuriosEquipmentPanel {
    /**
     * STEP is CELL plus a 2-pixel gap. BUTTON is the side of both the toggle and the scroll
     * arrows.
     */
    private static final int CELL = 22, STEP = 24, BUTTON = 12;
    /**
     * Indexed by part ordinal, so the order of Part decides which armour row each drawer sits on.
     */
    private static final MoveGearItemPacket.Location[] ARMOR = {MoveGearItemPacket.Location.HELMET, MoveGearItemPacket.Location.CHESTPLATE, MoveGearItemPacket.Location.LEGGINGS, MoveGearItemPacket.Location.BOOTS};
    private final EnumMap<CuriosBodyParts.Part, CuriosDrawerState> drawers = new EnumMap<>(CuriosBodyParts.Part.class);
    private final EnumMap<CuriosBodyParts.Part, java.util.List<CuriosEquipmentBridge.View>> slots = new EnumMap<>(CuriosBodyParts.Part.class);
    /**
     * frameNanos of 0 means no earlier frame. lastTypes holds the last logged summary so sync logs
     * only on change.
     */
    private final EquipmentPanel equipment; private long frameNanos; private boolean consumeRelease; private String lastTypes = "";
    public CuriosEquipmentPanel(EquipmentPanel equipment) { this.equipment = equipment; for (CuriosBodyParts.Part part : CuriosBodyParts.Part.values()) { drawers.put(part, new CuriosDrawerState()); slots.put(part, new java.util.ArrayList<>()); } }

    public void sync() {
        slots.values().forEach(java.util.List::clear);
        // Lists are cleared first so slots that disappeared are dropped. Each view goes to the
        // part that CuriosBodyParts.category picks for its slot type.
        for (var view : CuriosEquipmentBridge.slots(Minecraft.m_91087_().f_91074_)) slots.get(CuriosBodyParts.category(view.key().type())).add(view);
        // Builds one "PART=[types]" entry per part with duplicates removed. This gives a stable
        // text to compare across syncs.
        String types = slots.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().stream().map(v -> v.key().type()).distinct().toList()).toList().toString();
        if (!types.equals(lastTypes)) { lastTypes = types; LogUtils.getLogger().info("[HDWS] Live Curios body slots: {}", types); }
    }
    /**
     * The first call sees dt 0, and CuriosDrawerState clamps large gaps to 0.2 s. scroll(0, ...)
     * reclamps firstRow after the slot count or column count changes.
     */
    public void advance() { long now = System.nanoTime(); float dt = frameNanos == 0 ? 0 : (now - frameNanos) / 1_000_000_000f; frameNanos = now; for (var part : CuriosBodyParts.Part.values()) { drawers.get(part).advance(dt); drawers.get(part).scroll(0, slots.get(part).size(), columns()); } }

    private int laneX() { return equipment.previewX(); }
    private int laneWidth() { return Math.max(36, equipment.previewW() - 50); }
    /**
     * With a lane 100 wide: (100 - 12 - 4) / 24 = 3 columns. It never drops below 1.
     */
    public int columns() { return Math.max(1, (laneWidth() - BUTTON - 4) / STEP); }
    /** Slot bounds for a position within the visible rows, not within the full slot list. */
    public EquipmentPanel.SlotBounds cellBounds(CuriosBodyParts.Part part, int visibleOffset) { return new EquipmentPanel.SlotBounds(laneX() + 1 + visibleOffset % columns() * STEP, armor(part).y() + 1 + visibleOffset / columns() * STEP, CELL, CELL); }
    /**
     * The toggle sits in the top-right corner of the armour slot, inset by 2.
     */
    public EquipmentPanel.SlotBounds buttonBounds(CuriosBodyParts.Part part) { EquipmentPanel.SlotBounds a = armor(part); return new EquipmentPanel.SlotBounds(a.x() + a.w() - BUTTON - 2, a.y() + 2, BUTTON, BUTTON); }
    /** Scroll buttons sit right of the visible columns: up at the top, down at the bottom of the armour row. */
    private int navigationX() { return laneX() + columns() * STEP + 2; }
    /**
     * Both arrows share the column from navigationX and differ only in vertical position.
     */
    public EquipmentPanel.SlotBounds navigationBounds(CuriosBodyParts.Part part, boolean up) { EquipmentPanel.SlotBounds a = armor(part); return new EquipmentPanel.SlotBounds(navigationX(), up ? a.y() + 1 : a.y() + a.h() - BUTTON - 1, BUTTON, BUTTON); }
    /**
     * Down is allowed while slots remain past the two shown rows. With firstRow 0, 3 columns and 7
     * slots, 6 < 7, so it is true.
     */
    private boolean canScroll(CuriosBodyParts.Part part, boolean up) { int first = drawers.get(part).firstRow(); return up ? first > 0 : (first + 2) * columns() < slots.get(part).size(); }
    private EquipmentPanel.SlotBounds armor(CuriosBodyParts.Part part) { return equipment.slotBounds(ARMOR[part.ordinal()]); }
    public record Hit(CuriosEquipmentBridge.View view, int x, int y) {}
    /**
     * Only fully open drawers are tested, where fraction is 1 and render's slide offset is zero,
     * so unshifted cellBounds match the drawn cells. Parts are checked in enum order and the first
     * hit wins.
     */
    public Hit hit(double mx, double my) { for (var part : CuriosBodyParts.Part.values()) { var drawer = drawers.get(part); if (!drawer.interactive()) continue; var list = slots.get(part); int start = drawer.firstRow() * columns(); for (int i : drawer.visibleIndexes(list.size(), columns())) { int visible = i - start; int x = cellBounds(part, visible).x(), y = cellBounds(part, visible).y(); if (inside(mx, my, x, y, CELL, CELL)) return new Hit(list.get(i), x, y); } } return null; }

    /**
     * Toggle buttons always count. The lane counts only as far as it has slid out, so a closed
     * drawer covers nothing but its button.
     */
    public boolean covers(double mx, double my) { if (!CuriosEquipmentBridge.available()) return false; for (var part : CuriosBodyParts.Part.values()) { if (inside(mx, my, buttonBounds(part))) return true; int w = Math.round(laneWidth() * drawers.get(part).fraction()); if (inside(mx, my, laneX(), armor(part).y(), w, armor(part).h())) return true; } return false; }
    public void render(GuiGraphics gfx, Font font, int mx, int my, GearCursorState cursor, GearInventoryData data, GearPanelRenderBridge renderer) {
        if (!CuriosEquipmentBridge.available()) return;
        for (var part : CuriosBodyParts.Part.values()) {
            var drawer = drawers.get(part); var a = armor(part); var parts = slots.get(part); int y = a.y(); var b = buttonBounds(part); boolean hb = inside(mx, my, b);
            // The label turns to a minus while open, and the text dims when the part has no slots.
            gfx.m_280509_(b.x(), b.y(), b.x() + BUTTON, b.y() + BUTTON, hb ? 0xFF3A3A3A : 0xFF232323); gfx.m_280637_(b.x(), b.y(), BUTTON, BUTTON, drawer.open() ? 0xFF7FAD8A : 0xFF454545); gfx.m_280137_(font, drawer.open() ? "−" : "+", b.x() + BUTTON / 2, b.y() + 2, parts.isEmpty() ? 0xFF666666 : 0xFFE8E8E8);
            // A drawer fully closed draws nothing past its button.
            int w = Math.round(laneWidth() * drawer.fraction()); if (w <= 0) continue;
            // Clips drawing to the part of the lane slid out so far.
            int x = laneX(); FixedScaleScreen.scissor(gfx, x, y, x + w, y + a.h());
            int start = drawer.firstRow() * columns();
            for (int i : drawer.visibleIndexes(parts.size(), columns())) {
                // Cells trail the slide by up to 12 pixels. At fraction 0.5 they sit 6 pixels left
                // of their final spot.
                var view = parts.get(i); int local = i - start; var c = cellBounds(part, local); int sx = c.x() - Math.round((1f - drawer.fraction()) * 12), sy = c.y(); boolean hover = drawer.interactive() && inside(mx, my, sx, sy, CELL, CELL);
                renderer.drawSlotCell(gfx, sx, sy, CELL, CELL, hover && !cursor.hasItem());
                // The slot's item is hidden while it is on the cursor. That is either the same
                // curio key, or a managed plate (0 or 1) whose matching PLATE_1 or PLATE_2
                // location is the cursor's source. This keeps the item from showing twice.
                int plate = CuriosEquipmentManager.managedPlate(view.key()); boolean held = cursor.hasItem() && (view.key().equals(cursor.heldCurio) || (plate == 0 && cursor.heldFromLoc == MoveGearItemPacket.Location.PLATE_1) || (plate == 1 && cursor.heldFromLoc == MoveGearItemPacket.Location.PLATE_2));
                // Empty slots show their icon sprite from the texture atlas instead of an item.
                if (!view.stack().m_41619_() && !held) renderer.renderCenteredItem(gfx, view.stack(), sx, sy, CELL, CELL); else if (view.stack().m_41619_() && view.icon() != null) gfx.m_280159_(sx + 3, sy + 3, 0, 16, 16, Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_).apply(view.icon()));
                if (view.key().cosmetic()) gfx.m_280509_(sx + CELL - 4, sy + 2, sx + CELL - 2, sy + 4, 0xFF8BA4D8);
                // A plate index of 0 or more marks a managed plate slot. A positive cooldown on
                // that plate draws a lock and forces the red drop tint.
                boolean broken = data != null && plate >= 0 && data.plateCooldowns[plate] > 0; if (broken) renderer.drawLock(gfx, sx, sy, CELL);
                if (hover && cursor.hasItem()) gfx.m_280509_(sx, sy, sx + CELL - 1, sy + CELL - 1, (!broken && accepts(view, cursor)) ? 0x2A00E070 : 0x20CC4444);
            }
            if (parts.isEmpty()) gfx.m_280614_(font, Component.m_237115_("gui.hdws.curios.none"), x + 2, y + 18, 0xFF777777, false);
            // Arrows appear only when the slots exceed the two visible rows.
            if (parts.size() > columns() * 2) { renderNavigationButton(gfx, font, part, true, mx, my); renderNavigationButton(gfx, font, part, false, mx, my); }
            gfx.m_280618_();
        }
    }
    private void renderNavigationButton(GuiGraphics gfx, Font font, CuriosBodyParts.Part part, boolean up, int mx, int my) {
        // The hover highlight needs the arrow to be usable and the drawer to be fully open.
        EquipmentPanel.SlotBounds button = navigationBounds(part, up); boolean enabled = canScroll(part, up); boolean hovered = enabled && drawers.get(part).interactive() && inside(mx, my, button);
        gfx.m_280509_(button.x(), button.y(), button.x() + button.w(), button.y() + button.h(), hovered ? 0xFF3A3A3A : 0xFF232323); gfx.m_280637_(button.x(), button.y(), button.w(), button.h(), hovered ? 0xFF9A9A9A : enabled ? 0xFF666666 : 0xFF454545); gfx.m_280137_(font, up ? "↑" : "↓", button.x() + button.w() / 2, button.y() + 2, enabled ? 0xFFE8E8E8 : 0xFF777777);
    }
    /**
     * Split drags, and foreign sources that are not curios, are refused. The target must accept
     * the held stack. An empty target takes it if the limit is positive. A matching same-item
     * stack merges while below the limit. Anything else is a swap: managed plates, or slots whose
     * count cannot be taken, refuse it. Otherwise the source must hold the displaced stack,
     * checked through the source curio slot, the grid slot from gridSlot, or equipment.accepts.
     */
    private boolean accepts(CuriosEquipmentBridge.View view, GearCursorState cursor) { if (cursor.splitDrag || (cursor.hasForeignSource() && cursor.heldCurio == null)) return false; var slot = CuriosEquipmentBridge.slot(Minecraft.m_91087_().f_91074_, view.key()); if (slot == null || !slot.accepts(cursor.heldStack)) return false; if (view.stack().m_41619_()) return slot.limit(cursor.heldStack) > 0; if (ItemStack.m_150942_(cursor.heldStack, view.stack())) return view.stack().m_41613_() < slot.limit(cursor.heldStack); if (CuriosEquipmentManager.managedPlate(view.key()) >= 0 || !slot.canTake(view.stack().m_41613_())) return false; if (cursor.heldCurio != null) { var source = CuriosEquipmentBridge.slot(Minecraft.m_91087_().f_91074_, cursor.heldCurio); return source != null && CuriosEquipmentManager.managedPlate(cursor.heldCurio) < 0 && source.accepts(view.stack()) && source.limit(view.stack()) >= view.stack().m_41613_(); } net.minecraft.client.player.LocalPlayer player = Minecraft.m_91087_().f_91074_; GearInventoryData data = player == null ? null : player.getCapability(GearCapability.GEAR).orElse(null); if (data == null || cursor.heldFromLoc == null || cursor.heldStack.m_41613_() > slot.limit(cursor.heldStack)) return false; if (cursor.heldFromLoc == MoveGearItemPacket.Location.GRID) { var source = CuriosEquipmentManager.gridSlot(data.getGrid(), cursor.heldFromX, cursor.heldFromY, net.minecraft.world.item.ItemStack.f_41583_, 0, true); return source != null && source.accepts(view.stack()) && view.stack().m_41613_() <= source.limit(view.stack()); } return equipment.accepts(cursor.heldFromLoc, view.stack(), data); }

    public boolean mouseClicked(double mx, double my, int button, boolean shift, GearCursorState cursor, GearDragController drag) {
        // A right-click while holding a curio cancels the hold.
        if (!CuriosEquipmentBridge.available()) return false; if (button == 1 && cursor.heldCurio != null) { drag.cancelHeld(); return true; }
        // Toggle and arrow clicks both set consumeRelease. An arrow click is consumed even when it
        // cannot scroll.
        for (var part : CuriosBodyParts.Part.values()) { if (button == 0 && inside(mx, my, buttonBounds(part))) { drawers.get(part).toggle(); return consume(); } if (button == 0 && drawers.get(part).interactive() && slots.get(part).size() > columns() * 2) for (boolean up : new boolean[]{true, false}) if (inside(mx, my, navigationBounds(part, up))) { if (canScroll(part, up)) drawers.get(part).scroll(up ? -1 : 1, slots.get(part).size(), columns()); return consume(); } }
        // When nothing is grabbed, this still returns true over a cell or slid-out lane, so the
        // click stops here.
        Hit h = hit(mx, my); if (h == null || button != 0 || cursor.hasItem() || h.view().stack().m_41619_()) return h != null || covers(mx, my);
        // Shift-click sends the curio to grid address (-1, -1) rather than a chosen cell, and
        // swallows the release.
        if (shift) { send(MoveCuriosItemPacket.Address.curio(h.view().key()), MoveCuriosItemPacket.Address.grid(-1, -1), 0, h.view().stack()); consume(); }
        else { cursor.holdCurio(h.view().stack(), h.view().key()); drag.beginGrab(mx, my, h.x(), h.y(), CELL); }
        // Reaching here means the click was handled by shift-moving or grabbing a slot's item.
        return true;
    }

    public boolean release(double mx, double my, int button, GearCursorState cursor, GearDragController drag, InventoryGridPanel grid, int cell, boolean filtered, GearInventoryData data) {
        // A release over any toggle while holding something cancels the hold instead of toggling.
        if (button != 0) return false; if (consumeRelease) { consumeRelease = false; return true; } if (cursor.hasItem()) for (var part : CuriosBodyParts.Part.values()) if (inside(mx, my, buttonBounds(part))) { drag.cancelHeld(); return true; }
        // Items held from elsewhere are handled here only when dropped on a cell. Otherwise the
        // release is left to other handlers.
        Hit target = hit(mx, my); if (!cursor.hasItem() || (cursor.heldCurio == null && target == null)) return false;
        // The source is a curio key, a grid cell, or an equipment location. A null heldFromLoc
        // with no curio leaves it null.
        MoveCuriosItemPacket.Address from = cursor.heldCurio != null ? MoveCuriosItemPacket.Address.curio(cursor.heldCurio) : cursor.heldFromLoc == MoveGearItemPacket.Location.GRID ? MoveCuriosItemPacket.Address.grid(cursor.heldFromX, cursor.heldFromY) : cursor.heldFromLoc == null ? null : MoveCuriosItemPacket.Address.equipment(cursor.heldFromLoc); MoveCuriosItemPacket.Address to = null;
        // Split drags, and foreign sources that are not curios, never produce a move.
        if (from != null && !cursor.splitDrag && (!cursor.hasForeignSource() || cursor.heldCurio != null)) {
            // A curio dropped outside the cells tries an equipment slot first. It then tries the
            // grid's ghost cell, but only when the grid is unfiltered.
            if (target != null && accepts(target.view(), cursor)) to = MoveCuriosItemPacket.Address.curio(target.view().key());
            else if (cursor.heldCurio != null && target == null) { MoveGearItemPacket.Location loc = equipment.slotAt(mx, my, data); if (loc != null && equipment.accepts(loc, cursor.heldStack, data)) to = MoveCuriosItemPacket.Address.equipment(loc); else if (!filtered && grid.containsMouse(mx, my)) { int[] p = drag.ghostCell(grid.contentX(), grid.contentY(), cell, grid.cols(), grid.rows()); if (p != null) to = MoveCuriosItemPacket.Address.grid(p[0], p[1]); } }
        }
        // Every release that gets this far ends the hold, even when no packet is sent. A move onto
        // its own source is skipped.
        if (to != null && !to.equals(from)) send(from, to, cursor.heldRotated, cursor.heldStack); drag.cancelHeld(); return true;
    }
    /**
     * Sends a copy of the stack so later changes to the cursor stack do not reach the packet, then
     * plays the place sound.
     */
    private static void send(MoveCuriosItemPacket.Address from, MoveCuriosItemPacket.Address to, int rotation, ItemStack stack) { ModNetwork.CHANNEL.sendToServer(new MoveCuriosItemPacket(from, to, rotation, stack.m_41777_())); InventoryUiSounds.place(); }
    private boolean consume() { consumeRelease = true; return true; }
    /**
     * Wheel up (positive delta) moves one row toward the start. This works only over a fully open
     * lane, tested at its full width.
     */
    public boolean scroll(double mx, double my, double delta) { for (var part : CuriosBodyParts.Part.values()) { var a = armor(part); if (drawers.get(part).interactive() && inside(mx, my, laneX(), a.y(), laneWidth(), a.h())) { drawers.get(part).scroll(delta > 0 ? -1 : 1, slots.get(part).size(), columns()); return true; } } return false; }

    /**
     * Three lines: the translated slot type, the raw type with a 1-based index and an optional
     * cosmetic marker, and a scroll hint.
     */
    public List<Component> tooltip(double mx, double my) { Hit h = hit(mx, my); if (h == null) return List.of(); CuriosEquipmentBridge.Key key = h.view().key(); return List.of(Component.m_237115_("curios.identifier." + key.type()), Component.m_237113_(key.type() + " #" + (key.index() + 1) + (key.cosmetic() ? " (" + Component.m_237115_("curios.cosmetic").getString() + ")" : "")), Component.m_237115_("gui.hdws.curios.scroll")); }

    /**
     * The hold is dropped when the source slot is gone or no longer matches the held stack.
     * Otherwise the cursor takes a fresh copy of the slot's contents.
     */
    public void syncHeld(GearCursorState cursor, GearDragController drag) { if (cursor.heldCurio == null) return; var slot = CuriosEquipmentBridge.slot(Minecraft.m_91087_().f_91074_, cursor.heldCurio); if (slot == null || !CuriosEquipmentManager.matchesSource(MoveCuriosItemPacket.Address.curio(cursor.heldCurio), slot.get(), cursor.heldStack)) drag.cancelHeld(); else cursor.heldStack = slot.get().m_41777_(); }

    private static boolean inside(double mx, double my, EquipmentPanel.SlotBounds b) { return inside(mx, my, b.x(), b.y(), b.w(), b.h()); }
    /**
     * Bounds are half-open, so a point on the right or bottom edge is outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
}
