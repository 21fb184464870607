/*
 * Requests sorting of one tab of the personal storage named by key, and hands it to
 * PersonalStorageManager.sortTab for the sending player on the main thread. The key is written and
 * read with the same limit of 128, followed by the tab. A packet without a sender player is
 * dropped.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→Server: авто-сортировка вкладки личного хранилища.
 */
public class SortPersonalStoragePacket {

    private final String key;
    private final int tab;

    public SortPersonalStoragePacket(String key, int tab) {
        this.key = key; this.tab = tab;
    }

    public static void encode(SortPersonalStoragePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.tab);
    }

    public static SortPersonalStoragePacket decode(FriendlyByteBuf buf) {
        return new SortPersonalStoragePacket(buf.m_130136_(128), buf.m_130242_());
    }

    public static void handle(SortPersonalStoragePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            PersonalStorageManager.sortTab(p, msg.key, msg.tab);
        });
        ctx.get().setPacketHandled(true);
    }
}
