/*
 * Adjusts an otter's vertical speed so it floats at a set depth below the top of a still water
 * column. apply finds the surface, measures how deep the otter sits and steers toward a target
 * depth. isLeavingForDryBank skips that steering when the current path leads onto solid dry ground
 * close ahead.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class OtterSurfaceBuoyancy {
    private OtterSurfaceBuoyancy() {
    }

    static void apply(FriendlyAnimal otter) {
        Level level = otter.level();
        BlockPos water = otter.blockPosition();
        // The otter's own block or the one below must be water; otherwise nothing changes.
        if (!level.getFluidState(water).is(FluidTags.WATER)) water = water.below();
        if (!level.getFluidState(water).is(FluidTags.WATER)) return;
        // Climbs up to three more water blocks to find the top one.
        for (int i = 0; i < 3 && level.getFluidState(water.above()).is(FluidTags.WATER); i++) {
            water = water.above();
        }
        // Gives up if water continues above, the block above the top is not air, or the top is not
        // a source block.
        if (level.getFluidState(water.above()).is(FluidTags.WATER)
                || !level.getBlockState(water.above()).isAir()
                || !level.getFluidState(water).isSource()) return;
        double surface = water.getY() + level.getFluidState(water).getHeight(level, water);
        double immersion = surface - otter.getY();
        // Acts only from 0.60 below the surface to 0.12 above it.
        if (immersion > 0.60D || immersion < -0.12D
                || isLeavingForDryBank(otter, surface)) return;
        boolean baby = otter.isBaby();
        double targetImmersion = baby ? 0.125D : 0.22D;
        Vec3 motion = otter.getDeltaMovement();
        double inherited = Mth.clamp(motion.y, -0.02D, 0.02D);
        double limit = baby ? 0.022D : 0.04D;
        // A quarter of the clamped current speed plus a quarter of the depth error, limited per
        // tick. Example: an adult 0.40 deep at rest gives 0.045, clamped to 0.04 upward; a baby
        // 0.05 deep gives about -0.019, sinking toward 0.125.
        double vertical = Mth.clamp(inherited * 0.25D
                + (immersion - targetImmersion) * 0.25D, -limit, limit);
        // Upward speed never exceeds the remaining depth minus 0.015, so an otter above the
        // surface gets no upward push.
        vertical = Math.min(vertical, Math.max(0.0D, immersion - 0.015D));
        otter.setDeltaMovement(motion.x, vertical, motion.z);
    }

    private static boolean isLeavingForDryBank(FriendlyAnimal otter, double surface) {
        // Only checked while the otter pushes into something or moves upward.
        if (!otter.horizontalCollision && otter.getDeltaMovement().y <= 0.0D) return false;
        Path path = otter.getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        Level level = otter.level();
        Vec3 forward = path.getNextEntityPos(otter).subtract(otter.position());
        for (int i = 0; i < path.getNodeCount(); i++) {
            BlockPos next = path.getNodePos(i);
            Vec3 target = path.getEntityPosAtNode(otter, i);
            Vec3 delta = target.subtract(otter.position());
            // Skips nodes behind the heading to the next path position, more than 1.5 blocks away
            // horizontally, outside surface-0.05 to surface+1.25 in height, or holding fluid.
            if (delta.x * forward.x + delta.z * forward.z <= 0.0D
                    || delta.horizontalDistanceSqr() > 2.25D
                    || target.y < surface - 0.05D
                    || target.y > surface + 1.25D
                    || !level.getFluidState(next).isEmpty()) continue;
            AABB atBank = otter.getBoundingBox().move(delta);
            // A node counts as a bank when the moved box fits without collision or liquid and the
            // block under the node has a collision shape.
            if (level.noCollision(otter, atBank) && !level.containsAnyLiquid(atBank)
                    && !level.getBlockState(next.below()).getCollisionShape(level, next.below())
                    .isEmpty()) return true;
        }
        return false;
    }
}
