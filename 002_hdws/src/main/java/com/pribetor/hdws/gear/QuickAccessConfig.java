package com.pribetor.hdws.gear;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Declares a QuickAccess config section with three string lists and one bounded tick count, all
 * built into SPEC by the static block. Each value is defined between push and pop, and build runs
 * last so all four values end up in the spec.
 */
public class QuickAccessConfig {

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Defaults to minecraft:splash_potion; any entry that is not a string fails the validator.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INSTANT_USE_ITEMS;
    /** Белый список для кнопки быстрого слота: "modid" или "modid:path". Пусто = любой расходник. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> QUICK_SLOT_WHITELIST;
    /**
     * Each entry is either a whole mod id or a full item id; the default covers every zerocontact
     * item.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> AUTO_USE_ITEMS;
    /** Сколько тиков колесо ждёт нажатия цифры перед открытием (комбо "колесо + цифра" без открытия колеса). */
    public static final ForgeConfigSpec.IntValue COMBO_WINDOW_TICKS;

    public static final ForgeConfigSpec SPEC;

    static {
        BUILDER.push("QuickAccess");

        INSTANT_USE_ITEMS = BUILDER
                .comment("Список ID предметов, которые будут симулировать нажатие ПКМ при выборе в колесе, вместо свапа в руку")
                .defineList("instantUseItems", List.of("minecraft:splash_potion"), obj -> obj instanceof String);

        QUICK_SLOT_WHITELIST = BUILDER
                .comment("Белый список кнопки быстрого слота: \"modid\" (весь мод) или \"modid:path\" (предмет). Пусто = разрешён любой расходник (еда/предмет с анимацией использования).")
                .defineList("quickSlotWhitelist", List.of("lrtactical"), o -> o instanceof String);

        AUTO_USE_ITEMS = BUILDER
                .comment("Предметы с 'невидимым' использованием через прогресс-бар (пластины и т.п.): \"modid\" или \"modid:path\".")
                .defineList("autoUseItems", List.of("zerocontact"), o -> o instanceof String);

        // Accepts values from 0 to 20 with a default of 4; 0 turns the combo off and the wheel
        // opens at once.
        COMBO_WINDOW_TICKS = BUILDER
                .comment("Сколько тиков колесо быстрого доступа ждёт нажатия цифры 1-9 перед открытием (комбо 'колесо + цифра' = мгновенный use без открытия колеса). 0 = открывать сразу, комбо выключено.")
                .defineInRange("comboWindowTicks", 4, 0, 20);

        BUILDER.pop();
        // Built after pop so the section is closed; any value defined on BUILDER after this point
        // would not be in SPEC.
        SPEC = BUILDER.build();
    }
}
