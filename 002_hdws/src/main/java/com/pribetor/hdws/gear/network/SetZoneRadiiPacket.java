/*
 * Sends a zone's block position and its six radii from client to server. handle calls
 * ZoneServerLogic.setRadii for the sending player on the main thread. The number of radii on the
 * wire is fixed at ZoneStorageConfig.R_COUNT rather than taken from the array, and the indexes
 * follow the order in the field comment.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.zone.ZoneServerLogic;
import com.pribetor.hdws.zone.ZoneStorageConfig;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: установить радиусы зоны
 * (см. {@link com.pribetor.hdws.zone.ZoneServerLogic#setRadii}).
 */
public class SetZoneRadiiPacket {

    private final BlockPos pos;
    /** Up, down, east, west, south, north (ZoneStorageConfig.R_*). */
    private final double[] radii;

    public SetZoneRadiiPacket(BlockPos pos, double[] radii) {
        this.pos = pos;
        // The array is cloned, so later changes by the caller do not alter the packet. encode
        // still reads R_COUNT entries, so an array shorter than that throws there.
        this.radii = radii.clone();
    }

    /**
     * The position goes first, then the six radii as doubles; decode reads the same order.
     */
    public static void encode(SetZoneRadiiPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        for (int i = 0; i < ZoneStorageConfig.R_COUNT; i++) buf.writeDouble(msg.radii[i]);
    }

    public static SetZoneRadiiPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        double[] radii = new double[ZoneStorageConfig.R_COUNT];
        for (int i = 0; i < radii.length; i++) radii[i] = buf.readDouble();
        return new SetZoneRadiiPacket(pos, radii);
    }

    public static void handle(SetZoneRadiiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ZoneServerLogic.setRadii(player, msg.pos, msg.radii);
        });
        ctx.get().setPacketHandled(true);
    }
}
