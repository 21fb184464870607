/*
 * Carries zone state from server to client: whether the player is inside, a block position, and
 * one radius per direction. encode writes the flag, then the position, then exactly
 * ZoneStorageConfig.R_COUNT doubles. decode reads them back in that order, so both sides must
 * agree on R_COUNT and on the radius order.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.zone.ZoneStorageConfig;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncZoneStatePacket {
    private final boolean inside;
    private final BlockPos pos;
    /** Up, down, east, west, south, north (ZoneStorageConfig.R_*). */
    private final double[] radii;

    public SyncZoneStatePacket(boolean inside, BlockPos pos, double[] radii) {
        this.inside = inside;
        this.pos = pos;
        // Cloned so later writes to the caller's array don't change what gets sent. radii needs at
        // least R_COUNT entries, or encode indexes past its end.
        this.radii = radii.clone();
    }

    public static void encode(SyncZoneStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.inside);
        buf.m_130064_(msg.pos);
        for (int i = 0; i < ZoneStorageConfig.R_COUNT; i++) buf.writeDouble(msg.radii[i]);
    }

    public static SyncZoneStatePacket decode(FriendlyByteBuf buf) {
        boolean inside = buf.readBoolean();
        BlockPos pos = buf.m_130135_();
        double[] radii = new double[ZoneStorageConfig.R_COUNT];
        for (int i = 0; i < radii.length; i++) radii[i] = buf.readDouble();
        return new SyncZoneStatePacket(inside, pos, radii);
    }

    public static void handle(SyncZoneStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-only handler — guarded by DistExecutor so dedicated servers never load ClientZoneData
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientZoneData.acceptState(msg.inside, msg.pos, msg.radii)
            );
        });
        // Marked handled right away, while the state update itself runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
