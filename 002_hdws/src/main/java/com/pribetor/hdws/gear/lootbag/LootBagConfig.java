package com.pribetor.hdws.gear.lootbag;

/**
 * Параметры сумки лута. Каждый параметр задаётся одним числом.
 */
public final class LootBagConfig {
    private LootBagConfig() {}

    /** Фиксированная ширина сумки в клетках. */
    public static final int WIDTH = 8;

    /** Потолок высоты сумки в клетках. */
    public static final int MAX_HEIGHT = 18;

    /** Дистанция открытия/взятия лута (квадратом). */
    public static final double OPEN_REACH_SQR = 5.5 * 5.5;
    /**
     * Reach limits are stored squared so they compare directly against squared distance. Taking
     * allows 6.0 blocks (36.0), a bit more than the 5.5 (30.25) for opening.
     */
    public static final double TAKE_REACH_SQR = 6.0 * 6.0;

    /** Дистанция отрисовки сумки (и её квадрат). */
    public static final double RENDER_DISTANCE = 20.0;
    /**
     * Derived squares: 20.0 gives 400.0 and the cube threshold 10.0 gives 100.0, so simplified
     * drawing starts at half the render range.
     */
    public static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;

    /** Дистанция перехода на упрощённую отрисовку кубом (и её квадрат). */
    public static final double LOD_CUBE_DISTANCE = 10.0;
    public static final double LOD_CUBE_DISTANCE_SQR = LOD_CUBE_DISTANCE * LOD_CUBE_DISTANCE;

    /** −1 = сумка не пропадает; иначе число тиков до исчезновения (20 = 1с). */
    public static final int DESPAWN_TICKS = -1;

    /** Высыпать ли содержимое на землю при исчезновении сумки. */
    public static final boolean SPILL_ON_DESPAWN = false;

    /** Пустая сумка исчезает сразу. */
    public static final boolean DISCARD_WHEN_EMPTY = true;

    /** В креативе сумка при смерти не создаётся. */
    public static final boolean SKIP_CREATIVE = true;
}
