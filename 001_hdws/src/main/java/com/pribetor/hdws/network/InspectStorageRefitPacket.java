/*
 * Client request to inspect an item in personal storage for refitting, identified by storage key,
 * tab and cell. The server forwards it to RefitSessionManager only when the sender has personal
 * storage data and canDeposit accepts that key and tab.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.attachment.RefitSessionManager;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class InspectStorageRefitPacket {
    private final String key;
    private final int tab, x, y;

    public InspectStorageRefitPacket(String key, int tab, int x, int y) {
        this.key = key;
        this.tab = tab;
        this.x = x;
        this.y = y;
    }

    public InspectStorageRefitPacket(FriendlyByteBuf buf) {
        // The 128 length limit matches the one toBytes uses, and the fields are read in the same
        // order they are written.
        this.key = buf.m_130136_(128);
        this.tab = buf.m_130242_();
        this.x = buf.m_130242_();
        this.y = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(key, 128);
        buf.m_130130_(tab);
        buf.m_130130_(x);
        buf.m_130130_(y);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            PersonalStorageData data = PersonalStorageManager.get(player);
            // A missing storage record, or a key and tab that canDeposit refuses, drops the
            // request silently.
            if (data != null && data.canDeposit(key, tab)) {
                RefitSessionManager.onStorageInspectRequested(player, key, tab, x, y);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
