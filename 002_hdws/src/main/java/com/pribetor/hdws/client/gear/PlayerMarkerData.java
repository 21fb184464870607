package com.pribetor.hdws.client.gear;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side state for the aim-to-name feature.
 *
 * <p><b>Mark:</b> {@link #markAimedPlayer()} marks the player currently aimed at for
 * {@link #MARK_DURATION_MS}; while marked, that player is the plate target.</p>
 *
 * <p><b>Hit plate:</b> any player reported through {@link #handleHitMarker(int)} shows the
 * plate for {@link #HIT_PLATE_MS} after their last hit.</p>
 */
public class PlayerMarkerData {

    /** Nametag-on-aim max distance. */
    public static final double NAME_MAX_DISTANCE = 10.0;
    /** Ray distance used to pick the player you're aiming at. */
    public static final double MARK_RAY_DISTANCE = 96.0;
    /** Slight inflation of each player's bounding box for the aim ray. */
    public static final double RAY_INFLATE = 0.35;

    /** How long a mark lasts (set by {@link #markAimedPlayer}). */
    public static final long MARK_DURATION_MS = 6_000L;
    /** How long the hit plate stays up after each hit. */
    public static final long HIT_PLATE_MS = 2_000L;

    /** UUID of the currently marked player (or null). */
    private static UUID markedId = null;
    /** Timestamp (ms) when {@link #markedId} was set. */
    private static long markedAt = 0L;

    /** Player currently being aimed at (updated each tick for name tags). */
    private static UUID aimedId = null;

    /** Last hit timestamp (ms) per player, fed by hit-feedback packets. */
    private static final Map<UUID, Long> LAST_HITS = new HashMap<>();

    /**
     * No instances; all state is static and shared by every caller on the client.
     */
    private PlayerMarkerData() {}

    /**
     * Marks the player currently aimed at for {@link #MARK_DURATION_MS}.
     *
     * @return true if a player was in the aim ray and is now marked
     */
    public static boolean markAimedPlayer() {
        // Replaces any existing mark and restarts its timer, even when the same player is marked
        // again.
        AbstractClientPlayer aimed = findAimedPlayer(Minecraft.m_91087_());
        if (aimed == null) return false;
        markedId = aimed.m_20148_();
        markedAt = System.currentTimeMillis();
        return true;
    }

    /** Called once per client tick: expires stale marks/plates and refreshes the aimed player. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // When either is null, every mark, aim and hit record is dropped, so nothing carries over
        // into the next level.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            markedId = null;
            aimedId = null;
            LAST_HITS.clear();
            return;
        }
        long now = System.currentTimeMillis();

        if (markedId != null) {
            AbstractClientPlayer marked = findPlayer(mc.f_91073_, markedId);
            // The mark ends when the player has left the player list, fails m_6084_, or is older
            // than MARK_DURATION_MS. The strict > keeps a mark exactly 6000 ms old, matching the
            // <= in resolvePlateTarget.
            if (marked == null || !marked.m_6084_() || now - markedAt > MARK_DURATION_MS) {
                markedId = null;
            }
        }
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Long>> it = LAST_HITS.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > HIT_PLATE_MS) {
                it.remove();
            }
        }

        AbstractClientPlayer aimed = findAimedPlayer(mc);
        aimedId = aimed == null ? null : aimed.m_20148_();
    }

    /** Called when the server reports a hit on {@code victimEntityId}. */
    public static void handleHitMarker(int victimEntityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(victimEntityId);
        if (e instanceof AbstractClientPlayer p && p.m_6084_()) {
            // A repeat hit overwrites the timestamp, which restarts that player's HIT_PLATE_MS
            // window. Unknown entity ids and players failing m_6084_ are not recorded.
            LAST_HITS.put(p.m_20148_(), System.currentTimeMillis());
        }
    }

    /** @return the player whose plate should be drawn right now, or null. */
    public static AbstractClientPlayer resolvePlateTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        long now = System.currentTimeMillis();

        // While the mark is active, it is the plate target (even across line-of-sight breaks).
        if (markedId != null) {
            AbstractClientPlayer marked = findPlayer(mc.f_91073_, markedId);
            // Expiry is checked again here because tick() may not have run since the mark ran out.
            // A failed check falls through to the hit plate.
            if (marked != null && marked.m_6084_() && now - markedAt <= MARK_DURATION_MS) return marked;
        }
        // Otherwise the most recently hit player within the hit-plate window.
        UUID best = null;
        // Timestamps are positive, so any unexpired entry beats the starting 0. On equal
        // timestamps the first one in HashMap order wins.
        long bestTime = 0L;
        for (Map.Entry<UUID, Long> e : LAST_HITS.entrySet()) {
            if (now - e.getValue() > HIT_PLATE_MS) continue;
            if (e.getValue() > bestTime) {
                bestTime = e.getValue();
                best = e.getKey();
            }
        }
        if (best == null) return null;
        AbstractClientPlayer p = findPlayer(mc.f_91073_, best);
        // If the most recently hit player is gone, this returns null rather than trying the next
        // most recent.
        return (p != null && p.m_6084_()) ? p : null;
    }

    /** Remaining display time (ms) for the plate of {@code player}; 0 = expired. */
    public static long plateRemainderMs(AbstractClientPlayer player) {
        long now = System.currentTimeMillis();
        // A marked player uses the mark timer even if also hit recently. For example, marked 5000
        // ms ago leaves 1000 ms.
        if (markedId != null && markedId.equals(player.m_20148_())) {
            return Math.max(0L, MARK_DURATION_MS - (now - markedAt));
        }
        Long t = LAST_HITS.get(player.m_20148_());
        // For example, hit 1500 ms ago leaves 500 ms; a player with no entry gets 0.
        return t == null ? 0L : Math.max(0L, HIT_PLATE_MS - (now - t));
    }

    /** @return true if {@code playerId} is the player currently aimed at (updated per tick). */
    public static boolean isAimed(UUID playerId) {
        return playerId != null && playerId.equals(aimedId);
    }

    /** Raycasts the client's view and returns the nearest player hit before any block, or null. */
    public static AbstractClientPlayer findAimedPlayer(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 eye = mc.f_91074_.m_20299_(1.0F);
        Vec3 look = mc.f_91074_.m_20252_(1.0F);
        // The ray runs from eye to eye + look * 96, i.e. MARK_RAY_DISTANCE blocks along the view.
        Vec3 end = eye.m_82549_(look.m_82490_(MARK_RAY_DISTANCE));

        // Block-clip so aiming through a wall doesn't reveal a behind-the-wall player.
        BlockHitResult block = mc.f_91073_.m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        // Squared distances are compared throughout.
        double maxDist = block.m_6662_() != HitResult.Type.MISS
                ? block.m_82450_().m_82557_(eye) : Double.MAX_VALUE;

        AbstractClientPlayer best = null;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            // Skips the viewer, whose own inflated box would otherwise catch the ray at its start.
            if (p == mc.f_91074_ || p.m_5833_() || !p.m_6084_()) continue;
            AABB box = p.m_20191_().m_82400_(RAY_INFLATE);
            Optional<Vec3> hit = box.m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            double dist = hit.get().m_82557_(eye);
            // Strict <, so a player exactly at the block hit distance is not picked. Each accepted
            // hit shrinks the limit, leaving the nearest player.
            if (dist < maxDist) {
                maxDist = dist;
                best = p;
            }
        }
        return best;
    }

    /**
     * Linear scan of the level's players; returns null when the UUID is not present.
     */
    private static AbstractClientPlayer findPlayer(ClientLevel level, UUID id) {
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }
}
