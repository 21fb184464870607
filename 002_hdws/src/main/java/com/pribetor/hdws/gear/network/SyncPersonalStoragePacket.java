/*
 * Delivers the player's whole personal storage state to the client: metadata, tab names and every
 * stored item with its tab, position and rotation. encode and decode move the fields in one order.
 * handle passes them all to ClientPersonalStorageData.accept and then, only when the open flag is
 * set, calls PersonalStorageOpener.openPanel. With the flag false, the data is refreshed through
 * accept alone.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.client.zone.PersonalStorageOpener;
import com.pribetor.hdws.storage.PersonalStorageData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: full snapshot of the player's personal storage.
 *   - key, cols, rows, tabs, unlocked: storage metadata
 *   - open: whether to open the storage panel (false = just refresh data)
 *   - tabNames
 *   - items: tab, x, y, rot, stack
 */
public class SyncPersonalStoragePacket {
    private final String key;
    private final int cols, rows, tabs, unlocked;
    private final boolean open;
    private final List<String> tabNames;
    private final List<PersonalStorageData.StoredItem> items;

    public SyncPersonalStoragePacket(String key, int cols, int rows, int tabs, int unlocked,
                                     boolean open, List<String> tabNames,
                                     List<PersonalStorageData.StoredItem> items) {
        // The lists are kept by reference and not copied, so a caller must leave them unchanged
        // until the packet has been encoded.
        this.key = key; this.cols = cols; this.rows = rows; this.tabs = tabs; this.unlocked = unlocked;
        this.open = open; this.tabNames = tabNames; this.items = items;
    }

    public static void encode(SyncPersonalStoragePacket msg, FriendlyByteBuf buf) {
        // key is written with a 128-character limit, and decode uses the same limit.
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.cols);
        buf.m_130130_(msg.rows);
        buf.m_130130_(msg.tabs);
        buf.m_130130_(msg.unlocked);
        buf.writeBoolean(msg.open);
        // The tab-name count is sent on its own rather than taken from tabs, so the two numbers
        // are not tied together on the wire.
        buf.m_130130_(msg.tabNames.size());
        // Each name is limited to 32 characters here while decode accepts up to 48, so any name
        // that encodes will also decode.
        for (String n : msg.tabNames) buf.m_130072_(n, 32);
        buf.m_130130_(msg.items.size());
        for (PersonalStorageData.StoredItem it : msg.items) {
            // Each item is written as tab, x, y, rot and then the stack, and decode reads them in
            // the same order.
            buf.m_130130_(it.tab);
            buf.m_130130_(it.x); buf.m_130130_(it.y); buf.m_130130_(it.rot);
            buf.m_130055_(it.stack);
        }
    }

    public static SyncPersonalStoragePacket decode(FriendlyByteBuf buf) {
        String key = buf.m_130136_(128);
        int cols = buf.m_130242_();
        int rows = buf.m_130242_();
        int tabs = buf.m_130242_();
        int unlocked = buf.m_130242_();
        boolean open = buf.readBoolean();
        int nn = buf.m_130242_();
        List<String> names = new ArrayList<>(nn);
        for (int i = 0; i < nn; i++) names.add(buf.m_130136_(48));
        int n = buf.m_130242_();
        List<PersonalStorageData.StoredItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            PersonalStorageData.StoredItem it = new PersonalStorageData.StoredItem();
            it.tab = buf.m_130242_();
            it.x = buf.m_130242_(); it.y = buf.m_130242_(); it.rot = buf.m_130242_();
            it.stack = buf.m_130267_();
            items.add(it);
        }
        return new SyncPersonalStoragePacket(key, cols, rows, tabs, unlocked, open, names, items);
    }

    public static void handle(SyncPersonalStoragePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the work to the main thread. DistExecutor runs the body only on the
        // client side, so the client-only classes it touches are never reached on a dedicated
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPersonalStorageData.accept(
                    msg.key, msg.cols, msg.rows, msg.tabs, msg.unlocked, msg.open, msg.tabNames, msg.items);
            // accept runs first, so openPanel is called only after the new snapshot has been
            // stored.
            if (msg.open) {
                PersonalStorageOpener.openPanel();
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
