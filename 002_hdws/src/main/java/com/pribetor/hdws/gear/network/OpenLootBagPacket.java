/*
 * Asks the server to send a loot bag entity's contents to the player who sent the request. decode
 * restores the entity id that encode wrote. On the main thread, handle looks that id up in the
 * sender's level and checks two things: the entity must be a LootBagEntity, and its distance from
 * the player must be within LootBagConfig.OPEN_REACH_SQR. If both hold, it calls sendSyncTo for
 * that player. Both the accepted and the rejected case are logged.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.lootbag.LootBagConfig;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Клиент → сервер: открыть сумку сущности {@code entityId}.
 * <p>
 * Сервер проверяет дистанцию (≤ 5.5 блоков) в {@link #handle}
 * и отправляет игроку содержимое сумки.
 */
public class OpenLootBagPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final int entityId;

    public OpenLootBagPacket(int entityId) { this.entityId = entityId; }

    public static void encode(OpenLootBagPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static OpenLootBagPacket decode(FriendlyByteBuf buf) {
        return new OpenLootBagPacket(buf.m_130242_());
    }

    public static void handle(OpenLootBagPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(msg.entityId);
            // The value from m_20280_ is compared with OPEN_REACH_SQR. An unknown id, an entity of
            // another type, or a bag beyond that limit all reach the rejection branch, and nothing
            // is sent to the player.
            if (e instanceof LootBagEntity bag && sp.m_20280_(bag) <= LootBagConfig.OPEN_REACH_SQR) {
                LOGGER.info("[HDWS] Открытие мешка {} для {}",
                        msg.entityId, sp.m_7755_().getString());
                bag.sendSyncTo(sp);
            } else {
                LOGGER.info("[HDWS] Открытие мешка {} ОТКЛОНЕНО (не найден/далеко)",
                        msg.entityId);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
