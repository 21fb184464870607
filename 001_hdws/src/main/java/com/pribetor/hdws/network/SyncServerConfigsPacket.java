/*
 * Carries the HdwsConfig snapshot, a JSON object keyed by server config file, from the server to
 * players. On receipt it passes that object to HdwsConfig.applyRemoteSnapshot on the work queue.
 * sendTo targets one player. broadcast builds a single packet and sends it to each player in the
 * server's player list.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SyncServerConfigsPacket(JsonObject documents) {
    public static SyncServerConfigsPacket current() {
        return new SyncServerConfigsPacket(HdwsConfig.snapshot());
    }

    public static void encode(SyncServerConfigsPacket message, FriendlyByteBuf buffer) {
        // The JSON is sent as one string capped at 262144 characters, and decode reads it with the
        // same cap.
        buffer.m_130072_(message.documents.toString(), 262144);
    }

    public static SyncServerConfigsPacket decode(FriendlyByteBuf buffer) {
        JsonObject documents = JsonParser.parseString(buffer.m_130136_(262144)).getAsJsonObject();
        // The key set must equal HdwsConfig.serverFiles exactly. A missing or extra key throws
        // instead of applying a partial configuration.
        if (!documents.keySet().equals(HdwsConfig.serverFiles())) {
            throw new IllegalArgumentException("Invalid HDWS config files");
        }
        return new SyncServerConfigsPacket(documents);
    }

    public static void handle(SyncServerConfigsPacket message, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> HdwsConfig.applyRemoteSnapshot(message.documents));
        context.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), current());
    }

    public static void broadcast(MinecraftServer server) {
        SyncServerConfigsPacket packet = current();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
