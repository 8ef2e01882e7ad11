// Stand-in for Minecraft's RandomPos: shared picking of a random cell around a mob (optionally away from a point).
package net.minecraft.world.entity.ai.util;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class RandomPos {
    /** How many random cells are tried before giving up. */
    private static final int ATTEMPTS = 10;

    private RandomPos() {
    }

    /**
     * Tries random offsets within {@code horizontal} blocks sideways and {@code vertical} up or down
     * (only offsets pointing away from {@code away} when it is given), settling each through
     * {@code settle}; returns the bottom centre of the first cell that settles, or null.
     */
    static Vec3 generate(PathfinderMob mob, int horizontal, int vertical, Vec3 away, Function<BlockPos, BlockPos> settle) {
        BlockPos origin = mob.blockPosition();
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            int dx = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            int dy = mob.getRandom().nextInt(2 * vertical + 1) - vertical;
            int dz = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            if (away != null) {
                double ax = mob.getX() - away.x;
                double az = mob.getZ() - away.z;
                if (dx * ax + dz * az < 0.0D) {
                    dx = -dx;
                    dz = -dz;
                }
            }
            BlockPos settled = settle.apply(origin.offset(dx, dy, dz));
            if (settled != null) return Vec3.atBottomCenterOf(settled);
        }
        return null;
    }

    static boolean isSolid(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Moves a cell up out of solid blocks (at most {@code limit} blocks); null if still solid. */
    static BlockPos moveUpOutOfSolid(Level level, BlockPos pos, int limit) {
        BlockPos p = pos;
        for (int i = 0; i < limit && isSolid(level, p); i++) p = p.above();
        return isSolid(level, p) ? null : p;
    }
}
