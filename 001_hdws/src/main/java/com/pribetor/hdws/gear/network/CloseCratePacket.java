/*
 * Client-to-server notice that the player closed the loot crate at a position, handled on the
 * server thread by passing the sender to closeBy.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.LootCrateBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Клиент закрывает ящик. */
public class CloseCratePacket {
    private final BlockPos pos;

    public CloseCratePacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(CloseCratePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static CloseCratePacket decode(FriendlyByteBuf buf) {
        return new CloseCratePacket(buf.m_130135_());
    }

    public static void handle(CloseCratePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Unlike opening or depositing, there is no distance check, so a close is accepted from
        // any range.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Positions in unloaded chunks or without a LootCrateBlockEntity are ignored.
            if (!sp.m_9236_().m_46805_(msg.pos)) return;
            if (sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity crate) crate.closeBy(sp);
        });
        // The packet is marked handled at once, while the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
