/*
 * Registers ten NeoForge game-test cases. Each case spawns a real duck in a sandstone pen,
 * provokes panic through fire, burning status or a directional magic hit, and asserts how the
 * panic escape behaves on real terrain. A case builds terrain with pen, spawns the duck through
 * duck, and attaches an Audit that checks shared invariants on every post-tick of that duck. It
 * then schedules per-tick checks with runAtTickTime and ends with succeed or a failed assertion.
 * Audit stores any failure raised inside its event listener, and the scheduled callbacks rethrow
 * it through check.
 */
package net.jallaro.friendlyanimals.entity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real terrain evidence for the movement-owned duck-family fire and unsafe-capture contract.
 */
public final class DuckEscapeTerrainGameTests {
    /**
     * Emits the tagged DUCK_ESCAPE_* evidence lines that the cases log, so a run can be inspected
     * as well as passed or failed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DuckEscapeTerrainGameTests.class);
    /**
     * Holds the test functions in the TEST_FUNCTION registry under the friendlyanimals namespace.
     * Entries are added in register before the register itself is attached to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

    /**
     * Static holder only; it is never instantiated.
     */
    private DuckEscapeTerrainGameTests() {
    }

    /**
     * The name serves as the function's registry path and as the prefix of its environment id. The
     * ticks value is handed to TestData as the case's tick budget.
     */
    private record Case(String name, Consumer<GameTestHelper> run, int ticks) {
    }

    /**
     * The order matters, because register pairs each Case with its deferred holder by index. Each
     * budget sits above the case's last scheduled check: the burning cases finish by tick 280
     * under 300, and the dry blocked case finishes at 270 under 300.
     */
    private static final List<Case> CASES = List.of(
            new Case("duck_escape_burning_safe_ground_adult", h -> burningToWater(h, false, false), 300),
        new Case("duck_escape_burning_safe_ground_baby", h -> burningToWater(h, true, false), 300),
        new Case("duck_escape_concrete_fire_egress", h -> burningToWater(h, false, true), 300),
            new Case("duck_escape_new_fire_invalidates", DuckEscapeTerrainGameTests::newFireInvalidates, 120),
            new Case("duck_escape_lava_origin_rejected", h -> trappedOrigin(h, true), 90),
            new Case("duck_escape_blocked_fire_origin", h -> trappedOrigin(h, false), 90),
            new Case("duck_escape_dry_blocked_single_hit_bound",
                    DuckEscapeTerrainGameTests::dryBlockedSingleHit, 300),
            new Case("duck_escape_submerged_magma_guard", h -> submergedGuard(h, false), 120),
            new Case("duck_escape_submerged_flow_rejected", h -> submergedVolumeInvalidates(h, 1), 180),
            new Case("duck_escape_submerged_collision_guard", h -> submergedGuard(h, true), 120)
    );

    /**
     * Builds an identifier in the friendlyanimals namespace. It is used for the per-case
     * environment ids and for the shared duck_family_test_pen structure.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", name);
    }

    /**
     * Works in two phases. Each case's consumer is added to the deferred register straight away.
     * Later, when RegisterGameTestsEvent fires, each case gets its own environment and a
     * FunctionGameTestInstance that points at its registered function key, the pen structure and
     * its tick budget.
     */
    public static void register(IEventBus bus) {
        // Boolean.getBoolean reads JVM system properties. If the gametests flag is absent, or the
        // unload-only flag is set, nothing is registered and no listener is attached.
        if (!Boolean.getBoolean("friendlyanimals.gametests")
                || Boolean.getBoolean("friendlyanimals.duckFamilyUnloadOnly")) {
            return;
        }
        var registered = new ArrayList<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>>();
        for (Case test : CASES) {
            // Each loop iteration captures its own Case, so every supplier returns the consumer of
            // the case it was registered for.
            registered.add(FUNCTIONS.register(test.name(), () -> test.run()));
        }
        // Called only after all ten entries have been added, so the deferred register is complete
        // when it is attached to the mod bus.
        FUNCTIONS.register(bus);
        bus.addListener((RegisterGameTestsEvent event) -> {
            // Indexes CASES and registered in step. Both lists were filled in the same order, so
            // index i refers to the same case in each.
            for (int index = 0; index < CASES.size(); index++) {
                Case test = CASES.get(index);
                var function = registered.get(index);
                // Each case gets a separately named environment, built from an AllOf definition
                // given no sub-environments.
                var environment = event.registerEnvironment(
                        id(test.name() + "_environment"),
                        new TestEnvironmentDefinition.AllOf());
                event.registerTest(function.getId(), new FunctionGameTestInstance(
                        function.getKey(),
                        new TestData(environment, id("duck_family_test_pen"), test.ticks(), 0, true)));
            }
        });
    }

    /**
     * Fills a 25 by 25 area with four layers (y 0 to 3) and adds a three-block wall (y 4 to 6)
     * around the border. With shore set, the interior cells with x 11 or more become water at y 1
     * to 3, leaving a dry strip at x 1 to 10. For example, a duck placed at x 8.5 stands on dry
     * sandstone about 2.5 blocks west of the pool edge.
     */
    private static void pen(GameTestHelper h, boolean shore) {
        for (int x = 0; x < 25; x++) {
            for (int z = 0; z < 25; z++) {
                boolean edge = x == 0 || x == 24 || z == 0 || z == 24;
                for (int y = 0; y <= 3; y++) {
                    // Water needs shore, an interior cell, x of at least 11 and y above 0. Layer 0
                    // therefore stays sandstone under the pool, and the walls never hold water.
                    h.setBlock(new BlockPos(x, y, z), shore && !edge && x >= 11 && y > 0
                            ? Blocks.WATER : Blocks.SMOOTH_SANDSTONE);
                }
                // Border cells get three extra sandstone blocks above the floor, which fence the
                // duck inside the pen.
                if (edge) {
                    for (int y = 4; y <= 6; y++) {
                        h.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
                    }
                }
            }
        }
    }

    /**
     * Creates a duck, sets it adult or baby, places its feet on the floor top at relative height
     * 4, and adds it to the level. It then adds a priority-2 goal that holds the MOVE flag for as
     * long as the duck is alive and has AI. Any movement goal registered with a larger priority
     * number therefore cannot start, while goals with a smaller number can still take MOVE over.
     * This is what lets the idle fixture keep its exact placement.
     */
    private static FriendlyAnimal duck(GameTestHelper h, boolean baby, double x, double z) {
        FriendlyAnimal duck = AnimalSpecies.DUCK.entityType()
                .create(h.getLevel(), EntitySpawnReason.COMMAND);
        h.assertTrue(duck != null, "Duck entity is constructible");
        // A negative age of 24,000 ticks is vanilla's baby age; 0 makes the duck an adult.
        duck.setAge(baby ? -24_000 : 0);
        // Height 4.0 is the top face of the highest floor layer (y 3), so the duck starts standing
        // rather than falling.
        duck.setPos(h.absoluteVec(new Vec3(x, 4.0D, z)));
        h.getLevel().addFreshEntity(duck);
        duck.goalSelector.addGoal(2, new Goal() {
            {
                setFlags(EnumSet.of(Goal.Flag.MOVE));
            }

            @Override
            public boolean canUse() {
                return duck.isAlive() && !duck.isNoAi();
            }

            @Override
            public boolean canContinueToUse() {
                return canUse();
            }
        });
        return duck;
    }

    /**
     * Returns the first PanicGoal among the duck's registered goals. orElseThrow throws if no
     * PanicGoal is registered.
     */
    private static PanicGoal panicGoal(FriendlyAnimal duck) {
        return duck.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(PanicGoal.class::isInstance)
                .map(PanicGoal.class::cast)
                .findFirst()
                .orElseThrow();
    }

    /**
     * Ownership means three things together: the PanicGoal is running, the navigation reports that
     * goal as owner of its current path, and that path is not finished. The cast requires the
     * duck's navigation to be a DuckSurfaceNavigation. Every owned check in the cases means all
     * three conditions at once.
     */
    private static boolean owned(FriendlyAnimal duck) {
        PanicGoal goal = panicGoal(duck);
        return goal.isRunning()
                && ((DuckSurfaceNavigation) duck.getNavigation()).ownsFamilyPath(goal)
                && !duck.getNavigation().isDone();
    }

    /**
     * Takes coordinates relative to the test. The support block is set before the fire so that the
     * fire has a base when it is placed. Netherrack is the vanilla block that keeps fire burning
     * indefinitely.
     */
    private static void flame(GameTestHelper h, BlockPos relative) {
        h.setBlock(relative.below(), Blocks.NETHERRACK);
        h.setBlock(relative, Blocks.FIRE);
        h.assertTrue(h.getBlockState(relative).is(Blocks.FIRE),
                "Concrete fire cell exists on stable netherrack");
    }

    private static void absoluteEditProof(GameTestHelper h, BlockPos absolute, String kind) {
        // Logs how the helper maps an absolute edit position to test-relative coordinates and back.
        BlockPos relative = h.relativePos(absolute);
        // Converting absolute to relative and back should give the input position. A mismatch only
        // shows up as roundTripMatches=false in the log and is not asserted.
        BlockPos roundTrip = h.absolutePos(relative);
        LOGGER.info("DUCK_ESCAPE_EDIT_COORDINATES kind={} absolute={} helperRelative={} roundTrip={} "
                        + "roundTripMatches={}",
                kind, absolute, relative, roundTrip, absolute.equals(roundTrip));
    }

    /**
     * Same layout as flame, but for absolute positions taken from live path nodes. It writes
     * through the level with block updates and then checks both the fire cell and its netherrack
     * support at those exact positions.
     */
    private static void flameAbsolute(GameTestHelper h, BlockPos absolute) {
        absoluteEditProof(h, absolute, "new_fire");
        h.getLevel().setBlockAndUpdate(
                absolute.below(), Blocks.NETHERRACK.defaultBlockState());
        h.getLevel().setBlockAndUpdate(absolute, Blocks.FIRE.defaultBlockState());
        h.assertTrue(h.getLevel().getBlockState(absolute).is(Blocks.FIRE)
                        && h.getLevel().getBlockState(absolute.below()).is(Blocks.NETHERRACK),
                "Dynamic fire is verified at the exact absolute live route cell and support");
    }

    /**
     * Observes one duck on every entity post-tick and checks the invariants every case shares. It
     * checks at most one shared search per tick, searches at least ten active ticks apart, the
     * candidate and deadline bounds, no counter reset within an episode, and the shape of any
     * owned path. It also gathers the counters that cases read and that finish logs.
     */
    private static final class Audit {
        private final GameTestHelper h;
        private final FriendlyAnimal duck;
        /**
         * Holds the first GameTestException raised inside the listener. Once it is set, the
         * listener stops checking, and check rethrows it from the test's own scheduled callbacks
         * instead of from inside the event bus.
         */
        private GameTestException failure;
        /**
         * Starts far in the past so that the first search always passes the spacing check. For
         * example, active tick 0 minus -1000 is 1000, which is at least 10.
         */
        private long previousRequest = -1_000L;
        private int observations;
        /**
         * Counts the ticks on which a shared search occurred; cases compare it with exact search
         * budgets.
         */
        private int requests;
        /**
         * Counts the ticks on which owned(duck) held at the end of the duck's tick.
         */
        private int ownedTicks;
        private int maximumCandidates;
        /**
         * The episode identity (origin UUID and sequence) and the last seen counters. Together
         * they decide whether a new tick belongs to the same episode and so must not reset.
         */
        private UUID lastOrigin;
        private long lastSequence;
        private int previousRemaining;
        private int previousCandidates;
        /**
         * Turns true once a positive attempt deadline has been seen in the current episode. Until
         * then the deadline may still rise from 0.
         */
        private boolean sawAttempt;
        /**
         * Sum of horizontal movement over owned ticks, each measured from the position recorded on
         * the previous observed tick.
         */
        private double ownedDistance;
        private Vec3 previous;

        /**
         * Registers the tick listener on the global NeoForge bus and a GameTestListener that
         * removes it when the test passes, fails or is queued for a rerun. Without this cleanup,
         * the static bus would keep calling into a finished test.
         */
        Audit(GameTestHelper h, FriendlyAnimal duck) {
            this.h = h;
            this.duck = duck;
            previous = duck.position();
            Consumer<EntityTickEvent.Post> listener = event -> {
                // The listener sees every entity's post-tick. It acts only for this duck, only
                // before the first failure, and only while the test is still running.
                if (event.getEntity() != duck || failure != null || h.testInfo.isDone()) {
                    return;
                }
                try {
                    var family = duck.duckFamily().view();
                    var panic = duck.duckFamily().panicView();
                    h.assertTrue(!duck.isNoAi() && !duck.isNoGravity(),
                            "Terrain evidence uses ordinary live AI and gravity");
                    h.assertTrue(family.pathSearchesThisTick() <= 1,
                            "At most one actual shared search in a tick");
                    if (family.pathSearchesThisTick() != 0) {
                        // Spacing example: after a search at active tick 40, the next one may come
                        // at 50 or later; a search at 45 fails.
                        h.assertTrue(family.activeTicks() - previousRequest >= 10L,
                                "Every terrain search obeys ten-active-tick shared budget");
                        previousRequest = family.activeTicks();
                        requests++;
                    }
                    // Checks the cap on every observed tick, whether or not an episode is active.
                    h.assertTrue(panic.candidateAttempts() <= 8
                            && panic.attemptTicksRemaining() <= 200,
                            "Observed attempt remains within eight candidates and two hundred active ticks");
                    maximumCandidates = Math.max(maximumCandidates, panic.candidateAttempts());
                    // A tick counts as the same episode if an origin was recorded before and the
                    // current origin is either null or matches it with the same sequence. A
                    // cleared origin is therefore treated as a continuation and cannot be used to
                    // reset the counters. Any other origin or sequence starts fresh tracking.
                    boolean sameEpisode = lastOrigin != null
                            && (panic.origin() == null
                            || lastOrigin.equals(panic.origin()) && lastSequence == panic.sequence());
                    if (sameEpisode) {
                        // Within one episode the candidate count may only stay or grow; for
                        // example, going from 3 to 0 fails.
                        h.assertTrue(panic.candidateAttempts() >= previousCandidates,
                                "One real episode cannot reset its cached candidate counter");
                        // Applied only after a positive deadline was seen, so the tick where it
                        // rises from 0 to its start value passes. For example, 0 then 200 is
                        // accepted, 199 next is accepted, and a jump back to 200 fails.
                        if (sawAttempt) {
                            h.assertTrue(panic.attemptTicksRemaining() <= previousRemaining,
                                    "One real episode cannot extend or resurrect its original local attempt deadline");
                        }
                    } else {
                        lastOrigin = panic.origin();
                        lastSequence = panic.sequence();
                        sawAttempt = false;
                    }
                    // Sticky for the rest of the episode; only a new episode clears it.
                    sawAttempt |= panic.attemptTicksRemaining() > 0;
                    previousRemaining = panic.attemptTicksRemaining();
                    previousCandidates = panic.candidateAttempts();

                    // On owned ticks, adds this tick's horizontal movement to the total and checks
                    // the installed path: it must be non-null, reachable and at most 64 nodes
                    // long. Consecutive nodes may differ by at most one block in x plus z together
                    // and by at most one block in y, so diagonal or skipping steps fail.
                    if (owned(duck)) {
                        ownedTicks++;
                        ownedDistance += duck.position().subtract(previous).horizontalDistance();
                        Path path = duck.getNavigation().getPath();
                        h.assertTrue(path != null && path.canReach() && path.getNodeCount() <= 64,
                                "Only bounded reachable paths are installed under actual PanicGoal ownership");
                        for (int i = 1; i < path.getNodeCount(); i++) {
                            var a = path.getNodePos(i - 1);
                            var b = path.getNodePos(i);
                            h.assertTrue((Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ())) <= 1
                                            && Math.abs(a.getY() - b.getY()) <= 1,
                                    "Actual committed escape path uses bounded cardinal steps");
                        }
                    }
                    // Updated on every tick, owned or not, so ownedDistance only counts
                    // single-tick steps taken while owned.
                    previous = duck.position();
                    observations++;
                } catch (GameTestException e) {
                    failure = e;
                }
            };
            NeoForge.EVENT_BUS.addListener(listener);
            h.testInfo.addListener(new GameTestListener() {
                // Unregisters the same listener instance that was added, which is why it is kept
                // in a local variable.
                private void cleanup() {
                    NeoForge.EVENT_BUS.unregister(listener);
                }

                @Override
                public void testStructureLoaded(GameTestInfo info) {
                }

                @Override
                public void testPassed(GameTestInfo info, GameTestRunner runner) {
                    cleanup();
                }

                @Override
                public void testFailed(GameTestInfo info, GameTestRunner runner) {
                    cleanup();
                }

                @Override
                public void testAddedForRerun(
                        GameTestInfo old,
                        GameTestInfo next,
                        GameTestRunner runner) {
                    cleanup();
                }
            });
        }

        /**
         * Callers invoke this first in each scheduled callback, so a listener failure surfaces on
         * the next scheduled tick.
         */
        void check() {
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * Fails if no tick of this duck was ever observed, then logs the summary line. It does not
         * succeed the test; the caller does that.
         */
        void finish(String name) {
            check();
            h.assertTrue(observations > 0, "Audit observed real entity ticks");
            LOGGER.info("DUCK_ESCAPE_TERRAIN_RESULT case={} root={} observations={} searches={} "
                            + "maxCandidates={} ownedTicks={} ownedDistance={} health={} air={}",
                    name, h.relativeVec(duck.position()), observations, requests,
                    maximumCandidates, ownedTicks, ownedDistance, duck.getHealth(), duck.getAirSupply());
        }
    }

    /**
     * Puts a duck on the dry strip 2.5 blocks from the pool. At tick 20 it either places real fire
     * in the duck's own cell or sets the duck burning. From then on it expects the owned panic
     * escape to reach water and to stay there without damage. The case succeeds only after 20
     * consecutive calm refuge ticks following the end of the attempt; otherwise it fails at tick
     * 280.
     */
    private static void burningToWater(GameTestHelper h, boolean baby, boolean concreteFire) {
        pen(h, true);
        FriendlyAnimal duck = duck(h, baby, 8.5, 12.5);
        Audit audit = new Audit(h, duck);
        Vec3 initial = duck.position();
        BlockPos originalFire = new BlockPos(8, 4, 12);
        // Single-element arrays let the scheduled lambdas share mutable state across ticks.
        boolean[] sawFire = {false};
        boolean[] reachedWater = {false};
        boolean[] sawEgress = {false};
        int[] waterTick = {-1};
        int[] safeRefugeTicks = {0};
        int[] submergedTicks = {0};
        int[] maximumSubmerged = {0};
        int[] minimumAir = {300};
        float[] refugeHealth = {-1.0F};
        double[] maximumDepth = {0.0D};
        double[] maximumOwnedDepth = {0.0D};
        double[] maximumRise = {0.0D};
        int[] airborneTicks = {0};
        int[] endedAttemptTick = {-1};
        // Surface height of a reference source cell in the pool.
        BlockPos referenceWater = h.absolutePos(new BlockPos(12, 3, 12));
        // The surface height is the cell's y plus its fluid height. Later depth, bob and rise
        // values are all measured against it.
        double sourceSurface = referenceWater.getY()
                + h.getLevel().getFluidState(referenceWater)
                .getHeight(h.getLevel(), referenceWater);

        h.runAtTickTime(20L, () -> {
            // distanceToSqr below 0.01 means the duck drifted less than 0.1 blocks in the first 20
            // ticks.
            h.assertTrue(duck.onGround() && !duck.isInWater(),
                    "Duck settles naturally on real safe dry terrain");
            h.assertTrue(duck.position().distanceToSqr(initial) < 0.01D,
                    "Idle fixture preserves the unmodified initial placement");
            if (concreteFire) {
                // originalFire is the duck's own cell, since x 8.5, y 4 and z 12.5 floor to
                // (8,4,12). The duck therefore starts standing inside the fire.
                flame(h, originalFire);
            } else {
                // Burning status with no fire block anywhere; this variant only tests escaping
                // while on fire.
                duck.setRemainingFireTicks(100);
            }
        });
        // Schedules one callback for every tick from 21 to 280. The loop variable is copied into
        // observedTick so that each callback sees its own tick.
        for (int tick = 21; tick <= 280; tick++) {
            int observedTick = tick;
            h.runAtTickTime(tick, () -> {
                audit.check();
                sawFire[0] |= duck.isOnFire();
                if (observedTick % 10 == 0) {
                    var route = duck.getNavigation().getPath();
                    LOGGER.info("DUCK_ESCAPE_BURN baby={} concrete={} tick={} root={} fire={} panic={} "
                                    + "owned={} nodes={} index={} health={} air={}",
                            baby, concreteFire, observedTick, h.relativeVec(duck.position()),
                            duck.isOnFire(),
                            duck.duckFamily().panicView(), owned(duck),
                            route == null ? 0 : route.getNodeCount(),
                            route == null ? -1 : route.getNextNodeIndex(),
                            duck.getHealth(), duck.getAirSupply());
                }
                // Whenever an episode is active, its origin must be this duck's own UUID.
                if (duck.duckFamily().panicView().episodeTicksRemaining() > 0) {
                    h.assertValueEqual(duck.getUUID(), duck.duckFamily().panicView().origin(),
                            "Real burning duck originates its actual episode");
                }
                // Egress means owned movement more than 1.5 blocks horizontally from the start
                // cell. It is only tracked for the concrete fire variant.
                if (concreteFire && owned(duck) && duck.position().subtract(initial)
                        .horizontalDistance() > 1.5D) {
                    sawEgress[0] = true;
                }
                // Latches on the first tick that is owned, in water and no longer burning. The
                // health at that moment becomes the baseline for every later tick.
                if (!reachedWater[0] && owned(duck) && duck.isInWater() && !duck.isOnFire()) {
                    reachedWater[0] = true;
                    waterTick[0] = observedTick;
                    refugeHealth[0] = duck.getHealth();
                }
                h.assertTrue(duck.isAlive(), "Burning escape reaches refuge without dying");
                if (reachedWater[0]) {
                    // Any damage after reaching water fails, even a fraction of a heart, because
                    // health must equal the latched value exactly.
                    h.assertTrue(!duck.isOnFire()
                                    && duck.getHealth() == refugeHealth[0],
                            "Source-water refuge remains extinguished without subsequent environmental damage");
                    // Out of the water, the duck may only bob just above an open source column.
                    BlockPos under = new BlockPos(
                            duck.blockPosition().getX(),
                            referenceWater.getY(),
                            duck.blockPosition().getZ());
                    // under is the duck's column at the reference water layer. The column counts
                    // as a source column only if that cell is source water with air and no fluid
                    // directly above it.
                    FluidState source = h.getLevel().getFluidState(under);
                    boolean sourceColumn = source.is(FluidTags.WATER)
                            && source.isSource()
                            && h.getLevel().getBlockState(under.above()).isAir()
                            && h.getLevel().getFluidState(under.above()).isEmpty();
                    boolean wet = duck.isInWater();
                    // The bob window allows the feet to sit from 0.05 below to 0.5 above the
                    // surface.
                    boolean supportedBob = sourceColumn
                            && duck.getY() >= sourceSurface - 0.05D
                            && duck.getY() <= sourceSurface + 0.50D;
                    // Ticks out of the water are counted and logged along with the rise above the
                    // surface, for the refuge summary.
                    if (!wet) {
                        airborneTicks[0]++;
                        maximumRise[0] = Math.max(maximumRise[0], duck.getY() - sourceSurface);
                        LOGGER.info("DUCK_ESCAPE_REFUGE_BOB baby={} concrete={} tick={} root={} air={} "
                                        + "health={} sourceColumn={} heightAboveSurface={} delta={} owned={}",
                                baby, concreteFire, observedTick, h.relativeVec(duck.position()),
                                duck.getAirSupply(), duck.getHealth(), sourceColumn,
                                duck.getY() - sourceSurface, duck.getDeltaMovement(), owned(duck));
                    }
                    // Air must stay at 260 or more, i.e. at most 40 below vanilla's full 300,
                    // whether the duck is wet or bobbing.
                    h.assertTrue((wet || supportedBob)
                                    && duck.getAirSupply() >= 260,
                            "Refuge must be real water or a bounded bob above its actual source column, "
                                    + "with air reserve: root=" + h.relativeVec(duck.position())
                                    + " wet=" + wet
                                    + " sourceColumn=" + sourceColumn
                                    + " height=" + (duck.getY() - sourceSurface)
                                    + " air=" + duck.getAirSupply());
                    // Depth is the surface minus the feet height. It is tracked for all refuge
                    // ticks and separately for owned refuge ticks.
                    maximumDepth[0] = Math.max(
                            maximumDepth[0], sourceSurface - duck.getY());
                    if (owned(duck)) {
                        maximumOwnedDepth[0] = Math.max(
                                maximumOwnedDepth[0], sourceSurface - duck.getY());
                    }
                    minimumAir[0] = Math.min(minimumAir[0], duck.getAirSupply());
                    // Counts consecutive ticks with the eyes in water and resets to 0 on any tick
                    // above. Dips longer than 30 ticks fail.
                    submergedTicks[0] = duck.isEyeInFluid(FluidTags.WATER)
                            ? submergedTicks[0] + 1 : 0;
                    maximumSubmerged[0] = Math.max(
                            maximumSubmerged[0], submergedTicks[0]);
                    h.assertTrue(submergedTicks[0] <= 30,
                            "Any inherited-physics refuge dip lasts no more than thirty consecutive ticks");
                    // The attempt counts as ended when the goal is stopped, nothing is owned and
                    // the attempt deadline reads 0. The first such tick is logged.
                    boolean attemptEnded = !panicGoal(duck).isRunning()
                            && !owned(duck)
                            && duck.duckFamily().panicView().attemptTicksRemaining() == 0;
                    if (attemptEnded && endedAttemptTick[0] < 0) {
                        endedAttemptTick[0] = observedTick;
                    }
                    // Counts consecutive calm ticks: the attempt has ended, the duck is wet with
                    // 300 air and its eyes are out of the water. Any other tick resets the count
                    // to 0.
                    safeRefugeTicks[0] = attemptEnded && wet && duck.getAirSupply() == 300
                            && !duck.isEyeInFluid(FluidTags.WATER)
                            ? safeRefugeTicks[0] + 1 : 0;
                    // Until 20 calm ticks accumulate, the case waits. For example, if the attempt
                    // ends at tick 150 and the duck stays calm, the count reaches 20 at tick 169,
                    // where the final checks run. At tick 280 the case fails instead.
                    if (safeRefugeTicks[0] < 20) {
                        if (observedTick == 280) {
                            audit.finish("burn_to_water_unrecovered baby=" + baby
                                    + " concrete=" + concreteFire);
                            h.assertTrue(false,
                                    "Refuge did not recover to twenty consecutive wet/full-air ticks "
                                            + "after the real attempt ended, within the fixed 280-tick "
                                            + "case bound");
                        }
                        return;
                    }
                    h.assertTrue(sawFire[0],
                            "Real fire status was observed before water extinguished it");
                    // Requiring more than 2.0 blocks of owned movement matches the 2.5-block gap
                    // between the start cell and the pool edge.
                    h.assertTrue(audit.ownedTicks >= 4
                                    && audit.ownedDistance > 2.0D,
                            "Actual PanicGoal-owned navigation moves over two blocks to water");
                    h.assertTrue(!concreteFire || sawEgress[0],
                            "Concrete initial fire is left by actual owned outward movement");
                    h.assertTrue(duck.getAirSupply() == 300,
                            "Open source-water refuge preserves full breathing air");
                    // Accepts water in the duck's own cell or directly below it, which covers a
                    // duck floating at the surface.
                    h.assertTrue(h.getLevel().getFluidState(duck.blockPosition()).is(FluidTags.WATER)
                                    || h.getLevel().getFluidState(duck.blockPosition().below())
                                    .is(FluidTags.WATER),
                            "Refuge is actual water terrain");
                    if (concreteFire) {
                        // Confirms the starting fire was still burning when the duck succeeded, so
                        // the escape did not depend on the fire going out.
                        h.assertTrue(h.getBlockState(originalFire).is(Blocks.FIRE),
                                "Initial concrete fire remains behind; the fixture never removes it "
                                        + "to let the duck out");
                    }
                    LOGGER.info("DUCK_ESCAPE_REFUGE baby={} concrete={} enteredTick={} completedTick={} "
                                    + "attemptEndedTick={} safeConsecutive={} minimumAir={} "
                                    + "maximumSubmerged={} maxSourceDepth={} maxOwnedSourceDepth={} airborneTicks={} "
                                    + "maxRise={}",
                            baby, concreteFire, waterTick[0], observedTick, endedAttemptTick[0],
                            safeRefugeTicks[0], minimumAir[0], maximumSubmerged[0],
                            maximumDepth[0], maximumOwnedDepth[0], airborneTicks[0],
                            maximumRise[0]);
                    audit.finish("burn_to_water baby=" + baby + " concrete="
                            + concreteFire + " tick=" + observedTick);
                    h.succeed();
                } else if (observedTick == 280) {
                    audit.finish("burn_to_water_missing baby=" + baby + " concrete="
                            + concreteFire);
                    h.assertTrue(false,
                            "Real burning escape did not enter and extinguish in reachable source water");
                }
            });
        }
    }

    /**
     * On an all-dry pen, a directional hit starts an owned escape. As soon as the duck has moved,
     * fire is placed on an upcoming route node at least 1.5 blocks away. The route must then be
     * cancelled within ten game ticks, and the duck must take no damage and never overlap the fire
     * cell.
     */
    private static void newFireInvalidates(GameTestHelper h) {
        pen(h, false);
        FriendlyAnimal duck = duck(h, false, 8.5, 12.5);
        Audit audit = new Audit(h, duck);
        Vec3 start = duck.position();
        Path[] original = {null};
        BlockPos[] inserted = {null};
        long[] insertedTick = {-1L};
        boolean[] cancelled = {false};
        h.runAtTickTime(20L, () -> {
            // A fixed seed keeps the escape direction repeatable.
            duck.getRandom().setSeed(0L);
            // Places the damage source eight blocks toward negative x of the duck.
            DamageSource source = new DamageSource(
                    duck.damageSources().magic().typeHolder(),
                    duck.position().add(-8.0D, 0.0D, 0.0D));
            // hurtServer returns true only when the hit is accepted; the 0.25 damage is what the
            // later exact health checks rely on.
            h.assertTrue(duck.hurtServer(h.getLevel(), source, 0.25F),
                    "Real directional panic-causing damage is accepted");
        });
        for (int tick = 21; tick <= 95; tick++) {
            h.runAtTickTime(tick, () -> {
                audit.check();
                if (inserted[0] == null && owned(duck)
                        && duck.position().subtract(start).horizontalDistance() > 0.25D) {
                    Path path = duck.getNavigation().getPath();
                    // Pick the first upcoming node at least 1.5 blocks away from the duck.
                    int next = path.getNextNodeIndex() + 1;
                    while (next < path.getNodeCount()
                            && duck.position().distanceToSqr(
                                    Vec3.atBottomCenterOf(path.getNodePos(next))) < 2.25D) {
                        next++;
                    }
                    // If no later node is far enough away, this tick is skipped and the search
                    // repeats on the next tick.
                    if (next >= path.getNodeCount()) {
                        return;
                    }
                    BlockPos danger = path.getNodePos(next);
                    original[0] = path;
                    inserted[0] = danger.immutable();
                    // Game time, not the scheduler tick, sets the start of the ten-tick window.
                    insertedTick[0] = h.getLevel().getGameTime();
                    flameAbsolute(h, danger);
                    LOGGER.info("DUCK_ESCAPE_NEW_FIRE_INSERT root={} newFire={} nextIndex={} "
                                    + "nodes={}",
                            h.relativeVec(duck.position()), h.relativePos(danger),
                            path.getNextNodeIndex(), path.getNodeCount());
                }
                if (inserted[0] != null) {
                    // Sticky: it turns true once ownership is lost or the navigation holds a
                    // different Path object, since the comparison is by identity.
                    cancelled[0] |= !owned(duck) || duck.getNavigation().getPath() != original[0];
                    // Expects exactly 5.75, so any damage after the 0.25 hit, including contact
                    // with the new fire, fails.
                    h.assertTrue(duck.getHealth() == 5.75F && !duck.isOnFire(),
                            "New fire invalidation prevents actual burn/contact damage");
                    h.assertTrue(!duck.getBoundingBox().intersects(new AABB(inserted[0])),
                            "Real duck never enters the introduced flame cell");
                    // The check window is ten game ticks from the insertion. If both checks hold,
                    // the case succeeds then.
                    if (h.getLevel().getGameTime() >= insertedTick[0] + 10L) {
                        h.assertTrue(cancelled[0],
                                "The original owned route is invalidated after a new live fire hazard");
                        h.assertTrue(audit.ownedTicks > 0 && audit.ownedDistance > 0.25D,
                                "Invalidation follows actual moving PanicGoal proof rather than a direct guard-only probe");
                        audit.finish("new_fire_invalidates");
                        h.succeed();
                    }
                }
            });
        }
        // Fallback at tick 100. It fails if no distant waypoint was ever found or the route was
        // never cancelled.
        h.runAtTickTime(100L, () -> {
                LOGGER.info("DUCK_ESCAPE_FIXTURE_END moved={} owned={} path={} panic={}",
                    duck.position().subtract(start).horizontalDistance(), owned(duck),
                    duck.getNavigation().getPath(), duck.duckFamily().panicView());
                audit.check();
                h.assertTrue(inserted[0] != null,
                    "Actual moving owned escape yielded a distant live waypoint for the new-fire fixture");
                h.assertTrue(cancelled[0],
                        "Actual newly hazardous route was cancelled");
                h.succeed();
            });
    }

    /**
     * Reads the private long field waterRecoveryStarted on the attempt by reflection. A missing or
     * inaccessible field becomes an IllegalStateException.
     */
    private static long recoveryStarted(DuckFamilyPathing.EscapeAttempt attempt) {
        try {
            Field field = DuckFamilyPathing.EscapeAttempt.class
                    .getDeclaredField("waterRecoveryStarted");
            field.setAccessible(true);
            return field.getLong(attempt);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot observe the actual water-recovery timestamp", failure);
        }
    }

    /**
     * Floods the whole interior three blocks deep and hits a floating duckling. During an owned
     * escape toward a water node, it probes the escape guard while the duck is temporarily placed
     * below the surface. A safe volume must pass, a depth past one block must fail, and a hidden
     * block edit under the target must fail. Position and block are restored before the real tick
     * continues. The case only checks guard answers, not movement.
     */
    private static void submergedGuard(GameTestHelper h, boolean collision) {
        pen(h, false);
        for (int x = 1; x <= 23; x++) {
            for (int z = 1; z <= 23; z++) {
                for (int y = 1; y <= 3; y++) {
                    h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        FriendlyAnimal duck = duck(h, true, 8.5, 12.5);
        Audit audit = new Audit(h, duck);
        h.runAtTickTime(30L, () -> {
            h.assertTrue(duck.isInWater(), "Guard fixture first settles naturally in source water");
            DamageSource source = new DamageSource(
                    duck.damageSources().magic().typeHolder(),
                    duck.position().add(-8.0D, 0.0D, 0.0D));
            h.assertTrue(duck.hurtServer(h.getLevel(), source, 0.25F),
                    "Guard fixture receives a real eligible hit");
        });
        for (int tick = 31; tick <= 80; tick++) {
            h.runAtTickTime(tick, () -> {
                audit.check();
                if (!owned(duck)) {
                    return;
                }
                DuckSurfaceNavigation navigation = (DuckSurfaceNavigation) duck.getNavigation();
                PanicGoal owner = panicGoal(duck);
                Path route = navigation.getPath();
                // Wait until the first committed node has been crossed.
                if (route.getNextNodeIndex() == 0) {
                    return;
                }
                BlockPos next = route.getNextNodePos();
                // The probe needs a water target, since the surface height is computed from the
                // next node's fluid.
                if (!h.getLevel().getFluidState(next).is(FluidTags.WATER)) {
                    return;
                }
                var event = duck.duckFamily().panicIntent();
                // The returned attempt must be reported active for the same owner before any probe
                // is trusted.
                DuckFamilyPathing.EscapeAttempt attempt =
                        navigation.captureEscapeOrigin(owner, event);
                h.assertTrue(navigation.escapeAttemptActive(owner, attempt),
                        "Guard probes use the real active owned attempt");
                // A separate DuckFamilyPathing built for this duck answers the guard queries from
                // its current state.
                DuckFamilyPathing finder = new DuckFamilyPathing(duck);
                Vec3 original = duck.position();
                Vec3 velocity = duck.getDeltaMovement();
                double surface = next.getY() + h.getLevel().getFluidState(next)
                        .getHeight(h.getLevel(), next);
                if (duck.getEyeY() < surface || duck.isEyeInFluid(FluidTags.WATER)) {
                    // Probe only while the duck's eyes are above the measured surface.
                    return;
                }
                // Feet 0.95 below the surface stay just inside the one-block depth cap that the
                // 1.001 probe checks from the other side. With surface S, feet at S-0.95 pass and
                // feet at S-1.001 fail.
                Vec3 hypothetical = new Vec3(original.x, surface - 0.95D, original.z);
                // The collision case edits the cell just below the target node; the magma case
                // edits the cell two below it.
                BlockPos edit = collision ? next.below() : next.below(2);
                BlockState originalBlock = h.getLevel().getBlockState(edit);
                boolean edited = false;
                boolean examined = false;
                try {
                    duck.setPos(hypothetical);
                    // If the lowered body would already overlap the cell to edit, the edit would
                    // land inside the duck, so this tick is abandoned. The finally block still
                    // restores the position.
                    if (duck.getBoundingBox().intersects(new AABB(edit))) {
                        return;
                    }
                    h.assertTrue(finder.targetIsSafe(next),
                            "Guard-only surface endpoint remains strictly safe");
                    h.assertTrue(finder.nextEscapeStepIsSafe(route, attempt),
                            "Guard positive control permits the complete safe second-layer body volume");
                    // The first query after lowering must stamp the attempt's recovery start with
                    // the current active tick. The five repeats on the same tick must leave both
                    // the stamp and the active tick unchanged.
                    long started = recoveryStarted(attempt);
                    long active = duck.duckFamily().activeTicks();
                    h.assertTrue(started == active,
                            "First fallback query records the actual existing attempt's current active tick");
                    for (int repeat = 0; repeat < 5; repeat++) {
                        h.assertTrue(finder.nextEscapeStepIsSafe(route, attempt),
                                "Repeated same-tick guard positive remains safe");
                        h.assertTrue(recoveryStarted(attempt) == started
                                        && duck.duckFamily().activeTicks() == active,
                                "Repeated same-active-tick queries cannot refresh or extend the recovery timestamp");
                    }
                    duck.setPos(new Vec3(original.x, surface - 1.001D, original.z));
                    h.assertFalse(finder.nextEscapeStepIsSafe(route, attempt),
                            "Guard rejects feet below the exact one-block surface-depth cap");
                    duck.setPos(hypothetical);
                    // Flag 0 sets the block without neighbour updates or client sync. The
                    // surrounding water does not react to the edit, and restoring it leaves no
                    // trace.
                    h.getLevel().setBlock(
                            edit,
                            (collision ? Blocks.SMOOTH_SANDSTONE : Blocks.MAGMA_BLOCK)
                                    .defaultBlockState(),
                            0);
                    edited = true;
                    h.assertTrue(navigation.escapeAttemptActive(owner, attempt),
                            "Submerged predicate negative retains its original live attempt");
                    // The strict surface check alone still passes after the edit. The body volume
                    // check below must be what catches the hidden block.
                    h.assertTrue(finder.targetIsSafe(next),
                            "Guard-only strict surface still passes after the hidden submerged edit");
                    h.assertFalse(finder.nextEscapeStepIsSafe(route, attempt),
                            "Guard rejects actual hidden submerged "
                                    + (collision ? "collision/continuity" : "magma hazard") + " volume");
                    examined = true;
                } finally {
                    // Runs even when an assertion fails or the early return is taken, so the duck
                    // and terrain never stay in the probe state.
                    if (edited) {
                        h.getLevel().setBlock(edit, originalBlock, 0);
                    }
                    duck.setPos(original);
                }
                if (!examined) {
                    return;
                }
                // The velocity captured before the probe must still match, showing that the probes
                // moved only the position.
                h.assertTrue(duck.position().equals(original)
                                && duck.getDeltaMovement().equals(velocity),
                        "Guard probe restores exact entity coordinates without ever modifying velocity");
                h.assertTrue(h.getLevel().getBlockState(edit).equals(originalBlock),
                        "Guard probe restores controlled terrain before a real tick");
                h.assertTrue(duck.getEyeY() >= surface && !duck.isEyeInFluid(FluidTags.WATER),
                        "Restored real pre-probe position genuinely has breathing eyes above the measured surface");
                // Back in real breathing geometry, one more safe query must reset the recovery
                // stamp to -1.
                h.assertTrue(finder.nextEscapeStepIsSafe(route, attempt)
                                && recoveryStarted(attempt) == -1L,
                        "Only restoration of strict real breathing geometry resets the same attempt's recovery timer");
                audit.finish("GUARD_ONLY submerged=" + (collision ? "collision" : "magma"));
                LOGGER.info("DUCK_ESCAPE_GUARD_ONLY actualRoot={} queriedRoot={} edited={} "
                                + "movementClaim=false recoveryClaim=false",
                        h.relativeVec(original), h.relativeVec(hypothetical), h.relativePos(edit));
                h.succeed();
            });
        }
        // Fails the case if no owned water route allowed a probe with a disjoint edit cell by tick
        // 90.
        h.runAtTickTime(90L, () -> {
            audit.finish("GUARD_ONLY not_triggered collision=" + collision);
            h.assertTrue(false,
                    "Guard fixture did not obtain a real owned source-water path/attempt with a "
                            + "disjoint edit volume");
        });
    }

    /**
     * Floods the interior and hits a duckling. When the duck is submerged on an owned route toward
     * a source-water node, the volume below that node is changed with live updates. kind 0 puts
     * magma two below, kind 1 puts flowing water directly below, and any other value puts
     * sandstone directly below. The original route must then be cancelled within two game ticks,
     * with no extra damage.
     */
    private static void submergedVolumeInvalidates(GameTestHelper h, int kind) {
        pen(h, false);
        for (int x = 1; x <= 23; x++) {
            for (int z = 1; z <= 23; z++) {
                for (int y = 1; y <= 3; y++) {
                    h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        FriendlyAnimal duck = duck(h, true, 8.5, 12.5);
        Audit audit = new Audit(h, duck);
        Path[] original = {null};
        BlockPos[] injected = {null};
        long[] changedAt = {-1L};
        Vec3[] hit = {null};
        boolean[] cancelled = {false};
        int[] preChangeOwned = {0};
        h.runAtTickTime(30L, () -> {
            h.assertTrue(duck.isInWater() && duck.getAirSupply() == 300,
                    "Duckling settles naturally in the actual deep source pool");
            // Remembers where the hit landed; the change is injected only after the duck has moved
            // more than 0.02 blocks from here.
            hit[0] = duck.position();
            DamageSource source = new DamageSource(
                    duck.damageSources().magic().typeHolder(),
                    duck.position().add(-8.0D, 0.0D, 0.0D));
            h.assertTrue(duck.hurtServer(h.getLevel(), source, 0.25F),
                    "Real accepted directional hit starts the submerged-volume control");
        });
        for (int tick = 31; tick <= 140; tick++) {
            h.runAtTickTime(tick, () -> {
                audit.check();

                // Once the duck follows an owned route through source water, change the volume
                // below its next node.
                if (injected[0] == null && owned(duck)) {
                    // Counts every owned tick before the change, including the tick that performs
                    // it. The final check needs at least two.
                    preChangeOwned[0]++;
                    Path route = duck.getNavigation().getPath();
                    BlockPos next = route.getNextNodePos();
                    if (!h.getLevel().getFluidState(next).is(FluidTags.WATER)
                            || !h.getLevel().getFluidState(next).isSource()) {
                        return;
                    }
                    double surface = next.getY() + h.getLevel().getFluidState(next)
                            .getHeight(h.getLevel(), next);
                    // The feet must be at least 0.29 (0.14 plus 0.15) below the surface but no
                    // more than 1.0 below it. With surface S, that is feet in [S-1.0, S-0.29).
                    // Other ticks are skipped.
                    if (duck.getY() >= surface - 0.14D - 0.15D
                            || duck.getY() < surface - 1.0D
                            || duck.position().subtract(hit[0]).horizontalDistance() <= 0.02D) {
                        return;
                    }
                    BlockPos edit = kind == 0 ? next.below(2) : next.below();
                    // Skips ticks where the duck's box already overlaps the edit cell, so the
                    // change never lands inside the body.
                    if (duck.getBoundingBox().intersects(new AABB(edit))) {
                        return;
                    }
                    DuckFamilyPathing finder = new DuckFamilyPathing(duck);
                    h.assertTrue(finder.targetIsSafe(next),
                            "Guard-only fixture precondition: unmodified surface endpoint is strict-safe");
                    original[0] = route;
                    injected[0] = edit.immutable();
                    changedAt[0] = h.getLevel().getGameTime();
                    absoluteEditProof(h, edit, "submerged_volume_" + kind);
                    // LEVEL 1 turns the water block into non-source flowing water; the kind 1
                    // check confirms this after placement.
                    BlockState replacement = kind == 0
                            ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : kind == 1
                            ? Blocks.WATER.defaultBlockState()
                            .setValue(LiquidBlock.LEVEL, 1)
                            : Blocks.SMOOTH_SANDSTONE.defaultBlockState();
                    // Unlike the guard-only case, this edit uses block updates, so it is a live
                    // world change that the real navigation must react to.
                    h.getLevel().setBlockAndUpdate(edit, replacement);
                    h.assertTrue(h.getLevel().getBlockState(edit).equals(replacement),
                            "Dynamic submerged edit is verified at the exact absolute live volume cell");
                    // The surface endpoint still passing isolates the cause: only the submerged
                    // volume changed.
                    h.assertTrue(finder.targetIsSafe(next),
                            "Guard-only fixture precondition: strict surface endpoint still passes; only submerged live volume is unsafe");
                    if (kind == 1) {
                        h.assertTrue(h.getLevel().getFluidState(edit).is(FluidTags.WATER)
                                        && !h.getLevel().getFluidState(edit).isSource(),
                                "Introduced submerged cell is actual non-source flowing water");
                    }
                    LOGGER.info("DUCK_ESCAPE_SUBMERGED_INSERT kind={} root={} target={} edited={} "
                                    + "depth={} ownedTicks={} nextIndex={} nodes={}",
                            kind, h.relativeVec(duck.position()), h.relativePos(next),
                            h.relativePos(edit), surface - duck.getY(), preChangeOwned[0],
                            route.getNextNodeIndex(), route.getNodeCount());
                }
                if (injected[0] != null) {
                    // Sticky, as in the new-fire case: lost ownership or a different Path object
                    // both count as cancellation.
                    cancelled[0] |= !owned(duck) || duck.getNavigation().getPath() != original[0];
                    h.assertTrue(duck.isAlive() && duck.getHealth() == 5.75F,
                            "Underwater-volume guard adds no damage beyond the actual accepted hit");
                    // Game ticks counted from the change, not scheduler ticks.
                    if (h.getLevel().getGameTime() >= changedAt[0] + 2L) {
                        h.assertTrue(cancelled[0],
                                "Actual unsafe submerged volume invalidates the original owned route within two ticks");
                    }
                    // After ten game ticks, the case confirms there was real owned movement before
                    // the change and then succeeds.
                    if (h.getLevel().getGameTime() >= changedAt[0] + 10L) {
                        h.assertTrue(preChangeOwned[0] >= 2 && audit.ownedDistance > 0.02D,
                                "Submerged guard evidence follows real owned movement and naturally inherited water physics");
                        audit.finish("submerged_volume kind=" + kind);
                        h.succeed();
                    }
                }
            });
        }
        // Fallback at tick 150. It fails if the submerged window was never reached or the route
        // never reacted.
        h.runAtTickTime(150L, () -> {
            audit.finish("submerged_volume_not_triggered kind=" + kind);
            h.assertTrue(injected[0] != null,
                    "Required natural owned water-corridor observation never occurred; submerged-flow coverage is unproven");
            h.assertTrue(cancelled[0], "Actual unsafe submerged route was invalidated");
            h.succeed();
        });
    }

    /**
     * Fences all four sides of the duck's cell on a dry pen and lands one positionless magic hit
     * at tick 30. The attempt can then never move the duck or own a route. It must spend exactly
     * eight searches and eight candidates by tick 130. Once more than 205 active ticks have passed
     * since the hit, the attempt must be over and no new search may start.
     */
    private static void dryBlockedSingleHit(GameTestHelper h) {
        pen(h, false);
        BlockPos origin = new BlockPos(12, 4, 12);
        for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH,
                Direction.WEST, Direction.EAST}) {
            // The fences take the four cardinal neighbours of (12,4,12) at floor-top height,
            // boxing the duck in on every side.
            h.setBlock(origin.relative(direction), Blocks.OAK_FENCE);
        }
        FriendlyAnimal duck = duck(h, false, 12.5, 12.5);
        Audit audit = new Audit(h, duck);
        Vec3 start = duck.position();
        long[] sequence = {-1L};
        long[] activeAtHit = {-1L};
        int[] exhaustedRequests = {-1};
        h.runAtTickTime(30L, () -> {
            h.assertTrue(duck.onGround() && !duck.isOnFire() && !duck.isInWater(),
                    "Single-hit bound starts on naturally settled dry supported terrain");
            // Records the active tick at the hit, the reference for the 205- and 220-tick
            // thresholds.
            activeAtHit[0] = duck.duckFamily().activeTicks();
            h.assertTrue(duck.hurtServer(h.getLevel(), duck.damageSources().magic(), 0.25F),
                    "Exactly one actual magic hit establishes the blocked attempt");
        });
        for (int tick = 31; tick <= 260; tick++) {
            int observedTick = tick;
            h.runAtTickTime(tick, () -> {
                audit.check();
                var panic = duck.duckFamily().panicView();
                if (panic.episodeTicksRemaining() > 0) {
                    // Latches the sequence of the first active episode; every later active tick
                    // must carry the same sequence and origin.
                    if (sequence[0] < 0L) {
                        sequence[0] = panic.sequence();
                    }
                    h.assertValueEqual(duck.getUUID(), panic.origin(),
                            "Single actual hit keeps its original initiator");
                    h.assertTrue(panic.sequence() == sequence[0],
                            "No new event is fabricated while physically blocked");
                }
                h.assertTrue(duck.isAlive() && duck.getHealth() == 5.75F && !duck.isOnFire(),
                        "Blocked dry control has no later damage or fire that could legitimately mint another episode");
                // Containment means less than 0.2 blocks of horizontal drift from the spawn point.
                h.assertTrue(duck.position().subtract(start).horizontalDistance() < 0.2D,
                        "Physical fence containment is preserved without forced motion");
                h.assertFalse(owned(duck),
                        "Blocked real attempt cannot install an unchecked route");
                // At tick 130, a hundred ticks after the hit, the search count is frozen into
                // exhaustedRequests. Later ticks must match it exactly.
                if (observedTick == 130) {
                    exhaustedRequests[0] = audit.requests;
                    h.assertTrue(audit.maximumCandidates == 8 && audit.requests == 8,
                            "Eight real reachable-target proposals exhaust exactly the bounded failed-route budget");
                }
                // Past 205 active ticks the attempt deadline must be 0 and the goal stopped. This
                // leaves a few ticks of margin beyond the two-hundred-tick bound.
                if (duck.duckFamily().activeTicks() - activeAtHit[0] > 205L) {
                    h.assertValueEqual(0, panic.attemptTicksRemaining(),
                            "The original attempt cannot outlive its two-hundred-active-tick bound");
                    h.assertFalse(panicGoal(duck).isRunning(),
                            "Expired/exhausted real hit never restarts a later panic attempt");
                    h.assertValueEqual(exhaustedRequests[0], audit.requests,
                            "No later searches restart the exhausted single-event budget");
                }
            });
        }
        h.runAtTickTime(270L, () -> {
            audit.finish("dry_blocked_single_hit_bound");
            // A sequence above 0 shows an episode was seen; more than 220 active ticks shows the
            // audit ran well past the attempt bound.
            h.assertTrue(sequence[0] > 0L && duck.duckFamily().activeTicks() - activeAtHit[0] > 220L,
                    "Audit spans more than two hundred twenty actual active ticks after the single accepted hit");
            h.assertTrue(exhaustedRequests[0] == 8 && audit.requests == 8 && audit.ownedTicks == 0,
                    "Single blocked hit consumes eight bounded searches and never acquires or resurrects unsafe ownership");
            h.succeed();
        });
    }

    /**
     * Puts fire in the duck's own cell at tick 20. In the lava variant, the floor block under the
     * west neighbour cell becomes lava; otherwise fences box the duck in. For 35 ticks the duck
     * must burn and start an episode, yet never own a route or move more than 0.2 blocks. The lava
     * variant also requires that no search ran at all.
     */
    private static void trappedOrigin(GameTestHelper h, boolean lava) {
        pen(h, false);
        BlockPos origin = new BlockPos(12, 4, 12);
        if (lava) {
            // Relative (11,3,12) is the floor layer one block west of and one block below the
            // duck's cell.
            h.setBlock(new BlockPos(11, 3, 12), Blocks.LAVA);
        } else {
            for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH,
                    Direction.WEST, Direction.EAST}) {
                h.setBlock(origin.relative(direction), Blocks.OAK_FENCE);
            }
        }
        FriendlyAnimal duck = duck(h, false, 12.5, 12.5);
        Audit audit = new Audit(h, duck);
        Vec3 start = duck.position();
        boolean[] sawEpisode = {false};
        boolean[] sawBurning = {false};
        // flame also replaces the floor under the duck's cell with netherrack, so the fire has its
        // support.
        h.runAtTickTime(20L, () -> flame(h, origin));
        for (int tick = 21; tick <= 55; tick++) {
            h.runAtTickTime(tick, () -> {
                audit.check();
                sawBurning[0] |= duck.isOnFire();
                // Both flags are sticky; the final check needs real burning and an active episode
                // on at least one tick each.
                sawEpisode[0] |= duck.duckFamily().panicView().episodeTicksRemaining() > 0;
                h.assertFalse(owned(duck),
                        "Unsafe origin cannot acquire an unchecked escape path");
                h.assertTrue(duck.position().subtract(start).horizontalDistance() < 0.2D,
                        "Fully unsafe origin cannot produce a teleport or collision-bypassing escape");
                h.assertTrue(duck.isAlive(),
                        "Negative terrain observation remains bounded before lethal exposure");
            });
        }
        // Tick 56 is one tick after the last per-tick check, well inside the 90-tick budget.
        h.runAtTickTime(56L, () -> {
            audit.finish(lava ? "lava_origin_rejected" : "blocked_fire_origin");
            h.assertTrue(sawBurning[0] && sawEpisode[0],
                    "Negative case observed real burning and a real eligible episode");
            h.assertValueEqual(0, audit.ownedTicks,
                    "No actual PanicGoal-owned unsafe route was installed");
            if (lava) {
                // In the lava variant, zero searches means the episode never even tried a route
                // from this origin.
                h.assertValueEqual(0, audit.requests,
                        "Concrete fire cannot waive an adjacent source-lava capture rejection");
            }
            h.succeed();
        });
    }
}
