/*
 * Client-to-server request to open the loot crate at a position for the sender. On the server
 * thread it calls openFor only when the sender is within OPEN_REACH_SQR and the block entity is a
 * LootCrateBlockEntity. Otherwise it logs the refused position at info level.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/** Открыть ящик для игрока, если он рядом. */
public class OpenCratePacket {

    private static final Logger LOGGER = LogUtils.getLogger();
    private final BlockPos pos;

    public OpenCratePacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(OpenCratePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static OpenCratePacket decode(FriendlyByteBuf buf) {
        return new OpenCratePacket(buf.m_130135_());
    }

    public static void handle(OpenCratePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Distance is tested first, so the block entity is looked up only for a nearby sender.
            // Either failure ends in the same log line.
            if (sp.m_20238_(Vec3.m_82512_(msg.pos)) <= CrateConstants.OPEN_REACH_SQR
                    && sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity crate) {
                crate.openFor(sp);
            } else {
                LOGGER.info("[HDWS] Открытие ящика {} ОТКЛОНЕНО (не найден/далеко)", msg.pos);
            }
        });
        // The packet is marked handled immediately, while the queued work runs later on the server
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
