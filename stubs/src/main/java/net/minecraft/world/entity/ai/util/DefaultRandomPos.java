// Stand-in for Minecraft's DefaultRandomPos: a random non-solid cell near the mob.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /**
     * Unlike Minecraft, this keeps the first try that fits, not the highest-scoring one.
     */
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return RandomPos.generate(mob, horizontal, vertical, null,
                pos -> RandomPos.moveUpOutOfSolid(mob.level(), pos, vertical));
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 away) {
        return RandomPos.generate(mob, horizontal, vertical, away,
                pos -> RandomPos.moveUpOutOfSolid(mob.level(), pos, vertical));
    }
}
