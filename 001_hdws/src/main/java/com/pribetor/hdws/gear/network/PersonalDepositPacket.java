/*
 * Carries a deposit request from client to server: a storage key, a target tab and cell with a
 * rotation, a source given as a location string plus coordinates, and split, bulk and amount
 * options. encode writes the fields in a fixed order, and decode reads them back in that same
 * order into the full constructor. handle forwards every field unchanged to
 * PersonalStorageManager.handleDeposit for the sending player.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.storage.PersonalStorageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PersonalDepositPacket {
    private final String key;
    private final int tab, x, y, rotation;
    private final String srcLoc;
    private final int srcX, srcY;
    private final boolean split;
    private final boolean bulk;
    private final int amount;

    /**
     * Shortest form: chains to the ten-argument constructor with split and bulk set to false,
     * which in turn sets amount to 0.
     */
    public PersonalDepositPacket(String key, int tab, int x, int y, int rotation, String srcLoc, int srcX, int srcY) {
        this(key, tab, x, y, rotation, srcLoc, srcX, srcY, false, false);
    }

    public PersonalDepositPacket(String key, int tab, int x, int y, int rotation, String srcLoc, int srcX, int srcY, boolean split, boolean bulk) {
        this(key, tab, x, y, rotation, srcLoc, srcX, srcY, split, bulk, 0);
    }

    public PersonalDepositPacket(String key, int tab, int x, int y, int rotation, String srcLoc, int srcX, int srcY, boolean split, boolean bulk, int amount) {
        this.key = key; this.tab = tab; this.x = x; this.y = y; this.rotation = rotation; this.srcLoc = srcLoc; this.srcX = srcX; this.srcY = srcY; this.split = split; this.bulk = bulk; this.amount = amount;
    }

    /**
     * Field order here is the wire format, and decode must read exactly this order, so adding or
     * moving a field means changing both methods. key is written with a limit of 128 and srcLoc
     * with 32.
     */
    public static void encode(PersonalDepositPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.key, 128);
        buf.m_130130_(msg.tab);
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
        buf.m_130130_(msg.rotation);
        buf.m_130072_(msg.srcLoc, 32);
        buf.m_130130_(msg.srcX);
        buf.m_130130_(msg.srcY);
        buf.writeBoolean(msg.split);
        buf.writeBoolean(msg.bulk);
        buf.m_130130_(msg.amount);
    }

    public static PersonalDepositPacket decode(FriendlyByteBuf buf) {
        return new PersonalDepositPacket(
                buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(32), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_());
    }

    public static void handle(PersonalDepositPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The storage call is queued with enqueueWork rather than run where the packet arrives,
        // and a packet with no sending player is dropped without effect.
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p != null) PersonalStorageManager.handleDeposit(p, msg.key, msg.tab, msg.x, msg.y, msg.rotation, msg.srcLoc, msg.srcX, msg.srcY, msg.split, msg.bulk, msg.amount);
        });
        ctx.get().setPacketHandled(true);
    }
}
