/*
 * Delivers a player's list of deleted items to the client. The server builds it from
 * DeletedItemsStore entries, sendTo addresses it to a single player, and handle replaces the
 * client's ClientDeletedItemsData with the decoded list. Each item carries its id, its stack and
 * the seconds it has left.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SyncDeletedItemsPacket {
    public static class ItemData { public long id; public ItemStack stack = ItemStack.f_41583_; public int secondsLeft; }
    private final List<ItemData> items = new ArrayList<>();

    /**
     * secondsLeft is computed once, when the packet is built, against one now shared by every
     * entry. The client gets a snapshot count, not an expiry time.
     */
    public SyncDeletedItemsPacket(List<DeletedItemsStore.Entry> entries) {
        long now = System.currentTimeMillis();
        for (DeletedItemsStore.Entry e : entries) {
            ItemData d = new ItemData(); d.id = e.id; d.stack = e.stack.m_41777_(); d.secondsLeft = e.secondsLeft(now); items.add(d);
        }
    }

    public static void sendTo(net.minecraft.server.level.ServerPlayer sp, List<DeletedItemsStore.Entry> entries) {
        ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp), new SyncDeletedItemsPacket(entries));
    }

    public static void encode(SyncDeletedItemsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.items.size());
        for (ItemData d : msg.items) {
            buf.m_130103_(d.id); LargeStackCodec.write(buf, d.stack); buf.m_130130_(d.secondsLeft);
        }
    }

    public static SyncDeletedItemsPacket decode(FriendlyByteBuf buf) {
        // Building with an empty list yields an empty packet; the loop then fills its items
        // directly.
        SyncDeletedItemsPacket p = new SyncDeletedItemsPacket(new ArrayList<>());
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) { ItemData d = new ItemData(); d.id = buf.m_130258_(); d.stack = LargeStackCodec.read(buf); d.secondsLeft = buf.m_130242_(); p.items.add(d); }
        return p;
    }

    public static void handle(SyncDeletedItemsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // All entries are converted first and then passed to accept in one call, so the client
        // store gets the whole list at once.
        ctx.get().enqueueWork(() -> {
            List<ClientDeletedItemsData.Entry> list = new ArrayList<>();
            for (ItemData d : msg.items) { ClientDeletedItemsData.Entry e = new ClientDeletedItemsData.Entry(); e.id = d.id; e.stack = d.stack; e.secondsLeft = d.secondsLeft; list.add(e); }
            ClientDeletedItemsData.accept(list);
        });
        ctx.get().setPacketHandled(true);
    }
}
