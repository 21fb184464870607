/*
 * Carries one grid cell (x, y) from client to server, where handle calls
 * PersonalStorageManager.applyUpgradeFromGrid for the sending player on the main thread. encode
 * writes x before y, and decode reads them in the same order, so both sides must change together.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: применить улучшение инвентаря игрока, которое лежит
 * в gear-сетке игрока на клетке (x, y).
 */
public class ApplyStorageUpgradePacket {

    private final int x;
    private final int y;

    public ApplyStorageUpgradePacket(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static void encode(ApplyStorageUpgradePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
    }

    public static ApplyStorageUpgradePacket decode(FriendlyByteBuf buf) {
        return new ApplyStorageUpgradePacket(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The sender is read inside the queued work, not before it. A packet without a sender player
     * does nothing, while setPacketHandled is still set right away.
     */
    public static void handle(ApplyStorageUpgradePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            PersonalStorageManager.applyUpgradeFromGrid(p, msg.x, msg.y);
        });
        ctx.get().setPacketHandled(true);
    }
}
