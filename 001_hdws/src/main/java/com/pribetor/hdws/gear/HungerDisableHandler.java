package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.HealthRegenConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Полное отключение голода.
 *
 * START:
 * - уровень голода фиксируется на 17,
 * - насыщение и истощение обнуляются.
 *
 * END:
 * - уровень голода остается 20,
 * - насыщение остается 5,
 * - исцеление выполняется отдельно из HP, не из food.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public class HungerDisableHandler {

    /**
     * Временное значение только для START-фазы ванильного food tick.
     */
    private static final int FOOD_DURING_VANILLA_TICK = 17;

    /** Нормальное визуальное состояние, которое остается после END-фазы. */
    private static final int FOOD_VISIBLE = 20;
    private static final float SATURATION_VISIBLE = 5.0f;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only server-side players are touched. Client copies are left alone.
        if (!(event.player instanceof ServerPlayer player)) return;

        FoodData food = player.m_36324_();

        if (event.phase == TickEvent.Phase.START) {
            // Ванильный food tick работает с пониженным голодом и без насыщения.
            food.m_38705_(FOOD_DURING_VANILLA_TICK);
            food.m_38717_(0f);
            food.m_150378_(0f);
            return;
        }

        // END: оставляем игроку нормальные 20/5, но лечение выполняем сами.
        food.m_38705_(FOOD_VISIBLE);
        food.m_38717_(SATURATION_VISIBLE);
        // Exhaustion is cleared again after the vanilla tick, so it never builds up between ticks.
        food.m_150378_(0f);

        // Лечение управляется HealthRegenConfig.
        // Если оно выключено — ничего не делаем, дополнительный хил отсутствует.
        if (!HealthRegenConfig.ENABLED.get()) return;

        // Дополнительная регенерация только после двух условий:
        // 1. игрок жив;
        // 2. у игрока фактически есть недостающее HP.
        if (!player.m_6084_() || player.m_21223_() >= player.m_21233_()) return;

        // Тик игрока идет 20 раз в секунду, поэтому лечим один раз в секунду.
        if (player.f_19797_ % 20 != 0) return;

        float percent = HealthRegenConfig.PERCENT_PER_SECOND.get().floatValue();
        // A zero or negative percent turns the extra healing off.
        if (percent <= 0.0f) return;

        // Настройка хранит проценты, а вызов heal принимает фактические HP.
        float amount = player.m_21233_() * (percent / 100.0f);
        // For example, 20 max HP at 5 percent heals 1 HP once per second.
        if (amount > 0.0f) player.m_5634_(amount);
    }
}
