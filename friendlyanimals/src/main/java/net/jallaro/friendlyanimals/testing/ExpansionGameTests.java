/*
 * Registers and runs in-game tests for the expansion animals, covering deer pairing, otter water
 * posture, navigation type, ground travel speed, follow and stroll goal speeds, and how far each
 * animal can be selected by a ray. register turns every entry of CASES into a test function and,
 * when the test registration event fires, into a test bound to one shared environment and the
 * capybara_test_pen structure. Each test method drives entities through a GameTestHelper, either
 * at once or through runAtTickTime callbacks and helper sequences, and ends by calling succeed.
 * The helpers sex, innerGoal and navigationSpeed reach entity state that is not otherwise exposed:
 * a saved tag, nested goal classes and the navigation speed field.
 */
package net.jallaro.friendlyanimals.testing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.LoggerFactory;

/** In-game behavior tests for the expansion animals. */
public final class ExpansionGameTests {
    /**
     * Deferred registry for test functions under the friendlyanimals namespace; register fills it
     * and attaches it to the mod bus, so nothing here is registered unless register runs.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * Test table in a fixed order: register pairs this list with its registered holders by index,
     * so entries must not be reordered between the two loops. The third value is each test's tick
     * budget, handed to TestData.
     */
    private static final List<Case> CASES = List.of(
            new Case("deer_sex_pairing_growth", ExpansionGameTests::deerSex, 80),
            new Case("expansion_head_picking", ExpansionGameTests::picking, 80),
            new Case("refit_deer_head_picking", ExpansionGameTests::refitDeerPicking, 80),
            new Case("otter_surface_backfloat_adult", helper -> surface(helper, false), 240),
            new Case("otter_surface_backfloat_baby", helper -> surface(helper, true), 240),
            new Case("aquatic_navigation_and_land_guard", ExpansionGameTests::navigation, 80),
            new Case("otter_ground_locomotion_samples", ExpansionGameTests::groundLocomotion, 130),
            new Case("refit_red_panda_casual_samples_adult", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.RED_PANDA, false, true), 130),
            new Case("refit_red_panda_casual_samples_baby", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.RED_PANDA, true, true), 130),
            new Case("refit_red_panda_casual_goal_contract", ExpansionGameTests::redPandaCasualGoalContract, 80),
            new Case("refit_red_panda_visual_picking", ExpansionGameTests::redPandaVisualPicking, 40),
            new Case("refit_red_panda_follow_catchup", ExpansionGameTests::redPandaFollowCatchup, 130),
            new Case("refit_red_panda_ground_samples_adult", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.RED_PANDA, false), 130),
            new Case("refit_red_panda_ground_samples_baby", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.RED_PANDA, true), 130),
            new Case("refit_gundi_visual_picking", ExpansionGameTests::gundiVisualPicking, 40),
            new Case("refit_gundi_ground_samples_adult", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.GUNDI, false), 130),
            new Case("refit_gundi_ground_samples_baby", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.GUNDI, true), 130),
            new Case("refit_deer_ground_samples_adult", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.DEER, false), 130),
            new Case("refit_deer_ground_samples_baby", helper -> refitGroundLocomotion(helper,
                    AnimalSpecies.DEER, true), 130));

    private ExpansionGameTests() {}

    /**
     * Builds an identifier in the friendlyanimals namespace, used for the environment and the
     * structure name.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * Does nothing unless the JVM system property friendlyanimals.gametests is "true";
     * Boolean.getBoolean returns false when the property is absent. FUNCTIONS must be attached to
     * the bus before the registry event fires, so this has to run during mod construction.
     */
    public static void register(IEventBus bus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests")) return;
        // Holders are kept in the same order as CASES so that index i in the listener below refers
        // to the same case in both lists.
        var registered = new ArrayList<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>>();
        for (var testCase : CASES) {
            // The supplier hands back the case's Consumer itself, so the registry entry is the
            // test body.
            registered.add(FUNCTIONS.register(testCase.name(), () -> testCase.run()));
        }
        FUNCTIONS.register(bus);
        // The listener runs later, at test registration time, and only reads the holders and
        // CASES, which are complete by then.
        bus.addListener((RegisterGameTestsEvent event) -> {
            // One AllOf environment with no arguments is shared by every test registered below.
            Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                    id("expansion_test_environment"), new TestEnvironmentDefinition.AllOf());
            for (int i = 0; i < CASES.size(); i++) {
                var function = registered.get(i);
                var testCase = CASES.get(i);
                // Each test gets its function key, the shared environment, the capybara_test_pen
                // structure and the case's tick budget; the remaining arguments are 0 and true for
                // every case.
                event.registerTest(function.getId(), new FunctionGameTestInstance(
                        function.getKey(),
                        new TestData(environment, id("capybara_test_pen"), testCase.ticks(), 0, true)));
            }
        });
    }

    /**
     * Writes a value into an entity's saved data: it serialises the entity, overwrites the
     * "Appearance" int in the tag, then loads the tag back into the same entity. The deer tests
     * use 0 and 1 as the two sexes. One collector gathers problems from both the write and the
     * read, so an error on either side fails the assertion.
     */
    private static void sex(GameTestHelper h, FriendlyAnimal a, int value) {
        ProblemReporter.Collector errors = new ProblemReporter.Collector();
        TagValueOutput out = TagValueOutput.createWithContext(errors, h.getLevel().registryAccess());
        a.saveWithoutId(out);
        CompoundTag tag = out.buildResult();
        tag.putInt("Appearance", value);
        a.load(TagValueInput.create(errors, h.getLevel().registryAccess(), tag));
        h.assertTrue(errors.isEmpty(), "Deer sex persists cleanly");
    }

    /**
     * Checks deer pairing rules with AI off. Both deer start as adults with value 0 and are unable
     * to mate. After the buck gets value 1 they pair both ways and produce exactly one fawn. The
     * fawn keeps its value when it grows up. Setting both to 1 blocks mating again.
     */
    private static void deerSex(GameTestHelper h) {
        EntityType<FriendlyAnimal> type = AnimalSpecies.DEER.entityType();
        FriendlyAnimal doe = h.spawn(type, 3, 1, 3);
        FriendlyAnimal buck = h.spawn(type, 6, 1, 6);
        doe.setNoAi(true);
        buck.setNoAi(true);
        doe.setAge(0);
        buck.setAge(0);
        sex(h, doe, 0);
        sex(h, buck, 0);
        // setInLove puts both into love mode first, because Animal.canMate also requires both
        // partners to be in love; without it, false results would not test the sex rule.
        doe.setInLove(null);
        buck.setInLove(null);
        h.assertFalse(doe.canMate(buck), "Two does cannot breed");
        // Breeding is forced even though canMate is false, to prove the child spawn itself refuses
        // a same-sex pair; no baby deer may appear.
        doe.spawnChildFromBreeding(h.getLevel(), buck);
        h.assertValueEqual(0L, h.getEntities(type).stream().filter(FriendlyAnimal::isBaby).count(),
                "Same-sex forced breeding cannot add a fawn");
        sex(h, buck, 1);
        doe.setInLove(null);
        buck.setInLove(null);
        h.assertTrue(doe.canMate(buck) && buck.canMate(doe), "Buck and doe pair symmetrically");
        doe.spawnChildFromBreeding(h.getLevel(), buck);
        List<FriendlyAnimal> fawns = h.getEntities(type).stream().filter(FriendlyAnimal::isBaby).toList();
        h.assertValueEqual(1, fawns.size(), "Compatible deer produce exactly one fawn");
        FriendlyAnimal fawn = fawns.getFirst();
        // Reloading the fawn with its own current value and then setting age 0 makes it an adult,
        // to check that growing up does not change the stored appearance.
        int saved = fawn.getAppearance();
        sex(h, fawn, saved);
        fawn.setAge(0);
        h.assertValueEqual(saved, fawn.getAppearance(), "Fawn grows into its saved buck/doe appearance");
        sex(h, doe, 1);
        doe.setAge(0);
        buck.setAge(0);
        doe.setInLove(null);
        buck.setInLove(null);
        // Both deer now hold value 1, so this is the same-sex case from the other side.
        h.assertFalse(doe.canMate(buck), "Two bucks cannot breed");
        h.succeed();
    }

    /**
     * For each species and both ages, casts a 4-block ray along x through a fixed offset from the
     * animal's position and expects that ray to select the animal. noses[i] holds adult height and
     * z offset in columns 0 and 1 and baby values in columns 2 and 3.
     */
    private static void picking(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        AnimalSpecies[] species = {AnimalSpecies.DEER, AnimalSpecies.OTTER, AnimalSpecies.DUCK, AnimalSpecies.SKUNK};
        double[][] noses = {
                {1.38D, -0.75D, 0.83D, -0.475D},
                {0.25D, -0.52D, 0.14D, -0.292D},
                {0.45D, -0.446D, 0.22D, -0.236D},
                {0.26D, -0.473D, 0.16D, -0.327D}};
        for (int i = 0; i < species.length; i++) {
            for (boolean baby : new boolean[]{false, true}) {
                FriendlyAnimal a = h.spawn(species[i].entityType(), 4, 1, 4);
                a.setNoAi(true);
                // An age of -24000 makes an ageable mob a baby, and 0 makes it an adult; the same
                // convention appears in every test below.
                a.setAge(baby ? -24000 : 0);
                double height = noses[i][baby ? 2 : 0];
                double z = noses[i][baby ? 3 : 1];
                Vec3 target = a.position().add(0.0D, height, z);
                Vec3 start = target.add(2.0D, 0.0D, 0.0D);
                Vec3 end = target.add(-2.0D, 0.0D, 0.0D);
                // getEntityHitResult tests the ray against each candidate's bounding box inflated
                // by its pick radius. The search box (entity box plus 3) only limits which
                // entities are candidates. The last argument is a squared distance, so 16.0 allows
                // hits up to 4 blocks from the ray start, and this ray starts 2 blocks from the
                // target.
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                        player, start, end, a.getBoundingBox().inflate(3.0D), e -> e == a, 16.0D);
                h.assertTrue(hit != null && hit.getEntity() == a,
                        species[i] + " head can be selected at both ages");
                // Deer may use a pick radius up to 1.12 and the other three species up to 0.4.
                h.assertTrue(a.getPickRadius() <= (species[i] == AnimalSpecies.DEER ? 1.12F : 0.4F),
                        "Selection margin stays within its species envelope");
                // Discarding before the next spawn at the same spot keeps one candidate per ray,
                // although the filter already matches only this entity.
                a.discard();
            }
        }
        h.succeed();
    }

    /**
     * Creates each species without adding it to the level. It checks that AmphibiousPathNavigation
     * is used exactly when isSemiAquatic is true. It also checks that back-floating, once
     * requested, is refused for an animal that is not floating in water.
     */
    private static void navigation(GameTestHelper h) {
        for (AnimalSpecies species : AnimalSpecies.values()) {
            FriendlyAnimal a = species.entityType().create(h.getLevel(), EntitySpawnReason.COMMAND);
            h.assertTrue((a.getNavigation() instanceof AmphibiousPathNavigation) == species.isSemiAquatic(),
                    "Only otter/duck use amphibious navigation");
            a.setBackFloating(true);
            h.assertFalse(a.isBackFloating(), "Back-floating cannot be forced on land or another species");
        }
        h.succeed();
    }

    /**
     * Lays a 7 by 7 grass floor and runs three adult otters in separate lanes at z = 2, 4 and 6,
     * one per goal speed. It re-issues moveTo every tick for 100 ticks and samples horizontal
     * speed, then logs and checks the results at tick 105.
     */
    private static void groundLocomotion(GameTestHelper h) {
        for (int x = 1; x <= 7; x++) {
            for (int z = 1; z <= 7; z++) {
                h.setBlock(new BlockPos(x, 0, z), Blocks.GRASS_BLOCK);
            }
        }
        double[] goalSpeeds = {0.8D, 1.15D, 1.7D};
        var animals = new ArrayList<FriendlyAnimal>();
        var previous = new ArrayList<Vec3>();
        var samples = new ArrayList<List<Double>>();
        for (int i = 0; i < goalSpeeds.length; i++) {
            FriendlyAnimal a = h.spawn(AnimalSpecies.OTTER.entityType(), 2, 1, 2 + i * 2);
            a.setAge(0);
            animals.add(a);
            previous.add(a.position());
            samples.add(new ArrayList<>());
        }
        // sampleTick copies the loop variable because the lambda can capture only effectively
        // final locals.
        for (int tick = 1; tick <= 100; tick++) {
            int sampleTick = tick;
            h.runAtTickTime(tick, () -> {
                for (int index = 0; index < animals.size(); index++) {
                    FriendlyAnimal a = animals.get(index);
                    // Until tick 50 the target is x = 6 in the animal's own lane; from tick 51 it
                    // is x = 2, so each otter walks out and back.
                    BlockPos destination = h.absolutePos(new BlockPos(sampleTick < 51 ? 6 : 2, 1, 2 + index * 2));
                    a.getNavigation().moveTo(destination.getX() + 0.5D, destination.getY(), destination.getZ() + 0.5D,
                            goalSpeeds[index]);
                    double moved = a.position().subtract(previous.get(index)).horizontalDistance();
                    // Samples only ticks 10–40 and 65–90, which skips the start and the turnaround
                    // at tick 51. That gives 31 + 26 = 57 samples per animal. Distance per tick
                    // times 20 ticks per second gives blocks per second, so 0.05 blocks in one
                    // tick records 1.0.
                    if (sampleTick >= 10 && sampleTick <= 40 || sampleTick >= 65 && sampleTick <= 90) {
                        samples.get(index).add(moved * 20.0D);
                    }
                    // The position is stored after measuring so the next tick measures only that
                    // tick's movement.
                    previous.set(index, a.position());
                    h.assertTrue(a.isAlive(), "Navigating otter stays alive");
                }
            });
        }
        h.runAtTickTime(105, () -> {
            for (int index = 0; index < animals.size(); index++) {
                // With no samples, mean and max fall back to 0.0, which fails the progress check
                // below.
                double mean = samples.get(index).stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
                double max = samples.get(index).stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
                LoggerFactory.getLogger(ExpansionGameTests.class).info(
                        "Otter ground navigation goalSpeed={} meanBlocksPerSecond={} maxBlocksPerSecond={} "
                                + "phase={} position={} navigationDone={} samples={}",
                        goalSpeeds[index], mean, max, animals.get(index).getPhase(), animals.get(index).position(),
                        animals.get(index).getNavigation().isDone(), samples.get(index));
                // Each otter must average over 0.05 blocks per second and never exceed 4.0 blocks
                // per second in any sampled tick.
                h.assertTrue(mean > 0.05D && max < 4.0D, "Ordinary otter navigation makes bounded real progress");
                animals.get(index).discard();
            }
            h.succeed();
        });
    }

    /**
     * Fills a 6 by 6 water layer at y = 1 and drops an otter of the chosen age into it. The
     * sequence waits until the otter can back-float, rolls it over, and after 30 ticks checks that
     * it is alive with air left. It then feeds it cod, which must end the float. Finally it floats
     * the otter again, moves it onto a dry pad, and 3 ticks later checks that it is out of water
     * and no longer floating.
     */
    private static void surface(GameTestHelper h, boolean baby) {
        for (int x = 2; x <= 7; x++) {
            for (int z = 2; z <= 7; z++) {
                h.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        FriendlyAnimal a = h.spawn(AnimalSpecies.OTTER.entityType(), 4, 2, 4);
        a.setAge(baby ? -24000 : 0);
        // thenWaitUntil retries its assertion each tick until it passes or the 240-tick budget
        // runs out.
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(a.canBackFloat(), "Otter settles at water surface"))
                .thenExecute(() -> {
                    a.setBackFloating(true);
                    h.assertTrue(a.isBackFloating(), "Surface otter can roll onto its back");
                })
                .thenExecuteAfter(30, () -> {
                    h.assertTrue(a.isAlive() && a.getAirSupply() > 0, "Back-floating remains air-safe");
                    ServerPlayer p = h.makeMockServerPlayerInLevel();
                    p.setGameMode(GameType.SURVIVAL);
                    // Health is lowered to 2 before the cod is offered from the main hand in
                    // survival mode.
                    a.setHealth(2.0F);
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COD));
                    a.mobInteract(p, InteractionHand.MAIN_HAND);
                    h.assertFalse(a.isBackFloating(), "Food returns otter to upright water posture");
                    a.setBackFloating(true);
                    // Replaces the water at x, z 6–8 with grass and clears y 2–4 above it, so the
                    // pad overlaps the pool's corner and extends one block past it.
                    for (int x = 6; x <= 8; x++) for (int z = 6; z <= 8; z++) {
                        h.setBlock(new BlockPos(x, 1, z), Blocks.GRASS_BLOCK);
                        for (int y = 2; y <= 4; y++) h.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                    }
                    // Navigation and velocity are cleared so that, after the teleport, the otter
                    // stays on the pad instead of walking or sliding back into the water.
                    a.getNavigation().stop();
                    a.setDeltaMovement(Vec3.ZERO);
                    BlockPos land = h.absolutePos(new BlockPos(7, 2, 7));
                    a.setPos(land.getX() + 0.5D, land.getY(), land.getZ() + 0.5D);
                })
                .thenExecuteAfter(3, () -> {
                    h.assertFalse(a.isInWater(), "Shore fixture is actually dry");
                    h.assertFalse(a.isBackFloating(), "Shore exit clears floating state");
                })
                .thenSucceed();
    }

    /**
     * Runs the ground-speed calibration without the casual-stroll substitution.
     */
    private static void refitGroundLocomotion(GameTestHelper h, AnimalSpecies species, boolean baby) {
        refitGroundLocomotion(h, species, baby, false);
    }

    /**
     * Works like groundLocomotion for any species and age, and adds two things. Every tick it
     * checks that the base movement speed attribute still equals the species value. When casual is
     * set, lane 0 uses the animal's own casualStrollSpeed and its top sampled speed must fall
     * within a fixed band.
     */
    private static void refitGroundLocomotion(
            GameTestHelper h, AnimalSpecies species, boolean baby, boolean casual) {
        for (int x = 1; x <= 7; x++) for (int z = 1; z <= 7; z++) {
            h.setBlock(new BlockPos(x, 0, z), Blocks.GRASS_BLOCK);
        }
        // The array is local to each call, so the casual override below does not carry into other
        // tests.
        double[] goalSpeeds = {0.8D, 1.15D, 1.7D};
        var animals = new ArrayList<FriendlyAnimal>();
        var previous = new ArrayList<Vec3>();
        var samples = new ArrayList<List<Double>>();
        for (int i = 0; i < goalSpeeds.length; i++) {
            FriendlyAnimal a = h.spawn(species.entityType(), 2, 1, 2 + i * 2);
            a.setAge(baby ? -24000 : 0);
            // casualStrollSpeed is read from the first spawned animal, after its age is set, so a
            // baby run uses the baby value.
            if (casual && i == 0) goalSpeeds[0] = a.casualStrollSpeed();
            animals.add(a);
            previous.add(a.position());
            samples.add(new ArrayList<>());
        }
        for (int tick = 1; tick <= 100; tick++) {
            int sampleTick = tick;
            h.runAtTickTime(tick, () -> {
                for (int index = 0; index < animals.size(); index++) {
                    FriendlyAnimal a = animals.get(index);
                    BlockPos destination = h.absolutePos(new BlockPos(sampleTick < 51 ? 6 : 2, 1, 2 + index * 2));
                    a.getNavigation().moveTo(destination.getX() + 0.5D, destination.getY(),
                            destination.getZ() + 0.5D, goalSpeeds[index]);
                    double moved = a.position().subtract(previous.get(index)).horizontalDistance();
                    if (sampleTick >= 10 && sampleTick <= 40 || sampleTick >= 65 && sampleTick <= 90) {
                        samples.get(index).add(moved * 20.0D);
                    }
                    previous.set(index, a.position());
                    h.assertTrue(a.isAlive(), "Calibrated animal stays alive");
                    // A speed passed to moveTo must not change the movement speed attribute; a
                    // difference of 1e-6 or more fails the test on that tick.
                    h.assertTrue(Math.abs(a.getAttributeValue(Attributes.MOVEMENT_SPEED)
                            - species.movementSpeed()) < 1.0E-6D, "Gameplay movement attribute stays exact");
                }
            });
        }
        h.runAtTickTime(105, () -> {
            for (int index = 0; index < animals.size(); index++) {
                // Sorted copy for the percentile; the unsorted list is still the one logged.
                var sorted = samples.get(index).stream().sorted().toList();
                double mean = sorted.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
                double maximum = sorted.stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
                // Nearest-rank 90th percentile: with the usual 57 samples the index is floor(56 ×
                // 0.9) = floor(50.4) = 50.
                double p90 = sorted.get((int) Math.floor((sorted.size() - 1) * 0.9D));
                LoggerFactory.getLogger(ExpansionGameTests.class).info(
                        "Refit ground calibration species={} baby={} goalSpeed={} meanBlocksPerSecond={} "
                                + "p90BlocksPerSecond={} maxBlocksPerSecond={} samples={}",
                        species.id(), baby, goalSpeeds[index], mean, p90, maximum, samples.get(index));
                // Only finiteness and progress are required for the lanes with fixed goal speeds;
                // their values are logged for inspection.
                h.assertTrue(mean > 0.05D && Double.isFinite(maximum),
                        "Calibration records finite movement and real progress");
                if (casual && index == 0) {
                    // The casual lane's top speed must lie between 90% of this capacity and the
                    // capacity plus 0.002. For an adult that is about 0.4996 to 0.5571 blocks per
                    // second.
                    double capacity = baby ? 0.3844571302835951D : 0.5550985864829271D;
                    h.assertTrue(maximum <= capacity + 0.002D,
                            "Actual casual travel fits the final native contact stride/cadence");
                    h.assertTrue(maximum >= capacity * 0.9D,
                            "Casual stroll remains meaningfully close to its native comfortable pace");
                }
                animals.get(index).discard();
            }
            h.succeed();
        });
    }

    /**
     * Finds a nested class of FriendlyAnimal by simple name and builds it through its private
     * one-argument constructor, for goals the entity does not expose. Reflection failures become
     * AssertionError so the test fails. A name that matches no nested class throws
     * NoSuchElementException from orElseThrow instead.
     */
    private static Goal innerGoal(FriendlyAnimal animal, String name) {
        try {
            Class<?> type = Arrays.stream(FriendlyAnimal.class.getDeclaredClasses())
                    .filter(c -> c.getSimpleName().equals(name)).findFirst().orElseThrow();
            var constructor = type.getDeclaredConstructor(FriendlyAnimal.class);
            constructor.setAccessible(true);
            return (Goal) constructor.newInstance(animal);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Reads PathNavigation's private speedModifier, the speed set by the last moveTo call, so
     * tests can see which speed a goal actually requested.
     */
    private static double navigationSpeed(FriendlyAnimal animal) {
        try {
            Field field = PathNavigation.class.getDeclaredField("speedModifier");
            field.setAccessible(true);
            return field.getDouble(animal.getNavigation());
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Sets up an adult red panda on grass and, at tick 5, builds its casual stroll goal directly.
     * It fixes the goal's wanted position at x = 6 in the same row, then checks the speed the goal
     * passes to navigation: 0.5 as an adult, 0.42 after turning into a baby, and 0.5 again after
     * maturing, with the movement attribute staying at 0.22.
     */
    private static void redPandaCasualGoalContract(GameTestHelper h) {
        for (int x = 1; x <= 7; x++) for (int z = 1; z <= 7; z++) {
            h.setBlock(new BlockPos(x, 0, z), Blocks.GRASS_BLOCK);
        }
        FriendlyAnimal animal = h.spawn(AnimalSpecies.RED_PANDA.entityType(), 2, 1, 4);
        animal.setAge(0);
        h.runAtTickTime(5, () -> {
            // The goal is started only after the animal has landed.
            h.assertTrue(animal.onGround(), "Casual goal probe waits for real ground contact");
            var goal = innerGoal(animal, "RedPandaCasualStrollGoal");
            BlockPos target = h.absolutePos(new BlockPos(6, 1, 4));
            try {
                // Writes the wanted coordinates straight into RandomStrollGoal's private fields so
                // start() walks to a known block instead of a random one. The map's iteration
                // order does not matter because each field is set on its own.
                for (var entry : Map.of(
                        "wantedX", target.getX() + 0.5D,
                        "wantedY", (double) target.getY(),
                        "wantedZ", target.getZ() + 0.5D).entrySet()) {
                    Field field = RandomStrollGoal.class.getDeclaredField(entry.getKey());
                    field.setAccessible(true);
                    field.setDouble(goal, entry.getValue());
                }
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError(exception);
            }
            goal.start();
            // Exact double comparison is intended: the goal is expected to pass these exact values
            // to moveTo.
            h.assertTrue(navigationSpeed(animal) == 0.5D, "Adult production casual goal uses0.50");
            animal.setAge(-24000);
            // tick() must pick up the age change on its own, without a restart, for the speed to
            // switch to the baby value.
            goal.tick();
            h.assertTrue(navigationSpeed(animal) == 0.42D, "Live age change updates casual goal to0.42");
            animal.setAge(0);
            goal.tick();
            h.assertTrue(navigationSpeed(animal) == 0.5D,
                    "Maturation restores adult pace without stale baby speed");
            h.assertTrue(Math.abs(animal.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.22D) < 1.0E-6D,
                    "Movement attribute remains0.22");
            goal.stop();
            h.succeed();
        });
    }

    /**
     * For each age, checks two fixed offsets. A ray through each offset must select the red panda,
     * and the same ray starting 8 blocks away must not. It then checks the exact pick radius and
     * bounding box size, and that a ray 0.02 beyond the padded box side misses. extrema is indexed
     * [age][point][x, y, z], with age 0 the adult.
     */
    private static void redPandaVisualPicking(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        double[][][] extrema = {{{0.16875D, 0.24161968D, 1.4284029D}, {0.34625D, 1.0544466D, -0.3991431D}},
                {{0.13542858D, 0.18616444D, 0.91031194D}, {0.290625D, 0.7503031D, -0.30061397D}}};
        for (int age = 0; age < 2; age++) {
            FriendlyAnimal animal = h.spawn(AnimalSpecies.RED_PANDA.entityType(), 4, 1, 4);
            animal.setNoAi(true);
            animal.setAge(age == 1 ? -24000 : 0);
            for (double[] point : extrema[age]) {
                Vec3 target = animal.position().add(point[0], point[1], point[2]);
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, target.add(2.0D, 0.0D, 0.0D),
                        target.add(-2.0D, 0.0D, 0.0D), animal.getBoundingBox().inflate(3.0D), e -> e == animal, 16.0D);
                h.assertTrue(hit != null && hit.getEntity() == animal,
                        "Source-derived red-panda tail/head extrema stay selectable");
                // The search box is inflated by 10 so the animal is still a candidate; a null
                // result therefore comes from the squared 16.0 distance limit, since any entry
                // point on the padded box is far more than 4 blocks from a start 8 blocks out.
                EntityHitResult far = ProjectileUtil.getEntityHitResult(player, target.add(8.0D, 0.0D, 0.0D),
                        target.add(-2.0D, 0.0D, 0.0D), animal.getBoundingBox().inflate(10.0D), e -> e == animal, 16.0D);
                h.assertTrue(far == null, "Red-panda visual padding cannot defeat four-block selection range");
            }
            // Expected values per age: baby pick radius 0.78 and box 0.325 by 0.325, adult 1.14
            // and 0.65 by 0.65.
            float padding = age == 1 ? 0.78F : 1.14F;
            double width = age == 1 ? 0.325D : 0.65D;
            double height = age == 1 ? 0.325D : 0.65D;
            h.assertValueEqual(padding, animal.getPickRadius(), "Selection stays at the reviewed age-specific bound");
            h.assertTrue(Math.abs(animal.getBbWidth() - width) < 1.0E-6D
                            && Math.abs(animal.getBbHeight() - height) < 1.0E-6D,
                    "Red-panda physical collision dimensions stay unchanged");
            // The point sits 0.02 past the padded box face on +z; for the adult that is 0.325 +
            // 1.14 + 0.02 = 1.485 from the centre. The 36.0 squared limit (6 blocks) leaves room
            // for a hit, so a miss can come only from the box size.
            Vec3 outside = animal.position().add(0.0D, 0.3D, width / 2.0D + padding + 0.02D);
            EntityHitResult miss = ProjectileUtil.getEntityHitResult(player, outside.add(3.0D, 0.0D, 0.0D),
                    outside.add(-3.0D, 0.0D, 0.0D), animal.getBoundingBox().inflate(4.0D), e -> e == animal, 36.0D);
            h.assertTrue(miss == null, "Selection does not expand beyond the reviewed envelope");
            animal.discard();
        }
        h.succeed();
    }

    /**
     * Same checks as the red panda visual test, using gundi offsets, radii and box sizes. The
     * outside ray runs at height 0.15.
     */
    private static void gundiVisualPicking(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        double[][][] extrema = {{{-0.003683377D, 0.4309375D, -0.58590466D}, {0.165D, 0.6995059D, -0.40368098D}},
                {{-0.003750544D, 0.29375002D, -0.46017593D}, {-0.14093749D, 0.5126023D, -0.13420741D}}};
        for (int age = 0; age < 2; age++) {
            FriendlyAnimal animal = h.spawn(AnimalSpecies.GUNDI.entityType(), 4, 1, 4);
            animal.setNoAi(true);
            animal.setAge(age == 1 ? -24000 : 0);
            for (double[] point : extrema[age]) {
                Vec3 target = animal.position().add(point[0], point[1], point[2]);
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, target.add(2.0D, 0.0D, 0.0D),
                        target.add(-2.0D, 0.0D, 0.0D), animal.getBoundingBox().inflate(3.0D), e -> e == animal, 16.0D);
                h.assertTrue(hit != null && hit.getEntity() == animal,
                        "Source-derived gundi nose/lifted head extrema stay selectable");
                EntityHitResult far = ProjectileUtil.getEntityHitResult(player, target.add(8.0D, 0.0D, 0.0D),
                        target.add(-2.0D, 0.0D, 0.0D), animal.getBoundingBox().inflate(10.0D), e -> e == animal, 16.0D);
                h.assertTrue(far == null, "Gundi visual padding cannot defeat four-block selection range");
            }
            // Baby pick radius 0.37 with a box 0.225 wide and 0.2 tall; adult 0.39 with 0.45 by
            // 0.4.
            float padding = age == 1 ? 0.37F : 0.39F;
            double width = age == 1 ? 0.225D : 0.45D;
            double height = age == 1 ? 0.200D : 0.40D;
            h.assertValueEqual(padding, animal.getPickRadius(), "Gundi selection uses the reviewed age-specific envelope");
            h.assertTrue(Math.abs(animal.getBbWidth() - width) < 1.0E-6D
                            && Math.abs(animal.getBbHeight() - height) < 1.0E-6D,
                    "Gundi physical collision dimensions stay unchanged");
            // For a baby the outside point lies 0.1125 + 0.37 + 0.02 = 0.5025 from the centre on
            // +z.
            Vec3 outside = animal.position().add(0.0D, 0.15D, width / 2.0D + padding + 0.02D);
            EntityHitResult miss = ProjectileUtil.getEntityHitResult(player, outside.add(3.0D, 0.0D, 0.0D),
                    outside.add(-3.0D, 0.0D, 0.0D), animal.getBoundingBox().inflate(4.0D), e -> e == animal, 36.0D);
            h.assertTrue(miss == null, "Gundi selection does not exceed the reviewed visual envelope");
            animal.discard();
        }
        h.succeed();
    }

    /**
     * An adult red panda at x = 6 strolls to x = 7 while a baby at x = 2 runs the follow-parent
     * goal. From tick 5 the goal is started, then ticked each tick while it stays usable. The test
     * records the baby's fastest per-tick speed and, at tick 100, checks the distance, travel,
     * speed and that following stops when the baby grows up.
     */
    private static void redPandaFollowCatchup(GameTestHelper h) {
        for (int x = 1; x <= 7; x++) for (int z = 1; z <= 7; z++) {
            h.setBlock(new BlockPos(x, 0, z), Blocks.GRASS_BLOCK);
        }
        FriendlyAnimal adult = h.spawn(AnimalSpecies.RED_PANDA.entityType(), 6, 1, 4);
        adult.setAge(0);
        FriendlyAnimal baby = h.spawn(AnimalSpecies.RED_PANDA.entityType(), 2, 1, 4);
        baby.setAge(-24000);
        var goal = innerGoal(baby, "SpeciesFollowParentGoal");
        Vec3 initial = baby.position();
        // Single-element arrays let the tick lambdas update the running maximum and last position,
        // since captured locals must be effectively final.
        double[] fastest = {0.0D};
        Vec3[] previous = {initial};
        h.runAtTickTime(5, () -> {
            h.assertTrue(goal.canUse(), "Baby finds its moving same-species parent");
            goal.start();
            goal.tick();
            // After the first tick the follow goal must request navigation speed 1.1 exactly.
            h.assertTrue(navigationSpeed(baby) == 1.1D, "Catch-up keeps original1.1 goal rate");
        });
        for (int tick = 6; tick <= 95; tick++) {
            h.runAtTickTime(tick, () -> {
                BlockPos destination = h.absolutePos(new BlockPos(7, 1, 4));
                // The adult's target is re-issued every tick at its own casual pace, so the parent
                // keeps moving while the baby follows.
                adult.getNavigation().moveTo(destination.getX() + 0.5D, destination.getY(),
                        destination.getZ() + 0.5D, adult.casualStrollSpeed());
                if (goal.canContinueToUse()) goal.tick();
                // Speed is converted to blocks per second as in the calibration tests (distance
                // per tick × 20).
                fastest[0] = Math.max(fastest[0], baby.position().subtract(previous[0]).horizontalDistance() * 20.0D);
                previous[0] = baby.position();
            });
        }
        h.runAtTickTime(100, () -> {
            h.assertTrue(adult.isAlive() && baby.isAlive(), "Parent and baby survive catch-up");
            // A squared distance under 10.6 means the baby ends within about 3.26 blocks of the
            // adult.
            h.assertTrue(baby.distanceToSqr(adult) < 10.6D,
                    "Baby closes to ordinary family range behind the strolling adult");
            h.assertTrue(baby.position().subtract(initial).horizontalDistance() > 1.0D,
                    "Follower genuinely travels toward the parent");
            // The peak must exceed 0.6 blocks per second at least once.
            h.assertTrue(fastest[0] > 0.6D, "Follow catch-up is faster than baby casual stroll");
            // Making the baby an adult must make canContinueToUse false straight away.
            baby.setAge(0);
            h.assertFalse(goal.canContinueToUse(), "Maturation stops parent following");
            goal.stop();
            h.succeed();
        });
    }

    /**
     * Checks selection for three deer variants: value 1 as an adult (male), value 0 as an adult
     * (female), and value 0 as a baby. A ray through each fixed offset must hit, and a ray 0.02
     * past the padded box on −z must miss. The far-start ray must also miss, and the pick radius
     * and box size must match exactly. sourceNoses holds height and z offset per variant.
     */
    private static void refitDeerPicking(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        String[] variants = {"male", "female", "baby"};
        double[][] sourceNoses = {
                {1.43437505D, -1.14687503D},
                {1.30528128D, -1.04365635D},
                {1.06562495D, -0.85968751D}};
        for (int i = 0; i < variants.length; i++) {
            FriendlyAnimal animal = h.spawn(AnimalSpecies.DEER.entityType(), 4, 1, 4);
            animal.setNoAi(true);
            sex(h, animal, i == 0 ? 1 : 0);
            animal.setAge(i == 2 ? -24000 : 0);
            Vec3 target = animal.position().add(0.0D, sourceNoses[i][0], sourceNoses[i][1]);
            Vec3 start = target.add(2.0D, 0.0D, 0.0D);
            Vec3 end = target.add(-2.0D, 0.0D, 0.0D);
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                    player, start, end, animal.getBoundingBox().inflate(3.0D), e -> e == animal, 16.0D);
            h.assertTrue(hit != null && hit.getEntity() == animal,
                    "Native refit " + variants[i] + " nose must be selectable at its source coordinate");
            // Pick radius 1.12 for the male, 0.87 for the female and 0.84 for the baby.
            float expectedPadding = i == 0 ? 1.12F : i == 1 ? 0.87F : 0.84F;
            h.assertValueEqual(expectedPadding, animal.getPickRadius(),
                    "Refit selection remains tightly bounded by age and sex");
            double expectedWidth = i == 2 ? 0.496D : 0.8D;
            double expectedHeight = i == 2 ? 1.0664D : 1.72D;
            h.assertTrue(Math.abs(animal.getBbWidth() - expectedWidth) < 1.0E-6D
                            && Math.abs(animal.getBbHeight() - expectedHeight) < 1.0E-6D,
                    "Physical collision dimensions remain unchanged");
            // For the male this gives 0.4 + 1.12 + 0.02 = 1.54, and the ray runs at height 0.5 on
            // the −z side.
            double outside = expectedWidth / 2.0D + expectedPadding + 0.02D;
            Vec3 outsideTarget = animal.position().add(0.0D, 0.5D, -outside);
            EntityHitResult miss = ProjectileUtil.getEntityHitResult(player,
                    outsideTarget.add(3.0D, 0.0D, 0.0D), outsideTarget.add(-3.0D, 0.0D, 0.0D),
                    animal.getBoundingBox().inflate(4.0D), e -> e == animal, 36.0D);
            h.assertTrue(miss == null, "Selection does not expand beyond the reviewed envelope");
            // As in the other visual tests, the ray starts 8 blocks out with a search box inflated
            // by 10, so only the squared 16.0 limit can make it miss.
            EntityHitResult far = ProjectileUtil.getEntityHitResult(
                    player, target.add(8.0D, 0.0D, 0.0D), target.add(-2.0D, 0.0D, 0.0D),
                    animal.getBoundingBox().inflate(10.0D), e -> e == animal, 16.0D);
            h.assertTrue(far == null, "Refit selection still honors the four-block ray range");
            animal.discard();
        }
        h.succeed();
    }

    /**
     * One table entry: the test name registered under the friendlyanimals namespace, the test
     * body, and the tick budget passed to TestData.
     */
    private record Case(String name, Consumer<GameTestHelper> run, int ticks) {}
}
