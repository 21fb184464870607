// Stand-in for Minecraft's ProjectileUtil: the nearest entity whose box a ray segment enters.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;
import java.util.function.Predicate;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    /** Searches {@code box} for entities (not {@code shooter}) matching {@code filter}; the nearest hit within
     *  {@code maxDistSqr} of {@code from} wins. A ray starting inside a box hits it at {@code from}. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                           Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bb = e.m_20191_().m_82400_(e.m_6143_());
            Optional<Vec3> hit = bb.m_82371_(from, to);
            if (bb.contains(from)) {
                hitEntity = e;
                hitPos = hit.orElse(from);
                best = 0.0;
            } else if (hit.isPresent()) {
                double d = from.m_82557_(hit.get());
                if (d < best) {
                    hitEntity = e;
                    hitPos = hit.get();
                    best = d;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }
}
