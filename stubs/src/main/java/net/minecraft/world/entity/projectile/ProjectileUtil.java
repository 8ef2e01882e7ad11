// Stand-in for Minecraft's ProjectileUtil: the entity a ray from start to end hits first.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * Nearest entity in the search box (other than the shooter) whose box, grown by its pick
     * radius, the segment crosses within the squared distance; one the ray starts inside wins.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB searchBox,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity entity : shooter.level().getEntities(shooter, searchBox, filter)) {
            double pad = entity.getPickRadius();
            AABB box = entity.getBoundingBox().inflate(pad, pad, pad);
            Optional<Vec3> clip = box.clip(start, end);
            if (box.contains(start.x, start.y, start.z)) {
                if (best >= 0.0) {
                    hit = entity;
                    hitPos = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double distance = start.distanceToSqr(clip.get());
                if (distance < best || best == 0.0) {
                    hit = entity;
                    hitPos = clip.get();
                    best = distance;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }
}
