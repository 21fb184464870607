/*
 * Carries a server-side deleted-items queue to one client as a full snapshot. The constructor
 * turns each DeletedItemsStore entry into an ItemData whose remaining seconds are measured when
 * the packet is built. sendTo addresses the packet to a single player, and encode and decode move
 * the list through the buffer in matching field order. handle rebuilds ClientDeletedItemsData
 * entries and passes the whole list to accept in one call.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import com.pribetor.hdws.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S->C: full snapshot of the server's deleted-items queue for this player.
 */
public class SyncDeletedItemsPacket {

    /** One queue slot: entry id, the deleted stack, and the seconds left on it. */
    public static class ItemData {
        public long id;
        public ItemStack stack = ItemStack.f_41583_;
        public int secondsLeft;
    }

    private final List<ItemData> items = new ArrayList<>();

    public SyncDeletedItemsPacket(List<DeletedItemsStore.Entry> entries) {
        // One timestamp is taken for the whole list, so every entry's remaining seconds are
        // measured against the same moment. Because a count is sent rather than an expiry time,
        // the client's clock plays no part.
        long now = System.currentTimeMillis();
        for (DeletedItemsStore.Entry e : entries) {
            ItemData d = new ItemData();
            d.id = e.id;
            d.stack = e.stack.m_41777_();
            d.secondsLeft = e.secondsLeft(now);
            items.add(d);
        }
    }

    public static void sendTo(ServerPlayer sp, List<DeletedItemsStore.Entry> entries) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new SyncDeletedItemsPacket(entries));
    }

    public static void encode(SyncDeletedItemsPacket msg, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many id, stack and seconds triples follow; the
        // field order here and in decode must stay identical.
        buf.m_130130_(msg.items.size());
        for (ItemData d : msg.items) {
            buf.m_130103_(d.id);
            buf.m_130055_(d.stack);
            buf.m_130130_(d.secondsLeft);
        }
    }

    public static SyncDeletedItemsPacket decode(FriendlyByteBuf buf) {
        // Passes an empty list so the constructor adds nothing. The private items list is then
        // filled directly, which this static method can do because it belongs to the same class.
        SyncDeletedItemsPacket p = new SyncDeletedItemsPacket(new ArrayList<>());
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            ItemData d = new ItemData();
            d.id = buf.m_130258_();
            d.stack = buf.m_130267_();
            d.secondsLeft = buf.m_130242_();
            p.items.add(d);
        }
        return p;
    }

    public static void handle(SyncDeletedItemsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The conversion and the call to accept run inside enqueueWork, so the client data changes
        // on the main thread rather than on the network thread.
        ctx.get().enqueueWork(() -> {
            List<ClientDeletedItemsData.Entry> list = new ArrayList<>();
            for (ItemData d : msg.items) {
                ClientDeletedItemsData.Entry e = new ClientDeletedItemsData.Entry();
                e.id = d.id;
                e.stack = d.stack;
                e.secondsLeft = d.secondsLeft;
                list.add(e);
            }
            ClientDeletedItemsData.accept(list);
        });
        ctx.get().setPacketHandled(true);
    }
}
