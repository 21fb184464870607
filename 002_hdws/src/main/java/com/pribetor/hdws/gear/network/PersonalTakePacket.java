/*
 * Carries a move request from a personal storage source cell (srcTab, srcX, srcY) to a destination
 * (dstTab, dstX, dstY), with a rotation flag, under a storage key limited to 128 on both sides.
 * encode writes the key, the three source values, the three destination values and then rotated.
 * decode reads them in the same order, so the constructor argument order matches the wire. handle
 * passes everything to PersonalStorageManager.handleTake on the main thread. A packet without a
 * sender player is dropped.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→Server: взять предмет из личного хранилища и положить в gear-сетку
 * или переложить между вкладками.
 */
public class PersonalTakePacket {

    private final String key;
    private final int srcTab, srcX, srcY;
    private final int dstTab, dstX, dstY;
    private final boolean rotated;

    public PersonalTakePacket(String key, int sTab, int sx, int sy, int dTab, int dx, int dy, boolean rotated) {
        this.key = key; this.srcTab = sTab; this.srcX = sx; this.srcY = sy;
        this.dstTab = dTab; this.dstX = dx; this.dstY = dy; this.rotated = rotated;
    }

    public static void encode(PersonalTakePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.srcTab);
        buf.m_130130_(msg.srcX);
        buf.m_130130_(msg.srcY);
        buf.m_130130_(msg.dstTab);
        buf.m_130130_(msg.dstX);
        buf.m_130130_(msg.dstY);
        buf.writeBoolean(msg.rotated);
    }

    public static PersonalTakePacket decode(FriendlyByteBuf buf) {
        return new PersonalTakePacket(
                buf.m_130136_(128), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(PersonalTakePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            PersonalStorageManager.handleTake(p, msg.key, msg.srcTab, msg.srcX, msg.srcY,
                    msg.dstTab, msg.dstX, msg.dstY, msg.rotated);
        });
        ctx.get().setPacketHandled(true);
    }
}
