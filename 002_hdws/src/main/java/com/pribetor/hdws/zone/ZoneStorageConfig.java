package com.pribetor.hdws.zone;

/**
 * Shared constants for zone storage blocks.
 */
public final class ZoneStorageConfig {
    private ZoneStorageConfig() {}

    /** Default half-extent on each axis of the zone box, and the clamp range. */
    public static final double DEFAULT_RX = 8.0;
    public static final double DEFAULT_RY = 4.0;
    public static final double DEFAULT_RZ = 8.0;
    public static final double MIN_RADIUS = 2.0;
    /**
     * setRadii clamps each axis to [2, 48].
     */
    public static final double MAX_RADIUS = 48.0;

    /** Small-storage tab/row limits (per-tab settings). */
    public static final int SMALL_TABS_MIN = 1;
    /**
     * setStorageConfig clamps tabs to [1, 13] and rows to [1, 40].
     */
    public static final int SMALL_TABS_MAX = 13;
    public static final int SMALL_ROWS_MIN = 1;
    public static final int SMALL_ROWS_MAX = 40;

    /** Max distance from the block's center for opening or editing a zone. */
    public static final double MAX_OPEN_DISTANCE = 6.0;

    // Minimap geometry: the half-size is the largest horizontal radius plus MAP_MARGIN,
    // clamped to [MAP_MIN_HALF, MAP_MAX_HALF]; the vertical scan spans the zone's
    // height plus MAP_Y_PAD on each side, capped at MAP_MAX_Y_WINDOW blocks.
    public static final int MAP_MARGIN = 12;
    public static final int MAP_MIN_HALF = 12;
    /**
     * This cap applies once the larger horizontal radius exceeds 20.
     */
    public static final int MAP_MAX_HALF = 32;
    public static final int MAP_Y_PAD = 8;
    /**
     * Keeps the stored per-column heights at 0..96, which fits the signed byte used for each
     * column.
     */
    public static final int MAP_MAX_Y_WINDOW = 96;

    /** How often (in ticks) the server re-checks every player against every zone. */
    public static final int SYNC_INTERVAL_TICKS = 10;

    /** Gap kept between a newly placed zone block and existing zones' boxes. */
    public static final double NEAR_MARGIN = 8.0;
}
