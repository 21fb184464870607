package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.PickupItemPacket;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентский обработчик подбора предметов в 3D мире.
 * 
 * Логика:
 * 1. Каждый клиентский тик проверяет, на что смотрит игрок (raycast)
 * 2. Если на экране мира (не в инвентаре, не открыт другой экран) и 
 *    навёлся на ItemEntity — рендерит название предмета + подсказку клавиши под ним
 * 3. По нажатию клавиши подбора — отправляет запрос на сервер на подбор найденного предмета
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ItemPickupClientHandler {

    /** Максимальное расстояние для подбора предметов */
    private static final double PICKUP_REACH = 3.0;

    /** Текущий ItemEntity, на который смотрит игрок (null если ни на что) */
    private static ItemEntity targetedItem = null;

    /** Клиентский тик — определяет цель под курсором */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles the END phase only, so the target is chosen once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Clearing the target also stops the HUD hint.
        if (player == null || mc.level == null) {
            targetedItem = null;
            return;
        }

        // Пока открыт любой GUI (инвентарь, чат, пауза), цель не ищем
        targetedItem = mc.screen == null ? getLookingAtItem(player, PICKUP_REACH) : null;

        // Если навелись на предмет и нажали клавишу подбора — отправляем на сервер
        boolean clicked = ModKeyBinds.PICKUP_ITEM_KEY.consumeClick();
        // One queued press is consumed every tick, even with no target or an open screen, so such
        // presses are dropped rather than kept.
        if (targetedItem != null && clicked && !player.isSpectator()) {
            // Only the entity UUID is sent. The server decides whether the pickup happens.
            ModNetwork.CHANNEL.sendToServer(new PickupItemPacket(targetedItem.getUUID()));
        }
    }

    /** Рендер — подсказка под прицелом с названием предмета и клавишей подбора */
    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Uses the target from the last tick.
        if (targetedItem == null) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 10;

        // 1. Название предмета
        String title = targetedItem.getItem().getHoverName().getString();
        g.drawCenteredString(font, title, cx, y, 0xFFFFFF);
        y += 14;

        // 2. Подсказка: маленькая рамка с клавишей слева + текст действия
        String key = ModKeyBinds.PICKUP_ITEM_KEY.getTranslatedKeyMessage().getString().toUpperCase();
        String action = Component.translatable("gui.hdws.pickup.action").getString();

        // The key box is 4 px taller than a text line and 8 px wider than the key name. The label
        // starts 5 px to its right.
        int boxH = font.lineHeight + 4;
        int keyW = font.width(key) + 8;
        int gap = 5;
        int totalW = keyW + gap + font.width(action);
        // Centres the whole box-and-label block under the crosshair.
        int x = cx - totalW / 2;

        g.fill(x, y, x + keyW, y + boxH, 0x90101010);
        g.renderOutline(x, y, keyW, boxH, 0xFF9A9A9A);
        g.drawCenteredString(font, key, x + keyW / 2, y + (boxH - font.lineHeight) / 2 + 1, 0xFFFFFF);
        g.drawString(font, action, x + keyW + gap, y + (boxH - font.lineHeight) / 2 + 1, 0xE0E0E0, true);
    }

    /** Raycast — находит ближайший ItemEntity, на который смотрит игрок.
     *  Попадание проверяется по AABB из hitboxFor. */
    private static ItemEntity getLookingAtItem(Player player, double reach) {
        Minecraft.getInstance();
        Level level = player.level();

        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getViewVector(1.0F);
        Vec3 endPos = eyePos.add(lookVec.scale(reach));

        ItemEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        // Candidates are living item entities inside the player box grown by reach. The one whose
        // hitbox the ray enters first wins.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(reach), Entity::isAlive)) {
            AABB hb = hitboxFor(item);
            Optional<Vec3> hit = hb.clip(eyePos, endPos);
            if (hit.isEmpty()) continue;
            double distSq = eyePos.distanceToSqr(hit.get());
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = item;
            }
        }
        return best;
    }

    /** Хитбокс ItemEntity: для оружия (тег GunId) — по размеру в клетках грида,
     *  иначе стандартный 0.4×0.45. */
    private static AABB hitboxFor(ItemEntity item) {
        CompoundTag tag = item.getItem().getTag();
        // Items tagged "GunId" get 0.15 of half-width per cell on their longer side, capped at
        // 1.0. A 4×2 item gives 0.6, so it is 1.2 blocks wide. Seven or more cells reach the cap.
        if (tag != null && tag.contains("GunId")) {
            var size = GridItemProperties.get(item.getItem());
            int longCells = Math.max(size.width(), size.height());
            float half = Math.min(1.0f, longCells * 0.3f / 2.0f);
            return new AABB(item.getX() - half, item.getY() - 0.05, item.getZ() - half,
                    item.getX() + half, item.getY() + 0.20, item.getZ() + half);
        }
        // The default box is 0.4 wide and 0.45 tall, starting at the entity's y.
        return new AABB(item.getX() - 0.20, item.getY(), item.getZ() - 0.20,
                item.getX() + 0.20, item.getY() + 0.45, item.getZ() + 0.20);
    }
}
