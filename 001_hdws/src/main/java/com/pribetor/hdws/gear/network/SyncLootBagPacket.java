/*
 * Keeps the client's view of one loot bag in step with the server. sendTo snapshots a bag's
 * entries through fromEntity, while sendRemoved sends an empty packet flagged as removed. On the
 * client, ClientHandler either clears ClientLootBagData and closes a GearScreen, or stores the
 * entries and may open a GearScreen. Each entry carries a stack, its grid position and size, and a
 * rotation flag.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server -> client: delivers the contents of a loot bag entity, or tells the
 * client that the bag has been removed.
 */
public class SyncLootBagPacket {

    private final int entityId;
    private final String ownerName;
    /**
     * When true, the packet only reports removal: entries are empty and height is the placeholder
     * 1.
     */
    private final boolean removed;

    public static class EntryData {
        public ItemStack stack = ItemStack.f_41583_;
        public int x, y, w, h;
        public boolean rotated;
    }

    private final List<EntryData> entries = new ArrayList<>();
    /**
     * Bag height as reported by getBagHeight; ClientLootBagData.accept receives it unchanged.
     */
    private final int height;

    public SyncLootBagPacket(int entityId, String ownerName, int height, List<EntryData> entries, boolean removed) {
        this.entityId = entityId;
        this.ownerName = ownerName;
        this.height = height;
        this.removed = removed;
        this.entries.addAll(entries);
    }

    public static void sendTo(ServerPlayer sp, LootBagEntity bag) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), fromEntity(bag.m_19879_(), bag.getOwnerName(), bag.getBagHeight(), bag, false));
    }

    public static void sendRemoved(ServerPlayer sp, int entityId, String ownerName) {
        // A removal carries no entries and height 1, because the client handler returns before
        // reading either.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new SyncLootBagPacket(entityId, ownerName, 1, new ArrayList<>(), true));
    }

    // Copies the bag's non-empty entries into wire form
    private static SyncLootBagPacket fromEntity(int id, String owner, int height, LootBagEntity bag, boolean removed) {
        SyncLootBagPacket p = new SyncLootBagPacket(id, owner, height, new ArrayList<>(), removed);
        for (LootBagEntity.Entry e : bag.getEntries()) {
            if (e.stack.m_41619_()) continue;
            EntryData d = new EntryData();
            d.stack = e.stack.m_41777_(); d.x = e.x; d.y = e.y; d.w = e.w; d.h = e.h; d.rotated = e.rotated;
            p.entries.add(d);
        }
        return p;
    }

    public static void encode(SyncLootBagPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // A null owner is written as "", so a decoded packet never holds a null owner. The 64
        // limit matches the one in decode.
        buf.m_130072_(msg.ownerName == null ? "" : msg.ownerName, 64);
        buf.writeBoolean(msg.removed);
        buf.m_130130_(msg.height);
        buf.m_130130_(msg.entries.size());
        for (EntryData d : msg.entries) {
            LargeStackCodec.write(buf, d.stack);
            // x, y, w and h are written as single bytes and read back signed, so they must stay
            // within -128..127.
            buf.writeByte(d.x); buf.writeByte(d.y); buf.writeByte(d.w); buf.writeByte(d.h); buf.writeBoolean(d.rotated);
        }
    }

    public static SyncLootBagPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        String owner = buf.m_130136_(64);
        boolean removed = buf.readBoolean();
        int height = buf.m_130242_();
        int n = buf.m_130242_();
        SyncLootBagPacket p = new SyncLootBagPacket(id, owner, height, new ArrayList<>(), removed);
        for (int i = 0; i < n; i++) {
            EntryData d = new EntryData();
            d.stack = LargeStackCodec.read(buf);
            d.x = buf.readByte(); d.y = buf.readByte(); d.w = buf.readByte(); d.h = buf.readByte(); d.rotated = buf.readBoolean();
            p.entries.add(d);
        }
        return p;
    }

    public static void handle(SyncLootBagPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.handle(msg)));
        context.setPacketHandled(true);
    }

    private static final class ClientHandler {
        private static void handle(SyncLootBagPacket msg) {
            Minecraft mc = Minecraft.m_91087_();
            // On removal, the cached bag is cleared, and m_91152_(null) runs only when f_91080_
            // holds a GearScreen. Nothing else in the packet is used.
            if (msg.removed) {
                ClientLootBagData.clear();
                if (mc.f_91080_ instanceof GearScreen) mc.m_91152_(null);
                return;
            }
            List<ClientLootBagData.Entry> list = new ArrayList<>();
            for (EntryData d : msg.entries) {
                ClientLootBagData.Entry e = new ClientLootBagData.Entry();
                e.stack = d.stack; e.x = d.x; e.y = d.y; e.w = d.w; e.h = d.h; e.rotated = d.rotated;
                list.add(e);
            }
            // The return value of accept decides whether to open. The check on f_91080_ being null
            // keeps any screen that is already open from being replaced.
            boolean open = ClientLootBagData.accept(msg.entityId, msg.ownerName, msg.height, list);
            if (open && mc.f_91080_ == null) mc.m_91152_(new GearScreen());
        }
    }
}
