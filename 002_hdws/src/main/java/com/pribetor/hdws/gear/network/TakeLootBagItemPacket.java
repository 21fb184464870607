/*
 * Asks the server to move one stack out of a loot bag, naming its source cell, a target position
 * and a rotation flag. The fields travel in a fixed order. On the main thread, handle resolves the
 * bag from the sender's level and then passes everything to LootBagServerBridge.takeItem.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** C->S: take the stack at (sx,sy) in the given loot bag, with target position (tx,ty). */
public class TakeLootBagItemPacket {

    private final int entityId;
    private final int sx, sy, tx, ty;
    private final boolean rotated;

    public TakeLootBagItemPacket(int entityId, int sx, int sy, int tx, int ty, boolean rotated) {
        this.entityId = entityId; this.sx = sx; this.sy = sy; this.tx = tx; this.ty = ty; this.rotated = rotated;
    }

    public static void encode(TakeLootBagItemPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // sx, sy, tx and ty each travel as one byte and are read back signed, so only values in
        // -128..127 survive unchanged; a tx of 130 would arrive as -126.
        buf.writeByte(msg.sx); buf.writeByte(msg.sy);
        buf.writeByte(msg.tx); buf.writeByte(msg.ty);
        buf.writeBoolean(msg.rotated);
    }

    public static TakeLootBagItemPacket decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which keeps the reads in the same order as
        // the writes in encode.
        return new TakeLootBagItemPacket(buf.m_130242_(),
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readBoolean());
    }

    public static void handle(TakeLootBagItemPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Nothing happens when there is no sending player or when the id does not name a
            // LootBagEntity. This handler passes the coordinates on without checking them.
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(msg.entityId);
            if (e instanceof LootBagEntity bag) {
                LootBagServerBridge.takeItem(sp, bag, msg.sx, msg.sy, msg.tx, msg.ty, msg.rotated);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
