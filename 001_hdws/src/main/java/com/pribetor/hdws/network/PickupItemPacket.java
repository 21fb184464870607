/*
 * Lets a client ask the server to put a dropped item entity, named by its UUID, into the player's
 * gear grid. The handler looks the entity up in the sender's level and inserts a copy of its
 * stack. It writes any leftover back to the entity and sends the player fresh gear data only when
 * at least one item went in.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.StackSizeNormalizer;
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
        this.entityUuid = buf.m_130259_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(entityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            
            // The lookup is by UUID in the sender's own level, so an entity in another level is
            // not found and the request is dropped.
            Entity entity = ((ServerLevel)player.m_9236_()).m_8791_(entityUuid);
            // Pickup is refused when the value returned for the player-to-entity distance is
            // larger than 16.0.
            if (!(entity instanceof ItemEntity itemEntity) || itemEntity.m_213877_() || player.m_20280_(itemEntity) > 16.0) {
                return; // Not loaded, removed, or too far
            }
            
            ItemStack stackToPick = itemEntity.m_32055_();
            if (stackToPick.m_41619_()) return;

            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                int originalCount = stackToPick.m_41613_();
                // A copy is inserted so that the entity's own stack stays as it was until the
                // outcome is known.
                ItemStack copyToInsert = stackToPick.m_41777_();
                
                ItemStack remaining = data.getGrid().addItem(copyToInsert);
                StackSizeNormalizer.normalizeGearOnly(player, data);
                // For example, a 64-item stack with room for only 40 leaves remaining at 24, so
                // insertedCount is 40 and the entity keeps a 24-count copy.
                int insertedCount = originalCount - remaining.m_41613_();
                
                // When nothing fit, the entity is left alone and no sync is sent.
                if (insertedCount > 0) {
                    if (remaining.m_41619_()) {
                        itemEntity.m_146870_(); // Fully consumed
                    } else {
                        ItemStack leftover = stackToPick.m_41777_();
                        leftover.m_41764_(remaining.m_41613_()); // Partially consumed
                        itemEntity.m_32045_(leftover);
                    }
                    // Sends the whole serialized gear data, and only to this player.
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncGearPacket(data.serializeNBT()));
                }
            });
        });
        context.setPacketHandled(true);
    }
}
