/*
 * Carries out a server-side request to move an item between a Curios slot, a gear equipment slot
 * and the grid inventory, where at least one end must be a Curios slot. move refuses the request
 * in a range of player and data states, turns each address into a CuriosSlotTransactions.Slot
 * through endpoint and gridSlot, and then passes the transfer to autoGrid, stagePlate or
 * CuriosSlotTransactions.move. The Slot adapters wrap GearInventoryData, the player's armor and
 * the GridInventory, so one transaction routine serves every kind of endpoint. After a successful
 * move, gear and plate mirrors are refreshed on the player.
 */
package com.pribetor.hdws.gear.curios;

import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.network.MoveCuriosItemPacket;
import com.pribetor.hdws.network.MoveGearItemPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class CuriosEquipmentManager {
    private CuriosEquipmentManager() {}

    /**
     * Returns the number of items moved, or 0 when refused. The guard refuses when Curios is
     * unavailable, both addresses name the same slot, neither end is a Curios slot, a pending
     * quick use, auto use or refit inspect is active, or the active weapon slot has a cooldown.
     */
    public static int move(ServerPlayer player, GearInventoryData data, MoveCuriosItemPacket packet) {
        MoveCuriosItemPacket.Address from = packet.from();
        MoveCuriosItemPacket.Address to = packet.to();
        if (!CuriosEquipmentBridge.available() || !player.m_6084_() || player.m_5833_() || player.f_36096_ != player.f_36095_
                || data.pendingQuickUseActive || data.pendingAutoUseActive || data.refitInspectActive || player.m_6117_()
                || data.slotCooldowns[data.activeWeaponSlot] > 0 || sameSlot(from, to)
                || (from.kind() != MoveCuriosItemPacket.Kind.CURIO && to.kind() != MoveCuriosItemPacket.Kind.CURIO)) {
            return 0;
        }

        // The source is resolved with rotation 0. matchesSource then requires the live stack to
        // still match the packet's expected stack, so a stale request does nothing.
        CuriosSlotTransactions.Slot source = endpoint(player, data, from, packet.expected(), 0, true);
        if (source == null || !matchesSource(from, source.get(), packet.expected())) return 0;

        ItemStack moved = source.get().m_41777_();
        int count;
        // A grid target of (-1, -1) asks for automatic placement
        if (to.kind() == MoveCuriosItemPacket.Kind.GRID && to.x() == -1
                && to.y() == -1) {
            count = autoGrid(data.getGrid(), source, moved);
        } else {
            // A target in a managed plate Curios slot is staged through PlateArmorBridge rather
            // than written directly. Every other target goes through the generic transaction.
            CuriosSlotTransactions.Slot target = endpoint(player, data, to, source.get(), packet.rotation(), false);
            int plate = to.kind() == MoveCuriosItemPacket.Kind.CURIO ? managedPlate(to.key()) : -1;
            count = plate >= 0 ? stagePlate(player, data, source, target, moved, plate)
                    : CuriosSlotTransactions.move(source, target, moved);
        }

        if (count > 0) {
            // Gear is not mirrored to the player while the active weapon slot is cooling down, but
            // the plate mirror is refreshed either way.
            if (data.slotCooldowns[data.activeWeaponSlot] <= 0) GearEvents.mirrorGearToPlayer(player, data);
            PlateArmorBridge.refreshMirror(player, data);
            player.m_150109_().m_6596_();
        }
        return count;
    }

    /**
     * Empty stacks or stacks with different counts never match. Curios addresses compare with
     * m_41656_ plus ItemIdentity.sameModel, while grid and equipment addresses use m_41728_.
     */
    public static boolean matchesSource(MoveCuriosItemPacket.Address address, ItemStack current, ItemStack expected) {
        if (current.m_41619_() || expected.m_41619_() || current.m_41613_() != expected.m_41613_()) return false;
        return address.kind() == MoveCuriosItemPacket.Kind.CURIO
                ? ItemStack.m_41656_(current, expected) && ItemIdentity.sameModel(current, expected)
                : ItemStack.m_41728_(current, expected);
    }

    /**
     * Addresses of different kinds are never the same slot. Within one kind, equipment compares
     * names, grid compares the top-left cell and Curios compares keys.
     */
    public static boolean sameSlot(MoveCuriosItemPacket.Address a, MoveCuriosItemPacket.Address b) {
        if (a.kind() != b.kind()) return false;
        return switch (a.kind()) {
            case EQUIPMENT -> a.name().equals(b.name());
            case GRID -> a.x() == b.x() && a.y() == b.y();
            case CURIO -> a.key().equals(b.key());
        };
    }

    /**
     * Only index 0 of a non-cosmetic key whose type is listed in PlateArmorBridge.PLATE_SLOT_TYPES
     * is managed. The result is that type's position in the list, so the second listed type gives
     * 1; any other key gives -1.
     */
    public static int managedPlate(CuriosEquipmentBridge.Key key) {
        if (key.index() != 0 || key.cosmetic()) return -1;
        for (int i = 0; i < PlateArmorBridge.PLATE_SLOT_TYPES.length; i++) if (key.type().equals(PlateArmorBridge.PLATE_SLOT_TYPES[i])) return i;
        return -1;
    }

    /**
     * Moves exactly one item from the source into plate staging instead of into the Curios slot
     * itself. The target must exist and be empty, staging for that plate must be idle, and both
     * the bridge and the target must accept the item. The source and target are read again just
     * before anything is written.
     */
    private static int stagePlate(ServerPlayer player, GearInventoryData data, CuriosSlotTransactions.Slot source,
                                  CuriosSlotTransactions.Slot target, ItemStack expected, int index) {
        if (target == null || !target.get().m_41619_() || PlateArmorBridge.isStagingActive(data, index)
                || !PlateArmorBridge.canAccept(player, index, expected) || !target.accepts(expected) || !source.canTake(1))
            return 0;
        if (!ItemStack.m_41728_(source.get(), expected) || !target.get().m_41619_()) return 0;
        // The source keeps the rest, so a stack of 5 leaves 4 behind and one is staged.
        ItemStack rest = source.get().m_41777_();
        rest.m_41774_(1);
        source.set(rest);
        PlateArmorBridge.beginStaging(data, index, expected.m_255036_(1));
        return 1;
    }

    /**
     * Places as much of the expected stack as fits anywhere in the grid. The placement is tried on
     * a clone built from grid.save(), so the real grid is untouched when the source refuses. The
     * count is the expected size minus what addItem hands back: 16 offered with 6 left over moves
     * 10.
     */
    public static int autoGrid(GridInventory grid, CuriosSlotTransactions.Slot source, ItemStack expected) {
        if (!ItemStack.m_41728_(source.get(), expected)) return 0;
        GridInventory clone = new GridInventory(grid.getWidth(), grid.getHeight());
        clone.load(grid.save());
        int count = expected.m_41613_() - clone.addItem(expected.m_41777_()).m_41613_();
        if (count <= 0 || !source.canTake(count) || !ItemStack.m_41728_(source.get(), expected)) return 0;
        // The remainder is taken from expected, which the check above has just matched against the
        // live source stack.
        ItemStack rest = expected.m_41777_();
        rest.m_41774_(count);
        source.set(rest);
        // The real grid's item list is replaced by the clone's only after the source has been
        // reduced.
        grid.getItems().clear();
        grid.getItems().addAll(clone.getItems());
        return count;
    }

    /**
     * Builds the Slot for one end of the move. A managed plate whose staging is active gives null.
     * A managed plate used as the source is wrapped so that accepts only allows empty stacks,
     * which blocks a swap and lets the item only leave. Grid addresses go to gridSlot, and any
     * other address is read as a GearSlot name.
     */
    private static CuriosSlotTransactions.Slot endpoint(ServerPlayer player, GearInventoryData data,
                                                        MoveCuriosItemPacket.Address address, ItemStack incoming, int rotation, boolean source) {
        if (address.kind() == MoveCuriosItemPacket.Kind.CURIO) {
            int plate = managedPlate(address.key());
            if (plate >= 0 && PlateArmorBridge.isStagingActive(data, plate)) return null;
            CuriosSlotTransactions.Slot curio = CuriosEquipmentBridge.slot(player, address.key());
            if (source && plate >= 0 && curio != null) {
                return new CuriosSlotTransactions.Slot() {
                    @Override public ItemStack get() { return curio.get(); }
                    @Override public boolean canTake(int count) { return curio.canTake(count); }
                    @Override public boolean accepts(ItemStack stack) { return stack.m_41619_(); }
                    @Override public int limit(ItemStack stack) { return curio.limit(stack); }
                    @Override public void set(ItemStack stack) { curio.set(stack); }
                };
            }
            return curio;
        }
        if (address.kind() == MoveCuriosItemPacket.Kind.GRID) {
            return gridSlot(data.getGrid(), address.x(), address.y(), incoming, rotation, source);
        }

        GearSlot slot;
        // An unknown name gives null instead of an exception, so a null source makes move return 0
        // and a null target is refused by the transaction or staging code.
        try { slot = GearSlot.valueOf(address.name()); } catch (IllegalArgumentException ex) { return null; }
        // Plate slots, and the weapon slot that matches the active weapon (1 for main, 2 for
        // secondary), cannot be used as endpoints here.
        if (slot == GearSlot.PLATE_1 || slot == GearSlot.PLATE_2) return null;
        if ((slot == GearSlot.MAIN_WEAPON && data.activeWeaponSlot == 1)
                || (slot == GearSlot.SECONDARY_WEAPON && data.activeWeaponSlot == 2)) return null;

        // Armor slots map to a vanilla EquipmentSlot. Other gear gets null, which switches the
        // take, accept and set rules below.
        EquipmentSlot armor = switch (slot) {
            case HELMET -> EquipmentSlot.HEAD;
            case CHESTPLATE -> EquipmentSlot.CHEST;
            case LEGGINGS -> EquipmentSlot.LEGS;
            case BOOTS -> EquipmentSlot.FEET;
            default -> null;
        };
        return new CuriosSlotTransactions.Slot() {
            @Override public ItemStack get() { return data.getSlot(slot); }
            // Armor may leave only under m_7500_ or when EnchantmentHelper.m_44920_ is false for
            // the stack in the slot. Non-armor gear can always be taken.
            @Override public boolean canTake(int count) {
                return armor == null || player.m_7500_()
                        || !EnchantmentHelper.m_44920_(get());
            }
            @Override public boolean accepts(ItemStack stack) {
                if (stack.m_41619_()) return true;
                // Armor must be an ArmorItem for the same EquipmentSlot. Other slots defer to
                // SlotRules.fitsWeaponSlot.
                return armor != null ? stack.m_41720_() instanceof ArmorItem item
                        && item.m_40402_() == armor : SlotRules.fitsWeaponSlot(slot, stack);
            }
            @Override public int limit(ItemStack stack) { return StackSizeManager.resolveInventory(stack); }
            // Writing unpins the slot and also writes armor to the player's matching
            // EquipmentSlot. A non-empty stack may trigger the weapon-equip handling.
            @Override public void set(ItemStack stack) {
                data.setSlot(slot, stack.m_41777_());
                data.setSlotPinned(slot, false);
                if (armor != null) player.m_8061_(armor, stack.m_41777_());
                if (!stack.m_41619_()) MoveGearItemPacket.triggerWeaponEquipIfNeeded(player, data, slot, stack);
            }
        };
    }

    /**
     * Turns a grid cell into a Slot, or null when the cell is out of bounds. As a source, the cell
     * must be the top-left corner of a stack, and that stack's rotation is kept. As a target, the
     * incoming footprint at the requested rotation may overlap at most one stack, which becomes
     * the one replaced; two or more overlaps give null.
     */
    public static CuriosSlotTransactions.Slot gridSlot(GridInventory grid, int x, int y, ItemStack incoming,
                                                       int rotation, boolean source) {
        if (x < 0 || y < 0 || x >= grid.getWidth() || y >= grid.getHeight()) return null;
        final GridStack original;
        final int baseRotation;
        if (source) {
            original = grid.getStackAt(x, y);
            if (original == null || original.getX() != x || original.getY() != y) return null;
            baseRotation = original.getRotation() & 3;
        } else {
            baseRotation = rotation & 3;
            GridStack footprint = new GridStack(incoming, x, y, baseRotation);
            List<GridStack> overlap = grid.getStacksInArea(x, y, footprint.getWidth(), footprint.getHeight(), null);
            original = overlap.size() <= 1 ? (overlap.isEmpty() ? null : overlap.get(0)) : null;
            if (overlap.size() > 1) return null;
        }

        return new CuriosSlotTransactions.Slot() {
            // accepts sets this to the rotation that fitted and set uses it, so accepts must run
            // before set for a new rotation to take effect.
            private int replacementRotation = baseRotation;
            @Override public ItemStack get() { return original == null ? ItemStack.f_41583_ : original.getStack(); }
            @Override public boolean canTake(int count) { return true; }
            @Override public boolean accepts(ItemStack stack) {
                if (stack.m_41619_()) return true;
                // A source slot may also try the item turned by one step
                for (int pass = 0; pass <= (source ? 1 : 0); pass++) {
                    // The XOR flips the low bit, so base rotation 2 is retried as 3, and 1 as 0.
                    int r = baseRotation ^ pass;
                    GridStack footprint = new GridStack(stack, x, y, r);
                    if (grid.canPlace(x, y, footprint.getWidth(), footprint.getHeight(), original)) {
                        replacementRotation = r; return true;
                    }
                }
                return false;
            }
            @Override public int limit(ItemStack stack) { return StackSizeManager.resolveInventory(stack); }
            @Override public void set(ItemStack stack) {
                // The old stack is removed before the new GridStack is added at the same corner.
                // Pinning carries over only when m_150942_ holds between the old and new stacks.
                if (original != null) grid.remove(original);
                if (!stack.m_41619_()) {
                    GridStack replacement = new GridStack(stack.m_41777_(), x, y, replacementRotation);
                    if (original != null && ItemStack.m_150942_(original.getStack(), stack)) replacement.setPinned(original.isPinned());
                    grid.add(replacement);
                }
            }
        };
    }
}
