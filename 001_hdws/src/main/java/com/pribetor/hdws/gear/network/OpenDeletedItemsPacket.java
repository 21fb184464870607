/*
 * Empty client-to-server request. On receipt the server looks up the sender's live deleted items
 * and sends them back through SyncDeletedItemsPacket.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.trash.DeletedItemsStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→Server: the trash panel was opened; the reply lists the player's live deleted items. */
public class OpenDeletedItemsPacket {
    public OpenDeletedItemsPacket() {
    }

    public OpenDeletedItemsPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the lookup onto the server thread. getSender is null when no server
        // player sent the packet, and then no reply goes out.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            SyncDeletedItemsPacket.sendTo(sp, DeletedItemsStore.getLive(sp.m_20148_()));
        });
        ctx.get().setPacketHandled(true);
    }
}
