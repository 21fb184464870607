/*
 * Server-to-client packet carrying one int, victimId, written as a VarInt. On the client it goes
 * to PlayerMarkerData.handleHitMarker.
 */
package com.pribetor.hdws.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→Client: the attacker hit this player; the client shows the victim's hit plate. */
public class PlayerHitMarkerPacket {
    private final int victimId;

    public PlayerHitMarkerPacket(int victimId) {
        this.victimId = victimId;
    }

    public PlayerHitMarkerPacket(FriendlyByteBuf buf) {
        // Reads the VarInt that toBytes writes, so the two must stay in step.
        this.victimId = buf.readVarInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeVarInt(victimId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the client-only PlayerMarkerData out of reach on a dedicated
        // server. The call runs only on the CLIENT dist, queued onto the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.pribetor.hdws.client.gear.PlayerMarkerData.handleHitMarker(victimId)));
        ctx.get().setPacketHandled(true);
    }
}
