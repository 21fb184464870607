/*
 * Client request to put a given stack into the sender's gear grid, either at a requested cell or
 * in any free slot. The stack travels through LargeStackCodec, so counts larger than a byte
 * survive the trip. The server rejects empty or over-limit stacks, places the stack, bumps
 * moveRevision and resyncs the gear to that player.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class CreativeGivePacket {
    private final int x;
    private final int y;
    private final int rotation;
    private final ItemStack stack;

    public CreativeGivePacket(int x, int y, int rotation, ItemStack stack) {
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.stack = stack;
    }

    public static void encode(CreativeGivePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
        // writeByte keeps only the low 8 bits of rotation, and handle masks the value again to
        // 0..3.
        buf.writeByte(msg.rotation);
        LargeStackCodec.write(buf, msg.stack);
    }

    public static CreativeGivePacket decode(FriendlyByteBuf buf) {
        return new CreativeGivePacket(buf.m_130242_(), buf.m_130242_(), buf.readByte(), LargeStackCodec.read(buf));
    }

    public static void handle(CreativeGivePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The request is dropped when there is no sender or the sender fails the m_7500_
            // check.
            if (player == null || !player.m_7500_()) return;
            ItemStack stack = msg.stack.m_41777_();
            if (stack.m_41619_()) return;
            // A count above the resolved inventory limit is refused, for example 200 against a
            // limit of 64.
            if (stack.m_41613_() > StackSizeManager.resolveInventory(stack)) return;
            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                // Masking keeps the rotation in 0..3, so a sent 5 becomes 1.
                int rot = msg.rotation & 3;
                GridStack footprint = new GridStack(stack, msg.x, msg.y, rot);
                boolean inserted;
                // A negative x means no target cell. Otherwise the cell is used only if the
                // rotated footprint fits there, and if it does not, any free slot is tried.
                if (msg.x >= 0 && data.getGrid().canPlace(msg.x, msg.y, footprint.getWidth(), footprint.getHeight(), null)) {
                    // Placing at the cell counts as success only when insertAt reports that the
                    // whole count went in.
                    inserted = data.getGrid().insertAt(stack, msg.x, msg.y, rot, true) == stack.m_41613_();
                } else {
                    inserted = data.getGrid().insertInFreeSlot(stack, rot);
                }
                if (!inserted) return;
                // moveRevision is bumped only after a successful insert, and before the sync is
                // sent.
                data.moveRevision++;
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
