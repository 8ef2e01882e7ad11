/*
 * Builds a walled sandstone pool in each test structure, spawns an otter that runs its ordinary
 * AI, and samples it tick by tick to check two things: that it settles into back-floating at the
 * water surface, and that it climbs out onto a dry bank toward a player holding cod. Registration
 * happens only when a system property is set. Each case's function goes into a deferred
 * test-function registry. A later RegisterGameTestsEvent listener pairs those holders with CASES
 * by index and gives each one a shared environment and its own tick limit. Each test builds the
 * pool first, then spawns the otter, then schedules sampling callbacks and one final assertion
 * tick with runAtTickTime.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Inflexible NeoForge GameTests for natural otter back-floating and real shore progress. */
public final class OtterSurfaceGameTests {
    private static final Logger LOGGER = LoggerFactory.getLogger(OtterSurfaceGameTests.class);
    /**
     * Test-function registry under the mod namespace; its entries are created in register and tied
     * to the event bus there.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

    /**
     * The tick counts become each test's time limit. They sit above the final assertion ticks
     * (1081 and 641), so the checks run before the test times out.
     */
    private static final List<Case> CASES = List.of(
            new Case("otter_stable_surface_adult", h -> stableSurface(h, false), 1120),
            new Case("otter_stable_surface_baby", h -> stableSurface(h, true), 1120),
            new Case("otter_real_shore_exit_adult", h -> shoreExit(h, false), 680),
            new Case("otter_real_shore_exit_baby", h -> shoreExit(h, true), 680));

    private OtterSurfaceGameTests() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    public static void register(IEventBus bus) {
        // Boolean.getBoolean is true only when the JVM system property is set to "true"; otherwise
        // no functions or tests are registered at all.
        if (!Boolean.getBoolean("friendlyanimals.gametests")) return;
        List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered = new ArrayList<>();
        for (Case test : CASES) {
            // The supplier hands the registry the case's Consumer. Holders are appended in CASES
            // order, which the listener below relies on.
            registered.add(FUNCTIONS.register(test.name(), () -> test.run()));
        }
        // Attaches the deferred registry to the mod bus so the functions exist before the listener
        // looks them up by id and key.
        FUNCTIONS.register(bus);
        bus.addListener((RegisterGameTestsEvent event) -> {
            Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                    id("otter_surface_environment"), new TestEnvironmentDefinition.AllOf());
            // Index i matches a registered holder to its Case, because both lists were filled in
            // the same order. Reordering either list would give a test the wrong time limit.
            for (int i = 0; i < CASES.size(); i++) {
                var function = registered.get(i);
                Case testCase = CASES.get(i);
                // Every test uses the same environment and structure, with the case's tick budget,
                // zero setup ticks, and the required flag set to true.
                event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(),
                        new TestData(env, id("capybara_test_pen"), testCase.ticks(), 0, true)));
            }
        });
    }

    /**
     * Fills relative x and z from 0 to 8 with a sandstone floor at y=0 and a rim wall from y=1 to
     * 4. Inside, water fills y=1 to 2 and air fills y=3 to 4. Returns the absolute Y of the
     * water's top surface.
     */
    private static double pool(GameTestHelper h, boolean bank) {
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 8; z++) {
                h.setBlock(new BlockPos(x, 0, z), Blocks.SMOOTH_SANDSTONE);
                boolean edge = x == 0 || x == 8 || z == 0 || z == 8;
                for (int y = 1; y <= 4; y++) {
                    h.setBlock(new BlockPos(x, y, z), edge
                            ? Blocks.SMOOTH_SANDSTONE
                            : y <= 2 ? Blocks.WATER : Blocks.AIR);
                }
            }
        }
        // The bank variant raises x=4 at y=1 into a submerged step, leaving one water block above
        // it. It also fills x=5 to 8 solid up to y=2, so the dry bank's walkable top is at y=3,
        // beside water that is two blocks deep at x of 3 or less.
        if (bank) {
            for (int z = 1; z <= 7; z++) {
                h.setBlock(new BlockPos(4, 1, z), Blocks.SMOOTH_SANDSTONE);
                for (int x = 5; x <= 8; x++) {
                    for (int y = 1; y <= 4; y++) {
                        h.setBlock(new BlockPos(x, y, z),
                                y <= 2 ? Blocks.SMOOTH_SANDSTONE : Blocks.AIR);
                    }
                }
            }
        }
        // Relative (2,2,4) is open top-layer water in both layouts, so the same probe works with
        // or without the bank.
        BlockPos topWater = h.absolutePos(new BlockPos(2, 2, 4));
        FluidState fluid = h.getLevel().getFluidState(topWater);
        h.assertTrue(fluid.isSource(), "Pool top is real source water");
        // Surface height is the block's absolute Y plus the fluid's rendered height at that
        // position, which gives a fractional level inside the top water block.
        return topWater.getY() + fluid.getHeight(h.getLevel(), topWater);
    }

    private static FriendlyAnimal spawn(GameTestHelper h, boolean baby, float x) {
        // Spawns in the upper part of the top water block (relative y 2.7), centred on z=4.5, at
        // the requested x.
        FriendlyAnimal otter = h.spawn(AnimalSpecies.OTTER.entityType(), x, 2.7F, 4.5F);
        // In an ageable mob a negative age makes it a baby, and -24000 keeps it a baby far longer
        // than any test runs. Age 0 makes it an adult.
        otter.setAge(baby ? -24_000 : 0);
        h.assertFalse(otter.isNoAi(), "Otter uses ordinary AI");
        return otter;
    }

    private static void stableSurface(GameTestHelper h, boolean baby) {
        double surface = pool(h, false);
        FriendlyAnimal otter = spawn(h, baby, 4.5F);
        SurfaceSamples samples = new SurfaceSamples();
        float health = otter.getHealth();

        // A four-second settling and buoyancy warm-up is excluded from all hard bounds.
        for (int tick = 81; tick <= 1_080; tick++) {
            // Every tick adds one sample to the same accumulator, which the final check reads.
            h.runAtTickTime(tick, () -> samples.record(otter));
        }
        h.runAtTickTime(1_081, () -> {
            LOGGER.info("Otter surface baby={} surface={} samples={} rootMin={} rootMax={} maxVerticalStep={}" +
                            " wetTicks={} submergedTicks={} minAir={} minHealth={} floatTicks={}" +
                            " longestFloatRun={} longestEligibleRun={} canFloat={}",
                    baby, surface, samples.samples, samples.minY, samples.maxY, samples.maxVerticalStep,
                    samples.wetTicks, samples.submergedTicks, samples.minAir, samples.minHealth,
                    samples.floatTicks, samples.longestFloatRun, samples.longestEligibleRun,
                    otter.getNavigation().canFloat());
            // Exact float equality with the starting health means any damage at all fails the
            // test.
            h.assertTrue(otter.isAlive() && samples.minHealth == health,
                    "Surface physics preserves full health");
            // Any loss of air, or any tick with the eyes under water, fails the test.
            h.assertTrue(samples.minAir == otter.getMaxAirSupply() && samples.submergedTicks == 0,
                    "Settled surface otter keeps its eyes and air supply above water");
            // The root must stay between surface minus deepest and surface minus shallowest. For
            // example, with a surface of 66.9 an adult root must stay within 66.67 to 66.71 and a
            // baby root within 66.765 to 66.8.
            double deepest = baby ? 0.135 : 0.230;
            double shallowest = baby ? 0.100 : 0.190;
            h.assertTrue(samples.minY >= surface - deepest
                            && samples.maxY <= surface - shallowest,
                    "Settled root remains in an age-safe, immersed surface band; min=" + samples.minY
                            + ", max=" + samples.maxY + ", surface=" + surface);
            h.assertTrue(samples.maxY - samples.minY <= 0.035,
                    "Surface bobbing is tightly bounded");
            h.assertTrue(samples.maxVerticalStep <= 0.012,
                    "Settled float has no ballistic vertical jumps");
            h.assertValueEqual(samples.samples, samples.wetTicks,
                    "Surface contact is uninterrupted after settling");
            // 120 ticks is six seconds at 20 ticks per second. This counts the longest unbroken
            // run, not the total float time.
            h.assertTrue(samples.longestFloatRun >= 120,
                    "Natural back-floating persists for at least six uninterrupted seconds; longest="
                            + samples.longestFloatRun);
            h.succeed();
        });
    }

    private static void shoreExit(GameTestHelper h, boolean baby) {
        // The surface height is not needed here, but pool still asserts that the water is a real
        // source block.
        pool(h, true);
        FriendlyAnimal otter = spawn(h, baby, 2.5F);
        float health = otter.getHealth();
        Vec3 start = otter.position();
        // Absolute corner of the bank's top surface, used below as the line the otter must cross
        // to count as on the bank.
        BlockPos bankCorner = h.absolutePos(new BlockPos(5, 3, 1));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Stands the player on the bank near the far wall, so the lure pulls the otter east across
        // the step and onto dry ground.
        player.setPos(h.absoluteVec(new Vec3(8.4, 3.0, 4.5)));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // One-element arrays let the scheduled lambdas update counters that are captured from this
        // method.
        int[] wetTicks = {0};
        int[] dryBankRun = {0};
        int[] longestDryBankRun = {0};
        int[] dryBackFloatTicks = {0};
        double[] travel = {0};
        // The player's hand stays empty until tick 20, then holds cod as the lure for the rest of
        // the run.
        h.runAtTickTime(20, () -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COD)));
        for (int tick = 1; tick <= 640; tick++) {
            int sampleTick = tick;
            h.runAtTickTime(tick, () -> {
                if (otter.isInWater()) wetTicks[0]++;
                travel[0] = Math.max(travel[0], otter.position().subtract(start).horizontalDistance());
                // Dry bank means out of water and on the ground, at least 0.30 past the bank's
                // west face, and at bank-top height within a 0.01 tolerance.
                boolean dryBank = !otter.isInWater() && otter.onGround()
                        && otter.getX() >= bankCorner.getX() + 0.30
                        && otter.getY() >= bankCorner.getY() - 0.01;
                // The run counter resets to zero on any tick off the dry bank, so the longest run
                // counts only consecutive ticks.
                dryBankRun[0] = dryBank ? dryBankRun[0] + 1 : 0;
                longestDryBankRun[0] = Math.max(longestDryBankRun[0], dryBankRun[0]);
                // Back-floating is counted as a failure once the otter has been on the dry bank for three ticks.
                if (dryBankRun[0] >= 3 && otter.isBackFloating()) dryBackFloatTicks[0]++;
                // Every 40th tick logs path and move-control state, giving 16 snapshots over the
                // 640 sampled ticks.
                if (sampleTick % 40 == 0) {
                    Path path = otter.getNavigation().getPath();
                    MoveControl move = otter.getMoveControl();
                    LOGGER.info("Otter shore snapshot baby={} tick={} position={} nextIndex={} nextWaypoint={} horizontalCollision={} motion={} moveHasWanted={} wanted=({},{},{}) wet={} onGround={}",
                            baby, sampleTick, otter.position(), path == null ? -1 : path.getNextNodeIndex(),
                            path == null || path.isDone() ? null : path.getNextEntityPos(otter),
                            otter.horizontalCollision, otter.getDeltaMovement(),
                            move.hasWanted(), move.getWantedX(), move.getWantedY(), move.getWantedZ(),
                            otter.isInWater(), otter.onGround());
                }
            });
        }

        h.runAtTickTime(641, () -> {
            // Clears the lure and removes the mock player before the assertions run.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.discard();
            LOGGER.info("Otter shore baby={} wetTicks={} longestDryBankRun={} realHorizontalTravel={}" +
                            " dryBackFloatTicks={} finalPosition={} navigationDone={}",
                    baby, wetTicks[0], longestDryBankRun[0], travel[0], dryBackFloatTicks[0],
                    otter.position(), otter.getNavigation().isDone());
            Path path = otter.getNavigation().getPath();
            MoveControl move = otter.getMoveControl();
            List<String> nodes = new ArrayList<>();
            // Lists every path node with its block type and fluid state, for diagnosing routes
            // that stall at the water's edge.
            if (path != null) for (int i = 0; i < path.getNodeCount(); i++) {
                Node node = path.getNode(i);
                nodes.add(i + ":" + node.asBlockPos() + "/" + node.type + "/fluid="
                        + h.getLevel().getFluidState(node.asBlockPos()));
            }
            LOGGER.info("Otter shore path baby={} nextIndex={} nextWaypoint={} nodes={} horizontalCollision={} motion={} moveHasWanted={} wanted=({},{},{})",
                    baby, path == null ? -1 : path.getNextNodeIndex(),
                    path == null || path.isDone() ? null : path.getNextEntityPos(otter), nodes,
                    otter.horizontalCollision, otter.getDeltaMovement(), move.hasWanted(),
                    move.getWantedX(), move.getWantedY(), move.getWantedZ());
            h.assertTrue(otter.isAlive() && otter.getHealth() == health,
                    "Shore approach preserves health");
            h.assertTrue(wetTicks[0] > 0, "Shore case starts in actual water");
            // Travel is the largest horizontal distance from the spawn point at any tick. The bank
            // face lies 2.5 blocks east of the spawn x of 2.5, so this is the minimum distance to
            // reach it.
            h.assertTrue(travel[0] >= 2.5, "Otter reaches the bank through real horizontal travel");
            // 20 consecutive ticks equals one second on the dry bank.
            h.assertTrue(longestDryBankRun[0] >= 20,
                    "Food lure produces at least one second on the actual dry bank");
            h.assertValueEqual(0, dryBackFloatTicks[0], "Genuine shore exit clears back-floating");
            h.succeed();
        });
    }

    /**
     * Test name, test body, and the time limit passed to TestData.
     */
    private record Case(String name, Consumer<GameTestHelper> run, int ticks) {
    }

    /**
     * Mutable accumulator shared by every scheduled sampling lambda in one surface test. Minimums
     * start at positive infinity and maximums at negative infinity, so the first record sets them.
     */
    private static final class SurfaceSamples {
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxVerticalStep;
        int samples;
        int wetTicks;
        int submergedTicks;
        int minAir = Integer.MAX_VALUE;
        int floatTicks;
        int floatRun;
        int longestFloatRun;
        int eligibleRun;
        int longestEligibleRun;
        float minHealth = Float.POSITIVE_INFINITY;
        Vec3 previous;

        void record(FriendlyAnimal otter) {
            Vec3 position = otter.position();
            // There is no step on the first sample; after that, the step is the absolute Y change
            // from the previous sample, measured before previous is replaced.
            if (previous != null) {
                maxVerticalStep = Math.max(maxVerticalStep, Math.abs(position.y - previous.y));
            }
            previous = position;
            minY = Math.min(minY, position.y);
            maxY = Math.max(maxY, position.y);
            samples++;
            if (otter.isInWater()) wetTicks++;
            if (otter.isUnderWater()) submergedTicks++;
            minAir = Math.min(minAir, otter.getAirSupply());
            minHealth = Math.min(minHealth, otter.getHealth());
            // The eligible run counts consecutive ticks where canBackFloat holds. It is only
            // logged, not asserted.
            eligibleRun = otter.canBackFloat() ? eligibleRun + 1 : 0;
            longestEligibleRun = Math.max(longestEligibleRun, eligibleRun);
            // floatTicks is the total number of back-floating ticks, while floatRun resets on any
            // tick without back-floating and feeds longestFloatRun.
            if (otter.isBackFloating()) {
                floatTicks++;
                floatRun++;
            } else {
                floatRun = 0;
            }
            longestFloatRun = Math.max(longestFloatRun, floatRun);
        }
    }
}
