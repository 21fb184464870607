/*
 * Carries one drag-and-drop request for the gear screen from client to server and applies it to
 * the sender's gear data. The constructors and the buffer constructor and encode pair fix the wire
 * order of nine fields. handle runs on the server work queue, reads the player's GearCapability
 * data and sends the move to split handling, auto-equip, a grid target, a plate target or an
 * equipment slot. Each path that reaches the gear data ends by raising moveRevision and sending
 * SyncGearPacket. Shared helpers read, write and remove the item at a Location, and keep the
 * player's vanilla armor slots in step with the four armor locations.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.EquipDelays;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.storage.StorageUpgradeItem;
import com.pribetor.hdws.util.LargeStackWorldHelper;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.network.NetworkEvent;

public class MoveGearItemPacket {
    /**
     * Places a drag can start or end. Only GRID uses the x and y coordinates; the rest are fixed
     * slots. toGearSlot maps GRID and AUTO_EQUIP to null, and handle treats AUTO_EQUIP specially
     * only as a target paired with a GRID source.
     */
    public enum Location {
        GRID, MAIN_WEAPON, SECONDARY_WEAPON, KNIFE, GRENADE, HELMET, CHESTPLATE, LEGGINGS, BOOTS,
        PLATE_1, PLATE_2, AUTO_EQUIP
    }

    /**
     * Source of the drag; fromX and fromY are grid cells and matter only when this is GRID.
     */
    private final Location fromLoc;
    private final int fromX, fromY;
    private final Location toLoc;
    private final int toX, toY;
    /**
     * Requested orientation of the dropped item; every size calculation uses only its parity, so
     * an odd value swaps width and height.
     */
    private final int rotated;
    /**
     * Selects the partial-stack path in handleSplitDrag; amount is read only on that path.
     */
    private final boolean split;
    private final int amount;

    /**
     * Whole-stack move: split is false and amount is 0.
     */
    public MoveGearItemPacket(Location fromLoc, int fromX, int fromY, Location toLoc, int toX, int toY, int rotated) {
        this(fromLoc, fromX, fromY, toLoc, toX, toY, rotated, false);
    }

    public MoveGearItemPacket(Location fromLoc, int fromX, int fromY, Location toLoc, int toX, int toY, int rotated, boolean split) {
        this(fromLoc, fromX, fromY, toLoc, toX, toY, rotated, split, 0);
    }

    /**
     * Full form used for split drags, where amount is the number of items to move.
     */
    public MoveGearItemPacket(Location fromLoc, int fromX, int fromY, Location toLoc, int toX, int toY, int rotated, boolean split, int amount) {
        this.fromLoc = fromLoc;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toLoc = toLoc;
        this.toX = toX;
        this.toY = toY;
        this.rotated = rotated;
        this.split = split;
        this.amount = amount;
    }

    /**
     * Reads fields in exactly the order encode writes them; reordering either side shifts every
     * later field. amount is read with m_130242_, not readInt, matching the m_130130_ write in
     * encode.
     */
    public MoveGearItemPacket(net.minecraft.network.FriendlyByteBuf buf) {
        this.fromLoc = buf.m_130066_(Location.class);
        this.fromX = buf.readInt();
        this.fromY = buf.readInt();
        this.toLoc = buf.m_130066_(Location.class);
        this.toX = buf.readInt();
        this.toY = buf.readInt();
        this.rotated = buf.readInt();
        this.split = buf.readBoolean();
        this.amount = buf.m_130242_();
    }

    /**
     * Write order must mirror the buffer constructor field for field.
     */
    public void encode(net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130068_(fromLoc);
        buf.writeInt(fromX);
        buf.writeInt(fromY);
        buf.m_130068_(toLoc);
        buf.writeInt(toX);
        buf.writeInt(toY);
        buf.writeInt(rotated);
        buf.writeBoolean(split);
        buf.m_130130_(amount);
    }

    /**
     * Work is queued instead of run inline, so all gear edits happen inside the enqueued task;
     * setPacketHandled at the end runs right away, before that task.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // No sender means nothing to apply, so no sync is sent either.
            if (player == null) return;

            player.getCapability(GearCapability.GEAR).ifPresent(data -> {

                // Split drags skip the whole-stack handlers entirely and always resync, even when
                // nothing moved.
                if (split) {
                    int moved = handleSplitDrag(player, data);
                    // A failed split from the grid tells the client which cell was refused; -1
                    // fills the container index, which this packet does not use.
                    if (moved == 0 && fromLoc == Location.GRID) {
                        BlockedTransferPacket.send(player, BlockedTransferPacket.Source.GRID, -1, fromX, fromY);
                    }
                    // Mirroring waits while the active weapon slot still has cooldown, so an equip
                    // delay set by triggerWeaponEquipIfNeeded postpones it.
                    if (data.slotCooldowns[data.activeWeaponSlot] <= 0) GearEvents.mirrorGearToPlayer(player, data);
                    // Raising moveRevision before SyncGearPacket lets the client tell this state
                    // apart from the one it predicted.
                    data.moveRevision++; SyncGearPacket.sendTo(player); return;
                }

                // Handle Auto-Equip from Grid
                if (toLoc == Location.AUTO_EQUIP && fromLoc == Location.GRID) {
                    handleAutoEquip(player, data, fromX, fromY);
                    PlateArmorBridge.refreshMirror(player, data);
                    data.moveRevision++; SyncGearPacket.sendTo(player); return;
                }

                // movingStack is taken once here and handed to the grid and equipment handlers;
                // the plate handler reads its own.
                ItemStack movingStack = getItemFromLocation(player, data, fromLoc, fromX, fromY).m_41777_();
                // An empty source still triggers a sync so the client's drag view is reset to the
                // server state.
                if (movingStack.m_41619_()) { data.moveRevision++; SyncGearPacket.sendTo(player); return; }

                // Plate targets are checked before the general equipment branch, since
                // handleEquipmentTarget has no plate rules.
                if (toLoc == Location.GRID) handleGridTarget(player, data, movingStack);
                else if (toLoc == Location.PLATE_1 || toLoc == Location.PLATE_2) handlePlateTarget(player, data, fromLoc, fromX, fromY, toLoc, rotated);
                else handleEquipmentTarget(player, data, movingStack);

                // Same cooldown gate as the split path, then the plate mirror is refreshed, since
                // any branch may have changed plates.
                if (data.slotCooldowns[data.activeWeaponSlot] <= 0) GearEvents.mirrorGearToPlayer(player, data);
                PlateArmorBridge.refreshMirror(player, data);
                data.moveRevision++; SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Shared acceptance test for gear slots. Empty stacks, anything isDefinitePlate reports and
     * storage upgrades are refused first. Armor slots need an ArmorItem whose m_40402_ matches,
     * and the four weapon slots defer to SlotRules. PLATE_1 and PLATE_2 fall to default and always
     * return false.
     */
    private boolean slotAccepts(ServerPlayer player, GearSlot slot, ItemStack stack) {
        if (stack.m_41619_() || isDefinitePlate(player, stack)) return false;
        if (stack.m_41720_() instanceof StorageUpgradeItem) return false;

        switch (slot) {
            case HELMET: return isArmorFor(stack, EquipmentSlot.HEAD);
            case CHESTPLATE: return isArmorFor(stack, EquipmentSlot.CHEST);
            case LEGGINGS: return isArmorFor(stack, EquipmentSlot.LEGS);
            case BOOTS: return isArmorFor(stack, EquipmentSlot.FEET);
            case MAIN_WEAPON:
            case SECONDARY_WEAPON:
            case KNIFE:
            case GRENADE:
                return SlotRules.fitsWeaponSlot(slot, stack);
            default:
                return false;
        }
    }

    /**
     * Moves amount items from the source to the target and returns how many moved, 0 meaning
     * refused. It refuses while quick-use or refit inspect is active, for any plate or AUTO_EQUIP
     * end, and for a split out of the currently active weapon slot (1 is main, 2 is secondary, as
     * in getWeaponSlotNumber).
     */
    private int handleSplitDrag(ServerPlayer player, GearInventoryData data) {
        if (data.pendingQuickUseActive || data.refitInspectActive || isPlateLocation(fromLoc) || isPlateLocation(toLoc) || fromLoc == Location.AUTO_EQUIP || toLoc == Location.AUTO_EQUIP) return 0;
        if ((fromLoc == Location.MAIN_WEAPON && data.activeWeaponSlot == 1) || (fromLoc == Location.SECONDARY_WEAPON && data.activeWeaponSlot == 2)) return 0;
        ItemStack source = getItemFromLocation(player, data, fromLoc, fromX, fromY);
        // amount must pass StackSizeManager against the limit it resolves for the source stack;
        // this check comes before anything is taken out.
        if (!StackSizeManager.validSelectedAmount(source, amount, StackSizeManager.resolveInventory(source))) return 0;
        // The source GridStack is looked up before m_255036_ runs, so it can be removed later if
        // the source ends up with nothing left.
        GridStack sourceGrid = fromLoc == Location.GRID ? data.getGrid().getStackAt(fromX, fromY) : null;
        ItemStack part = source.m_255036_(amount);
        int moved;
        if (toLoc == Location.GRID) {
            // This GridStack is never added to the grid; it only supplies the rotated width and
            // height of the drop area.
            GridStack footprint = new GridStack(part, toX, toY, rotated);
            // Refuses a split whose drop area covers the source stack itself, which would
            // otherwise merge the part back into its own origin.
            if (sourceGrid != null && data.getGrid().getStacksInArea(toX, toY, footprint.getWidth(), footprint.getHeight(), null).contains(sourceGrid)) return 0;
            // insertAt decides how many of the part fit at the cell, and that count becomes moved.
            moved = data.getGrid().insertAt(part, toX, toY, rotated, true);
        } else {
            // A split onto the same slot would change nothing, so it is refused.
            if (toLoc == fromLoc) return 0;
            GearSlot slot = toGearSlot(toLoc); if (slot == null || !slotAccepts(player, slot, part)) return 0;
            // Empty target slot: the part goes in unpinned and all of amount counts as moved.
            // Otherwise ItemStack.m_150942_ must match and the target must have room; with
            // resolveInventory(target) at 30 and m_41613_ at 25, an amount of 5 passes and 6
            // returns 0.
            ItemStack target = data.getSlot(slot); if (target.m_41619_()) { data.setSlot(slot, part); data.setSlotPinned(slot, false); moved = amount; }
            else if (ItemStack.m_150942_(source, target) && amount <= StackSizeManager.resolveInventory(target) - target.m_41613_()) { moved = amount; target.m_41769_(moved); } else return 0;
            // Filling a weapon slot starts its equip delay and makes it active.
            if (moved > 0) triggerWeaponEquipIfNeeded(player, data, slot, data.getSlot(slot));
        }
        // The source is reduced only by what actually moved, which on the grid path may be less
        // than amount.
        source.m_41774_(moved);
        // A source left with nothing is removed: the grid entry by object, a slot by location, and
        // the slot also loses its pin.
        if (source.m_41619_()) {
            if (sourceGrid != null) data.getGrid().remove(sourceGrid); else {
                removeItemFromLocation(player, data, fromLoc, fromX, fromY); GearSlot slot = toGearSlot(fromLoc); if (slot != null) data.setSlotPinned(slot, false);
            }
        }
        // Vanilla armor slots are rewritten for both ends so a worn armor piece matches what the
        // gear data now holds.
        if (moved > 0) {
            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, source);
            if (isArmorLocation(toLoc)) updateVanillaArmorSlot(player, toLoc, data.getSlot(toGearSlot(toLoc)));
        }
        return moved;
    }

    /**
     * Pattern match also binds the armor so its m_40402_ can be compared in the same expression.
     */
    private boolean isArmorFor(ItemStack stack, EquipmentSlot equipSlot) {
        return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == equipSlot;
    }
    
    /**
     * Drops a whole stack onto the grid. A free area moves it outright. Otherwise, when exactly
     * one stack blocks, it merges into that stack, swaps two grid items, or swaps a gear-slot item
     * with the grid item; a plate source only merges or moves.
     */
    private void handleGridTarget(ServerPlayer player, GearInventoryData data, ItemStack movingStack) {
        boolean fromPlate = isPlateLocation(fromLoc);
        GridItemProperties.Size size = GridItemProperties.get(movingStack);
        // Odd rotations swap the footprint: a 2x3 item with rotated 1 needs 3 wide by 2 high, with
        // rotated 2 it stays 2x3.
        boolean isRot = rotated % 2 != 0;
        int w = isRot ? size.height() : size.width();
        int h = isRot ? size.width() : size.height();
        
        // For a grid source the same GridStack object is later repositioned and re-added rather
        // than replaced, which keeps its pinned flag.
        GridStack sourceGridStack = (fromLoc == Location.GRID) ? data.getGrid().getStackAt(fromX, fromY) : null;
        
        if (data.getGrid().canPlace(toX, toY, w, h, sourceGridStack)) {
            // The source is cleared before the new entry is added, so the grid never holds the
            // item twice.
            removeItemFromLocation(player, data, fromLoc, fromX, fromY);
            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
            
            if (sourceGridStack != null) {
                sourceGridStack.setX(toX); 
                sourceGridStack.setY(toY); 
                sourceGridStack.setRotation(rotated); 
                sourceGridStack.setStack(movingStack);
                // removeItemFromLocation has just taken the entry out; the contains check keeps it
                // from being added twice.
                if (!data.getGrid().getItems().contains(sourceGridStack)) {
                    data.getGrid().getItems().add(sourceGridStack);
                }
            } else {
                // Items from a gear slot carry the slot's pin onto the new grid entry and the slot
                // is unpinned; items from a plate location arrive unpinned.
                GridStack placed = new GridStack(movingStack, toX, toY, rotated);
                if (fromLoc != Location.GRID && !fromPlate) {
                    GearSlot srcSlot = toGearSlot(fromLoc);
                    if (srcSlot != null) {
                        placed.setPinned(data.isSlotPinned(srcSlot));
                        data.setSlotPinned(srcSlot, false);
                    }
                }
                data.getGrid().getItems().add(placed);
            }
        } else {
            // Lists the stacks blocking the drop area, leaving out the source's own entry.
            List<GridStack> overlapping = data.getGrid().getStacksInArea(toX, toY, w, h, sourceGridStack);
            // With two or more blockers, or none, nothing changes and the client is simply
            // resynced.
            if (overlapping.size() == 1) {
                GridStack targetGridStack = overlapping.get(0);
                
                // STACKING AND SWAPPING LOGIC
                if (isSameItem(targetGridStack.getStack(), movingStack) && targetGridStack.getStack().m_41613_() < targetGridStack.getStack().m_41741_()) {
                    // Merge: transfer is the smaller of the moving count and the free space. With
                    // m_41741_ at 64 and m_41613_ at 60, space is 4; a moving m_41613_ of 10 gives
                    // transfer 4 and leaves 6 at the source.
                    ItemStack targetStack = targetGridStack.getStack();
                    int maxStack = targetStack.m_41741_();
                    int space = maxStack - targetStack.m_41613_();
                    if (space > 0) {
                        int transfer = Math.min(movingStack.m_41613_(), space);
                        // A plate source is merged only if the whole stack fits, so a plate slot
                        // is never left holding a remainder.
                        if (fromPlate && transfer < movingStack.m_41613_()) return;
                        targetStack.m_41769_(transfer); 
                        movingStack.m_41774_(transfer);
                        
                        // A fully merged source is removed; a slot source also loses its pin and
                        // its vanilla armor slot is cleared.
                        if (movingStack.m_41619_()) {
                            removeItemFromLocation(player, data, fromLoc, fromX, fromY);
                            if (fromLoc != Location.GRID && !fromPlate) {
                                GearSlot srcSlot = toGearSlot(fromLoc);
                                if (srcSlot != null) data.setSlotPinned(srcSlot, false);
                            }
                            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
                        } else {
                            // A partial merge writes the remainder back: a grid source by count,
                            // any other source through setItemAtLocation.
                            if (sourceGridStack != null) {
                                sourceGridStack.getStack().m_41764_(movingStack.m_41613_());
                            } else {
                                setItemAtLocation(player, data, fromLoc, fromX, fromY, movingStack);
                            }
                        }
                    }
                } 
                else if (fromLoc == Location.GRID && sourceGridStack != null) {
                    // Grid-to-grid swap. Both entries leave the list first so canPlace tests each
                    // new spot against the rest of the grid only. The displaced item goes to the
                    // source's old cell, keeping the source's old rotation.
                    int sourceX = sourceGridStack.getX();
                    int sourceY = sourceGridStack.getY();
                    int tRot = sourceGridStack.getRotation();
                    data.getGrid().getItems().remove(sourceGridStack); 
                    data.getGrid().getItems().remove(targetGridStack);
                    
                    GridItemProperties.Size targetSize = GridItemProperties.get(targetGridStack.getStack());
                    int tw0 = targetSize.width();
                    int th0 = targetSize.height();
                    int tw = tRot % 2 != 0 ? th0 : tw0;
                    int th = tRot % 2 != 0 ? tw0 : th0;
                    
                    boolean movingOk = data.getGrid().canPlace(toX, toY, w, h, null);
                    // Neither item is in the grid during these checks, so rectsOverlap stops the
                    // two new footprints from landing on each other.
                    boolean targetOk = data.getGrid().canPlace(sourceX, sourceY, tw, th, null) && !GridInventory.rectsOverlap(toX, toY, w, h, sourceX, sourceY, tw, th);
                    
                    // If the target does not fit back at the source position, try it rotated
                    if (!targetOk && tw != th) {
                        // Only non-square items can gain anything from turning; rotation is
                        // flipped between 0 and 1.
                        tRot = tRot % 2 == 0 ? 1 : 0;
                        tw = tRot % 2 != 0 ? th0 : tw0;
                        th = tRot % 2 != 0 ? tw0 : th0;
                        targetOk = data.getGrid().canPlace(sourceX, sourceY, tw, th, null) && !GridInventory.rectsOverlap(toX, toY, w, h, sourceX, sourceY, tw, th);
                    }
                    
                    // Both fit: fresh entries are added and each item keeps its own pin.
                    if (movingOk && targetOk) {
                        GridStack moved = new GridStack(movingStack, toX, toY, rotated); 
                        moved.setPinned(sourceGridStack.isPinned());
                        data.getGrid().getItems().add(moved);
                        
                        GridStack returned = new GridStack(targetGridStack.getStack(), sourceX, sourceY, tRot); 
                        returned.setPinned(targetGridStack.isPinned());
                        data.getGrid().getItems().add(returned);
                    } else {
                        // Either failed: the original entries go back unchanged, so nothing moves.
                        data.getGrid().getItems().add(sourceGridStack); 
                        data.getGrid().getItems().add(targetGridStack);
                    }
                }
                else if (fromLoc != Location.GRID && !isPlateLocation(fromLoc)) {
                    // Slot-to-grid swap: it only happens if the grid item is accepted by the slot
                    // the dragged item came from.
                    GearSlot srcSlot = toGearSlot(fromLoc);
                    if (srcSlot != null && slotAccepts(player, srcSlot, targetGridStack.getStack())) {
                        ItemStack targetStack = targetGridStack.getStack().m_41777_();
                        boolean targetPin = targetGridStack.isPinned();
                        // The grid item is taken out first so the dragged item may claim its
                        // cells.
                        data.getGrid().getItems().remove(targetGridStack);
                        if (data.getGrid().canPlace(toX, toY, w, h, null)) {
                            boolean dragPin = data.isSlotPinned(srcSlot);
                            removeItemFromLocation(player, data, fromLoc, fromX, fromY);
                            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
                            
                            GridStack placed = new GridStack(movingStack, toX, toY, rotated); 
                            placed.setPinned(dragPin); 
                            data.getGrid().getItems().add(placed);
                            // The former grid item takes the slot along with its own pin, while
                            // the dragged item carries the slot's pin into the grid.
                            data.setSlot(srcSlot, targetStack); 
                            data.setSlotPinned(srcSlot, targetPin);
                            
                            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, targetStack);
                            // A weapon arriving in the slot starts its equip delay.
                            triggerWeaponEquipIfNeeded(player, data, srcSlot, targetStack);
                        } else {
                            // No room even with the blocker gone: the blocker is restored and
                            // nothing changes.
                            data.getGrid().getItems().add(targetGridStack);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves an item into plate index 0 or 1 by staging it. Staging for the target is cancelled,
     * or, if nothing was staged, the current plate is taken with extractPlate; the result is the
     * displaced stack. The source is cleared, the new plate is staged and the client notified, and
     * the displaced plate then goes back toward the source.
     */
    private void handlePlateTarget(ServerPlayer player, GearInventoryData data, Location fromLoc, int fromX, int fromY, Location toLoc, int rotated) {
        if (fromLoc == toLoc) return;
        int idx = (toLoc == Location.PLATE_1) ? 0 : 1;
        ItemStack movingStack = getItemFromLocation(player, data, fromLoc, fromX, fromY).m_41777_();
        if (movingStack.m_41619_()) return;

        // Only items isDefinitePlate reports, which PlateArmorBridge.canAccept also allows at this
        // index, go any further.
        if (!isDefinitePlate(player, movingStack)) return;
        if (!PlateArmorBridge.canAccept(player, idx, movingStack)) return;

        GridStack sourceGs = (fromLoc == Location.GRID) ? data.getGrid().getStackAt(fromX, fromY) : null;
        // The source pin is read before the source entry is removed.
        boolean sourcePinned = sourceGs != null && sourceGs.isPinned();
        ItemStack displaced = PlateArmorBridge.cancelStaging(data, idx);
        
        if (!displaced.m_41619_()) {
            // A cancelled staging is reported to the client with false and 0.
            AutoUsePacket.sendTo(player, false, 0);
        } else {
            displaced = PlateArmorBridge.extractPlate(player, idx);
        }

        removeItemFromLocation(player, data, fromLoc, fromX, fromY);
        if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
        // A gear-slot source loses its pin; plate and grid sources have no slot pin to clear.
        if (fromLoc != Location.GRID && !isPlateLocation(fromLoc)) {
            GearSlot src = toGearSlot(fromLoc);
            if (src != null) data.setSlotPinned(src, false);
        }
        PlateArmorBridge.beginStaging(data, idx, movingStack);
        // The client gets the plate cooldown for this index with the staging notice.
        AutoUsePacket.sendTo(player, true, data.plateCooldowns[idx]);

        if (!displaced.m_41619_()) {
            // A plate-to-plate swap stages the displaced plate in the index it came from.
            if (isPlateLocation(fromLoc)) { 
                int srcIdx = (fromLoc == Location.PLATE_1) ? 0 : 1; 
                PlateArmorBridge.beginStaging(data, srcIdx, displaced); 
                AutoUsePacket.sendTo(player, true, data.plateCooldowns[srcIdx]);
            }
            else if (fromLoc == Location.GRID) { if (!placeGridItem(data, displaced, fromX, fromY, rotated, sourcePinned)) fitOrDrop(data, player, displaced); }
            else { GearSlot src = toGearSlot(fromLoc); if (src != null && data.getSlot(src).m_41619_()) data.setSlot(src, displaced); else fitOrDrop(data, player, displaced); }
        }
    }

    /**
     * Places a whole stack into an armor or weapon slot. It validates the item for that slot,
     * records the pins and the displaced item, moves the item in, and then returns the displaced
     * item to the source: a grid cell, another grid spot, the world, or the source slot.
     */
    private void handleEquipmentTarget(ServerPlayer player, GearInventoryData data, ItemStack movingStack) {
        GearSlot targetGearSlot = toGearSlot(toLoc);
        // toGearSlot yields null for AUTO_EQUIP, so such a target does nothing here.
        if (targetGearSlot == null) return;
        
        // Dropping an equipment slot onto itself does nothing
        if (fromLoc == toLoc && fromLoc != Location.GRID) return;
        
        if (movingStack.m_41720_() instanceof StorageUpgradeItem) return;

        // Armor targets need an ArmorItem for the matching vanilla slot that is not a plate.
        // Weapon targets must pass SlotRules, and main, secondary and knife also refuse plates.
        boolean isValid = true;
        if (toLoc == Location.HELMET || toLoc == Location.CHESTPLATE || toLoc == Location.LEGGINGS || toLoc == Location.BOOTS) {
            if (!(movingStack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != getVanillaEquipmentSlot(toLoc)) isValid = false;
            if (isValid && isDefinitePlate(player, movingStack)) isValid = false;
        }
        if (toLoc == Location.MAIN_WEAPON || toLoc == Location.SECONDARY_WEAPON || toLoc == Location.KNIFE || toLoc == Location.GRENADE) {
            if (!SlotRules.fitsWeaponSlot(targetGearSlot, movingStack)) isValid = false;
        }
        if (isValid && (toLoc == Location.MAIN_WEAPON || toLoc == Location.SECONDARY_WEAPON || toLoc == Location.KNIFE)) {
            if (isDefinitePlate(player, movingStack)) isValid = false;
        }
        if (!isValid) return;

        // State is captured before removal, since removing the source would lose its rotation and
        // pin.
        ItemStack targetStack = data.getSlot(targetGearSlot).m_41777_();
        GridStack sourceGridStackForReturn = (fromLoc == Location.GRID) ? data.getGrid().getStackAt(fromX, fromY) : null;
        int sourceRotationForReturn = (sourceGridStackForReturn != null) ? sourceGridStackForReturn.getRotation() : 0;
        boolean sourcePinned = sourceGridStackForReturn != null && sourceGridStackForReturn.isPinned();
        // sourceGearSlot is set only for non-grid sources; the swap-back branch at the end relies
        // on it.
        GearSlot sourceGearSlot = (sourceGridStackForReturn == null) ? toGearSlot(fromLoc) : null;
        boolean sourceSlotPinned = sourceGearSlot != null && data.isSlotPinned(sourceGearSlot);
        boolean targetSlotWasPinned = data.isSlotPinned(targetGearSlot);
        // A slot-to-slot swap needs the displaced item to fit the source slot too (a rifle never goes to SECONDARY).
        if (sourceGearSlot != null && !targetStack.m_41619_() && !slotAccepts(player, sourceGearSlot, targetStack)) return;

        // Source is cleared before the target slot is written, so a source that is also read at
        // the target location never sees the new item.
        removeItemFromLocation(player, data, fromLoc, fromX, fromY);
        if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
        
        data.setSlot(targetGearSlot, movingStack);
        // The new occupant is pinned if the grid entry or source slot it came from was pinned.
        data.setSlotPinned(targetGearSlot, sourcePinned || sourceSlotPinned); 
        
        if (isArmorLocation(toLoc)) updateVanillaArmorSlot(player, toLoc, movingStack);
        triggerWeaponEquipIfNeeded(player, data, targetGearSlot, movingStack);

        if (!targetStack.m_41619_()) {
            if (fromLoc == Location.GRID) {
                // The displaced item first tries the source cell at the source's rotation; a 1x3
                // item at rotation 0 needs 1 wide by 3 high there.
                GridItemProperties.Size targetSize = GridItemProperties.get(targetStack);
                boolean retRot = sourceRotationForReturn % 2 != 0;
                int tw = retRot ? targetSize.height() : targetSize.width();
                int th = retRot ? targetSize.width() : targetSize.height();
                
                if (data.getGrid().canPlace(fromX, fromY, tw, th, null)) {
                    GridStack returned = new GridStack(targetStack, fromX, fromY, sourceRotationForReturn);
                    returned.setPinned(targetSlotWasPinned);
                    data.getGrid().getItems().add(returned);
                } else {
                    boolean placed = false;
                    // Non-square items then try the other orientation at the same cell, recorded
                    // as (rotation + 1) % 4, so rotation 3 becomes 0.
                    if (targetSize.width() != targetSize.height() && data.getGrid().canPlace(fromX, fromY, th, tw, null)) {
                        int altRot = (sourceRotationForReturn + 1) % 4; 
                        GridStack alt = new GridStack(targetStack, fromX, fromY, altRot);
                        alt.setPinned(targetSlotWasPinned);
                        data.getGrid().getItems().add(alt);
                        placed = true;
                    }
                    
                    if (!placed) {
                        outerLoop:
                        for (int cy = 0; cy <= data.getGrid().getHeight() - targetSize.height(); cy++) {
                            for (int cx = 0; cx <= data.getGrid().getWidth() - targetSize.width(); cx++) {
                                if (data.getGrid().canPlace(cx, cy, targetSize.width(), targetSize.height(), null)) {
                                    GridStack anywhere = new GridStack(targetStack, cx, cy, 0);
                                    anywhere.setPinned(targetSlotWasPinned);
                                    data.getGrid().getItems().add(anywhere);
                                    placed = true;
                                    break outerLoop;
                                }
                            }
                        }
                    }
                    
                    // ONLY drop if grid has no room for it
                    if (!placed) {
                        // Dropped in the world only after all three grid placements failed.
                        LargeStackWorldHelper.dropSafely(player, targetStack, false);
                    }
                }
            } else {
                // Slot-to-slot swap: the displaced item, already checked with slotAccepts above,
                // takes the source slot with its own pin.
                data.setSlot(sourceGearSlot, targetStack);
                data.setSlotPinned(sourceGearSlot, targetSlotWasPinned);
                if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, targetStack);
            }
        }
    }

    /**
     * Equips the grid item at gx, gy with one action. Plates go to the first plate slot
     * PlateArmorBridge says can start. Other items get a target slot by type, in this order:
     * armor, grenade, knife, pistol, any other weapon-like item. An item that passes several tests
     * takes the first.
     */
    private void handleAutoEquip(ServerPlayer player, GearInventoryData data, int gx, int gy) {
        GridStack gs = data.getGrid().getStackAt(gx, gy);
        if (gs == null) return;
        
        ItemStack stack = gs.getStack().m_41777_();
        if (isDefinitePlate(player, stack)) {
            int free = PlateArmorBridge.firstStartablePlateSlot(player, data, stack);
            // -1 means no plate slot can start, so the item stays in the grid.
            if (free == -1) return;
            data.getGrid().getItems().remove(gs); 
            PlateArmorBridge.beginStaging(data, free, stack); 
            AutoUsePacket.sendTo(player, true, data.plateCooldowns[free]);
            return;
        }
        
        GearSlot targetSlot = null;
        if (stack.m_41720_() instanceof ArmorItem armor) {
            targetSlot = switch (armor.m_40402_()) { case HEAD -> GearSlot.HELMET; case CHEST -> GearSlot.CHESTPLATE; case LEGS -> GearSlot.LEGGINGS; case FEET -> GearSlot.BOOTS; default -> null; };
        } else if (isGrenadeLike(stack)) {
            targetSlot = GearSlot.GRENADE;
        } else if (SlotRules.isKnife(stack)) {
            targetSlot = GearSlot.KNIFE;
        } else if (SlotRules.isPistol(stack)) {
            targetSlot = GearSlot.SECONDARY_WEAPON;
        } else if (isWeaponLike(stack)) {
            // Any other weapon-like item goes to the main weapon slot
            targetSlot = GearSlot.MAIN_WEAPON;
        }
        
        // The chosen slot must still pass slotAccepts; an item that matches no test has no target
        // and stays put.
        if (targetSlot != null && slotAccepts(player, targetSlot, stack)) {
            ItemStack oldStack = data.getSlot(targetSlot).m_41777_();
            boolean oldPinned = data.isSlotPinned(targetSlot);
            boolean newPinned = gs.isPinned();
            
            // Empty slot: the item moves in with its grid pin.
            if (oldStack.m_41619_()) { 
                data.getGrid().getItems().remove(gs); 
                data.setSlot(targetSlot, stack); 
                data.setSlotPinned(targetSlot, newPinned); 
            } else {
                // Occupied slot: the grid entry is removed first so the old item can reuse those
                // cells, trying the same cell unrotated, then rotated, then anywhere.
                data.getGrid().getItems().remove(gs);
                boolean placed = placeGridItem(data, oldStack, gx, gy, 0, oldPinned);
                
                // Try rotated if it doesn't fit at the original position
                if (!placed) {
                    placed = placeGridItem(data, oldStack, gx, gy, 1, oldPinned);
                }
                
                // Otherwise place it anywhere in the grid
                if (!placed) {
                    placed = fitIntoGridAnywhere(data, oldStack, oldPinned);
                }
                
                // No room for the old item: the grid entry is restored and the slot is left as it
                // was.
                if (!placed) { 
                    data.getGrid().getItems().add(gs); 
                    return; 
                }
                
                data.setSlot(targetSlot, stack); 
                data.setSlotPinned(targetSlot, newPinned);
            }
            
            // toLocation is called only for armor slots, where it never returns null.
            if (isArmorGearSlot(targetSlot)) updateVanillaArmorSlot(player, toLocation(targetSlot), stack);
            triggerWeaponEquipIfNeeded(player, data, targetSlot, stack);
        }
    }

    /**
     * Separates the four armor slots, the only ones with a vanilla equipment counterpart.
     */
    private static boolean isArmorGearSlot(GearSlot slot) {
        return slot == GearSlot.HELMET || slot == GearSlot.CHESTPLATE || slot == GearSlot.LEGGINGS || slot == GearSlot.BOOTS;
    }

    /**
     * Maps only armor slots back to a Location; every other slot gives null.
     */
    private Location toLocation(GearSlot slot) {
        return switch (slot) { case HELMET -> Location.HELMET; case CHESTPLATE -> Location.CHESTPLATE; case LEGGINGS -> Location.LEGGINGS; case BOOTS -> Location.BOOTS; default -> null; };
    }

    /**
     * Scans row by row for the first cell where the item fits at rotation 0, then, for non-square
     * items, scans again with width and height swapped at rotation 1. Returns false, adding
     * nothing, when neither scan finds room.
     */
    private boolean fitIntoGridAnywhere(GearInventoryData data, ItemStack stack, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int w = size.width();
        int h = size.height();
        GridInventory grid = data.getGrid();
        
        for (int cy = 0; cy <= grid.getHeight() - h; cy++) {
            for (int cx = 0; cx <= grid.getWidth() - w; cx++) {
                if (grid.canPlace(cx, cy, w, h, null)) {
                    GridStack placed = new GridStack(stack, cx, cy, 0);
                    placed.setPinned(pinned);
                    grid.getItems().add(placed);
                    return true;
                }
            }
        }
        
        // Try rotated if native placement fails
        if (w != h) {
            for (int cy = 0; cy <= grid.getHeight() - w; cy++) {
                for (int cx = 0; cx <= grid.getWidth() - h; cx++) {
                    if (grid.canPlace(cx, cy, h, w, null)) {
                        GridStack placed = new GridStack(stack, cx, cy, 1);
                        placed.setPinned(pinned);
                        grid.getItems().add(placed);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Three tests in order: any plate slot type in PLATE_SLOT_TYPES accepts the stack; otherwise
     * any ArmorItem is not a plate; otherwise the registry path, lowercased with Locale.ROOT, must
     * contain "plate". An empty stack is never a plate.
     */
    private boolean isDefinitePlate(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        
        for (String type : PlateArmorBridge.PLATE_SLOT_TYPES) {
            if (PlateArmorBridge.slotAccepts(player, type, stack)) {
                return true;
            }
        }
        
        if (stack.m_41720_() instanceof ArmorItem) {
            return false;
        }
        
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && id.m_135815_().toLowerCase(java.util.Locale.ROOT).contains("plate");
    }

    /**
     * True only for PLATE_1 and PLATE_2; plate locations have no grid coordinates or slot pin.
     */
    private static boolean isPlateLocation(Location loc) { return loc == Location.PLATE_1 || loc == Location.PLATE_2; }
    /**
     * Tries one exact cell and rotation, with odd rot swapping the footprint, and adds a
     * pinned-as-given entry only if it fits.
     */
    private boolean placeGridItem(GearInventoryData data, ItemStack stack, int x, int y, int rot, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        boolean r = rot % 2 != 0; int w = r ? size.height() : size.width(); int h = r ? size.width() : size.height();
        if (!data.getGrid().canPlace(x, y, w, h, null)) return false;
        GridStack gs = new GridStack(stack, x, y, rot); gs.setPinned(pinned); data.getGrid().getItems().add(gs); return true;
    }
    /**
     * Tries every cell unrotated, then every cell with width and height swapped at rotation 1, and
     * drops the stack through LargeStackWorldHelper only if neither pass fits. Entries added here
     * get no pin setting.
     */
    private void fitOrDrop(GearInventoryData data, ServerPlayer player, ItemStack stack) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        for (int r = 0; r < 2; r++) {
            int w = r == 0 ? size.width() : size.height(); int h = r == 0 ? size.height() : size.width();
            for (int cy = 0; cy <= data.getGrid().getHeight() - h; cy++) {
                for (int cx = 0; cx <= data.getGrid().getWidth() - w; cx++) {
                    if (data.getGrid().canPlace(cx, cy, w, h, null)) { data.getGrid().getItems().add(new GridStack(stack, cx, cy, r)); return; }
                }
            }
        }
        LargeStackWorldHelper.dropSafely(player, stack, false);
    }
    /**
     * Same four armor locations that getVanillaEquipmentSlot maps to vanilla slots.
     */
    private boolean isArmorLocation(Location loc) { return loc == Location.HELMET || loc == Location.CHESTPLATE || loc == Location.LEGGINGS || loc == Location.BOOTS; }
    private EquipmentSlot getVanillaEquipmentSlot(Location loc) { return switch (loc) { case HELMET -> EquipmentSlot.HEAD; case CHESTPLATE -> EquipmentSlot.CHEST; case LEGGINGS -> EquipmentSlot.LEGS; case BOOTS -> EquipmentSlot.FEET; default -> null; }; }
    /**
     * Any weapon slot becomes active, and its current and maximum cooldowns are set to the
     * EquipDelays value for the stack. ItemStack.f_41583_ is then written to index 0 of
     * m_150109_().f_35974_. Non-weapon slots change nothing. Slot numbers 1 to 4 index the
     * cooldown arrays directly, so those arrays need at least five entries.
     */
    public static void triggerWeaponEquipIfNeeded(ServerPlayer player, GearInventoryData data, GearSlot targetSlot, ItemStack stack) {
        int weaponSlotNum = getWeaponSlotNumber(targetSlot);
        if (weaponSlotNum != -1) { data.activeWeaponSlot = weaponSlotNum; int delay = EquipDelays.getEquipDelayTicks(stack); data.slotCooldowns[weaponSlotNum] = delay; data.maxSlotCooldowns[weaponSlotNum] = delay; player.m_150109_().f_35974_.set(0, ItemStack.f_41583_); }
    }
    /**
     * Numbers used as weapon-slot indices; 1 and 2 are also the activeWeaponSlot values
     * handleSplitDrag checks.
     */
    private static int getWeaponSlotNumber(GearSlot slot) { return switch (slot) { case MAIN_WEAPON -> 1; case SECONDARY_WEAPON -> 2; case KNIFE -> 3; case GRENADE -> 4; default -> -1; }; }
    /**
     * Vanilla weapon and tool classes count, as does any item in one registry namespace. So does
     * any path containing one of the listed words as a substring, gunpowder aside.
     */
    private boolean isWeaponLike(ItemStack stack) {
        if (stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof DiggerItem || stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem) return true;
        // Checks stop at the first hit. A path such as gunpowder_bag fails the gun test but would
        // still pass if it held another listed word.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()); if (id == null) return false;
        if ("tacz".equals(id.m_135827_())) return true;
        String path = id.m_135815_().toLowerCase(); return (path.contains("gun") && !path.contains("gunpowder")) || path.contains("rifle") || path.contains("pistol") || path.contains("shotgun") || path.contains("sniper") || path.contains("smg") || path.contains("revolver") || path.contains("weapon");
    }
    /**
     * Locations without a vanilla slot are ignored; otherwise the vanilla slot receives m_41777_
     * of the stack through m_8061_.
     */
    private void updateVanillaArmorSlot(ServerPlayer player, Location loc, ItemStack stack) { EquipmentSlot eqSlot = getVanillaEquipmentSlot(loc); if (eqSlot != null) player.m_8061_(eqSlot, stack.m_41777_()); }
    /**
     * Same matching test the split path uses before merging into a slot.
     */
    private boolean isSameItem(ItemStack first, ItemStack second) { return ItemStack.m_150942_(first, second); }
    /**
     * Grid writes need an existing entry at the cell and plate writes need active staging;
     * otherwise the write is silently skipped. Slot writes also update the vanilla armor slot.
     */
    private void setItemAtLocation(ServerPlayer player, GearInventoryData data, Location loc, int x, int y, ItemStack stack) {
        if (loc == Location.GRID) { GridStack gs = data.getGrid().getStackAt(x, y); if (gs != null) gs.setStack(stack); return; }
        if (loc == Location.PLATE_1 || loc == Location.PLATE_2) { int idx = (loc == Location.PLATE_1) ? 0 : 1; if (PlateArmorBridge.isStagingActive(data, idx)) data.setSlot(idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2, stack); return; }
        GearSlot slot = toGearSlot(loc); if (slot != null) { data.setSlot(slot, stack); if (isArmorLocation(loc)) updateVanillaArmorSlot(player, loc, stack); }
    }
    /**
     * Plate locations read the staged stack while staging is active, otherwise the plate from
     * PlateArmorBridge.getPlate. Unknown slots and empty grid cells give ItemStack.f_41583_.
     */
    private ItemStack getItemFromLocation(ServerPlayer player, GearInventoryData data, Location loc, int x, int y) { 
        if (loc == Location.GRID) { GridStack gs = data.getGrid().getStackAt(x, y); return gs != null ? gs.getStack() : ItemStack.f_41583_; }
        if (loc == Location.PLATE_1 || loc == Location.PLATE_2) { int idx = (loc == Location.PLATE_1) ? 0 : 1; if (PlateArmorBridge.isStagingActive(data, idx)) return data.getSlot(idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2); return PlateArmorBridge.getPlate(player, idx); }
        GearSlot slot = toGearSlot(loc); return slot != null ? data.getSlot(slot) : ItemStack.f_41583_;
    }
    /**
     * Plate removal cancels staging and notifies the client when something was staged, and
     * otherwise takes the plate out with extractPlate. Slot removal leaves the pin and the vanilla
     * armor slot to the caller.
     */
    private void removeItemFromLocation(ServerPlayer player, GearInventoryData data, Location loc, int x, int y) {
        if (loc == Location.GRID) { GridStack gs = data.getGrid().getStackAt(x, y); if (gs != null) data.getGrid().getItems().remove(gs); return; }
        if (loc == Location.PLATE_1 || loc == Location.PLATE_2) { 
            int idx = (loc == Location.PLATE_1) ? 0 : 1; 
            ItemStack staged = PlateArmorBridge.cancelStaging(data, idx); 
            if (!staged.m_41619_()) AutoUsePacket.sendTo(player, false, 0); else PlateArmorBridge.extractPlate(player, idx); 
            return; 
        }
        GearSlot slot = toGearSlot(loc); if (slot != null) data.setSlot(slot, ItemStack.f_41583_);
    }
    /**
     * Delegates to SlotRules so auto-equip and slot checks share one grenade rule.
     */
    private boolean isGrenadeLike(ItemStack stack) { return SlotRules.isGrenadeLike(stack); }
    /**
     * GRID and AUTO_EQUIP have no gear slot and map to null; every caller checks for that.
     */
    private GearSlot toGearSlot(Location loc) { return switch (loc) { case HELMET -> GearSlot.HELMET; case CHESTPLATE -> GearSlot.CHESTPLATE; case LEGGINGS -> GearSlot.LEGGINGS; case BOOTS -> GearSlot.BOOTS; case MAIN_WEAPON -> GearSlot.MAIN_WEAPON; case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON; case KNIFE -> GearSlot.KNIFE; case GRENADE -> GearSlot.GRENADE; case PLATE_1 -> GearSlot.PLATE_1; case PLATE_2 -> GearSlot.PLATE_2; default -> null; }; }
}
