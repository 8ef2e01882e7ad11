// Stand-in for Minecraft's LandRandomPos: a random dry cell standing on solid ground near the mob.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    private LandRandomPos() {
    }

    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return RandomPos.generate(mob, horizontal, vertical, null, pos -> land(mob.level(), pos, vertical));
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 away) {
        return RandomPos.generate(mob, horizontal, vertical, away, pos -> land(mob.level(), pos, vertical));
    }

    /** Rises out of solid blocks, drops to the ground below, and keeps the cell only if it is dry with solid ground under it. */
    private static BlockPos land(Level level, BlockPos pos, int vertical) {
        BlockPos p = RandomPos.moveUpOutOfSolid(level, pos, vertical);
        if (p == null) return null;
        for (int i = 0; i < 2 * vertical && !RandomPos.isSolid(level, p.below())
                && level.getFluidState(p).isEmpty(); i++) {
            p = p.below();
        }
        return level.getFluidState(p).isEmpty() && RandomPos.isSolid(level, p.below()) ? p : null;
    }
}
