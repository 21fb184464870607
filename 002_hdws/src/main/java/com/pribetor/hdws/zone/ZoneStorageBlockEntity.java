package com.pribetor.hdws.zone;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Block entity of a zone storage block. The zone is an axis-aligned box centered
 * on the block with per-axis half-extents (default 8/4/8, clamped to [2, 48]),
 * editable from the management screen. It also holds the storage mode and the
 * small-storage tab/row settings, and registers itself with {@link ZoneRegistry}
 * while loaded on the server.
 */
public class ZoneStorageBlockEntity extends BlockEntity {
    /**
     * Construct via ModBlockEntities.ZONE_STORAGE rather than directly.
     */
    public ZoneStorageBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registry object, so this can only run after block entity types
        // are registered.
        super(ModBlockEntities.ZONE_STORAGE.get(), pos, state);
    }

    /** Axis-aligned box around the block — independent half-extents, centered on the block. */
    public AABB getZoneAABB() {
        // The box is centered on the block's middle. At (0, 64, 0) with 8/4/8 it spans x
        // -7.5..8.5, y 60.5..68.5 and z -7.5..8.5.
        Vec3 c = Vec3.m_82512_(m_58899_());
        return new AABB(c.f_82479_ - radiusX, c.f_82480_ - radiusY, c.f_82481_ - radiusZ,
                        c.f_82479_ + radiusX, c.f_82480_ + radiusY, c.f_82481_ + radiusZ);
    }

    // ── Radius: per-axis half-extents, owner-configurable, persisted on the BE ──
    private double radiusX = ZoneStorageConfig.DEFAULT_RX;
    private double radiusY = ZoneStorageConfig.DEFAULT_RY;
    private double radiusZ = ZoneStorageConfig.DEFAULT_RZ;

    public double getRadiusX() { return radiusX; }
    public double getRadiusY() { return radiusY; }
    public double getRadiusZ() { return radiusZ; }

    /** Set all three axes at once (clamped per axis). Marks dirty so it persists/syncs. */
    public void setRadii(double rx, double ry, double rz) {
        double nx = clamp(rx), ny = clamp(ry), nz = clamp(rz);
        // Marks dirty only when a clamped value actually changes, so repeating the same request
        // writes nothing.
        if (nx != radiusX || ny != radiusY || nz != radiusZ) {
            radiusX = nx; radiusY = ny; radiusZ = nz;
            m_6596_();
        }
    }

    private static double clamp(double v) {
        // Example: setRadii(100, 1, 8) stores 48, 2, 8.
        return Math.max(ZoneStorageConfig.MIN_RADIUS, Math.min(ZoneStorageConfig.MAX_RADIUS, v));
    }

    // ── Storage type: shared (big) or small (instanced, per-tab sizing) ──
    private int storageMode = 1; // 1 = big (shared), 2 = small (instanced)
    private int smallTabs = 3;
    private int smallRows = 9;

    public boolean isBigStorage() { return storageMode == 1; }
    public int getStorageMode() { return storageMode; }
    public int getSmallTabs() { return smallTabs; }
    public int getSmallRows() { return smallRows; }

    /** Owner-configured; marks dirty so it persists and syncs. */
    public void setStorageConfig(int mode, int tabs, int rows) {
        // The mode is forced into 1..2. For example, setStorageConfig(5, 0, 50) stores 2, 1, 40.
        int m = Math.max(1, Math.min(2, mode));
        int t = Math.max(ZoneStorageConfig.SMALL_TABS_MIN, Math.min(ZoneStorageConfig.SMALL_TABS_MAX, tabs));
        int r = Math.max(ZoneStorageConfig.SMALL_ROWS_MIN, Math.min(ZoneStorageConfig.SMALL_ROWS_MAX, rows));
        if (m != storageMode || t != smallTabs || r != smallRows) {
            storageMode = m;
            smallTabs = t;
            smallRows = r;
            m_6596_();
        }
    }

    /** Key for this zone's storage: "big" when shared, else dimension + packed position. */
    public String storageKey() {
        // Every big-mode zone returns the same key, so they all share one storage.
        if (storageMode == 1) return "big";
        // "?" is used while no level is attached.
        String dim = (f_58857_ != null) ? f_58857_.m_46472_().m_135782_().toString() : "?";
        // Small-mode keys differ per dimension and per position, so each small zone gets its own
        // storage.
        return "small|" + dim + "|" + f_58858_.m_121878_();
    }

    // ─────────────────────────── Persistence ───────────────────────────

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing keys fall back to the defaults.
        radiusX = tag.m_128441_("RadiusX") ? tag.m_128459_("RadiusX") : ZoneStorageConfig.DEFAULT_RX;
        radiusY = tag.m_128441_("RadiusY") ? tag.m_128459_("RadiusY") : ZoneStorageConfig.DEFAULT_RY;
        radiusZ = tag.m_128441_("RadiusZ") ? tag.m_128459_("RadiusZ") : ZoneStorageConfig.DEFAULT_RZ;
        storageMode = tag.m_128441_("StorageMode") ? tag.m_128451_("StorageMode") : 1;
        smallTabs = tag.m_128441_("SmallTabs") ? tag.m_128451_("SmallTabs") : 3;
        smallRows = tag.m_128441_("SmallRows") ? tag.m_128451_("SmallRows") : 9;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // These key names must match the ones read on load, or saved values fall back to the
        // defaults.
        super.m_183515_(tag);
        tag.m_128347_("RadiusX", radiusX);
        tag.m_128347_("RadiusY", radiusY);
        tag.m_128347_("RadiusZ", radiusZ);
        tag.m_128405_("StorageMode", storageMode);
        tag.m_128405_("SmallTabs", smallTabs);
        tag.m_128405_("SmallRows", smallRows);
    }

    // ─────────────────────────── Registry hooks ───────────────────────────

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side copies register, so client-side entities never enter the registry.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            ZoneRegistry.add(this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Unregistering on removal and on chunk unload keeps queries from finding a zone that is
        // gone. The stale check catches anything missed.
        ZoneRegistry.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        ZoneRegistry.remove(this);
    }
}
