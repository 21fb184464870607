/*
 * Asks the server to split or delete the stored item at a tab and cell of the storage named by
 * key. The action travels as an enum. handle dispatches SPLIT to
 * PersonalStorageManager.splitStoredItem with the amount, and DELETE to deleteStoredItem, which
 * takes no amount.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StorageItemActionPacket {
    /**
     * Both constants have a case in handle's switch; a new constant would need its own case there,
     * or it would do nothing.
     */
    public enum Action { SPLIT, DELETE }

    private final String key;
    private final int tab;
    private final int x;
    private final int y;
    private final Action action;
    private final int amount;

    public StorageItemActionPacket(String key, int tab, int x, int y, Action action, int amount) {
        this.key = key;
        this.tab = tab;
        this.x = x;
        this.y = y;
        this.action = action;
        this.amount = amount;
    }

    /**
     * Written in the order key (limit 128), tab, x, y, action, amount, which decode reads back in
     * the same sequence.
     */
    public static void encode(StorageItemActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.tab);
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.amount);
    }

    public static StorageItemActionPacket decode(FriendlyByteBuf buf) {
        return new StorageItemActionPacket(
                buf.m_130136_(128),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130066_(Action.class),
                buf.m_130242_());
    }

    public static void handle(StorageItemActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Beyond a non-null sender, no other check is made here before dispatching.
            if (player == null) return;
            switch (msg.action) {
                case SPLIT -> PersonalStorageManager.splitStoredItem(player, msg.key, msg.tab, msg.x, msg.y, msg.amount);
                case DELETE -> PersonalStorageManager.deleteStoredItem(player, msg.key, msg.tab, msg.x, msg.y);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
