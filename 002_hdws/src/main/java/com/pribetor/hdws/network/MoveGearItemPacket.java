/*
 * Applies a client's drag-and-drop of a gear item on the server, moving it from a source location
 * (grid cell, equipment slot or belt plate slot) to a target location with a rotation. The handler
 * reads the item at the source through getItemFromLocation and branches on the target: grid
 * placement, merge or swap; plate staging through PlateArmorBridge; or a checked move into an
 * equipment slot that sends the displaced item back toward the source. A grid-to-AUTO_EQUIP
 * request instead picks the slot from the item's kind. The handled paths end with
 * PlateArmorBridge.refreshMirror and SyncGearPacket.sendTo, so a move refused inside a target
 * handler still syncs and the client's view snaps back; an empty source item ends the handler
 * without a sync.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.gear.WeaponDelayConfig;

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

/**
 * The fields are final and are set once by either constructor, so a packet is a fixed description
 * of one move.
 */
public class MoveGearItemPacket {

    /**
     * GRID is the only location that uses x/y coordinates. AUTO_EQUIP acts only as a target with a
     * GRID source; in any other position toGearSlot maps it to null and the move does nothing.
     */
    public enum Location {
        GRID,
        MAIN_WEAPON,
        SECONDARY_WEAPON,
        KNIFE,
        GRENADE,
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS,
        PLATE_1,
        PLATE_2,
        AUTO_EQUIP
    }

    /**
     * fromX and fromY name a grid cell only when fromLoc is GRID; other locations ignore them.
     */
    private final Location fromLoc;
    private final int fromX;
    private final int fromY;
    private final Location toLoc;
    private final int toX;
    private final int toY;
    /**
     * Only the parity of the rotation matters for footprints: odd values swap width and height.
     * The value is stored on the GridStack as given.
     */
    private final int rotated;

    public MoveGearItemPacket(Location fromLoc, int fromX, int fromY, Location toLoc, int toX, int toY, int rotated) {
        this.fromLoc = fromLoc;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toLoc = toLoc;
        this.toX = toX;
        this.toY = toY;
        this.rotated = rotated;
    }

    /**
     * Reads the fields in exactly the order encode writes them, so the two must change together.
     */
    public MoveGearItemPacket(FriendlyByteBuf buf) {
        this.fromLoc = buf.m_130066_(Location.class);
        this.fromX = buf.readInt();
        this.fromY = buf.readInt();
        this.toLoc = buf.m_130066_(Location.class);
        this.toX = buf.readInt();
        this.toY = buf.readInt();
        this.rotated = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(fromLoc);
        buf.writeInt(fromX);
        buf.writeInt(fromY);
        buf.m_130068_(toLoc);
        buf.writeInt(toX);
        buf.writeInt(toY);
        buf.writeInt(rotated);
    }

    /**
     * The move runs inside enqueueWork, and setPacketHandled is called right after queuing rather
     * than after the work finishes.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is no gear to change.
            if (player == null) return;

            player.getCapability(GearCapability.GEAR).ifPresent(gear -> {
                // The cast requires the GEAR capability instance to be a GearInventoryData.
                GearInventoryData data = (GearInventoryData) gear;

                // Auto-equip syncs and returns on its own, so it skips the cooldown-gated
                // mirrorGearToPlayer below.
                if (toLoc == Location.AUTO_EQUIP && fromLoc == Location.GRID) {
                    handleAutoEquip(player, data, fromX, fromY);
                    PlateArmorBridge.refreshMirror(player, data);
                    SyncGearPacket.sendTo(player);
                    return;
                }

                // Target handlers place this m_41777_ result; if the source yields a stack for
                // which m_41619_ holds, the handler stops before any sync.
                ItemStack movingStack = getItemFromLocation(player, data, fromLoc, fromX, fromY).m_41777_();
                if (movingStack.m_41619_()) return;

                if (toLoc == Location.GRID) {
                    handleGridTarget(player, data, movingStack);
                } else if (toLoc == Location.PLATE_1 || toLoc == Location.PLATE_2) {
                    // The plate handler re-reads the source itself and gets the fields as
                    // arguments.
                    handlePlateTarget(player, data, fromLoc, fromX, fromY, toLoc, rotated);
                } else {
                    handleEquipmentTarget(player, data, movingStack);
                }

                // Final sync before the packet handler returns.
                // Only mirror the gear onto the player while the active weapon slot is off cooldown.
                if (data.slotCooldowns[data.activeWeaponSlot] <= 0) {
                    // triggerWeaponEquipIfNeeded has just set the new slot's cooldown to its
                    // delay, so a freshly equipped weapon with a positive delay is not mirrored
                    // here.
                    GearEvents.mirrorGearToPlayer(player, data);
                }
                PlateArmorBridge.refreshMirror(player, data);
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Footprint example: a 2-wide, 3-tall item with rotated 1 gives w = 3 and h = 2. If the
     * footprint can be placed, the item moves there. Otherwise a drop that overlaps exactly one
     * stack either merges into it or, for grid-to-grid drops, swaps with it. Every other case
     * leaves everything unchanged.
     */
    private void handleGridTarget(ServerPlayer player, GearInventoryData data, ItemStack movingStack) {
        boolean fromPlate = isPlateLocation(fromLoc);
        GridItemProperties.Size size = GridItemProperties.get(movingStack);
        boolean isRot = rotated % 2 != 0;
        int w = isRot ? size.height() : size.width();
        int h = isRot ? size.width() : size.height();
        // A grid source keeps its own GridStack object through the move, so its pin state travels
        // with it.
        GridStack sourceGridStack = (fromLoc == Location.GRID) ? data.getGrid().getStackAt(fromX, fromY) : null;

        if (data.getGrid().canPlace(toX, toY, w, h, sourceGridStack)) {
            // For a GRID source this removes the stack at the source cell, which is the same
            // object as sourceGridStack, so it must be added back below.
            removeItemFromLocation(player, data, fromLoc, fromX, fromY);
            // Emptying an armor gear slot also clears the player's matching vanilla armor slot.
            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);

            if (sourceGridStack != null) {
                sourceGridStack.setX(toX);
                sourceGridStack.setY(toY);
                sourceGridStack.setRotation(rotated);
                sourceGridStack.setStack(movingStack);
                if (!data.getGrid().getItems().contains(sourceGridStack)) data.getGrid().getItems().add(sourceGridStack);
            } else {
                GridStack placed = new GridStack(movingStack, toX, toY, rotated);
                // Only equipment sources pass a pin to the new grid stack, and the slot's own pin
                // is then cleared; plate sources start unpinned.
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
            // A zero-count or multi-stack overlap falls through both branches below, so the move
            // is refused.
            List<GridStack> overlapping = data.getGrid().getStacksInArea(toX, toY, w, h, sourceGridStack);
            if (overlapping.size() == 1) {
                GridStack targetGridStack = overlapping.get(0);

                if (isSameItem(targetGridStack.getStack(), movingStack)) {
                    // Merge into the matching stack up to its max stack size
                    ItemStack targetStack = targetGridStack.getStack();
                    int maxStack = targetStack.m_41741_();
                    int space = maxStack - targetStack.m_41613_();
                    // Example: with a max of 64, a target holding 60 and 10 moving, 4 transfer and
                    // 6 remain. A grid or equipment source has its count rewritten to the remainder.
                    if (space > 0) {
                        int transfer = Math.min(movingStack.m_41613_(), space);
                        // A plate source merges only if all of it fits.
                        if (fromPlate && transfer < movingStack.m_41613_()) return;
                        // When every moving item fits, the source is emptied as it would be by a
                        // full move.
                        targetStack.m_41769_(transfer);
                        movingStack.m_41774_(transfer);
                        if (movingStack.m_41619_()) {
                            removeItemFromLocation(player, data, fromLoc, fromX, fromY);
                            if (fromLoc != Location.GRID && !fromPlate) {
                                GearSlot srcSlot = toGearSlot(fromLoc);
                                if (srcSlot != null) data.setSlotPinned(srcSlot, false);
                            }
                            if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
                        } else if (sourceGridStack != null) {
                            sourceGridStack.getStack().m_41764_(movingStack.m_41613_());
                        } else if (fromLoc != Location.GRID && !fromPlate) {
                            GearSlot srcSlot = toGearSlot(fromLoc);
                            if (srcSlot != null) data.setSlot(srcSlot, movingStack);
                        }
                    }
                } else if (fromLoc == Location.GRID && sourceGridStack != null && toX == targetGridStack.getX() && toY == targetGridStack.getY()) {
                    int sourceX = sourceGridStack.getX();
                    int sourceY = sourceGridStack.getY();

                    // Both stacks are taken out first so the canPlace checks below see their cells
                    // as free.
                    data.getGrid().getItems().remove(sourceGridStack);
                    data.getGrid().getItems().remove(targetGridStack);

                    GridItemProperties.Size targetSize = GridItemProperties.get(targetGridStack.getStack());
                    boolean targetIsRot = targetGridStack.getRotation() % 2 != 0;
                    int tw = targetIsRot ? targetSize.height() : targetSize.width();
                    int th = targetIsRot ? targetSize.width() : targetSize.height();

                    boolean canPlaceMoving = data.getGrid().canPlace(toX, toY, w, h, null);
                    // The target goes back to the source's origin in its own rotation. The extra
                    // test refuses the swap when the two new footprints would overlap. Example: a
                    // source at (0,0), a 2x2 target at (1,0) and a 1x1 moving item give 1 < 0+2, 0
                    // < 1+1, 0 < 0+2 and 0 < 0+1, so the swap is refused.
                    boolean canPlaceTarget = data.getGrid().canPlace(sourceX, sourceY, tw, th, null)
                            && !(toX < sourceX + tw && sourceX < toX + w && toY < sourceY + th && sourceY < toY + h);

                    if (canPlaceMoving && canPlaceTarget) {
                        GridStack moved = new GridStack(movingStack, toX, toY, rotated);
                        moved.setPinned(sourceGridStack.isPinned());
                        data.getGrid().getItems().add(moved);

                        GridStack returned = new GridStack(targetGridStack.getStack(), sourceX, sourceY, targetGridStack.getRotation());
                        returned.setPinned(targetGridStack.isPinned());
                        data.getGrid().getItems().add(returned);
                    } else {
                        data.getGrid().getItems().add(sourceGridStack);
                        data.getGrid().getItems().add(targetGridStack);
                    }
                }
            }
        }
    }

    /**
     * Moves a plate onto a belt plate slot and stages it there. Whatever plate occupied that
     * slot is cancelled or extracted and put back at the source location, or fitted into the
     * grid or dropped if it cannot go there.
     */
    private void handlePlateTarget(ServerPlayer player, GearInventoryData data, Location fromLoc, int fromX, int fromY, Location toLoc, int rotated) {
        if (fromLoc == toLoc) return; // dropped back onto its own belt slot
        // PLATE_1 maps to bridge index 0 and PLATE_2 to index 1, the same mapping used elsewhere
        // in this class.
        int idx = (toLoc == Location.PLATE_1) ? 0 : 1;

        ItemStack movingStack = getItemFromLocation(player, data, fromLoc, fromX, fromY).m_41777_();
        if (movingStack.m_41619_()) return;
        // Only plates may go onto belt slots; anything else is rejected and snaps back on sync.
        if (!isDefinitePlate(player, movingStack)) return;
        // Reject silently if the bridge refuses this plate for the target slot.
        if (!PlateArmorBridge.canAccept(player, idx, movingStack)) return;

        // Remember the source pin state before removal
        GridStack sourceGs = (fromLoc == Location.GRID) ? data.getGrid().getStackAt(fromX, fromY) : null;
        // The pin is read before removal, because a displaced plate sent back to the grid cell
        // inherits it.
        boolean sourcePinned = sourceGs != null && sourceGs.isPinned();

        // Take out what occupies the target slot: a staged plate is cancelled,
        // otherwise the equipped plate is extracted.
        ItemStack displaced = PlateArmorBridge.cancelStaging(data, idx);
        // A staged plate comes back from cancelStaging and the client is told staging stopped;
        // only when nothing was staged is the equipped plate extracted instead.
        if (!displaced.m_41619_()) {
            AutoUsePacket.sendTo(player, false, 0);
        } else {
            displaced = PlateArmorBridge.extractPlate(player, idx);
        }

        // Remove the source item and clear its slot state
        removeItemFromLocation(player, data, fromLoc, fromX, fromY);
        if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);
        if (fromLoc != Location.GRID && !isPlateLocation(fromLoc)) {
            GearSlot src = toGearSlot(fromLoc);
            if (src != null) data.setSlotPinned(src, false);
        }

        // Stage source onto target belt slot
        PlateArmorBridge.beginStaging(data, idx, movingStack);
        // The client gets the staging start with the target slot's current plate cooldown.
        AutoUsePacket.sendTo(player, true, data.plateCooldowns[idx]);

        // Place displaced target plate at source location
        if (!displaced.m_41619_()) {
            if (isPlateLocation(fromLoc)) {
                int srcIdx = (fromLoc == Location.PLATE_1) ? 0 : 1;
                // A plate-to-plate move swaps by staging the displaced plate on the source belt
                // slot.
                PlateArmorBridge.beginStaging(data, srcIdx, displaced);
                AutoUsePacket.sendTo(player, true, data.plateCooldowns[srcIdx]);
            } else if (fromLoc == Location.GRID) {
                // The displaced plate tries the source cell with the packet's rotation and the
                // source's pin. If that fails, fitOrDrop searches the whole grid or drops it.
                if (!placeGridItem(data, displaced, fromX, fromY, rotated, sourcePinned)) {
                    fitOrDrop(data, player, displaced);
                }
            } else {
                GearSlot src = toGearSlot(fromLoc);
                // An equipment source slot was emptied by removeItemFromLocation, so it normally
                // takes the displaced plate; if not, the plate is fitted or dropped.
                if (src != null && data.getSlot(src).m_41619_()) {
                    data.setSlot(src, displaced);
                } else {
                    fitOrDrop(data, player, displaced);
                }
            }
        }
    }

    /**
     * Validates the item for the target slot and records the source's and target's pin and
     * rotation state before anything is removed. It then places the item, starts the weapon
     * cooldown if needed and sends the previous occupant back toward the source.
     */
    private void handleEquipmentTarget(ServerPlayer player, GearInventoryData data, ItemStack movingStack) {
        GearSlot targetGearSlot = toGearSlot(toLoc);
        if (targetGearSlot == null) return;

        boolean isValid = true;
        if (toLoc == Location.HELMET || toLoc == Location.CHESTPLATE || toLoc == Location.LEGGINGS || toLoc == Location.BOOTS) {
            // Armor slots need an ArmorItem whose m_40402_ equals the slot from
            // getVanillaEquipmentSlot; a chest piece dropped on the helmet slot fails here.
            if (!(movingStack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != getVanillaEquipmentSlot(toLoc)) {
                isValid = false;
            }
            // Body armor slots are for regular armor only — plates belong in their belt slots.
            if (isValid && isDefinitePlate(player, movingStack)) {
                isValid = false;
            }
        }

        // Wrong-type drops are rejected silently; the sync returns the item to its real position.
        if (toLoc == Location.GRENADE && !isGrenadeLike(movingStack)) isValid = false;
        // Weapon slots accept whatever SlotRules allows for them.
        if ((toLoc == Location.MAIN_WEAPON || toLoc == Location.SECONDARY_WEAPON || toLoc == Location.KNIFE)
                && !SlotRules.fitsWeaponSlot(targetGearSlot, movingStack)) isValid = false;
        // Plates belong in belt slots only — double-guard against accidental drop onto weapons.
        if (isValid && (toLoc == Location.MAIN_WEAPON || toLoc == Location.SECONDARY_WEAPON || toLoc == Location.KNIFE)
                && isDefinitePlate(player, movingStack)) {
            isValid = false;
        }

        if (!isValid) return;

        // The previous occupant is captured before setSlot overwrites it.
        ItemStack targetStack = data.getSlot(targetGearSlot).m_41777_();
        GridStack sourceGridStackForReturn = (fromLoc == Location.GRID) ? data.getGrid().getStackAt(fromX, fromY) : null;
        int sourceRotationForReturn = (sourceGridStackForReturn != null) ? sourceGridStackForReturn.getRotation() : 0;
        boolean sourcePinned = sourceGridStackForReturn != null && sourceGridStackForReturn.isPinned();
        // Only a non-grid source gets a gear slot to return the occupant to; a grid source sends
        // it back to the grid instead.
        GearSlot sourceGearSlot = (sourceGridStackForReturn == null) ? toGearSlot(fromLoc) : null;
        boolean sourceSlotPinned = sourceGearSlot != null && data.isSlotPinned(sourceGearSlot);
        boolean targetSlotWasPinned = data.isSlotPinned(targetGearSlot);

        removeItemFromLocation(player, data, fromLoc, fromX, fromY);
        if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, ItemStack.f_41583_);

        data.setSlot(targetGearSlot, movingStack);
        // The target slot takes the pin of the moved item, whether that came from a grid stack or
        // from a gear slot.
        data.setSlotPinned(targetGearSlot, sourcePinned || sourceSlotPinned);
        if (isArmorLocation(toLoc)) updateVanillaArmorSlot(player, toLoc, movingStack);

        triggerWeaponEquipIfNeeded(player, data, targetGearSlot, movingStack);

        // No mirrorGearToPlayer here — the final sync at end of handle() covers everything.

        if (!targetStack.m_41619_()) {
            // A return to the grid tries, in order: the source origin in the source's rotation,
            // the same origin turned 90 degrees (non-square items only), a first-fit scan in
            // rotation 0, and finally m_36176_ on the player.
            if (fromLoc == Location.GRID) {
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
                    if (targetSize.width() != targetSize.height()) {
                        // Example: a source rotation of 3 gives altRot (3+1)%4 = 0, so a 1x2 item
                        // is retried as w = 1, h = 2.
                        int altRot = (sourceRotationForReturn + 1) % 4;
                        int altW = (altRot % 2 != 0) ? targetSize.height() : targetSize.width();
                        int altH = (altRot % 2 != 0) ? targetSize.width() : targetSize.height();
                        if (data.getGrid().canPlace(fromX, fromY, altW, altH, null)) {
                            GridStack alt = new GridStack(targetStack, fromX, fromY, altRot);
                            alt.setPinned(targetSlotWasPinned);
                            data.getGrid().getItems().add(alt);
                            placed = true;
                        }
                    }
                    if (!placed) {
                        // The scan runs row by row over an 8-column, 10-row area and takes the
                        // first free origin. A 2-wide, 3-tall item checks cy from 0 to 7 and cx
                        // from 0 to 6.
                        for (int cy = 0; cy <= 10 - targetSize.height(); cy++) {
                            for (int cx = 0; cx <= 8 - targetSize.width(); cx++) {
                                if (data.getGrid().canPlace(cx, cy, targetSize.width(), targetSize.height(), null)) {
                                    GridStack anywhere = new GridStack(targetStack, cx, cy, 0);
                                    anywhere.setPinned(targetSlotWasPinned);
                                    data.getGrid().getItems().add(anywhere);
                                    placed = true;
                                    break;
                                }
                            }
                            if (placed) break;
                        }
                    }
                    if (!placed) player.m_36176_(targetStack, false);
                }
            } else {
                // The occupant takes over the source gear slot along with the target slot's old
                // pin; an armor source also updates the vanilla slot.
                data.setSlot(sourceGearSlot, targetStack);
                data.setSlotPinned(sourceGearSlot, targetSlotWasPinned);
                if (isArmorLocation(fromLoc)) updateVanillaArmorSlot(player, fromLoc, targetStack);
            }
        }
    }

    /**
     * Example: a pinned helmet ArmorItem at a grid cell moves into an empty HELMET slot, stays
     * pinned and is set on the player's head slot. If the helmet slot is occupied, nothing
     * changes.
     */
    private void handleAutoEquip(ServerPlayer player, GearInventoryData data, int gx, int gy) {
        GridStack gs = data.getGrid().getStackAt(gx, gy);
        if (gs == null) return;
        ItemStack stack = gs.getStack().m_41777_();

        // Plates belong in the dedicated belt slots, not the helmet/chest body-armor slots.
        if (isDefinitePlate(player, stack)) {
            // A return of -1 means no belt slot can start staging this plate, and the grid is left
            // untouched.
            int free = PlateArmorBridge.firstStartablePlateSlot(player, data, stack);
            if (free == -1) return; // no belt slot can take it right now
            data.getGrid().getItems().remove(gs);
            PlateArmorBridge.beginStaging(data, free, stack);
            AutoUsePacket.sendTo(player, true, data.plateCooldowns[free]);
            return;
        }

        GearSlot targetSlot = null;
        // Slots are chosen in priority order: armor by its equipment slot, then grenade, knife,
        // pistol and general weapon. An item matching none stays in the grid.
        if (stack.m_41720_() instanceof ArmorItem armor) {
            targetSlot = switch (armor.m_40402_()) {
                case HEAD -> GearSlot.HELMET;
                case CHEST -> GearSlot.CHESTPLATE;
                case LEGS -> GearSlot.LEGGINGS;
                case FEET -> GearSlot.BOOTS;
                default -> null;
            };
        } else if (isGrenadeLike(stack)) {
            targetSlot = GearSlot.GRENADE;
        } else if (SlotRules.isKnife(stack)) {
            targetSlot = GearSlot.KNIFE;
        } else if (SlotRules.isPistol(stack)) {
            targetSlot = GearSlot.SECONDARY_WEAPON;
        } else if (isWeaponLike(stack)) {
            targetSlot = GearSlot.MAIN_WEAPON;
        }

        // Auto-equip only fills empty slots and never swaps.
        if (targetSlot != null && data.getSlot(targetSlot).m_41619_()) {
            boolean pin = gs.isPinned();
            data.getGrid().getItems().remove(gs);
            data.setSlot(targetSlot, stack);
            data.setSlotPinned(targetSlot, pin);
            if (stack.m_41720_() instanceof ArmorItem armorItem) player.m_8061_(armorItem.m_40402_(), stack.m_41777_());

            // No mirrorGearToPlayer here — the final sync at end of handle() covers everything.

            int weaponSlotNum = getWeaponSlotNumber(targetSlot);
            if (weaponSlotNum != -1) {
                data.activeWeaponSlot = weaponSlotNum;
                int delay = WeaponDelayConfig.getDelay(stack.m_41720_());
                data.slotCooldowns[weaponSlotNum] = delay;
                data.maxSlotCooldowns[weaponSlotNum] = delay;
                player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
            }
        }
    }

    // True if `stack` belongs in a belt plate slot: either one of the plate slot types accepts it,
    // or its registry path contains "plate".
    private boolean isDefinitePlate(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        for (String type : PlateArmorBridge.PLATE_SLOT_TYPES) {
            if (PlateArmorBridge.slotAccepts(player, type, stack)) return true;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Locale.ROOT keeps the substring test independent of the server's default locale.
        return id != null && id.m_135815_().toLowerCase(Locale.ROOT).contains("plate");
    }

    private static boolean isPlateLocation(Location loc) {
        return loc == Location.PLATE_1 || loc == Location.PLATE_2;
    }

    /**
     * Places the stack at the given origin and rotation with the given pin. It returns false and
     * changes nothing when the footprint does not fit.
     */
    private boolean placeGridItem(GearInventoryData data, ItemStack stack, int x, int y, int rotation, boolean pinned) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        boolean isRot = rotation % 2 != 0;
        int w = isRot ? size.height() : size.width();
        int h = isRot ? size.width() : size.height();
        if (!data.getGrid().canPlace(x, y, w, h, null)) return false;
        GridStack gs = new GridStack(stack, x, y, rotation);
        gs.setPinned(pinned);
        data.getGrid().getItems().add(gs);
        return true;
    }

    /**
     * Tries every origin unrotated, then every origin rotated, row by row, and drops the stack on
     * the player only when neither fits. A square item repeats the same search in its second pass.
     * The new GridStack's rotation is 0 or 1, and its pin is left at the GridStack default.
     */
    private void fitOrDrop(GearInventoryData data, ServerPlayer player, ItemStack stack) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        for (int orientation = 0; orientation < 2; orientation++) {
            int w = (orientation == 0) ? size.width() : size.height();
            int h = (orientation == 0) ? size.height() : size.width();
            for (int cy = 0; cy <= 10 - h; cy++) {
                for (int cx = 0; cx <= 8 - w; cx++) {
                    if (data.getGrid().canPlace(cx, cy, w, h, null)) {
                        data.getGrid().getItems().add(new GridStack(stack, cx, cy, orientation));
                        return;
                    }
                }
            }
        }
        player.m_36176_(stack, false);
    }

    private boolean isArmorLocation(Location loc) {
        return loc == Location.HELMET || loc == Location.CHESTPLATE || loc == Location.LEGGINGS || loc == Location.BOOTS;
    }

    private EquipmentSlot getVanillaEquipmentSlot(Location loc) {
        return switch (loc) {
            case HELMET -> EquipmentSlot.HEAD;
            case CHESTPLATE -> EquipmentSlot.CHEST;
            case LEGGINGS -> EquipmentSlot.LEGS;
            case BOOTS -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    /**
     * Equipping a weapon slot makes it the active slot and starts that slot's cooldown at the
     * item's configured delay, with the maximum set to match. Slots that are not weapon slots are
     * ignored.
     */
    private void triggerWeaponEquipIfNeeded(ServerPlayer player, GearInventoryData data, GearSlot targetSlot, ItemStack stack) {
        int weaponSlotNum = getWeaponSlotNumber(targetSlot);
        if (weaponSlotNum != -1) {
            data.activeWeaponSlot = weaponSlotNum;
            int delay = WeaponDelayConfig.getDelay(stack.m_41720_());
            data.slotCooldowns[weaponSlotNum] = delay;
            data.maxSlotCooldowns[weaponSlotNum] = delay;
            // No mirror here — the packet handler's final sync is the only mirror callsite.
            player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
        }
    }

    /**
     * Gives the index used for activeWeaponSlot and the cooldown arrays, 1 to 4, with -1 for armor
     * and plate slots. A null slot would fail in the switch, but both callers pass a checked
     * non-null slot.
     */
    private int getWeaponSlotNumber(GearSlot slot) {
        return switch (slot) {
            case MAIN_WEAPON -> 1;
            case SECONDARY_WEAPON -> 2;
            case KNIFE -> 3;
            case GRENADE -> 4;
            default -> -1;
        };
    }

    /**
     * Class checks come first; then any item in the tacz namespace counts, and finally the
     * registry path is checked for weapon keywords. For example, a path such as "compact_smg"
     * matches on "smg".
     */
    private boolean isWeaponLike(ItemStack stack) {
        // Vanilla / modded melee and bows — any DiggerItem counts, including axes
        // that are not literally "swords".
        if (stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof DiggerItem
                || stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem) return true;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return false;
        if ("tacz".equals(id.m_135827_())) return true;
        String path = id.m_135815_().toLowerCase();
        return path.contains("gun") || path.contains("rifle") || path.contains("pistol")
                || path.contains("shotgun") || path.contains("sniper") || path.contains("smg")
                || path.contains("revolver") || path.contains("weapon");
    }

    /**
     * Locations with no vanilla equipment slot map to null and leave the player unchanged.
     */
    private void updateVanillaArmorSlot(ServerPlayer player, Location loc, ItemStack stack) {
        EquipmentSlot eqSlot = getVanillaEquipmentSlot(loc);
        if (eqSlot != null) {
            // No mirror here — the final sync at end of handle() is the only mirror callsite.
            player.m_8061_(eqSlot, stack.m_41777_());
        }
    }

    /**
     * Merging only happens when ItemStack.m_150942_ accepts both stacks.
     */
    private boolean isSameItem(ItemStack stack1, ItemStack stack2) {
        return ItemStack.m_150942_(stack1, stack2);
    }

    /**
     * A staged belt plate is read from the gear data's plate slot, otherwise the plate currently
     * held by the bridge. Callers apply m_41777_ to the result before placing it.
     */
    private ItemStack getItemFromLocation(ServerPlayer player, GearInventoryData data, Location loc, int x, int y) {
        if (loc == Location.GRID) {
            GridStack gs = data.getGrid().getStackAt(x, y);
            return gs != null ? gs.getStack() : ItemStack.f_41583_;
        }
        if (loc == Location.PLATE_1 || loc == Location.PLATE_2) {
            int idx = (loc == Location.PLATE_1) ? 0 : 1;
            if (PlateArmorBridge.isStagingActive(data, idx)) {
                return data.getSlot(idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2);
            }
            return PlateArmorBridge.getPlate(player, idx);
        }
        GearSlot slot = toGearSlot(loc);
        return slot != null ? data.getSlot(slot) : ItemStack.f_41583_;
    }

    /**
     * Plate slots are emptied the same way handlePlateTarget empties its target: cancel staging,
     * or else extract the equipped plate. Clearing the vanilla armor slot is left to the callers.
     */
    private void removeItemFromLocation(ServerPlayer player, GearInventoryData data, Location loc, int x, int y) {
        if (loc == Location.GRID) {
            GridStack gs = data.getGrid().getStackAt(x, y);
            if (gs != null) data.getGrid().getItems().remove(gs);
            return;
        }
        if (loc == Location.PLATE_1 || loc == Location.PLATE_2) {
            int idx = (loc == Location.PLATE_1) ? 0 : 1;
            ItemStack staged = PlateArmorBridge.cancelStaging(data, idx);
            if (!staged.m_41619_()) {
                // A staged plate was cancelled; tell the client.
                AutoUsePacket.sendTo(player, false, 0);
            } else {
                PlateArmorBridge.extractPlate(player, idx);
            }
            return;
        }
        GearSlot slot = toGearSlot(loc);
        // GRID and AUTO_EQUIP have no gear slot, so nothing is cleared for them here.
        if (slot != null) data.setSlot(slot, ItemStack.f_41583_);
    }

    /**
     * Checks the registry path for "grenade" or "throwable" first. It then tests whether the item
     * implements the named tacz interface, looking the class up on every call. When that class is
     * not present, the result is false.
     */
    private boolean isGrenadeLike(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id != null) {
            String path = id.m_135815_().toLowerCase();
            if (path.contains("grenade") || path.contains("throwable")) return true;
        }
        try {
            Class<?> clazz = Class.forName("com.tacz.guns.api.item.IThrowable");
            return clazz.isInstance(stack.m_41720_());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps each gear location to its GearSlot; GRID and AUTO_EQUIP give null, which callers treat
     * as "no slot".
     */
    private GearSlot toGearSlot(Location loc) {
        return switch (loc) {
            case HELMET -> GearSlot.HELMET;
            case CHESTPLATE -> GearSlot.CHESTPLATE;
            case LEGGINGS -> GearSlot.LEGGINGS;
            case BOOTS -> GearSlot.BOOTS;
            case MAIN_WEAPON -> GearSlot.MAIN_WEAPON;
            case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON;
            case KNIFE -> GearSlot.KNIFE;
            case GRENADE -> GearSlot.GRENADE;
            case PLATE_1 -> GearSlot.PLATE_1;
            case PLATE_2 -> GearSlot.PLATE_2;
            default -> null;
        };
    }
}
