package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.interaction.InteractionHintManager;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.PickupItemPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентский обработчик подбора предметов в 3D мире.
 * 
 * Логика:
 * 1. Каждый клиентский тик берёт предмет, на который смотрит игрок, у InteractionHintManager
 *    (он же рисует название предмета + подсказку клавиши под прицелом)
 * 2. По нажатию клавиши подбора — отправляет запрос на сервер на подбор найденного предмета
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ItemPickupClientHandler {

    /** Текущий ItemEntity, на который смотрит игрок (null если ни на что) */
    private static ItemEntity targetedItem = null;

    /** Клиентский тик — определяет цель под курсором */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles the END phase only, so the target is chosen once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) {
            targetedItem = null;
            return;
        }

        // Пока открыт любой GUI (инвентарь, чат, пауза), цель не ищем. The item is the one the hint
        // banner names, so F never picks up another one.
        targetedItem = mc.screen == null ? InteractionHintManager.findLookedItem() : null;

        // Если навелись на предмет и нажали клавишу подбора — отправляем на сервер
        boolean clicked = ModKeyBinds.PICKUP_ITEM_KEY.consumeClick();
        // One queued press is consumed every tick, even with no target or an open screen, so such
        // presses are dropped rather than kept.
        if (targetedItem != null && clicked && !player.isSpectator()) {
            // Only the entity UUID is sent. The server decides whether the pickup happens.
            ModNetwork.CHANNEL.sendToServer(new PickupItemPacket(targetedItem.getUUID()));
        }
    }
}
