/*
 * Mirrors a player's whole gear capability to that player's client. sendTo serializes the
 * server-side capability to NBT and sends it on ModNetwork.CHANNEL to that one player. The client
 * handler deserializes the tag into the local player's capability. The other packets here call
 * sendTo after each change they make.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SyncGearPacket {
    private final CompoundTag data;

    public SyncGearPacket(CompoundTag data) {
        this.data = data;
    }

    public static void encode(SyncGearPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.data);
    }

    /**
     * Reads back the tag that encode wrote. The handler skips the update if the decoded tag is
     * null.
     */
    public static SyncGearPacket decode(FriendlyByteBuf buf) {
        return new SyncGearPacket(buf.m_130260_());
    }

    public static void handle(SyncGearPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Apply the pushed state to the local player, if there is one.
            if (Minecraft.m_91087_().f_91074_ == null) return;
            Minecraft.m_91087_().f_91074_.getCapability(GearCapability.GEAR).ifPresent(cap -> {
                if (msg.data != null) {
                    cap.deserializeNBT(msg.data);
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sends nothing if the player has no gear capability.
     */
    public static void sendTo(ServerPlayer player) {
        player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncGearPacket(cap.serializeNBT())
            );
        });
    }
}
