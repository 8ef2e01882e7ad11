/*
 * Random stroll goal that, while the animal is in water, aims for a point just below a nearby
 * water surface instead of the default target; out of water it behaves like its parent. The 80
 * passed to the parent is its stroll interval.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.phys.Vec3;

final class SurfaceWaterStrollGoal extends RandomStrollGoal {
    private final FriendlyAnimal animal;

    SurfaceWaterStrollGoal(FriendlyAnimal animal, double speed) {
        super(animal, speed, 80);
        this.animal = animal;
    }

    @Override
    protected Vec3 getPosition() {
        if (!this.animal.isInWater()) {
            return super.getPosition();
        }
        BlockPos origin = this.animal.blockPosition();
        // Tries up to 16 random columns within 5 blocks on each horizontal axis, since nextInt(11)
        // − 5 yields −5 to 5, skipping columns whose chunk isn't loaded.
        for (int attempt = 0; attempt < 16; attempt++) {
            BlockPos p = origin.offset(this.animal.getRandom().nextInt(11) - 5, 0,
                    this.animal.getRandom().nextInt(11) - 5);
            if (!this.animal.level().hasChunkAt(p)) continue;
            // Look for a water block with air directly above it near the sampled column.
            for (int dy = 2; dy >= -2; dy--) {
                // Scanning from dy 2 down to −2 returns the highest qualifying water block in the
                // window; the target is its block centre, 0.8 up.
                BlockPos water = p.above(dy);
                if (this.animal.level().getFluidState(water).is(FluidTags.WATER)
                        && this.animal.level().getBlockState(water.above()).isAir()) {
                    return new Vec3(water.getX() + 0.5D, water.getY() + 0.8D,
                            water.getZ() + 0.5D);
                }
            }
        }
        // With no surface found in any attempt, null means the parent picks no stroll this time.
        return null;
    }
}
