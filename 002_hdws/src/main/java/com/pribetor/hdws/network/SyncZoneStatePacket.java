package com.pribetor.hdws.network;

import com.pribetor.hdws.client.zone.ClientZoneData;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncZoneStatePacket {
    private final boolean inside;
    private final BlockPos pos;
    private final double rx, ry, rz;

    public SyncZoneStatePacket(boolean inside, BlockPos pos, double rx, double ry, double rz) {
        this.inside = inside;
        this.pos = pos;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
    }

    public static void encode(SyncZoneStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.inside);
        buf.m_130064_(msg.pos);
        buf.writeDouble(msg.rx);
        buf.writeDouble(msg.ry);
        buf.writeDouble(msg.rz);
    }

    public static SyncZoneStatePacket decode(FriendlyByteBuf buf) {
        return new SyncZoneStatePacket(
            buf.readBoolean(),
            buf.m_130135_(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble()
        );
    }

    public static void handle(SyncZoneStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-only handler — guarded by DistExecutor so dedicated servers never load ClientZoneData
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientZoneData.acceptState(msg.inside, msg.pos, msg.rx, msg.ry, msg.rz)
            );
        });
        ctx.get().setPacketHandled(true);
    }
}
