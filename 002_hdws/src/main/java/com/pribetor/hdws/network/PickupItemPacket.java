/*
 * Handles server-side pickup of a dropped item into the player's gear grid. The client names an
 * item entity by UUID, and the handler checks that it still exists within reach and inserts a copy
 * of its stack into the grid. It then shrinks or removes the entity by the amount that fit and
 * resyncs the gear.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PickupItemPacket {

    private final UUID entityUuid;

    public PickupItemPacket(UUID entityUuid) {
        this.entityUuid = entityUuid;
    }

    public PickupItemPacket(FriendlyByteBuf buf) {
        this.entityUuid = buf.readUUID();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(entityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // getEntity looks the UUID up only in the player's current level.
            ServerLevel level = (ServerLevel) player.level();
            Entity entity = level.getEntity(entityUuid);
            if (!(entity instanceof ItemEntity itemEntity)) return;
            if (itemEntity.isRemoved()) return;
            // distanceToSqr returns a squared distance, so 16.0 limits pickup to 4 blocks.
            if (player.distanceToSqr(itemEntity) > 16.0) return;

            ItemStack stackToPick = itemEntity.getItem();
            if (stackToPick.isEmpty()) return;

            player.getCapability(GearCapability.GEAR).ifPresent(capability -> {
                GearInventoryData data = (GearInventoryData) capability;
                int originalCount = stackToPick.getCount();

                // The grid gets a copy; the entity's stack is changed only below, once the
                // leftover count is known.
                ItemStack copyToInsert = stackToPick.copy();
                ItemStack remaining = data.getGrid().addItem(copyToInsert);

                // Example: with 64 on the ground and 40 that fit, remaining holds 24, so inserted
                // is 40 and the entity keeps 24. When nothing fits, the entity stays as it was and
                // no sync is sent.
                int insertedCount = originalCount - remaining.getCount();
                if (insertedCount > 0) {
                    if (remaining.isEmpty()) {
                        itemEntity.discard();
                    } else {
                        ItemStack leftover = stackToPick.copy();
                        leftover.setCount(remaining.getCount());
                        itemEntity.setItem(leftover);
                    }
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncGearPacket(data.serializeNBT()));
                }
            });
        });
        context.setPacketHandled(true);
    }
}
