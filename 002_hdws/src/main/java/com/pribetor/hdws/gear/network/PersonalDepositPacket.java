/*
 * Moves an item from the player's gear grid into a personal storage tab. The client sends the
 * storage key, the target tab and cell, a rotation flag, and a source location string with its
 * cell. encode writes these in field order, and decode reads them in the same order straight into
 * the constructor. handle forwards every field unchanged to PersonalStorageManager.handleDeposit
 * for the sending player on the main thread. No field is checked in this class.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→Server: переложить предмет из gear-сетки игрока в его личное хранилище.
 */
public class PersonalDepositPacket {

    private final String key;
    private final int tab;
    private final int x, y;
    private final boolean rotated;
    private final String srcLoc;
    private final int srcX, srcY;

    public PersonalDepositPacket(String key, int tab, int x, int y, boolean rotated,
                                  String srcLoc, int srcX, int srcY) {
        this.key = key; this.tab = tab; this.x = x; this.y = y; this.rotated = rotated;
        this.srcLoc = srcLoc; this.srcX = srcX; this.srcY = srcY;
    }

    public static void encode(PersonalDepositPacket msg, FriendlyByteBuf buf) {
        // The key is written with a limit of 128 and srcLoc with a limit of 32. decode passes the
        // same numbers, so any change to a limit must be made on both sides.
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.tab);
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
        buf.writeBoolean(msg.rotated);
        buf.m_130072_(msg.srcLoc, 32);
        buf.m_130130_(msg.srcX);
        buf.m_130130_(msg.srcY);
    }

    public static PersonalDepositPacket decode(FriendlyByteBuf buf) {
        return new PersonalDepositPacket(
                buf.m_130136_(128), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.m_130136_(32), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PersonalDepositPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            PersonalStorageManager.handleDeposit(p, msg.key, msg.tab,
                    msg.x, msg.y, msg.rotated, msg.srcLoc, msg.srcX, msg.srcY);
        });
        ctx.get().setPacketHandled(true);
    }
}
