package com.pribetor.hdws.zone;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-server registry of all loaded zone-storage block entities, plus the spatial
 * queries over them, keyed by dimension.
 *
 * Entries are the live block entities themselves — added on {@code onLoad},
 * removed on {@code setRemoved}/{@code onChunkUnloaded}, and validated against the
 * actual level on every query so any entry that was never deregistered is pruned
 * instead of binding a zone to a vanished block.
 */
public final class ZoneRegistry {
    private ZoneRegistry() {}

    /** dim -> pos -> live zone BE. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, ZoneStorageBlockEntity>> ZONES =
            new ConcurrentHashMap<>();

    public static void add(ZoneStorageBlockEntity be) {
        if (be.m_58904_() == null) return;
        // A second entity at the same position replaces the first.
        ZONES.computeIfAbsent(be.m_58904_().m_46472_(), k -> new ConcurrentHashMap<>())
                .put(be.m_58899_(), be);
    }

    public static void remove(ZoneStorageBlockEntity be) {
        if (be.m_58904_() == null) return;
        var map = ZONES.get(be.m_58904_().m_46472_());
        // The two-argument remove drops the entry only if it still maps to this entity, so an old
        // entity going away cannot evict a newer one at the same position.
        if (map != null) map.remove(be.m_58899_(), be);
    }

    /** True iff this registry entry no longer corresponds to a live block in the world
     *  (removed, or the slot in the level now holds a different/no BE). */
    private static boolean stale(Level level, ZoneStorageBlockEntity zone) {
        return zone.m_58901_() || level.m_7702_(zone.m_58899_()) != zone;
    }

    /** The zone at exactly this position (i.e., the zone block itself), or null. */
    public static ZoneStorageBlockEntity getAt(Level level, BlockPos pos) {
        var map = ZONES.get(level.m_46472_());
        return map == null ? null : map.get(pos);
    }

    /** A zone whose AABB intersects this player's box. Null if not inside any zone. */
    public static ZoneStorageBlockEntity findContaining(Player player) {
        return findContaining(player.m_9236_(), player.m_20191_());
    }

    public static ZoneStorageBlockEntity findContaining(Level level, AABB box) {
        var map = ZONES.get(level.m_46472_());
        if (map == null || map.isEmpty()) return null;
        // Concurrent maps allow removal through the iterator while iterating.
        for (Iterator<ZoneStorageBlockEntity> it = map.values().iterator(); it.hasNext(); ) {
            ZoneStorageBlockEntity zone = it.next();
            if (stale(level, zone)) { it.remove(); continue; }
            // Returns the first match in iteration order. When zone boxes overlap, which zone wins
            // is not defined.
            if (zone.getZoneAABB().m_82381_(box)) return zone;
        }
        return null;
    }

    /** True if this box comes within 8 blocks of any OTHER zone's AABB in this
     *  dimension. Stale entries are pruned along the way. */
    public static boolean overlapsExisting(Level level, AABB box, BlockPos self) {
        var map = ZONES.get(level.m_46472_());
        if (map == null || map.isEmpty()) return false;
        for (Iterator<ZoneStorageBlockEntity> it = map.values().iterator(); it.hasNext(); ) {
            ZoneStorageBlockEntity zone = it.next();
            if (stale(level, zone)) { it.remove(); continue; }
            // Skips the caller's own position so a zone does not count against itself.
            if (self != null && zone.m_58899_().equals(self)) continue;
            // Every other zone's box is grown by 8 blocks on each side before the test.
            if (zone.getZoneAABB().m_82400_(8.0).m_82381_(box)) return true;
        }
        return false;
    }

    /** Belt and suspenders alongside the per-BE onLoad/setRemoved hooks. */
    @Mod.EventBusSubscriber(modid = "hdws")
    public static class Lifecycle {
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // The map is static, so without this its entries would outlive the server and carry
            // over into the next server started in the same process.
            ZONES.clear();
        }
    }
}
