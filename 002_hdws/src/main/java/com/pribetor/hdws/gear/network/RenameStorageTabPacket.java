/*
 * Asks the server to rename one tab of the personal storage identified by key. The new name is
 * passed to PersonalStorageManager.renameTab for the sending player on the main thread. The key
 * travels with a limit of 128 and the name with a limit of 48, and decode uses the same limits.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→Server: переименовать вкладку личного хранилища.
 */
public class RenameStorageTabPacket {

    private final String key;
    private final int tab;
    private final String name;

    public RenameStorageTabPacket(String key, int tab, String name) {
        this.key = key;
        this.tab = tab;
        // A null name becomes an empty string, so encode always has a string to write. What an
        // empty name means is left to renameTab.
        this.name = name == null ? "" : name;
    }

    public static void encode(RenameStorageTabPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.tab);
        buf.m_130072_(msg.name, 48);
    }

    public static RenameStorageTabPacket decode(FriendlyByteBuf buf) {
        return new RenameStorageTabPacket(buf.m_130136_(128), buf.m_130242_(), buf.m_130136_(48));
    }

    public static void handle(RenameStorageTabPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            PersonalStorageManager.renameTab(p, msg.key, msg.tab, msg.name);
        });
        ctx.get().setPacketHandled(true);
    }
}
