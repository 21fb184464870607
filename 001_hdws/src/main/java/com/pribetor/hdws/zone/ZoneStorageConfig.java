/*
 * Fixed defaults and limits for zone storage blocks: face radii, open distance, map sizing, sync
 * timing, radius array indices and the grid bounds used when clamping.
 */
package com.pribetor.hdws.zone;

/**
 * Константы зоны личного хранилища.
 */
public final class ZoneStorageConfig {

    private ZoneStorageConfig() {}

    public static final double DEFAULT_RX = 8.0;
    public static final double DEFAULT_RY = 4.0;
    public static final double DEFAULT_RZ = 8.0;
    /**
     * ZoneStorageBlockEntity applies these bounds whenever it sets or loads a radius.
     */
    public static final double MIN_RADIUS = 0.1;
    public static final double MAX_RADIUS = 48.0;

    public static final int SMALL_TABS_MIN = 1;
    public static final int SMALL_TABS_MAX = 13;
    public static final int SMALL_ROWS_MIN = 1;
    public static final int SMALL_ROWS_MAX = 40;

    /** Макс. расстояние до блока для ПКМ и пакетов зоны. */
    public static final double MAX_OPEN_DISTANCE = 6.0;

    public static final int MAP_MARGIN = 12;
    public static final int MAP_MIN_HALF = 12;
    public static final int MAP_MAX_HALF = 32;
    public static final int MAP_Y_PAD = 8;

    /** Макс. размах карты по вертикали. */
    public static final int MAP_MAX_Y_WINDOW = 96;

    public static final int SYNC_INTERVAL_TICKS = 10;
    public static final double NEAR_MARGIN = 8.0;

    // Индексы граней радиуса.
    public static final int R_UP = 0;
    public static final int R_DOWN = 1;
    public static final int R_EAST = 2;
    public static final int R_WEST = 3;
    public static final int R_SOUTH = 4;
    public static final int R_NORTH = 5;
    /**
     * The radius array has this many faces, and setRadii ignores arrays with fewer entries.
     * defaultRadii, getZoneAABB and NBT save and load all reach each face through the indices
     * above.
     */
    public static final int R_COUNT = 6;

    // ---- Пределы модулей хранилища. ----
    public static final int BIG_TABS_MAX = 13;
    /**
     * Row limit for big mode; small mode is capped at SMALL_ROWS_MAX, which is 40.
     */
    public static final int BIG_ROWS_MAX = 256;
    public static final int BIG_COLS_MAX = 8;
    public static final int SMALL_COLS_MIN = 1;
    public static final int SMALL_COLS_MAX = 8;
    public static final int DEFAULT_SMALL_COLS = 8;
}
