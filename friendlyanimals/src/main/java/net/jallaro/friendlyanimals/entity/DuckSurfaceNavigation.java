/*
 * Adds a guarded "family" path to amphibious navigation: an owner object holds the path, and an
 * escape attempt can pause the path and resume it later. Callers use moveFamilyTo, or
 * captureEscapeOrigin and then moveEscapeTo. Each plans through a lazily built DuckFamilyPathing
 * helper and installs the result with commitFamilyPath, which records owner, target and attempt.
 * Ticks, waypoint advances and recomputes re-check the next step, pausing on PAUSE_WATER_DEPTH and
 * stopping on INVALID. Methods snapshot movementRevision and the path identity, then back off if a
 * nested call replaced or stopped the path.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * While familyOwner and familyPath are set and path is the same instance as familyPath, the path
 * counts as guarded: shortcuts, trimming and vanilla recompute are replaced by the validated
 * family behaviour.
 */
final class DuckSurfaceNavigation extends AmphibiousPathNavigation {
    /**
     * Created on first use by familyPathing(), so it is null until a family or escape move
     * happens; clearFamilyPathGuard checks for null before resetting it.
     */
    private DuckFamilyPathing familyPathing;
    private Object familyOwner;
    private Path familyPath;
    private BlockPos familyTarget;
    private DuckFamilyPathing.EscapeAttempt escapeAttempt;
    private DuckFamilyPathing.EscapeAttempt pathEscapeAttempt;
    private Object lastEscapeEvent;
    // Bumped on every path change so stale callers can detect that their path was replaced.
    private long movementRevision;
    /**
     * True only inside commitFamilyPath's call to super.moveTo, so that trimPath skips trimming
     * while the new path is not yet guarded.
     */
    private boolean committingFamily;
    private boolean escapeSuspended;
    /**
     * -1 means no suspension is running; suspendIfStillOwned records the duck-family active tick
     * and game tick here, and resume or invalidation puts them back to -1.
     */
    private long suspensionActiveTick = -1L;
    private long suspensionGameTick = -1L;
    /**
     * Active ticks spent in earlier, already resumed suspensions of the current attempt;
     * escapeSuspendedTicks adds the running suspension on top.
     */
    private long suspendedActiveTicks;

    DuckSurfaceNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    private DuckFamilyPathing familyPathing() {
        if (familyPathing == null) {
            familyPathing = new DuckFamilyPathing((FriendlyAnimal)this.mob);
        }
        return familyPathing;
    }

    /**
     * Non-positive, NaN or infinite speeds are rejected as UNSAFE before any planning. The
     * revision is read before find so that commitFamilyPath can refuse a result if the path
     * changed while planning.
     */
    DuckFamilyPathing.Status moveFamilyTo(Object owner, BlockPos target, double speed) {
        if (owner == null || target == null || !Double.isFinite(speed) || speed <= 0.0) {
            return DuckFamilyPathing.Status.UNSAFE;
        }
        long revision = this.movementRevision;
        DuckFamilyPathing.Result result = this.familyPathing().find(target);
        return this.commitFamilyPath(owner, target, speed, result, revision, null);
    }

    /**
     * Runs on the server only. Passing the same event again does not restart the attempt: it
     * returns the current attempt only while it still matches and is active, and otherwise null. A
     * new event ends the previous attempt first.
     */
    DuckFamilyPathing.EscapeAttempt captureEscapeOrigin(Object owner, Object event) {
        if (owner == null || event == null || this.level.isClientSide()) {
            return null;
        }
        if (event == this.lastEscapeEvent) {
            return this.escapeAttempt != null && this.escapeAttempt.matches(owner, event)
                && this.escapeAttemptActive(owner, this.escapeAttempt)
                ? this.escapeAttempt
                : null;
        }
        this.stopEscapeAttempt();
        this.lastEscapeEvent = event;
        this.escapeAttempt = this.familyPathing().captureEscapeOrigin(owner, event);
        return this.escapeAttempt;
    }

    boolean escapeAttemptActive(
        Object owner,
        DuckFamilyPathing.EscapeAttempt attempt
    ) {
        // Requires the exact current attempt instance, the right owner, and a living duck with AI
        // that is neither riding nor leashed. Every escape step check depends on this gate.
        return attempt != null
            && attempt == this.escapeAttempt
            && attempt.ownedBy(owner)
            && !this.level.isClientSide()
            && this.mob instanceof FriendlyAnimal duck
            && duck.isAlive()
            && !duck.isNoAi()
            && !duck.isPassenger()
            && !duck.isLeashed()
            && attempt.active(duck);
    }

    void endEscapeAttempt(
        Object owner,
        DuckFamilyPathing.EscapeAttempt attempt
    ) {
        // Ignores a stale attempt or a wrong owner, so an old caller cannot end a newer attempt.
        if (attempt == null || attempt != this.escapeAttempt || !attempt.ownedBy(owner)) {
            return;
        }
        this.stopEscapeAttempt();
    }

    void stopEscapeAttempt() {
        // Computed before invalidation, because invalidateEscapeAttempt clears pathEscapeAttempt.
        // The navigation is stopped only when the running or suspended path belongs to this
        // attempt, so an unrelated family path keeps going.
        boolean stopOwned = (this.guarded() || this.suspended())
            && this.pathEscapeAttempt != null
            && this.pathEscapeAttempt == this.escapeAttempt;
        this.invalidateEscapeAttempt();
        if (stopOwned) {
            this.stop();
        }
    }

    /**
     * Also clears every suspension field, so a later attempt starts with zero suspended ticks and
     * no pending pause.
     */
    private void invalidateEscapeAttempt() {
        if (this.escapeAttempt != null) {
            this.escapeAttempt.end();
        }
        this.escapeAttempt = null;
        this.pathEscapeAttempt = null;
        this.escapeSuspended = false;
        this.suspensionGameTick = -1L;
        this.suspensionActiveTick = -1L;
        this.suspendedActiveTicks = 0L;
    }

    DuckFamilyPathing.Status moveEscapeTo(
        Object owner,
        DuckFamilyPathing.EscapeAttempt attempt,
        BlockPos target,
        double speed
    ) {
        // A suspended escape is resumed only by tickSuspendedEscape, so requests made during the
        // pause get UNAVAILABLE instead of planning over it.
        if (!this.escapeAttemptActive(owner, attempt)
            || this.ownsSuspendedEscape(owner, attempt)) {
            return DuckFamilyPathing.Status.UNAVAILABLE;
        }
        if (target == null
            || !Double.isFinite(speed)
            || speed <= 0.0) {
            return DuckFamilyPathing.Status.UNSAFE;
        }
        // While an egress attempt already owns the running path, no new plan is made: the next
        // step is only checked. An unsafe step ends the whole attempt, and if the path changed
        // during the check the result is UNAVAILABLE.
        if (attempt.needsEgress()
            && this.ownsFamilyPath(owner)
            && this.pathEscapeAttempt == attempt) {
            Path current = this.path;
            long revision = this.movementRevision;
            boolean safe = this.familyPathing()
                .nextEscapeStepIsSafe(current, attempt);
            if (!this.stillOwned(owner, current, revision)) {
                return DuckFamilyPathing.Status.UNAVAILABLE;
            }
            if (safe) {
                return DuckFamilyPathing.Status.FOUND;
            }
            this.endEscapeAttempt(owner, attempt);
            return DuckFamilyPathing.Status.UNSAFE;
        }
        long revision = this.movementRevision;
        DuckFamilyPathing.Result result = this.familyPathing()
            .findEscape(target, attempt);
        return this.commitFamilyPath(
            owner, target, speed, result, revision, attempt);
    }

    private boolean candidateSafe(
        Path candidate, DuckFamilyPathing.EscapeAttempt attempt,
        Object owner
    ) {
        // Ordinary family paths need only a safe next step. Escape paths also need the attempt to
        // pass escapeAttemptActive.
        return attempt == null
            ? this.familyPathing().nextStepIsSafe(candidate)
            : this.escapeAttemptActive(owner, attempt)
                && this.familyPathing().nextEscapeStepIsSafe(
                    candidate, attempt);
    }

    private DuckFamilyPathing.Status commitFamilyPath(Object owner, BlockPos target, double speed, DuckFamilyPathing.Result result, long revision, DuckFamilyPathing.EscapeAttempt attempt) {
        // A changed revision means something moved or stopped the mob after the caller took its
        // snapshot, so the planned result is dropped.
        if (this.movementRevision != revision) {
            return DuckFamilyPathing.Status.UNAVAILABLE;
        }
        if (result.status() != DuckFamilyPathing.Status.FOUND) {
            // AT_TARGET stops only a path this owner already holds; other non-FOUND statuses are
            // returned without touching the navigation.
            if (result.status() == DuckFamilyPathing.Status.AT_TARGET) {
                this.stopFamilyPath(owner);
            }
            return result.status();
        }
        Path candidate = result.path();
        // The revision is checked again because the safety check can itself reach code that
        // changes the path.
        if (!this.candidateSafe(candidate, attempt, owner) || this.movementRevision != revision) {
            return DuckFamilyPathing.Status.UNSAFE;
        }
        this.committingFamily = true;
        long committedRevision = 0L;
        try {
            // A plain family move ends any escape attempt. An escape commit keeps its attempt and
            // links it through pathEscapeAttempt.
            if (attempt == null) {
                this.invalidateEscapeAttempt();
            }
            // With path null, the superclass stores this exact candidate, which guarded() and
            // stillOwned compare by identity.
            this.path = null;
            this.familyOwner = owner;
            this.familyPath = candidate;
            this.pathEscapeAttempt = attempt;
            this.familyTarget = target.immutable();
            this.hasDelayedRecomputation = false;
            committedRevision = ++this.movementRevision;
            // This calls super.moveTo, not this class's moveTo, because the override would clear
            // the guard just set up.
            if (!super.moveTo(candidate, speed)) {
                this.stopIfStillOwned(owner, candidate, committedRevision);
                return DuckFamilyPathing.Status.NO_ROUTE;
            }
        } finally {
            this.committingFamily = false;
        }
        // The candidate is checked again after installation, since super.moveTo can change it.
        // Each check is followed by a fresh ownership test, because the check may replace the
        // path.
        if (!this.stillOwned(owner, candidate, committedRevision)) {
            return DuckFamilyPathing.Status.UNAVAILABLE;
        }
        boolean safe = this.candidateSafe(candidate, attempt, owner);
        if (!this.stillOwned(owner, candidate, committedRevision)) {
            return DuckFamilyPathing.Status.UNAVAILABLE;
        }
        if (!safe) {
            this.stopIfStillOwned(owner, candidate, committedRevision);
            return DuckFamilyPathing.Status.UNSAFE;
        }
        return DuckFamilyPathing.Status.FOUND;
    }

    boolean ownsFamilyPath(Object owner) {
        // Compares by identity: an equal but different Path instance does not count as owned.
        return owner != null && owner == this.familyOwner
            && this.familyPath != null && this.path == this.familyPath;
    }

    void stopFamilyPath(Object owner) {
        // Also stops a suspended path, where path is null but familyOwner still names the owner.
        if (this.ownsFamilyPath(owner)
            || this.suspended() && this.familyOwner == owner) {
            this.stop();
        }
    }

    boolean ownsSuspendedEscape(
        Object owner,
        DuckFamilyPathing.EscapeAttempt attempt
    ) {
        return this.suspended()
            && this.familyOwner == owner
            && attempt != null
            && attempt == this.escapeAttempt
            && attempt == this.pathEscapeAttempt
            && attempt.ownedBy(owner);
    }

    /**
     * Example: 20 ticks from earlier pauses, with the current pause started at active tick 100 and
     * the family now at 130, gives 20 + 30 = 50. A mismatched attempt gives 0.
     */
    long escapeSuspendedTicks(
        Object owner,
        DuckFamilyPathing.EscapeAttempt attempt
    ) {
        if (attempt == null
            || attempt != this.escapeAttempt
            || !attempt.ownedBy(owner)) {
            return 0;
        }
        long active = ((FriendlyAnimal)this.mob).duckFamily().activeTicks();
        return this.suspendedActiveTicks
            + (this.ownsSuspendedEscape(owner, attempt)
                ? Math.max(0L, active - this.suspensionActiveTick)
                : 0L);
    }

    boolean suspended() {
        // A suspension keeps familyPath but sets path to null. The vanilla navigation therefore
        // sees no path while the family route is kept for resuming.
        return this.escapeSuspended
            && this.familyOwner != null
            && this.familyPath != null
            && this.path == null;
    }

    private boolean stillSuspended(
        Object owner, Path expected, long revision
    ) {
        return this.movementRevision == revision
            && this.suspended()
            && this.familyOwner == owner
            && this.familyPath == expected;
    }

    private void stopIfStillSuspended(
        Object owner, Path expected, long revision
    ) {
        if (this.stillSuspended(owner, expected, revision)) {
            this.stop();
        }
    }

    /**
     * An inactive attempt stops the path instead of pausing it. Pausing bumps the revision and
     * sets the move target to the current position with speed 0, so the duck holds still.
     */
    private void suspendIfStillOwned(
        Object owner, Path expected, long revision
    ) {
        if (!this.stillOwned(owner, expected, revision)
            || this.pathEscapeAttempt == null) {
            return;
        }
        if (!this.escapeAttemptActive(owner, this.pathEscapeAttempt)) {
            this.stopIfStillOwned(owner, expected, revision);
            return;
        }
        this.escapeSuspended = true;
        this.suspensionActiveTick =
            ((FriendlyAnimal)this.mob).duckFamily().activeTicks();
        this.suspensionGameTick = this.level.getGameTime();
        this.path = null;
        this.hasDelayedRecomputation = false;
        ++this.movementRevision;
        this.mob.getMoveControl().setWantedPosition(
            this.mob.getX(), this.mob.getY(), this.mob.getZ(), 0.0);
    }

    private DuckFamilyPathing.EscapeStep liveStep(
        Path current, DuckFamilyPathing.EscapeAttempt attempt,
        Object owner
    ) {
        // Without an attempt only SAFE or INVALID can come back. With an attempt the helper may
        // also ask for a pause.
        if (attempt == null) {
            return this.familyPathing().nextStepIsSafe(current)
                ? DuckFamilyPathing.EscapeStep.SAFE
                : DuckFamilyPathing.EscapeStep.INVALID;
        }
        return this.escapeAttemptActive(owner, attempt)
            ? this.familyPathing().inspectEscapeStep(current, attempt)
            : DuckFamilyPathing.EscapeStep.INVALID;
    }

    private void finishLiveValidation(
        Object owner, Path current, long revision,
        DuckFamilyPathing.EscapeStep result
    ) {
        // Any result other than PAUSE_WATER_DEPTH or INVALID leaves the path untouched.
        if (result == DuckFamilyPathing.EscapeStep.PAUSE_WATER_DEPTH) {
            this.suspendIfStillOwned(owner, current, revision);
        } else if (result == DuckFamilyPathing.EscapeStep.INVALID) {
            this.stopIfStillOwned(owner, current, revision);
        }
    }

    /**
     * Runs in place of the normal tick while suspended. A non-SAFE, non-INVALID result keeps
     * waiting; SAFE resumes the stored path.
     */
    private void tickSuspendedEscape() {
        Object owner = this.familyOwner;
        Path current = this.familyPath;
        long revision = this.movementRevision;
        DuckFamilyPathing.EscapeAttempt attempt =
            this.pathEscapeAttempt;
        if (!this.escapeAttemptActive(owner, attempt)) {
            this.stopIfStillSuspended(owner, current, revision);
            return;
        }
        DuckFamilyPathing.EscapeStep result =
            this.familyPathing().inspectSuspendedEscapeStep(
                current, attempt);
        if (!this.stillSuspended(owner, current, revision)) {
            return;
        }
        if (!this.escapeAttemptActive(owner, attempt)
            || result == DuckFamilyPathing.EscapeStep.INVALID) {
            this.stopIfStillSuspended(owner, current, revision);
            return;
        }
        if (result != DuckFamilyPathing.EscapeStep.SAFE) {
            return;
        }
        long activeElapsed = ((FriendlyAnimal)this.mob)
            .duckFamily().activeTicks() - this.suspensionActiveTick;
        long gameElapsed = this.level.getGameTime()
            - this.suspensionGameTick;
        // A negative elapsed value means a counter went backwards since the pause, so the
        // suspension is dropped instead of resumed.
        if (activeElapsed < 0 || gameElapsed < 0) {
            this.stopIfStillSuspended(owner, current, revision);
            return;
        }
        this.suspendedActiveTicks += activeElapsed;
        // The paused game time is added to the superclass timeout reference point, so time spent
        // waiting is not counted as being stuck.
        this.lastTimeoutCheck += gameElapsed;
        this.escapeSuspended = false;
        this.suspensionGameTick = -1L;
        this.suspensionActiveTick = -1L;
        // The path is restored as the same instance, so guarded() and stillOwned accept it again;
        // the revision bump invalidates snapshots taken during the pause.
        this.path = current;
        ++this.movementRevision;
    }

    private boolean stillOwned(Object owner, Path expected, long revision) {
        return this.movementRevision == revision
            && this.ownsFamilyPath(owner) && this.path == expected;
    }

    private void stopIfStillOwned(Object owner, Path expected, long revision) {
        if (this.stillOwned(owner, expected, revision)) {
            this.stop();
        }
    }

    void clearFamilyPathGuard() {
        // The revision is bumped only when a guard was actually held, so repeated clears do not
        // disturb unrelated snapshots.
        if (this.familyOwner != null || this.familyPath != null) {
            ++this.movementRevision;
            this.hasDelayedRecomputation = false;
        }
        this.familyOwner = null;
        this.familyPath = null;
        this.familyTarget = null;
        this.invalidateEscapeAttempt();
        if (this.familyPathing != null) {
            this.familyPathing.resetTransientState();
        }
    }

    private boolean guarded() {
        return this.familyOwner != null && this.familyPath != null && this.path == this.familyPath;
    }

    /**
     * A path set from outside ends family ownership and any escape attempt, then goes through the
     * normal superclass route.
     */
    @Override
    public boolean moveTo(Path replacement, double speed) {
        this.clearFamilyPathGuard();
        ++this.movementRevision;
        return super.moveTo(replacement, speed);
    }

    @Override
    protected Path createPath(Set<BlockPos> targets, int padding, boolean offsetUp, int accuracy, float range) {
        // stop() must run while the guard is still set, so that it also resets the move control;
        // after clearFamilyPathGuard, guarded() would be false.
        if (this.guarded()) {
            this.stop();
        }
        this.clearFamilyPathGuard();
        ++this.movementRevision;
        return super.createPath(targets, padding, offsetUp, accuracy, range);
    }

    @Override
    public void stop() {
        // Read before clearing, because clearFamilyPathGuard makes guarded() false. After the
        // superclass stop, a cancelled family command sets the move target to the current position
        // with speed 0.
        boolean cancelOwnedCommand = this.guarded();
        this.clearFamilyPathGuard();
        ++this.movementRevision;
        super.stop();
        if (cancelOwnedCommand) {
            this.mob.getMoveControl().setWantedPosition(this.mob.getX(), this.mob.getY(), this.mob.getZ(), 0.0);
        }
    }

    @Override
    public void tick() {
        // Drops an escape attempt whose duck died, lost AI, got mounted or leashed, or whose
        // attempt has expired. The path is stopped only if that attempt owned it.
        if (this.escapeAttempt != null && (!this.mob.isAlive()
            || this.mob.isNoAi()
            || this.mob.isPassenger() || this.mob.isLeashed()
            || !this.escapeAttempt.active(
                (FriendlyAnimal)this.mob))) {
            this.stopEscapeAttempt();
        }
        if (this.suspended()) {
            this.tickSuspendedEscape();
            return;
        }
        if (!this.guarded()) {
            // Leftover owner state without a matching path, for example after the path was
            // replaced, is cleared before the vanilla tick runs.
            if (this.familyOwner != null) {
                this.clearFamilyPathGuard();
            }
            super.tick();
            this.supportOrdinaryAdultSwimming();
            return;
        }
        // A finished family path releases the guard, and the rest of the tick runs as vanilla.
        if (this.isDone()) {
            this.clearFamilyPathGuard();
            super.tick();
            return;
        }
        Object owner = this.familyOwner;
        Path current = this.path;
        long revision = this.movementRevision;
        if (this.mob.isNoAi() || this.mob.isPassenger() || this.mob.isLeashed() || !this.mob.isAlive()) {
            this.stopIfStillOwned(owner, current, revision);
            return;
        }
        DuckFamilyPathing.EscapeStep result =
            this.liveStep(
                current, this.pathEscapeAttempt, owner);
        if (!this.stillOwned(owner, current, revision)) {
            return;
        }
        // The next step is validated before the superclass tick moves the mob, so an unsafe step
        // pauses or stops the path before any movement happens.
        if (result != DuckFamilyPathing.EscapeStep.SAFE) {
            this.finishLiveValidation(owner, current, revision, result);
            return;
        }
        super.tick();
        if (this.stillOwned(owner, current, revision) && this.isDone()) {
            this.clearFamilyPathGuard();
        }
    }

    private void supportOrdinaryAdultSwimming() {
        // Applies only to unguarded, server-side adult movement in water while the duck family
        // allows movement.
        if (!this.level.isClientSide()
            && this.mob instanceof FriendlyAnimal duck
            && !duck.isBaby()
            && duck.isInWater() && !this.isDone()
            && duck.duckFamily().movementAvailable()) {
            MoveControl control = duck.getMoveControl();
            double requestedSpeed = control.getSpeedModifier();
            // Example: a wanted speed of 1.0 is raised to 1.8, while 0.5 and 2.0 are left
            // unchanged. The wanted position itself is kept.
            if (control.hasWanted()
                && Double.isFinite(requestedSpeed)
                && requestedSpeed >= 0.8
                && requestedSpeed < 1.8) {
                control.setWantedPosition(
                    control.getWantedX(), control.getWantedY(),
                    control.getWantedZ(),
                    1.8);
            }
        }
    }

    @Override
    protected void followThePath() {
        if (!this.guarded()) {
            super.followThePath();
            return;
        }
        // Family paths use a tighter waypoint tolerance: within 0.15 blocks horizontally and under
        // one block vertically.
        this.maxDistanceToWaypoint = 0.15F;
        Object owner = this.familyOwner;
        Path current = this.path;
        long revision = this.movementRevision;
        Vec3 next = current.getNextEntityPos(this.mob);
        if (Math.abs(this.mob.getX() - next.x) <= this.maxDistanceToWaypoint
            && Math.abs(this.mob.getZ() - next.z) <= this.maxDistanceToWaypoint
            && Math.abs(this.mob.getY() - next.y) < 1.0) {
            if (!this.stillOwned(owner, current, revision)) {
                return;
            }
            // Right after the path advances, the new next step is checked; reaching the end counts
            // as SAFE.
            current.advance();
            DuckFamilyPathing.EscapeStep result =
                current.isDone()
                    ? DuckFamilyPathing.EscapeStep.SAFE
                    : this.liveStep(
                        current, this.pathEscapeAttempt, owner);
            if (!this.stillOwned(owner, current, revision)) {
                return;
            }
            if (result != DuckFamilyPathing.EscapeStep.SAFE) {
                this.finishLiveValidation(owner, current, revision, result);
                return;
            }
        }
        // Stuck detection runs only while the path still belongs to the same owner and revision.
        if (this.stillOwned(owner, current, revision)) {
            this.doStuckDetection(this.getTempMobPos());
        }
    }

    @Override
    public void recomputePath() {
        // No replanning happens during a pause; the delayed flag is cleared so the superclass does
        // not retry every tick.
        if (this.suspended()) {
            this.hasDelayedRecomputation = false;
            return;
        }
        if (!this.guarded()) {
            super.recomputePath();
            return;
        }
        Object owner = this.familyOwner;
        Path current = this.path;
        long revision = this.movementRevision;
        BlockPos target = this.familyTarget;
        this.hasDelayedRecomputation = false;
        DuckFamilyPathing.EscapeAttempt attempt =
            this.pathEscapeAttempt;
        // An escape path is re-checked before replanning, so a pause or invalid step takes effect
        // even if a new plan could be found.
        if (attempt != null) {
            DuckFamilyPathing.EscapeStep check = this.liveStep(current, attempt, owner);
            if (!this.stillOwned(owner, current, revision)) {
                return;
            }
            if (check != DuckFamilyPathing.EscapeStep.SAFE) {
                this.finishLiveValidation(owner, current, revision, check);
                return;
            }
        }
        // Replans toward the stored target at the current speed modifier. A FOUND result has
        // already installed the new path.
        DuckFamilyPathing.Status status = attempt == null
            ? this.moveFamilyTo(owner, target, this.speedModifier)
            : this.moveEscapeTo(
                owner, attempt, target, this.speedModifier);
        if (status == DuckFamilyPathing.Status.FOUND
            || !this.stillOwned(owner, current, revision)) {
            return;
        }
        // Any failure other than running out of budget stops the old path. On BUDGET_EXHAUSTED the
        // old path is kept, but its next step is checked again.
        if (status != DuckFamilyPathing.Status.BUDGET_EXHAUSTED) {
            this.stopIfStillOwned(owner, current, revision);
            return;
        }
        DuckFamilyPathing.EscapeStep check = this.liveStep(current, attempt, owner);
        if (this.stillOwned(owner, current, revision)) {
            this.finishLiveValidation(owner, current, revision, check);
        }
    }

    @Override
    public boolean shouldRecomputePath(BlockPos changed) {
        if (!this.guarded()) {
            return super.shouldRecomputePath(changed);
        }
        // Only block changes within 2 on every axis of the next node, or of the target once the
        // path is done, trigger a replan. Example: next (10,64,10) and a change at (12,63,8)
        // match; (13,64,10) does not. The long casts prevent int overflow in the subtraction.
        BlockPos next = this.path.isDone() ? this.familyTarget : this.path.getNextNodePos();
        return next != null && Math.abs((long)changed.getX() - next.getX()) <= 2L && Math.abs((long)changed.getY() - next.getY()) <= 2L && Math.abs((long)changed.getZ() - next.getZ()) <= 2L;
    }

    @Override
    protected void trimPath() {
        // A family path must keep every validated node, so trimming is skipped while it is
        // guarded, suspended or being committed.
        if (!this.committingFamily && !this.guarded()
            && !this.suspended()) {
            super.trimPath();
        }
    }

    @Override
    protected boolean canMoveDirectly(Vec3 from, Vec3 to) {
        // Shortcuts could skip nodes whose safety was checked, so direct movement and corner
        // cutting are allowed only for ordinary paths.
        return !this.guarded() && !this.suspended()
            && super.canMoveDirectly(from, to);
    }

    @Override
    public boolean canCutCorner(PathType type) {
        return !this.guarded() && !this.suspended()
            && super.canCutCorner(type);
    }

    @Override
    public boolean canFloat() {
        return true;
    }
}
