package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.QuickAccessConfig;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.gear.TaczAmmoBridge;
import com.pribetor.hdws.gear.WeaponDelayConfig;
import com.tacz.guns.api.item.IGun;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client → server: the player wants to use or equip an item straight from their rig.
 * The item is looked up in the grid or in the equipment slots and then handled as a
 * plate, an auto-use item, an instant-use item, or a weapon for the active weapon slot.
 *
 * For a weapon the previously equipped item is put back into the rig; if it doesn't
 * fit, the whole operation is cancelled and the item is restored to where it came from.
 * Instant-use items are parked in hotbar slot 0 until {@link #finishQuickUse} puts the
 * remaining stack back into the rig or drops it near the player.
 */
public class UseQuickAccessPacket {

    private final ItemStack targetStackTemplate;

    /**
     * A null or empty template becomes the empty stack, which the handler rejects before touching
     * any gear state.
     */
    public UseQuickAccessPacket(ItemStack targetStackTemplate) {
        // Only a single-count copy is sent; the server matches it by model.
        this.targetStackTemplate = targetStackTemplate != null && !targetStackTemplate.m_41619_()
                ? targetStackTemplate.m_255036_(1) : ItemStack.f_41583_;
    }

    /**
     * Must read fields in the same order that toBytes writes them.
     */
    public UseQuickAccessPacket(FriendlyByteBuf buf) {
        targetStackTemplate = buf.m_130267_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130055_(targetStackTemplate);
    }

    /** Name-based check for grenades/throwables, falling back to TACZ's IThrowable when present. */
    private static boolean isGrenadeLike(ItemStack stack) {
        // Matching on the registry path lets items from any mod count as grenades by their id
        // alone.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id != null) {
            String path = id.m_135815_().toLowerCase();
            if (path.contains("grenade") || path.contains("throwable")) return true;
        }
        // Reflection keeps this check working when the IThrowable type isn't on the classpath. In
        // that case only the name test above applies.
        try {
            Class<?> c = Class.forName("com.tacz.guns.api.item.IThrowable");
            return c.isInstance(stack.m_41720_());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The lambda runs as queued work, not on the network thread. The packet is marked handled
        // straight after queuing.
        context.enqueueWork(() -> {
            var player = context.getSender();
            if (player == null || targetStackTemplate.m_41619_()) return;
            GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);
            if (data == null) return;
            // A use/auto-use is already running — ignore the request and leave the
            // in-flight process alone.
            if (data.pendingQuickUseActive || data.pendingAutoUseActive) return;

            GearSlot activeSlot  = weaponSlotFromNumber(data.activeWeaponSlot);
            ItemStack currentlyEquipped  = data.getSlot(activeSlot);
            // The target already sits in the active weapon slot, so there is nothing to equip and
            // no sync is sent.
            if (!currentlyEquipped.m_41619_()
                    && ItemIdentity.sameModel(currentlyEquipped, targetStackTemplate)) return;

            // 1️⃣ Find the item in the rig — grid cell or equipment slot.
            ItemStack stackToEquip = ItemStack.f_41583_;
            // -1 and null mean "not from the grid" and "not from an equipment slot". Every restore
            // path below branches on foundInGrid and originalSlot.
            int originalX      = -1;
            int originalY      = -1;
            int originalRotated = 0;
            boolean foundInGrid  = false;
            GearSlot originalSlot = null;
            boolean takenPin = false;     // pin of the item being equipped (where it came from)
            boolean originalSlotPin = false; // pin of the equipment slot it came from

            // Removing through the iterator avoids a concurrent-modification failure. Only the
            // first grid entry with the same model is taken.
            for (var it = data.getGrid().getItems().iterator(); it.hasNext(); ) {
                GridStack gs = it.next();
                if (!gs.getStack().m_41619_() && ItemIdentity.sameModel(gs.getStack(), targetStackTemplate)) {
                    stackToEquip   = gs.getStack().m_41777_();
                    originalX      = gs.getX();
                    originalY      = gs.getY();
                    originalRotated = gs.getRotation();
                    takenPin = gs.isPinned();
                    foundInGrid    = true;
                    it.remove();
                    break;
                }
            }

            // From here on, the item is out of the rig. Every later return must put it back, hand
            // it to a pending phase, or equip it.
            if (stackToEquip.m_41619_()) {
                // Item not in the grid → search for it among equipment slots.
                for (GearSlot s : GearSlot.values()) {
                    if (s == GearSlot.PLATE_1 || s == GearSlot.PLATE_2) continue; // we don't take plates from there
                    // The pin is cleared together with the slot, so the empty slot isn't left
                    // pinned.
                    if (s == activeSlot) continue; // the active weapon slot is skipped
                    ItemStack gs = data.getSlot(s);
                    if (!gs.m_41619_() && ItemIdentity.sameModel(gs, targetStackTemplate)) {
                        stackToEquip   = gs.m_41777_();
                        originalSlot   = s;
                        originalSlotPin = data.isSlotPinned(s);
                        data.setSlot(s, ItemStack.f_41583_); // remove from the slot
                        data.setSlotPinned(s, false);
                        break;
                    }
                }
            }

            // Nothing matched, so nothing was removed and there is nothing to restore.
            if (stackToEquip.m_41619_()) return;

            // ── Plate armor: not a weapon — started through the bridge or restored ──
            if (PlateArmorBridge.isPlateItem(player, stackToEquip)) {
                handlePlateEquip(player, data, stackToEquip, foundInGrid, originalX, originalY,
                        originalRotated, originalSlot, takenPin, originalSlotPin);
                SyncGearPacket.sendTo(player);
                return;
            }

            // ── Auto-use item: stays in the rig, a timed phase is started ──
            if (isAutoUseItem(stackToEquip)) {
                // The item goes straight back to its grid cell or slot with its pin. The timed
                // phase only keeps a copy as its template.
                if (foundInGrid) {
                    GridStack back = new GridStack(stackToEquip.m_41777_(), originalX, originalY, originalRotated);
                    back.setPinned(takenPin);
                    data.getGrid().getItems().add(back);
                } else if (originalSlot != null) {
                    data.setSlot(originalSlot, stackToEquip.m_41777_());
                    data.setSlotPinned(originalSlot, originalSlotPin);
                }
                data.pendingAutoUseActive   = true;
                data.pendingAutoUseTicks    = 0;
                // The phase lasts at least 20 ticks. A use duration of 32 gives 32, and 0 gives
                // 20.
                data.pendingAutoUseTotal    = Math.max(20, stackToEquip.m_41779_());
                data.pendingAutoUseTemplate = stackToEquip.m_41777_();
                // These stay -1 when the item came from an equipment slot.
                data.pendingAutoUseX        = originalX;
                data.pendingAutoUseY        = originalY;
                SyncGearPacket.sendTo(player);
                AutoUsePacket.sendTo(player, true, data.pendingAutoUseTotal);
                return;
            }

            // ── INSTANT-USE items: from the config list or items that look consumable ──
            boolean isConsumable;
            // Any exception while reading the config or the item leaves the item non-consumable,
            // so it falls through to the weapon path.
            try {
                ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(stackToEquip.m_41720_());
                boolean inConfig = itemKey != null
                        && QuickAccessConfig.INSTANT_USE_ITEMS.get().contains(itemKey.toString());
                // Auto-detect by item properties: food, or items with a use duration >0.
                // Guns and grenades are not included — they have their own pipeline.
                boolean looksConsumable =
                        stackToEquip.m_41614_()
                                || (stackToEquip.m_41779_() > 0
                                    && !(stackToEquip.m_41720_() instanceof IGun)
                                    && !isGrenadeLike(stackToEquip));
                isConsumable = inConfig || looksConsumable;
            } catch (Exception e) { isConsumable = false; }

            if (isConsumable) {
                // Park the item in the hotbar, lock the player in the use state.
                data.pendingQuickUseActive       = true;
                data.pendingQuickUsePhase        = 0;
                data.pendingQuickUseTotalTicks   = 0;
                data.pendingQuickUseTemplate     = stackToEquip.m_41777_();
                data.pendingQuickUseFoundInGrid  = foundInGrid;
                data.pendingQuickUseX            = originalX;
                data.pendingQuickUseY            = originalY;
                data.pendingQuickUseRotated      = originalRotated;
                data.pendingQuickUseSlot         = originalSlot;
                // The pin is taken from whichever place the item left, so finishQuickUse can
                // restore it as it was.
                data.pendingQuickUsePinned       = foundInGrid ? takenPin : originalSlotPin;

                // This overwrites whatever hotbar slot 0 held. finishQuickUse reads this slot back
                // to find the leftover.
                player.m_150109_().f_35974_.set(0, stackToEquip);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();   // broadcast hotbar to the client

                UseStatePacket.sendTo(player, true, stackToEquip);
                SyncGearPacket.sendTo(player);
                return; // previous weapon NOT put back — reserved for after the phase
            }

            // 2️⃣ Does the item fit the active weapon slot? If not — restore it.
            if ((activeSlot == GearSlot.MAIN_WEAPON
                    || activeSlot == GearSlot.SECONDARY_WEAPON
                    || activeSlot == GearSlot.KNIFE)
                    && !SlotRules.fitsWeaponSlot(activeSlot, stackToEquip)) {
                // Only the three weapon slots are checked by SlotRules. The grenade slot has its
                // own test below.
                if (foundInGrid) {
                    GridStack back = new GridStack(stackToEquip, originalX, originalY, originalRotated);
                    back.setPinned(takenPin);
                    data.getGrid().getItems().add(back);
                } else if (originalSlot != null) {
                    data.setSlot(originalSlot, stackToEquip);
                    data.setSlotPinned(originalSlot, originalSlotPin);
                }
                SyncGearPacket.sendTo(player);
                return;
            }

            if (activeSlot == GearSlot.GRENADE && !isGrenadeLike(stackToEquip)) {
                // Not a grenade for the grenade slot → restore it.
                if (foundInGrid) {
                    GridStack backBox = new GridStack(stackToEquip, originalX, originalY, originalRotated);
                    backBox.setPinned(takenPin);
                    data.getGrid().getItems().add(backBox);
                } else if (originalSlot != null) {
                    data.setSlot(originalSlot, stackToEquip);
                    data.setSlotPinned(originalSlot, originalSlotPin);
                }
                SyncGearPacket.sendTo(player);
                return;
            }

            // 3️⃣ Put the current weapon back in the rig if there is one.
            boolean activeSlotPin = data.isSlotPinned(activeSlot);
            if (!currentlyEquipped.m_41619_()) {
                boolean backPlaced = false;

                // A grid-sourced swap only tries the freed cell, at rotation 0 and then 1. If
                // neither fits, the swap is cancelled.
                if (foundInGrid) {
                    backPlaced = tryPlaceAtPreferredRotation(
                            data, currentlyEquipped, originalX, originalY, 0, activeSlotPin);
                } else if (originalSlot != null) {
                    // The old weapon moves into the equipment slot the new one left.
                    if (data.getSlot(originalSlot).m_41619_()) {
                        data.setSlot(originalSlot, currentlyEquipped.m_41777_());
                        data.setSlotPinned(originalSlot, activeSlotPin);
                        backPlaced = true;
                    } else {
                        backPlaced = tryFitIntoGrid(data, currentlyEquipped, activeSlotPin);
                    }
                } else {
                    backPlaced = tryFitIntoGrid(data, currentlyEquipped, activeSlotPin);
                }

                // Old weapon didn't fit anywhere → cancel the whole operation.
                if (!backPlaced) {
                    if (foundInGrid) {
                        GridStack backBox = new GridStack(stackToEquip, originalX, originalY, originalRotated);
                        backBox.setPinned(takenPin);
                        data.getGrid().getItems().add(backBox);
                    } else if (originalSlot != null) {
                        data.setSlot(originalSlot, stackToEquip);
                        data.setSlotPinned(originalSlot, originalSlotPin);
                    }
                    SyncGearPacket.sendTo(player);
                    return;
                }
            }

            // 4️⃣ Equip the new weapon — its pin follows it from the rig to the weapon slot.
            data.setSlot(activeSlot, stackToEquip);
            if (foundInGrid) data.setSlotPinned(activeSlot, takenPin);
            else if (originalSlot != null) {
                data.setSlotPinned(activeSlot, originalSlotPin);
                // With no old weapon to fill it, the vacated slot stays empty and unpinned.
                if (currentlyEquipped.m_41619_()) data.setSlotPinned(originalSlot, false); // place vacated → unpin
            }

            // 5️⃣ Apply the weapon re-equip delay.
            int delay = WeaponDelayConfig.getDelay(stackToEquip.m_41720_());
            // Cooldowns are indexed by the raw activeWeaponSlot number, not by GearSlot. Setting
            // both values starts the cooldown at its full length.
            int active = data.activeWeaponSlot;
            data.slotCooldowns[active]     = delay;
            data.maxSlotCooldowns[active]  = delay;

            // 6️⃣ Clear hotbar slot 0.
            player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
            player.m_36334_();

            // 7️⃣ Sync to client.
            SyncGearPacket.sendTo(player);
        });
        context.setPacketHandled(true);
    }

    /** Starts a plate in a free plate slot (via the staging bridge), or restores it to
     *  where it came from when no plate slot can start. */
    private static void handlePlateEquip(ServerPlayer player, GearInventoryData data,
            ItemStack plate, boolean fromGrid, int gx, int gy, int grot, GearSlot fromSlot,
            boolean gridPin, boolean slotPin) {
        // -1 means no plate slot can start this plate.
        int idx = PlateArmorBridge.firstStartablePlateSlot(player, data, plate);
        if (idx == -1) {
            // No plate slot can start → put the plate back.
            if (fromGrid) {
                // The plate returns with the pin it had.
                GridStack back = new GridStack(plate, gx, gy, grot);
                back.setPinned(gridPin);
                data.getGrid().getItems().add(back);
            } else if (fromSlot != null) {
                data.setSlot(fromSlot, plate);
                data.setSlotPinned(fromSlot, slotPin);
            }
            return;
        }
        // The plate leaves the rig — the bridge holds it as staging.
        PlateArmorBridge.beginStaging(data, idx, plate);
        // Show the staging progress on the client.
        AutoUsePacket.sendTo(player, true, data.plateCooldowns[idx]);
        PlateArmorBridge.refreshMirror(player, data);
    }

    /** Is the item in the list of auto-use items (matched by namespace or full id). */
    private static boolean isAutoUseItem(ItemStack stack) {
        // Config entries are lowercased and trimmed. A bare namespace matches every item of that
        // mod, and a full id matches one item. Any exception reads as not auto-use.
        ResourceLocation rl = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        try {
            for (String e : QuickAccessConfig.AUTO_USE_ITEMS.get()) {
                String s = e.toLowerCase().trim();
                if (s.equals(rl.m_135827_()) || s.equals(rl.toString())) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Activates an auto-use item from the grid and writes the result back into its grid entry. */
    public static void applyAutoUse(ServerPlayer player, GearInventoryData data, GridStack gs) {
        // The pending state is cleared before the use, so an exception further down can't leave
        // the phase running.
        data.pendingAutoUseActive   = false;
        data.pendingAutoUseTemplate = ItemStack.f_41583_;

        // Run the item in hotbar slot 0 so its use hooks act on a stack that is
        // actually in the inventory.
        ItemStack plate = gs.getStack().m_41777_();
        ItemStack before = plate.m_41777_();
        // This replaces hotbar slot 0. The slot is emptied again below, whatever the use left in
        // it.
        player.m_150109_().f_35974_.set(0, plate);

        InteractionResultHolder<ItemStack> result =
                plate.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);

        // If the item started being used, finish the use right away.
        if (player.m_6117_()) {
            ItemStack using = player.m_21211_();
            ItemStack fin = using.m_41671_(player.m_9236_(), player);
            // The held item is replaced only when finishing returned a different stack object.
            if (fin != using) player.m_21008_(player.m_7655_(), fin);
            player.m_5810_();
        }

        ItemStack leftover = player.m_150109_().f_35974_.get(0);
        player.m_150109_().f_35974_.set(0, ItemStack.f_41583_); // you still don't hold the item
        player.m_150109_().m_6596_();

        // The use counts as having changed the item if the slot emptied, the count changed, or the
        // stack no longer matches the copy.
        boolean consumed = leftover.m_41619_() || leftover.m_41613_() != before.m_41613_()
                || !ItemStack.m_150942_(leftover, before);

        // Update the grid entry only if the use didn't fail/pass and the item actually changed.
        if (result.m_19089_() != InteractionResult.FAIL
                && result.m_19089_() != InteractionResult.PASS
                && consumed) {
            // An emptied slot removes the grid entry. Otherwise the used-up item would stay in the
            // rig.
            if (leftover.m_41619_()) {
                data.getGrid().remove(gs); // item fully consumed — duplication prevention
            } else {
                gs.setStack(leftover);
            }
        }
        // Re-mirror the gear to the player once the active weapon slot has no cooldown.
        if (data.slotCooldowns[data.activeWeaponSlot] <= 0)
            GearEvents.mirrorGearToPlayer(player, data);
        SyncGearPacket.sendTo(player);
        syncVanillaArmorBack(player, data);
    }

    /** Copies changed vanilla armor stacks back into the matching gear slots. */
    private static void syncVanillaArmorBack(ServerPlayer player, GearInventoryData data) {
        // The use may have changed worn armor, so the gear slots are refreshed from it afterwards.
        syncArmorOne(player, data, EquipmentSlot.HEAD, GearSlot.HELMET);
        syncArmorOne(player, data, EquipmentSlot.CHEST, GearSlot.CHESTPLATE);
        syncArmorOne(player, data, EquipmentSlot.LEGS, GearSlot.LEGGINGS);
        syncArmorOne(player, data, EquipmentSlot.FEET, GearSlot.BOOTS);
    }

    private static void syncArmorOne(ServerPlayer player, GearInventoryData data,
                                     EquipmentSlot eq, GearSlot gearSlot) {
        ItemStack vanilla = player.m_6844_(eq);
        if (vanilla.m_41619_()) return;
        ItemStack gear = data.getSlot(gearSlot);
        // Only a stack of the same item replaces the gear copy. A different or missing item leaves
        // the gear slot alone.
        if (gear.m_41619_() || vanilla.m_41720_() != gear.m_41720_()) return;
        if (!ItemStack.m_150942_(vanilla, gear)) data.setSlot(gearSlot, vanilla.m_41777_());
    }

    /**
     * Ends the quick-use phase:
     *   - takes the stack from hotbar slot 0 and clears the slot,
     *   - puts our remaining stack back where it came from, else into the grid,
     *     else drops it near the player,
     *   - puts a foreign leftover into the grid unless the active weapon slot already holds it,
     *   - mirrors the gear back to the player when the active slot has no cooldown.
     */
    public static void finishQuickUse(ServerPlayer player, GearInventoryData data) {
        // Guard against finishing the same quick use twice.
        if (!data.pendingQuickUseActive) return;
        // The flag is cleared first, so a second call returns at the guard above.
        data.pendingQuickUseActive      = false;
        data.pendingQuickUsePhase       = 0;
        data.pendingQuickUseTotalTicks  = 0;

        ItemStack leftOver = player.m_150109_().f_35974_.get(0);
        player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();   // clear hotbar on the client
        UseStatePacket.sendTo(player, false, ItemStack.f_41583_); // end the use state on the client

        // The leftover is "ours" only if it's the same stack we parked in slot 0.
        boolean ours = !leftOver.m_41619_() && !data.pendingQuickUseTemplate.m_41619_()
                && ItemStack.m_150942_(leftOver, data.pendingQuickUseTemplate);
        data.pendingQuickUseTemplate = ItemStack.f_41583_;
        if (!leftOver.m_41619_()) {
            if (ours) {
                // Our stack — put it back into the rig.
                boolean placed = false;
                if (data.pendingQuickUseFoundInGrid) {
                    // The stored rotation is tried first at the old cell, then the other rotation,
                    // then any free space in the grid.
                    placed = tryPlaceAtPreferredRotation(data, leftOver,
                            data.pendingQuickUseX, data.pendingQuickUseY, data.pendingQuickUseRotated,
                            data.pendingQuickUsePinned);
                    if (!placed) placed = tryFitIntoGrid(data, leftOver, data.pendingQuickUsePinned);
                } else if (data.pendingQuickUseSlot != null) {
                    // The source slot may have been filled during the phase. If so, the stack goes
                    // into the grid instead.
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
                // Doesn't fit anywhere — drop it near the player.
                if (!placed) {
                    player.m_36176_(leftOver, false);
                }
            } else {
                // Leftover isn't ours — put it into the grid unless the active weapon
                // slot already holds the same stack.
                GearSlot activeSlot = switch (data.activeWeaponSlot) {
                    case 2 -> GearSlot.SECONDARY_WEAPON; case 3 -> GearSlot.KNIFE;
                    case 4 -> GearSlot.GRENADE;          default -> GearSlot.MAIN_WEAPON; };
                ItemStack recorded = data.getSlot(activeSlot);
                boolean handled = !recorded.m_41619_() && ItemStack.m_150942_(recorded, leftOver);
                // A foreign leftover that fits nowhere is dropped rather than lost. It goes in
                // unpinned.
                if (!handled && !tryFitIntoGrid(data, leftOver, false)) {
                    player.m_36176_(leftOver, false);
                }
            }
        }
        // These are reset even when the leftover was empty, so the next quick use starts clean.
        data.pendingQuickUseSlot  = null;
        data.pendingQuickUseX     = -1;
        data.pendingQuickUseY     = -1;
        data.pendingQuickUseRotated = 0;
        data.pendingQuickUsePinned  = false;

        TaczAmmoBridge.refreshAmmoMirror(player);

        // Mirror the gear back to the player if the active weapon slot has no cooldown left.
        int active = data.activeWeaponSlot;
        // An activeWeaponSlot outside 1 to length-1 skips the mirror instead of indexing out of
        // range.
        if (active >= 1 && active < data.slotCooldowns.length && data.slotCooldowns[active] <= 0) {
            GearEvents.mirrorGearToPlayer(player, data);
        }

        SyncGearPacket.sendTo(player);
    }

    /**
     * Any number other than 2, 3 or 4, including 0 and negatives, maps to the main weapon slot.
     */
    private GearSlot weaponSlotFromNumber(int num) {
        return switch (num) {
            case 2  -> GearSlot.SECONDARY_WEAPON;
            case 3  -> GearSlot.KNIFE;
            case 4  -> GearSlot.GRENADE;
            default -> GearSlot.MAIN_WEAPON;
        };
    }

    /**
     * Places an item at (x, y), trying the preferred rotation first and then the other one.
     */
    private static boolean tryPlaceAtPreferredRotation(GearInventoryData data,
                                                        ItemStack stack,
                                                        int x, int y,
                                                        int preferredRotation,
                                                        boolean pinned) {
        if (tryPlaceAtRotation(data, stack, x, y, preferredRotation, pinned)) return true;
        // (r + 1) % 2 flips 0 and 1. Preferred 0 tries 1 next, and preferred 1 tries 0.
        return tryPlaceAtRotation(data, stack, x, y, (preferredRotation + 1) % 2, pinned);
    }

    private static boolean tryPlaceAtRotation(GearInventoryData data, ItemStack stack,
                                              int x, int y, int rotation, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        // Odd rotations swap the footprint. A 2-wide, 3-tall item at rotation 1 occupies 3 wide by
        // 2 tall.
        boolean rot = rotation % 2 != 0;
        int w = rot ? size.height() : size.width();
        int h = rot ? size.width()  : size.height();
        if (data.getGrid().canPlace(x, y, w, h, null)) {
            // The grid stores its own copy of the stack.
            GridStack gs = new GridStack(stack.m_41777_(), x, y, rotation);
            gs.setPinned(pinned);
            data.getGrid().getItems().add(gs);
            return true;
        }
        return false;
    }

    /** Tries to find free space for an item in the grid; rotation 0 preferred. */
    private static boolean tryFitIntoGrid(GearInventoryData data, ItemStack stack, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int w = size.width();
        int h = size.height();
        // The scan assumes an 8-wide, 10-tall grid and takes the first free top-left cell row by
        // row. A 3-wide, 2-tall item tries columns 0 to 5 and rows 0 to 8.
        for (int cy = 0; cy <= 10 - h; cy++) {
            for (int cx = 0; cx <= 8 - w; cx++) {
                if (data.getGrid().canPlace(cx, cy, w, h, null)) {
                    GridStack gs = new GridStack(stack.m_41777_(), cx, cy, 0);
                    gs.setPinned(pinned);
                    data.getGrid().getItems().add(gs);
                    return true;
                }
            }
        }
        // Square items look the same rotated, so the second pass runs only when width and height
        // differ. An item larger than the grid never enters either loop and returns false.
        if (w != h) {
            for (int cy = 0; cy <= 10 - w; cy++) {
                for (int cx = 0; cx <= 8 - h; cx++) {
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
