/*
 * Picks the one interaction the client should advertise each frame and offers the same choice to
 * key handlers. resolveTarget runs three independent ray tests from the camera eye, and each
 * returns a Target with a squared distance. The results are folded through nearer so only the
 * closest survives. Dropped items get custom geometry: guns are matched against segments laid over
 * their ground footprint, and other items against a small sphere. Both are cut off by the first
 * solid block along the ray. The render hook and the findLooked helpers each call resolveTarget
 * afresh, so they apply the same selection rules.
 */
package com.pribetor.hdws.client.interaction;

import com.pribetor.hdws.client.gear.ModKeyBinds;
import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlock;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Chooses at most one interaction hint by what is the closest thing under
 * the player's crosshair, then defers to InteractionHintRenderer to draw
 * the "[KEY] Action" banner.
 *
 * A crate, loot bag and dropped item are each looked up along the camera
 * ray and the one whose hit point is closest wins. If two targets are at
 * exactly the same distance, the lookup order (crate, loot bag, item)
 * breaks the tie.
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public final class InteractionHintManager {

    private InteractionHintManager() {}

    public enum Type { CRATE, LOOT_BAG, ITEM }

    /**
     * distanceSqr is the squared eye-to-hit distance used for ranking. blockPos is set only for
     * crates, and entity only for bags and items; the other stays null.
     */
    public record Target(Type type, double distanceSqr, BlockPos blockPos, Entity entity,
                         Component title, Component action, KeyMapping key) {}

    /**
     * Item pickup reach in blocks; its square, 9.0, is the block cap that findItem uses when
     * nothing solid is hit.
     */
    private static final double ITEM_REACH = 3.0D;

    // Resolve every available target, then return the closest to the eye.
    // The renderer only has banner room for one hint at a time, so a nearest
    // ray hit is the least surprising choice for the player.
    public static Target resolveTarget() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or level there is nothing to test, and spectators get no hint.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        if (mc.f_91080_ != null) return null; // a screen is open
        if (mc.f_91074_.m_5833_()) return null;

        // Rays start from the camera entity, not the player, and use partial tick 1 for both the
        // eye position and the view direction.
        Entity camera = mc.m_91288_();
        if (camera == null) return null;
        Vec3 eye = camera.m_20299_(1);
        Vec3 look = camera.m_20252_(1);

        Target best = null;
        // nearer keeps its first argument on a tie, so this calling order decides targets at equal
        // distances.
        best = nearer(best, findCrate(mc, camera, eye, look));
        best = nearer(best, findLootBag(mc, camera, eye, look));
        best = nearer(best, findItem(mc, camera, eye, look));
        return best;
    }

    private static Target nearer(Target a, Target b) {
        // Either side may be null when a finder found nothing. The comparison is strict, so a b at
        // the same distance as a loses.
        if (b == null) return a;
        if (a == null) return b;
        return b.distanceSqr() < a.distanceSqr() ? b : a;
    }

    // Squared distance to the first block the ray hits, capped at fallback.
    // Entity hit tests ignore blocks, so clamping by the first block hit
    // keeps targets behind walls from being picked.
    private static double blockDistanceSqr(Minecraft mc, Entity camera, Vec3 eye, Vec3 end, double fallback) {
        // Outline shapes are used and fluids are ignored, the same settings as the crate lookup.
        BlockHitResult solid = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        // A miss means nothing solid blocks the ray, so the full fallback reach stays.
        if (solid.m_6662_() != HitResult.Type.BLOCK) return fallback;
        // Example: a fallback of 9.0 with a wall 2 blocks away gives 4.0.
        return Math.min(fallback, eye.m_82557_(solid.m_82450_()));
    }

    private static Target findCrate(Minecraft mc, Entity camera, Vec3 eye, Vec3 look) {
        // The ray length is the square root of the squared reach constant, so the clip ends at
        // reach.
        double pickRange = Math.sqrt(CrateConstants.OPEN_REACH_SQR);
        Vec3 end = eye.m_82549_(look.m_82490_(pickRange));
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return null;

        BlockPos pos = hit.m_82425_();
        // If the ray first hits any other block, a crate behind it stays hidden, so the lookup
        // stops here.
        if (!(mc.f_91073_.m_8055_(pos).m_60734_() instanceof LootCrateBlock)) return null;

        double distance = eye.m_82557_(hit.m_82450_());
        // Compared in squared units to match OPEN_REACH_SQR.
        if (distance > CrateConstants.OPEN_REACH_SQR) return null;

        Component action = Component.m_237115_("gui.hdws.crate.hint_action");
        return new Target(Type.CRATE, distance, pos, null,
                Component.m_237115_("gui.hdws.crate.hint"), action,
                ModKeyBinds.OPEN_CRATE_KEY);
    }

    private static Target findLootBag(Minecraft mc, Entity camera, Vec3 eye, Vec3 look) {
        // Loot bags are hinted up to 5.5 blocks away (5.5^2 == 30.25).
        double openRange = Math.sqrt(30.25D);
        Vec3 end = eye.m_82549_(look.m_82490_(openRange));
        // The squared cap of 30.25 shrinks to the first block hit, so a bag behind a wall is not
        // returned.
        double blockCap = blockDistanceSqr(mc, camera, eye, end, 30.25D);
        // Searches a box around the ray, grown by one block on each side, and accepts only living
        // LootBagEntity instances. Hits farther (squared) than blockCap are rejected.
        EntityHitResult hit = ProjectileUtil.m_37287_(
                camera,
                eye,
                end,
                new AABB(eye, end).m_82400_(1.0D),
                candidate -> candidate instanceof LootBagEntity && candidate.m_6084_(),
                blockCap
        );
        // The pattern binding checks the type and also supplies bag for building the title.
        if (hit == null || !(hit.m_82443_() instanceof LootBagEntity bag)) return null;

        // A null owner is treated like an empty one, which selects the title without a name.
        String owner = bag.getOwnerName() == null ? "" : bag.getOwnerName();
        Component title = owner.isEmpty()
                ? Component.m_237115_("gui.hdws.bag.hint")
                : Component.m_237110_("gui.hdws.bag.hint_owner", owner);
        return new Target(Type.LOOT_BAG, eye.m_82557_(hit.m_82450_()), null, bag,
                title, Component.m_237115_("gui.hdws.bag.hint_action"),
                ModKeyBinds.OPEN_LOOT_BAG_KEY);
    }

    private static Target findItem(Minecraft mc, Entity camera, Vec3 eye, Vec3 look) {
        Vec3 end = eye.m_82549_(look.m_82490_(ITEM_REACH));
        double blockCap = blockDistanceSqr(mc, camera, eye, end, ITEM_REACH * ITEM_REACH);
        // bestForwardDistance ranks candidates by how far along the ray they lie. bestRayDistance,
        // their squared offset from the ray, settles near-ties.
        ItemEntity best = null;
        double bestForwardDistance = Double.MAX_VALUE;
        double bestRayDistance = Double.MAX_VALUE;
        // Candidates must be alive and lie in the ray's bounding box grown by 1.5 blocks.
        for (ItemEntity candidate : mc.f_91073_.m_6443_(ItemEntity.class,
                new AABB(eye, end).m_82400_(1.5D), Entity::m_6084_)) {
            ItemStack picked = candidate.m_32055_();
            // A stack counts as a gun only when its tag holds a GunId key. Stacks with no tag are
            // treated as plain items.
            boolean isGun = picked.m_41783_() != null && picked.m_41783_().m_128441_("GunId");

            // Guns are tested against the shape they lie in on the ground;
            // other items against a small sphere around their center.
            double forwardDistance;
            double rayDistance;
            if (isGun) {
                GunHit hit = rayHitGun(eye, end, candidate);
                if (hit == null) continue;
                forwardDistance = hit.forwardDistanceSqr();
                rayDistance = hit.rayDistanceSqr();
            } else {
                // The sphere is centered 0.2 above the entity position.
                Vec3 ic = new Vec3(candidate.m_20185_(),
                        candidate.m_20186_() + 0.2D, candidate.m_20189_());
                ClosestRayPoint closest = closestPointOnSegment(eye, end, ic);
                rayDistance = closest.point().m_82557_(ic);
                double catchRadius = 0.28D;
                // 0.28 squared is 0.0784, so an item is skipped when the ray passes more than 0.28
                // blocks from its center.
                if (rayDistance > catchRadius * catchRadius) continue;
                forwardDistance = eye.m_82557_(closest.point());
            }
            // Drops items beyond the first block hit, or beyond 3 blocks when nothing blocks the
            // ray.
            if (forwardDistance > blockCap) continue;
            // Forward distances within 0.01 (squared units) count as a tie, and the candidate
            // closer to the ray wins. For example, 4.000 against 4.005 goes to the smaller offset.
            boolean isNearer = forwardDistance < bestForwardDistance
                    || (Math.abs(forwardDistance - bestForwardDistance) < 0.01D
                            && rayDistance < bestRayDistance);
            if (isNearer) {
                bestForwardDistance = forwardDistance;
                bestRayDistance = rayDistance;
                best = candidate;
            }
        }
        if (best == null) return null;
        // The title is the stack's display name. distanceSqr is the forward distance, so nearer
        // compares it in the same units as crates and bags.
        return new Target(Type.ITEM, bestForwardDistance, null, best, best.m_32055_().m_41786_(),
                Component.m_237115_("gui.hdws.pickup.action"),
                ModKeyBinds.PICKUP_ITEM_KEY);
    }

    private record ClosestRayPoint(Vec3 point, double t) {}

    /**
     * Approximates the gun on the ground by three segments through a center 0.05 above the entity:
     * the long axis and both diagonals of a rectangle sized from the stack's grid cells. The ray
     * hits when it passes within 0.16 blocks of any of them.
     */
    private static GunHit rayHitGun(Vec3 rayStart, Vec3 rayEnd, ItemEntity item) {
        ItemStack stack = item.m_32055_();
        GridItemProperties.Size size = GridItemProperties.get(stack);
        // Grid sides are ordered so the longer one always runs along forward, whatever the width
        // and height order.
        int longCells = Math.max(size.width(), size.height());
        int shortCells = Math.min(size.width(), size.height());
        Vec3 center = new Vec3(item.m_20185_(), item.m_20186_() + 0.05D, item.m_20189_());
        Vec3 forward = gunForward(item);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();

        // Half sizes grow per cell but are clamped. A 4x2 gun gives 0.68 by 0.20, a 1x1 gun gets
        // the floors of 0.32 by 0.16, and eight or more long cells stop at 1.20.
        double halfLength = Mth.m_14008_(longCells * 0.17D, 0.32D, 1.20D);
        double halfWidth = Mth.m_14008_(shortCells * 0.10D, 0.16D, 0.38D);
        double catchRadius = 0.16D;

        Vec3 spineA = center.m_82546_(forward.m_82490_(halfLength));
        Vec3 spineB = center.m_82549_(forward.m_82490_(halfLength));
        SegmentHit best = closestSegments(rayStart, rayEnd, spineA, spineB);

        // edgeA and edgeB are half-diagonals; subtracting each from the center and adding it back
        // spans opposite corners.
        Vec3 edgeA = forward.m_82490_(halfLength).m_82549_(side.m_82490_(halfWidth));
        Vec3 edgeB = forward.m_82490_(halfLength).m_82546_(side.m_82490_(halfWidth));
        SegmentHit test = closestSegments(rayStart, rayEnd, center.m_82546_(edgeA), center.m_82549_(edgeA));
        // Keeps whichever segment the ray passes closest to.
        if (test.distanceSqr() < best.distanceSqr()) best = test;
        test = closestSegments(rayStart, rayEnd, center.m_82546_(edgeB), center.m_82549_(edgeB));
        if (test.distanceSqr() < best.distanceSqr()) best = test;

        if (best.distanceSqr() > catchRadius * catchRadius) return null;
        // The forward distance runs from the ray start to the nearest ray point, so guns rank
        // against plain items in the same way.
        return new GunHit(rayStart.m_82557_(best.rayPoint()), best.distanceSqr());
    }

    private record GunHit(double forwardDistanceSqr, double rayDistanceSqr) {}

    private record SegmentHit(Vec3 rayPoint, Vec3 gunPoint, double distanceSqr) {}

    /**
     * Finds the closest points between p1-q1 (the ray, parameter s) and p2-q2 (the gun segment,
     * parameter t), with both parameters in [0,1]. a and e are squared lengths, used to detect
     * zero-length segments.
     */
    private static SegmentHit closestSegments(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.m_82546_(p1);
        Vec3 d2 = q2.m_82546_(p2);
        Vec3 r = p1.m_82546_(p2);
        double a = d1.m_82526_(d1);
        double e = d2.m_82526_(d2);
        double f = d2.m_82526_(r);
        double s;
        double t;
        final double EPS = 1.0e-8D;
        // Both segments collapse to points, so the result is simply their distance.
        if (a <= EPS && e <= EPS) {
            return new SegmentHit(p1, p2, p1.m_82557_(p2));
        }
        // Only the ray is a point, so it is projected onto the other segment.
        if (a <= EPS) {
            s = 0.0D;
            t = Mth.m_14008_(f / e, 0.0D, 1.0D);
        } else {
            double c = d1.m_82526_(r);
            // Only the gun segment is a point, so it is projected onto the ray.
            if (e <= EPS) {
                t = 0.0D;
                s = Mth.m_14008_(-c / a, 0.0D, 1.0D);
            } else {
                double b = d1.m_82526_(d2);
                double denom = a * e - b * b;
                // For parallel segments denom is near zero, so s starts at 0 and t is derived from
                // it.
                s = Math.abs(denom) > EPS ? Mth.m_14008_((b * f - c * e) / denom, 0.0D, 1.0D) : 0.0D;
                t = (b * s + f) / e;
                // When t falls outside the gun segment it is clamped to the nearer end, and s is
                // recomputed for that end point.
                if (t < 0.0D) {
                    t = 0.0D;
                    s = Mth.m_14008_(-c / a, 0.0D, 1.0D);
                } else if (t > 1.0D) {
                    t = 1.0D;
                    s = Mth.m_14008_((b - c) / a, 0.0D, 1.0D);
                }
            }
        }
        // Both points are rebuilt from the final parameters, so the returned distance matches
        // them.
        Vec3 rayPoint = p1.m_82549_(d1.m_82490_(s));
        Vec3 gunPoint = p2.m_82549_(d2.m_82490_(t));
        return new SegmentHit(rayPoint, gunPoint, rayPoint.m_82557_(gunPoint));
    }

    /**
     * Rotates a unit +Z vector by a fixed -90 degrees about X, then by the item's yaw about Y, and
     * normalizes the result.
     */
    private static Vec3 gunForward(ItemEntity item) {
        Vector3f dir = new Vector3f(0.0F, 0.0F, 1.0F);
        Axis.f_252403_.m_252977_(-90.0F).transform(dir);
        Axis.f_252436_.m_252977_(item.m_146908_()).transform(dir);
        return new Vec3(dir.x(), dir.y(), dir.z()).m_82541_();
    }

    /**
     * Projects point onto start-end and clamps t to [0,1], so points past either end map to that
     * end. A segment shorter than 1e-4 returns start.
     */
    private static ClosestRayPoint closestPointOnSegment(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 dir = end.m_82546_(start);
        double lenSqr = dir.m_82556_();
        if (lenSqr < 1.0e-8D) return new ClosestRayPoint(start, 0.0D);
        double t = point.m_82546_(start).m_82526_(dir) / lenSqr;
        t = Mth.m_14008_(t, 0.0D, 1.0D);
        return new ClosestRayPoint(start.m_82549_(dir.m_82490_(t)), t);
    }

    // Lookups for a target of one specific type, reusing the same raycast.
    public static BlockPos findLookedCratePos() {
        // Each call runs the full resolution, so it returns null whenever a nearer target of
        // another type wins.
        Target target = resolveTarget();
        return target != null && target.type() == Type.CRATE ? target.blockPos() : null;
    }

    public static LootBagEntity findLookedBag() {
        Target target = resolveTarget();
        return target != null && target.type() == Type.LOOT_BAG
                && target.entity() instanceof LootBagEntity bag ? bag : null;
    }

    public static ItemEntity findLookedItem() {
        Target target = resolveTarget();
        return target != null && target.type() == Type.ITEM
                && target.entity() instanceof ItemEntity item ? item : null;
    }

    @SubscribeEvent
    public static void onGuiRender(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips the hint when the HUD is hidden or a screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91080_ != null) return;

        Target target = resolveTarget();
        if (target == null) return;

        // Only the title, key and action are passed, so the target's type and distance do not
        // change the drawing.
        InteractionHintRenderer.render(event.getGuiGraphics(), mc.f_91062_,
                target.title(), target.key(), target.action());
    }
}
