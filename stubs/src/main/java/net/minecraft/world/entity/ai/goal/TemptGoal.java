// Stand-in for Minecraft's TemptGoal: follows the nearest player (within the tempt range) holding an
// item the mob wants, stopping close to them; after losing interest it waits a while before trying again.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    /** Squared distance (2.5 blocks) at which the mob stops walking and just watches the player. */
    private static final double STOP_DISTANCE_SQR = 6.25D;
    /** Head turn speed and pitch limit while watching the player, in degrees. */
    private static final float LOOK_YAW_SPEED = 95.0F;
    private static final float LOOK_MAX_PITCH = 40.0F;

    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    private final boolean canScare;
    protected Player player;
    private int calmDown;
    private boolean isRunning;

    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        this.canScare = canScare;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (calmDown > 0) {
            calmDown--;
            return false;
        }
        player = mob.level().getNearestPlayer(mob.getX(), mob.getY(), mob.getZ(),
                mob.getAttributeValue(Attributes.TEMPT_RANGE),
                entity -> entity instanceof Player candidate && !candidate.isSpectator() && tempts(candidate));
        return player != null;
    }

    private boolean tempts(Player candidate) {
        return items.test(candidate.getMainHandItem()) || items.test(candidate.getOffhandItem());
    }

    @Override
    public boolean canContinueToUse() {
        // A scareable mob gives up when the player moves fast toward it.
        if (canScare && player != null && player.getDeltaMovement().horizontalDistanceSqr() > 0.01D
                && mob.distanceToSqr(player) < 36.0D) {
            return false;
        }
        return canUse();
    }

    @Override
    public void start() {
        isRunning = true;
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
        calmDown = reducedTickDelay(100);
        isRunning = false;
    }

    @Override
    public void tick() {
        if (player == null) return;
        mob.getLookControl().setLookAt(player, LOOK_YAW_SPEED, LOOK_MAX_PITCH);
        if (mob.distanceToSqr(player) < STOP_DISTANCE_SQR) {
            mob.getNavigation().stop();
        } else {
            mob.getNavigation().moveTo(player, speedModifier);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }
}
