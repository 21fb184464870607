/*
 * Empty client-to-server packet in the static encode/decode/handle form. Handling passes the
 * sender to PersonalStorageManager.openFromButton on the server thread.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client→Server: the toolbar storage button; opens the storage of the zone the player stands in. */
public class PacketOpenPersonalStorage {
    /**
     * Writes nothing, matching decode, which reads nothing and builds a fresh instance.
     */
    public static void encode(PacketOpenPersonalStorage msg, FriendlyByteBuf buf) {
    }

    public static PacketOpenPersonalStorage decode(FriendlyByteBuf buf) {
        return new PacketOpenPersonalStorage();
    }

    public static void handle(PacketOpenPersonalStorage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> PersonalStorageManager.openFromButton(ctx.get().getSender()));
        // Marked handled at once on the network thread; the storage opens only when the queued
        // task runs.
        ctx.get().setPacketHandled(true);
    }
}
