/*
 * Asks the server to move every stack out of a loot bag, identified by its entity id. The id is
 * the only field on the wire. On the main thread, handle looks the id up in the sender's level and
 * passes the bag and the player to LootBagServerBridge.takeAll.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** C->S: take every stack from the given loot bag. */
public class TakeAllLootBagPacket {

    private final int entityId;

    public TakeAllLootBagPacket(int entityId) { this.entityId = entityId; }

    public static void encode(TakeAllLootBagPacket msg, FriendlyByteBuf buf) { buf.m_130130_(msg.entityId); }
    public static TakeAllLootBagPacket decode(FriendlyByteBuf buf) { return new TakeAllLootBagPacket(buf.m_130242_()); }

    public static void handle(TakeAllLootBagPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A packet with no sending player, or whose id does not resolve to a LootBagEntity, is
            // dropped without a reply. Any further checks are left to takeAll.
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(msg.entityId);
            if (e instanceof LootBagEntity bag) {
                LootBagServerBridge.takeAll(sp, bag);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
