/*
 * Sends one loot bag's grid contents from the server to a single client, or tells the client that
 * the bag is gone. sendTo builds the packet from a live LootBagEntity through fromEntity, while
 * sendRemoved sends only the id and owner with the removed flag set. encode and decode carry the
 * fields in one fixed order. handle either clears ClientLootBagData or refreshes it with the new
 * layout, and it may open a GearScreen.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S->C sync of one loot bag's grid layout, or notice that the bag was removed.
 */
public class SyncLootBagPacket {

    /** One placed stack with its grid footprint. */
    public static class EntryData {
        public ItemStack stack = ItemStack.f_41583_;
        /**
         * These hold the grid position and footprint. encode writes each one as a single byte and
         * decode reads it back signed, so only values in 0..127 return unchanged; a width of 200
         * would arrive as -56.
         */
        public int x, y, w, h;
        public boolean rotated;
    }

    private final int entityId;
    private final String ownerName;
    private final int height;
    private final boolean removed;
    private final List<EntryData> entries = new ArrayList<>();

    public SyncLootBagPacket(int entityId, String ownerName, int height,
                             List<EntryData> entries, boolean removed) {
        this.entityId = entityId;
        this.ownerName = ownerName;
        this.height = height;
        this.removed = removed;
        // The entries are added to this packet's own list, so later changes to the caller's list
        // do not reach the packet, though the EntryData objects themselves are shared.
        this.entries.addAll(entries);
    }

    public static void sendTo(ServerPlayer sp, LootBagEntity bag) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                fromEntity(bag.m_19879_(), bag.getOwnerName(), bag.getBagHeight(), bag, false));
    }

    public static void sendRemoved(ServerPlayer sp, int entityId, String ownerName) {
        // A removal notice carries no entries and a height of 1, and handle returns before reading
        // either of them when removed is set.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new SyncLootBagPacket(entityId, ownerName, 1, new ArrayList<>(), true));
    }

    private static SyncLootBagPacket fromEntity(int id, String owner, int height,
                                                LootBagEntity bag, boolean removed) {
        SyncLootBagPacket p = new SyncLootBagPacket(id, owner, height, new ArrayList<>(), removed);
        for (LootBagEntity.Entry e : bag.getEntries()) {
            // Entries that fail this check are left out, so the client's list can be shorter than
            // the bag's.
            if (e.stack.m_41619_()) continue;
            EntryData d = new EntryData();
            d.stack = e.stack.m_41777_();
            d.x = e.x; d.y = e.y; d.w = e.w; d.h = e.h; d.rotated = e.rotated;
            p.entries.add(d);
        }
        return p;
    }

    public static void encode(SyncLootBagPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // A null owner is sent as an empty string, so the client receives "" rather than null. The
        // limit of 64 given here matches the one decode uses.
        buf.m_130072_(msg.ownerName == null ? "" : msg.ownerName, 64);
        buf.writeBoolean(msg.removed);
        buf.m_130130_(msg.height);
        buf.m_130130_(msg.entries.size());
        for (EntryData d : msg.entries) {
            buf.m_130055_(d.stack);
            // Each coordinate and size goes out as a single byte; see EntryData for the range that
            // survives the trip.
            buf.writeByte(d.x);
            buf.writeByte(d.y);
            buf.writeByte(d.w);
            buf.writeByte(d.h);
            buf.writeBoolean(d.rotated);
        }
    }

    public static SyncLootBagPacket decode(FriendlyByteBuf buf) {
        // Reads in exactly the order encode wrote: id, owner, removed flag, height, count, then
        // the entries.
        int id = buf.m_130242_();
        String owner = buf.m_130136_(64);
        boolean removed = buf.readBoolean();
        int height = buf.m_130242_();
        int n = buf.m_130242_();
        SyncLootBagPacket p = new SyncLootBagPacket(id, owner, height, new ArrayList<>(), removed);
        for (int i = 0; i < n; i++) {
            EntryData d = new EntryData();
            d.stack = buf.m_130267_();
            d.x = buf.readByte();
            d.y = buf.readByte();
            d.w = buf.readByte();
            d.h = buf.readByte();
            d.rotated = buf.readBoolean();
            p.entries.add(d);
        }
        return p;
    }

    public static void handle(SyncLootBagPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // On removal the client copy is cleared. If f_91080_ holds a GearScreen, null is
            // passed to m_91152_, and any other screen is left as it is.
            if (msg.removed) {
                ClientLootBagData.clear();
                if (mc.f_91080_ instanceof GearScreen) {
                    mc.m_91152_(null);
                }
                return;
            }
            List<ClientLootBagData.Entry> list = new ArrayList<>();
            for (EntryData d : msg.entries) {
                ClientLootBagData.Entry e = new ClientLootBagData.Entry();
                e.stack = d.stack;
                e.x = d.x; e.y = d.y; e.w = d.w; e.h = d.h; e.rotated = d.rotated;
                list.add(e);
            }
            // accept decides whether the panel should open, and its result is acted on only when
            // f_91080_ is null.
            boolean open = ClientLootBagData.accept(msg.entityId, msg.ownerName, msg.height, list);
            if (open && mc.f_91080_ == null) {
                // Open the bag panel only when no other screen is showing.
                mc.m_91152_(new GearScreen());
            }
        });
        // The packet is marked handled at once; the queued work runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
