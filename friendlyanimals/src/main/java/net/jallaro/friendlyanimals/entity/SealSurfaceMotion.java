/*
 * Adjusts a seal's velocity once per call only when it is in water with air directly above the top
 * water block. Vertical speed eases the seal toward a fixed depth below the surface. Horizontal
 * speed is nudged toward the next path node and capped.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Keeps seals floating at an open water surface and steers them along their path. */
final class SealSurfaceMotion {
    static void apply(FriendlyAnimal seal) {
        Level level = seal.level();
        BlockPos support = seal.blockPosition();
        // A seal whose block position is the air just above the water is checked one block lower.
        if (!level.getFluidState(support).is(FluidTags.WATER)) {
            support = support.below();
        }
        if (!level.hasChunkAt(support) || !level.getFluidState(support).is(FluidTags.WATER)) {
            return;
        }
        // Climbs through at most 12 more water blocks to find the top one.
        for (int scanned = 0; scanned < 12 && level.hasChunkAt(support.above())
                && level.getFluidState(support.above()).is(FluidTags.WATER); scanned++) {
            support = support.above();
        }
        // Under ice or any other non-air block, the motion is left untouched.
        if (!level.hasChunkAt(support.above()) || !level.getBlockState(support.above()).isAir()) {
            return;
        }
        double surface = support.getY() + level.getFluidState(support).getHeight(level, support);
        double target = surface - (seal.isBaby() ? 0.25D : 0.48D);
        Vec3 motion = seal.getDeltaMovement();
        // Keeps 40% of the current vertical speed and adds 12% of the gap to the target depth. For
        // example, a seal 0.4 below the target at rest gets 0.048, and the result is clamped to
        // -0.06..0.12.
        double y = Mth.clamp(motion.y * 0.4D + (target - seal.getY()) * 0.12D, -0.06D, 0.12D);
        // A wall bump gives a 0.3 lift to climb out. Otherwise a stronger upward speed decays by
        // only 0.02 per call.
        if (seal.horizontalCollision) {
            y = Math.max(y, 0.3D);
        } else if (motion.y > 0.12D) {
            y = Math.max(y, motion.y - 0.02D);
        }
        double x = motion.x;
        double z = motion.z;
        Path path = seal.getNavigation().getPath();
        if (path != null && !path.isDone() && !seal.getNavigation().isDone()) {
            Vec3 next = path.getNextEntityPos(seal);
            double dx = next.x - seal.getX();
            double dz = next.z - seal.getZ();
            double distance = Math.hypot(dx, dz);
            // A node more than a quarter block higher and within 1.5 blocks, with a solid full
            // block under it, gets a 0.18 lift onto the shore.
            if (next.y > seal.getY() + 0.25D && distance < 1.5D) {
                BlockPos targetSupport = BlockPos.containing(next).below();
                if (level.hasChunkAt(targetSupport) && level.getFluidState(targetSupport).isEmpty()
                        && level.getBlockState(targetSupport).isCollisionShapeFullBlock(level, targetSupport)) {
                    y = Math.max(y, 0.18D);
                }
            }
            if (distance > 0.05D) {
                // Keeps 80% of the old horizontal speed and adds 0.018 toward the node, then
                // rescales any speed over 0.1 down to 0.1.
                x = x * 0.8D + dx / distance * 0.018D;
                z = z * 0.8D + dz / distance * 0.018D;
                double speed = Math.hypot(x, z);
                if (speed > 0.1D) {
                    x *= 0.1D / speed;
                    z *= 0.1D / speed;
                }
            }
        }
        seal.setDeltaMovement(x, y, z);
    }
}
