/*
 * Sets or clears the pinned flag of the grid stack at a given cell on the server, then resyncs the
 * player's gear so the client shows the new flag.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GridStack;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server to set the pinned status of a grid item.
 */
public class PinGridItemPacket {

    private final int x;
    private final int y;
    private final boolean pinned;

    public PinGridItemPacket(int x, int y, boolean pinned) {
        this.x = x;
        this.y = y;
        this.pinned = pinned;
    }

    public PinGridItemPacket(FriendlyByteBuf buf) {
        // Coordinates travel as VarInts, in the order encode writes them.
        this.x = buf.readVarInt();
        this.y = buf.readVarInt();
        this.pinned = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(x);
        buf.writeVarInt(y);
        buf.writeBoolean(pinned);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                // If there is no stack at that cell, nothing changes and no sync is sent.
                GridStack gs = data.getGrid().getStackAt(x, y);
                if (gs != null) {
                    // Sending the value the stack already has still triggers a sync.
                    gs.setPinned(pinned);
                    SyncGearPacket.sendTo(player);
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
