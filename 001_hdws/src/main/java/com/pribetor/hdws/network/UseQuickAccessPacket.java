/*
 * Handles a client request to bring a chosen item into use from the gear inventory, matched by
 * model against a template. The server takes the first match from the storage grid, or else from a
 * gear slot that is neither a plate slot nor the active weapon slot. It then takes one of four
 * routes: plate staging, a timed auto use, a quick use through inventory slot 0, or equipping into
 * a weapon slot after moving the old item out. When the item cannot be placed, it goes back to its
 * grid cell or slot with its pin. The static applyAutoUse and finishQuickUse complete the two
 * timed routes later, reading the pending fields that handle leaves in the gear data.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.EquipDelays;
import com.pribetor.hdws.config.WheelItemsConfig;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.gear.TaczAmmoBridge;
import com.pribetor.hdws.util.LargeStackWorldHelper;
import com.tacz.guns.api.item.IGun;

import java.util.Iterator;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class UseQuickAccessPacket {
    /**
     * Used only as a match key for ItemIdentity.sameModel; the stack that is actually moved always
     * comes from the player's own gear.
     */
    private final ItemStack targetStackTemplate;

    public UseQuickAccessPacket(ItemStack targetStackTemplate) {
        // Null or empty input is stored as ItemStack.f_41583_, so toBytes always has a stack to
        // write and handle treats the request as a no-op.
        this.targetStackTemplate = targetStackTemplate == null || targetStackTemplate.m_41619_()
                ? ItemStack.f_41583_
                : targetStackTemplate.m_255036_(1);
    }

    public UseQuickAccessPacket(FriendlyByteBuf buf) {
        // Reads the single stack that toBytes writes; the two must stay in step.
        this.targetStackTemplate = buf.m_130267_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130055_(this.targetStackTemplate);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The body runs through enqueueWork, so gear data is read and changed on the main thread
        // rather than the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || this.targetStackTemplate.m_41619_()) return;

            GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);
            if (data == null) return;

            // Ignore the request while a quick use or an auto use is still running.
            if (data.pendingQuickUseActive || data.pendingAutoUseActive) return;

            // weaponSlotFromNumber maps any number other than 2, 3 or 4 to MAIN_WEAPON, so an
            // out-of-range activeWeaponSlot is read as the main weapon.
            GearSlot activeSlot = weaponSlotFromNumber(data.activeWeaponSlot);
            ItemStack currentlyEquipped = data.getSlot(activeSlot);
            // Asking for the model that is already in the active slot does nothing, for example
            // selecting the rifle that is already held.
            if (!currentlyEquipped.m_41619_() && ItemIdentity.sameModel(currentlyEquipped, this.targetStackTemplate)) {
                return;
            }

            ItemStack stackToEquip = ItemStack.f_41583_;
            // These record where the pulled item came from so every early return can put it back;
            // a grid position of -1 means it did not come from the grid.
            int originalX = -1;
            int originalY = -1;
            int originalRotated = 0;
            boolean foundInGrid = false;
            GearSlot originalSlot = null;
            boolean takenPin = false;
            boolean originalSlotPin = false;

            // The grid is searched first. The first matching entry is removed through the
            // iterator, which is allowed during iteration, and its cell, rotation and pin are kept
            // for a later restore.
            Iterator<GridStack> iterator = data.getGrid().getItems().iterator();
            while (iterator.hasNext()) {
                GridStack gs = iterator.next();
                if (!gs.getStack().m_41619_() && ItemIdentity.sameModel(gs.getStack(), this.targetStackTemplate)) {
                    stackToEquip = gs.getStack().m_41777_();
                    originalX = gs.getX();
                    originalY = gs.getY();
                    originalRotated = gs.getRotation();
                    takenPin = gs.isPinned();
                    foundInGrid = true;
                    iterator.remove();
                    break;
                }
            }
            if (stackToEquip.m_41619_()) {
                // Slots are checked only when no grid entry matched, in GearSlot declaration
                // order. A found slot is emptied and unpinned at once, so any later path that
                // gives up must write it back.
                for (GearSlot slot : GearSlot.values()) {
                    if (slot == GearSlot.PLATE_1 || slot == GearSlot.PLATE_2) continue;
                    if (slot == activeSlot) continue;
                    ItemStack s = data.getSlot(slot);
                    if (!s.m_41619_() && ItemIdentity.sameModel(s, this.targetStackTemplate)) {
                        stackToEquip = s.m_41777_();
                        originalSlot = slot;
                        originalSlotPin = data.isSlotPinned(slot);
                        data.setSlot(slot, ItemStack.f_41583_);
                        data.setSlotPinned(slot, false);
                        break;
                    }
                }
            }
            // No match anywhere: nothing was changed, so no sync is sent.
            if (stackToEquip.m_41619_()) return;

            // Plates are handled first so they go to a plate slot, never into a weapon slot.
            if (PlateArmorBridge.isPlateItem(player, stackToEquip)) {
                // handlePlateEquip puts the plate back by itself when no plate slot can start
                // staging.
                handlePlateEquip(player, data, stackToEquip, foundInGrid, originalX, originalY,
                        originalRotated, originalSlot, takenPin, originalSlotPin);
                SyncGearPacket.sendTo(player);
                return;
            }

            if (WheelItemsConfig.isAutoUse(stackToEquip)) {
                // Auto-use items stay where they came from; a timed use is started instead of equipping.
                if (foundInGrid) {
                    GridStack restored = new GridStack(stackToEquip.m_41777_(), originalX, originalY, originalRotated);
                    restored.setPinned(takenPin);
                    data.getGrid().getItems().add(restored);
                } else if (originalSlot != null) {
                    data.setSlot(originalSlot, stackToEquip.m_41777_());
                    data.setSlotPinned(originalSlot, originalSlotPin);
                }
                data.pendingAutoUseActive = true;
                data.pendingAutoUseTicks = 0;
                // At least 20 ticks.
                data.pendingAutoUseTotal = Math.max(20, stackToEquip.m_41779_());
                data.pendingAutoUseTemplate = stackToEquip.m_41777_();
                // For an item taken from a slot these stay -1.
                data.pendingAutoUseX = originalX;
                data.pendingAutoUseY = originalY;
                SyncGearPacket.sendTo(player);
                // The client receives the same total so its timer matches the server's.
                AutoUsePacket.sendTo(player, true, data.pendingAutoUseTotal);
                return;
            }

            // The stack counts as consumable if m_41614_() holds, or if m_41779_() is positive and
            // the item is neither an IGun nor grenade-like. So a gun with a positive m_41779_()
            // still takes the equip route below.
            boolean looksConsumable = stackToEquip.m_41614_()
                    || (stackToEquip.m_41779_() > 0 && !(stackToEquip.m_41720_() instanceof IGun) && !SlotRules.isGrenadeLike(stackToEquip));
            boolean isConsumable = WheelItemsConfig.isInstantUse(stackToEquip) || looksConsumable;

            if (isConsumable) {
                // The pending fields record the origin so finishQuickUse can return the leftover.
                // pendingQuickUsePinned takes the grid pin or the slot pin depending on where the
                // item came from.
                data.pendingQuickUseActive = true;
                data.pendingQuickUsePhase = 0;
                data.pendingQuickUseTotalTicks = 0;
                data.pendingQuickUseTemplate = stackToEquip.m_41777_();
                data.pendingQuickUseFoundInGrid = foundInGrid;
                data.pendingQuickUseX = originalX;
                data.pendingQuickUseY = originalY;
                data.pendingQuickUseRotated = originalRotated;
                data.pendingQuickUseSlot = originalSlot;
                data.pendingQuickUsePinned = foundInGrid ? takenPin : originalSlotPin;

                // The pulled stack goes into player inventory slot 0 for the client to use. The
                // template copy lets finishQuickUse tell this stack apart from anything else it
                // later finds there.
                player.m_150109_().f_35974_.set(0, stackToEquip);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();

                UseStatePacket.sendTo(player, true, stackToEquip);
                SyncGearPacket.sendTo(player);
                return;
            }

            GearSlot equipSlot = activeSlot;
            // True only when MAIN_WEAPON is the only one of the four weapon slots that accepts the
            // stack.
            boolean mainOnlyWeapon = SlotRules.fitsWeaponSlot(GearSlot.MAIN_WEAPON, stackToEquip)
                    && !SlotRules.fitsWeaponSlot(GearSlot.SECONDARY_WEAPON, stackToEquip)
                    && !SlotRules.fitsWeaponSlot(GearSlot.KNIFE, stackToEquip)
                    && !SlotRules.fitsWeaponSlot(GearSlot.GRENADE, stackToEquip);
            // A main-only weapon asked for while SECONDARY_WEAPON or KNIFE is active goes to
            // MAIN_WEAPON instead, for example a rifle picked while the knife is out. GRENADE as
            // the active slot gets no redirect.
            if ((activeSlot == GearSlot.SECONDARY_WEAPON || activeSlot == GearSlot.KNIFE)
                    && !SlotRules.fitsWeaponSlot(activeSlot, stackToEquip) && mainOnlyWeapon) {
                equipSlot = GearSlot.MAIN_WEAPON;
            }
            // If even the chosen slot rejects the stack, the stack returns to its origin and the
            // request ends with only a sync.
            if (!SlotRules.fitsWeaponSlot(equipSlot, stackToEquip)) {
                if (foundInGrid) {
                    GridStack restored = new GridStack(stackToEquip, originalX, originalY, originalRotated);
                    restored.setPinned(takenPin);
                    data.getGrid().getItems().add(restored);
                } else if (originalSlot != null) {
                    data.setSlot(originalSlot, stackToEquip);
                    data.setSlotPinned(originalSlot, originalSlotPin);
                }
                SyncGearPacket.sendTo(player);
                return;
            }

            // Move the currently equipped item out of the way. If there is no room for it, put the pulled
            // item back where it came from and leave the slot untouched.
            currentlyEquipped = data.getSlot(equipSlot);
            // The target slot's pin travels with the item that is being moved out.
            boolean equipSlotPin = data.isSlotPinned(equipSlot);
            if (!currentlyEquipped.m_41619_()) {
                boolean placed;
                if (foundInGrid) {
                    // pulled from grid -> its freed cell should still be open
                    placed = tryPlaceAtPreferredRotation(data, currentlyEquipped, originalX, originalY, 0, equipSlotPin);
                    if (!placed) placed = tryFitIntoGrid(data, currentlyEquipped, equipSlotPin);
                } else if (originalSlot != null) {
                    // pulled from another slot -> swap in place, each item taking the other's slot
                    // when it fits there (a rifle never goes to SECONDARY), else into the grid
                    if (data.getSlot(originalSlot).m_41619_() && SlotRules.fitsWeaponSlot(originalSlot, currentlyEquipped)) {
                        data.setSlot(originalSlot, currentlyEquipped.m_41777_());
                        data.setSlotPinned(originalSlot, equipSlotPin);
                        placed = true;
                    } else {
                        placed = tryFitIntoGrid(data, currentlyEquipped, equipSlotPin);
                    }
                } else {
                    placed = tryFitIntoGrid(data, currentlyEquipped, equipSlotPin);
                }
                // If the displaced item found no place, the pull is undone. The equip slot was
                // never written, so the displaced item is still in it.
                if (!placed) {
                    if (foundInGrid) {
                        GridStack restored = new GridStack(stackToEquip, originalX, originalY, originalRotated);
                        restored.setPinned(takenPin);
                        data.getGrid().getItems().add(restored);
                    } else if (originalSlot != null) {
                        data.setSlot(originalSlot, stackToEquip);
                        data.setSlotPinned(originalSlot, originalSlotPin);
                    }
                    SyncGearPacket.sendTo(player);
                    return;
                }
            }

            // The equip slot is overwritten only after its previous item has been placed
            // somewhere, so nothing is lost.
            data.setSlot(equipSlot, stackToEquip);

            // The pin follows the item: from the grid it keeps its own pin, from another slot it takes
            // that slot's pin.
            if (foundInGrid) {
                data.setSlotPinned(equipSlot, takenPin);
            } else if (originalSlot != null) {
                data.setSlotPinned(equipSlot, originalSlotPin);
                // Nothing was swapped into the source slot, so it stays empty and unpinned.
                if (currentlyEquipped.m_41619_() && originalSlot != equipSlot) {
                    data.setSlotPinned(originalSlot, false);
                }
            }

            // activeWeaponSlot uses the numbering 1 to 4, and that same number indexes
            // slotCooldowns and maxSlotCooldowns. Both arrays therefore need at least five
            // entries.
            int active = weaponSlotNumber(equipSlot);
            data.activeWeaponSlot = active;
            // The equip delay starts this slot's cooldown; current and max are set together so the
            // client can show progress.
            int delay = EquipDelays.getEquipDelayTicks(stackToEquip);
            data.slotCooldowns[active] = delay;
            data.maxSlotCooldowns[active] = delay;

            // Slot 0 is cleared once the weapon is in the gear slot.
            player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
            player.m_36334_();
            SyncGearPacket.sendTo(player);
        });
        // The packet is marked handled at once; the queued work runs afterwards.
        context.setPacketHandled(true);
    }

    /** Starts equipping a plate into the first plate slot that can take it. If none can, the plate is put
     *  back exactly where it came from. */
    private static void handlePlateEquip(ServerPlayer player, GearInventoryData data, ItemStack plate,
                                         boolean fromGrid, int gx, int gy, int grot,
                                         GearSlot fromSlot, boolean gridPin, boolean slotPin) {
        // -1 means no plate slot can start staging this plate.
        int idx = PlateArmorBridge.firstStartablePlateSlot(player, data, plate);
        if (idx == -1) {
            if (fromGrid) {
                GridStack restored = new GridStack(plate, gx, gy, grot);
                restored.setPinned(gridPin);
                data.getGrid().getItems().add(restored);
            } else if (fromSlot != null) {
                data.setSlot(fromSlot, plate);
                data.setSlotPinned(fromSlot, slotPin);
            }
            return;
        }
        PlateArmorBridge.beginStaging(data, idx, plate);
        // The cooldown is read after beginStaging has run and is sent to the client as the length
        // of its timer.
        AutoUsePacket.sendTo(player, true, data.plateCooldowns[idx]);
        PlateArmorBridge.refreshMirror(player, data);
    }

    /**
     * Commits a finished auto use: puts the item into inventory slot 0, uses it to completion, and writes
     * what is left back to its grid entry (or removes the entry if nothing is left).
     */
    public static void applyAutoUse(ServerPlayer player, GearInventoryData data, GridStack gs) {
        // The pending state is cleared first, so a new request is accepted again whatever the
        // outcome below.
        data.pendingAutoUseActive = false;
        data.pendingAutoUseTemplate = ItemStack.f_41583_;
        ItemStack plate = gs.getStack().m_41777_();

        // Use the item from slot 0 and, if that started a use, finish it right away. Slot 0 gets
        // its own copy, so the use changes that one and plate stays the original to compare with.
        player.m_150109_().f_35974_.set(0, plate.m_41777_());
        InteractionResultHolder<ItemStack> result = plate.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // If the use started a timed use, it is finished at once instead of waiting for it to run
        // out.
        if (player.m_6117_()) {
            ItemStack used = player.m_21211_();
            ItemStack after = used.m_41671_(player.m_9236_(), player);
            // If finishing returned a different stack object, that stack replaces the one in the
            // hand being used.
            if (after != used) player.m_21008_(player.m_7655_(), after);
            player.m_5810_();
        }

        // What remains in slot 0 is read as the result, and then the slot is emptied.
        ItemStack leftover = player.m_150109_().f_35974_.get(0);
        player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
        player.m_150109_().m_6596_();

        // Example: a stack of 3 that ends as 2 counts as consumed, and gs then holds the 2. A
        // stack of 1 that ends empty counts as consumed, and its grid entry is removed.
        boolean consumed = leftover.m_41619_() || leftover.m_41613_() != plate.m_41613_()
                || !ItemStack.m_150942_(leftover, plate);

        // FAIL or PASS leaves the grid item as it was.
        if (result.m_19089_() != InteractionResult.FAIL && result.m_19089_() != InteractionResult.PASS) {
            if (consumed) {
                // A partly used item keeps its grid entry and cell; only the stack inside it
                // changes.
                if (leftover.m_41619_()) data.getGrid().remove(gs);
                else gs.setStack(leftover);
            }
        }
        // Only mirror once the active weapon slot has finished its cooldown.
        if (data.slotCooldowns[data.activeWeaponSlot] <= 0) {
            GearEvents.mirrorGearToPlayer(player, data);
        }
        SyncGearPacket.sendTo(player);
        // Copy back any armor the use may have changed.
        syncVanillaArmorBack(player, data);
    }

    /**
     * Copies changed vanilla armor pieces back onto the stored gear armor slots, matched by item type.
     */
    private static void syncVanillaArmorBack(ServerPlayer player, GearInventoryData data) {
        // Each of the four pairs is checked on its own; a change to one piece does not affect the
        // others.
        syncArmorOne(player, data, EquipmentSlot.HEAD, GearSlot.HELMET);
        syncArmorOne(player, data, EquipmentSlot.CHEST, GearSlot.CHESTPLATE);
        syncArmorOne(player, data, EquipmentSlot.LEGS, GearSlot.LEGGINGS);
        syncArmorOne(player, data, EquipmentSlot.FEET, GearSlot.BOOTS);
    }

    /** Copy the vanilla armor piece to its gear slot iff it's the same item type but differs from what we track. */
    private static void syncArmorOne(ServerPlayer player, GearInventoryData data,
                                     EquipmentSlot eq, GearSlot gearSlot) {
        ItemStack vanilla = player.m_6844_(eq);
        if (vanilla.m_41619_()) return;
        ItemStack gear = data.getSlot(gearSlot);
        // If the gear slot is empty, nothing is adopted, even when a vanilla piece is worn.
        if (!gear.m_41619_() && vanilla.m_41720_() == gear.m_41720_()) {
            // Same item type = a changed version of the equipped piece -> adopt it in place.
            if (!ItemStack.m_150942_(vanilla, gear)) data.setSlot(gearSlot, vanilla.m_41777_());
        }
        // Otherwise the vanilla piece is unrelated to the gear and is left alone.
    }

    /**
     * Ends a quick use started by handle: it empties inventory slot 0, tells the client to stop,
     * and returns what was in slot 0 to the gear. It does nothing unless a quick use is pending,
     * so a repeated call has no effect.
     */
    public static void finishQuickUse(ServerPlayer player, GearInventoryData data) {
        if (!data.pendingQuickUseActive) return;
        data.pendingQuickUseActive = false;
        data.pendingQuickUsePhase = 0;
        data.pendingQuickUseTotalTicks = 0;

        ItemStack leftOver = player.m_150109_().f_35974_.get(0);
        player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        UseStatePacket.sendTo(player, false, ItemStack.f_41583_);

        // ours is true when slot 0 still holds a stack that matches the recorded template under
        // ItemStack.m_150942_. The template is cleared right after, so no later call can match
        // against it.
        boolean ours = !leftOver.m_41619_()
                && !data.pendingQuickUseTemplate.m_41619_()
                && ItemStack.m_150942_(leftOver, data.pendingQuickUseTemplate);
        data.pendingQuickUseTemplate = ItemStack.f_41583_;

        if (!leftOver.m_41619_()) {
            if (ours) {
                boolean placed;
                if (data.pendingQuickUseFoundInGrid) {
                    // The leftover tries its old cell first, using its old rotation and then the
                    // other one, before a scan of the whole grid.
                    placed = tryPlaceAtPreferredRotation(data, leftOver, data.pendingQuickUseX, data.pendingQuickUseY, data.pendingQuickUseRotated, data.pendingQuickUsePinned);
                    if (!placed) placed = tryFitIntoGrid(data, leftOver, data.pendingQuickUsePinned);
                } else if (data.pendingQuickUseSlot != null) {
                    // A leftover taken from a slot goes back to that slot if it is still empty.
                    if (data.getSlot(data.pendingQuickUseSlot).m_41619_()) {
                        data.setSlot(data.pendingQuickUseSlot, leftOver.m_41777_());
                        data.setSlotPinned(data.pendingQuickUseSlot, data.pendingQuickUsePinned);
                        placed = true;
                    } else {
                        placed = tryFitIntoGrid(data, leftOver, data.pendingQuickUsePinned);
                    }
                } else {
                    placed = tryFitIntoGrid(data, leftOver, data.pendingQuickUsePinned);
                }
                if (!placed) {
                    // grid full -> drop the leftover beside the player
                    LargeStackWorldHelper.dropSafely(player, leftOver, false);
                }
            } else {
                // Slot 0 holds something other than the quick-use item. It goes into the grid
                // unpinned, or is dropped if the grid is full, unless the active weapon slot
                // already records an equal stack. weaponSlotFromNumber is an instance method, so
                // this static method repeats its mapping.
                GearSlot activeSlot = switch (data.activeWeaponSlot) {
                    case 2 -> GearSlot.SECONDARY_WEAPON;
                    case 3 -> GearSlot.KNIFE;
                    case 4 -> GearSlot.GRENADE;
                    default -> GearSlot.MAIN_WEAPON;
                };
                ItemStack recorded = data.getSlot(activeSlot);
                // When the active slot already holds an equal stack, the leftover is taken to be
                // that weapon and is not kept a second time.
                if ((recorded.m_41619_() || !ItemStack.m_150942_(recorded, leftOver))
                        && !tryFitIntoGrid(data, leftOver, false)) {
                    LargeStackWorldHelper.dropSafely(player, leftOver, false);
                }
            }
        }

        // These return the origin fields to the same "nothing pending" values they hold before
        // handle sets them.
        data.pendingQuickUseSlot = null;
        data.pendingQuickUseX = -1;
        data.pendingQuickUseY = -1;
        data.pendingQuickUseRotated = 0;
        data.pendingQuickUsePinned = false;

        // The ammo mirror is refreshed on every path, whether or not the gear is mirrored below.
        TaczAmmoBridge.refreshAmmoMirror(player);
        // Mirror only when the active weapon slot is valid and its cooldown is over.
        int active = data.activeWeaponSlot;
        // Example: an active value of 0, or one that is not below the array length, skips
        // mirroring instead of indexing out of range.
        if (active >= 1 && active < data.slotCooldowns.length && data.slotCooldowns[active] <= 0) {
            GearEvents.mirrorGearToPlayer(player, data);
        }
        SyncGearPacket.sendTo(player);
    }

    private GearSlot weaponSlotFromNumber(int number) {
        return switch (number) {
            case 2 -> GearSlot.SECONDARY_WEAPON;
            case 3 -> GearSlot.KNIFE;
            case 4 -> GearSlot.GRENADE;
            default -> GearSlot.MAIN_WEAPON;
        };
    }

    /**
     * The reverse of weaponSlotFromNumber for the four weapon slots; any other slot maps to 1, the
     * same as MAIN_WEAPON.
     */
    private int weaponSlotNumber(GearSlot slot) {
        return switch (slot) {
            case SECONDARY_WEAPON -> 2;
            case KNIFE -> 3;
            case GRENADE -> 4;
            default -> 1;
        };
    }

    /** Try the preferred rotation first, then the other one, at the same cell. Caller falls back to a
     *  full fit if this misses. */
    private static boolean tryPlaceAtPreferredRotation(GearInventoryData data, ItemStack stack, int x, int y, int preferredRotation, boolean pinned) {
        if (tryPlaceAtRotation(data, stack, x, y, preferredRotation, pinned)) return true;
        // A preferred rotation of 0 tries 0 and then 1, and 1 tries 1 and then 0. Only the same
        // cell is tried.
        return tryPlaceAtRotation(data, stack, x, y, (preferredRotation + 1) % 2, pinned);
    }

    private static boolean tryPlaceAtRotation(GearInventoryData data, ItemStack stack, int x, int y, int rotation, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        // An odd rotation swaps width and height: a 2-wide, 3-tall item at rotation 1 needs a
        // space 3 wide and 2 tall.
        boolean rot = (rotation % 2) != 0;
        int w = rot ? size.height() : size.width();
        int h = rot ? size.width() : size.height();
        if (data.getGrid().canPlace(x, y, w, h, null)) {
            GridStack gs = new GridStack(stack.m_41777_(), x, y, rotation);
            gs.setPinned(pinned);
            data.getGrid().getItems().add(gs);
            return true;
        }
        return false;
    }

    private static boolean tryFitIntoGrid(GearInventoryData data, ItemStack stack, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int w = size.width(); int h = size.height();
        int gw = data.getGrid().getWidth(); int gh = data.getGrid().getHeight();
        // The grid is scanned row by row from the top left, unrotated first. If the item is wider
        // or taller than the grid, the loop bound is negative and this pass is skipped.
        for (int cy = 0; cy <= gh - h; cy++) {
            for (int cx = 0; cx <= gw - w; cx++) {
                if (data.getGrid().canPlace(cx, cy, w, h, null)) {
                    GridStack gs = new GridStack(stack.m_41777_(), cx, cy, 0);
                    gs.setPinned(pinned);
                    data.getGrid().getItems().add(gs);
                    return true;
                }
            }
        }
        // A square item looks the same when turned, so the rotated pass runs only when width and
        // height differ; it stores rotation 1.
        if (w != h) {
            for (int cy = 0; cy <= gh - w; cy++) {
                for (int cx = 0; cx <= gw - h; cx++) {
                    if (data.getGrid().canPlace(cx, cy, h, w, null)) {
                        GridStack gs = new GridStack(stack.m_41777_(), cx, cy, 1);
                        gs.setPinned(pinned);
                        data.getGrid().getItems().add(gs);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
