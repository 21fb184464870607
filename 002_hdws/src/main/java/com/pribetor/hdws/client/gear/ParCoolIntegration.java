/*
 * Reads a player's stamina as a fraction from the ParCool mod's Stamina API by reflection, so this
 * mod still loads without ParCool. The first call to getStaminaPercent looks up the class and its
 * three methods once and records the outcome in static flags. Later calls reuse the cached Method
 * objects.
 */
package com.pribetor.hdws.client.gear;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Мост к API ParCool для чтения текущей/макс. стамины.
 * Вызовы идут рефлексией: при отсутствии ParCool мод работает без него.
 * При неудаче однократно выводится ошибка, полоса стамины просто остаётся статичной.
 */
public class ParCoolIntegration {

    private static final boolean PARCOOL_LOADED = ModList.get().isLoaded("parcool");
    private static final String STAMINA_CLASS = "com.alrex.parcool.api.Stamina";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * resolved is set before any lookup, so a failed lookup is never retried; available turns
     * false after any error and stays false.
     */
    private static boolean resolved = false;
    private static boolean available = false;
    private static Method getMethod;
    private static Method getValueMethod;
    private static Method getMaxValueMethod;

    private static void resolve() {
        resolved = true;
        if (!PARCOOL_LOADED) {
            System.out.println("[hdws] ParCool: modid \"parcool\" не загружен — бар стамины останется статичным.");
            return;
        }
        try {
            Class<?> staminaClass = Class.forName(STAMINA_CLASS);
            getMethod = staminaClass.getMethod("get", Player.class);
            getValueMethod = staminaClass.getMethod("getValue");
            getMaxValueMethod = staminaClass.getMethod("getMaxValue");
            available = true;
            System.out.println("[hdws] ParCool API подключён успешно: " + STAMINA_CLASS);
        } catch (Throwable e) {
            available = false;
            System.out.println("[hdws] ParCool: не удалось подключиться к " + STAMINA_CLASS + ": " + e + " (если у вас другая версия ParCool с изменённым API — сигнатуры могли поменяться)");
        }
    }

    public static Optional<Float> getStaminaPercent(Player player) {
        if (!resolved) resolve();
        if (!available) return Optional.empty();
        try {
            // get is static, hence the null receiver; a null result means no stamina data for this
            // player.
            Object staminaObj = getMethod.invoke(null, player);
            if (staminaObj == null) return Optional.empty();
            // The casts unbox Integer results; any other return type throws and lands in the catch
            // below.
            int value = (int) getValueMethod.invoke(staminaObj);
            int max = (int) getMaxValueMethod.invoke(staminaObj);
            // A non-positive maximum is reported as full. Otherwise the ratio is clamped to 0 to
            // 1, e.g. 300 of 1000 gives 0.3 and 1200 of 1000 gives 1.0.
            if (max <= 0) return Optional.of(1.0f);
            return Optional.of(Math.max(0f, Math.min(1f, value / (float) max)));
        } catch (Exception e) {
            // One failed read disables the bridge for the rest of the session, so this message
            // prints at most once.
            available = false;
            System.out.println("[hdws] Ошибка при чтении стамины ParCool: " + e);
            return Optional.empty();
        }
    }

    public static boolean isParCoolLoaded() {
        return PARCOOL_LOADED;
    }
}
