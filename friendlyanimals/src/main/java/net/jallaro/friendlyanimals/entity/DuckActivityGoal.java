/*
 * Schedules duck micro-animations on the server once the duck has stayed calm and still.
 * afterServerTick counts consecutive quiet game ticks. canUse and start then need 20 such ticks in
 * an unchanged water and baby context before they store a DuckActivityState on the duck: DABBLE in
 * water, or a random wing stretch or preen on land. While an activity runs, beforeServerTick and
 * canContinueToUse re-test eligibility with the looser continuation bounds and check for movement.
 * A failure records a cancel tick so the exit blend can play. Every start and every real cancel
 * pushes the next attempt 600 to 1200 ticks ahead.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Continuation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side duck activity scheduler, cancellation and movement guard.
 */
final class DuckActivityGoal extends Goal {
    /**
     * Number of consecutive calm ticks needed before an activity may begin.
     */
    private static final int QUIET_TICKS = 20;
    /**
     * Cap on entities visited by the clearance query; reaching it counts as crowded.
     */
    private static final int MAX_CLEARANCE_VISITS = 32;

    private final FriendlyAnimal duck;
    /**
     * Picked by canUse and consumed by start; it is cleared on every canUse and on cancel.
     */
    private DuckActivity candidate = DuckActivity.NONE;
    private long nextAttempt;
    /**
     * Long.MIN_VALUE means no tick has been seen yet, and the first counted tick treats it as
     * contiguous.
     */
    private long lastTick = Long.MIN_VALUE;
    private int quietTicks;
    private boolean activeBaby;
    /**
     * This flag and quietBaby record the context in which quietTicks was gathered; a change in
     * either drops the count to zero.
     */
    private boolean quietWater;
    private boolean quietBaby;
    /**
     * Position at the previous afterServerTick, so displaced measures movement over one tick.
     * While it is null the displacement check passes.
     */
    private Vec3 lastPosition;

    DuckActivityGoal(FriendlyAnimal duck) {
        this.duck = duck;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        delay();
    }

    private long now() {
        return duck.level().getGameTime();
    }

    private void delay() {
        // nextInt(601) yields 0 to 600, so the next attempt is 600 to 1200 ticks from now.
        nextAttempt = now() + 600L + duck.getRandom().nextInt(601);
    }

    /** Clears finished activities and cancels running ones that are no longer allowed. */
    void beforeServerTick() {
        DuckActivityState state = duck.getDuckActivityState();
        if (!state.present()) return;
        // A finished activity, or one whose baby status changed since it started, is cleared at
        // once with no exit blend.
        if (state.finished(now()) || activeBaby != duck.isBaby()) {
            duck.setDuckActivityState(DuckActivityState.NONE);
            quietTicks = 0;
            stopOwnedWrapper();
        } else if (state.running(now()) && (!eligible(state.activity(), true) || displaced())) {
            cancel();
        }
    }

    /** Accrues quiet ticks once per game time. */
    void afterServerTick() {
        // Re-run the checks in case the state changed during this tick.
        beforeServerTick();
        long tick = now();
        // Extra calls within the same game tick do not count twice.
        if (tick == lastTick) return;
        // If game time moves backwards, all progress is discarded and the count starts again from
        // this tick.
        if (tick < lastTick) {
            reset();
            lastTick = tick;
            return;
        }
        // Quiet ticks accrue only while no activity is present and the retry delay has passed. The
        // activity that suits the current medium serves as the calm test.
        if (!duck.getDuckActivityState().present() && tick >= nextAttempt) {
            boolean calm = !displaced()
                    && eligible(duck.isInWater() ? DuckActivity.DABBLE : DuckActivity.WING_STRETCH);
            boolean sameContext = quietWater == duck.isInWater() && quietBaby == duck.isBaby();
            // The count rises by one only when ticks are exactly consecutive, and it caps at 20. A
            // skipped tick, a context change or any non-calm tick resets it to 0.
            quietTicks = calm && sameContext && (lastTick == Long.MIN_VALUE || tick - lastTick == 1L)
                    ? Math.min(QUIET_TICKS, quietTicks + 1) : 0;
            quietWater = duck.isInWater();
            quietBaby = duck.isBaby();
        } else {
            quietTicks = 0;
        }
        lastTick = tick;
        lastPosition = duck.position();
    }

    /** Starts the exit blend of a running activity and stops the goal. */
    void cancel() {
        DuckActivityState state = duck.getDuckActivityState();
        DuckActivityState stopped = state.cancel(now());
        // Comparing against the original shows whether the state was really running, so the delay
        // only applies to an actual cancellation.
        if (!stopped.equals(state)) { duck.setDuckActivityState(stopped); delay(); }
        quietTicks = 0;
        candidate = DuckActivity.NONE;
        // Releases this goal's running wrapper in the selector when the activity ends outside the
        // selector's own stop path.
        stopOwnedWrapper();
    }

    void reset() {
        duck.setDuckActivityState(DuckActivityState.NONE);
        quietTicks = 0;
        candidate = DuckActivity.NONE;
        delay();
        lastPosition = duck.position();
        stopOwnedWrapper();
    }

    private boolean displaced() {
        if (lastPosition == null) return false;
        Vec3 change = duck.position().subtract(lastPosition);
        // A non-finite change counts as moved. 2.5e-5 is 0.005 blocks squared per tick
        // horizontally, and 0.04 is the allowed vertical change.
        return !Double.isFinite(change.lengthSqr())
                || change.horizontalDistanceSqr() > 2.5e-5 || Math.abs(change.y) > 0.04;
    }

    private void stopOwnedWrapper() {
        for (WrappedGoal wrapped : duck.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() == this && wrapped.isRunning()) wrapped.stop();
        }
    }

    @Override
    public boolean canUse() {
        candidate = DuckActivity.NONE;
        if (duck.getDuckActivityState().present() || now() < nextAttempt || quietTicks < QUIET_TICKS
                || quietWater != duck.isInWater() || quietBaby != duck.isBaby() || displaced()) {
            return false;
        }
        // Water always selects DABBLE, while land picks wing stretch or preen with equal odds.
        DuckActivity selected = duck.isInWater() ? DuckActivity.DABBLE
                : duck.getRandom().nextBoolean() ? DuckActivity.WING_STRETCH : DuckActivity.PREEN;
        if (!eligible(selected)) return false;
        candidate = selected;
        return true;
    }

    @Override
    public void start() {
        // Everything is re-checked because state can change between canUse and start. On failure
        // nothing starts, and canContinueToUse then returns false.
        if (candidate == DuckActivity.NONE || !eligible(candidate)
                || duck.getDuckActivityState().present() || quietTicks < QUIET_TICKS
                || quietWater != duck.isInWater() || quietBaby != duck.isBaby() || displaced()) return;
        activeBaby = duck.isBaby();
        // -1 marks the activity as not cancelled.
        duck.setDuckActivityState(new DuckActivityState(candidate, now(), -1L));
        delay();
    }

    @Override
    public boolean canContinueToUse() {
        DuckActivityState state = duck.getDuckActivityState();
        return state.running(now()) && activeBaby == duck.isBaby() && !displaced()
                && eligible(state.activity(), true);
    }

    @Override
    public void stop() {
        cancel();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    boolean eligible(DuckActivity activity) {
        return eligible(activity, false);
    }

    private boolean eligible(DuckActivity activity, boolean continuing) {
        // The duck must still be the entity registered under its UUID. It must be free of AI,
        // mount, leash, breeding and damage states and be idle in navigation, with velocity under
        // the same horizontal limit, rising no faster than 0.03 and not falling while airborne.
        if (activity == DuckActivity.NONE || duck.getSpecies() != AnimalSpecies.DUCK
                || !(duck.level() instanceof ServerLevel level)
                || level.getEntities().get(duck.getUUID()) != duck || !duck.isAlive() || duck.isRemoved()
                || duck.isNoAi() || duck.isNoGravity() || duck.isPassenger() || duck.isVehicle()
                || duck.isLeashed() || duck.isInLove() || duck.isOnFire() || duck.isInLava()
                || duck.hurtTime > 0 || !duck.duckActivityBaseIsCalm() || !duck.getNavigation().isDone()
                || duck.getMoveControl().hasWanted() || !Double.isFinite(duck.getDeltaMovement().lengthSqr())
                || duck.getDeltaMovement().horizontalDistanceSqr() > 2.5e-5
                || duck.getDeltaMovement().y > 0.03
                || (!duck.onGround() && duck.getDeltaMovement().y < -0.03)) {
            return false;
        }
        DuckFamilyCoordinator family = duck.duckFamily();
        if (!family.movementAvailable() || family.shouldFollow()
                || family.shouldWait() || family.suppressNaturalRest()) {
            return false;
        }
        // Water-only activities need open source water at surface depth. The others need the duck
        // on ground and out of water.
        if (activity.waterOnly()) {
            if (!duck.isInWater() || duck.isUnderWater() || !openSourceSurface(continuing)) return false;
        } else if (!duck.onGround() || duck.isInWater()) {
            return false;
        }
        double margin = DuckActivity.horizontalMargin(duck.isBaby());
        AABB space = duck.getBoundingBox().inflate(margin, 0.1, margin);
        // >> 4 converts block coordinates to chunk coordinates. Any unloaded chunk under the
        // inflated box rejects the activity, so the checks below never touch unloaded chunks.
        for (int x = Mth.floor(space.minX) >> 4; x <= Mth.floor(space.maxX) >> 4; x++) {
            for (int z = Mth.floor(space.minZ) >> 4; z <= Mth.floor(space.maxZ) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        // The box starts 0.025 above the feet, so the block or water the duck stands on does not
        // count as a collision.
        AABB clearance = new AABB(space.minX, duck.getY() + 0.025, space.minZ,
                space.maxX, space.maxY, space.maxZ);
        if (!level.noCollision(duck, clearance)) return false;
        int[] visits = {0};
        boolean[] crowded = {false};
        level.getEntities().get(EntityTypeTest.forClass(LivingEntity.class), clearance, other -> {
            // ++visits counts the callback's visits, and visits 1 to 31 may continue past the duck
            // itself or dead, removed or spectator entities. Any other living entity, or the 32nd
            // visit, aborts as crowded.
            if (++visits[0] < MAX_CLEARANCE_VISITS && (other == duck || !other.isAlive()
                    || other.isRemoved() || other.isSpectator())) {
                return Continuation.CONTINUE;
            }
            crowded[0] = true;
            return Continuation.ABORT;
        });
        return !crowded[0];
    }

    private boolean openSourceSurface(boolean continuing) {
        Level level = duck.level();
        BlockPos water = duck.blockPosition();
        // Only already loaded chunks are inspected.
        if (level.getChunkSource().getChunkNow(water.getX() >> 4, water.getZ() >> 4) == null) {
            return false;
        }
        // If the feet block holds no water, the block below is tried, to cover a duck whose feet
        // sit just above the water block.
        if (!level.getFluidState(water).is(FluidTags.WATER)) water = water.below();
        FluidState fluid = level.getFluidState(water);
        if (!fluid.is(FluidTags.WATER) || !fluid.isSource()
                || !level.getBlockState(water.above()).isAir()) {
            return false;
        }
        // Immersion is the water surface height minus the feet height. With the surface at 62.9
        // and feet at 62.62 it is 0.28, which lies inside the adult range of 0.26 to 0.31 but
        // above the baby limit.
        double immersion = water.getY() + fluid.getHeight(level, water) - duck.getY();
        return DuckActivity.acceptsDabbleImmersion(duck.isBaby(), immersion, continuing);
    }
}
