package com.pribetor.hdws.client.gear.screen.input;

import com.pribetor.hdws.client.gear.screen.equipment.EquipmentPanel;
import com.pribetor.hdws.client.gear.screen.grid.InventoryGridPanel;
import com.pribetor.hdws.client.gear.screen.util.GearSlotUtil;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.network.MoveGearItemPacket;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * Filter-blind read-side hit-test for the gear screen: "what item is under the cursor, and
 * where?"
 */
public final class GearItemLocator {
    private final EquipmentPanel equipmentPanel;
    private final InventoryGridPanel gridPanel;

    public GearItemLocator(EquipmentPanel equipmentPanel, InventoryGridPanel gridPanel) {
        this.equipmentPanel = equipmentPanel;
        this.gridPanel = gridPanel;
    }

    /** Result of an equipment-slot hit. Carries the resolved {@link GearSlot} so callers don't re-resolve. */
    public record EquipmentHit(
        MoveGearItemPacket.Location location,
        GearSlot slot,
        ItemStack stack,
        EquipmentPanel.SlotBounds bounds
    ) {}

    /**
     * Result of an owned-item hit (equipment + grid). For equipment hits, {@code x}/{@code y} are
     * both 0.
     */
    public record OwnedHit(
        MoveGearItemPacket.Location location,
        int x,
        int y,
        ItemStack stack
    ) {
        public boolean isGrid() {
            return location == MoveGearItemPacket.Location.GRID;
        }
    }

    /** Equipment slot under the cursor, or {@code null}. No region filter. */
    @Nullable
    public EquipmentHit equipmentAt(double mx, double my, @Nullable GearInventoryData data) {
        if (data == null) {
            return null;
        }
        // This is null when the cursor is over no equipment slot.
        MoveGearItemPacket.Location loc = equipmentPanel.slotAt(mx, my, data);
        if (loc == null) {
            return null;
        }
        // A location that maps to no GearSlot yields no hit, even though the panel reported it.
        GearSlot slot = GearSlotUtil.tryGearSlot(loc);
        if (slot == null) {
            return null;
        }
        EquipmentPanel.SlotBounds bounds = equipmentPanel.slotBounds(loc);
        // The stack is read from data at call time and may satisfy m_41619_(). Callers check that
        // themselves.
        return new EquipmentHit(loc, slot, data.getSlot(slot), bounds);
    }

    /** Grid item under the cursor, or {@code null}. No region filter. */
    @Nullable
    public GridStack gridAt(double mx, double my) {
        return gridPanel.stackAt(mx, my);
    }

    /**
     * Owned-item hit: equipment first, then grid. Returns {@code null} if neither side is under
     * the cursor.
     */
    @Nullable
    public OwnedHit ownedAt(double mx, double my, @Nullable GearInventoryData data) {
        // Equipment is checked first, so where both an equipment slot and a grid item match, the
        // equipment slot wins.
        EquipmentHit eq = equipmentAt(mx, my, data);
        if (eq != null) {
            // Equipment hits have no grid position, so x and y are 0.
            return new OwnedHit(eq.location(), 0, 0, eq.stack());
        }
        GridStack gs = gridAt(mx, my);
        if (gs != null) {
            return new OwnedHit(MoveGearItemPacket.Location.GRID, gs.getX(), gs.getY(), gs.getStack());
        }
        return null;
    }
}
