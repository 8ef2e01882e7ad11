// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: a random stroll that prefers dry land (and
// heads for land when the mob is in water).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    /** Chance that a plain random spot is used instead of a land spot. */
    public static final float PROBABILITY = 0.001F;

    protected final float probability;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
        this.probability = PROBABILITY;
    }

    @Override
    protected Vec3 getPosition() {
        if (mob.isInWater()) {
            Vec3 land = LandRandomPos.getPos(mob, 15, 7);
            return land != null ? land : super.getPosition();
        }
        return mob.getRandom().nextFloat() >= probability ? LandRandomPos.getPos(mob, 10, 7) : super.getPosition();
    }
}
