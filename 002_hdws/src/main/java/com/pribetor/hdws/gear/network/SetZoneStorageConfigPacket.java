package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.zone.ZoneServerLogic;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: настройки хранилища зоны
 * (см. {@link com.pribetor.hdws.zone.ZoneServerLogic#setStorageConfig}).
 */
public class SetZoneStorageConfigPacket {

    private final BlockPos pos;
    private final int mode;
    private final int tabs;
    private final int rows;
    private final int cols;

    public SetZoneStorageConfigPacket(BlockPos pos, int mode, int tabs, int rows, int cols) {
        this.pos = pos;
        this.mode = mode;
        this.tabs = tabs;
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * The position comes first, then mode, tabs, rows and cols. Decode reads them in the same order, so
     * a reordering on one side silently swaps values.
     */
    public static void encode(SetZoneStorageConfigPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.mode);
        buf.m_130130_(msg.tabs);
        buf.m_130130_(msg.rows);
        buf.m_130130_(msg.cols);
    }

    public static SetZoneStorageConfigPacket decode(FriendlyByteBuf buf) {
        return new SetZoneStorageConfigPacket(buf.m_130135_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * mode, tabs, rows and cols are passed to setStorageConfig unchecked on the main thread. A packet
     * with no sender is ignored.
     */
    public static void handle(SetZoneStorageConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            ZoneServerLogic.setStorageConfig(p, msg.pos,
                    msg.mode, msg.tabs, msg.rows, msg.cols);
        });
        ctx.get().setPacketHandled(true);
    }
}
