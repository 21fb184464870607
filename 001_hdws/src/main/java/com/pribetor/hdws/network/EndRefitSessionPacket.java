/*
 * Empty client-to-server notice that the refit screen closed. The server passes the sender to
 * RefitSessionManager.onRefitScreenClosed, the closing half of the pair
 * SeedAttachmentsRequestPacket opens.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.attachment.RefitSessionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→Server: the refit screen closed; the session takes its attachments back. */
public class EndRefitSessionPacket {
    public EndRefitSessionPacket() {
    }

    public EndRefitSessionPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread; without a sending player the session manager is not called.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) RefitSessionManager.onRefitScreenClosed(sender);
        });
        ctx.get().setPacketHandled(true);
    }
}
