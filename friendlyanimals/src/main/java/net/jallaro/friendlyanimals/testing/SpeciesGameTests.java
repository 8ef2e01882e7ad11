/*
 * Defines NeoForge game tests for the mod's animal species and registers them only when the JVM
 * system property friendlyanimals.gametests is true. The static initializer collects every test
 * through add, which stores the body in a deferred TEST_FUNCTION register wrapped by
 * withEnabledSpecies. registerTests later turns each stored holder into a FunctionGameTestInstance
 * with its own tick limit. withEnabledSpecies shares a static counter and snapshot map, so
 * overlapping tests force all species enabled once and restore the prior flags when the last one
 * ends. Most bodies put an entity into a chosen state by saving it, editing tag fields such as
 * Phase or PhaseElapsed, and loading it back.
 */
package net.jallaro.friendlyanimals.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.entity.AnimalPhase;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.RaccoonOfferingPhase;
import net.jallaro.friendlyanimals.entity.RefitVisualBounds;
import net.jallaro.friendlyanimals.item.SpeciesSpawnEggItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static-only holder of test bodies and their registration. The private constructor below blocks
 * instances, and all state lives in static fields that are shared by every running test.
 */
public final class SpeciesGameTests {
    /**
     * Test bodies keyed by name under the friendlyanimals namespace. Entries are declared in the
     * static initializer, but the register is attached to the mod bus only inside register, so
     * without the system property the holders are never bound.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * Filled in static-initializer order by add. Each entry pairs a deferred holder with the tick
     * timeout that registerTest passes into TestData.
     */
    private static final List<TestFunction> TESTS = new ArrayList<>();
    /**
     * Number of withEnabledSpecies calls whose release has not run yet. The transition from 0 to 1
     * takes the snapshot, and the return to 0 restores it, so this must never go negative or skip
     * zero.
     */
    private static int activeSpeciesFixtures;
    /**
     * Snapshot of each species' enabled flag, taken by the first active fixture. It is written
     * back and cleared when the counter returns to zero, so later fixtures never overwrite it with
     * the forced true values.
     */
    private static final EnumMap<AnimalSpecies, Boolean> fixtureOriginalEnabled = new EnumMap<>(AnimalSpecies.class);

    // Every test runs inside withEnabledSpecies, which enables all species and restores their prior
    // values once the outermost active fixture ends or fails.
    static {
        // The last number passed to add is the maximum tick budget for that test. Each species
        // except penguin gets five per-species tests; the names are the species id plus a suffix,
        // which keeps them unique per species.
        for (AnimalSpecies species : AnimalSpecies.values()) {
            // Penguin gets its own entries below, which have no staged_rest or
            // safe_pose_interruptions variant. penguinContract covers its doze cycle instead, and
            // it asserts that penguins have no sit-down or chewing clip that those two flows step
            // through.
            if (species == AnimalSpecies.PENGUIN) continue;
            // The lambda captures the enhanced-for variable, which is effectively final per
            // iteration, so each registered body keeps its own species.
            add(species.id() + "_spawn_and_persistence", helper -> spawnAndPersistence(helper, species), 80);
            add(species.id() + "_feeding_and_breeding", helper -> feedingAndBreeding(helper, species), 140);
            add(species.id() + "_staged_rest", helper -> stagedRest(helper, species), 240);
            add(species.id() + "_disabled_spawn_paths", helper -> disabledSpawnPaths(helper, species), 40);
            add(species.id() + "_safe_pose_interruptions", helper -> poseInterruptions(helper, species), 200);
        }
        // Reads getDefault rather than the live value, because withEnabledSpecies has already
        // forced every species' enabled flag to true before this body runs.
        add("squirrel_production_default_disabled", helper -> {
            helper.assertFalse((boolean) AnimalSpecies.SQUIRREL.config().enabled.getDefault(),
                    "Shelved squirrel production default is disabled");
            helper.assertTrue((boolean) AnimalSpecies.PENGUIN.config().enabled.getDefault(),
                    "Penguin production default is enabled");
            helper.succeed();
        }, 40);
        // The same three shared flows as the loop above, applied to penguin. feedingAndBreeding
        // skips the eat-clip waits for penguin, which expects IDLE instead of EAT_START after
        // feeding.
        add("penguin_spawn_and_persistence", helper -> spawnAndPersistence(helper, AnimalSpecies.PENGUIN), 80);
        add("penguin_feeding_and_breeding", helper -> feedingAndBreeding(helper, AnimalSpecies.PENGUIN), 140);
        add("penguin_disabled_spawn_paths", helper -> disabledSpawnPaths(helper, AnimalSpecies.PENGUIN), 40);
        add("penguin_authored_doze_and_swim_contract", SpeciesGameTests::penguinContract, 120);
        add("species_mating_and_grooming_isolation", SpeciesGameTests::speciesIsolation, 80);
        add("gundi_groom_lifecycle", SpeciesGameTests::groomLifecycle, 100);
        add("creative_tab_contents", SpeciesGameTests::creativeTabContents, 40);
        add("species_sound_volume_by_age", SpeciesGameTests::speciesSoundVolumeByAge, 40);
        add("accepted_food_blocks_item_fallback", SpeciesGameTests::acceptedFoodBlocksItemFallback, 40);
        add("brown_bear_body_bounds_and_interaction", SpeciesGameTests::bearBodyBoundsAndInteraction, 40);
        add("brown_bear_cub_persistence_and_growth", SpeciesGameTests::bearCubPersistenceAndGrowth, 40);
        add("squirrel_baby_dimensions_persistence_growth", SpeciesGameTests::squirrelBabyPersistenceAndGrowth, 40);
        add("squirrel_baby_parent_isolation", SpeciesGameTests::squirrelParentIsolation, 40);
        add("squirrel_all_foods_and_spawn_inputs", SpeciesGameTests::squirrelFoodsAndSpawnInputs, 40);
        // The boolean picks the age variant: false runs with an adult (age 0), true with a baby
        // (age -24000).
        add("squirrel_adult_interrupted_rise_recovery_reload", helper -> squirrelRecoveryReload(helper, false), 80);
        add("squirrel_baby_interrupted_rise_recovery_reload", helper -> squirrelRecoveryReload(helper, true), 80);
        add("brown_bear_adult_interrupted_rise_recovery_reload", helper -> bearRecoveryReload(helper, false), 80);
        add("brown_bear_cub_interrupted_rise_recovery_reload", helper -> bearRecoveryReload(helper, true), 80);

        // Six timing tests in all: each of the three rise phases once for an adult bear and once
        // for a cub. The test name embeds the phase's animationName, which is also the string
        // bearRiseTimingReload writes into the saved Phase tag.
        for (AnimalPhase rise : List.of(
                AnimalPhase.SIT_TO_STAND, AnimalPhase.LIE_TO_STAND, AnimalPhase.WAKE_TO_STAND)) {
            add("brown_bear_adult_" + rise.animationName() + "_timing_reload",
                    helper -> bearRiseTimingReload(helper, rise, false), 100);
            add("brown_bear_cub_" + rise.animationName() + "_timing_reload",
                    helper -> bearRiseTimingReload(helper, rise, true), 100);
        }
    }

    /**
     * Wraps every registered body. Only the first of any overlapping calls snapshots and forces
     * the flags; later calls just increment the counter. The release lambda decrements exactly
     * once per call: either when the framework runs it before test end or immediately if the body
     * throws synchronously. Whichever comes second is a no-op.
     */
    private static void withEnabledSpecies(GameTestHelper helper, Consumer<GameTestHelper> test) {
        // Post-increment: the snapshot branch runs only when the counter was 0 before this call,
        // for example 0 becomes 1 here while 1 becomes 2 and skips it.
        if (activeSpeciesFixtures++ == 0) {
            fixtureOriginalEnabled.clear();
            for (AnimalSpecies species : AnimalSpecies.values()) {
                fixtureOriginalEnabled.put(species, species.config().enabled.get());
                species.config().enabled.set(true);
            }
        }
        // One-element array so the lambda can flip a captured flag. This guards against the double
        // release that would otherwise push the counter below zero or restore flags while another
        // test still needs them.
        boolean[] released = {false};
        java.lang.Runnable release = () -> {
            if (!released[0]) {
                released[0] = true;
                if (--activeSpeciesFixtures == 0) {
                    // Writes back the values taken at the 0-to-1 transition, then clears the map
                    // so the next first fixture starts from a fresh snapshot.
                    fixtureOriginalEnabled.forEach((species, enabled) -> species.config().enabled.set(enabled));
                    fixtureOriginalEnabled.clear();
                }
            }
        };
        // Registered before the body runs. Many bodies only start a sequence and return, so their
        // assertions run on later ticks; the release must wait for test end rather than for accept
        // to return.
        helper.runBeforeTestEnd(release);
        try {
            test.accept(helper);
        } catch (RuntimeException | Error failure) {
            release.run();
            throw failure;
        }
    }

    /**
     * Registers the body under name. The supplier is called when the deferred register is bound
     * and returns a consumer that routes through withEnabledSpecies, so no test ever runs
     * unwrapped. The resulting holder and timeout go into TESTS for registerTests.
     */
    private static void add(String name, Consumer<GameTestHelper> test, int maxTicks) {
        TESTS.add(new TestFunction(FUNCTIONS.register(name, () -> helper -> withEnabledSpecies(helper, test)), maxTicks));
    }

    /**
     * Pairs a registered test function holder with the maximum number of ticks the framework
     * allows it.
     */
    private record TestFunction(DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
                                int maxTicks) {
    }

    private SpeciesGameTests() {
    }

    /**
     * Entry point for the mod bus. Boolean.getBoolean is true only when the system property exists
     * and equals "true" ignoring case. In every other case neither the function register nor the
     * RegisterGameTestsEvent listener is attached.
     */
    public static void register(IEventBus modBus) {
        if (Boolean.getBoolean("friendlyanimals.gametests")) {
            FUNCTIONS.register(modBus);
            modBus.addListener(SpeciesGameTests::registerTests);
        }
    }

    /**
     * Every test resource here (test names, environment, structure, sounds, registry keys) lives
     * in the friendlyanimals namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * Registers one shared environment, an AllOf built with no member definitions, and then one
     * test per TESTS entry in insertion order. Every test receives the same environment holder.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("animal_test_environment"),
                new TestEnvironmentDefinition.AllOf()
        );
        for (TestFunction test : TESTS) {
            registerTest(event, environment, test.function(), test.maxTicks());
        }
    }

    private static void registerTest(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
            int maxTicks) {
        // Uses the deferred holder's id as the test name and its key as the function reference.
        // Every test is placed in the capybara_test_pen structure with its own maxTicks, zero
        // setup ticks and the required flag set.
        event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(), new TestData(
                environment,
                id("capybara_test_pen"),
                maxTicks,
                0,
                true
        )));
    }

    /**
     * Drives a bear through a partial rest, an interrupted rise and recovery, checking after each
     * save/load that the rise origin, previous-phase snapshot and blend clock survive. Ticks
     * convert to seconds at 20 per second, so 3 elapsed ticks show up as 0.15F and 10 ticks as
     * 0.5F.
     */
    private static void bearRecoveryReload(GameTestHelper helper, boolean baby) {
        FriendlyAnimal bear = helper.spawn(AnimalSpecies.BROWN_BEAR.entityType(), 4, 1, 4);
        // -24000 is the vanilla baby age used throughout this class; 0 is an adult with no
        // breeding cooldown.
        bear.setAge(baby ? -24000 : 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(bear.onGround(), "Bear settles before interrupted rest"))
                .thenExecute(() -> {
                    // One collector is reused for every save and load in this block, so the final
                    // isEmpty check covers all codec passes, not just the last.
                    ProblemReporter.Collector problems = new ProblemReporter.Collector();
                    TagValueOutput out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(out);
                    CompoundTag saved = out.buildResult();
                    // Rewriting the saved tag and loading it is how the bear is placed three ticks
                    // into lie_down without waiting real ticks. On load the phase start becomes
                    // game time minus PhaseElapsed, as the blend-clock check further down
                    // confirms.
                    saved.putString("Phase", "lie_down");
                    saved.putLong("PhaseElapsed", 3L);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));

                    // A player bump during partial lying must switch to LIE_TO_STAND and record
                    // where the rest was cut off.
                    bear.push(player);
                    helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, bear.getPhase(),
                            "A player bump requests standing from partial lying");
                    helper.assertValueEqual(AnimalPhase.LIE_DOWN, bear.getBearRiseOriginPhase(),
                            "Partial-rest origin synchronizes");
                    // 0.15F is the 3 ticks written as PhaseElapsed divided by 20.
                    helper.assertValueEqual(0.15F, bear.getBearRiseOriginSeconds(),
                            "Partial-rest elapsed time synchronizes");

                    // Re-saves so the tag now carries LIE_TO_STAND and the origin fields, then
                    // claims 10 ticks of rise progress to check that a mid-rise reload keeps the
                    // origin from the earlier lie_down.
                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(out);
                    saved = out.buildResult();
                    saved.putLong("PhaseElapsed", 10L);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.LIE_DOWN, bear.getBearRiseOriginPhase(),
                            "Reload midway through rise retains origin");
                    helper.assertValueEqual(0.15F, bear.getBearRiseOriginSeconds(),
                            "Reload midway through rise retains origin time");

                    // hurtServer returns true only when damage was applied, so this also proves
                    // the second interruption was not ignored.
                    helper.assertTrue(bear.hurtServer(helper.getLevel(), bear.damageSources().generic(), 1.0F),
                            "A second interruption really applies damage");
                    helper.assertValueEqual(AnimalPhase.IDLE, bear.getPhase(),
                            "Damage immediately frees the bear to escape");
                    helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, bear.getPreviousPhase(),
                            "Recovery keeps its interrupted rise source");
                    // 0.5F is the 10 ticks of LIE_TO_STAND loaded just above divided by 20; damage
                    // snapshots the rise at that exact point.
                    helper.assertValueEqual(0.5F, bear.getPreviousElapsedSeconds(),
                            "Recovery keeps the exact interrupted rise time");

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(out);
                    saved = out.buildResult();
                    // After this save the current phase is IDLE, so 3 ticks now counts into the
                    // recovery, while the rise origin and previous-phase fields must come back
                    // unchanged from the tag.
                    saved.putLong("PhaseElapsed", 3L);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.LIE_DOWN, bear.getBearRiseOriginPhase(),
                            "Recovery reload retains the original partial rest");
                    helper.assertValueEqual(0.15F, bear.getBearRiseOriginSeconds(),
                            "Recovery reload retains the original partial-rest time");
                    helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, bear.getPreviousPhase(),
                            "Recovery reload retains prior rise");
                    helper.assertValueEqual(0.5F, bear.getPreviousElapsedSeconds(),
                            "Recovery reload retains prior rise progress");
                    // With PhaseElapsed 3 the loaded start tick must be exactly game time minus 3;
                    // a load that reset the clock would give 0.
                    helper.assertValueEqual(3L, helper.getLevel().getGameTime() - bear.getPhaseStartTick(),
                            "Recovery reload retains blend clock");

                    // setPhase is looked up as a declared method of FriendlyAnimal and opened with
                    // setAccessible. A rename or signature change surfaces as a
                    // ReflectiveOperationException, which is rethrown as an AssertionError so the
                    // test fails.
                    try {
                        Method setPhase = FriendlyAnimal.class.getDeclaredMethod(
                                "setPhase", AnimalPhase.class);
                        setPhase.setAccessible(true);
                        // Captured once before the WALK, IDLE, WALK switches; each switch must
                        // leave the start tick, the previous phase and the origin exactly as
                        // recovery left them.
                        long start = bear.getPhaseStartTick();
                        for (AnimalPhase next : List.of(AnimalPhase.WALK, AnimalPhase.IDLE, AnimalPhase.WALK)) {
                            setPhase.invoke(bear, next);
                            helper.assertValueEqual(next, bear.getPhase(), "Locomotion mode changes normally");
                            helper.assertValueEqual(start, bear.getPhaseStartTick(),
                                    "Mode changes do not restart recovery");
                            helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, bear.getPreviousPhase(),
                                    "Mode changes preserve the actual recovery source");
                            helper.assertValueEqual(AnimalPhase.LIE_DOWN, bear.getBearRiseOriginPhase(),
                                    "Mode changes preserve the origin");
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(out);
                    saved = out.buildResult();
                    // Hand-writes an ordinary wake recovery: current idle with 3 elapsed ticks,
                    // origin idle (no rise) and previous phase sleep at 2.0 seconds, to check that
                    // a non-rise recovery also reloads intact.
                    saved.putString("Phase", "idle");
                    saved.putLong("PhaseElapsed", 3L);
                    saved.putString("BearRiseOriginPhase", "idle");
                    saved.putString("BearRecoveryPreviousPhase", "sleep");
                    saved.putFloat("BearRecoveryPreviousSeconds", 2.0F);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.SLEEP, bear.getPreviousPhase(),
                            "Ordinary sleep recovery survives reload");
                    helper.assertValueEqual(2.0F, bear.getPreviousElapsedSeconds(),
                            "Ordinary sleep recovery retains its source time");

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(out);
                    saved = out.buildResult();
                    // At 12 ticks into idle the sleep snapshot must be gone and previous must read
                    // IDLE. The squirrel variant makes the same check at 9 ticks.
                    saved.putLong("PhaseElapsed", 12L);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.IDLE, bear.getPreviousPhase(),
                            "Completed recovery cannot revive the sleeping source");

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(out);
                    saved = out.buildResult();
                    // A much longer idle time of 80 ticks must not bring a stale rest recovery
                    // back either.
                    saved.putLong("PhaseElapsed", 80L);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.IDLE, bear.getPreviousPhase(),
                            "Long-idle loop wrap cannot replay a stale rest recovery");
                    helper.assertValueEqual(baby, bear.isBaby(), "Repeated interruption preserves age variant");
                    helper.assertTrue(problems.isEmpty(), "Repeated-interruption save/load has no codec errors");
                })
                .thenSucceed();
    }

    /**
     * Same sequence as bearRecoveryReload, read through the squirrel getters and the
     * Squirrel-prefixed tag keys. Tick-to-second values are again elapsed ticks over 20: 3 ticks
     * give 0.15F and 10 ticks give 0.5F.
     */
    private static void squirrelRecoveryReload(GameTestHelper helper, boolean baby) {
        FriendlyAnimal squirrel = helper.spawn(AnimalSpecies.SQUIRREL.entityType(), 4, 1, 4);
        squirrel.setAge(baby ? -24000 : 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(squirrel.onGround(), "Squirrel settles before interrupted rest"))
                .thenExecute(() -> {
                    ProblemReporter.Collector problems = new ProblemReporter.Collector();
                    TagValueOutput out = TagValueOutput.createWithContext(
                            problems, helper.getLevel().registryAccess());
                    squirrel.saveWithoutId(out);
                    CompoundTag saved = out.buildResult();
                    // Puts the squirrel three ticks into lie_down by editing the saved tag before
                    // loading it.
                    saved.putString("Phase", "lie_down");
                    saved.putLong("PhaseElapsed", 3L);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));

                    squirrel.push(player);
                    helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, squirrel.getPhase(),
                            "A player bump requests standing from partial lying");
                    helper.assertValueEqual(AnimalPhase.LIE_DOWN, squirrel.getSquirrelRiseOriginPhase(),
                            "Partial-rest origin synchronizes");
                    helper.assertValueEqual(0.15F, squirrel.getSquirrelRiseOriginSeconds(),
                            "Partial-rest elapsed time synchronizes");

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    squirrel.saveWithoutId(out);
                    saved = out.buildResult();
                    // Re-saved after the bump, so the tag holds LIE_TO_STAND; 10 ticks of rise
                    // progress must keep the LIE_DOWN origin at 0.15 seconds.
                    saved.putLong("PhaseElapsed", 10L);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.LIE_DOWN, squirrel.getSquirrelRiseOriginPhase(),
                            "Reload midway through rise retains origin");
                    helper.assertValueEqual(0.15F, squirrel.getSquirrelRiseOriginSeconds(),
                            "Reload midway through rise retains origin time");

                    helper.assertTrue(squirrel.hurtServer(helper.getLevel(), squirrel.damageSources().generic(), 1.0F),
                            "A second interruption really applies damage");
                    helper.assertValueEqual(AnimalPhase.IDLE, squirrel.getPhase(),
                            "Damage immediately frees the squirrel to escape");
                    helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, squirrel.getPreviousPhase(),
                            "Recovery keeps its interrupted rise source");
                    // 0.5F comes from the 10 rise ticks loaded above divided by 20.
                    helper.assertValueEqual(0.5F, squirrel.getPreviousElapsedSeconds(),
                            "Recovery keeps the exact interrupted rise time");

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    squirrel.saveWithoutId(out);
                    saved = out.buildResult();
                    saved.putLong("PhaseElapsed", 3L);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(AnimalPhase.LIE_DOWN, squirrel.getSquirrelRiseOriginPhase(),
                            "Recovery reload retains the original partial rest");
                    helper.assertValueEqual(0.15F, squirrel.getSquirrelRiseOriginSeconds(),
                            "Recovery reload retains the original partial-rest time");
                    helper.assertValueEqual(AnimalPhase.LIE_TO_STAND, squirrel.getPreviousPhase(),
                            "Recovery reload retains prior rise");
                    helper.assertValueEqual(0.5F, squirrel.getPreviousElapsedSeconds(),
                            "Recovery reload retains prior rise progress");
                    helper.assertValueEqual(3L, helper.getLevel().getGameTime() - squirrel.getPhaseStartTick(),
                            "Recovery reload retains blend clock");

                    // Reflective call to the non-public setPhase, stepping through locomotion
                    // phases that must not reset the recovery clock or its source fields.
                    try {
                        Method setPhase = FriendlyAnimal.class.getDeclaredMethod(
                                "setPhase", AnimalPhase.class);
                        setPhase.setAccessible(true);
                        long start = squirrel.getPhaseStartTick();
                        for (AnimalPhase next : List.of(AnimalPhase.WALK, AnimalPhase.IDLE, AnimalPhase.WALK)) {
                            setPhase.invoke(squirrel, next);
                            helper.assertValueEqual(next, squirrel.getPhase(), "Locomotion mode changes normally");
                            helper.assertValueEqual(start, squirrel.getPhaseStartTick(),
                                    "Mode changes do not restart recovery");
                            helper.assertValueEqual(
                                    AnimalPhase.LIE_TO_STAND, squirrel.getPreviousPhase(),
                                    "Mode changes preserve the actual recovery source");
                            helper.assertValueEqual(AnimalPhase.LIE_DOWN, squirrel.getSquirrelRiseOriginPhase(),
                                    "Mode changes preserve the origin");
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    squirrel.saveWithoutId(out);
                    saved = out.buildResult();
                    saved.putString("Phase", "idle");
                    saved.putLong("PhaseElapsed", 3L);
                    // Hand-written ordinary sleep recovery using the squirrel's own keys: origin
                    // idle, previous sleep, 2.0 seconds.
                    saved.putString("SquirrelRiseOriginPhase", "idle");
                    saved.putString("SquirrelRecoveryPreviousPhase", "sleep");
                    saved.putFloat("SquirrelRecoveryPreviousSeconds", 2.0F);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(
                            AnimalPhase.SLEEP, squirrel.getPreviousPhase(),
                            "Ordinary sleep recovery survives reload");
                    helper.assertValueEqual(
                            2.0F, squirrel.getPreviousElapsedSeconds(),
                            "Ordinary sleep recovery retains its source time");

                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    squirrel.saveWithoutId(out);
                    saved = out.buildResult();
                    // At 9 ticks into idle the sleep snapshot must already read IDLE.
                    saved.putLong("PhaseElapsed", 9L);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(
                            AnimalPhase.IDLE, squirrel.getPreviousPhase(),
                            "Completed recovery cannot revive the sleeping source");

                    // Reuses the tag from the previous step without re-saving, so it still carries
                    // the hand-written sleep recovery fields; only the elapsed time is raised to
                    // 80 ticks.
                    saved.putLong("PhaseElapsed", 80L);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(
                            AnimalPhase.IDLE, squirrel.getPreviousPhase(),
                            "Wrapped elapsed time cannot revive stale recovery fields");

                    // Repeats the 80-tick load from a fresh save, so the tag now reflects the
                    // state produced by the previous load.
                    out = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
                    squirrel.saveWithoutId(out);
                    saved = out.buildResult();
                    saved.putLong("PhaseElapsed", 80L);
                    squirrel.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
                    helper.assertValueEqual(
                            AnimalPhase.IDLE, squirrel.getPreviousPhase(),
                            "Long-idle loop wrap cannot replay a stale rest recovery");
                    helper.assertValueEqual(
                            baby, squirrel.isBaby(), "Repeated interruption preserves age variant");
                    helper.assertTrue(problems.isEmpty(), "Repeated-interruption save/load has no codec errors");
                })
                .thenSucceed();
    }

    /**
     * Checks that the bear uses its own rise durations, that every other species except penguin
     * keeps AnimalPhase's per-phase durations and elapsed-seconds values, and that a bear loaded
     * partway through a rise finishes the full bear duration on real ticks.
     */
    private static void bearRiseTimingReload(GameTestHelper helper, AnimalPhase rise, boolean baby) {
        // Bear rise lengths in ticks; at 20 ticks per second they are 2.0, 2.25 and 3.5 seconds.
        // Any other phase throws, but the static initializer only passes these three.
        int expected = switch (rise) {
            case SIT_TO_STAND -> 40;
            case LIE_TO_STAND -> 45;
            case WAKE_TO_STAND -> 70;
            default -> throw new IllegalArgumentException("Expected a rise phase");
        };

        helper.assertValueEqual(expected, AnimalSpecies.BROWN_BEAR.durationTicks(rise),
                "Bear runtime duration follows the lengthened authored clip");
        for (AnimalSpecies other : AnimalSpecies.values()) {
            if (other == AnimalSpecies.BROWN_BEAR || other == AnimalSpecies.PENGUIN) continue;
            for (AnimalPhase phase : AnimalPhase.values()) {
                helper.assertValueEqual(phase.durationTicks(), other.durationTicks(phase),
                        "Existing species retain every original phase duration");
                // Both calls receive the same tick value 10_000_003L, so the species-level
                // elapsedSeconds must return exactly what AnimalPhase computes for it.
                helper.assertValueEqual(phase.elapsedSeconds(10_000_003L), other.elapsedSeconds(phase, 10_000_003L),
                        "Existing species retain exact long-world snapshot behavior");
            }
        }

        FriendlyAnimal bear = helper.spawn(AnimalSpecies.BROWN_BEAR.entityType(), 4, 1, 4);
        bear.setAge(baby ? -24000 : 0);
        // One-element array so the executed step can hand the rise's start tick to the later wait
        // step.
        long[] start = {0L};
        // Two ticks past AnimalPhase's own duration for this rise. The bear must still be rising
        // at that point, as the one-tick delayed check below requires.
        int elapsed = rise.durationTicks() + 2;

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(bear.onGround(), "Bear settles before the rise fixture"))
                .thenExecute(() -> {
                    ProblemReporter.Collector problems = new ProblemReporter.Collector();
                    TagValueOutput output = TagValueOutput.createWithContext(
                            problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(output);
                    CompoundTag saved = output.buildResult();
                    saved.putString("Phase", rise.animationName());
                    saved.putLong("PhaseElapsed", elapsed);
                    saved.putInt("RestCooldown", 2400);
                    bear.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));

                    // The reload must keep the rise phase even though PhaseElapsed is already
                    // beyond AnimalPhase's own clip length.
                    helper.assertValueEqual(rise, bear.getPhase(), "Reload keeps the active rise");
                    helper.assertValueEqual((long) elapsed, helper.getLevel().getGameTime() - bear.getPhaseStartTick(),
                            "Reload must not clamp the bear to the older shorter animation");
                    // The snapshot is elapsed ticks over 20 with no clamping; for example, if
                    // elapsed were 42 it would read 2.1F.
                    helper.assertValueEqual(elapsed / 20.0F, bear.getPreviousElapsedSeconds(),
                            "Reload snapshot retains the exact extended rise time");
                    helper.assertValueEqual(baby, bear.isBaby(), "Reload preserves adult/cub identity");
                    // Only cubs are checked for 0.54F, the same cub scale that
                    // bearCubPersistenceAndGrowth asserts.
                    if (baby) {
                        helper.assertValueEqual(0.54F, bear.getAgeScale(),
                                "Cub age scale remains stable during a rise");
                    }

                    // A second save/load straight from the first must give the same progress, so
                    // the value written back does not drift or get clamped.
                    TagValueOutput roundTrip = TagValueOutput.createWithContext(
                            problems, helper.getLevel().registryAccess());
                    bear.saveWithoutId(roundTrip);
                    bear.load(TagValueInput.create(
                            problems, helper.getLevel().registryAccess(), roundTrip.buildResult()));
                    helper.assertValueEqual((long) elapsed,
                            helper.getLevel().getGameTime() - bear.getPhaseStartTick(),
                            "A second save/load keeps the same progress");
                    helper.assertTrue(problems.isEmpty(),
                            "Extended rise serialization has no codec errors");
                    // Start tick of the rise after reloading. Since it equals game time minus
                    // elapsed, the later difference measures the whole rise, including the part
                    // that was only loaded.
                    start[0] = bear.getPhaseStartTick();
                    // One tick later the bear must still be in the rise phase; it would already
                    // have left if the shorter AnimalPhase duration were used.
                    helper.runAfterDelay(1, () -> helper.assertValueEqual(rise, bear.getPhase(),
                            "Bear must continue rising beyond the old phase endpoint"));
                })
                .thenWaitUntil(() -> {
                    helper.assertValueEqual(AnimalPhase.IDLE, bear.getPhase(),
                            "Completed rise releases to idle");
                    helper.assertValueEqual(rise, bear.getPreviousPhase(),
                            "Completion synchronizes the rise as previous");
                    // Ticks from the rise's effective start to the IDLE start. For SIT_TO_STAND
                    // the check passes at 40 or 41, allowing one tick of scheduling slack.
                    long actual = bear.getPhaseStartTick() - start[0];
                    helper.assertTrue(actual >= expected && actual <= expected + 1L,
                            "Real entity ticks complete the entire bear rise: " + actual);
                    // Exact clip endpoint in seconds: 40/20 = 2.0F, 45/20 = 2.25F, 70/20 = 3.5F.
                    helper.assertValueEqual(expected / 20.0F, bear.getPreviousElapsedSeconds(),
                            "Completion snapshot reaches the new clip endpoint exactly");
                })
                .thenSucceed();
    }

    /**
     * Runs adult, cub, then adult again, so the last pass proves that dimensions and picking
     * return after the cub state. Each pass checks collision size, eye height, pick padding, two
     * rays against the padded box, the vanilla entity picker from front and side, and feeding the
     * picked bear.
     */
    private static void bearBodyBoundsAndInteraction(GameTestHelper helper) {
        FriendlyAnimal bear = helper.spawn(AnimalSpecies.BROWN_BEAR.entityType(), 4, 1, 4);
        bear.setNoAi(true);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);

        // With AI off the bear stays at its spawn spot, so each ray is built from its current
        // position.
        for (boolean baby : new boolean[]{false, true, false}) {
            bear.setAge(baby ? -24000 : 0);
            helper.assertValueEqual(baby ? 0.8F : 1.55F, bear.getBbWidth(), "Age-specific collision width");
            helper.assertValueEqual(baby ? 1.06F : 1.98F, bear.getBbHeight(), "Age-specific collision height");
            helper.assertValueEqual(baby ? 0.77F : 1.5F, bear.getEyeHeight(), "Eyes follow age-specific head level");
            helper.assertValueEqual(baby ? 0.1F : 0.18F, bear.getPickRadius(), "Selection padding remains modest");

            Vec3 center = bear.position();
            // The selection box is the collision box grown by the pick radius on every side. This
            // is the box the ray checks below and the width limit at the end measure.
            AABB pick = bear.getBoundingBox().inflate(bear.getPickRadius());
            double eye = bear.getEyeHeight();
            helper.assertTrue(pick.clip(center.add(0.0D, eye, -3.0D), center.add(0.0D, eye, 0.0D)).isPresent(),
                    "Face-on head ray selects bear");
            // The side ray runs at three quarters of eye height to aim at the torso rather than
            // the head.
            helper.assertTrue(pick.clip(center.add(-3.0D, eye * 0.75D, 0.0D), center.add(0.0D, eye * 0.75D, 0.0D))
                            .isPresent(), "Side torso ray selects bear");
            // Each start point lies 3 blocks out, facing the head from the front and from the
            // side, and the ray ends at the head. Only the bear passes the filter, so any hit must
            // be the bear.
            for (Vec3 start : new Vec3[]{center.add(0.0D, eye, -3.0D), center.add(-3.0D, eye, 0.0D)}) {
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                        player, start, center.add(0.0D, eye, 0.0D),
                        bear.getBoundingBox().inflate(4.0D), entity -> entity == bear, 16.0D);
                helper.assertTrue(hit != null && hit.getEntity() == bear,
                        "Production entity picker resolves frontal head and side torso");
                // Age and love are reset inside this inner loop because the previous feeding moved
                // the age forward or set love mode, which would change this feeding's result.
                bear.setAge(baby ? -24000 : 0);
                bear.resetLove();
                ItemStack berries = new ItemStack(Items.SWEET_BERRIES, 2);
                player.setItemInHand(InteractionHand.MAIN_HAND, berries);
                FriendlyAnimal selected = (FriendlyAnimal) hit.getEntity();
                helper.assertTrue(selected.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                        "Selected bear accepts its breeding/growth food");
                helper.assertValueEqual(1, berries.getCount(), "Selected feeding consumes one berry");
                // A cub must move toward adulthood yet stay a baby, while an adult must enter love
                // mode.
                helper.assertTrue(baby ? bear.getAge() > -24000 && bear.isBaby() : bear.isInLove(),
                        "Selected food has correct age-specific result");
            }
            // Padded width limits: adult 1.55 + 2 × 0.18 = 1.91 < 1.92 and cub 0.8 + 2 × 0.1 = 1.0
            // < 1.01, so any extra padding fails.
            helper.assertTrue(pick.getXsize() < (baby ? 1.01D : 1.92D), "No invisible full-length square selection box");
            if (!baby) {
                helper.assertTrue(bear.getBbHeight() > 1.8F, "Adult collision height exceeds standing player");
            }
        }
        helper.succeed();
    }

    /**
     * Checks the cub's scale against other species' babies, then saves the cub, disables bears and
     * reloads the cub into a fresh entity. The reloaded cub must be admitted, keep age, health and
     * size, grow from berries without love, and take adult dimensions when set to age 0.
     */
    private static void bearCubPersistenceAndGrowth(GameTestHelper helper) {
        AnimalSpecies species = AnimalSpecies.BROWN_BEAR;
        FriendlyAnimal cub = helper.spawn(species.entityType(), 3, 1, 3);
        cub.setNoAi(true);
        cub.setAge(-24000);
        cub.setHealth(10.0F);

        helper.assertValueEqual(0.54F, cub.getAgeScale(), "Cub collision scale fits its separate large-headed mesh");
        helper.assertTrue(cub.getBbHeight() >= 1.04F, "Cub head lies within its clickable vertical bounds");
        for (AnimalSpecies other : AnimalSpecies.values()) {
            // Only species declared before SQUIRREL in the enum, other than the bear, are held to
            // the 0.5F baby scale.
            if (other == species || other.ordinal() >= AnimalSpecies.SQUIRREL.ordinal()) continue;
            FriendlyAnimal otherBaby = animal(helper, other);
            otherBaby.setAge(-24000);
            helper.assertValueEqual(0.5F, otherBaby.getAgeScale(), "Existing species keep their original baby scale");
        }
        float cubWidth = cub.getBbWidth();
        float cubHeight = cub.getBbHeight();

        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        cub.saveWithoutId(output);
        // create builds the entity without adding it to the level; load then fills it from the tag
        // saved above.
        FriendlyAnimal restored = species.entityType().create(
                helper.getLevel(), EntitySpawnReason.LOAD);
        helper.assertTrue(restored != null, "Bear cub reload target exists");

        // The flag is switched off inside the try and restored in finally, so the later steps and
        // any other running test see the value from before this body.
        boolean enabled = species.config().enabled.get();
        try {
            species.config().enabled.set(false);
            restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
            // Posts the join event as loaded from disk; no listener may cancel it, even with bears
            // disabled.
            helper.assertFalse(NeoForge.EVENT_BUS.post(
                    new EntityJoinLevelEvent(restored, helper.getLevel(), true)).isCanceled(),
                    "Disabling new bears must preserve a saved cub");
            helper.assertValueEqual(species, restored.getSpecies(), "Saved cub keeps immutable bear identity");
            helper.assertValueEqual(-24000, restored.getAge(), "Saved cub keeps its exact growth age");
            helper.assertValueEqual(10.0F, restored.getHealth(), "Saved cub keeps its health");
            helper.assertValueEqual(cubWidth, restored.getBbWidth(), "Saved cub keeps baby collision width");
            helper.assertValueEqual(cubHeight, restored.getBbHeight(), "Saved cub keeps baby collision height");
            // Written as assertFalse of an inequality, so it passes only when the offering phase
            // is exactly NONE.
            helper.assertFalse(restored.getOfferingPhase() != RaccoonOfferingPhase.NONE,
                    "Bear cub cannot perform raccoon offerings");

            ServerPlayer player = helper.makeMockServerPlayerInLevel();
            player.setGameMode(GameType.SURVIVAL);
            ItemStack berries = new ItemStack(Items.SWEET_BERRIES, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, berries);
            helper.assertTrue(restored.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Disabled saved cub still accepts beneficial growth food");
            helper.assertTrue(restored.getAge() > -24000 && restored.isBaby(),
                    "Berries advance cub age without instant adulthood");
            helper.assertValueEqual(1, berries.getCount(), "Cub growth consumes exactly one berry");
            helper.assertFalse(restored.isInLove(), "Cub growth never enters love mode");

            // Age 0 makes it an adult; width and height must both grow past the cub values
            // recorded before saving.
            restored.setAge(0);
            helper.assertFalse(restored.isBaby(), "Maturing uses the adult appearance state");
            helper.assertTrue(restored.getBbWidth() > cubWidth && restored.getBbHeight() > cubHeight,
                    "Maturation restores larger adult collision dimensions");
            helper.assertValueEqual(0, restored.getAppearance(), "Bear keeps its single adult appearance");
            helper.assertValueEqual(species, restored.getSpecies(), "Maturation cannot change species");
            helper.assertTrue(problems.isEmpty(), "Cub save/load has no codec errors");
        } finally {
            species.config().enabled.set(enabled);
        }
        helper.succeed();
    }

    /**
     * Walks an adult squirrel through its stats and picking, checks that earlier species' pick
     * padding matches RefitVisualBounds or a fixed value, then turns it into a baby. The baby is
     * fed, saved, reloaded into a fresh entity with squirrels disabled, fed again and matured.
     */
    private static void squirrelBabyPersistenceAndGrowth(GameTestHelper helper) {
        AnimalSpecies species = AnimalSpecies.SQUIRREL;
        // The squirrel starts as an adult. Adult stats and picking are checked first, and it
        // becomes a baby further down.
        FriendlyAnimal squirrel = helper.spawn(species.entityType(), 3, 1, 3);
        squirrel.setNoAi(true);

        helper.assertValueEqual(6.0F, squirrel.getMaxHealth(), "Squirrel has three hearts");
        // Float and double results are compared within 1e-5 rather than exactly, because the
        // expected dimensions come from float arithmetic.
        helper.assertTrue(Math.abs(squirrel.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.22D) < 1.0e-5D,
                "Squirrel movement speed is registered independently");
        helper.assertTrue(Math.abs(squirrel.getBbWidth() - 0.4F) < 1.0e-5F, "Adult squirrel collision width");
        helper.assertTrue(Math.abs(squirrel.getBbHeight() - 0.52F) < 1.0e-5F, "Adult squirrel collision height");
        helper.assertTrue(Math.abs(squirrel.getEyeHeight() - 0.39F) < 1.0e-5F, "Adult squirrel eye height");
        assertSquirrelPicking(helper, squirrel, false);
        for (AnimalSpecies original : AnimalSpecies.values()) {
            // Only species declared before SQUIRREL in the enum are checked. Each is created
            // without being added to the level.
            if (original.ordinal() >= AnimalSpecies.SQUIRREL.ordinal()) continue;
            FriendlyAnimal existing = original.entityType().create(
                    helper.getLevel(), EntitySpawnReason.LOAD);
            helper.assertTrue(existing != null, "Original species remains constructible for selection regression");
            RefitVisualBounds.Envelope refit =
                    RefitVisualBounds.forVariant(original.id(), false, existing.getAppearance());
            if (refit != null) {
                helper.assertValueEqual(refit.pickPadding(), existing.getPickRadius(),
                        "Reviewed refit selection remains independently age/species-defined");
            } else {
                helper.assertValueEqual(original == AnimalSpecies.BROWN_BEAR ? 0.18F : 0.0F,
                        existing.getPickRadius(), "Unchanged species selection padding remains independently defined");
            }
        }
        Capybara capybara = FriendlyAnimals.CAPYBARA.get().create(
                helper.getLevel(), EntitySpawnReason.LOAD);
        helper.assertTrue(capybara != null, "Capybara remains constructible for selection regression");
        helper.assertValueEqual(0.0F, capybara.getPickRadius(), "Capybara selection remains unchanged");

        squirrel.setAge(-24000);
        // Baby values are the adult ones times the 0.7 scale: 0.4 × 0.7 = 0.28 wide, 0.52 × 0.7 =
        // 0.364 high, 0.39 × 0.7 = 0.273 eye height.
        helper.assertValueEqual(0.7F, squirrel.getAgeScale(), "Baby scale fits the separate mesh");
        helper.assertTrue(Math.abs(squirrel.getBbWidth() - 0.28F) < 1.0e-5F, "Baby squirrel collision width");
        helper.assertTrue(Math.abs(squirrel.getBbHeight() - 0.364F) < 1.0e-5F, "Baby squirrel collision height");
        helper.assertTrue(Math.abs(squirrel.getEyeHeight() - 0.273F) < 1.0e-5F, "Baby squirrel eye height");
        assertSquirrelPicking(helper, squirrel, true);

        // Health 2.0 leaves room for one heart, which is 2 health points, so a heal brings it to
        // 4.0.
        squirrel.setHealth(2.0F);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        ItemStack seeds = new ItemStack(Items.PUMPKIN_SEEDS, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, seeds);
        helper.assertTrue(squirrel.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(), "Baby forage heals");
        helper.assertValueEqual(4.0F, squirrel.getHealth(), "Baby healing grants one heart");
        helper.assertValueEqual(1, seeds.getCount(), "Beneficial baby feeding consumes one seed");
        helper.assertValueEqual(-24000, squirrel.getAge(), "Seed forage never advances growth");

        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        squirrel.saveWithoutId(output);
        FriendlyAnimal restored = species.entityType().create(
                helper.getLevel(), EntitySpawnReason.LOAD);
        helper.assertTrue(restored != null, "Saved baby has a registered reload target");

        boolean enabled = species.config().enabled.get();
        try {
            species.config().enabled.set(false);
            restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
            helper.assertFalse(
                    NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(restored, helper.getLevel(), true)).isCanceled(),
                    "Disabling squirrel creation preserves saved babies");
            helper.assertValueEqual(species, restored.getSpecies(), "Saved baby keeps its registry species");
            helper.assertValueEqual(-24000, restored.getAge(), "Saved baby keeps its growth age");
            helper.assertValueEqual(4.0F, restored.getHealth(), "Saved baby keeps its health");
            // Saved and loaded in the same tick as the heal, so the full 100-tick healing cooldown
            // is expected to come back.
            helper.assertValueEqual(100, restored.getFoodCooldownTicks(), "Saved baby keeps healing cooldown");
            helper.assertValueEqual(squirrel.getBbWidth(), restored.getBbWidth(), "Saved baby keeps clickable width");
            helper.assertValueEqual(squirrel.getBbHeight(), restored.getBbHeight(), "Saved baby keeps clickable height");
            helper.assertValueEqual(squirrel.getEyeHeight(), restored.getEyeHeight(), "Saved baby keeps eye height");
            // During the cooldown a seed click is still claimed with CONSUME but takes nothing, so
            // the stack stays at 1.
            helper.assertValueEqual(InteractionResult.CONSUME,
                    restored.mobInteract(player, InteractionHand.MAIN_HAND),
                    "Saved healing cooldown still handles an accepted seed click");
            helper.assertValueEqual(1, seeds.getCount(), "Cooldown click keeps its seed");

            ItemStack apples = new ItemStack(Items.APPLE, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, apples);
            helper.assertTrue(restored.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "A disabled saved baby still accepts growth food");
            helper.assertTrue(restored.getAge() > -24000 && restored.isBaby(), "Apple advances baby age gradually");
            helper.assertValueEqual(1, apples.getCount(), "Growth consumes exactly one apple");
            helper.assertFalse(restored.isInLove(), "Baby growth cannot enter love mode");

            // Setting age 0 must switch to the adult variant at scale 1.0, returning to the 0.52
            // adult height checked at the start.
            restored.setAge(0);
            helper.assertFalse(restored.isBaby(), "Maturation selects the adult variant");
            helper.assertValueEqual(1.0F, restored.getAgeScale(), "Adult restores full collision scale");
            helper.assertTrue(Math.abs(restored.getBbHeight() - 0.52F) < 1.0e-5F,
                    "Maturation restores adult hitbox");
            helper.assertValueEqual(0, restored.getAppearance(), "Squirrel keeps one adult appearance");
            helper.assertTrue(problems.isEmpty(), "Squirrel baby save/load has no codec errors");
        } finally {
            species.config().enabled.set(enabled);
        }
        helper.succeed();
    }

    /**
     * Rays aimed just outside the physical box must miss it, yet the vanilla entity picker, which
     * grows the box by the pick radius, must hit the squirrel. Each target is a height and a
     * sideways offset, and each ray crosses the squirrel along x from both directions.
     */
    private static void assertSquirrelPicking(GameTestHelper helper, FriendlyAnimal squirrel, boolean baby) {
        helper.assertValueEqual(0.12F, squirrel.getPickRadius(),
                "Squirrel uses its validated visible-head selection padding");
        float width = squirrel.getBbWidth();
        float height = squirrel.getBbHeight();
        Player observer = helper.makeMockPlayer(GameType.SURVIVAL);
        // Adult targets: 0.25 beside a 0.2 half-width, and 0.60 above a 0.52 top, both outside the
        // bare box; with 0.12 padding the limits become 0.32 and 0.64. Baby targets: 0.18 against
        // 0.14, and 0.41 against 0.364, reached at 0.26 and 0.484.
        double[][] targets = baby
                ? new double[][]{{0.30D, 0.18D}, {0.41D, 0.0D}}
                : new double[][]{{0.43D, 0.25D}, {0.60D, 0.0D}};
        for (double[] target : targets) {
            for (int side : new int[]{-1, 1}) {
                Vec3 start = squirrel.position().add(side, target[0], target[1]);
                Vec3 end = squirrel.position().add(-side, target[0], target[1]);
                helper.assertTrue(squirrel.getBoundingBox().clip(start, end).isEmpty(),
                        "Visible-head ray intentionally misses the unchanged physical collision box");
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                        observer, start, end, squirrel.getBoundingBox().inflate(2.0D), entity -> entity == squirrel, 4.0D);
                helper.assertTrue(hit != null && hit.getEntity() == squirrel,
                        "Actual entity picking selects the " + (baby ? "baby" : "adult") + " side cheek or upper head");
            }
        }
        // Width and height are read before and after picking, so any picking step that resized the
        // collision box would fail here.
        helper.assertValueEqual(width, squirrel.getBbWidth(), "Selection must not enlarge physical collision width");
        helper.assertValueEqual(height, squirrel.getBbHeight(), "Selection must not enlarge physical collision height");
    }

    /**
     * Builds the baby-follow goal by reflection and checks that it ignores a nearer adult gundi
     * and a sibling baby and selects only an adult squirrel. It also checks that the goal stops
     * when the baby matures or the adult is removed, and that stop clears the parent field.
     */
    private static void squirrelParentIsolation(GameTestHelper helper) {
        FriendlyAnimal baby = helper.spawn(AnimalSpecies.SQUIRREL.entityType(), 2, 1, 2);
        baby.setAge(-24000);
        baby.setNoAi(true);
        FriendlyAnimal other = helper.spawn(AnimalSpecies.GUNDI.entityType(), 3, 1, 2);
        other.setAge(0);
        other.setNoAi(true);
        FriendlyAnimal sibling = helper.spawn(AnimalSpecies.SQUIRREL.entityType(), 3, 1, 3);
        sibling.setAge(-24000);
        sibling.setNoAi(true);
        try {
            // SpeciesFollowParentGoal is found among FriendlyAnimal's declared nested classes by
            // simple name; orElseThrow fails the test if it is absent. Its constructor and parent
            // field are opened with setAccessible.
            Class<?> goalClass = Arrays.stream(FriendlyAnimal.class.getDeclaredClasses())
                    .filter(type -> type.getSimpleName().equals("SpeciesFollowParentGoal"))
                    .findFirst().orElseThrow();
            Constructor<?> constructor = goalClass.getDeclaredConstructor(FriendlyAnimal.class);
            constructor.setAccessible(true);
            Goal goal = (Goal) constructor.newInstance(baby);

            // At this point only the gundi and the sibling baby are nearby, so no valid parent
            // exists yet.
            helper.assertFalse(goal.canUse(), "A baby cannot follow other species or another baby");
            FriendlyAnimal adult = helper.spawn(AnimalSpecies.SQUIRREL.entityType(), 6, 1, 2);
            adult.setAge(0);
            adult.setNoAi(true);
            helper.assertTrue(goal.canUse(), "A nearby same-species adult enables following");
            Field parent = goalClass.getDeclaredField("parent");
            parent.setAccessible(true);
            helper.assertTrue(parent.get(goal) == adult,
                    "Follow selects squirrel adult despite a nearer gundi and sibling");
            goal.start();
            helper.assertTrue(goal.canContinueToUse(), "A live squirrel adult at following range remains valid");
            baby.setAge(0);
            helper.assertFalse(goal.canContinueToUse(), "Maturation stops baby-follow behavior");
            helper.assertFalse(goal.canUse(), "Adults never start following a parent");
            // Returning the baby to baby age lets canUse pick the same adult again before the
            // adult is discarded.
            baby.setAge(-24000);
            helper.assertTrue(goal.canUse(), "A restored baby can select the same adult");
            adult.discard();
            helper.assertFalse(goal.canContinueToUse(), "A removed adult immediately invalidates the target");
            goal.stop();
            helper.assertTrue(parent.get(goal) == null, "Stopping clears the old parent");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        helper.succeed();
    }

    /**
     * Checks seeds as non-breeding forage, apples and berries as breeding treats, rejected foods,
     * spawn eggs used on an adult and in a dispenser, and the squirrel sound events. Clicks go
     * through interactWithItemFallback, so an unclaimed click would fall through to normal item
     * use.
     */
    private static void squirrelFoodsAndSpawnInputs(GameTestHelper helper) {
        FriendlyAnimal squirrel = helper.spawn(AnimalSpecies.SQUIRREL.entityType(), 4, 1, 4);
        squirrel.setAge(0);
        squirrel.setNoAi(true);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);

        for (var item : List.of(Items.WHEAT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.BEETROOT_SEEDS)) {
            ItemStack seeds = new ItemStack(item, 3);
            helper.assertTrue(squirrel.isDietFood(seeds), "Each seed fallback belongs to squirrel forage");
            helper.assertFalse(squirrel.isFood(seeds), "Seed forage is never breeding food");
            // Each hand is tried separately. A full-health squirrel must claim the click so that
            // item use never runs, and the stack of 3 stays intact.
            for (InteractionHand hand : InteractionHand.values()) {
                player.setItemInHand(hand, seeds);
                helper.assertValueEqual(InteractionResult.CONSUME,
                        interactWithItemFallback(helper, player, squirrel, hand),
                        "Healthy accepted seeds handle both hands without item fallback");
                helper.assertValueEqual(3, seeds.getCount(), "No-benefit seed click is non-consuming");
            }
        }

        for (var item : List.of(Items.APPLE, Items.SWEET_BERRIES)) {
            ItemStack treat = new ItemStack(item, 2);
            helper.assertTrue(squirrel.isFood(treat), "Both configured treats support breeding and growth");
            // A positive age is the vanilla breeding cooldown, so a fed treat has no effect and
            // must be left in the hand.
            squirrel.setAge(6000);
            player.setItemInHand(InteractionHand.MAIN_HAND, treat);
            helper.assertValueEqual(InteractionResult.CONSUME,
                    interactWithItemFallback(helper, player, squirrel, InteractionHand.MAIN_HAND),
                    "Breeding cooldown handles healthy treats without player item use");
            helper.assertValueEqual(2, treat.getCount(), "No-benefit treat click preserves its item");
        }

        for (var item : List.of(Items.COD, Items.SALMON, Items.EGG, Items.BAMBOO, Items.HAY_BLOCK,
                Items.COOKIE, Items.GLOW_BERRIES, Items.GOLDEN_APPLE, Items.COCOA_BEANS)) {
            helper.assertFalse(squirrel.isDietFood(new ItemStack(item)), "Non-diet or excluded squirrel food stays rejected");
        }

        squirrel.setAge(0);
        ItemStack eggs = new ItemStack(FriendlyAnimals.SQUIRREL_SPAWN_EGG.get(), 3);
        // Using the egg on an adult follows the vanilla egg-on-parent path and must produce one
        // baby at the 0.364 baby height.
        Optional<Mob> offspring = SpawnEggItem.spawnOffspringFromSpawnEgg(
                player, squirrel, AnimalSpecies.SQUIRREL.entityType(), helper.getLevel(),
                Vec3.atCenterOf(helper.absolutePos(new BlockPos(4, 1, 5))), eggs);
        helper.assertTrue(offspring.isPresent() && offspring.get().isBaby(),
                "Egg on adult produces a real squirrel baby");
        helper.assertTrue(offspring.get().getType() == AnimalSpecies.SQUIRREL.entityType(),
                "Egg child preserves species");
        helper.assertTrue(Math.abs(offspring.get().getBbHeight() - 0.364F) < 1.0e-5F,
                "Egg child receives the correct baby hitbox");
        helper.assertValueEqual(2, eggs.getCount(), "Egg offspring consumes exactly one egg");

        int before = helper.getEntities(AnimalSpecies.SQUIRREL.entityType()).size();
        // A south-facing dispenser is placed in the pen, and its registered egg behavior is called
        // directly on a copy of the remaining stack of two eggs.
        BlockPos dispenserPos = helper.absolutePos(new BlockPos(4, 1, 2));
        BlockState state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.SOUTH);
        helper.getLevel().setBlockAndUpdate(dispenserPos, state);
        DispenserBlockEntity blockEntity = (DispenserBlockEntity) helper.getLevel().getBlockEntity(dispenserPos);
        DispenseItemBehavior behavior = DispenserBlock.DISPENSER_REGISTRY.get(eggs.getItem());
        helper.assertTrue(behavior != null, "Squirrel egg has its guarded dispenser behavior");
        ItemStack remaining = behavior.dispense(new BlockSource(helper.getLevel(), dispenserPos, state, blockEntity),
                eggs.copy());
        // Dispensing from the two-egg copy leaves one egg and adds exactly one squirrel to the
        // level count taken before.
        helper.assertValueEqual(1, remaining.getCount(), "Enabled dispenser consumes one egg");
        helper.assertValueEqual(before + 1, helper.getEntities(AnimalSpecies.SQUIRREL.entityType()).size(),
                "Enabled dispenser adds one squirrel");

        for (String action : List.of("ambient", "hurt", "death")) {
            Identifier soundId = id("entity.squirrel." + action);
            helper.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(soundId),
                    "Dedicated squirrel sound event exists: " + action);
        }
        helper.succeed();
    }

    /**
     * Calls the protected getSoundVolume by reflection for every species at both ages and compares
     * it with a per-species table. It also samples voice pitch sixteen times against vanilla's age
     * ranges, then checks the capybara's own getSoundVolume.
     */
    private static void speciesSoundVolumeByAge(GameTestHelper helper) {
        try {
            Method volume = FriendlyAnimal.class.getDeclaredMethod("getSoundVolume");
            volume.setAccessible(true);
            for (AnimalSpecies species : AnimalSpecies.values()) {
                FriendlyAnimal animal = animal(helper, species);
                for (boolean baby : new boolean[]{false, true}) {
                    animal.setAge(baby ? -24000 : 0);
                    // Expected volume table: squirrel 0.4 at both ages; bear 0.48 as a cub only,
                    // so an adult bear falls through to 0.65; deer 0.5; otter, duck and skunk
                    // 0.45; every other species 0.65.
                    float expected = species == AnimalSpecies.SQUIRREL ? 0.4F
                            : species == AnimalSpecies.BROWN_BEAR && baby ? 0.48F
                            : species == AnimalSpecies.DEER ? 0.5F
                            : species == AnimalSpecies.OTTER
                                    || species == AnimalSpecies.DUCK
                                    || species == AnimalSpecies.SKUNK
                                    ? 0.45F : 0.65F;
                    float actual = (float) volume.invoke(animal);
                    helper.assertTrue(Math.abs(actual - expected) < 1.0e-5F,
                            species.id() + " " + (baby ? "baby" : "adult") + " keeps its intended sound volume");
                    // Vanilla voice pitch is a random spread of ±0.2 around 1.0 for adults and 1.5
                    // for babies, which gives the 0.8–1.2 and 1.3–1.7 bounds checked across the
                    // samples.
                    for (int sample = 0; sample < 16; sample++) {
                        float pitch = animal.getVoicePitch();
                        helper.assertTrue(pitch >= (baby ? 1.3F : 0.8F) - 1.0e-5F
                                        && pitch <= (baby ? 1.7F : 1.2F) + 1.0e-5F,
                                species.id() + " preserves vanilla age-dependent voice pitch");
                    }
                }
                // The created animal was never added to the level; discard marks it removed before
                // the next species is created.
                animal.discard();
            }

            // Capybara is looked up with its own getDeclaredMethod, so the class must declare
            // getSoundVolume itself.
            Method capyVolume = Capybara.class.getDeclaredMethod("getSoundVolume");
            capyVolume.setAccessible(true);
            Capybara capybara = FriendlyAnimals.CAPYBARA.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
            helper.assertTrue(capybara != null, "Capybara can be created for audio regression check");
            for (boolean baby : new boolean[]{false, true}) {
                capybara.setAge(baby ? -24000 : 0);
                helper.assertTrue(Math.abs((float) capyVolume.invoke(capybara) - 0.65F) < 1.0e-5F,
                        "Capybara volume remains unchanged at both ages");
            }
        } catch (ReflectiveOperationException exception) {
            // A reflection failure is rethrown unchecked so the framework reports it as a test
            // failure.
            throw new IllegalStateException("Cannot inspect protected species audio hook", exception);
        }
        helper.succeed();
    }

    /**
     * Checks the custom tab's registry id, translation key and icon, then builds it twice with the
     * same parameters. Both passes must list exactly the ten eggs in order, in display and in
     * search. The vanilla Spawn Eggs tab must leave out the squirrel egg and still contain each of
     * the ten.
     */
    private static void creativeTabContents(GameTestHelper helper) {
        CreativeModeTab tab = FriendlyAnimals.FRIENDLY_ANIMALS_TAB.get();
        helper.assertTrue(id("friendly_animals").equals(
                BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab)), "Custom creative tab must be registered under its stable ID");
        helper.assertTrue(tab.getDisplayName().getContents() instanceof TranslatableContents title
                        && title.getKey().equals("itemGroup.friendlyanimals"),
                "Creative tab must use its translation key");
        helper.assertTrue(tab.getIconItem().is(FriendlyAnimals.CAPYBARA_SPAWN_EGG.get()), "Creative tab icon must be the capybara egg");
        List<SpeciesSpawnEggItem> eggs = List.of(
                FriendlyAnimals.CAPYBARA_SPAWN_EGG.get(),
                FriendlyAnimals.RACCOON_SPAWN_EGG.get(),
                FriendlyAnimals.RED_PANDA_SPAWN_EGG.get(),
                FriendlyAnimals.GUNDI_SPAWN_EGG.get(),
                FriendlyAnimals.BROWN_BEAR_SPAWN_EGG.get(),
                FriendlyAnimals.DEER_SPAWN_EGG.get(),
                FriendlyAnimals.OTTER_SPAWN_EGG.get(),
                FriendlyAnimals.DUCK_SPAWN_EGG.get(),
                FriendlyAnimals.SKUNK_SPAWN_EGG.get(),
                FriendlyAnimals.PENGUIN_SPAWN_EGG.get()
        );
        List<Item> expected = new ArrayList<>(eggs);
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(
                helper.getLevel().enabledFeatures(), false, helper.getLevel().registryAccess());
        // Building twice shows that a rebuild does not duplicate or reorder entries.
        for (int repeat = 0; repeat < 2; repeat++) {
            tab.buildContents(parameters);
            helper.assertTrue(tab.getDisplayItems().stream().map(ItemStack::getItem).toList().equals(expected),
                    "Custom tab must contain exactly the ten eggs in the declared order");
            helper.assertTrue(tab.getSearchTabDisplayItems().stream().map(ItemStack::getItem).toList().equals(expected),
                    "All custom items must remain available to creative search");
        }
        CreativeModeTab vanilla = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.SPAWN_EGGS);
        // The vanilla tab is built with the same parameters before its lists are read; the
        // squirrel egg must be absent from both lists.
        vanilla.buildContents(parameters);
        helper.assertTrue(vanilla.getDisplayItems().stream().noneMatch(
                        stack -> stack.is(FriendlyAnimals.SQUIRREL_SPAWN_EGG.get())),
                "Shelved squirrel egg must stay out of vanilla creative display");
        helper.assertTrue(vanilla.getSearchTabDisplayItems().stream().noneMatch(
                        stack -> stack.is(FriendlyAnimals.SQUIRREL_SPAWN_EGG.get())),
                "Shelved squirrel egg must stay out of vanilla creative search");
        for (SpeciesSpawnEggItem egg : eggs) {
            helper.assertTrue(vanilla.getDisplayItems().stream().anyMatch(stack -> stack.is(egg)),
                    "Vanilla Spawn Eggs listing must be preserved");
        }
        helper.succeed();
    }

    /**
     * Checks the species' registry ids, then uses its spawn egg in survival on the floor block and
     * round-trips the spawned animal through save/load. It then runs the forage flow (healthy
     * no-op, heal, cooldown no-op, cooldown kept after reload), baby growth from a treat, and a
     * list of rejected items.
     */
    private static void spawnAndPersistence(GameTestHelper helper, AnimalSpecies species) {
        EntityType<FriendlyAnimal> type = species.entityType();
        helper.assertTrue(id(species.id()).equals(BuiltInRegistries.ENTITY_TYPE.getKey(type)),
                "Species entity type must be registered under the public mod ID");

        Item egg = BuiltInRegistries.ITEM.getValue(id(species.id() + "_spawn_egg"));
        helper.assertTrue(egg instanceof SpawnEggItem, "Species spawn egg must be registered");
        ItemStack stack = new ItemStack(egg);
        helper.assertTrue(SpawnEggItem.spawnsEntity(stack, type),
                "Spawn egg's entity data component must reference the animal type");
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = helper.absolutePos(new BlockPos(4, 0, 4));
        // Targets the top face of the pen floor, so the egg spawns the animal on the block above
        // it.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        helper.assertTrue(stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction(),
                "Using the registered spawn egg must succeed");
        // The stack holds one egg, so survival use must leave it empty.
        helper.assertTrue(stack.isEmpty(), "Survival spawning must consume one spawn egg");

        FriendlyAnimal original = helper.findOneEntity(type);
        helper.assertTrue(original.isAlive(), "Spawned animal must be alive");
        helper.assertTrue(original.getMaxHealth() > 0.0F, "Entity attributes must be registered");
        helper.assertTrue(original.getAppearance() == 0 || original.getAppearance() == 1,
                "Adult appearance must be female or male");

        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        original.saveWithoutId(output);
        FriendlyAnimal restored = type.create(helper.getLevel(), EntitySpawnReason.LOAD);
        helper.assertTrue(restored != null, "Registered type must construct a reload target");
        restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
        helper.assertValueEqual(original.getAppearance(), restored.getAppearance(),
                "Appearance must survive ValueOutput/ValueInput save and load");
        helper.assertValueEqual(original.isBaby(), restored.isBaby(), "Age must survive save and load");
        // Loops over appearance 0 only, or 0 and 1 for species with sex variants, loading a copy
        // of the saved tag with each value forced in.
        for (int appearance = 0; appearance <= (species.hasSexVariants() ? 1 : 0); appearance++) {
            CompoundTag saved = output.buildResult().copy();
            saved.putInt("Appearance", appearance);
            restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
            helper.assertValueEqual(appearance, restored.getAppearance(),
                    "Both saved adult appearances must load correctly");
        }

        ServerPlayer serverPlayer = helper.makeMockServerPlayerInLevel();
        serverPlayer.setGameMode(GameType.SURVIVAL);
        ItemStack food = new ItemStack(forage(species), 3);
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, food);
        helper.assertTrue(original.isDietFood(food), "Species forage tag must load");
        helper.assertFalse(original.isFood(food), "Forage must not trigger breeding or growth");
        // At full health the forage click must return exactly CONSUME without eating; the count of
        // 3 is checked next.
        helper.assertTrue(original.mobInteract(serverPlayer, InteractionHand.MAIN_HAND)
                        == InteractionResult.CONSUME, "Healthy forage handles the click without eating");
        helper.assertValueEqual(3, food.getCount(), "Healthy forage count stays unchanged");
        // Health 2.0 makes the forage useful: one heart takes it to 4.0 and uses one item.
        original.setHealth(2.0F);
        helper.assertTrue(original.mobInteract(serverPlayer, InteractionHand.MAIN_HAND).consumesAction(),
                "Injured animal must accept its forage");
        helper.assertValueEqual(4.0F, original.getHealth(), "Forage heals one heart");
        helper.assertValueEqual(2, food.getCount(), "Healing consumes exactly one item");
        // The second click falls in the healing cooldown started by the first, so nothing is eaten
        // and no health is added.
        helper.assertTrue(original.mobInteract(serverPlayer, InteractionHand.MAIN_HAND)
                        == InteractionResult.CONSUME, "Repeated healing handles the click without bypassing cooldown");
        helper.assertValueEqual(2, food.getCount(), "Cooldown preserves the food");
        helper.assertValueEqual(4.0F, original.getHealth(), "Cooldown does not heal again");
        TagValueOutput healed = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        original.saveWithoutId(healed);
        restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), healed.buildResult()));
        // Saved in the same tick as the heal, so the full 100-tick cooldown must come back on
        // reload.
        helper.assertValueEqual(100, restored.getFoodCooldownTicks(), "Healing cooldown survives save/load");
        helper.assertTrue(restored.mobInteract(serverPlayer, InteractionHand.MAIN_HAND)
                        == InteractionResult.CONSUME, "Reload handles the click without bypassing healing cooldown");
        helper.assertValueEqual(2, food.getCount(), "Reload cooldown preserves the food");
        helper.assertValueEqual(4.0F, restored.getHealth(), "Reload cooldown does not heal again");
        ItemStack treat = new ItemStack(treat(species));
        // Setting baby age on the reloaded copy checks that the species growth treat is accepted
        // after a reload.
        restored.setAge(-24000);
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, treat);
        helper.assertTrue(restored.mobInteract(serverPlayer, InteractionHand.MAIN_HAND).consumesAction(),
                "Babies accept species growth food");
        helper.assertTrue(restored.getAge() > -24000 && restored.getAge() < 0,
                "Treat advances baby age");
        helper.assertTrue(treat.isEmpty(), "Baby growth consumes one treat");

        for (Item rejected : List.of(Items.STONE, Items.COOKIE, Items.COCOA_BEANS, Items.ROTTEN_FLESH,
                Items.POISONOUS_POTATO, Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE)) {
            helper.assertFalse(original.isDietFood(new ItemStack(rejected)),
                    "Unsafe/non-diet item rejected: " + rejected);
        }
        helper.assertTrue(problems.isEmpty(), "Entity serialization must be valid: " + problems.getReport());
        helper.succeed();
    }

    /**
     * Mimics a player click on an entity: if interactOn returns anything other than a Success
     * (CONSUME counts as one), the item's own use runs, as when vanilla falls back to item use.
     * The interaction result is returned; the item-use result is discarded.
     */
    private static InteractionResult interactWithItemFallback(
            GameTestHelper helper, ServerPlayer player, Entity animal,
            InteractionHand hand) {
        InteractionResult result = player.interactOn(animal, hand, Vec3.ZERO);
        if (!(result instanceof InteractionResult.Success)) {
            player.gameMode.useItem(player, helper.getLevel(), player.getItemInHand(hand), hand);
        }
        return result;
    }

    /**
     * For each hand and each vanilla egg item, a full-health raccoon must claim the click without
     * throwing an egg. After the food cooldown is cleared through save/load, an injured raccoon
     * heals once, and a second click during cooldown must still be claimed. A snowball must fall
     * through to a normal throw.
     */
    private static void acceptedFoodBlocksItemFallback(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4))));
        FriendlyAnimal raccoon = helper.spawn(FriendlyAnimals.RACCOON.get(), 4, 1, 5);
        raccoon.setNoAi(true);
        raccoon.setAge(0);

        for (InteractionHand hand : InteractionHand.values()) {
            for (var egg : List.of(Items.EGG, Items.BROWN_EGG, Items.BLUE_EGG)) {
                ItemStack stack = new ItemStack(egg, 4);
                player.setItemInHand(hand, stack);

                // Health is reset to full at the start of every combination; the previous
                // iteration left it at 4.0.
                raccoon.setHealth(raccoon.getMaxHealth());
                // Thrown eggs would appear as egg entities, so counting them shows whether the
                // click reached the egg's own use.
                int eggsBefore = helper.getEntities(EntityTypes.EGG).size();
                InteractionResult healthy = interactWithItemFallback(helper, player, raccoon, hand);
                helper.assertTrue(healthy == InteractionResult.CONSUME,
                        "Healthy accepted egg must handle the click without an eating swing: " + egg + " / " + hand);
                helper.assertValueEqual(4, stack.getCount(),
                        "Healthy accepted egg cannot be consumed or thrown");
                helper.assertValueEqual(eggsBefore, helper.getEntities(EntityTypes.EGG).size(),
                        "Healthy feeding must not reach EggItem.use");
                helper.assertValueEqual(raccoon.getMaxHealth(), raccoon.getHealth(), "No-benefit food cannot heal");
                helper.assertFalse(raccoon.isInLove(), "Egg forage never grants love");
                helper.assertValueEqual(0, raccoon.getAge(), "Egg forage never changes age");

                // Clear the heal cooldown through save/load so the egg can heal once, then check
                // that the resulting cooldown still handles the click without reaching EggItem.
                ProblemReporter.Collector issues = new ProblemReporter.Collector();
                TagValueOutput output = TagValueOutput.createWithContext(issues, helper.getLevel().registryAccess());
                raccoon.saveWithoutId(output);
                CompoundTag data = output.buildResult();
                // Writing 0 and loading clears the cooldown left by the previous iteration, so the
                // heal below can happen.
                data.putInt("FoodCooldown", 0);
                raccoon.load(TagValueInput.create(issues, helper.getLevel().registryAccess(), data));
                raccoon.setHealth(2.0F);
                // Calls mobInteract directly: 2.0 becomes 4.0 and one of the four eggs is used.
                helper.assertTrue(raccoon.mobInteract(player, hand).consumesAction(),
                        "Eligible egg still heals");
                helper.assertValueEqual(3, stack.getCount(), "Actual healing consumes exactly one egg");
                helper.assertValueEqual(4.0F, raccoon.getHealth(), "Actual healing still adds one heart");
                InteractionResult cooling = interactWithItemFallback(helper, player, raccoon, hand);
                helper.assertTrue(cooling == InteractionResult.CONSUME,
                        "Heal cooldown also handles the click");
                helper.assertValueEqual(3, stack.getCount(), "Cooldown cannot consume or throw an egg");
                helper.assertValueEqual(eggsBefore, helper.getEntities(EntityTypes.EGG).size(),
                        "Cooldown feeding must not reach EggItem.use");
                helper.assertValueEqual(4.0F, raccoon.getHealth(), "Cooldown cannot grant another heal");
                // Checked in the same tick as the heal, so the cooldown must still be the full
                // 100; the claimed click neither restarted nor skipped it.
                helper.assertValueEqual(100, raccoon.getFoodCooldownTicks(),
                        "No-benefit handling must not reset or bypass heal cooldown");
                helper.assertTrue(issues.isEmpty(), "Cooldown test setup serializes cleanly");
            }
        }

        ItemStack snowballs = new ItemStack(Items.SNOWBALL, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, snowballs);
        int before = helper.getEntities(EntityTypes.SNOWBALL).size();
        InteractionResult unrelated = interactWithItemFallback(
                helper, player, raccoon, InteractionHand.MAIN_HAND);
        // A snowball is not food, so the raccoon must not claim it and the fallback must throw
        // exactly one snowball entity.
        helper.assertFalse(unrelated.consumesAction(),
                "Unrelated items must not be swallowed by the food guard");
        helper.assertValueEqual(before + 1,
                helper.getEntities(EntityTypes.SNOWBALL).size(),
                "An unrelated snowball retains normal projectile use");
        helper.succeed();
    }

    /**
     * Feeds two adults their treat, checks love and compatibility, then breeds them directly.
     * Exactly one baby must appear, smaller than its parent, and both parents must get a cooldown.
     * The chained waits then follow the first parent through EAT_START, EAT, EAT_END and back to
     * IDLE, except for penguin.
     */
    private static void feedingAndBreeding(GameTestHelper helper, AnimalSpecies species) {
        EntityType<FriendlyAnimal> type = species.entityType();
        FriendlyAnimal first = helper.spawn(type, 3, 1, 3);
        FriendlyAnimal second = helper.spawn(type, 6, 1, 6);
        first.setAge(0);
        second.setAge(0);
        // Gives the two deer different appearances; canMate requires that for species whose
        // requiresOppositeSex is true, as speciesIsolation expects.
        if (species == AnimalSpecies.DEER) {
            setAppearance(helper, first, 0);
            setAppearance(helper, second, 1);
        }
        long[] phaseStart = {0L};
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        first.onGround() && second.onGround(),
                        "Both parents must settle on the floor before feeding"))
                .thenExecute(() -> {
                    ServerPlayer player = helper.makeMockServerPlayerInLevel();
                    player.setGameMode(GameType.SURVIVAL);
                    ItemStack treats = new ItemStack(treat(species), 2);
                    player.setItemInHand(InteractionHand.MAIN_HAND, treats);
                    helper.assertTrue(first.isFood(treats), "Species breeding-food tag must load in the real server");
                    helper.assertFalse(first.isFood(new ItemStack(Items.STONE)), "Non-food must not be accepted");
                    helper.assertTrue(first.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                            "First parent must accept feeding");
                    helper.assertTrue(second.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                            "Second parent must accept feeding");
                    helper.assertTrue(treats.isEmpty(), "Feeding must consume one food per adult in survival");
                    helper.assertTrue(first.isInLove() && second.isInLove(), "Feeding must enable vanilla breeding");
                    helper.assertTrue(first.canMate(second), "Fed adults must be compatible with vanilla mating");
                    helper.assertValueEqual(
                            species == AnimalSpecies.PENGUIN ? AnimalPhase.IDLE : AnimalPhase.EAT_START,
                            first.getPhase(), "Feeding uses only approved species clips");
                    // Start of the first eat clip. Each assertFinishedClip call moves it on to the
                    // next clip's start, so the waits must stay in clip order.
                    phaseStart[0] = first.getPhaseStartTick();

                    // Called directly instead of waiting for the goal, so the one-baby count is
                    // checked in the same tick.
                    first.spawnChildFromBreeding(helper.getLevel(), second);
                    List<FriendlyAnimal> babies = helper.getEntities(type).stream()
                            .filter(AgeableMob::isBaby).toList();
                    helper.assertValueEqual(1, babies.size(), "Vanilla breeding must spawn exactly one animal baby");
                    FriendlyAnimal baby = babies.getFirst();
                    helper.assertTrue(baby.getAge() < 0, "Offspring must have vanilla baby age");
                    helper.assertTrue(baby.getBbHeight() < first.getBbHeight(),
                            "Baby must use the smaller physical size");
                    helper.assertTrue(baby.getAppearance() == 0 || baby.getAppearance() == 1,
                            "Baby must retain a valid future adult appearance");
                    helper.assertTrue(first.getAge() > 0 && second.getAge() > 0,
                            "Both parents must receive vanilla breeding cooldowns");
                    helper.assertFalse(first.isInLove() || second.isInLove(), "Breeding must clear both love states");
                    baby.setNoAi(true);
                    helper.moveTo(baby, new BlockPos(6, 1, 3));
                })
                .thenWaitUntil(() -> {
                    // Penguin stays IDLE after feeding and has no eat clips, so its waits pass
                    // immediately.
                    if (species != AnimalSpecies.PENGUIN) {
                        assertFinishedClip(helper, first, AnimalPhase.EAT_START, AnimalPhase.EAT, phaseStart);
                    }
                })
                .thenWaitUntil(() -> {
                    if (species != AnimalSpecies.PENGUIN) {
                        assertFinishedClip(helper, first, AnimalPhase.EAT, AnimalPhase.EAT_END, phaseStart);
                    }
                })
                .thenWaitUntil(() -> {
                    if (species != AnimalSpecies.PENGUIN) {
                        assertFinishedClip(helper, first, AnimalPhase.EAT_END, AnimalPhase.IDLE, phaseStart);
                    }
                })
                .thenSucceed();
    }

    /**
     * Checks penguin capabilities (amphibious navigation, no sit or chew clip, no duck flight),
     * then uses sneak clicks with an empty hand. The first click must doze through FALL_ASLEEP
     * into SLEEP for its configured duration; the second must return through WAKE_TO_STAND to
     * IDLE.
     */
    private static void penguinContract(GameTestHelper helper) {
        AnimalSpecies species = AnimalSpecies.PENGUIN;
        FriendlyAnimal penguin = helper.spawn(species.entityType(), 4, 1, 4);
        helper.assertTrue(species.isSemiAquatic(), "Penguins use amphibious movement");
        helper.assertFalse(species.supports(AnimalPhase.SIT_DOWN), "Unapproved sitting clip is unavailable");
        helper.assertFalse(species.supports(AnimalPhase.EAT_START), "No invented chewing clip");
        helper.assertTrue(penguin.getNavigation() instanceof AmphibiousPathNavigation,
                "Penguins retain land and aquatic paths");
        helper.assertFalse(penguin.getDuckFlightState().present(), "Penguins never enter duck flight");

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Sneaking with an empty hand is the rest-interaction input that stagedRest also uses.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        long[] start = {0L};
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(penguin.onGround(), "Penguin settles before dozing"))
                .thenExecute(() -> {
                    penguin.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(AnimalPhase.FALL_ASLEEP, penguin.getPhase(), "Penguin uses standing doze");
                    start[0] = penguin.getPhaseStartTick();
                }).thenWaitUntil(() -> assertFinishedClip(helper, penguin,
                        AnimalPhase.FALL_ASLEEP, AnimalPhase.SLEEP, start))
                .thenExecute(() -> {
                    penguin.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(AnimalPhase.WAKE_TO_STAND, penguin.getPhase(), "Penguin uses authored return");
                    start[0] = penguin.getPhaseStartTick();
                }).thenWaitUntil(() -> assertFinishedClip(helper, penguin,
                        AnimalPhase.WAKE_TO_STAND, AnimalPhase.IDLE, start))
                .thenSucceed();
    }

    /**
     * Uses sneak clicks with an empty hand to walk the animal through every rest stage. Each click
     * starts the next clip, and assertFinishedClip checks that it lasted the species duration
     * before the resting phase that follows. A second animal checks that a rest accepted at the
     * moment of first ground contact is not cancelled by settling.
     */
    private static void stagedRest(GameTestHelper helper, AnimalSpecies species) {
        FriendlyAnimal animal = helper.spawn(species.entityType(), 4, 1, 4);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        long[] phaseStart = {0L};
        FriendlyAnimal settling = helper.spawn(species.entityType(), 2, 1, 2);
        // Forces ground contact on the same tick as the spawn so the click is accepted before the
        // entity has ticked at all.
        settling.setOnGround(true);
        settling.mobInteract(player, InteractionHand.MAIN_HAND);
        helper.assertValueEqual(AnimalPhase.SIT_DOWN, settling.getPhase(),
                "Immediate initial-ground contact must accept the rest interaction");
        // Waits AnimalPhase's sit-down length plus 3 ticks, after which the settling animal must
        // have reached SITTING rather than being reset by landing.
        helper.runAfterDelay(AnimalPhase.SIT_DOWN.durationTicks() + 3, () ->
                helper.assertValueEqual(AnimalPhase.SITTING, settling.getPhase(),
                        "Initial ground-contact settling must not cancel an accepted rest clip"));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(animal.onGround(), "Animal must settle on the floor before resting"))
                .thenExecute(() -> {
                    animal.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(AnimalPhase.SIT_DOWN, animal.getPhase(),
                            "Sneak interaction must start the sit-down clip");
                    phaseStart[0] = animal.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.SIT_DOWN, AnimalPhase.SITTING, phaseStart))
                .thenExecute(() -> {
                    helper.assertTrue(animal.getNavigation().isDone(), "Resting must stop navigation");
                    animal.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(AnimalPhase.SIT_TO_LIE, animal.getPhase(),
                            "Sitting must transition to lying through its own clip");
                    phaseStart[0] = animal.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.SIT_TO_LIE, AnimalPhase.LYING, phaseStart))
                .thenExecute(() -> {
                    animal.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(AnimalPhase.FALL_ASLEEP, animal.getPhase(),
                            "Lying must transition into the falling-asleep clip");
                    phaseStart[0] = animal.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.FALL_ASLEEP, AnimalPhase.SLEEP, phaseStart))
                .thenExecute(() -> {
                    animal.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(AnimalPhase.WAKE_TO_STAND, animal.getPhase(),
                            "Sleeping must use the wake-to-stand clip");
                    phaseStart[0] = animal.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.WAKE_TO_STAND, AnimalPhase.IDLE, phaseStart))
                .thenSucceed();
    }

    /**
     * Used as a wait condition. It throws until the phase equals expected, then requires that
     * previous lasted its species duration or one tick more. For example, a clip of 10 ticks
     * started at tick 100 passes when the next phase starts at 110 or 111.
     */
    private static void assertFinishedClip(
            GameTestHelper helper, FriendlyAnimal animal, AnimalPhase previous, AnimalPhase expected, long[] phaseStart) {
        helper.assertValueEqual(expected, animal.getPhase(), "Next animation phase after " + previous);
        helper.assertValueEqual(previous, animal.getPreviousPhase(), "Previous phase must be synchronized");
        // Both values are phase start ticks: the caller's recorded start of previous and the start
        // of the current phase.
        long elapsed = animal.getPhaseStartTick() - phaseStart[0];
        helper.assertTrue(elapsed >= animal.getSpecies().durationTicks(previous)
                        && elapsed <= animal.getSpecies().durationTicks(previous) + 1L,
                previous + " must play for its configured duration before " + expected + ": " + elapsed);
        helper.assertTrue(Float.isFinite(animal.getPreviousElapsedSeconds()),
                "Blend snapshot must have a finite animation time");
        // Runs only after every assertion has passed, so failed retries never move the recorded
        // start; the next chained call measures from here.
        phaseStart[0] = animal.getPhaseStartTick();
    }

    private static void disabledSpawnPaths(GameTestHelper helper, AnimalSpecies species) {
        // Enable every species for the duration of the check and restore their prior values afterwards.
        EnumMap<AnimalSpecies, Boolean> enabledBefore = new EnumMap<>(AnimalSpecies.class);
        for (AnimalSpecies current : AnimalSpecies.values()) {
            enabledBefore.put(current, current.config().enabled.get());
            current.config().enabled.set(true);
        }
        try {
            disabledSpawnPathsEnabled(helper, species);
        } finally {
            enabledBefore.forEach((current, enabled) -> current.config().enabled.set(enabled));
        }
        helper.succeed();
    }

    /**
     * Disables one species and checks every spawn path: egg on a block, egg on an animal,
     * dispenser, breeding, love, spawn reasons, direct add and placement check. It also checks
     * that existing or disk-loaded animals stay admitted, can be healed and can grow, while copies
     * that were never admitted are refused. The species flag is restored in finally.
     */
    private static void disabledSpawnPathsEnabled(GameTestHelper helper, AnimalSpecies species) {
        EntityType<FriendlyAnimal> type = species.entityType();
        FriendlyAnimal first = helper.spawn(type, 2, 1, 2);
        FriendlyAnimal second = helper.spawn(type, 6, 1, 6);
        first.setNoAi(true);
        second.setNoAi(true);
        first.setAge(0);
        second.setAge(0);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Love is set while the species is still enabled, so the later breeding calls test love
        // that was queued before disabling.
        first.setInLove(player);
        second.setInLove(player);
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        // Saved before disabling. Later loads of this tag stand in for an animal read from disk.
        first.saveWithoutId(output);
        int originalCount = helper.getEntities(type).size();
        boolean originalEnabled = species.config().enabled.get();

        try {
            species.config().enabled.set(false);
            helper.assertFalse(species.config().isEnabled(), "Server config must take effect immediately");
            for (AnimalSpecies other : AnimalSpecies.values()) {
                if (other == species) continue;
                helper.assertTrue(other.config().isEnabled(), "Disabling one species must not disable another");
                // Each other species is spawned at the same spot and must still join;
                // hasPreviouslyJoinedWorld shows the level took it in.
                FriendlyAnimal unaffected = helper.spawn(other.entityType(), 4, 1, 6);
                helper.assertTrue(unaffected.isAlive() && unaffected.hasPreviouslyJoinedWorld(),
                        "Other species must still be admitted");
            }
            ItemStack eggs = new ItemStack(BuiltInRegistries.ITEM.getValue(id(species.id() + "_spawn_egg")), 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, eggs);
            BlockPos floor = helper.absolutePos(new BlockPos(4, 0, 4));
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(floor), Direction.UP, floor, false);
            // The eggs stack is shared by the block, offspring and dispenser steps, so each step
            // checks that the count is still 2.
            helper.assertFalse(eggs.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction(),
                    "Disabled block spawn-egg use must fail");
            helper.assertValueEqual(2, eggs.getCount(), "Disabled spawn egg must not consume an item");
            helper.assertTrue(SpawnEggItem.spawnOffspringFromSpawnEgg(
                            player, first, type, helper.getLevel(), Vec3.atCenterOf(floor.above()), eggs).isEmpty(),
                    "Egg-on-animal offspring must also be blocked");
            helper.assertValueEqual(2, eggs.getCount(), "Disabled offspring egg must not consume an item");

            BlockPos dispenserPos = helper.absolutePos(new BlockPos(4, 1, 2));
            BlockState state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.SOUTH);
            helper.getLevel().setBlockAndUpdate(dispenserPos, state);
            DispenserBlockEntity blockEntity = (DispenserBlockEntity) helper.getLevel().getBlockEntity(dispenserPos);
            DispenseItemBehavior behavior = DispenserBlock.DISPENSER_REGISTRY.get(eggs.getItem());
            helper.assertTrue(behavior != null, "Species egg dispenser behavior must be registered");
            ItemStack remaining = behavior.dispense(
                    new BlockSource(helper.getLevel(), dispenserPos, state, blockEntity), eggs.copy());
            helper.assertValueEqual(2, remaining.getCount(), "Disabled dispenser must preserve both eggs");

            helper.assertFalse(first.canMate(second), "Disabled adults cannot mate");
            helper.assertTrue(first.getBreedOffspring(helper.getLevel(), second) == null,
                    "Disabled offspring factory returns null");
            // Neither direct breeding nor finalizing with a separately created child may change
            // the level's entity count.
            first.spawnChildFromBreeding(helper.getLevel(), second);
            helper.assertValueEqual(originalCount, helper.getEntities(type).size(),
                    "Queued love must not spawn a baby after disabling");
            // animal creates the child without adding it to the level, so it never counts toward
            // getEntities.
            first.finalizeSpawnChildFromBreeding(helper.getLevel(), second, animal(helper, species));
            helper.assertValueEqual(originalCount, helper.getEntities(type).size(),
                    "Direct offspring finalization must also be blocked");
            // Clears love and then sets it again while disabled, which must not take effect.
            first.resetLove();
            first.setInLove(player);
            helper.assertFalse(first.isInLove(), "Direct love setter must obey disabled server config");
            ItemStack treats = new ItemStack(treat(species), 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, treats);
            // A disabled healthy adult must claim the treat click with CONSUME yet keep both
            // treats and stay out of love.
            helper.assertTrue(first.mobInteract(player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                    "Disabled healthy adults handle the food click without love feeding");
            helper.assertFalse(first.isInLove(), "Disabled adults cannot enter love");
            helper.assertValueEqual(2, treats.getCount(), "Rejected love feeding preserves the treat");

            // Each reason is tried in turn; the entity count must stay at the value taken before
            // disabling.
            for (EntitySpawnReason reason : List.of(EntitySpawnReason.NATURAL, EntitySpawnReason.SPAWNER,
                    EntitySpawnReason.COMMAND, EntitySpawnReason.DISPENSER, EntitySpawnReason.BREEDING)) {
                type.spawn(helper.getLevel(), floor.above(), reason);
                helper.assertValueEqual(originalCount, helper.getEntities(type).size(),
                        "Fresh spawn must be blocked: " + reason);
            }
            FriendlyAnimal fresh = animal(helper, species);
            fresh.setPos(Vec3.atCenterOf(floor.above()));
            helper.assertFalse(helper.getLevel().addFreshEntity(fresh), "Direct fresh entity addition must be canceled");

            MobSpawnEvent.SpawnPlacementCheck placement = new MobSpawnEvent.SpawnPlacementCheck(
                    type, helper.getLevel(), EntitySpawnReason.NATURAL, floor.above(),
                    helper.getLevel().getRandom(), true);
            // Posts the natural placement check directly; the species' disabled state must make
            // the result false.
            NeoForge.EVENT_BUS.post(placement);
            helper.assertFalse(placement.getPlacementCheckResult(),
                    "Natural spawn placement hook must reject disabled species");

            helper.assertTrue(first.isAlive() && !first.isRemoved(), "Existing in-world animal must survive disabling");
            // The false flag means this join is not from disk; first joined while enabled, so it
            // must still be let back in.
            helper.assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    first, helper.getLevel(), false)).isCanceled(), "Already-admitted in-memory animal may rejoin while disabled");
            FriendlyAnimal loaded = animal(helper, species);
            // Loaded from the pre-disable tag and posted with loadedFromDisk true, which must not
            // be cancelled.
            loaded.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
            helper.assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    loaded, helper.getLevel(), true)).isCanceled(), "Genuine loadedFromDisk event must preserve saved animal");
            helper.assertValueEqual(first.getAppearance(), loaded.getAppearance(), "Saved appearance remains intact while disabled");
            helper.assertValueEqual(first.getHealth(), loaded.getHealth(), "Saved health remains intact while disabled");

            FriendlyAnimal dimensionCopy = type.create(
                    helper.getLevel(), EntitySpawnReason.DIMENSION_TRAVEL);
            helper.assertTrue(dimensionCopy != null, "Dimension-travel copy can be constructed");
            // restoreFrom copies from an admitted entity, so the copy joins even though the flag
            // says it is not from disk.
            dimensionCopy.restoreFrom(loaded);
            helper.assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    dimensionCopy, helper.getLevel(), false)).isCanceled(),
                    "Dimension restoreFrom must retain admitted status");

            FriendlyAnimal nbtOnly = animal(helper, species);
            nbtOnly.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
            // The same saved data under a new UUID, posted as not from disk, must be refused.
            nbtOnly.setUUID(UUID.randomUUID());
            helper.assertTrue(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    nbtOnly, helper.getLevel(), false)).isCanceled(),
                    "Copying saved NBT alone must not bypass the fresh-spawn guard");
            FriendlyAnimal unadmittedCopy = animal(helper, species);
            // Copying from the refused entity must not turn the copy into an admitted one.
            unadmittedCopy.restoreFrom(nbtOnly);
            helper.assertTrue(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    unadmittedCopy, helper.getLevel(), false)).isCanceled(),
                    "Dimension-style copying an unadmitted entity must not grant admission");

            // loaded was admitted by the from-disk event above; loading new data into the same
            // object must not remove that.
            loaded.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
            helper.assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    loaded, helper.getLevel(), false)).isCanceled(),
                    "Loading state into an already-admitted animal must preserve admission");

            // Health 2.0 plus one forage heart gives the 4.0 checked next.
            first.setHealth(2.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(forage(species)));
            helper.assertTrue(first.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Existing disabled animals still accept healing");
            helper.assertValueEqual(4.0F, first.getHealth(), "Disabled animal care still heals");
            // The baby is created but never added to the level, so only its interaction logic is
            // exercised.
            FriendlyAnimal baby = animal(helper, species);
            baby.setAge(-24_000);
            // treats still holds both treats from the rejected love feed. The baby must take one of
            // them.
            player.setItemInHand(InteractionHand.MAIN_HAND, treats);
            helper.assertTrue(baby.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Existing disabled babies still accept growth food");
            helper.assertTrue(baby.getAge() > -24_000, "Disabled baby growth remains functional");
            helper.assertValueEqual(1, treats.getCount(), "Disabled baby growth consumes one treat");
            helper.assertTrue(problems.isEmpty(), "Disabled entity persistence must serialize cleanly");
        } finally {
            species.config().enabled.set(originalEnabled);
        }
        // Checked after finally, so it reads the value finally restored.
        helper.assertValueEqual(originalEnabled, species.config().isEnabled(), "Test must restore server config");
    }

    /**
     * Breeding and growth treat per species, used by the feeding, breeding and disabled-path
     * tests. As a switch expression over the enum without a default, it must name every
     * AnimalSpecies constant to compile.
     */
    private static Item treat(AnimalSpecies species) {
        return switch (species) {
            case RACCOON -> Items.APPLE;
            case RED_PANDA -> Items.SWEET_BERRIES;
            case GUNDI -> Items.WHEAT;
            case BROWN_BEAR -> Items.SWEET_BERRIES;
            case SQUIRREL -> Items.APPLE;
            case DEER -> Items.APPLE;
            case OTTER -> Items.TROPICAL_FISH;
            case DUCK -> Items.WHEAT;
            case SKUNK -> Items.SWEET_BERRIES;
            case PENGUIN -> Items.COD;
            case OWL -> Items.RABBIT;
            case SEAL -> Items.SALMON;
            case OPOSSUM -> Items.APPLE;
        };
    }

    /**
     * Healing forage per species, which isDietFood must accept while isFood rejects it. Like
     * treat, it needs a case for every AnimalSpecies constant.
     */
    private static Item forage(AnimalSpecies species) {
        return switch (species) {
            case RACCOON -> Items.COD;
            case RED_PANDA -> Items.BAMBOO;
            case GUNDI -> Items.HAY_BLOCK;
            case BROWN_BEAR -> Items.SALMON;
            case SQUIRREL -> Items.WHEAT_SEEDS;
            case DEER -> Items.HAY_BLOCK;
            case OTTER -> Items.COD;
            case DUCK -> Items.WHEAT_SEEDS;
            case SKUNK -> Items.EGG;
            case PENGUIN -> Items.SALMON;
            case OWL -> Items.CHICKEN;
            case SEAL -> Items.COD;
            case OPOSSUM -> Items.EGG;
        };
    }

    /**
     * Sets the appearance through a save, edit and load cycle, so the value goes through the same
     * codec checks as a saved world.
     */
    private static void setAppearance(GameTestHelper helper, FriendlyAnimal animal, int appearance) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput saved = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        animal.saveWithoutId(saved);
        CompoundTag tag = saved.buildResult();
        tag.putInt("Appearance", appearance);
        animal.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), tag));
        helper.assertTrue(problems.isEmpty(), "Sex fixture persists cleanly");
    }

    /**
     * Creates an adult with AI off without adding it to the level, so the caller's entity counts
     * stay unchanged; a null result fails the assertion instead of returning.
     */
    private static FriendlyAnimal animal(GameTestHelper helper, AnimalSpecies species) {
        FriendlyAnimal animal = species.entityType()
                .create(helper.getLevel(), EntitySpawnReason.COMMAND);
        helper.assertTrue(animal != null, "Species constructor must be available");
        animal.setAge(0);
        animal.setNoAi(true);
        return animal;
    }

    /**
     * Pairs every species with every species, same species included as two separate instances.
     * canMate must hold only for same species, and only when requiresOppositeSex is false or the
     * appearances differ; breed offspring must be non-null exactly for same-species pairs. Each
     * first animal is then loaded with groom and float phases to check phase and appearance
     * cleanup.
     */
    private static void speciesIsolation(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        for (AnimalSpecies firstSpecies : AnimalSpecies.values()) {
            FriendlyAnimal first = animal(helper, firstSpecies);
            first.setInLove(player);
            for (AnimalSpecies secondSpecies : AnimalSpecies.values()) {
                FriendlyAnimal second = animal(helper, secondSpecies);
                second.setInLove(player);
                // Expected mating is computed from the appearances the created animals actually
                // got, since animal does not set them.
                helper.assertValueEqual(
                        firstSpecies == secondSpecies && (!firstSpecies.requiresOppositeSex()
                                || first.getAppearance() != second.getAppearance()), first.canMate(second),
                        "Only same-species adults may mate, despite sharing a Java class");
                FriendlyAnimal child = first.getBreedOffspring(helper.getLevel(), second);
                helper.assertValueEqual(firstSpecies == secondSpecies, child != null,
                        "The offspring factory must reject cross-species pairs");
                if (child != null) {
                    helper.assertValueEqual(firstSpecies, child.getSpecies(),
                            "Offspring must retain registry species");
                }
            }

            ProblemReporter.Collector problems = new ProblemReporter.Collector();
            TagValueOutput saved = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
            first.saveWithoutId(saved);
            CompoundTag nbt = saved.buildResult();
            // Writes a groom phase and appearance 1 into the tag; species without the clip or
            // without sex variants must fall back to IDLE and appearance 0 on load.
            nbt.putString("Phase", "groom");
            nbt.putInt("Appearance", 1);
            first.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), nbt));
            helper.assertValueEqual(firstSpecies == AnimalSpecies.GUNDI ? AnimalPhase.GROOM : AnimalPhase.IDLE,
                    first.getPhase(), "Only gundi may load its approved groom clip");
            helper.assertValueEqual(firstSpecies.hasSexVariants() ? 1 : 0, first.getAppearance(),
                    "Adult sex variants exist only for raccoons and deer");
            // Reuses the edited tag with a float phase, which no species accepts, so every species
            // must load as IDLE.
            nbt.putString("Phase", "float");
            first.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), nbt));
            helper.assertValueEqual(AnimalPhase.IDLE, first.getPhase(),
                    "Missing float clips must never become phases");
            helper.assertTrue(problems.isEmpty(), "Invalid-phase sanitation must serialize cleanly");
        }
        helper.succeed();
    }

    /**
     * Feeds an injured sleeping animal, which must heal at once and then play wake-up and the
     * three eat clips before IDLE. It then checks that damage and water both release sleep
     * immediately; water is placed at the spot of a second, AI-free animal.
     */
    private static void poseInterruptions(GameTestHelper helper, AnimalSpecies species) {
        FriendlyAnimal animal = helper.spawn(species.entityType(), 3, 1, 3);
        FriendlyAnimal waterAnimal = helper.spawn(species.entityType(), 6, 1, 6);
        waterAnimal.setNoAi(true);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        long[] phaseStart = {0L};
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(animal.onGround(), "Animal must settle before sleeping"))
                .thenExecute(() -> {
                    // loadPhase clears EatAfterStanding and sets elapsed to 0, so the animal is
                    // freshly asleep with no food pending.
                    loadPhase(helper, animal, AnimalPhase.SLEEP);
                    animal.setHealth(2.0F);
                    ItemStack food = new ItemStack(forage(species), 2);
                    player.setItemInHand(InteractionHand.MAIN_HAND, food);
                    helper.assertTrue(animal.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                            "An injured sleeping animal accepts beneficial food");
                    // Health and stack change right away even though chewing only starts after the
                    // wake-up clip.
                    helper.assertValueEqual(1, food.getCount(), "Queued feeding consumes exactly one item");
                    helper.assertValueEqual(4.0F, animal.getHealth(), "Queued feeding grants its healing once");
                    helper.assertValueEqual(AnimalPhase.WAKE_TO_STAND, animal.getPhase(),
                            "Sleeping animal stands up before chewing");
                    phaseStart[0] = animal.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.WAKE_TO_STAND, AnimalPhase.EAT_START, phaseStart))
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.EAT_START, AnimalPhase.EAT, phaseStart))
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.EAT, AnimalPhase.EAT_END, phaseStart))
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.EAT_END, AnimalPhase.IDLE, phaseStart))
                .thenExecute(() -> {
                    loadPhase(helper, animal, AnimalPhase.SLEEP);
                    helper.assertTrue(animal.hurtServer(helper.getLevel(), animal.damageSources().generic(), 1.0F),
                            "Damage must actually be applied to the sleeping animal");
                    helper.assertValueEqual(AnimalPhase.IDLE, animal.getPhase(),
                            "Damage must immediately release sleep without waiting for wake-up");
                    helper.assertFalse(animal.getPhase().blocksMovement(), "Damaged animal must be free to escape");

                    loadPhase(helper, waterAnimal, AnimalPhase.SLEEP);
                    // AI is switched on just before the water is placed, so the animal can react
                    // to it.
                    waterAnimal.setNoAi(false);
                    helper.setBlock(new BlockPos(6, 1, 6), Blocks.WATER);
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(waterAnimal.isInWater(), "Water interruption must be exercised in actual water");
                    helper.assertFalse(waterAnimal.getPhase().blocksMovement(),
                            "Water must release a resting land animal's movement");
                    // Either standing or walking is accepted, because the animal may already be
                    // moving once free in the water.
                    helper.assertTrue(waterAnimal.getPhase() == AnimalPhase.IDLE
                                    || waterAnimal.getPhase() == AnimalPhase.WALK,
                            "Water may use only available standing/walking clips");
                })
                .thenSucceed();
    }

    /**
     * Loads a gundi into GROOM, which must run its configured duration into IDLE. A second groom
     * is then cut short by damage, which must return IDLE immediately.
     */
    private static void groomLifecycle(GameTestHelper helper) {
        FriendlyAnimal animal = helper.spawn(AnimalSpecies.GUNDI.entityType(), 4, 1, 4);
        long[] phaseStart = {0L};
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(animal.onGround(), "Gundi must settle before grooming"))
                .thenExecute(() -> {
                    loadPhase(helper, animal, AnimalPhase.GROOM);
                    phaseStart[0] = animal.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, animal, AnimalPhase.GROOM, AnimalPhase.IDLE, phaseStart))
                .thenExecute(() -> {
                    loadPhase(helper, animal, AnimalPhase.GROOM);
                    helper.assertTrue(animal.hurtServer(helper.getLevel(), animal.damageSources().generic(), 1.0F),
                            "Damage must actually be applied during grooming");
                    helper.assertValueEqual(AnimalPhase.IDLE, animal.getPhase(),
                            "Grooming must immediately yield to escape after damage");
                })
                .thenSucceed();
    }

    /**
     * Forces a phase through a save, edit and load cycle. PhaseElapsed 0 starts the clip at the
     * current tick, RestTicksLeft is set to 1000 and EatAfterStanding is cleared. The assertion
     * fails at once if the species rejects the phase, as speciesIsolation shows for an unsupported
     * groom.
     */
    private static void loadPhase(GameTestHelper helper, FriendlyAnimal animal, AnimalPhase phase) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput saved = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        animal.saveWithoutId(saved);
        CompoundTag nbt = saved.buildResult();
        nbt.putString("Phase", phase.animationName());
        nbt.putLong("PhaseElapsed", 0L);
        nbt.putInt("RestTicksLeft", 1000);
        nbt.putBoolean("EatAfterStanding", false);
        animal.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), nbt));
        helper.assertValueEqual(phase, animal.getPhase(), "Interruption fixture must actually enter its starting phase");
        helper.assertTrue(problems.isEmpty(), "Interruption fixture must serialize cleanly");
    }
}
