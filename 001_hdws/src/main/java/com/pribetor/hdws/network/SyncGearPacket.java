/*
 * Sends the server's serialized gear capability to one player and applies it on that client.
 * sendTo builds the packet from serializeNBT and sends it on ModNetwork.CHANNEL, and encode and
 * decode move the tag through the buffer. handle queues ClientHandler through DistExecutor, which
 * passes the tag to deserializeSyncedNBT on the local player.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Syncs the gear-inventory NBT from server to the owning client.
 */
public class SyncGearPacket {

    private final CompoundTag data;

    public SyncGearPacket(CompoundTag data) {
        this.data = data;
    }

    public static void encode(SyncGearPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.data);
    }

    public static SyncGearPacket decode(FriendlyByteBuf buf) {
        return new SyncGearPacket(buf.m_130260_());
    }

    public static void handle(SyncGearPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHandler.handle(msg)));
        c.setPacketHandled(true);
    }

    /**
     * Kept as a separate nested class so the Minecraft client classes it uses are reached only
     * when DistExecutor runs it on the client.
     */
    private static final class ClientHandler {
        private static void handle(SyncGearPacket msg) {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is applied while there is no local player yet or when the decoded tag is
            // null.
            if (mc.f_91074_ == null || msg.data == null) return;
            mc.f_91074_.getCapability(GearCapability.GEAR).ifPresent(gear ->
                    gear.deserializeSyncedNBT(msg.data));
        }
    }

    /** Server -> send this player's full gear state. Call after any modification. */
    public static void sendTo(ServerPlayer player) {
        player.getCapability(GearCapability.GEAR).ifPresent(gear ->
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncGearPacket(gear.serializeNBT())));
    }
}
