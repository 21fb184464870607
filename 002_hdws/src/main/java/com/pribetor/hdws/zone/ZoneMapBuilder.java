package com.pribetor.hdws.zone;

import com.pribetor.hdws.network.ZoneMapDataPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the top-down colored minimap around a zone, server side. Each column's
 * surface is the top non-air block within a vertical scan window; its height is
 * stored relative to the window's low edge. The map grid extends a margin beyond
 * the zone's largest horizontal radius.
 */
public final class ZoneMapBuilder {
    private ZoneMapBuilder() {}

    public static ZoneMapDataPacket build(ServerLevel level, BlockPos center, ZoneStorageBlockEntity zone) {
        double maxR = Math.max(zone.getRadiusX(), zone.getRadiusZ());
        // With the default 8-block radii, half is 8 + 12 = 20, a 41×41 grid. A larger horizontal
        // radius above 20 hits the cap of 32, a 65×65 grid.
        int half = Mth.m_14045_((int) Math.ceil(maxR) + ZoneStorageConfig.MAP_MARGIN, ZoneStorageConfig.MAP_MIN_HALF, ZoneStorageConfig.MAP_MAX_HALF);
        int baseX = center.m_123341_() - half;
        int baseZ = center.m_123343_() - half;
        int size = half * 2 + 1;

        // Both ends stay inside the level's build range, and maxY is never below minY.
        int minY = Mth.m_14045_((int)Math.floor(center.m_123342_() - zone.getRadiusY()) - ZoneStorageConfig.MAP_Y_PAD, level.m_141937_(), level.m_151558_());
        int maxY = Mth.m_14045_((int)Math.ceil (center.m_123342_() + zone.getRadiusY()) + ZoneStorageConfig.MAP_Y_PAD, minY, level.m_151558_());
        // Caps the window by raising the low edge and keeping the top. This also keeps y - minY
        // within 0..96, so the byte cast below cannot wrap.
        if (maxY - minY > ZoneStorageConfig.MAP_MAX_Y_WINDOW) minY = maxY - ZoneStorageConfig.MAP_MAX_Y_WINDOW;

        // Columns with no non-air block in the window keep color 0 and height 0.
        int[] colors = new int[size * size];
        byte[] heights = new byte[size * size];
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int idx = dz * size + dx;
                // Scan down from the top of the window to the first non-air block.
                for (int y = maxY; y >= minY; y--) {
                    BlockPos p = new BlockPos(baseX + dx, y, baseZ + dz);
                    BlockState st = level.m_8055_(p);
                    if (!st.m_60795_()) {
                        colors[idx] = st.m_284242_(level, p).f_283871_;
                        heights[idx] = (byte)(y - minY);
                        break;
                    }
                }
            }
        }
        return new ZoneMapDataPacket(baseX, baseZ, size, minY, maxY, colors, heights);
    }
}
