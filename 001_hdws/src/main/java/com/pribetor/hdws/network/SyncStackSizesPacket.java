/*
 * Carries StackSizeManager's snapshot, which is four enable flags and four rule lists, from the
 * server to players. On the client it installs the snapshot through applyRemoteSnapshot. encode
 * writes the flags, then the lists in the order inventory vanilla, inventory modded, storage
 * vanilla, storage modded. decode reads them in the same order, so the two methods must change
 * together. sendTo and broadcast build the packet from current.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.config.StackSizeRule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SyncStackSizesPacket {
    private final StackSizeManager.Snapshot snapshot;

    public SyncStackSizesPacket(StackSizeManager.Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public static SyncStackSizesPacket current() {
        return new SyncStackSizesPacket(StackSizeManager.snapshot());
    }

    public static void encode(SyncStackSizesPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.snapshot.inventoryVanillaEnabled());
        buf.writeBoolean(msg.snapshot.inventoryModdedEnabled());
        buf.writeBoolean(msg.snapshot.storageVanillaEnabled());
        buf.writeBoolean(msg.snapshot.storageModdedEnabled());
        writeRules(buf, msg.snapshot.inventoryVanilla());
        writeRules(buf, msg.snapshot.inventoryModded());
        writeRules(buf, msg.snapshot.storageVanilla());
        writeRules(buf, msg.snapshot.storageModded());
    }

    public static SyncStackSizesPacket decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so these reads consume the buffer in
        // encode's order. The two inventory lists are bounded by INVENTORY_HARD_MAX and the two
        // storage lists by PERSONAL_STORAGE_HARD_MAX.
        return new SyncStackSizesPacket(new StackSizeManager.Snapshot(
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                readRules(buf, StackSizeManager.INVENTORY_HARD_MAX), readRules(buf, StackSizeManager.INVENTORY_HARD_MAX),
                readRules(buf, StackSizeManager.PERSONAL_STORAGE_HARD_MAX), readRules(buf, StackSizeManager.PERSONAL_STORAGE_HARD_MAX)));
    }

    public static void handle(SyncStackSizesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Applying is limited to the client dist, so a server that receives this packet does not
        // change its own rules.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.handle(msg)));
        context.setPacketHandled(true);
    }

    private static final class ClientHandler {
        private static void handle(SyncStackSizesPacket msg) {
            StackSizeManager.applyRemoteSnapshot(msg.snapshot);
        }
    }

    /**
     * A count is written first, then for each rule its item id, type enum, matcher string of up to
     * 32767 characters, and size. readRules reads these four fields in the same order.
     */
    private static void writeRules(FriendlyByteBuf buf, List<StackSizeRule> rules) {
        buf.m_130130_(rules.size());
        for (var rule : rules) {
            buf.m_130085_(rule.itemId());
            buf.m_130068_(rule.type());
            buf.m_130072_(rule.matcher(), 32767);
            buf.m_130130_(rule.size());
        }
    }

    private static List<StackSizeRule> readRules(FriendlyByteBuf buf, int hardMaximum) {
        int amount = buf.m_130242_();
        // The count comes straight from the wire, so it is bounded before it sizes the ArrayList.
        // A negative count or one above 65 536 aborts decoding.
        if (amount < 0 || amount > 65_536) {
            throw new IllegalArgumentException("Invalid stack rule count");
        }
        List<StackSizeRule> result = new ArrayList<>(amount);
        for (int i = 0; i < amount; i++) {
            ResourceLocation itemId = buf.m_130281_();
            StackSizeRule.Type type = buf.m_130066_(StackSizeRule.Type.class);
            String matcher = buf.m_130136_(32767);
            int size = buf.m_130242_();
            StackSizeRule rule = StackSizeRule.network(itemId, type, matcher, size);
            // A rule that network returns as null is dropped, and so is one whose size exceeds
            // hardMaximum; decoding continues with the rest. For a hard maximum N, a rule of size
            // N + 1 is skipped, while a rule of size N is kept.
            if (rule != null && rule.size() <= hardMaximum) {
                result.add(rule);
            }
        }
        // List.copyOf returns an unmodifiable list, so the decoded rules cannot be changed through
        // the snapshot.
        return List.copyOf(result);
    }

    public static void sendTo(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), current());
    }

    public static void broadcast(MinecraftServer server) {
        // One packet is built once and sent to every listed player, so all of them receive the
        // same snapshot.
        SyncStackSizesPacket packet = current();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
