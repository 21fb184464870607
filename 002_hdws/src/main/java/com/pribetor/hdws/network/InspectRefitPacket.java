/*
 * Carries a gear location plus x/y coordinates from client to server. On the server thread, the
 * handler turns the ordinal back into a MoveGearItemPacket.Location and hands it, with the
 * coordinates, to RefitSessionManager.onInspectRequested.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.attachment.RefitSessionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to start an inspect/refit for the item at the given gear location.
 * The location is sent as an ordinal and validated on the server.
 */
public class InspectRefitPacket {
    private final int locationOrdinal;
    private final int x;
    private final int y;

    public InspectRefitPacket(MoveGearItemPacket.Location loc, int x, int y) {
        this.locationOrdinal = loc.ordinal();
        this.x = x;
        this.y = y;
    }

    /**
     * Reads the fields in the same order toBytes writes them: ordinal, x, y.
     */
    public InspectRefitPacket(FriendlyByteBuf buf) {
        this.locationOrdinal = buf.readVarInt();
        this.x = buf.readVarInt();
        this.y = buf.readVarInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeVarInt(locationOrdinal);
        buf.writeVarInt(x);
        buf.writeVarInt(y);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            MoveGearItemPacket.Location[] vals = MoveGearItemPacket.Location.values();
            // An ordinal outside 0 to length-1 would throw on vals[locationOrdinal], so such
            // packets are dropped. Both sides rely on Location having the same constant order.
            if (locationOrdinal < 0 || locationOrdinal >= vals.length) return;
            RefitSessionManager.onInspectRequested(sender, vals[locationOrdinal], x, y);
        });
        ctx.get().setPacketHandled(true);
    }
}
