package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.zone.ZoneServerLogic;
import com.pribetor.hdws.zone.ZoneStorageBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/** C2S: player used a zone block. */
public class UseZoneBlockPacket {

    private final BlockPos pos;

    public UseZoneBlockPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(UseZoneBlockPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static UseZoneBlockPacket decode(FriendlyByteBuf buf) {
        return new UseZoneBlockPacket(buf.m_130135_());
    }

    public static void handle(UseZoneBlockPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Only a Zone Storage Block within use range may be used.
            // 36 is 6 squared, matching the 6-block note. The +0.5 offsets measure to the block's
            // centre.
            if (player.m_20275_(msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5, msg.pos.m_123343_() + 0.5) > 36.0D) return; // 6 blocks
            BlockState st = player.m_9236_().m_8055_(msg.pos);
            // Any position that doesn't hold a Zone Storage Block is ignored.
            if (!(st.m_60734_() instanceof ZoneStorageBlock)) return;
            ZoneServerLogic.onBlockUse(player, msg.pos);
        });
        // Marked handled at once, while the checks and use run later on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
