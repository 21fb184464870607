/*
 * Carries a request to move an item out of a stored grid: a storage key, the source tab and cell,
 * a destination tab, cell and rotation, and split, bulk and amount options. encode and decode
 * share one field order, and handle passes every field to PersonalStorageManager.handleTake for
 * the sending player.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PersonalTakePacket {
    private final String key;
    private final int srcTab, srcX, srcY;
    private final int dstTab, dstX, dstY, rotation;
    private final boolean split;
    private final boolean bulk;
    private final int amount;

    /**
     * Defaults: split and bulk are false via the next constructor, then amount is 0 via the full
     * one.
     */
    public PersonalTakePacket(String key, int srcTab, int srcX, int srcY, int dstTab, int dstX, int dstY, int rotation) {
        this(key, srcTab, srcX, srcY, dstTab, dstX, dstY, rotation, false, false);
    }

    public PersonalTakePacket(String key, int srcTab, int srcX, int srcY, int dstTab, int dstX, int dstY, int rotation, boolean split, boolean bulk) {
        this(key, srcTab, srcX, srcY, dstTab, dstX, dstY, rotation, split, bulk, 0);
    }

    public PersonalTakePacket(String key, int srcTab, int srcX, int srcY, int dstTab, int dstX, int dstY, int rotation, boolean split, boolean bulk, int amount) {
        this.key = key; this.srcTab = srcTab; this.srcX = srcX; this.srcY = srcY; this.dstTab = dstTab; this.dstX = dstX; this.dstY = dstY; this.rotation = rotation; this.split = split; this.bulk = bulk; this.amount = amount;
    }

    /**
     * Wire order is key (limit 128), the three source values, the four destination values, the two
     * flags, then amount. decode reads the same sequence, so a change to one side must be mirrored
     * on the other.
     */
    public static void encode(PersonalTakePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.srcTab);
        buf.m_130130_(msg.srcX);
        buf.m_130130_(msg.srcY);
        buf.m_130130_(msg.dstTab);
        buf.m_130130_(msg.dstX);
        buf.m_130130_(msg.dstY);
        buf.m_130130_(msg.rotation);
        buf.writeBoolean(msg.split);
        buf.writeBoolean(msg.bulk);
        buf.m_130130_(msg.amount);
    }

    public static PersonalTakePacket decode(FriendlyByteBuf buf) {
        return new PersonalTakePacket(
                buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_());
    }

    public static void handle(PersonalTakePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Work is queued, and setPacketHandled runs right after queuing, not after the storage
        // call finishes. A null sender skips the call.
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p != null) PersonalStorageManager.handleTake(p, msg.key, msg.srcTab, msg.srcX, msg.srcY, msg.dstTab, msg.dstX, msg.dstY, msg.rotation, msg.split, msg.bulk, msg.amount);
        });
        ctx.get().setPacketHandled(true);
    }
}
