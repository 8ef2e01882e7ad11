/*
 * Registers and implements ten NeoForge game tests that drive the duck activity goal through real
 * AI ticks inside a sandstone pen or a two-block water pool. Each case builds its fixture, spawns
 * ducks through the registered entity type, removes their stroll goal, and reflectively rewinds
 * the activity cooldown so the scheduler may pick a gesture soon. The shared `whenRunning`
 * sequence waits for a gesture to start and then hands control to the case body. Most bodies then
 * interrupt the gesture (damage, food, NoAI, growth, terrain change, family duties, save/load) and
 * assert on scheduled later ticks that controls are released and the visual fade clears.
 */
package net.jallaro.friendlyanimals.entity;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static helpers and the registration entry point; the private constructor below keeps
 * it from being instantiated.
 */
public final class DuckActivityGameTests {
    /**
     * Deferred register for test functions under the mod namespace; it must be attached to the mod
     * bus before `RegisterGameTestsEvent` fires, because the listener reads ids and keys from its
     * holders.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

    /**
     * One test case: its registry path, the body run by the framework, and the tick limit after
     * which the framework fails it.
     */
    private record Case(String name, Consumer<GameTestHelper> body, int maxTicks) {}

    /**
     * List order matters: `register` pairs each case with the holder at the same index, so entries
     * must stay aligned with the `registered` list built from this one.
     */
    private static final List<Case> CASES = List.of(
            new Case("duck_activity_adult_scheduler_lifecycle", t -> landLifecycle(t, false), 220),
            new Case("duck_activity_baby_scheduler_lifecycle", t -> landLifecycle(t, true), 220),
            new Case("duck_activity_both_age_water_surface", DuckActivityGameTests::waterBothAges, 220),
            new Case("duck_activity_accepted_damage_interrupt", DuckActivityGameTests::damage, 180),
            new Case("duck_activity_water_food_interrupt", DuckActivityGameTests::waterFood, 260),
            new Case("duck_activity_noai_growth_interrupt", DuckActivityGameTests::noAiAndGrowth, 260),
            new Case("duck_activity_shore_context_dwell", DuckActivityGameTests::shoreContext, 300),
            new Case("duck_activity_ready_follow_preempts", DuckActivityGameTests::followPreempts, 260),
            new Case("duck_activity_ready_wait_preempts", DuckActivityGameTests::waitPreempts, 240),
            new Case("duck_activity_transient_save_restore", DuckActivityGameTests::saveRestore, 200));

    private DuckActivityGameTests() {}

    /**
     * Builds ids in the mod namespace; used both for environment ids (case name plus
     * `_environment`) and the shared pen structure id.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * Adds nothing unless the JVM property `friendlyanimals.gametests` is true and
     * `friendlyanimals.duckFamilyUnloadOnly` is not; with both set, none of these ten cases exist.
     */
    public static void register(IEventBus modBus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests")
                || Boolean.getBoolean("friendlyanimals.duckFamilyUnloadOnly")) {
            return;
        }
        // Holders are collected in CASES order so the event listener below can look up the
        // function for case i by index.
        List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered = new ArrayList<>();
        for (Case case_ : CASES) {
            // The supplier returns the case's existing lambda, so every registry entry is the same
            // Consumer object stored in the Case record.
            registered.add(FUNCTIONS.register(case_.name(), () -> case_.body()));
        }
        // Attaches the deferred register to the mod bus; the holders above resolve only after this
        // registration runs.
        FUNCTIONS.register(modBus);
        // Runs once when game tests are collected and registers one environment plus one test per
        // case.
        modBus.addListener(RegisterGameTestsEvent.class, event -> {
            for (int i = 0; i < CASES.size(); i++) {
                Case case_ = CASES.get(i);
                DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function = registered.get(i);
                // Each case gets its own empty `AllOf` environment, which applies no setup or
                // teardown to the world.
                Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                        id(case_.name() + "_environment"),
                        new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
                // The test id reuses the function id; the TestData arguments are the environment,
                // the shared pen structure, the case tick limit, zero setup ticks and a required
                // flag of true.
                event.registerTest(function.getId(), new FunctionGameTestInstance(
                        function.getKey(),
                        new TestData<>(environment, id("duck_family_test_pen"), case_.maxTicks(), 0, true)));
            }
        });
    }

    /**
     * Builds the dry fixture in a 25×25 footprint: solid sandstone at relative y 0–3, then air at
     * y 4–7 ringed by one-block sandstone walls on the x and z edges 0 and 24. Ducks placed at y 4
     * stand on the floor's top block.
     */
    private static void pen(GameTestHelper helper) {
        for (int x = 0; x < 25; x++) {
            for (int z = 0; z < 25; z++) {
                for (int y = 0; y <= 3; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
                }
                for (int y = 4; y <= 7; y++) {
                    // Only edge columns (x or z equal to 0 or 24) get wall blocks; every interior
                    // column is cleared to air so no earlier block can remain.
                    helper.setBlock(new BlockPos(x, y, z), x == 0 || x == 24 || z == 0 || z == 24
                            ? Blocks.SMOOTH_SANDSTONE : Blocks.AIR);
                }
            }
        }
    }

    /**
     * Builds the pen, replaces the interior 23×23 at y 3 and 4 with water, and returns the
     * absolute y of the water surface. The outer ring stays sandstone at both levels, so the pool
     * is enclosed two blocks deep.
     */
    private static double pool(GameTestHelper helper) {
        pen(helper);
        for (int x = 1; x < 24; x++) {
            for (int z = 1; z < 24; z++) {
                for (int y = 3; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        // Probes the centre column at the upper water layer, the block whose top is the surface.
        BlockPos surface = helper.absolutePos(new BlockPos(12, 4, 12));
        FluidState fluid = helper.getLevel().getFluidState(surface);
        // Confirms the placed block is a water source rather than flowing water, so fluid height
        // and buoyancy follow source behaviour.
        helper.assertTrue(fluid.is(FluidTags.WATER) && fluid.isSource(), "Fixture is actual open source water");
        // Surface height is the block's absolute y plus the fluid height at that spot; a duck's
        // immersion is later measured as this value minus its y.
        return surface.getY() + fluid.getHeight(helper.getLevel(), surface);
    }

    /**
     * Spawns a duck through the registered entity type at a pen-relative position and prepares it
     * for the tests. The test fails at once if construction yields null. Its stroll goal is
     * removed and `restCooldown` is set to 2_000 through reflection.
     */
    private static FriendlyAnimal duck(GameTestHelper helper, boolean baby, Vec3 relative) {
        FriendlyAnimal duck = AnimalSpecies.DUCK.entityType()
                .create(helper.getLevel(), EntitySpawnReason.COMMAND);
        helper.assertTrue(duck != null, "Duck constructs through registered entity type");
        // A negative age of -24_000 makes the duck a baby; zero makes it an adult.
        duck.setAge(baby ? -24_000 : 0);
        duck.setPos(helper.absoluteVec(relative));
        helper.getLevel().addFreshEntity(duck);
        // Stroll removal happens after `addFreshEntity` because the goal list inspected there
        // belongs to the already-created entity.
        isolateStroll(duck);
        setInt(duck, FriendlyAnimal.class, "restCooldown", 2_000);
        return duck;
    }

    /**
     * Places a duck below the surface by an age-specific offset, so starting immersion is 0.28 for
     * an adult and 0.14 for a baby. With a surface of 68.9 and origin y of 60, an adult gets
     * relative y 68.9 − 60 − 0.28 = 8.62, absolute 68.62. Both values lie inside the admission
     * bands asserted in `assertDabbleImmersionPolicy`.
     */
    private static FriendlyAnimal waterDuck(GameTestHelper helper, boolean baby, double x, double surface) {
        double originY = helper.absoluteVec(Vec3.ZERO).y;
        return duck(helper, baby, new Vec3(x, surface - originY - (baby ? .14 : .28), 12.5));
    }

    /**
     * Creates a baby through the parent's own breeding factory rather than the entity type, so any
     * family links that factory sets up are present. It then gets the same placement, stroll
     * removal and `restCooldown` value as `duck`.
     */
    private static FriendlyAnimal child(GameTestHelper helper, FriendlyAnimal parent, Vec3 relative) {
        FriendlyAnimal child = parent.getBreedOffspring(helper.getLevel(), parent);
        helper.assertTrue(child != null, "Real breeding factory supplies a child with caregiver intent");
        child.setBaby(true);
        child.setPos(helper.absoluteVec(relative));
        helper.getLevel().addFreshEntity(child);
        isolateStroll(child);
        setInt(child, FriendlyAnimal.class, "restCooldown", 2_000);
        return child;
    }

    /**
     * Removes every goal whose runtime class is the nested `Stroll` class of `DuckFamilyGoals`,
     * matched by binary name because that class is not referenced directly. Removal happens before
     * the count check, so on zero or several matches the goals are already gone when the exception
     * is thrown.
     */
    private static void isolateStroll(FriendlyAnimal duck) {
        List<Goal> strolls = duck.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(goal -> goal.getClass().getName().equals(DuckFamilyGoals.class.getName() + "$Stroll"))
                .toList();
        for (Goal stroll : strolls) {
            duck.goalSelector.removeGoal(stroll);
        }
        if (strolls.size() != 1) {
            throw new IllegalStateException("Expected exactly the installed duck random-stroll wrapper");
        }
    }

    /**
     * Returns the first installed `DuckActivityGoal`; `orElseThrow` fails the calling test with
     * `NoSuchElementException` if none is installed.
     */
    private static DuckActivityGoal activityGoal(FriendlyAnimal duck) {
        return duck.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(DuckActivityGoal.class::isInstance)
                .map(DuckActivityGoal.class::cast)
                .findFirst()
                .orElseThrow();
    }

    /**
     * Returns the selector's wrapper around the activity goal; tests read `isRunning()` and the
     * priority from it, which live on the wrapper and not on the goal.
     */
    private static WrappedGoal activityWrapper(FriendlyAnimal duck) {
        return duck.goalSelector.getAvailableGoals().stream()
                .filter(goal -> goal.getGoal() instanceof DuckActivityGoal)
                .findFirst()
                .orElseThrow();
    }

    /**
     * Looks up a nested `DuckFamilyGoals` goal by simple name, such as "Follow" or "Wait", using
     * the binary name form `Outer$Inner`.
     */
    private static Goal familyGoal(FriendlyAnimal duck, String simpleName) {
        return duck.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(goal -> goal.getClass().getName().equals(DuckFamilyGoals.class.getName() + "$" + simpleName))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Opens a private declared field (not an inherited one) for reflection; a missing field
     * becomes an `IllegalStateException` naming it.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Missing test scheduling seam " + name, e);
        }
    }

    /**
     * Writes an int field declared on `owner` into `target`; `target` may be a subclass instance
     * of `owner`, as for `restCooldown` on ducks.
     */
    private static void setInt(Object target, Class<?> owner, String name, int value) {
        try {
            field(owner, name).setInt(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the current game time into the activity goal's private `nextAttempt`, so the
     * scheduled attempt time is now rather than later. Cases call it after spawning or after an
     * interruption; the case bodies then rely on other conditions before a gesture starts
     * (landLifecycle asserts none has started by tick 19).
     */
    private static void accelerate(FriendlyAnimal duck) {
        try {
            field(DuckActivityGoal.class, "nextAttempt").setLong(activityGoal(duck), duck.level().getGameTime());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the activity goal's `nextAttempt` so tests can compare cooldowns before and after
     * completion, cancellation or reload.
     */
    private static long nextAttempt(FriendlyAnimal duck) {
        try {
            return field(DuckActivityGoal.class, "nextAttempt").getLong(activityGoal(duck));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A gesture counts as running only when the duck's activity state reports running at the
     * current game time, which is separate from the goal wrapper's running flag.
     */
    private static boolean running(FriendlyAnimal duck) {
        return duck.getDuckActivityState().running(duck.level().getGameTime());
    }

    /**
     * Schedules a sequence that polls each tick until the duck's activity is running and then runs
     * `then` once. `thenWaitUntil` retries while its assertions throw, so the failing `running`
     * check is the wait condition. The case's tick limit bounds how long it can wait.
     */
    private static void whenRunning(GameTestHelper helper, FriendlyAnimal duck, Runnable then) {
        // The earliest acceptable tick is one after scheduling, so a state already set when the
        // sequence is created cannot satisfy the wait the same tick.
        long earliest = helper.getTick() + 1L;
        helper.startSequence().thenWaitUntil(() -> {
            // Once the test has already succeeded or failed, the poll returns without asserting,
            // so no further assertion runs after the outcome is settled.
            if (helper.testInfo.isDone()) {
                return;
            }
            helper.assertTrue(helper.getTick() >= earliest,
                    "Readiness polling retains its minimum one-tick delay");
            helper.assertTrue(running(duck), "Real activity must become running through GoalSelector");
        }).thenExecute(() -> {
            if (helper.testInfo.isDone()) {
                return;
            }
            // Confirms the running state came from the goal selector actually running the wrapper,
            // not only from the activity state.
            helper.assertTrue(activityWrapper(duck).isRunning(), "Real activity wrapper owns the running goal");
            helper.assertFalse(duck.isNoAi() || duck.isNoGravity(),
                    "Real AI and gravity remain enabled");
            then.run();
        });
    }

    /**
     * Shared check for an interruption: the state must stop reporting running and the wrapper must
     * stop the same tick, while the state stays present with a cancel time of zero or more (the
     * visual fade). `path` only labels the assertion messages.
     */
    private static void cancelled(GameTestHelper helper, FriendlyAnimal duck, String path) {
        helper.assertFalse(running(duck), path + " releases physical activity immediately");
        helper.assertFalse(activityWrapper(duck).isRunning(), path + " releases MOVE/LOOK wrapper immediately");
        // A negative `cancelled()` value is read throughout as "not cancelled"; zero or more is
        // the tick the cancellation was recorded.
        helper.assertTrue(duck.getDuckActivityState().present() && duck.getDuckActivityState().cancelled() >= 0L,
                path + " retains only bounded visual fade");
    }

    /**
     * Asserts the family link in both directions: the child names the parent as caregiver and the
     * parent lists the child's UUID among its dependents.
     */
    private static void linked(GameTestHelper helper, FriendlyAnimal parent, FriendlyAnimal child) {
        helper.assertValueEqual(parent.getUUID(), child.duckFamily().view().caregiverUuid(),
                "Caregiver identity remains real");
        helper.assertTrue(parent.duckFamily().view().dependents().stream()
                .anyMatch(d -> d.uuid().equals(child.getUUID())), "Parent retains mutually acknowledged dependent");
    }

    /**
     * Asserts per-duck family budgets stay within 128 snapshot visits and at most one path search
     * in the current tick while an activity is running or has just been interrupted.
     */
    private static void assertBudget(GameTestHelper helper, FriendlyAnimal duck) {
        DuckFamilyState.View view = duck.duckFamily().view();
        helper.assertTrue(view.snapshotVisits() <= 128 && view.pathSearchesThisTick() <= 1,
                "Activity never expands family snapshot/path budget");
    }

    /**
     * Dry-ground life cycle of one gesture for an adult or a baby. It checks activity choice,
     * eligibility, priority 7 and flags at start, then that the cooldown lies 600 to 1200 ticks
     * after the start. It asserts every tick that the duck stays still, idle and within budget,
     * and after the clip that the state is gone and the cooldown unchanged. It ends with the
     * living-clearance checks.
     */
    private static void landLifecycle(GameTestHelper helper, boolean baby) {
        pen(helper);
        FriendlyAnimal duck = duck(helper, baby, new Vec3(12.5, 4, 12.5));
        accelerate(duck);
        // The assertion at absolute test tick 19 requires that even with the cooldown rewound, no
        // gesture has started yet.
        helper.runAtTickTime(19L, () -> helper.assertFalse(running(duck),
                "Nineteen elapsed ticks cannot satisfy settled-phase plus quiet dwell"));
        whenRunning(helper, duck, () -> {
            DuckActivityState state = duck.getDuckActivityState();
            helper.assertTrue(state.activity() == DuckActivity.WING_STRETCH || state.activity() == DuckActivity.PREEN,
                    "Dry scheduler chooses an authorized dry activity");
            helper.assertTrue(duck.onGround() && !duck.isInWater(), "Actual dry support is present");
            helper.assertTrue(duck.getDeltaMovement().y <= 0.0D
                            && activityGoal(duck).eligible(state.activity()),
                    "Supported standing gravity is compatible with real activity admission");
            helper.assertTrue(activityGoal(duck).eligible(DuckActivity.WING_STRETCH)
                            && activityGoal(duck).eligible(DuckActivity.PREEN),
                    "Both authorized dry activities share the safe standing context");
            helper.assertFalse(activityGoal(duck).eligible(DuckActivity.DABBLE),
                    "Dabble rejects dry ground");
            helper.assertValueEqual(7, activityWrapper(duck).getPriority(),
                    "Activity priority is explicitly below family duties");
            helper.assertFalse(activityGoal(duck).getFlags().contains(Goal.Flag.JUMP),
                    "Activity never reserves flotation JUMP");

            Vec3 origin = duck.position();
            long attempt = nextAttempt(duck);
            // With a start at game tick 1000, a `nextAttempt` anywhere from 1600 to 2200 passes.
            helper.assertTrue(attempt - state.started() >= 600L
                            && attempt - state.started() <= 1200L,
                    "Natural start installs bounded cooldown");
            // Per-tick checks cover delays 1 to duration + 4, and the final check runs at duration
            // + 5. For a 40-tick clip that is 44 scheduled checks and then the end check on the
            // 45th tick.
            int duration = state.activity().durationTicks();
            for (int delay = 1; delay <= duration + 4; delay++) {
                helper.runAfterDelay(delay, () -> {
                    // Horizontal drift is compared as a squared distance, so 0.0001 allows at most
                    // 0.01 blocks of horizontal movement from the start position.
                    helper.assertTrue(duck.position().subtract(origin).horizontalDistanceSqr() < .0001D,
                            "Stationary gesture does not invent horizontal travel");
                    helper.assertValueEqual(AnimalPhase.IDLE, duck.getPhase(),
                            "Gesture leaves global phase unchanged");
                    helper.assertFalse(duck.isNoAi() || duck.isNoGravity(),
                            "Gesture never disables AI/gravity");
                    assertBudget(helper, duck);
                });
            }
            helper.runAfterDelay(duration + 5L, () -> {
                helper.assertFalse(duck.getDuckActivityState().present(),
                        "Natural clip and envelope finish");
                helper.assertFalse(activityWrapper(duck).isRunning(),
                        "Natural completion releases wrapper");
                // The cooldown read at start must be the same after completion, so finishing
                // neither pushes it later nor clears it.
                helper.assertValueEqual(attempt, nextAttempt(duck),
                        "Completion does not repeatedly extend or erase start cooldown");
                helper.assertFalse(activityGoal(duck).canUse(),
                        "Cooldown prevents immediate repeat");
                assertLivingClearance(helper, duck);
                helper.succeed();
            });
        });
    }

    /**
     * Shows that a nearby ordinary animal blocks both dry gestures even though vanilla hard
     * collision ignores it. The clearance box is the body inflated by the species margin
     * horizontally and 0.10 vertically, with its floor raised to feet + 0.025. A chicken is placed
     * beside the body and removed in `finally`. Eligibility is checked before, during and after.
     */
    private static void assertLivingClearance(GameTestHelper helper, FriendlyAnimal duck) {
        helper.assertTrue(activityGoal(duck).eligible(DuckActivity.WING_STRETCH)
                        && activityGoal(duck).eligible(DuckActivity.PREEN),
                "Clear standing context permits both dry activities");
        Chicken blocker = EntityTypes.CHICKEN.create(helper.getLevel(), EntitySpawnReason.COMMAND);
        helper.assertTrue(blocker != null, "Ordinary living clearance blocker constructs");
        AABB body = duck.getBoundingBox();
        double margin = DuckActivity.horizontalMargin(duck.isBaby());
        AABB expanded = body.inflate(margin, .10D, margin);
        AABB clearance = new AABB(expanded.minX, duck.getY() + .025D, expanded.minZ,
                expanded.maxX, expanded.maxY, expanded.maxZ);
        // Chicken centre x = body.maxX + half chicken width + margin/2, so its min x is body.maxX
        // + margin/2. That lies outside the body but inside the inflated box, whose max x is
        // body.maxX + margin, assuming a positive margin.
        blocker.setPos(body.maxX + blocker.getBbWidth() * .5D + margin * .5D,
                duck.getY(), duck.getZ());
        // The `finally` discards the chicken even when an assertion throws, so a failed check does
        // not leave it in the pen.
        try {
            helper.assertTrue(helper.getLevel().addFreshEntity(blocker),
                    "Ordinary living blocker is actually admitted");
            helper.assertFalse(blocker.getBoundingBox().intersects(body),
                    "Blocker stays outside the duck physical body");
            helper.assertTrue(blocker.getBoundingBox().intersects(clearance),
                    "Blocker overlaps only the expanded activity clearance");
            // `noCollision` staying true shows the veto cannot come from block or hard-entity
            // collision, only from the activity's own living-neighbour check.
            helper.assertTrue(helper.getLevel().noCollision(duck, clearance),
                    "Vanilla hard-collision check excludes this ordinary animal");
            helper.assertFalse(activityGoal(duck).eligible(DuckActivity.WING_STRETCH)
                            || activityGoal(duck).eligible(DuckActivity.PREEN),
                    "Living neighbor vetoes both dry activities");
        } finally {
            blocker.discard();
        }
        helper.assertTrue(activityGoal(duck).eligible(DuckActivity.WING_STRETCH)
                        && activityGoal(duck).eligible(DuckActivity.PREEN),
                "Removing the neighbor restores activity clearance");
    }

    /**
     * Floats an adult and a baby far apart in the pool and samples both every tick for 180 ticks.
     * While a duck runs, its activity must be dabble at an open surface with immersion in its age
     * band, with the FloatGoal still present. At tick 181 each duck is logged and must have run at
     * least 20 ticks, finished its gesture, and left the water unchanged.
     */
    private static void waterBothAges(GameTestHelper helper) {
        double surface = pool(helper);
        assertDabbleImmersionPolicy(helper);
        FriendlyAnimal adult = waterDuck(helper, false, 4.5, surface);
        FriendlyAnimal baby = waterDuck(helper, true, 20.5, surface);
        List<FriendlyAnimal> ducks = List.of(adult, baby);
        ducks.forEach(DuckActivityGameTests::accelerate);
        // Per-duck tallies live in arrays indexed 0 for the adult and 1 for the baby, since the
        // scheduled lambdas can only capture effectively final variables and must mutate shared
        // counters.
        boolean[] seen = new boolean[2];
        int[] samples = new int[2];
        DuckActivityState[] lastStates = { DuckActivityState.NONE, DuckActivityState.NONE };
        int[] transitionLogs = new int[2];
        double[] minimumObserved = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        double[] maximumObserved = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        // Active minimum and maximum start as copies of the ±infinity seeds, so a duck that never
        // runs keeps infinite values in the printed summary.
        double[] minimumActive = minimumObserved.clone();
        double[] maximumActive = maximumObserved.clone();
        float[] health = { adult.getHealth(), baby.getHealth() };
        // One callback per absolute tick 1 to 180; each callback checks both ducks in list order.
        for (int tick = 1; tick <= 180; tick++) {
            helper.runAtTickTime(tick, () -> {
                for (int i = 0; i < ducks.size(); i++) {
                    FriendlyAnimal duck = ducks.get(i);
                    helper.assertTrue(duck.isAlive() && !duck.isNoAi() && !duck.isNoGravity(),
                            "Water uses real AI/gravity");
                    helper.assertTrue(duck.getHealth() == health[i] && duck.getAirSupply() > 0,
                            "Dabble preserves health and breathing");
                    // Positive immersion means the duck's feet are below the surface. An adult
                    // spawned at surface − 0.28 starts with immersion 0.28.
                    double immersion = surface - duck.getY();
                    traceWaterActivity(helper, duck, immersion, lastStates, transitionLogs, i);
                    // Observed immersion is recorded only while the duck is touching water and not
                    // submerged, whether or not a gesture is running.
                    if (duck.isInWater() && !duck.isUnderWater()) {
                        minimumObserved[i] = Math.min(minimumObserved[i], immersion);
                        maximumObserved[i] = Math.max(maximumObserved[i], immersion);
                    }
                    if (running(duck)) {
                        seen[i] = true;
                        samples[i]++;
                        minimumActive[i] = Math.min(minimumActive[i], immersion);
                        maximumActive[i] = Math.max(maximumActive[i], immersion);
                        helper.assertValueEqual(DuckActivity.DABBLE, duck.getDuckActivityState().activity(),
                                "Water scheduler selects dabble only");
                        helper.assertTrue(duck.isInWater() && !duck.isUnderWater(),
                                "Active dabble stays at actual open surface");
                        // The running band is the minimum dabble immersion up to the continuation
                        // maximum for that age, so a dabble may sink slightly deeper than
                        // admission allows once started.
                        helper.assertTrue(immersion >= DuckActivity.minimumDabbleImmersion(duck.isBaby())
                                        && immersion <= DuckActivity.maximumDabbleContinuationImmersion(duck.isBaby()),
                                "Existing age-specific surface immersion stays bounded");
                        helper.assertFalse(activityGoal(duck).eligible(DuckActivity.PREEN)
                                        || activityGoal(duck).eligible(DuckActivity.WING_STRETCH),
                                "Dry activities reject actual water");
                        helper.assertTrue(duck.goalSelector.getAvailableGoals().stream().anyMatch(g ->
                                        g.getGoal() instanceof FloatGoal && g.getGoal().getFlags()
                                                .equals(EnumSet.of(Goal.Flag.JUMP))),
                                "Existing FloatGoal remains installed with its original flag");
                        assertBudget(helper, duck);
                    }
                }
            });
        }
        // Tick 181 comes after every sampling callback, so the summary and final assertions see
        // all 180 samples.
        helper.runAtTickTime(181L, () -> {
            for (int i = 0; i < ducks.size(); i++) {
                FriendlyAnimal duck = ducks.get(i);
                double immersion = surface - duck.getY();
                traceWaterActivity(helper, duck, immersion, lastStates, transitionLogs, i);
                System.out.println("DUCK_ACTIVITY_SURFACE age=" + (duck.isBaby() ? "baby" : "adult")
                        + " activeSamples=" + samples[i]
                        + " activeMin=" + minimumActive[i]
                        + " activeMax=" + maximumActive[i]
                        + " observedMin=" + minimumObserved[i]
                        + " observedMax=" + maximumObserved[i]
                        + " finalImmersion=" + immersion
                        + " finalState=" + duck.getDuckActivityState());
            }
            helper.assertTrue(seen[0] && seen[1] && samples[0] >= 20 && samples[1] >= 20,
                    "Both ages actually run sustained surface dabbling through their real schedulers");
            for (FriendlyAnimal duck : ducks) {
                helper.assertFalse(duck.getDuckActivityState().present(), "One-shot surface activity finishes");
            }
            BlockPos probe = helper.absolutePos(new BlockPos(12, 4, 12));
            // Re-probes the pool's centre surface block to confirm it is still a source after
            // three minutes of simulated ticks.
            helper.assertTrue(helper.getLevel().getFluidState(probe).isSource(), "No world water change");
            helper.succeed();
        });
    }

    /**
     * Pins the dabble immersion thresholds with `Math.nextUp` and `Math.nextDown` probes around
     * each endpoint. The baby start band is 0.115 to 0.141 and continuation extends to 0.142. The
     * adult band is 0.260 to 0.310 for both start and continuation. NaN is rejected.
     */
    private static void assertDabbleImmersionPolicy(GameTestHelper helper) {
        helper.assertTrue(DuckActivity.acceptsDabbleImmersion(true, .115D, false)
                        && DuckActivity.acceptsDabbleImmersion(true, .141D, false),
                "Baby admission keeps its exact original endpoints");
        // 0.1415 lies between the baby start limit 0.141 and the continuation limit 0.142, so it
        // must fail with `continuing` false and pass with it true.
        helper.assertFalse(DuckActivity.acceptsDabbleImmersion(true, .1415D, false),
                "Baby cannot start inside the continuation-only band");
        helper.assertTrue(DuckActivity.acceptsDabbleImmersion(true, .1415D, true)
                        && DuckActivity.acceptsDabbleImmersion(true, .142D, true),
                "Active baby dabble tolerates only the measured continuation band");
        helper.assertFalse(DuckActivity.acceptsDabbleImmersion(true, Math.nextUp(.142D), true)
                        || DuckActivity.acceptsDabbleImmersion(true, Math.nextUp(.142D), false),
                "Deeper baby water rejects both start and continuation");
        // Checks shared by start and continuation run once with `continuing` false and once with
        // true.
        for (boolean continuing : new boolean[] {false, true}) {
            helper.assertFalse(DuckActivity.acceptsDabbleImmersion(true, Math.nextDown(.115D), continuing),
                    "Baby lower boundary never expands");
            helper.assertTrue(DuckActivity.acceptsDabbleImmersion(false, .260D, continuing)
                            && DuckActivity.acceptsDabbleImmersion(false, .310D, continuing),
                    "Adult water endpoints remain unchanged");
            helper.assertFalse(DuckActivity.acceptsDabbleImmersion(false, Math.nextDown(.260D), continuing)
                            || DuckActivity.acceptsDabbleImmersion(false, Math.nextUp(.310D), continuing),
                    "Adult water band never expands");
            helper.assertFalse(DuckActivity.acceptsDabbleImmersion(true, Double.NaN, continuing),
                    "Nonfinite water depth fails closed");
        }
    }

    /**
     * Logs activity state changes for one duck. The state is remembered on every change, but
     * printing stops after eight messages for that duck. Each message names the change: start,
     * cancel, clear after cancel, or clear at or before the clip end.
     */
    private static void traceWaterActivity(
            GameTestHelper helper,
            FriendlyAnimal duck,
            double immersion,
            DuckActivityState[] lastStates,
            int[] logCounts,
            int index) {
        DuckActivityState state = duck.getDuckActivityState();
        DuckActivityState previous = lastStates[index];
        // Relies on the state's `equals`, so a change in any component counts as a transition.
        if (state.equals(previous)) {
            return;
        }
        lastStates[index] = state;
        // Post-increment lets counts 0 through 7 print; from the ninth change on, `lastStates` is
        // still updated but nothing prints.
        if (logCounts[index]++ >= 8) {
            return;
        }
        // Present states are labelled cancel or start by their cancel time. A cleared state uses
        // the previous state: a cancel time means clear_after_cancel. Otherwise, if elapsed game
        // time since its start is at least the clip duration, the label is natural_finish, else
        // clear_early. A 30-tick clip started at 500 and cleared at 530 logs natural_finish.
        String transition = state.present()
                ? state.cancelled() >= 0L ? "cancel" : "start"
                : previous.cancelled() >= 0L ? "clear_after_cancel"
                : duck.level().getGameTime() - previous.started() >= previous.activity().durationTicks()
                ? "natural_finish" : "clear_early";
        System.out.println("DUCK_ACTIVITY_TRANSITION age=" + (duck.isBaby() ? "baby" : "adult")
                + " event=" + transition
                + " testTick=" + helper.getTick()
                + " gameTick=" + duck.level().getGameTime()
                + " immersion=" + immersion
                + " previous=" + previous
                + " state=" + state
                + " motion=" + duck.getDeltaMovement()
                + " inWater=" + duck.isInWater()
                + " underWater=" + duck.isUnderWater()
                + " phase=" + duck.getPhase());
    }

    /**
     * Checks that rejected damage leaves the gesture running but accepted damage cancels it at
     * once. A second `cancel()` must keep both the cancel tick and the cooldown. Danger must be
     * active two ticks later, and the fade must be gone with the wrapper released after eight.
     */
    private static void damage(GameTestHelper helper) {
        pen(helper);
        FriendlyAnimal duck = duck(helper, false, new Vec3(12.5, 4, 12.5));
        accelerate(duck);
        whenRunning(helper, duck, () -> {
            // Invulnerability is lifted in `finally`, so a failed assertion cannot leave the duck
            // immune for the accepted-damage step that follows.
            duck.setPermanentlyInvulnerable(true);
            try {
                helper.assertFalse(duck.hurtServer(helper.getLevel(), duck.damageSources().magic(), .25f),
                        "Invulnerability rejects actual damage");
                helper.assertTrue(running(duck), "Rejected damage does not cancel a calm gesture");
            } finally {
                duck.setPermanentlyInvulnerable(false);
            }
            helper.assertTrue(duck.hurtServer(helper.getLevel(), duck.damageSources().magic(), .25f),
                    "Actual damage is accepted");
            cancelled(helper, duck, "Accepted damage");
            long cancel = duck.getDuckActivityState().cancelled();
            long cooldown = nextAttempt(duck);
            // Calls `cancel()` a second time on a gesture that damage already cancelled; the
            // cancel time and cooldown must stay the same.
            activityGoal(duck).cancel();
            helper.assertValueEqual(cancel, duck.getDuckActivityState().cancelled(),
                    "Repeated cancellation keeps one visual clock");
            helper.assertValueEqual(cooldown, nextAttempt(duck), "Repeated cancellation keeps one cooldown");
            helper.runAfterDelay(2L, () -> helper.assertTrue(duck.duckFamily().dangerActive(),
                    "Real danger proceeds while visual fade exists"));
            helper.runAfterDelay(8L, () -> {
                helper.assertFalse(duck.getDuckActivityState().present(),
                        "Damage fade expires without delaying panic");
                helper.assertFalse(activityWrapper(duck).isRunning(),
                        "No cancelled gesture ownership remains");
                assertBudget(helper, duck);
                helper.succeed();
            });
        });
    }

    /**
     * Starts a surface dabble and feeds the duck four wheat seeds from a creative player twice.
     * The first feeding happens at the duck's starting health, and the test expects no food to be
     * used and no phase change. The second comes after eight ticks and a fresh start, with health
     * one below max, and must restore it. Both feedings must cancel the gesture, and the stack
     * must stay at four each time.
     */
    private static void waterFood(GameTestHelper helper) {
        double surface = pool(helper);
        FriendlyAnimal duck = waterDuck(helper, false, 12.5, surface);
        accelerate(duck);
        ItemStack food = new ItemStack(Items.WHEAT_SEEDS, 4);
        whenRunning(helper, duck, () -> {
            // The first `mobInteract` must return a result that consumes the action.
            withCreativePlayer(helper, food, player -> {
                helper.assertTrue(duck.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                        "Valid no-benefit food handling is accepted");
                helper.assertValueEqual(4, food.getCount(), "No-benefit aquatic handling consumes no food");
                cancelled(helper, duck, "Aquatic no-benefit food handling");
                helper.assertValueEqual(AnimalPhase.IDLE, duck.getPhase(),
                        "Aquatic food need not change global phase to cancel dabble");
            });
            helper.runAfterDelay(8L, () -> {
                // The cooldown is rewound again because the first cancellation set a new one, and
                // a second gesture must start before the healing interaction.
                accelerate(duck);
                whenRunning(helper, duck, () -> {
                    withCreativePlayer(helper, food, player -> {
                        duck.setHealth(duck.getMaxHealth() - 1.0F);
                        helper.assertTrue(duck.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                                "Real aquatic healing accepted");
                        helper.assertTrue(duck.getHealth() == duck.getMaxHealth(),
                                "Existing food benefit remains intact");
                        helper.assertValueEqual(4, food.getCount(),
                                "Creative aquatic healing preserves the held food stack");
                        cancelled(helper, duck, "Aquatic beneficial food handling");
                    });
                    helper.runAfterDelay(8L, () -> {
                        helper.assertFalse(duck.getDuckActivityState().present(), "Food fade completes");
                        helper.succeed();
                    });
                });
            });
        });
    }

    /**
     * Logs in a temporary creative server player at a fixed pen position holding `stack`, runs
     * `interaction`, then disconnects it and checks it was fully removed. A failure from the body
     * is rethrown with any cleanup failure added as suppressed. A cleanup failure alone is thrown
     * as the result.
     */
    private static void withCreativePlayer(GameTestHelper helper, ItemStack stack, Consumer<ServerPlayer> interaction) {
        ServerLevel level = helper.getLevel();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "duck-care-test"), false);
        ServerPlayer player = new ServerPlayer(
                level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
        Vec3 expectedPosition = helper.absoluteVec(new Vec3(12.5, 5, 15.5));
        player.setPos(expectedPosition);
        // The embedded Netty channel is created only for its side effect of attaching to the
        // connection, so `placeNewPlayer` gets a connection with a live channel without opening a
        // socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        // Holds the body's exception so cleanup failures can be attached to it instead of
        // replacing it.
        Throwable failure = null;
        try {
            player.setGameMode(GameType.CREATIVE);
            helper.assertValueEqual(expectedPosition, player.position(),
                    "Fixture login retains intended admission position");
            helper.assertTrue(player.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                            && player.isCreative() && !player.isSpectator(),
                    "Creative fixture controller and predicates agree");
            helper.assertTrue(player.gameMode() == GameType.CREATIVE && player.hasInfiniteMaterials(),
                    "Aquatic activity fixture explicitly uses genuine creative semantics");
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            interaction.accept(player);
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        } finally {
            try {
                player.connection.disconnect(Component.literal("Duck activity food fixture complete"));
                helper.assertFalse(player.connection.getConnection().isConnected(),
                        "Food fixture connection closes normally");
                helper.assertTrue(player.hasDisconnected(),
                        "Food fixture completes its disconnect handler");
                PlayerList manager = level.getServer().getPlayerList();
                // Removal is checked in the server player list, the level's player list, the
                // entity index and the chunk tracking view; the last must be the shared `EMPTY`
                // instance, compared by identity.
                helper.assertTrue(manager.getPlayer(player.getUUID()) == null
                                && !manager.getPlayers().contains(player),
                        "Food fixture leaves both global player registrations");
                helper.assertFalse(level.players().contains(player),
                        "Food fixture leaves the world player list");
                helper.assertTrue(level.getEntities().get(player.getUUID()) == null,
                        "Food fixture leaves the entity index");
                helper.assertTrue(player.getChunkTrackingView() == ChunkTrackingView.EMPTY,
                        "Food fixture clears its tracking view");
            } catch (RuntimeException | Error cleanup) {
                // Without an earlier failure the cleanup error is the test result; otherwise it is
                // suppressed so the original cause stays primary.
                if (failure == null) {
                    throw cleanup;
                }
                failure.addSuppressed(cleanup);
            }
        }
    }

    /**
     * Checks two interruptions on a baby's dry gesture. After NoAI is set, the gesture must be
     * cancelled within two ticks and cleared with its wrapper released by eight, showing cleanup
     * still advances. NoAI is then cleared, the cooldown rewound, and a second gesture awaited.
     * Growing it to adult with `setAge(0)` must drop the gesture at once and leave `canUse` false.
     */
    private static void noAiAndGrowth(GameTestHelper helper) {
        pen(helper);
        FriendlyAnimal baby = duck(helper, true, new Vec3(12.5, 4, 12.5));
        accelerate(baby);
        whenRunning(helper, baby, () -> {
            // The checks are delayed two ticks because NoAI is seen through later entity ticks,
            // not inside `setNoAi` itself.
            baby.setNoAi(true);
            helper.runAfterDelay(2L, () -> cancelled(helper, baby, "NoAI"));
            helper.runAfterDelay(8L, () -> {
                helper.assertFalse(baby.getDuckActivityState().present(), "NoAI still advances bounded cleanup");
                helper.assertFalse(activityWrapper(baby).isRunning(),
                        "NoAI does not strand the wrapped MOVE/LOOK flags");
                baby.setNoAi(false);
                accelerate(baby);
                whenRunning(helper, baby, () -> {
                    baby.setAge(0);
                    helper.assertFalse(baby.isBaby(), "Real age boundary happened");
                    helper.assertFalse(baby.getDuckActivityState().present(),
                            "Growth drops age-specific transient gesture immediately");
                    helper.assertFalse(activityWrapper(baby).isRunning(),
                            "Growth releases only activity wrapper");
                    helper.assertFalse(activityGoal(baby).canUse(),
                            "Grown model starts with fresh cooldown/dwell");
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Turns the ground under a running dry gesture into water by flooding the 5×5 around the duck
     * at y 3 and 4, removing its floor. For delays 2 to 19 the gesture must stay stopped while the
     * first wet tick is recorded. At delay 8 the fade must be gone. A later dabble must start at
     * least 20 ticks after the duck first got wet.
     */
    private static void shoreContext(GameTestHelper helper) {
        pen(helper);
        FriendlyAnimal duck = duck(helper, false, new Vec3(12.5, 4, 12.5));
        accelerate(duck);
        whenRunning(helper, duck, () -> {
            for (int x = 10; x <= 14; x++) {
                for (int z = 10; z <= 14; z++) {
                    for (int y = 3; y <= 4; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
            // One-element array so the scheduled lambdas can record the first game tick the duck
            // touched water; −1 means not yet wet.
            long[] firstWetTick = { -1L };
            for (int delay = 2; delay <= 19; delay++) {
                helper.runAfterDelay(delay, () -> {
                    if (duck.isInWater() && firstWetTick[0] == -1L) {
                        firstWetTick[0] = duck.level().getGameTime();
                    }
                    helper.assertFalse(running(duck),
                            "Shore change cannot inherit an immediately runnable old activity");
                    helper.assertFalse(activityWrapper(duck).isRunning(),
                            "Shore change releases the dry gesture controls");
                });
            }
            // This delay-8 callback runs alongside the 2–19 checks. The nested wait can end only
            // after they finish, since they assert nothing is running up to delay 19.
            helper.runAfterDelay(8L, () -> {
                helper.assertFalse(duck.getDuckActivityState().present(),
                        "Dry activity fade clears before another context can start");
                accelerate(duck);
                whenRunning(helper, duck, () -> {
                    // With the duck first wet at game tick 1002, a dabble at tick 1021 fails and
                    // one at 1022 or later passes.
                    helper.assertTrue(firstWetTick[0] >= 0L
                                    && duck.level().getGameTime() - firstWetTick[0] >= 20L,
                            "Water activity requires a fresh quiet surface context after the shore change");
                    helper.assertValueEqual(DuckActivity.DABBLE, duck.getDuckActivityState().activity(),
                            "New water context picks dabble");
                    helper.assertTrue(duck.isInWater() && !duck.isUnderWater(),
                            "Actual buoyancy settled before dabble admission");
                    helper.succeed();
                });
            });
        });
    }

    /**
     * A baby made by the parent's breeding factory starts a gesture one block from its caregiver.
     * The parent is then sent to (18.5, 4, 12.5) so the baby must follow. For 70 ticks, the first
     * time the baby's navigation holds an unfinished path owned by its Follow goal, the gesture
     * must be cancelled before its clip end. A late `stop()` on the activity goal must leave that
     * path in place. The case fails at tick 71 if this never happened.
     */
    private static void followPreempts(GameTestHelper helper) {
        pen(helper);
        FriendlyAnimal parent = duck(helper, false, new Vec3(10.5, 4, 12.5));
        FriendlyAnimal baby = child(helper, parent, new Vec3(9.5, 4, 12.5));
        accelerate(baby);
        whenRunning(helper, baby, () -> {
            linked(helper, parent, baby);
            helper.assertFalse(baby.duckFamily().shouldFollow(),
                    "Baby begins gesture only while caregiver is near");
            Vec3 far = helper.absoluteVec(new Vec3(18.5, 4, 12.5));
            helper.assertTrue(parent.getNavigation().moveTo(far.x, far.y, far.z, 1.2D),
                    "Caregiver actually starts an ordinary navigation route");
            var follow = familyGoal(baby, "Follow");
            DuckActivityState originalState = baby.getDuckActivityState();
            boolean[] observed = { false };
            boolean[] cancelledDuringGesture = { false };
            for (int delay = 1; delay <= 70; delay++) {
                helper.runAfterDelay(delay, () -> {
                    assertBudget(helper, baby);
                    DuckActivityState current = baby.getDuckActivityState();
                    // A cancel time earlier than the original start plus clip duration counts as a
                    // real cancellation. A 30-tick gesture started at 400 and cancelled at 415
                    // sets the flag; clearing at 430 alone does not.
                    if (current.cancelled() >= 0L
                            && current.cancelled() < originalState.started()
                            + originalState.activity().durationTicks()) {
                        cancelledDuringGesture[0] = true;
                    }
                    // The `observed` flag makes the path checks run only on the first tick the
                    // follow path is seen.
                    if (!observed[0] && baby.duckFamily().view().following()) {
                        DuckSurfaceNavigation navigation =
                                (DuckSurfaceNavigation) baby.getNavigation();
                        if (navigation.ownsFamilyPath(follow) && !navigation.isDone()) {
                            helper.assertFalse(running(baby) || activityWrapper(baby).isRunning(),
                                    "Real ready-follow preempts activity controls");
                            helper.assertTrue(cancelledDuringGesture[0],
                                    "A real cancellation, not natural clip expiry, releases the following duty");
                            Path path = navigation.getPath();
                            // Calls the old activity's `stop()` after the follow path exists; it
                            // must not clear or replace the navigation path, compared by identity.
                            activityGoal(baby).stop();
                            helper.assertTrue(navigation.getPath() == path && navigation.ownsFamilyPath(follow),
                                    "Old activity stop preserves exact new family path identity");
                            linked(helper, parent, baby);
                            observed[0] = true;
                        }
                    }
                });
            }
            helper.runAfterDelay(71L, () -> {
                helper.assertTrue(observed[0], "Actual caregiver travel triggered a real owned follow path");
                helper.succeed();
            });
        });
    }

    /**
     * The parent starts a gesture, then a child spawns six blocks away at (6.5, 4, 12.5). For 55
     * ticks, on each tick the parent's family view reports waiting, the gesture must have been
     * cancelled before its clip end. The activity must not be running and the family Wait wrapper
     * must be. At tick 56 at least one waiting tick must have been seen, and `canUse` must be
     * false.
     */
    private static void waitPreempts(GameTestHelper helper) {
        pen(helper);
        FriendlyAnimal parent = duck(helper, false, new Vec3(12.5, 4, 12.5));
        accelerate(parent);
        whenRunning(helper, parent, () -> {
            FriendlyAnimal young = child(helper, parent, new Vec3(6.5, 4, 12.5));
            DuckActivityState originalState = parent.getDuckActivityState();
            boolean[] observed = { false };
            boolean[] cancelledDuringGesture = { false };
            for (int delay = 1; delay <= 55; delay++) {
                helper.runAfterDelay(delay, () -> {
                    assertBudget(helper, parent);
                    assertBudget(helper, young);
                    DuckActivityState current = parent.getDuckActivityState();
                    if (current.cancelled() >= 0L
                            && current.cancelled() < originalState.started()
                            + originalState.activity().durationTicks()) {
                        cancelledDuringGesture[0] = true;
                    }
                    // Ticks without a wait duty only update the cancellation flag; the ownership
                    // checks apply on every waiting tick, not just the first.
                    if (!parent.duckFamily().view().waiting()) {
                        return;
                    }
                    observed[0] = true;
                    helper.assertTrue(cancelledDuringGesture[0],
                            "A real cancellation, not natural clip expiry, releases the waiting duty");
                    helper.assertFalse(running(parent) || activityWrapper(parent).isRunning(),
                            "Real Wait(6) preempts activity(7)");
                    // Compares goals by identity so only the wrapper holding the installed Wait
                    // goal counts as running.
                    helper.assertTrue(parent.goalSelector.getAvailableGoals().stream().anyMatch(w ->
                                    w.getGoal() == familyGoal(parent, "Wait") && w.isRunning()),
                            "Real family Wait wrapper owns the scheduled duty");
                    linked(helper, parent, young);
                });
            }
            helper.runAfterDelay(56L, () -> {
                helper.assertTrue(observed[0], "Lagging young made a genuine feasible-follow wait duty");
                helper.assertFalse(activityGoal(parent).canUse(),
                        "Waiting interruption does not immediately restart a gesture");
                helper.succeed();
            });
        });
    }

    /**
     * Saves the entity without its type id into a fresh tag using the level's registry access, and
     * fails if the codec reported any problem.
     */
    private static CompoundTag save(GameTestHelper helper, FriendlyAnimal duck) {
        ProblemReporter.Collector collector = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(collector, helper.getLevel().registryAccess());
        duck.saveWithoutId(output);
        helper.assertTrue(collector.isEmpty(), "Real entity save has no codec errors");
        return output.buildResult();
    }

    /**
     * Saves a duck mid-gesture and requires the tag to hold no activity keys. A duck loaded from
     * it and one made with `restoreFrom` must have no activity state. Removing the original must
     * also clear its state. The loaded duck is then spawned and must stay idle with a cooldown
     * still in force 30 ticks later.
     */
    private static void saveRestore(GameTestHelper helper) {
        pen(helper);
        FriendlyAnimal original = duck(helper, false, new Vec3(12.5, 4, 12.5));
        accelerate(original);
        whenRunning(helper, original, () -> {
            CompoundTag data = save(helper, original);
            helper.assertFalse(data.contains("DuckActivity") || data.contains("DuckActivityStart")
                            || data.contains("DuckActivityCancel"),
                    "Activity metadata is not serialized as durable behavior");
            FriendlyAnimal restored = AnimalSpecies.DUCK.entityType()
                    .create(helper.getLevel(), EntitySpawnReason.LOAD);
            helper.assertTrue(restored != null, "Restore entity constructs");
            ProblemReporter.Collector loadProblems = new ProblemReporter.Collector();
            // The restored entity is created with the `LOAD` spawn reason and filled from the
            // saved tag before it joins the level, the same order as a chunk load.
            restored.load(TagValueInput.create(loadProblems, helper.getLevel().registryAccess(), data));
            helper.assertTrue(loadProblems.isEmpty(), "Real entity load has no codec errors");
            helper.assertFalse(restored.getDuckActivityState().present(),
                    "Disk restore never resumes the gesture");
            FriendlyAnimal restoredFrom = AnimalSpecies.DUCK.entityType()
                    .create(helper.getLevel(), EntitySpawnReason.LOAD);
            helper.assertTrue(restoredFrom != null, "RestoreFrom subject constructs");
            restoredFrom.restoreFrom(original);
            helper.assertFalse(restoredFrom.getDuckActivityState().present(),
                    "RestoreFrom also drops transient activity");
            // The original is removed before the restored copy is added; both share one UUID, so
            // adding first would put two live entities with the same UUID in the level.
            original.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.assertFalse(original.getDuckActivityState().present(),
                    "Removal drops original transient gesture");
            helper.getLevel().addFreshEntity(restored);
            // The loaded duck builds a fresh goal set, so its stroll goal must be removed again to
            // match the other fixtures.
            isolateStroll(restored);
            helper.assertValueEqual(original.getUUID(), restored.getUUID(), "Save/load preserves entity identity");
            helper.runAfterDelay(30L, () -> {
                helper.assertFalse(restored.getDuckActivityState().present(),
                        "Reload keeps fresh startup cooldown");
                helper.assertFalse(activityWrapper(restored).isRunning(),
                        "Reload has no stale wrapped gesture");
                // No `accelerate` call is made here, so a `nextAttempt` still later than the
                // current game time shows the startup cooldown from loading is in force.
                helper.assertTrue(nextAttempt(restored) > restored.level().getGameTime(),
                        "Reload cooldown is still in force");
                helper.succeed();
            });
        });
    }
}
