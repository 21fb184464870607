package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.zone.ZoneServerLogic;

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
    private final double rx, ry, rz;

    public SetZoneRadiiPacket(BlockPos pos, double rx, double ry, double rz) {
        this.pos = pos;
        this.rx = rx; this.ry = ry; this.rz = rz;
    }

    /**
     * The position goes first, then rx, ry and rz as doubles; decode reads the same order.
     */
    public static void encode(SetZoneRadiiPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeDouble(msg.rx); buf.writeDouble(msg.ry); buf.writeDouble(msg.rz);
    }

    public static SetZoneRadiiPacket decode(FriendlyByteBuf buf) {
        return new SetZoneRadiiPacket(buf.m_130135_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * The radii arrive straight from the client and reach setRadii unchanged on the main thread. A
     * packet with no sender is ignored.
     */
    public static void handle(SetZoneRadiiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ZoneServerLogic.setRadii(player, msg.pos,
                    msg.rx, msg.ry, msg.rz);
        });
        ctx.get().setPacketHandled(true);
    }
}
