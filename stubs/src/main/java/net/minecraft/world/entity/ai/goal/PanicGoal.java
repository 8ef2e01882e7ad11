// Stand-in for Minecraft's PanicGoal: after the mob is hurt (or while it burns) it runs at speed to a
// random spot, away from its attacker when it has one.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;
    protected boolean isRunning;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // In Minecraft a burning mob first looks for nearby water, while this stub only ever picks
        // a random spot.
        return shouldPanic() && findRandomPosition();
    }

    protected boolean shouldPanic() {
        return mob.getLastDamageSource() != null || mob.isOnFire();
    }

    protected boolean findRandomPosition() {
        LivingEntity attacker = mob.getLastHurtByMob();
        Vec3 target = attacker != null
                ? DefaultRandomPos.getPosAway(mob, 5, 4, attacker.position())
                : DefaultRandomPos.getPos(mob, 5, 4);
        if (target == null) return false;
        posX = target.x;
        posY = target.y;
        posZ = target.z;
        return true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(posX, posY, posZ, speedModifier);
        isRunning = true;
    }

    @Override
    public void stop() {
        isRunning = false;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }
}
