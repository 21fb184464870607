package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearSlot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client to server when the player picks a weapon slot.
 *
 * Before switching, the old weapon slot (if off cooldown) is updated from the
 * item in inventory slot 0:
 *   (a) In-hand item matches the recorded old weapon → save a copy to the gear slot.
 *   (b) Hand is empty and the old slot is the grenade slot → clear the grenade slot.
 * Then the new slot becomes active; if it is on cooldown, inventory slot 0 is
 * emptied, otherwise the gear is mirrored to the player.
 */
public class SelectWeaponPacket {
    private final int weaponSlot;

    public SelectWeaponPacket(int weaponSlot) {
        this.weaponSlot = weaponSlot;
    }

    public SelectWeaponPacket(FriendlyByteBuf buf) {
        this.weaponSlot = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(weaponSlot);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                // Valid weapon slots run from 1 to slotCooldowns.length - 1; with length 5 that is
                // 1 to 4. Anything else is ignored.
                if (weaponSlot < 1 || weaponSlot >= data.slotCooldowns.length) return;
                // Reselecting the active slot does nothing, so the recorded gear is not rewritten.
                if (data.activeWeaponSlot == weaponSlot) return;

                int old = data.activeWeaponSlot;
                // When the previous slot is outside the valid range, the save step is skipped
                // entirely.
                if (old >= 1 && old < data.slotCooldowns.length) {
                    if (data.slotCooldowns[old] <= 0) {
                        GearSlot oldGear = GearEvents.weaponSlotFromNumber(old);
                        var inv = player.getInventory();
                        ItemStack inHand = inv.items.get(0);
                        ItemStack recordedOld = data.getSlot(oldGear);

                        if (!inHand.isEmpty()) {
                            // Save current in-hand if it matches the old weapon slot
                            if (!recordedOld.isEmpty() && inHand.getItem() == recordedOld.getItem()) {
                                // A copy is stored so later changes to the inventory stack do not
                                // alter the recorded gear.
                                data.setSlot(oldGear, inHand.copy());
                            }
                        } else {
                            // Current in-hand is empty — clear a recorded grenade.
                            if (!recordedOld.isEmpty() && oldGear == GearSlot.GRENADE) {
                                data.setSlot(oldGear, ItemStack.EMPTY);
                            }
                        }
                    }
                    // If on cooldown: leave the recorded gear slot untouched.
                }

                // The new slot is set before the cooldown branch, so mirrorGearToPlayer receives
                // data that already names it.
                data.activeWeaponSlot = weaponSlot;

                // Target slot on cooldown → empty the hand instead of mirroring gear.
                if (data.slotCooldowns[weaponSlot] > 0) {
                    player.getInventory().items.set(0, ItemStack.EMPTY);
                } else {
                    GearEvents.mirrorGearToPlayer(player, data);
                }

                // A sync is sent in both branches, since the active slot changed either way.
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
