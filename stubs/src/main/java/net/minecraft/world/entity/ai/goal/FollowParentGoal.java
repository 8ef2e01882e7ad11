// Stand-in for Minecraft's FollowParentGoal: a baby animal walks after the nearest adult of its own
// kind once it is more than 3 blocks away (and gives up beyond 16).
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;

import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;
    private Animal parent;
    private int timeToRecalcPath;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (animal.getAge() >= 0) return false;
        Animal nearest = animal.level().getEntitiesOfClass(animal.getClass(), animal.getBoundingBox().inflate(8.0D, 4.0D, 8.0D),
                        other -> other != animal && other.isAlive() && other.getAge() >= 0)
                .stream()
                .min(Comparator.comparingDouble(animal::distanceToSqr))
                .orElse(null);
        if (nearest == null || animal.distanceToSqr(nearest) < 9.0D) return false;
        parent = nearest;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (animal.getAge() >= 0 || !parent.isAlive()) return false;
        double distance = animal.distanceToSqr(parent);
        return distance >= 9.0D && distance <= 256.0D;
    }

    @Override
    public void start() {
        timeToRecalcPath = 0;
    }

    @Override
    public void stop() {
        parent = null;
    }

    @Override
    public void tick() {
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            animal.getNavigation().moveTo(parent, speedModifier);
        }
    }
}
