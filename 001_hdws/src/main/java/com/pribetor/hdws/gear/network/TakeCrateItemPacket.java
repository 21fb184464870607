/*
 * Carries a player's request to move one crate item into their inventory. The client builds it
 * with the source cell, target cell and rotation. On the server, handle runs on the main thread
 * and gives up quietly unless there is a sender, the level passes its m_46805_ check for pos, and
 * the block entity there is a LootCrateBlockEntity. The actual move is left to
 * LootCrateServerBridge.takeItem.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.pribetor.hdws.crate.LootCrateServerBridge;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: the local player wants to take a specific item from a crate
 *  into their inventory. pos/sx/sy position the item; tx/ty request an inventory target. */
public class TakeCrateItemPacket {
    private final BlockPos pos;
    private final int sx, sy, tx, ty;
    private final boolean rotated;

    public TakeCrateItemPacket(BlockPos pos, int sx, int sy, int tx, int ty, boolean rotated) {
        this.pos = pos; this.sx = sx; this.sy = sy; this.tx = tx; this.ty = ty; this.rotated = rotated;
    }

    public static void encode(TakeCrateItemPacket msg, FriendlyByteBuf buf) {
        // sx, sy, tx and ty are written as single bytes and read back signed, so only -128..127
        // survives the trip.
        buf.m_130064_(msg.pos); buf.writeByte(msg.sx); buf.writeByte(msg.sy); buf.writeByte(msg.tx); buf.writeByte(msg.ty); buf.writeBoolean(msg.rotated);
    }

    public static TakeCrateItemPacket decode(FriendlyByteBuf buf) {
        return new TakeCrateItemPacket(buf.m_130135_(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readBoolean());
    }

    public static void handle(TakeCrateItemPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sending player there is no inventory to move into, so nothing happens.
            if (sp == null) return;
            // pos comes from the client, so the level check must pass before the block entity at
            // pos is read.
            if (!sp.m_9236_().m_46805_(msg.pos)) return;
            BlockEntity be = sp.m_9236_().m_7702_(msg.pos);
            // Any other block entity at pos, or none at all, ends the request without a reply.
            if (be instanceof LootCrateBlockEntity bce) {
                LootCrateServerBridge.takeItem(sp, bce, msg.sx, msg.sy, msg.tx, msg.ty, msg.rotated);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
