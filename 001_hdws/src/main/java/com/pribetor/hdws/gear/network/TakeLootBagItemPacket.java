/*
 * Carries a client request to take an item out of a loot bag entity over to the server. A packet
 * holds the bag's entity id, a source and a target grid cell, a rotation flag, split and bulk
 * flags and an amount. encode and decode must handle these fields in the same order. On the
 * server, handle finds the bag and passes every field unchanged to LootBagServerBridge.takeItem.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class TakeLootBagItemPacket {
    private final int entityId;
    /**
     * Grid cells travel as single bytes, so each must fit a signed byte: a value of 200 would be
     * read back as -56.
     */
    private final int sx, sy, tx, ty;
    private final boolean rotated;
    private final boolean split;
    private final boolean bulk;
    private final int amount;

    /**
     * Shortest form: through the eight-argument constructor, split and bulk default to false and
     * amount to 0.
     */
    public TakeLootBagItemPacket(int entityId, int sx, int sy, int tx, int ty, boolean rotated) {
        this(entityId, sx, sy, tx, ty, rotated, false, false);
    }
    public TakeLootBagItemPacket(int entityId, int sx, int sy, int tx, int ty, boolean rotated, boolean split, boolean bulk) {
        this(entityId, sx, sy, tx, ty, rotated, split, bulk, 0);
    }
    public TakeLootBagItemPacket(int entityId, int sx, int sy, int tx, int ty, boolean rotated, boolean split, boolean bulk, int amount) {
        this.entityId = entityId;
        this.sx = sx; this.sy = sy; this.tx = tx; this.ty = ty;
        this.rotated = rotated;
        this.split = split;
        this.bulk = bulk;
        this.amount = amount;
    }

    /**
     * The buffer has no field markers, so the order here must match decode exactly; a new field
     * has to be written and read at the same position on both sides.
     */
    public static void encode(TakeLootBagItemPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeByte(msg.sx); buf.writeByte(msg.sy);
        buf.writeByte(msg.tx); buf.writeByte(msg.ty);
        buf.writeBoolean(msg.rotated);
        buf.writeBoolean(msg.split);
        buf.writeBoolean(msg.bulk);
        buf.m_130130_(msg.amount);
    }

    public static TakeLootBagItemPacket decode(FriendlyByteBuf buf) {
        return new TakeLootBagItemPacket(
                buf.m_130242_(),
                buf.readByte(), buf.readByte(),
                buf.readByte(), buf.readByte(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_());
    }

    public static void handle(TakeLootBagItemPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The lookup and the take run as queued work, not on the network thread, and
        // setPacketHandled below is called straight away, before that work runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(msg.entityId);
            // If the id finds no entity, or finds something other than a LootBagEntity, the packet
            // is dropped with no reply.
            if (e instanceof LootBagEntity bag) {
                LootBagServerBridge.takeItem(sp, bag, msg.sx, msg.sy, msg.tx, msg.ty, msg.rotated, msg.split, msg.bulk, msg.amount);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
