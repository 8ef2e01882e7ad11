// Stand-in for Minecraft's BreedGoal: an animal in love walks to the nearest partner it can mate with
// and, after three seconds close together, breeds (spawnChildFromBreeding).
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    /** Ticks the pair must spend together before breeding. */
    private static final int BREED_TICKS = 60;

    protected final Animal animal;
    private final Class<? extends Animal> partnerClass;
    private final double speedModifier;
    protected Animal partner;
    private int loveTime;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.partnerClass = animal.getClass();
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!animal.isInLove()) return false;
        partner = getFreePartner();
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return partner.isAlive() && partner.isInLove() && loveTime < BREED_TICKS;
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }

    @Override
    public void tick() {
        animal.getLookControl().setLookAt(partner, 10.0F, 40.0F);
        animal.getNavigation().moveTo(partner, speedModifier);
        loveTime++;
        if (loveTime >= adjustedTickDelay(BREED_TICKS) && animal.distanceToSqr(partner) < 9.0D) breed();
    }

    private Animal getFreePartner() {
        // Here only the inflated box limits the search, while Minecraft's partner targeting
        // conditions also cap the distance at 8 blocks.
        return animal.level().getEntitiesOfClass(partnerClass, animal.getBoundingBox().inflate(8.0D),
                        other -> other != animal && other.isAlive() && animal.canMate(other))
                .stream()
                .min(Comparator.comparingDouble(animal::distanceToSqr))
                .orElse(null);
    }

    protected void breed() {
        if (animal.level() instanceof ServerLevel level) animal.spawnChildFromBreeding(level, partner);
    }
}
