/*
 * Builds the duck family AI goals (panic, follow, wait for young, stroll) and lets callers tear
 * down a running panic. Each goal asks the coordinator from duck.duckFamily() whether to run and
 * reports back to it. Each goal moves through the navigation cast to DuckSurfaceNavigation and
 * passes itself as the first argument to its path calls. The panic goal tries flight first.
 * Otherwise it collects up to eight escape targets, requests one path per tick until a route is
 * found, and then watches for stalls. Baby strolls use the same navigation calls, while adult
 * strolls delegate to SurfaceWaterStrollGoal.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

final class DuckFamilyGoals {
    private DuckFamilyGoals() {
    }

    static Goal follow(FriendlyAnimal duck) {
        return new Follow(duck);
    }

    static Goal waitForYoung(FriendlyAnimal duck) {
        return new Wait(duck);
    }

    static Goal stroll(FriendlyAnimal duck) {
        return new Stroll(duck);
    }

    static PanicGoal panic(FriendlyAnimal duck) {
        return new Panic(duck);
    }

    /**
     * Stops every registered Panic goal through both its wrapper and itself. It then clears
     * lastAttemptEvent, so canUse no longer rejects a danger event whose id matches the last one
     * attempted.
     */
    static void discardPanic(FriendlyAnimal duck) {
        for (WrappedGoal wrapped : duck.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof Panic panic) {
                wrapped.stop();
                panic.stop();
                panic.lastAttemptEvent = null;
            }
        }
    }

    /**
     * Escape goal that is activated only by the family's panic intent. Land speed is 1.7, and the
     * inherited isRunning flag is managed by hand in start and stop.
     */
    private static final class Panic extends PanicGoal {
        private static final double WATER_SPEED = 1.8D;

        private final FriendlyAnimal duck;
        private DuckFamilyCoordinator.DangerEvent event;
        /**
         * Survives stop, so once an event has been attempted, canUse refuses it until an event
         * with a different id arrives or discardPanic resets this field.
         */
        private DuckFamilyCoordinator.DangerEvent lastAttemptEvent;
        private DuckFamilyPathing.EscapeAttempt attempt;
        /**
         * Ordered escape targets, kept at eight or fewer. cursor indexes the next one to request
         * and tried counts requests that got a definite answer, so the two stay equal while the
         * list is walked.
         */
        private final List<BlockPos> candidates = new ArrayList<>();
        private int cursor;
        private int tried;
        private long started;
        /**
         * Tick of the last measurable movement, used by the 40-tick stall check.
         * accountedSuspendedTicks holds how much suspended time has already been added to it.
         */
        private long progressTick;
        private long accountedSuspendedTicks;
        private Vec3 progressPosition;
        /**
         * Set on any terminal outcome, so canContinueToUse returns false and the selector stops
         * the goal.
         */
        private boolean finished;
        /**
         * True once a path request returned FOUND; from then on tick only monitors that route and
         * requests nothing more.
         */
        private boolean hadRoute;
        /**
         * True while flight handles the escape; tick clears it once a failed flight leaves the
         * duck on the ground.
         */
        private boolean flightTried;

        Panic(FriendlyAnimal duck) {
            super(duck, 1.7D);
            this.duck = duck;
        }

        @Override
        public boolean canUse() {
            DuckFamilyCoordinator family = duck.duckFamily();
            DuckFamilyCoordinator.DangerEvent next = family.panicIntent();
            // All three must hold: the coordinator allows panic movement, an intent exists, and it
            // is not the event already attempted, compared by id.
            return family.panicMovementAvailable()
                && next != null
                && (lastAttemptEvent == null || !lastAttemptEvent.id().equals(next.id()));
        }

        @Override
        public boolean canContinueToUse() {
            DuckFamilyCoordinator family = duck.duckFamily();
            // Ends the attempt after 200 active ticks, when the event is no longer current, or
            // when the navigation no longer treats this attempt as active.
            return this.isRunning
                && !this.finished
                && family.panicEventStillCurrent(event)
                && family.activeTicks() - this.started < 200L
                && ((DuckSurfaceNavigation) this.duck.getNavigation()).escapeAttemptActive(this, this.attempt);
        }

        @Override
        public void start() {
            DuckFamilyCoordinator family = this.duck.duckFamily();
            // The intent is read again here, and a null result finishes the attempt at once.
            this.event = family.panicIntent();
            this.lastAttemptEvent = this.event;
            this.started = family.activeTicks();
            // Every per-attempt field is reset before any early return, so nothing from a previous
            // attempt carries over.
            this.cursor = 0;
            this.tried = 0;
            this.hadRoute = false;
            this.flightTried = false;
            this.accountedSuspendedTicks = 0;
            this.finished = this.event == null;
            // isRunning is raised only when there is an event; with none, the method returns
            // before touching navigation.
            this.isRunning = !this.finished;
            this.candidates.clear();
            if (this.finished) {
                return;
            }
            this.duck.getNavigation().stop();
            this.attempt = ((DuckSurfaceNavigation) this.duck.getNavigation()).captureEscapeOrigin(this, this.event);
            // A null attempt finishes the goal without trying flight or building targets.
            if (this.attempt == null) {
                this.finished = true;
                return;
            }
            // Flight is tried first. Walking targets are built only when tryStart declines, so
            // candidates stays empty during flight.
            this.flightTried = this.duck.duckFlight().tryStart(this, this.event, this.attempt);
            if (!this.flightTried) {
                buildCandidates();
            }
            family.recordEscape(this.event, this.started, this.tried, this.flightTried);
        }

        /**
         * Fills candidates with the family's shared target first, if any, then one probe per
         * heading about four blocks out, ordered from straight away from the threat to straight
         * toward it. Example with away = (1,0,0): the angle is 0. Turn 0 gives offset (4,dy,0),
         * turn 1 at pi/4 gives round(2.83) = 3 and so (3,dy,3), and turn 4 gives (-4,dy,0).
         */
        private void buildCandidates() {
            DuckFamilyCoordinator family = this.duck.duckFamily();
            BlockPos common = family.commonEscapeTarget(this.event);
            if (common != null) {
                this.candidates.add(common.immutable());
            }

            List<BlockPos> local = new ArrayList<>();
            BlockPos origin = this.duck.blockPosition();
            // With no threat position, the duck's look direction is used. Otherwise the vector
            // runs from the threat to the duck, that is, away from it.
            Vec3 away = this.event.threat() == null
                ? this.duck.getLookAngle()
                : this.duck.position().subtract(this.event.threat());
            // A horizontal vector shorter than about 0.03 blocks gives no usable direction, so
            // heading 0, the +x axis, is used.
            double angle = away.horizontalDistanceSqr() < 0.001D
                ? 0.0D
                : Math.atan2(away.z, away.x);
            int[] turns = {0, 1, -1, 2, -2, 3, -3, 4};
            int[] heights = {0, 1, -1};
            DuckFamilyPathing finder = new DuckFamilyPathing(this.duck);
            for (int turn : turns) {
                double heading = angle + turn * Math.PI / 4;
                int dx = (int) Math.round(Math.cos(heading) * 4);
                int dz = (int) Math.round(Math.sin(heading) * 4);
                for (int dy : heights) {
                    BlockPos proposed = origin.offset(dx, dy, dz);
                    if (!finder.targetIsSafe(proposed)) {
                        continue;
                    }
                    if (!local.contains(proposed) && !this.candidates.contains(proposed)) {
                        local.add(proposed.immutable());
                    }
                    // Leaves the height loop on the first height that targetIsSafe accepts,
                    // whether or not it was added. A duplicate at level height therefore still
                    // keeps the up and down probes from being tried.
                    break;
                }
            }

            // When fire is involved, targets that waterTarget accepts move to the front, nearest
            // first. List.sort is stable and non-water entries share key 0, so those keep their
            // heading order.
            if (this.event.fire() || this.duck.isOnFire()) {
                List<BlockPos> water = new ArrayList<>();
                for (BlockPos proposed : local) {
                    if (waterTarget(proposed)) {
                        water.add(proposed);
                    }
                }
                Vec3 position = this.duck.position();
                local.sort(Comparator.<BlockPos>comparingInt(
                    p -> water.contains(p) ? 0 : 1)
                    .thenComparingDouble(p -> water.contains(p)
                        ? position.distanceToSqr(Vec3.atBottomCenterOf(p))
                        : 0.0D));
            }
            // The shared target counts toward the cap of eight, so at most seven local targets
            // follow it.
            for (BlockPos proposed : local) {
                if (this.candidates.size() < 8) {
                    this.candidates.add(proposed);
                }
            }
        }

        /**
         * Returns false for a target whose chunk is not currently loaded instead of reading its
         * fluid. x >> 4 gives the chunk coordinate; for example, x = -17 maps to chunk -2. Water
         * in the target or in the block below counts.
         */
        private boolean waterTarget(BlockPos target) {
            if (this.duck.level().getChunkSource().getChunkNow(
                target.getX() >> 4, target.getZ() >> 4) == null) {
                return false;
            }
            return this.duck.level().getFluidState(target).is(FluidTags.WATER)
                || this.duck.level().getFluidState(target.below()).is(FluidTags.WATER);
        }

        @Override
        public void tick() {
            DuckFamilyCoordinator family = this.duck.duckFamily();
            DuckSurfaceNavigation navigation = (DuckSurfaceNavigation) this.duck.getNavigation();
            if (!canContinueToUse()) {
                this.finished = true;
                return;
            }
            if (this.flightTried) {
                DuckFlightController flight = this.duck.duckFlight();
                if (flight.active(this)) {
                    family.recordEscape(this.event, this.started, this.tried, true);
                    return;
                }
                // A landed flight ends the escape. A flight that ended otherwise waits until the
                // duck is on the ground and only then falls back to walking targets.
                if (flight.outcome(this) == DuckFlightController.Outcome.LANDED) {
                    this.finished = true;
                    return;
                }
                if (!this.duck.onGround()) {
                    return;
                }
                this.flightTried = false;
                buildCandidates();
            }

            // Water speed 1.8 overrides the inherited land speed of 1.7.
            double speed = this.duck.isInWater() ? WATER_SPEED : this.speedModifier;
            if (this.hadRoute) {
                // Ticks spent with the escape suspended do not count against progress.
                long pausedTicks = navigation.escapeSuspendedTicks(this, this.attempt);
                // The suspended count is cumulative, so only its growth since the last tick is
                // added. For example, accounted 5 and now 12 pushes progressTick forward by 7.
                if (pausedTicks > this.accountedSuspendedTicks) {
                    this.progressTick += pausedTicks - this.accountedSuspendedTicks;
                }
                this.accountedSuspendedTicks = pausedTicks;
                // While the navigation holds this escape suspended, the goal only reports and
                // skips the route and stall checks.
                if (navigation.ownsSuspendedEscape(this, this.attempt)) {
                    family.recordEscape(this.event, this.started, this.tried, false);
                    return;
                }
                // The route is over once another owner holds the family path or the path is done.
                if (!navigation.ownsFamilyPath(this) || navigation.isDone()) {
                    this.finished = true;
                    return;
                }
                navigation.setSpeedModifier(speed);
                family.recordEscape(this.event, this.started, this.tried, true);
                // Moving at least the coordinator's progress distance from the last progress point
                // restarts the stall clock. Forty active ticks without such movement end the
                // escape.
                if (this.duck.position().subtract(this.progressPosition)
                    .horizontalDistanceSqr() >= DuckFamilyCoordinator.PROGRESS_EPSILON_SQR) {
                    this.progressPosition = this.duck.position();
                    this.progressTick = family.activeTicks();
                } else if (family.activeTicks() - this.progressTick >= 40L) {
                    this.finished = true;
                }
                return;
            }

            // The shared target may have appeared since buildCandidates ran, so before the first
            // request it is moved or inserted at index 0. The list is then trimmed to eight; for
            // example, 8 entries plus the new front one drops the ninth.
            if (this.tried == 0) {
                BlockPos common = family.commonEscapeTarget(this.event);
                if (common != null) {
                    this.candidates.remove(common);
                    this.candidates.add(0, common.immutable());
                    if (this.candidates.size() > 8) {
                        this.candidates.remove(8);
                    }
                }
            }
            if (this.cursor >= this.candidates.size()) {
                this.finished = true;
                return;
            }
            BlockPos target = this.candidates.get(this.cursor);
            DuckFamilyPathing.Status status = navigation.moveEscapeTo(
                this, this.attempt, target, speed);
            // Out of search budget this tick: cursor stays put, so the same target is requested
            // again next tick.
            if (status == DuckFamilyPathing.Status.BUDGET_EXHAUSTED) {
                return;
            }
            this.tried++;
            this.cursor++;
            // FOUND switches to route monitoring, starts the stall clock here and offers the
            // target to the family. AT_TARGET ends the escape. Any other status moves on to the
            // next candidate on the next tick.
            if (status == DuckFamilyPathing.Status.FOUND) {
                this.hadRoute = true;
                this.progressPosition = this.duck.position();
                this.progressTick = family.activeTicks();
                family.proposeEscapeTarget(this.event, target);
            } else if (status == DuckFamilyPathing.Status.AT_TARGET) {
                this.finished = true;
            }
            family.recordEscape(this.event, this.started, this.tried, this.hadRoute);
        }

        @Override
        public void stop() {
            this.duck.duckFlight().stop(this);
            ((DuckSurfaceNavigation) this.duck.getNavigation())
                .endEscapeAttempt(this, this.attempt);
            this.duck.duckFamily().recordEscape(this.event, -1L, this.tried, false);
            this.isRunning = false;
            this.finished = true;
            this.event = null;
            this.attempt = null;
            this.candidates.clear();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /**
     * Moves toward the coordinator's follow target while shouldFollow holds, registering with the
     * coordinator in start and unregistering in stop.
     */
    private static final class Follow extends Goal {
        private final FriendlyAnimal duck;
        private BlockPos requestedTarget;
        private long retry;

        Follow(FriendlyAnimal duck) {
            this.duck = duck;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return this.duck.duckFamily().shouldFollow();
        }

        @Override
        public boolean canContinueToUse() {
            return this.duck.duckFamily().shouldFollow();
        }

        @Override
        public void start() {
            this.requestedTarget = null;
            this.retry = 0L;
            this.duck.duckFamily().beginFollowing(this);
        }

        @Override
        public void tick() {
            DuckFamilyCoordinator family = this.duck.duckFamily();
            DuckSurfaceNavigation navigation = (DuckSurfaceNavigation) this.duck.getNavigation();
            // The speed of a path this goal owns is refreshed even on ticks that return early
            // afterwards.
            double speed = this.duck.isInWater() ? 1.8D : 1.1D;
            if (navigation.ownsFamilyPath(this)) {
                navigation.setSpeedModifier(speed);
            }
            if (!family.shouldFollow()) {
                return;
            }
            BlockPos target = family.followTarget().orElse(null);
            // retry throttles path requests: after a definite result, the next request waits 10
            // active ticks. A BUDGET_EXHAUSTED result leaves retry unchanged, so the request
            // repeats next tick.
            if (target == null || family.activeTicks() < this.retry) {
                return;
            }
            // An unchanged target with a live owned path is reported as FOUND without searching
            // again.
            if (target.equals(this.requestedTarget) && navigation.ownsFamilyPath(this)
                && !navigation.isDone()) {
                family.routeResult(DuckFamilyPathing.Status.FOUND, target);
                return;
            }
            DuckFamilyPathing.Status result = navigation.moveFamilyTo(this, target, speed);
            family.routeResult(result, target);
            if (result != DuckFamilyPathing.Status.BUDGET_EXHAUSTED) {
                this.retry = family.activeTicks() + 10L;
                this.requestedTarget = target;
            }
        }

        @Override
        public void stop() {
            ((DuckSurfaceNavigation) this.duck.getNavigation()).stopFamilyPath(this);
            this.duck.duckFamily().endFollowing(this);
            this.requestedTarget = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /**
     * Holds the MOVE flag while the coordinator says to wait and does nothing per tick, so goals
     * that need MOVE cannot run alongside it. start and stop bracket the wait in the coordinator.
     */
    private static final class Wait extends Goal {
        private final FriendlyAnimal duck;

        Wait(FriendlyAnimal duck) {
            this.duck = duck;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return this.duck.duckFamily().shouldWait();
        }

        @Override
        public boolean canContinueToUse() {
            return this.duck.duckFamily().canContinueWaiting();
        }

        @Override
        public void start() {
            this.duck.duckFamily().beginWaiting();
        }

        @Override
        public void tick() {
        }

        @Override
        public void stop() {
            this.duck.duckFamily().endWaiting();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /**
     * Adults delegate every call to a SurfaceWaterStrollGoal at speed 0.8 unless danger is active,
     * while babies run a short wander on the family path. babyRun, fixed in canUse, picks the
     * branch that all later calls follow.
     */
    private static final class Stroll extends Goal {
        private final FriendlyAnimal duck;
        private final SurfaceWaterStrollGoal adult;
        private boolean babyRun;
        private boolean finished;
        private int attempts;
        private long startTick;
        private BlockPos origin;
        private BlockPos candidate;

        Stroll(FriendlyAnimal duck) {
            this.duck = duck;
            this.adult = new SurfaceWaterStrollGoal(duck, 0.8D);
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!this.duck.isBaby()) {
                this.babyRun = false;
                return !this.duck.duckFamily().dangerActive() && this.adult.canUse();
            }
            this.babyRun = true;
            // A baby strolls only when the coordinator allows an orphan stroll, and then with a 1
            // in 80 chance per check.
            return this.duck.duckFamily().orphanStrollAllowed()
                && this.duck.getRandom().nextInt(80) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            if (!this.babyRun) {
                return !this.duck.isBaby() && !this.duck.duckFamily().dangerActive()
                    && this.adult.canContinueToUse();
            }
            // A baby stroll lasts at most 100 active ticks.
            return !this.finished && this.duck.duckFamily().orphanStrollAllowed()
                && this.duck.duckFamily().activeTicks() - this.startTick < 100L;
        }

        @Override
        public void start() {
            if (!this.babyRun) {
                this.adult.start();
                return;
            }
            this.finished = false;
            this.attempts = 0;
            // Targets are drawn around the position at start, not the current one, so the wander
            // stays near where it began.
            this.origin = this.duck.blockPosition().immutable();
            this.candidate = null;
            this.startTick = this.duck.duckFamily().activeTicks();
            this.duck.duckFamily().ownMovement(this);
        }

        @Override
        public void tick() {
            if (!this.babyRun) {
                this.adult.tick();
                return;
            }
            DuckSurfaceNavigation navigation = (DuckSurfaceNavigation) this.duck.getNavigation();
            // Once a path is owned, only the speed is adjusted, and the stroll ends when that path
            // is done.
            if (navigation.ownsFamilyPath(this)) {
                navigation.setSpeedModifier(this.duck.isInWater() ? 1.8D : 0.8D);
                if (navigation.isDone()) {
                    this.finished = true;
                }
                return;
            }
            // A stroll gets at most eight definite path answers.
            if (this.attempts >= 8) {
                this.finished = true;
                return;
            }
            if (this.candidate == null) {
                // Offsets range over -3..3 blocks horizontally and -1..1 vertically from the
                // origin.
                this.candidate = this.origin.offset(this.duck.getRandom().nextInt(7) - 3,
                    this.duck.getRandom().nextInt(3) - 1,
                    this.duck.getRandom().nextInt(7) - 3);
            }
            DuckFamilyPathing.Status result = navigation.moveFamilyTo(
                this, this.candidate, this.duck.isInWater() ? 1.8D : 0.8D);
            // The candidate is kept when the budget is exhausted and retried next tick; after any
            // other result a fresh one is drawn.
            if (result == DuckFamilyPathing.Status.BUDGET_EXHAUSTED) {
                return;
            }
            this.attempts++;
            this.candidate = null;
            if (result == DuckFamilyPathing.Status.AT_TARGET) {
                this.finished = true;
            }
        }

        @Override
        public void stop() {
            if (!this.babyRun) {
                this.adult.stop();
                return;
            }
            ((DuckSurfaceNavigation) this.duck.getNavigation()).stopFamilyPath(this);
            this.duck.duckFamily().releaseMovement(this);
            this.finished = true;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }
}
