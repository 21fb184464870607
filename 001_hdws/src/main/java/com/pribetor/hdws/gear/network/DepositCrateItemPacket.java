/*
 * Client-to-server request to move an item from the player's gear grid into a loot crate's grid.
 * The source cell, target cell and rotation travel as single bytes. The handler checks the
 * sender's reach and then passes all five values to LootCrateServerBridge.deposit, which performs
 * the transfer.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.pribetor.hdws.crate.LootCrateServerBridge;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Положить вещь из гирьки в сетку ящика. */
public class DepositCrateItemPacket {
    private final BlockPos pos;
    private final int sx;
    private final int sy;
    private final int tx;
    private final int ty;
    private final int rot;

    public DepositCrateItemPacket(BlockPos pos, int sx, int sy, int tx, int ty, int rot) {
        this.pos = pos;
        this.sx = sx;
        this.sy = sy;
        this.tx = tx;
        this.ty = ty;
        this.rot = rot;
    }

    public static void encode(DepositCrateItemPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // Each value must fit in -128..127 because readByte is signed. Example: a written 200
        // decodes as -56.
        buf.writeByte(msg.sx);
        buf.writeByte(msg.sy);
        buf.writeByte(msg.tx);
        buf.writeByte(msg.ty);
        buf.writeByte(msg.rot);
    }

    public static DepositCrateItemPacket decode(FriendlyByteBuf buf) {
        return new DepositCrateItemPacket(buf.m_130135_(),
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte());
    }

    public static void handle(DepositCrateItemPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Distance is tested before the block entity lookup, and a sender that is too far is
            // ignored with no resync.
            if (sp.m_20238_(Vec3.m_82512_(msg.pos)) > CrateConstants.OPEN_REACH_SQR) return;
            if (sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity crate) {
                LootCrateServerBridge.deposit(sp, crate, msg.sx, msg.sy, msg.tx, msg.ty, msg.rot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
