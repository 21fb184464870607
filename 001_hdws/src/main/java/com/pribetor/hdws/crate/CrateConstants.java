package com.pribetor.hdws.crate;

import com.pribetor.hdws.rarity.Rarity;

/** Общие константы лутового ящика. */
public final class CrateConstants {
    private CrateConstants() {}

    /** Макс. дистанция открытия = 5 блоков (в квадрате). */
    public static final double OPEN_REACH_SQR = 25.0D;
    /** Макс. дистанция для настроек = 6 блоков (в квадрате). */
    public static final double SETTINGS_REACH_SQR = 36.0D;

    /** Глобальное время поиска (тики), 20 тиков/сек. */
    public static final int GLOBAL_SEARCH_MIN_TICKS = 20;
    /**
     * 20..40 ticks is 1..2 seconds.
     */
    public static final int GLOBAL_SEARCH_MAX_TICKS = 40;
    /** Время поиска одного предмета (тики). */
    public static final int ITEM_SEARCH_MIN_TICKS = 13;
    /**
     * 13..60 ticks is 0.65..3 seconds.
     */
    public static final int ITEM_SEARCH_MAX_TICKS = 60;
    /** Редкость по умолчанию, начиная с которой поиск замедляется. */
    public static final Rarity DEFAULT_SEARCH_SLOWDOWN_FROM = Rarity.RARE;

    /** Шаг замедления поиска по умолчанию (тики). */
    public static final int DEFAULT_SEARCH_SLOWDOWN_STEP_TICKS = 5;

    /** Верхний предел шага замедления поиска (тики). */
    public static final int MAX_SEARCH_SLOWDOWN_STEP_TICKS = 200;

    /** Зона обыска = 6×2 слота. */
    public static final int SEARCH_AREA_W = 6, SEARCH_AREA_H = 2;
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second.
     */
    public static final int CRATE_KICK_TICKS = 1200;

    /** Макс. размер грида. */
    public static final int MAX_GRID_W = 8, MAX_GRID_H = 12;
    /** Строк в видимой части грида. */
    public static final int GRID_VIEW_ROWS = 9;
    /** Лимиты режима пула: сколько предметов выдаёт ящик. */
    public static final int MIN_ITEMS = 1, MAX_ITEMS = 32;
    /**
     * The defaults sit inside MIN_ITEMS..MAX_ITEMS.
     */
    public static final int DEFAULT_MIN_ITEMS = 3, DEFAULT_MAX_ITEMS = 6;
    public static final int MAX_TEMPLATES = 64;
    /** Длительность сигнала по умолчанию (сек). */
    public static final int DEFAULT_SIGNAL_SECONDS = 60;
    /**
     * 86400 seconds is 24 hours. CrateSignalTimer.start clamps to this.
     */
    public static final int MAX_SIGNAL_SECONDS = 86400;
    /** Шанс шаблона по умолчанию. */
    public static final float DEFAULT_CHANCE = 0.5f;
    public static final float TEMPLATE_WEIGHT_FLOOR = 0.0001f;
    public static final float AUTO_POOL_WEIGHT = 1f;
    /** Границы времени респавна ящика (сек). */
    public static final int MIN_RESPAWN_SEC = 15;
    /**
     * 259200 seconds is 72 hours, or 3 days.
     */
    public static final int MAX_RESPAWN_SEC = 259200;
    /** Время респавна по умолчанию: 300 сек = 5 мин. */
    public static final int DEFAULT_RESPAWN_SEC = 300;
    /** Имя контроллера анимации. */
    public static final String ANIM_CONTROLLER = "crate_controller";
    /** Имена анимаций ящика. */
    public static final String ANIM_LOCK = "lock_1";
    public static final String ANIM_LOW_OPEN = "low_open_1";
    public static final String ANIM_FULL_OPEN = "full_open_1_0";
}
