/*
 * Holds one zone storage block's state: six independent face radii that span a box around the
 * block centre, plus separate tab, row and column settings for the big and small storage modes,
 * with storageMode choosing the active set. Setters clamp radii and grid values, and both sets are
 * written to NBT. Load also accepts the older three-axis radius format. On the server the entity
 * adds itself to ZoneRegistry when loaded and removes itself when removed or when its chunk
 * unloads.
 */
package com.pribetor.hdws.zone;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Блок зоны хранилища — AABB вокруг блока (независимые радиусы по граням).
 */
public class ZoneStorageBlockEntity extends BlockEntity {

    // Радиусы по граням вокруг блока. Индексы: см. ZoneStorageConfig.R_*.
    private final double[] radii = defaultRadii();

    /**
     * The array order must match the R_* indices: up, down, east, west, south, north. Vertical
     * faces default to 4 and horizontal faces to 8.
     */
    private static double[] defaultRadii() {
        return new double[]{
                ZoneStorageConfig.DEFAULT_RY,   // UP
                ZoneStorageConfig.DEFAULT_RY,   // DOWN
                ZoneStorageConfig.DEFAULT_RX,   // EAST
                ZoneStorageConfig.DEFAULT_RX,   // WEST
                ZoneStorageConfig.DEFAULT_RZ,   // SOUTH
                ZoneStorageConfig.DEFAULT_RZ,   // NORTH
        };
    }

    public ZoneStorageBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.ZONE_STORAGE.get(), pos, state);
    }

    /**
     * Each side of the box extends from the block centre by its own radius. Example: a block at
     * (10, 64, -5) with default radii gives x 2.5..18.5, y 60.5..68.5 and z -12.5..3.5.
     */
    public AABB getZoneAABB() {
        Vec3 c = Vec3.m_82512_(f_58858_);
        return new AABB(
                c.f_82479_ - radii[ZoneStorageConfig.R_WEST],
                c.f_82480_ - radii[ZoneStorageConfig.R_DOWN],
                c.f_82481_ - radii[ZoneStorageConfig.R_NORTH],
                c.f_82479_ + radii[ZoneStorageConfig.R_EAST],
                c.f_82480_ + radii[ZoneStorageConfig.R_UP],
                c.f_82481_ + radii[ZoneStorageConfig.R_SOUTH]);
    }

    /**
     * Returns a copy, so callers can only change the stored radii through setRadii.
     */
    public double[] radii() {
        return radii.clone();
    }

    public double getUp() { return radii[ZoneStorageConfig.R_UP]; }
    public double getDown() { return radii[ZoneStorageConfig.R_DOWN]; }
    public double getEast() { return radii[ZoneStorageConfig.R_EAST]; }
    public double getWest() { return radii[ZoneStorageConfig.R_WEST]; }
    public double getSouth() { return radii[ZoneStorageConfig.R_SOUTH]; }
    public double getNorth() { return radii[ZoneStorageConfig.R_NORTH]; }

    /** Наибольший радиус по оси X. */
    public double getRadiusX() { return Math.max(radii[ZoneStorageConfig.R_EAST], radii[ZoneStorageConfig.R_WEST]); }
    public double getRadiusY() { return Math.max(radii[ZoneStorageConfig.R_UP], radii[ZoneStorageConfig.R_DOWN]); }
    public double getRadiusZ() { return Math.max(radii[ZoneStorageConfig.R_SOUTH], radii[ZoneStorageConfig.R_NORTH]); }

    /**
     * Ignores null or arrays shorter than R_COUNT, and reads only the first six entries. Each
     * value is clamped to 0.1..48, so 100 becomes 48 and -3 becomes 0.1. The entity is marked
     * changed only if some radius actually differs.
     */
    public void setRadii(double[] r) {
        if (r == null || r.length < ZoneStorageConfig.R_COUNT) return;
        boolean changed = false;
        for (int i = 0; i < ZoneStorageConfig.R_COUNT; i++) {
            double v = clamp(r[i]);
            if (v != radii[i]) {
                radii[i] = v;
                changed = true;
            }
        }
        if (changed) m_6596_();
    }

    private static double clamp(double v) {
        return Math.max(ZoneStorageConfig.MIN_RADIUS, Math.min(ZoneStorageConfig.MAX_RADIUS, v));
    }

    // ---- Настройки модуля хранилища (вкладки/строки/колонки) ----
    // Режим: 1 — большое хранилище, 2 — малое.
    private int storageMode = 1;
    /**
     * These defaults hold until load overrides them: small mode has 3 tabs × 9 rows × 8 columns,
     * and big mode has 13 tabs × 80 rows × 8 columns.
     */
    private int smallTabs = 3;
    private int smallRows = 9;
    private int smallCols = ZoneStorageConfig.DEFAULT_SMALL_COLS;
    private int bigTabs = ZoneStorageConfig.BIG_TABS_MAX;
    private int bigRows = 80;
    private int bigCols = ZoneStorageConfig.BIG_COLS_MAX;

    public boolean isBigStorage() { return storageMode == 1; }
    public int getStorageMode() { return storageMode; }
    public int getSmallTabs() { return smallTabs; }
    public int getSmallRows() { return smallRows; }
    public int getSmallCols() { return smallCols; }
    public int getBigTabs() { return bigTabs; }
    public int getBigRows() { return bigRows; }
    public int getBigCols() { return bigCols; }

    /**
     * The storageTabs, storageRows and storageCols methods return the set chosen by the active
     * mode.
     */
    public int storageTabs() {
        return isBigStorage() ? bigTabs : smallTabs;
    }

    public int storageRows() {
        return isBigStorage() ? bigRows : smallRows;
    }

    public int storageCols() {
        return isBigStorage() ? bigCols : smallCols;
    }

    /**
     * Forces mode to 1 or 2, so 0 becomes big and 5 becomes small. Each value is then clamped
     * between 1 and the requested mode's limit, and only that mode's set is written; the other
     * mode keeps its values. Example: mode 2 with 20 tabs and 100 rows stores 13 tabs and 40 rows.
     */
    public void setStorageConfig(int mode, int tabs, int rows, int cols) {
        int m = Math.max(1, Math.min(2, mode));
        int t = m == 1
                ? Math.max(1, Math.min(ZoneStorageConfig.BIG_TABS_MAX, tabs))
                : Math.max(1, Math.min(ZoneStorageConfig.SMALL_TABS_MAX, tabs));
        int r = m == 1
                ? Math.max(1, Math.min(ZoneStorageConfig.BIG_ROWS_MAX, rows))
                : Math.max(1, Math.min(ZoneStorageConfig.SMALL_ROWS_MAX, rows));
        int c = m == 1
                ? Math.max(1, Math.min(ZoneStorageConfig.BIG_COLS_MAX, cols))
                : Math.max(1, Math.min(ZoneStorageConfig.SMALL_COLS_MAX, cols));
        storageMode = m;
        if (m == 1) {
            bigTabs = t; bigRows = r; bigCols = c;
        } else {
            smallTabs = t; smallRows = r; smallCols = c;
        }
        m_6596_();
    }

    /** Ключ хранилища: большое — общий "big", малое — свой для каждого блока. */
    public String storageKey() {
        return storageKey(storageMode);
    }

    /**
     * Any mode other than 1 gives a small key. Big storage uses the single key "big" for all
     * blocks. The small key joins the dimension id and the block position's packed long, so each
     * small block has its own storage. Before a level is attached, the dimension part is "?".
     */
    public String storageKey(int mode) {
        if (mode == 1) return "big";
        String dim = f_58857_ != null
                ? f_58857_.m_46472_().m_135782_().toString()
                : "?";
        return "small|" + dim + "|" + f_58858_.m_121878_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A present RadiusUp marks the six-face format; only then are the other five faces read,
        // each one clamped.
        if (tag.m_128441_("RadiusUp")) {
            radii[ZoneStorageConfig.R_UP] = clamp(tag.m_128459_("RadiusUp"));
            radii[ZoneStorageConfig.R_DOWN] = clamp(tag.m_128459_("RadiusDown"));
            radii[ZoneStorageConfig.R_EAST] = clamp(tag.m_128459_("RadiusEast"));
            radii[ZoneStorageConfig.R_WEST] = clamp(tag.m_128459_("RadiusWest"));
            radii[ZoneStorageConfig.R_SOUTH] = clamp(tag.m_128459_("RadiusSouth"));
            radii[ZoneStorageConfig.R_NORTH] = clamp(tag.m_128459_("RadiusNorth"));
        } else {
            // Совместимость со старым форматом (X/Y/Z).
            double rx = tag.m_128441_("RadiusX") ? clamp(tag.m_128459_("RadiusX")) : ZoneStorageConfig.DEFAULT_RX;
            double ry = tag.m_128441_("RadiusY") ? clamp(tag.m_128459_("RadiusY")) : ZoneStorageConfig.DEFAULT_RY;
            double rz = tag.m_128441_("RadiusZ") ? clamp(tag.m_128459_("RadiusZ")) : ZoneStorageConfig.DEFAULT_RZ;
            // Legacy data held one radius per axis, so both faces of an axis get the same value.
            // Missing axes fall back to the defaults.
            radii[ZoneStorageConfig.R_UP] = radii[ZoneStorageConfig.R_DOWN] = ry;
            radii[ZoneStorageConfig.R_EAST] = radii[ZoneStorageConfig.R_WEST] = rx;
            radii[ZoneStorageConfig.R_SOUTH] = radii[ZoneStorageConfig.R_NORTH] = rz;
        }
        storageMode = tag.m_128441_("StorageMode") ? tag.m_128451_("StorageMode") : 1;
        smallTabs = tag.m_128441_("SmallTabs") ? tag.m_128451_("SmallTabs") : 3;
        smallRows = tag.m_128441_("SmallRows") ? tag.m_128451_("SmallRows") : 9;
        smallCols = tag.m_128441_("SmallCols") ? tag.m_128451_("SmallCols") : ZoneStorageConfig.DEFAULT_SMALL_COLS;
        // Big-mode values are clamped to 1..their maximum; missing keys fall back to the same
        // defaults as the field initialisers.
        bigTabs = tag.m_128441_("BigTabs") ? Math.max(1, Math.min(ZoneStorageConfig.BIG_TABS_MAX, tag.m_128451_("BigTabs"))) : ZoneStorageConfig.BIG_TABS_MAX;
        bigRows = tag.m_128441_("BigRows") ? Math.max(1, Math.min(ZoneStorageConfig.BIG_ROWS_MAX, tag.m_128451_("BigRows"))) : 80;
        bigCols = tag.m_128441_("BigCols") ? Math.max(1, Math.min(ZoneStorageConfig.BIG_COLS_MAX, tag.m_128451_("BigCols"))) : ZoneStorageConfig.BIG_COLS_MAX;
    }

    /**
     * Always writes all six faces and every grid value, so data saved here is read back through
     * the six-face branch of load.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128347_("RadiusUp", radii[ZoneStorageConfig.R_UP]);
        tag.m_128347_("RadiusDown", radii[ZoneStorageConfig.R_DOWN]);
        tag.m_128347_("RadiusEast", radii[ZoneStorageConfig.R_EAST]);
        tag.m_128347_("RadiusWest", radii[ZoneStorageConfig.R_WEST]);
        tag.m_128347_("RadiusSouth", radii[ZoneStorageConfig.R_SOUTH]);
        tag.m_128347_("RadiusNorth", radii[ZoneStorageConfig.R_NORTH]);
        tag.m_128405_("StorageMode", storageMode);
        tag.m_128405_("SmallTabs", smallTabs);
        tag.m_128405_("SmallRows", smallRows);
        tag.m_128405_("SmallCols", smallCols);
        tag.m_128405_("BigTabs", bigTabs);
        tag.m_128405_("BigRows", bigRows);
        tag.m_128405_("BigCols", bigCols);
    }

    /**
     * Only the server side registers, so a client copy of the entity is not added to ZoneRegistry
     * here.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            ZoneRegistry.add(this);
        }
    }

    /**
     * Both removal and chunk unload take the entity out of ZoneRegistry.
     */
    @Override
    public void m_7651_() {
        super.m_7651_();
        ZoneRegistry.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        ZoneRegistry.remove(this);
    }
}
