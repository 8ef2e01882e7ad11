/*
 * Keeps the family links of one server-side duck: a baby's link to a caregiver adult and an
 * adult's set of young. The links are persisted through DuckFamilyState, while live references,
 * scan results and timers stay in memory. Each tick, beforeServerTick admits the duck once the
 * level has registered it and refreshes those links. It also applies queued danger, runs periodic
 * area snapshots, lets unlinked babies adopt a nearby adult, and picks a baby's follow target from
 * its caregiver's breadcrumb trail. afterServerTick records breadcrumbs and stops following that
 * has stalled. Flight queries are vetoed while any young are tracked, untracked or nearby, or
 * while discovery is incomplete; panic episodes pass between an adult and its young.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Continuation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Coordinators of related ducks read and change each other's private fields directly: a baby
 * registers itself through its caregiver's observeYoung, reads the caregiver's trail and young,
 * and either side may queue danger on the other.
 */
final class DuckFamilyCoordinator {
    /**
     * Counted in activeTicks, not game time; it also sets the target refresh interval and how
     * recent a successful path must be.
     */
    private static final long SNAPSHOT_CADENCE_TICKS = 20L;
    /**
     * Visit cap for one area scan; reaching it aborts the scan, which marks the snapshot as
     * overflowing or the startle check as not clear.
     */
    private static final int SNAPSHOT_ENTITY_LIMIT = 128;
    private static final int CANDIDATE_LIMIT = 16;
    private static final int ADOPTIONS_PER_PASS = 2;
    /**
     * Cap on live references to young, equal to the candidate cap of 16; young beyond it are still
     * acknowledged in state.
     */
    private static final int OWN_YOUNG_LIMIT = CANDIDATE_LIMIT;
    /**
     * Half-widths of the box used both for the snapshot scan and for local(), checked per axis
     * rather than as a radius.
     */
    private static final double LOCAL_HORIZONTAL_RANGE = 16.0;
    private static final double LOCAL_VERTICAL_RANGE = 6.0;
    /**
     * Any live baby duck within this smaller box sets nearbyYoung, whoever its caregiver is.
     */
    private static final double ADULT_CONTINUITY_RANGE = 8.0;
    private static final double ADULT_CONTINUITY_VERTICAL_RANGE = 4.0;
    /**
     * An adult must be within this box of the baby to count as an adoption candidate.
     */
    private static final double ADOPTION_ORIGIN_RANGE = 12.0;
    private static final double ADOPTION_ORIGIN_VERTICAL_RANGE = 4.0;
    private static final double TRAIL_HORIZONTAL_RANGE = 16.0;
    private static final double TRAIL_VERTICAL_RANGE = 6.0;
    private static final double STARTLE_YOUNG_HORIZONTAL_RANGE = 8.0;
    private static final double STARTLE_YOUNG_VERTICAL_RANGE = 4.0;
    /**
     * Minimum gap between granted path searches, and between adoption attempts.
     */
    private static final long PATH_COOLDOWN_TICKS = 10L;
    private static final long PATH_RETRY_TICKS = 20L;
    /**
     * Following that moves less than PROGRESS_EPSILON_SQR horizontally for this many active ticks
     * is stopped.
     */
    private static final long NAVIGATION_PROGRESS_TIMEOUT_TICKS = 40L;
    private static final long WAIT_TIMEOUT_TICKS = 60L;
    private static final long WAIT_COOLDOWN_TICKS = 100L;
    /**
     * The baby at sorted index i aims (i + 1) * 0.9 blocks back along the adult's trail, so index
     * 0 aims 0.9 and index 2 aims 2.7.
     */
    private static final double ADULT_FOLLOW_SPACING = 0.9;
    /**
     * Start and stop ranges form a hysteresis: following begins beyond 1.5 blocks and continues
     * until within 0.9.
     */
    private static final double BABY_START_RANGE = 1.5;
    private static final double BABY_STOP_RANGE = 0.9;
    /**
     * An adult starts waiting only for a child more than 3.0 blocks from its target.
     */
    private static final double WAIT_START_RANGE = BABY_START_RANGE * 2.0;
    /**
     * Squared, this is 0.0025, so horizontal movement under 0.05 blocks counts as no progress.
     */
    static final double PROGRESS_EPSILON_SQR = 0.05 * 0.05;
    /**
     * Flight needs two complete snapshots taken at least SNAPSHOT_CADENCE_TICKS apart.
     */
    private static final int CLEAN_SNAPSHOTS_REQUIRED = 2;
    private static final long DANGER_EPISODE_TICKS = 100L;
    /**
     * Spacing between repeated fire panic attempts while burning, and the window reported as
     * escape retry time.
     */
    private static final long ESCAPE_RETRY_TICKS = 200L;
    private static final int MAX_DANGER_CANDIDATES = 8;

    private final FriendlyAnimal duck;
    /**
     * The persisted part of the family data; everything else in this class is rebuilt after
     * loading or removal.
     */
    private DuckFamilyState state = new DuckFamilyState();
    /**
     * Created on first use by pathing().
     */
    private DuckFamilyPathing pathing;
    /**
     * Set only after the duck is found registered in the level; nearly every behaviour requires
     * it.
     */
    private boolean admitted;
    private boolean pendingAdmission;
    /**
     * Set while the duck has no AI, so the first active tick afterwards restarts discovery from
     * zero.
     */
    private boolean suspended;

    /**
     * Caregiver chosen at birth before admission; read() keeps it across a data load that happens
     * before admission.
     */
    private UUID birthIntent;
    /**
     * Live reference kept only while it is a local admitted adult whose UUID matches the link in
     * state.
     */
    private FriendlyAnimal caregiver;
    /**
     * Insertion-ordered and rebuilt on every snapshot; laggingYoung picks from it in that order.
     */
    private final Map<UUID, FriendlyAnimal> ownYoung = new LinkedHashMap<>();
    private final List<FriendlyAnimal> candidates = new ArrayList<>();
    /**
     * The adult's recent positions, oldest first, at most 24, each tagged with activeTicks.
     */
    private final ArrayDeque<Breadcrumb> trail = new ArrayDeque<>();
    /**
     * Advances only on ticks where the duck is admitted, alive and has AI; the family timers
     * compare against this clock, while game-time fields handle per-tick deduplication and event
     * age.
     */
    private long activeTicks;
    private long nextSnapshot;
    /**
     * A sentinel far enough in the past that time-since checks pass at once.
     */
    private long lastSnapshot = -1_000L;
    private long lastCleanSnapshot = -1_000L;
    /**
     * Game tick of the last snapshot; it limits snapshots to one per game tick and shows flight
     * queries whether a fresh scan exists.
     */
    private long lastQueryGameTick = Long.MIN_VALUE;
    private long budgetGameTick = Long.MIN_VALUE;
    private long nextPathTick;
    private long nextAdoptionTick;
    private long nextTargetRefreshTick;
    private long lastSuccessfulPath = -1_000L;
    private long followRetryTick;
    private int cleanSnapshots;
    private int snapshotVisits;
    private int pathSearchesThisTick;
    /**
     * Index in candidates of the next adult to try; it persists across snapshots while the
     * candidate list is unchanged.
     */
    private int candidateCursor;
    private int adoptionAttempts;
    private boolean snapshotComplete;
    private boolean snapshotOverflow;
    private boolean nearbyYoung;
    private boolean following;
    private boolean waiting;
    private BlockPos target;
    private BlockPos successfulTarget;
    private UUID waitingFor;
    private long waitStarted;
    private long nextWaitTick;
    /**
     * Identity token of whichever goal currently owns family movement; only that owner can end
     * following or release movement.
     */
    private Object movementOwner;
    private Vec3 progressPosition;
    private long progressTick;

    /**
     * A danger queued by damage, fire or a relative, applied on the next tickDanger.
     */
    private PendingDanger pendingDanger;
    private DangerEvent danger;
    private DangerEvent fireIntent;
    /**
     * Id of the latest accepted episode; it outlives the episode's expiry until discardDanger and
     * blocks the same event from being applied twice.
     */
    private UUID lastDangerId;
    /**
     * Set on accepted non-fire damage when the body could startle; only that event may start a
     * startle flight.
     */
    private UUID flightEligibleEvent;
    /**
     * Each event gets one startle launch query.
     */
    private UUID lastFlightLaunchQuery;
    /**
     * Game tick of the last startleFlightStillSafe scan; the result is cached for the rest of that
     * tick.
     */
    private long lastFlightYoungQuery = Long.MIN_VALUE;
    private boolean flightYoungClear;
    private int flightYoungVisits;
    /**
     * Events stamped earlier than this game tick are refused.
     */
    private long newestDangerGameTick = Long.MIN_VALUE;
    private long ownDangerSequence;
    private long dangerUntil;
    /**
     * A value of -1 means no escape attempt is recorded for the current episode.
     */
    private long escapeStarted = -1L;
    /**
     * Starts 200 ticks back so the first fire retry check passes at activeTicks 0.
     */
    private long lastFireAttemptTick = -ESCAPE_RETRY_TICKS;
    private boolean wasBurning;
    private boolean dangerReceived;
    private boolean escapeOwned;
    private int dangerDispatches;
    private int dangerRecipients;
    private int escapeCandidates;
    private DangerEvent targetDanger;
    private BlockPos escapeTarget;

    DuckFamilyCoordinator(FriendlyAnimal duck) {
        this.duck = duck;
    }

    /**
     * Chooses the caregiver for a newborn duck on the server: the caller is preferred; the partner
     * takes over when the caller is full and the partner has capacity, or when the caller is
     * ineligible. For example, a caller without capacity and an eligible partner with capacity
     * gives the partner; if neither has capacity, the caller is kept. The choice is stored as
     * birthIntent and linked in state before the child is admitted.
     */
    static void prepareOffspring(FriendlyAnimal caller, FriendlyAnimal partner,
                                 FriendlyAnimal child) {
        if (child.getSpecies() != AnimalSpecies.DUCK || child.level().isClientSide()) {
            return;
        }
        DuckFamilyCoordinator childFamily = child.duckFamily();
        if (childFamily.admitted) {
            return;
        }
        FriendlyAnimal chosen = eligibleBirthAdult(caller, child) ? caller : null;
        if (chosen != null && !chosen.duckFamily().state.hasCapacity()
            && partner != caller && eligibleBirthAdult(partner, child)
            && partner.duckFamily().state.hasCapacity()) {
            chosen = partner;
        }
        if (chosen == null && eligibleBirthAdult(partner, child)) {
            chosen = partner;
        }
        // A null choice clears both the intent and the caregiver link.
        childFamily.birthIntent = chosen == null ? null : chosen.getUUID();
        childFamily.state.linkCaregiver(childFamily.birthIntent);
        childFamily.caregiver = chosen;
    }

    /**
     * Birth caregivers must be live adult ducks in the child's own level; capacity is checked
     * separately by the caller.
     */
    private static boolean eligibleBirthAdult(FriendlyAnimal adult, FriendlyAnimal child) {
        return adult != null
            && adult != child
            && adult.getSpecies() == AnimalSpecies.DUCK
            && adult.level() == child.level()
            && adult.isAlive()
            && !adult.isRemoved()
            && !adult.isBaby();
    }

    /**
     * Admission waits until the next beforeServerTick, when the level lookup can confirm this
     * instance.
     */
    void onAddedToLevel() {
        pendingAdmission = true;
    }

    void beforeServerTick() {
        // Reset the per-game-tick path budget before anything can request a search this tick.
        refreshTickBudget();
        // The level's UUID lookup must return this exact object, so another entity object under
        // the same UUID is not admitted.
        if (pendingAdmission
            && duck.isAlive()
            && !duck.isRemoved()
            && ((ServerLevel) duck.level()).getEntities().get(duck.getUUID()) == duck) {
            admitted = true;
            pendingAdmission = false;
            // Once admitted, the birth intent has served its purpose; from here on the link lives
            // only in state.
            birthIntent = null;
            // Makes a snapshot due on this very tick.
            nextSnapshot = activeTicks;
        }
        // Age and life are reconciled before the admission gate, so a grown or dead duck drops its
        // caregiver link even on inactive ticks.
        reconcileAgeAndLife();
        refreshCachedRelationship();
        // While inactive, danger is discarded every tick; having no AI also marks the duck
        // suspended and stops its family movement.
        if (!admitted || !duck.isAlive() || duck.isRemoved() || duck.isNoAi()) {
            discardDanger();
            if (duck.isNoAi()) {
                suspended = true;
                suspendMovement();
            }
            return;
        }
        // activeTicks advances only past the gate, so every cooldown pauses while the duck is
        // inactive.
        activeTicks++;
        tickDanger();
        // First active tick after suspension: snapshot at once and require two fresh clean
        // snapshots again.
        if (suspended) {
            suspended = false;
            nextSnapshot = activeTicks;
            snapshotComplete = false;
            cleanSnapshots = 0;
        }
        if (activeTicks >= nextSnapshot) {
            takeSnapshot();
        }
        // Run again so a caregiver reference found by the snapshot is validated and registered
        // with the adult on this tick.
        refreshCachedRelationship();
        if (duck.isBaby()) {
            // A linked baby without a live local caregiver advances the missing counter instead of
            // losing the link at once.
            if (caregiver == null && state.caregiverUuid() != null) {
                state.advanceMissingCaregiver();
            }
            // Adoption starts when the baby has no link, or when a linked caregiver has been
            // missing until the counter reaches MISSING_GRACE.
            if (caregiver == null && (state.caregiverUuid() == null
                || state.missingCaregiverTicks() >= DuckFamilyState.MISSING_GRACE)) {
                attemptAdoption();
            }
            // Recomputed even when adoption just ran, so a new caregiver gets a target on the same
            // tick.
            refreshTarget();
        } else {
            // Adult side: prune cached young that are no longer valid, acknowledge each remaining
            // child's position, then let state age the dependents not seen this tick.
            ownYoung.values().removeIf(child -> !validOwnYoung(child));
            Set<UUID> observed = new HashSet<>();
            for (Map.Entry<UUID, FriendlyAnimal> entry : ownYoung.entrySet()) {
                if (validOwnYoung(entry.getValue())) {
                    observed.add(entry.getKey());
                    state.acknowledge(entry.getKey(), dimension(), entry.getValue().blockPosition());
                }
            }
            state.advanceUnresolved(dimension(), duck.blockPosition(), observed);
        }
        // Any condition that blocks movement also stops family pathing and ends waiting.
        if (!movementAvailable()) {
            suspendMovement();
        }
        if (waiting && !canContinueWaiting()) {
            endWaiting();
        }
        // Pruning runs every tick so the trail drops out-of-range or unloaded crumbs even when
        // none are added.
        pruneTrail();
    }

    void afterServerTick() {
        reconcileAgeAndLife();
        refreshCachedRelationship();
        if (!admitted || duck.isNoAi() || !duck.isAlive() || duck.isRemoved()) {
            return;
        }
        // Only adults leave breadcrumbs, and recordBreadcrumb does so only while they have
        // dependents.
        if (!duck.isBaby()) {
            recordBreadcrumb();
        }
        // Progress watchdog: horizontal movement of at least 0.05 blocks restarts the clock; 40
        // active ticks without it stops following, blocks a retry for 20 ticks, and forgets the
        // last successful path so hasFeasibleFollow fails.
        if (following) {
            if (progressPosition == null || duck.position()
                .subtract(progressPosition)
                .horizontalDistanceSqr() >= PROGRESS_EPSILON_SQR) {
                progressPosition = duck.position();
                progressTick = activeTicks;
            } else if (activeTicks - progressTick >= NAVIGATION_PROGRESS_TIMEOUT_TICKS) {
                suspendMovement();
                followRetryTick = activeTicks + PATH_RETRY_TICKS;
                lastSuccessfulPath = -1_000L;
            }
        }
    }

    /**
     * Lets a baby that just grew up release its caregiver link without waiting for the next tick.
     */
    void onAgeBoundaryReached() {
        reconcileAgeAndLife();
    }

    /**
     * Only killed or discarded removal breaks links: a baby releases its caregiver, and each valid
     * child of an adult loses this caregiver. Other reasons, such as unloading, keep the persisted
     * links and only clear transient state.
     */
    void onRemovedFromLevel(Entity.RemovalReason reason) {
        if (terminal(reason)) {
            releaseCaregiver();
            for (FriendlyAnimal child : ownYoung.values()) {
                if (validOwnYoung(child)) {
                    child.duckFamily().loseCaregiver(duck.getUUID());
                }
            }
        }
        admitted = false;
        pendingAdmission = false;
        resetTransientState();
    }

    /**
     * The restored copy starts from clean transient state and goes through the same pending
     * admission as a newly added entity.
     */
    void afterRestoreFrom() {
        resetTransientState();
        pendingAdmission = true;
        admitted = false;
    }

    /**
     * Ducks without family data get no DuckFamily child at all.
     */
    void write(ValueOutput root) {
        if (!state.isEmpty()) {
            state.write(root.child("DuckFamily"));
        }
    }

    void read(ValueInput root) {
        // Saved before state is replaced, because resetTransientState clears caregiver; only a
        // not-yet-admitted newborn keeps its birth intent.
        UUID intent = admitted ? null : birthIntent;
        FriendlyAnimal intendedAdult = intent == null ? null : caregiver;
        state = new DuckFamilyState();
        root.child("DuckFamily").ifPresent(state::read);
        // A link to the duck's own UUID is dropped from the loaded data.
        state.discardSelfLinks(duck.getUUID());
        resetTransientState();
        if (intent != null) {
            state.linkCaregiver(intent);
            caregiver = intendedAdult;
            birthIntent = intent;
        } else if (!duck.isBaby()) {
            state.clearCaregiver();
        }
    }

    /**
     * Before the first early return, every family condition is checked against persisted state. A
     * scan runs here only if the cadence says one is due; true is returned only on a game tick
     * that has a fresh snapshot and a CLEAR veto, so with a cadence of 20 at most about one tick
     * in twenty can allow flight.
     */
    boolean canOrdinaryFlight() {
        if (!admitted || !movementAvailable() || duck.isBaby()
            || state.untrackedDependents() || !state.dependents().isEmpty()) {
            return false;
        }
        if (lastQueryGameTick != duck.level().getGameTime()) {
            if (activeTicks < nextSnapshot) {
                return false;
            }
            takeSnapshot();
        }
        return lastQueryGameTick == duck.level().getGameTime()
            && flightVeto() == DuckFamilyState.FlightVeto.CLEAR;
    }

    /**
     * Unlike ordinary flight, a startle forces a snapshot if none ran this game tick. It still
     * needs two earlier clean snapshots, and it is answered once per event, since a repeated query
     * for the same event id returns false.
     */
    boolean canStartleFlight(DangerEvent event) {
        if (!ownFlightEvent(event) || cleanSnapshots < CLEAN_SNAPSHOTS_REQUIRED
            || !startleBodyAvailable() || state.untrackedDependents()
            || !state.dependents().isEmpty()) {
            return false;
        }
        if (lastFlightLaunchQuery != null && lastFlightLaunchQuery.equals(event.id())) {
            return false;
        }
        lastFlightLaunchQuery = event.id();
        if (lastQueryGameTick != duck.level().getGameTime()) {
            takeSnapshot();
        }
        return lastQueryGameTick == duck.level().getGameTime()
            && flightVeto(true) == DuckFamilyState.FlightVeto.CLEAR;
    }

    /**
     * True only for this duck's own non-fire event that was marked flight-eligible, that was not
     * received from a relative, that is still the latest episode, and that no different pending
     * event has superseded.
     */
    private boolean ownFlightEvent(DangerEvent event) {
        return event != null
            && !event.fire()
            && event.origin().equals(duck.getUUID())
            && event.id().equals(flightEligibleEvent)
            && !dangerReceived
            && panicEventStillCurrent(event)
            && (pendingDanger == null || pendingDanger.event().id().equals(event.id()));
    }

    /**
     * Body conditions for a startle: an adult on the ground, out of fire, lava and water, idle or
     * walking, holding nothing, with no duck activity present, and at least 12 game ticks past a
     * resting phase.
     */
    private boolean startleBodyAvailable() {
        return admitted
            && panicMovementAvailable()
            && !duck.isBaby()
            && !duck.isVehicle()
            && !duck.isNoGravity()
            && !duck.isInLove()
            && !duck.isOnFire()
            && !duck.isInLava()
            && !duck.isInWater()
            && (duck.getPhase() == AnimalPhase.IDLE || duck.getPhase() == AnimalPhase.WALK)
            && (!duck.getPreviousPhase().isResting() || duck.level().getGameTime()
            - duck.getPhaseStartTick() >= 12L)
            && !duck.getDuckActivityState().present()
            && duck.getMainHandItem().isEmpty();
    }

    /**
     * Rechecks a startle right before launch, also requiring the own-young cache to be empty. The
     * scan runs at most once per game tick; later calls in the same tick return the cached answer.
     */
    boolean startleFlightStillSafe(DangerEvent event) {
        if (!ownFlightEvent(event) || !startleBodyAvailable()
            || state.untrackedDependents() || !state.dependents().isEmpty()
            || !ownYoung.isEmpty()) {
            return false;
        }
        long now = duck.level().getGameTime();
        if (lastFlightYoungQuery == now) {
            return flightYoungClear;
        }
        lastFlightYoungQuery = now;
        flightYoungClear = true;
        flightYoungVisits = 0;
        BlockPos p = duck.blockPosition();
        // Shift binds looser than subtraction, so this is (x - 9) >> 4; for x = 20 it covers
        // chunks 0 to 1. Any chunk not loaded now makes the answer false.
        for (int x = p.getX() - 9 >> 4; x <= p.getX() + 9 >> 4; x++) {
            for (int z = p.getZ() - 9 >> 4; z <= p.getZ() + 9 >> 4; z++) {
                if (duck.level().getChunkSource().getChunkNow(x, z) == null) {
                    flightYoungClear = false;
                }
            }
        }
        if (!flightYoungClear) {
            return false;
        }
        ((ServerLevel) duck.level()).getEntities().get(
            EntityTypeTest.forClass(Entity.class),
            duck.getBoundingBox().inflate(STARTLE_YOUNG_HORIZONTAL_RANGE,
                STARTLE_YOUNG_VERTICAL_RANGE, STARTLE_YOUNG_HORIZONTAL_RANGE),
            entity -> {
                // Any living baby duck in the 8 by 4 box, or reaching 128 visited entities of any
                // kind, makes the answer false.
                flightYoungVisits++;
                if (entity != duck && entity instanceof FriendlyAnimal other
                    && other.getSpecies() == AnimalSpecies.DUCK
                    && other.isBaby() && other.isAlive() && !other.isRemoved()) {
                    flightYoungClear = false;
                }
                if (flightYoungVisits >= SNAPSHOT_ENTITY_LIMIT) {
                    flightYoungClear = false;
                    return Continuation.ABORT;
                }
                return Continuation.CONTINUE;
            });
        return flightYoungClear;
    }

    int flightYoungVisits() {
        return flightYoungVisits;
    }

    /**
     * During danger the duck never rests. Otherwise it keeps moving while it follows, waits, or
     * has a child still following more than 1.5 blocks from its target.
     */
    boolean suppressNaturalRest() {
        if (dangerActive()) {
            return true;
        }
        if (!movementAvailable()) {
            return false;
        }
        if (following || waiting) {
            return true;
        }
        for (FriendlyAnimal child : ownYoung.values()) {
            if (validOwnYoung(child) && child.duckFamily().following
                && child.duckFamily().targetError() > BABY_START_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs persisted and transient counters into a View record; the veto reported is the ordinary
     * one, not the startle variant.
     */
    DuckFamilyState.View view() {
        return new DuckFamilyState.View(
            state.caregiverUuid(), state.missingCaregiverTicks(), state.dependents(),
            state.untrackedDependents(), flightVeto(), cleanSnapshots, trail.size(),
            following, waiting, activeTicks, snapshotVisits, pathSearchesThisTick);
    }

    Optional<BlockPos> followTarget() {
        return Optional.ofNullable(target);
    }

    /**
     * Hysteresis on targetError: a baby 1.2 blocks away does not start following, but one already
     * following keeps going until within 0.9. A failed path or stalled progress blocks following
     * until followRetryTick.
     */
    boolean shouldFollow() {
        return admitted && duck.isBaby() && movementAvailable() && caregiver != null
            && target != null && activeTicks >= followRetryTick
            && targetError() > (following ? BABY_STOP_RANGE : BABY_START_RANGE);
    }

    /**
     * Waiting is offered once per 100-tick cooldown, only when some child is feasibly following
     * and more than 3.0 blocks behind.
     */
    boolean shouldWait() {
        if (duck.isBaby() || !admitted || !movementAvailable() || waiting
            || activeTicks < nextWaitTick) {
            return false;
        }
        return laggingYoung() != null;
    }

    /**
     * Waiting ends after 60 active ticks, or once the awaited child gets within 1.5 blocks or can
     * no longer follow feasibly.
     */
    boolean canContinueWaiting() {
        if (!waiting || !movementAvailable() || duck.isBaby()
            || activeTicks - waitStarted >= WAIT_TIMEOUT_TICKS) {
            return false;
        }
        FriendlyAnimal child = ownYoung.get(waitingFor);
        return validOwnYoung(child) && child.duckFamily().hasFeasibleFollow()
            && child.duckFamily().targetError() > BABY_START_RANGE;
    }

    /**
     * Stops the adult's navigation so it stands still while the child catches up.
     */
    void beginWaiting() {
        FriendlyAnimal child = laggingYoung();
        if (child == null || !movementAvailable()) {
            return;
        }
        waitingFor = child.getUUID();
        waiting = true;
        waitStarted = activeTicks;
        duck.getNavigation().stop();
    }

    void endWaiting() {
        // The cooldown applies only when a wait was actually in progress.
        if (waiting) {
            nextWaitTick = activeTicks + WAIT_COOLDOWN_TICKS;
        }
        waiting = false;
        waitingFor = null;
    }

    /**
     * Grants at most one path search per game tick, further limited by a
     * cooldown between searches.
     */
    boolean acquirePathBudget() {
        // Refreshed here too, so a request made before beforeServerTick in a new game tick still
        // sees a reset counter. A granted search also starts the 10-tick cooldown.
        refreshTickBudget();
        if (!admitted || duck.isNoAi() || duck.isRemoved() || !duck.isAlive()
            || activeTicks < nextPathTick || pathSearchesThisTick != 0) {
            return false;
        }
        nextPathTick = activeTicks + PATH_COOLDOWN_TICKS;
        pathSearchesThisTick++;
        return true;
    }

    /**
     * Family movement is blocked by any running PanicGoal, by recent hurt time or by an active
     * danger episode, in addition to entity state.
     */
    boolean movementAvailable() {
        if (!duck.isAlive() || duck.isRemoved() || duck.isNoAi() || duck.isPassenger()
            || duck.isLeashed() || duck.getPhase().blocksMovement()
            || duck.isOnFire() || duck.isInLava()
            || duck.hurtTime > 0 || dangerActive()) {
            return false;
        }
        for (WrappedGoal goal : duck.goalSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof PanicGoal panic && panic.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wandering is allowed only for an admitted baby with no live caregiver reference.
     */
    boolean orphanStrollAllowed() {
        return admitted && duck.isBaby() && caregiver == null && movementAvailable();
    }

    long activeTicks() {
        return activeTicks;
    }

    /** Turns an accepted panic-causing damage source into a queued danger event. */
    void onAcceptedDamage(DamageSource source) {
        if (source == null || !source.is(DamageTypeTags.PANIC_CAUSES)
            || !panicMovementAvailable()) {
            return;
        }
        // A threat position that is not finite, or more than 64 blocks away (4096 = 64 squared),
        // is dropped, leaving the event without a direction.
        Vec3 threat = source.getSourcePosition();
        if (threat != null && (!Double.isFinite(threat.x) || !Double.isFinite(threat.y)
            || !Double.isFinite(threat.z))) {
            threat = null;
        }
        if (threat != null
            && threat.distanceToSqr(duck.position()) > 4096.0) {
            threat = null;
        }
        DangerEvent event = newDanger(threat, duck.isOnFire());
        // Fire damage, or a body that cannot startle at the moment of damage, leaves no event
        // eligible for startle flight.
        flightEligibleEvent = source.is(DamageTypeTags.IS_FIRE) || !startleBodyAvailable()
            ? null : event.id();
        newestDangerGameTick = Math.max(newestDangerGameTick, event.gameTick());
        // Adults relay their own danger to their young; babies report it to their caregiver.
        pendingDanger = new PendingDanger(event, null, !duck.isBaby());
    }

    boolean panicMovementAvailable() {
        return admitted && duck.isAlive() && !duck.isRemoved() && !duck.isNoAi()
            && !duck.isPassenger() && !duck.isLeashed();
    }

    /**
     * Each call makes a fresh random id and the next per-duck sequence number, stamped with the
     * level's game time and marked shared.
     */
    private DangerEvent newDanger(Vec3 threat, boolean fire) {
        return new DangerEvent(UUID.randomUUID(), duck.getUUID(), ++ownDangerSequence,
            duck.level().getGameTime(), threat, fire, true);
    }

    boolean dangerActive() {
        return danger != null && activeTicks < dangerUntil;
    }

    /**
     * The active episode wins; after it expires, a still-burning duck keeps reporting the fire
     * episode it last accepted.
     */
    DangerEvent panicIntent() {
        return dangerActive() ? danger : duck.isOnFire() ? fireIntent : null;
    }

    /** Current only while it is the latest accepted danger episode. */
    boolean panicEventStillCurrent(DangerEvent event) {
        return event != null && event.id().equals(lastDangerId) && panicMovementAvailable();
    }

    /**
     * Remaining ticks are capped at 100. Escape time left is 200 minus the active ticks since
     * escapeStarted, floored at 0: a start at 50 read at 120 gives 130. With no recorded attempt
     * it is 0.
     */
    PanicView panicView() {
        return new PanicView(
            danger == null ? null : danger.origin(),
            danger == null ? 0L : danger.sequence(),
            dangerActive() ? (int) Math.min(DANGER_EPISODE_TICKS, dangerUntil - activeTicks) : 0,
            dangerReceived, dangerDispatches, dangerRecipients, escapeOwned, escapeCandidates,
            escapeStarted < 0L ? 0 : (int) Math.max(0L, ESCAPE_RETRY_TICKS - (activeTicks - escapeStarted)));
    }

    /**
     * Applies only to the latest episode. A recorded start also becomes lastFireAttemptTick, which
     * paces fire re-panic; the candidate count is clamped to 0 through 8.
     */
    void recordEscape(DangerEvent event, long started, int candidatesTried, boolean owned) {
        if (event != null && event.id().equals(lastDangerId)) {
            escapeStarted = started;
            if (started >= 0L) {
                lastFireAttemptTick = started;
            }
            escapeCandidates = Math.clamp(candidatesTried, 0, MAX_DANGER_CANDIDATES);
            escapeOwned = owned;
        }
    }

    /**
     * Turns the pending danger into the active episode. It first handles fire, expires the old
     * episode, then validates the pending event, sets the timers and shares the event with family.
     */
    private void tickDanger() {
        if (!panicMovementAvailable()) {
            discardDanger();
            return;
        }
        boolean burning = duck.isOnFire();
        // When the duck catches fire, a shared fire event is queued unless one of its own fire
        // events is already pending.
        if (burning && !wasBurning && (pendingDanger == null
            || pendingDanger.deliveredBy() != null || !pendingDanger.event().fire())) {
            pendingDanger = new PendingDanger(newDanger(null, true), null, !duck.isBaby());
        } else if (burning && pendingDanger == null && !dangerActive() && (fireIntent == null
            || activeTicks - lastFireAttemptTick >= ESCAPE_RETRY_TICKS)) {
            pendingDanger = new PendingDanger(new DangerEvent(UUID.randomUUID(), duck.getUUID(),
                ++ownDangerSequence, duck.level().getGameTime(), null, true, false), null, false);
        }
        wasBurning = burning;
        if (!burning) {
            fireIntent = null;
        }
        // Expiry also drops the shared escape target held for that episode.
        if (danger != null && activeTicks >= dangerUntil) {
            danger = null;
            escapeTarget = null;
            targetDanger = null;
        }
        PendingDanger pending = pendingDanger;
        // The pending slot is cleared before validation, so a rejected event is dropped rather
        // than retried.
        pendingDanger = null;
        // Refuses a repeat of the latest episode and any event stamped before the newest one seen.
        if (pending == null || pending.event().id().equals(lastDangerId)
            || pending.event().gameTick() < newestDangerGameTick) {
            return;
        }
        // Relayed events count only while their sender is still this duck's local caregiver or a
        // valid child.
        if (pending.deliveredBy() != null && !validDangerSender(pending.deliveredBy())) {
            return;
        }
        // Age is measured in game time and shortens the episode: an event from game tick 1000
        // applied at 1003 has elapsed 3, giving dangerUntil = activeTicks + 97, and one 100 ticks
        // old is dropped.
        long elapsed = Math.max(0L,
            duck.level().getGameTime() - pending.event().gameTick());
        if (elapsed >= DANGER_EPISODE_TICKS) {
            return;
        }
        danger = pending.event();
        newestDangerGameTick = Math.max(newestDangerGameTick, danger.gameTick());
        lastDangerId = danger.id();
        dangerUntil = activeTicks + DANGER_EPISODE_TICKS - elapsed;
        dangerReceived = pending.deliveredBy() != null;
        dangerDispatches = 0;
        dangerRecipients = 0;
        escapeStarted = -1L;
        // Restarting the fire attempt clock delays the next unshared fire retry by 200 ticks.
        lastFireAttemptTick = activeTicks;
        escapeCandidates = 0;
        escapeOwned = false;
        // An escape target survives only if it was proposed for this same event.
        if (targetDanger == null || !targetDanger.id().equals(danger.id())) {
            escapeTarget = null;
            targetDanger = null;
        }
        if (burning) {
            fireIntent = danger;
        }
        suspendMovement();
        // Unshared episodes, such as repeated fire retries, stay with this duck.
        if (!danger.share()) {
            return;
        }
        // A baby reports its own danger to a local caregiver with relay set, so the adult forwards
        // it to its young; the baby itself then refuses the echo because the id is already its
        // latest.
        if (duck.isBaby()) {
            if (!dangerReceived && localAdult(caregiver)) {
                caregiver.duckFamily().receiveDanger(danger, duck, true);
            }
        } else if (pending.relay()) {
            dangerDispatches = 1;
            for (FriendlyAnimal child : ownYoung.values()) {
                if (validOwnYoung(child)
                    && child.duckFamily().receiveDanger(danger, duck, false)) {
                    dangerRecipients++;
                }
            }
        }
    }

    /**
     * A baby accepts only its local caregiver; an adult accepts only a valid child.
     */
    private boolean validDangerSender(UUID sender) {
        return duck.isBaby()
            ? localAdult(caregiver) && sender.equals(caregiver.getUUID())
            : validOwnYoung(ownYoung.get(sender));
    }

    /**
     * Queues an event from a relative. It is refused if its id is already pending, if the pending
     * event is newer, or if the pending event has the same tick and came from this duck's own
     * damage, so own danger wins a tie. Otherwise it replaces an older pending event and returns
     * true.
     */
    private boolean receiveDanger(DangerEvent event, FriendlyAnimal sender, boolean relay) {
        if (!panicMovementAvailable() || !validDangerSender(sender.getUUID())
            || event.id().equals(lastDangerId) || event.gameTick() < newestDangerGameTick
            || pendingDanger != null
                && (pendingDanger.event().id().equals(event.id())
                    || pendingDanger.event().gameTick() > event.gameTick()
                    || pendingDanger.event().gameTick() == event.gameTick()
                        && pendingDanger.deliveredBy() == null)) {
            return false;
        }
        pendingDanger = new PendingDanger(event, sender.getUUID(), relay && !duck.isBaby());
        return true;
    }

    /**
     * The family shares one escape target held by the adult: a baby reads its local caregiver's
     * coordinator. It returns null unless that hub's episode is active and the target was proposed
     * for this event.
     */
    BlockPos commonEscapeTarget(DangerEvent event) {
        DuckFamilyCoordinator hub = duck.isBaby() && localAdult(caregiver)
            ? caregiver.duckFamily() : this;
        return hub.dangerActive() && hub.targetDanger != null
            && hub.targetDanger.id().equals(event.id()) ? hub.escapeTarget : null;
    }

    /**
     * The first proposal for an event wins; the hub must already hold this event as active or
     * pending.
     */
    void proposeEscapeTarget(DangerEvent event, BlockPos proposed) {
        if (!panicEventStillCurrent(event) || proposed == null) return;
        DuckFamilyCoordinator hub = duck.isBaby() && localAdult(caregiver)
            ? caregiver.duckFamily() : this;
        boolean matching = hub.danger != null && hub.danger.id().equals(event.id())
            || hub.pendingDanger != null && hub.pendingDanger.event().id().equals(event.id());
        if (matching && (hub.targetDanger == null
            || !hub.targetDanger.id().equals(event.id()))) {
            hub.targetDanger = event;
            hub.escapeTarget = proposed.immutable();
        }
    }

    /**
     * Clears every danger field and stops escape navigation and panic goals.
     */
    private void discardDanger() {
        pendingDanger = null;
        flightEligibleEvent = null;
        danger = null;
        fireIntent = null;
        lastDangerId = null;
        newestDangerGameTick = Long.MIN_VALUE;
        targetDanger = null;
        escapeTarget = null;
        dangerUntil = 0L;
        dangerReceived = false;
        dangerDispatches = 0;
        dangerRecipients = 0;
        escapeStarted = -1L;
        escapeCandidates = 0;
        escapeOwned = false;
        // Taken from the current fire state, so reactivating while already burning does not count
        // as catching fire.
        wasBurning = duck.isOnFire();
        ((DuckSurfaceNavigation) duck.getNavigation()).stopEscapeAttempt();
        DuckFamilyGoals.discardPanic(duck);
    }

    /**
     * Takes movement ownership and restarts the progress watchdog from the current position.
     */
    void beginFollowing(Object owner) {
        following = true;
        movementOwner = owner;
        progressPosition = duck.position();
        progressTick = activeTicks;
    }

    /**
     * Only the current owner can end following, so a stale goal cannot cancel a newer one.
     */
    void endFollowing(Object owner) {
        if (movementOwner == owner) {
            movementOwner = null;
            following = false;
        }
    }

    void ownMovement(Object owner) {
        movementOwner = owner;
    }

    void releaseMovement(Object owner) {
        if (movementOwner == owner) {
            movementOwner = null;
        }
    }

    /**
     * Success records the time and target that hasFeasibleFollow checks. Budget exhaustion changes
     * nothing. Any other result forgets the success and blocks following for 20 ticks.
     */
    void routeResult(DuckFamilyPathing.Status result, BlockPos requestedTarget) {
        if (result == DuckFamilyPathing.Status.FOUND
            || result == DuckFamilyPathing.Status.AT_TARGET) {
            lastSuccessfulPath = activeTicks;
            successfulTarget = requestedTarget.immutable();
            return;
        }
        if (result == DuckFamilyPathing.Status.BUDGET_EXHAUSTED) {
            return;
        }
        lastSuccessfulPath = -1_000L;
        followRetryTick = activeTicks + PATH_RETRY_TICKS;
    }

    /**
     * Resets the one-search budget when the game tick changes.
     */
    private void refreshTickBudget() {
        long tick = duck.level().getGameTime();
        if (budgetGameTick != tick) {
            budgetGameTick = tick;
            pathSearchesThisTick = 0;
        }
    }

    /**
     * A dead or removed duck releases its caregiver only on confirmed loss; a duck that has grown
     * up drops its caregiver link.
     */
    private void reconcileAgeAndLife() {
        if (!admitted) {
            return;
        }
        if (!duck.isAlive() || duck.isRemoved()) {
            if (confirmedLoss(duck)) {
                releaseCaregiver();
            }
            return;
        }
        if (!duck.isBaby() && state.caregiverUuid() != null) {
            releaseCaregiver();
        }
    }

    /**
     * The caregiver is told to forget this child only if it is still the local adult that state
     * links to. The link, reference and target are cleared and family movement stops.
     */
    private void releaseCaregiver() {
        UUID previous = state.caregiverUuid();
        if (previous != null && localAdult(caregiver) && previous.equals(caregiver.getUUID())) {
            caregiver.duckFamily().forgetYoung(duck.getUUID());
        }
        state.clearCaregiver();
        caregiver = null;
        target = null;
        suspendMovement();
    }

    /**
     * Called by a dying adult; it does nothing if the baby has since linked to a different adult.
     */
    private void loseCaregiver(UUID previous) {
        if (previous.equals(state.caregiverUuid())) {
            state.clearCaregiver();
            caregiver = null;
            target = null;
            suspendMovement();
        }
    }

    private void forgetYoung(UUID uuid) {
        state.removeDependent(uuid);
        ownYoung.remove(uuid);
    }

    /**
     * Adults and unlinked babies hold no caregiver reference. A caregiver that is confirmed lost,
     * or that is now a baby, is released. One that is not a local adult matching the link is
     * dropped but stays linked, so it counts as missing. A valid one resets the missing counter
     * and registers this baby with the adult.
     */
    private void refreshCachedRelationship() {
        if (!duck.isBaby() || state.caregiverUuid() == null) {
            caregiver = null;
            return;
        }
        if (caregiver != null && (confirmedLoss(caregiver)
            || !caregiver.isRemoved() && caregiver.isBaby())) {
            releaseCaregiver();
            return;
        }
        if (!localAdult(caregiver) || !state.caregiverUuid().equals(caregiver.getUUID())) {
            caregiver = null;
        }
        if (admitted && caregiver != null) {
            state.caregiverObserved();
            caregiver.duckFamily().observeYoung(duck);
        }
    }

    /**
     * Registers a child only when both ducks are admitted, the child is a live local baby and it
     * links to this adult.
     */
    private void observeYoung(FriendlyAnimal child) {
        if (!admitted || duck.isBaby() || !child.duckFamily().admitted
            || !local(child) || !child.isBaby() || !child.isAlive()
            || !duck.getUUID().equals(child.duckFamily().state.caregiverUuid())) {
            return;
        }
        state.acknowledge(child.getUUID(), dimension(), child.blockPosition());
        // The cache is capped, but young already tracked are still refreshed.
        if (ownYoung.size() < OWN_YOUNG_LIMIT || ownYoung.containsKey(child.getUUID())) {
            ownYoung.put(child.getUUID(), child);
        }
    }

    /**
     * Checks per axis, not by radius: an entity 16 blocks away along both x and z is local
     * although about 22.6 blocks away.
     */
    private boolean local(Entity entity) {
        return entity != null
            && entity.level() == duck.level()
            && !entity.isRemoved()
            && Math.abs(entity.getX() - duck.getX()) <= LOCAL_HORIZONTAL_RANGE
            && Math.abs(entity.getZ() - duck.getZ()) <= LOCAL_HORIZONTAL_RANGE
            && Math.abs(entity.getY() - duck.getY()) <= LOCAL_VERTICAL_RANGE;
    }

    private boolean localAdult(FriendlyAnimal adult) {
        return local(adult) && adult.isAlive() && !adult.isBaby()
            && adult.getSpecies() == AnimalSpecies.DUCK
            && adult.duckFamily().admitted;
    }

    /**
     * The child must link to this adult in its own persisted state; the adult's cache alone does
     * not make it valid.
     */
    private boolean validOwnYoung(FriendlyAnimal child) {
        return local(child) && child.isAlive() && child.isBaby()
            && child.duckFamily().admitted
            && duck.getUUID().equals(child.duckFamily().state.caregiverUuid());
    }

    /**
     * An adoptable adult is a local admitted adult duck with AI, not riding or leashed, within the
     * 12 by 4 box of this baby, whose state reports capacity.
     */
    private boolean newCandidate(FriendlyAnimal adult) {
        return localAdult(adult) && !adult.isNoAi() && !adult.isPassenger()
            && !adult.isLeashed()
            && Math.abs(adult.getX() - duck.getX()) <= ADOPTION_ORIGIN_RANGE
            && Math.abs(adult.getZ() - duck.getZ()) <= ADOPTION_ORIGIN_RANGE
            && Math.abs(adult.getY() - duck.getY()) <= ADOPTION_ORIGIN_VERTICAL_RANGE
            && adult.duckFamily().state.hasCapacity();
    }

    /**
     * Scans the 16 by 6 box around the duck, at most once per game tick. It rebuilds the cache of
     * young, finds the caregiver and adoption candidates, and updates the overflow, completeness
     * and clean-snapshot counters.
     */
    private void takeSnapshot() {
        long gameTick = duck.level().getGameTime();
        if (!admitted || duck.isNoAi() || lastQueryGameTick == gameTick) {
            return;
        }
        lastQueryGameTick = gameTick;
        lastSnapshot = activeTicks;
        // Until the first clean snapshot, spread scans over ticks by UUID.
        nextSnapshot = activeTicks + SNAPSHOT_CADENCE_TICKS
            + (lastCleanSnapshot == -1_000L ? Math.floorMod(duck.getUUID().hashCode(), 20) : 0);
        snapshotVisits = 0;
        snapshotOverflow = false;
        // Any unloaded chunk in the area makes the snapshot incomplete before scanning starts.
        snapshotComplete = loadedSnapshotArea();
        nearbyYoung = false;
        ownYoung.clear();
        List<FriendlyAnimal> nextCandidates = new ArrayList<>();
        // Nearest first, with UUID as tie-break, so candidate order is the same on every scan of
        // the same layout.
        Comparator<FriendlyAnimal> order = Comparator
            .comparingDouble((FriendlyAnimal adult) -> duck.distanceToSqr(adult))
            .thenComparing(Entity::getUUID);
        ((ServerLevel) duck.level()).getEntities().get(
            EntityTypeTest.forClass(Entity.class),
            duck.getBoundingBox().inflate(
                LOCAL_HORIZONTAL_RANGE, LOCAL_VERTICAL_RANGE, LOCAL_HORIZONTAL_RANGE),
            entity -> {
                snapshotVisits++;
                if (entity != duck && entity instanceof FriendlyAnimal other
                    && other.getSpecies() == AnimalSpecies.DUCK) {
                    DuckFamilyCoordinator family = other.duckFamily();
                    if (state.caregiverUuid() != null
                        && state.caregiverUuid().equals(other.getUUID()) && localAdult(other)) {
                        caregiver = other;
                    }
                    // Counts any live baby duck close by, including another adult's young.
                    if (other.isAlive() && !other.isRemoved() && other.isBaby()
                        && Math.abs(other.getX() - duck.getX()) <= ADULT_CONTINUITY_RANGE
                        && Math.abs(other.getZ() - duck.getZ()) <= ADULT_CONTINUITY_RANGE
                        && Math.abs(other.getY() - duck.getY()) <= ADULT_CONTINUITY_VERTICAL_RANGE) {
                        nearbyYoung = true;
                    }
                    if (family.admitted && other.isAlive() && !other.isRemoved()) {
                        if (validOwnYoung(other)) {
                            observeYoung(other);
                        } else if (state.hasDependent(other.getUUID())
                            && (!other.isBaby() || !duck.getUUID().equals(
                                family.state.caregiverUuid()))) {
                            // Drop dependents that grew up or now follow another caregiver.
                            state.removeDependent(other.getUUID());
                        }
                        // Keeps a sorted list trimmed to the nearest 16 candidates.
                        if (duck.isBaby() && newCandidate(other)) {
                            nextCandidates.add(other);
                            nextCandidates.sort(order);
                            if (nextCandidates.size() > CANDIDATE_LIMIT) {
                                nextCandidates.removeLast();
                            }
                        }
                    }
                }
                // Every visited entity counts toward the cap, not only ducks.
                if (snapshotVisits >= SNAPSHOT_ENTITY_LIMIT) {
                    snapshotOverflow = true;
                    return Continuation.ABORT;
                }
                return Continuation.CONTINUE;
            });
        snapshotComplete &= !snapshotOverflow;
        // A clean snapshot counts only if 20 active ticks have passed since the previous one:
        // clean scans at 40 and 60 reach 2, while one at 50 would not count. Any incomplete scan
        // resets the count to 0.
        if (snapshotComplete && activeTicks - lastCleanSnapshot >= SNAPSHOT_CADENCE_TICKS) {
            cleanSnapshots = Math.min(CLEAN_SNAPSHOTS_REQUIRED, cleanSnapshots + 1);
            lastCleanSnapshot = activeTicks;
        } else if (!snapshotComplete) {
            cleanSnapshots = 0;
        }
        // The cursor survives when the candidate UUIDs are unchanged, so adoption continues down
        // the same list instead of retrying the nearest adult.
        boolean sameCandidates = candidates.stream().map(Entity::getUUID).toList()
            .equals(nextCandidates.stream().map(Entity::getUUID).toList());
        candidates.clear();
        candidates.addAll(nextCandidates);
        if (!sameCandidates) {
            candidateCursor = 0;
        }
        // The two attempts allowed per snapshot are renewed here.
        adoptionAttempts = 0;
        if (candidateCursor >= candidates.size()) {
            candidateCursor = 0;
        }
    }

    /**
     * Covers chunk coordinates from (x - 16) >> 4 to (x + 16) >> 4 on both axes; for x = 5 that is
     * chunks -1 to 1.
     */
    private boolean loadedSnapshotArea() {
        BlockPos p = duck.blockPosition();
        for (int x = p.getX() - 16 >> 4; x <= p.getX() + 16 >> 4; x++) {
            for (int z = p.getZ() - 16 >> 4; z <= p.getZ() + 16 >> 4; z++) {
                if (duck.level().getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tries one candidate per call. An invalid candidate is skipped without counting. A search
     * refused for budget retries the same candidate later. Otherwise the attempt counts, the
     * cursor advances and a 10-tick cooldown starts. A link is made only if the path succeeded and
     * the adult still qualifies after the search.
     */
    private void attemptAdoption() {
        if (!snapshotComplete || snapshotOverflow || activeTicks < nextAdoptionTick
            || adoptionAttempts >= ADOPTIONS_PER_PASS || candidates.isEmpty()
            || candidateCursor >= candidates.size() || !movementAvailable()) {
            return;
        }
        FriendlyAnimal adult = candidates.get(candidateCursor);
        if (!newCandidate(adult)) {
            candidateCursor++;
            return;
        }
        DuckFamilyPathing.Result result = pathing().find(adult.blockPosition());
        if (result.status() == DuckFamilyPathing.Status.BUDGET_EXHAUSTED) {
            return;
        }
        adoptionAttempts++;
        candidateCursor++;
        nextAdoptionTick = activeTicks + PATH_COOLDOWN_TICKS;
        if ((result.status() == DuckFamilyPathing.Status.FOUND
            || result.status() == DuckFamilyPathing.Status.AT_TARGET) && newCandidate(adult)) {
            state.linkCaregiver(adult.getUUID());
            caregiver = adult;
            // A new caregiver gets a target on this tick, and registering with it makes the adult
            // track this baby at once.
            nextTargetRefreshTick = activeTicks;
            adult.duckFamily().observeYoung(duck);
        }
    }

    /**
     * Refreshes every 20 active ticks. Siblings are sorted by UUID so each gets its own spacing,
     * and the walk goes back along the trail from the adult. Example: index 1 gives 1.8 blocks;
     * crumbs 1.0, 0.75 and 0.8 apart leave 0.8, then 0.05, then -0.75, so the third crumb is
     * picked.
     */
    private void refreshTarget() {
        if (caregiver == null) {
            target = null;
            return;
        }
        if (activeTicks < nextTargetRefreshTick) {
            return;
        }
        nextTargetRefreshTick = activeTicks + SNAPSHOT_CADENCE_TICKS;
        DuckFamilyCoordinator adult = caregiver.duckFamily();
        List<UUID> siblings = adult.ownYoung.values().stream()
            .filter(adult::validOwnYoung)
            .map(Entity::getUUID)
            .sorted()
            .toList();
        // A baby not yet in the adult's cache is treated as index 0.
        int index = Math.max(0, siblings.indexOf(duck.getUUID()));
        double remaining = (index + 1) * ADULT_FOLLOW_SPACING;
        Vec3 previous = caregiver.position();
        Vec3 selected = previous;
        Iterator<Breadcrumb> crumbs = adult.trail.descendingIterator();
        while (crumbs.hasNext()) {
            Breadcrumb crumb = crumbs.next();
            double distance = previous.distanceTo(crumb.position());
            selected = crumb.position();
            remaining -= distance;
            if (remaining <= 0.0) {
                break;
            }
            previous = crumb.position();
        }
        // With an empty trail the adult's own position is used, and a used-up trail ends on its
        // oldest crumb. An unsafe point falls back to the adult's block, and otherwise to no
        // target.
        BlockPos proposed = BlockPos.containing(selected);
        target = pathing().targetIsSafe(proposed) ? proposed.immutable() : null;
        if (target == null && pathing().targetIsSafe(caregiver.blockPosition())) {
            target = caregiver.blockPosition().immutable();
        }
    }

    /**
     * Records trail points only while the adult has tracked or untracked dependents. A new crumb
     * is added after moving at least 0.75 blocks, and the oldest is dropped at 24.
     */
    private void recordBreadcrumb() {
        if (state.dependents().isEmpty() && !state.untrackedDependents()) {
            return;
        }
        Breadcrumb latest = trail.peekLast();
        if (latest == null || latest.position().distanceToSqr(duck.position()) >= 0.75 * 0.75) {
            if (trail.size() == 24) {
                trail.removeFirst();
            }
            trail.addLast(new Breadcrumb(duck.position(), activeTicks));
        }
        pruneTrail();
    }

    /**
     * Drops crumbs older than 200 active ticks, outside the 16 by 6 box around the duck, or in a
     * chunk not loaded now.
     */
    private void pruneTrail() {
        trail.removeIf(crumb -> activeTicks - crumb.tick() > 200L
            || Math.abs(crumb.position().x - duck.getX()) > TRAIL_HORIZONTAL_RANGE
            || Math.abs(crumb.position().z - duck.getZ()) > TRAIL_HORIZONTAL_RANGE
            || Math.abs(crumb.position().y - duck.getY()) > TRAIL_VERTICAL_RANGE
            || duck.level().getChunkSource().getChunkNow(
                BlockPos.containing(crumb.position()).getX() >> 4,
                BlockPos.containing(crumb.position()).getZ() >> 4) == null);
    }

    /**
     * Returns the first child in cache order that is feasibly following and more than 3.0 blocks
     * from its target.
     */
    private FriendlyAnimal laggingYoung() {
        for (FriendlyAnimal child : ownYoung.values()) {
            if (validOwnYoung(child) && child.duckFamily().hasFeasibleFollow()
                && child.duckFamily().targetError() > WAIT_START_RANGE) {
                return child;
            }
        }
        return null;
    }

    /**
     * Feasible means following toward the same target as the last successful path, that path found
     * within 20 active ticks, progress within 40, and navigation still holding the family path for
     * the current owner.
     */
    private boolean hasFeasibleFollow() {
        return following && movementAvailable() && target != null
            && target.equals(successfulTarget)
            && activeTicks - lastSuccessfulPath <= SNAPSHOT_CADENCE_TICKS
            && activeTicks - progressTick < NAVIGATION_PROGRESS_TIMEOUT_TICKS
            && movementOwner != null
            && ((DuckSurfaceNavigation) duck.getNavigation()).ownsFamilyPath(movementOwner);
    }

    /**
     * Distance to the bottom center of the target block; with no target it is 0, which never
     * starts following or waiting.
     */
    private double targetError() {
        return target == null ? 0.0
            : duck.position().distanceTo(Vec3.atBottomCenterOf(target));
    }

    private DuckFamilyState.FlightVeto flightVeto() {
        return flightVeto(false);
    }

    /**
     * Checks run in a fixed order and the first match is the reported reason, so an overflowing
     * scan reports SNAPSHOT_OVERFLOW even when young are also nearby.
     */
    private DuckFamilyState.FlightVeto flightVeto(boolean acceptedOwnStartle) {
        if (duck.isBaby()) {
            return DuckFamilyState.FlightVeto.BABY;
        }
        // A startle uses the narrower body check instead of ordinary movement availability.
        if (!admitted
            || (acceptedOwnStartle ? !startleBodyAvailable() : !movementAvailable())) {
            return DuckFamilyState.FlightVeto.INACTIVE;
        }
        if (state.untrackedDependents()) {
            return DuckFamilyState.FlightVeto.UNTRACKED_DEPENDENTS;
        }
        if (snapshotOverflow) {
            return DuckFamilyState.FlightVeto.SNAPSHOT_OVERFLOW;
        }
        if (ownYoung.values().stream().anyMatch(this::validOwnYoung)) {
            return DuckFamilyState.FlightVeto.ACTIVE_DEPENDENT;
        }
        if (!state.dependents().isEmpty()) {
            return DuckFamilyState.FlightVeto.UNRESOLVED_DEPENDENT;
        }
        if (nearbyYoung) {
            return DuckFamilyState.FlightVeto.NEARBY_YOUNG;
        }
        // Discovery stays pending until two clean snapshots exist and the latest scan is at most
        // 20 active ticks old.
        if (!snapshotComplete || cleanSnapshots < CLEAN_SNAPSHOTS_REQUIRED
            || activeTicks - lastSnapshot > SNAPSHOT_CADENCE_TICKS) {
            return DuckFamilyState.FlightVeto.DISCOVERY_PENDING;
        }
        return DuckFamilyState.FlightVeto.CLEAR;
    }

    private DuckFamilyPathing pathing() {
        if (pathing == null) {
            pathing = new DuckFamilyPathing(duck);
        }
        return pathing;
    }

    /**
     * The level's dimension identifier as text, stored with each acknowledged child position.
     */
    private String dimension() {
        return duck.level().dimension().identifier().toString();
    }

    /**
     * Loss counts as confirmed on killed or discarded removal, or when the animal is dead but not
     * yet removed; removal for other reasons does not count.
     */
    private static boolean confirmedLoss(FriendlyAnimal animal) {
        return terminal(animal.getRemovalReason())
            || !animal.isRemoved() && !animal.isAlive();
    }

    private static boolean terminal(Entity.RemovalReason reason) {
        return reason == Entity.RemovalReason.KILLED
            || reason == Entity.RemovalReason.DISCARDED;
    }

    /**
     * Ending waiting here also starts the wait cooldown if a wait was in progress.
     */
    private void suspendMovement() {
        if (movementOwner != null) {
            ((DuckSurfaceNavigation) duck.getNavigation()).stopFamilyPath(movementOwner);
        }
        movementOwner = null;
        following = false;
        DuckFamilyCoordinator.this.endWaiting();
    }

    /**
     * Clears all in-memory family data and resets pathing; the persisted state is kept.
     * activeTicks is not reset, so snapshot and target refresh come due at once.
     */
    private void resetTransientState() {
        discardDanger();
        suspendMovement();
        ((DuckSurfaceNavigation) duck.getNavigation()).clearFamilyPathGuard();
        caregiver = null;
        ownYoung.clear();
        candidates.clear();
        trail.clear();
        target = null;
        successfulTarget = null;
        snapshotComplete = false;
        snapshotOverflow = false;
        nearbyYoung = false;
        cleanSnapshots = 0;
        lastSnapshot = -1_000L;
        lastCleanSnapshot = -1_000L;
        lastQueryGameTick = Long.MIN_VALUE;
        lastFlightLaunchQuery = null;
        lastFlightYoungQuery = Long.MIN_VALUE;
        flightYoungClear = false;
        flightYoungVisits = 0;
        nextSnapshot = activeTicks;
        nextTargetRefreshTick = activeTicks;
        candidateCursor = 0;
        adoptionAttempts = 0;
        if (pathing != null) {
            pathing.resetTransientState();
        }
    }

    /**
     * The tick is in activeTicks and is used for the 200-tick age limit.
     */
    private record Breadcrumb(Vec3 position, long tick) {
    }

    /**
     * The id identifies one event across relatives; origin is the duck whose damage or fire
     * created it; sequence counts per origin; gameTick is level time; threat may be null; share
     * false keeps the episode local.
     */
    record DangerEvent(UUID id, UUID origin, long sequence, long gameTick, Vec3 threat,
                       boolean fire, boolean share) {
    }

    /**
     * deliveredBy is null for this duck's own events; relay says whether an adult should forward
     * the event to its young.
     */
    private record PendingDanger(DangerEvent event, UUID deliveredBy, boolean relay) {
    }

    /**
     * Read-only figures derived by panicView, with remaining tick counts already capped and
     * floored.
     */
    record PanicView(UUID origin, long sequence, int episodeTicksRemaining, boolean received,
                     int dispatchCount, int recipientCount, boolean escapeOwned,
                     int candidateAttempts, int attemptTicksRemaining) {
    }
}
