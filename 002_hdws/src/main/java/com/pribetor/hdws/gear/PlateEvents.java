/*
 * Intercepts right-click use of plate items before lower-priority handlers and cancels it. Instead
 * of normal use, it moves one item from the hand into a free plate gear slot to start timed
 * staging. Slot choice, staging and the mirror refresh go through PlateArmorBridge using the
 * player's gear capability data. The client is then told to show a progress bar sized by that
 * slot's cooldown.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.network.AutoUsePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Перехватывает RMB по плитоносному предмету с наивысшим приоритетом
 * и стейджит его в Gear.
 */
@Mod.EventBusSubscriber(modid = "hdws", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlateEvents {

    private PlateEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlateRightClick(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;
        if (!PlateArmorBridge.isPlateItem(player, stack)) return;

        // Отменяем обычное использование предмета
        event.setCanceled(true);
        // The cancel is already set at this point, so normal use stays blocked even when this
        // branch returns early.
        if (event.getLevel().m_5776_()) return;

        player.getCapability(GearCapability.GEAR).ifPresent(d -> {
            // While another quick use or auto use is pending, the click is swallowed and no item
            // is taken.
            if (d.pendingQuickUseActive || d.pendingAutoUseActive) return;

            int idx = PlateArmorBridge.firstStartablePlateSlot(player, d, stack);
            if (idx == -1) return; // подходящего слота нет

            // Забираем 1 предмет
            ItemStack taken = stack.m_41777_();
            taken.m_41764_(1);
            stack.m_41774_(1);
            if (stack.m_41619_()) {
                player.m_21008_(event.getHand(), ItemStack.f_41583_);
            }

            PlateArmorBridge.beginStaging(d, idx, taken);
            // Запускаем прогресс-бар на клиенте
            if (player instanceof ServerPlayer sp) {
                AutoUsePacket.sendTo(sp, true, d.plateCooldowns[idx]);
            }
            PlateArmorBridge.refreshMirror(player, d);
        });
    }
}
