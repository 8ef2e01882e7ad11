/*
 * Registers four NeoForge game tests, only when a system property is set, each of which builds a
 * sandstone pool, spawns a duck in it and logs its behaviour as JSON rows. Each run calls pool,
 * spawns and ages the duck, and logs one metadata row. It then schedules one sample call per tick,
 * and a single Observations instance shared by those callbacks collects first-event ticks, streaks
 * and extremes. Shore cases add a dry bank and a mock player who gets wheat at tick 20. Surface
 * cases check a fixed window of 1,000 settled ticks for steady floating. A final callback one tick
 * after the last sample logs a terminal summary and then runs the assertions.
 */
package net.jallaro.friendlyanimals.testing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder of the fixture; every member is static and the constructor is private.
 */
public final class DuckSurfaceGameTests {
    private static final Logger LOGGER = LoggerFactory.getLogger(DuckSurfaceGameTests.class);
    /**
     * Deferred register for test functions under the mod namespace; its entries reach the registry
     * only once register(bus) attaches it to the mod event bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

    /**
     * One test variant: name is both the registered function path and the environment id prefix;
     * baby selects the duckling age and tighter tolerances; shore selects the bank layout, the
     * wheat lure and the shore assertions instead of the settled-surface ones.
     */
    private record Case(String name, boolean baby, boolean shore) {}

    /**
     * Order matters: register pairs each entry with the holder at the same index in its registered
     * list.
     */
    private static final List<Case> CASES = List.of(
            new Case("duck_surface_diagnostic_adult", false, false),
            new Case("duck_surface_diagnostic_duckling", true, false),
            new Case("duck_shore_diagnostic_adult", false, true),
            new Case("duck_shore_diagnostic_duckling", true, true));
    private DuckSurfaceGameTests() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * Registers every case's function first, then attaches the register to the bus, then adds a
     * listener. When the game-test event fires, that listener creates a per-case environment and a
     * test instance tying the function key to the duck_surface_test_pen structure.
     */
    public static void register(IEventBus bus) {
        // Boolean.getBoolean is true only when the JVM system property equals "true", ignoring
        // case; otherwise nothing is registered and no listener is added.
        if (!Boolean.getBoolean("friendlyanimals.gametests")) return;
        ArrayList<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered = new ArrayList<>();
        for (Case test : CASES) {
            // The supplier yields a consumer that captures this case, so each registered function
            // runs diagnose with its own variant.
            registered.add(FUNCTIONS.register(test.name(), () -> helper -> diagnose(helper, test)));
        }
        FUNCTIONS.register(bus);
        bus.addListener((RegisterGameTestsEvent event) -> {
            for (int i = 0; i < CASES.size(); i++) {
                DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function = registered.get(i);
                Case entry = CASES.get(i);
                // Each case gets its own environment id, e.g.
                // duck_shore_diagnostic_adult_environment, built from an AllOf with no member
                // definitions.
                Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                        id(entry.name() + "_environment"), new TestEnvironmentDefinition.AllOf());
                event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(),
                        new TestData(environment, id("duck_surface_test_pen"), 1120, 0, true)));
            }
        });
    }

    /**
     * Builds the pool relative to the test origin and returns the absolute Y of the water surface
     * over block (2,2,4). Columns 0..8 in x and z get a sandstone floor at y=0; edge columns
     * become walls up to y=11; interior columns hold water at y=1 and 2 and air from 3 to 11, two
     * blocks deep over a 7-by-7 area.
     */
    private static double pool(GameTestHelper helper, boolean shore) {
        for (int x = 0; x <= 8; x++) for (int z = 0; z <= 8; z++) {
            helper.setBlock(new BlockPos(x, 0, z), Blocks.SMOOTH_SANDSTONE);
            boolean edge = x == 0 || x == 8 || z == 0 || z == 8;
            for (int y = 1; y <= 11; y++) {
                helper.setBlock(new BlockPos(x, y, z),
                        edge ? Blocks.SMOOTH_SANDSTONE : (y <= 2 ? Blocks.WATER : Blocks.AIR));
            }
        }
        // Shore layout: a one-block step at x=4, y=1 with water still above it, and sandstone up
        // to y=2 at x=5..8 for z=1..7 with air above. This also clears the x=8 wall above y=2 on
        // those rows, leaving the bank top at y=3 open on that side.
        if (shore) {
            for (int z = 1; z <= 7; z++) {
                helper.setBlock(new BlockPos(4, 1, z), Blocks.SMOOTH_SANDSTONE);
                for (int x = 5; x <= 8; x++) for (int y = 1; y <= 11; y++) {
                    helper.setBlock(new BlockPos(x, y, z), (y <= 2 ? Blocks.SMOOTH_SANDSTONE : Blocks.AIR));
                }
            }
        }
        // The assertion stops the test at once unless this block holds source water. Example: an
        // absolute block Y of 64 and a reported fluid height h give a surface of 64 + h.
        BlockPos top = helper.absolutePos(new BlockPos(2, 2, 4));
        FluidState fluid = helper.getLevel().getFluidState(top);
        helper.assertTrue(fluid.is(FluidTags.WATER) && fluid.isSource(), "Top pool fluid is actual source water");
        return top.getY() + fluid.getHeight(helper.getLevel(), top);
    }

    /**
     * Returns the lowercase hex SHA-256 of the class file bytes on the class's own resource path,
     * e.g. /net/jallaro/friendlyanimals/testing/DuckSurfaceGameTests.class. A missing resource
     * yields UNAVAILABLE; any read or digest exception is rethrown unchecked and aborts the
     * metadata row.
     */
    private static String classHash(Class<?> type) {
        try (InputStream input = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
            if (input == null) return "UNAVAILABLE";
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input.readAllBytes()));
        } catch (Exception e) { throw new IllegalStateException("Cannot pin runtime class " + type.getName(), e); }
    }

    /**
     * Serialises a vector as the three-element JSON array [x, y, z].
     */
    private static JsonArray xyz(Vec3 v) {
        JsonArray result = new JsonArray(); result.add(v.x); result.add(v.y); result.add(v.z); return result;
    }

    /**
     * Common fields of every log row; kind is metadata, sample, lure or terminal in this class.
     */
    private static JsonObject base(Case test, String kind, int tick) {
        JsonObject row = new JsonObject();
        row.addProperty("case", test.name());
        row.addProperty("kind", kind);
        row.addProperty("baby", test.baby());
        row.addProperty("shore", test.shore());
        row.addProperty("tick", tick);
        return row;
    }

    /**
     * Each row becomes one log line: the DUCK_TRACE prefix followed by Gson's compact JSON for the
     * object, so the trace can be filtered out of other log output.
     */
    private static void emit(JsonObject row) { LOGGER.info("DUCK_TRACE {}", row); }

    /**
     * Logs the single tick-0 row describing fixture, duck setup, navigation classes and class
     * hashes; it only reads state.
     */
    private static void metadata(GameTestHelper helper, Case test, FriendlyAnimal duck, double surface) {
        JsonObject row = base(test, "metadata", 0);
        row.addProperty("schema", 2);
        row.addProperty("settleTicks", 80);
        row.add("fixtureSize", xyz(new Vec3(9, 12, 9)));
        // Y=12 lies one above the highest layer pool writes, so this records whatever the
        // structure or world holds there.
        row.addProperty("overheadBoundaryBlock",
                helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, 12, 4))).toString());
        row.addProperty("highInteriorBlock",
                helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, 11, 4))).toString());
        // The declared windows mirror diagnose and sample: shore cases measure ticks 21 to 1020,
        // the 1,000 ticks after the tick-20 lure; surface cases measure ticks 81 to 1080, after 80
        // settle ticks.
        row.addProperty("sampleFirst", test.shore() ? 21 : 81);
        row.addProperty("sampleLast", test.shore() ? 1020 : 1080);
        row.addProperty("surfaceY", surface);
        // Surface minus the block's own absolute Y, which is the fluid height pool added.
        row.addProperty("topSourceFluidHeight", surface - helper.absolutePos(new BlockPos(2, 2, 4)).getY());
        row.add("origin", xyz(helper.absoluteVec(Vec3.ZERO)));
        row.addProperty("navigation", duck.getNavigation().getClass().getName());
        row.addProperty("navigationCanFloat", duck.getNavigation().canFloat());
        row.addProperty("evaluator", duck.getNavigation().getNodeEvaluator().getClass().getName());
        row.addProperty("evaluatorCanFloat", duck.getNavigation().getNodeEvaluator().canFloat());
        row.addProperty("age", duck.getAge());
        row.addProperty("ageScale", duck.getAgeScale());
        row.addProperty("boxWidth", duck.getBbWidth());
        row.addProperty("boxHeight", duck.getBbHeight());
        row.addProperty("eyeHeight", duck.getEyeHeight());
        row.addProperty("fluidJumpThreshold", duck.getFluidJumpThreshold());
        row.addProperty("swimSpeed", duck.getAttributeValue(NeoForgeMod.SWIM_SPEED));
        row.addProperty("movementSpeed", duck.getAttributeValue(Attributes.MOVEMENT_SPEED));
        row.addProperty("gravity", duck.getAttributeValue(Attributes.GRAVITY));
        row.addProperty("maxAir", duck.getMaxAirSupply());
        row.addProperty("initialHealth", duck.getHealth());
        row.addProperty("maxHealth", duck.getMaxHealth());
        row.addProperty("noAI", duck.isNoAi());
        row.addProperty("noGravity", duck.isNoGravity());
        row.addProperty("entityUUID", duck.getUUID().toString());
        row.addProperty("friendlyAnimalClassSHA256", classHash(FriendlyAnimal.class));
        row.addProperty("fixtureClassSHA256", classHash(DuckSurfaceGameTests.class));
        row.addProperty("navigationClassSHA256", classHash(duck.getNavigation().getClass()));
        // The code source can be null, hence the UNAVAILABLE fallback.
        CodeSource source = FriendlyAnimal.class.getProtectionDomain().getCodeSource();
        row.addProperty("runtimeCodeSource", source == null ? "UNAVAILABLE" : String.valueOf(source.getLocation()));
        emit(row);
    }

    /**
     * Mutable accumulator shared by all sample callbacks of one run and read by the terminal
     * callback. Fields named first hold the first tick of an event, with -1 meaning it never
     * happened. Minimum fields start at their largest value so the first sample replaces them.
     */
    private static final class Observations {
        int count;
        int wetBeforeLure;
        /**
         * Length of the current unbroken streak of dry-bank ticks; any other tick resets it to
         * zero.
         */
        int dryBankRun;
        int longestDryBankRun;
        int firstDryBank = -1;
        int firstShelf = -1;
        int firstFixtureExit = -1;
        int firstUnloaded = -1;
        int firstRemoved = -1;
        int aiOrGravityDisabledTicks;
        int missingSourceTicks;
        int minAir = Integer.MAX_VALUE;
        float minHealth = Float.POSITIVE_INFINITY;
        double travel;
        int settledSamples;
        int settledWetTicks;
        int settledSubmergedTicks;
        int settledSideContacts;
        int settledCeilingContacts;
        int settledMinAir = Integer.MAX_VALUE;
        float settledMinHealth = Float.POSITIVE_INFINITY;
        double settledMinY = Double.POSITIVE_INFINITY;
        double settledMaxY = Double.NEGATIVE_INFINITY;
        /**
         * NaN marks that no settled sample has been seen yet, so the first sample adds no step.
         */
        double settledPreviousY = Double.NaN;
        double settledMaxStep;

        /**
         * Called only for surface cases within ticks 81 to 1080, so a full run ends with 1000
         * settled samples. Example: Y values 2.80, 2.82, 2.79 give a range of 0.03 and a max step
         * of 0.03.
         */
        void recordSettled(FriendlyAnimal duck) {
            settledSamples++;
            if (duck.isInWater()) settledWetTicks++;
            if (duck.isUnderWater()) settledSubmergedTicks++;
            if (duck.horizontalCollision) settledSideContacts++;
            // A vertical collision that is not below the entity counts as ceiling contact.
            if (duck.verticalCollision && !duck.verticalCollisionBelow) settledCeilingContacts++;
            settledMinAir = Math.min(settledMinAir, duck.getAirSupply());
            settledMinHealth = Math.min(settledMinHealth, duck.getHealth());
            double y = duck.getY();
            settledMinY = Math.min(settledMinY, y);
            settledMaxY = Math.max(settledMaxY, y);
            if (!Double.isNaN(settledPreviousY)) {
                settledMaxStep = Math.max(settledMaxStep, Math.abs(y - settledPreviousY));
            }
            settledPreviousY = y;
        }
    }

    /**
     * Runs once per scheduled tick: updates the shared observations, then logs a sample row with
     * position relative to the origin, immersion below the surface, collision, navigation and
     * move-control state.
     */
    private static void sample(GameTestHelper helper, Case test, FriendlyAnimal duck, Vec3 start,
                               double surface, int tick, Observations observations) {
        Vec3 origin = helper.absoluteVec(Vec3.ZERO), p = duck.position(), rel = p.subtract(origin);
        AABB bb = duck.getBoundingBox();
        boolean loaded = helper.getLevel().hasChunkAt(duck.blockPosition());
        // Matches the 9-by-12-by-9 fixture declared in metadata, excluding the floor layer: x and
        // z in [0,9), relative y in [1,12).
        boolean within = rel.x >= 0 && rel.x < 9 && rel.z >= 0 && rel.z < 9 && rel.y >= 1 && rel.y < 12;
        if (!within && observations.firstFixtureExit < 0) observations.firstFixtureExit = tick;
        if (!loaded && observations.firstUnloaded < 0) observations.firstUnloaded = tick;
        if (duck.isRemoved() && observations.firstRemoved < 0) observations.firstRemoved = tick;
        if (duck.isNoAi() || duck.isNoGravity()) observations.aiOrGravityDisabledTicks++;
        // Ticks 1 to 20 come before the wheat is handed to the player at tick 20.
        if (tick <= 20 && duck.isInWater()) observations.wetBeforeLure++;
        // Dry bank means: shore case, duck out of water and on ground, its box wholly over bank
        // columns x 5 to 9 and z 1 to 8, and its feet within 0.01 of relative y=3, the top of the
        // bank blocks.
        boolean dryBank = test.shore() && !duck.isInWater() && duck.onGround()
                && bb.minX >= origin.x + 5 && bb.maxX <= origin.x + 9 && bb.minZ >= origin.z + 1
                && bb.maxZ <= origin.z + 8 && p.y >= origin.y + 3 - .01 && p.y <= origin.y + 3 + .01;
        // Example: bank, bank, off, bank gives runs 1, 2, 0, 1 and a longest run of 2; the shore
        // pass needs a longest run of at least 20.
        observations.dryBankRun = dryBank ? observations.dryBankRun + 1 : 0;
        observations.longestDryBankRun = Math.max(observations.longestDryBankRun, observations.dryBankRun);
        if (dryBank && observations.firstDryBank < 0) observations.firstDryBank = tick;
        // Relative x=4 is the column of the submerged step in shore cases; the tick is recorded
        // for surface cases too.
        if (rel.x >= 4 && observations.firstShelf < 0) observations.firstShelf = tick;
        // Travel keeps the largest horizontal distance from the spawn point reached so far, not
        // the total path length.
        observations.travel = Math.max(observations.travel, p.subtract(start).horizontalDistance());
        observations.minAir = Math.min(observations.minAir, duck.getAirSupply());
        observations.minHealth = Math.min(observations.minHealth, duck.getHealth());
        observations.count++;
        // Surface cases only, ticks 81 to 1080 inclusive: 1080 - 81 + 1 = 1000 samples.
        if (!test.shore() && tick >= 81 && tick <= 1080) observations.recordSettled(duck);
        BlockPos top = helper.absolutePos(new BlockPos(2, 2, 4));
        FluidState water = helper.getLevel().getFluidState(top);
        boolean source = water.is(FluidTags.WATER) && water.isSource();
        // The source block is checked every tick so the terminal assertion can show that the
        // measured water stayed a source the whole run.
        if (!source) observations.missingSourceTicks++;
        // True when nothing collides and the box stays more than 1.25 blocks inside the outer
        // faces, i.e. at least 0.25 clear of the inner wall faces at relative 1 and 8; it is
        // logged only, never asserted.
        boolean center = !duck.horizontalCollision && !duck.verticalCollision
                && bb.minX > origin.x + 1.25 && bb.maxX < origin.x + 7.75
                && bb.minZ > origin.z + 1.25 && bb.maxZ < origin.z + 7.75;
        JsonObject row = base(test, "sample", tick);
        row.addProperty("gameTime", helper.getLevel().getGameTime());
        row.add("position", xyz(p));
        row.add("relative", xyz(rel));
        row.add("motion", xyz(duck.getDeltaMovement()));
        row.addProperty("immersion", surface - p.y);
        row.addProperty("inWater", duck.isInWater());
        row.addProperty("underWater", duck.isUnderWater());
        row.addProperty("fluidHeight", duck.getFluidHeight(FluidTags.WATER));
        row.addProperty("onGround", duck.onGround());
        row.addProperty("horizontalCollision", duck.horizontalCollision);
        row.addProperty("verticalCollision", duck.verticalCollision);
        row.addProperty("verticalCollisionBelow", duck.verticalCollisionBelow);
        row.addProperty("health", duck.getHealth());
        row.addProperty("air", duck.getAirSupply());
        row.addProperty("phase", duck.getPhase().name());
        row.addProperty("centerNonColliding", center);
        row.addProperty("withinFixture", within);
        row.addProperty("loaded", loaded);
        row.addProperty("removed", duck.isRemoved());
        row.addProperty("noAI", duck.isNoAi());
        row.addProperty("noGravity", duck.isNoGravity());
        row.addProperty("sourceIntact", source);
        row.addProperty("dryGroundedBank", dryBank);
        row.addProperty("dryBankRun", observations.dryBankRun);
        row.addProperty("age", duck.getAge());
        Path path = duck.getNavigation().getPath();
        MoveControl move = duck.getMoveControl();
        row.addProperty("navigationCanFloat", duck.getNavigation().canFloat());
        row.addProperty("navigationDone", duck.getNavigation().isDone());
        // Without a path, nextIndex is -1 and nodeCount is 0; a waypoint is added only while a
        // path is unfinished.
        row.addProperty("nextIndex", path == null ? -1 : path.getNextNodeIndex());
        row.addProperty("nodeCount", path == null ? 0 : path.getNodeCount());
        if (path != null && !path.isDone()) row.add("waypoint", xyz(path.getNextEntityPos(duck)));
        row.addProperty("moveHasWanted", move.hasWanted());
        row.add("wanted", xyz(new Vec3(move.getWantedX(), move.getWantedY(), move.getWantedZ())));
        // The full node list is logged only every 40 ticks (40, 80, and so on) and only when a
        // path exists, which keeps the log smaller.
        if (tick % 40 == 0 && path != null) {
            JsonArray nodes = new JsonArray();
            for (int i = 0; i < path.getNodeCount(); i++) {
                Node n = path.getNode(i);
                JsonObject node = new JsonObject();
                node.addProperty("index", i);
                node.add("pos", xyz(new Vec3(n.x, n.y, n.z)));
                node.addProperty("type", n.type.name());
                node.addProperty("fluid", String.valueOf(helper.getLevel().getFluidState(n.asBlockPos())));
                nodes.add(node);
            }
            row.add("pathSnapshot", nodes);
        }
        emit(row);
    }

    /**
     * Runs one case: builds the pool, spawns and sets up the duck, logs metadata, schedules one
     * sample per tick from 1 to last and a terminal check at last + 1. Shore cases also get a mock
     * player and a scheduled lure.
     */
    private static void diagnose(GameTestHelper helper, Case test) {
        double surface = pool(helper, test.shore());
        // Spawn coordinates are relative: shore cases start at x=2.5, in water short of the step
        // at x=4; surface cases start at the pool centre, 4.5. Y=2.7 lies within the top water
        // layer.
        FriendlyAnimal duck = helper.spawn(AnimalSpecies.DUCK.entityType(), test.shore() ? 2.5F : 4.5F, 2.7F, 4.5F);
        // Negative age selects the duckling variant; zero selects the adult.
        duck.setAge(test.baby() ? -24_000 : 0);
        // The settled checks need the duck to move under its own AI and gravity, so the run stops
        // early if either is switched off.
        helper.assertFalse(duck.isNoAi(), "Duck uses ordinary AI");
        helper.assertFalse(duck.isNoGravity(), "Duck uses ordinary gravity");
        metadata(helper, test, duck, surface);
        Vec3 start = duck.position();
        Observations observations = new Observations();
        // Only shore cases get a player; surface cases leave it null, which the terminal callback
        // checks before cleanup.
        ServerPlayer player = test.shore() ? helper.makeMockServerPlayerInLevel() : null;
        if (player != null) {
            player.setGameMode(GameType.SURVIVAL);
            // The player stands at relative (8.4, 3, 4.5), on top of the bank by the opened x=8
            // edge, with an empty hand until the lure.
            player.setPos(helper.absoluteVec(new Vec3(8.4, 3, 4.5)));
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // At tick 20 the player's hand gets wheat, and a lure row records the player's
            // position.
            helper.runAtTickTime(20, () -> {
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));
                JsonObject row = base(test, "lure", 20);
                row.addProperty("item", "minecraft:wheat");
                row.add("playerPosition", xyz(player.position()));
                emit(row);
            });
        }
        int last = test.shore() ? 1020 : 1080;
        // One callback per tick; sampleTick copies the loop variable because the lambda needs an
        // effectively final value.
        for (int tick = 1; tick <= last; tick++) {
            final int sampleTick = tick;
            helper.runAtTickTime(tick, () -> sample(helper, test, duck, start, surface, sampleTick, observations));
        }
        // The terminal row is emitted before any assertion, so its figures reach the log even when
        // an assertion then fails the test.
        helper.runAtTickTime(last + 1, () -> {
            if (player != null) { player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); player.discard(); }
            JsonObject row = base(test, "terminal", last + 1);
            // Each tick's callback increments count once, so a complete run has count equal to
            // last, e.g. 1020 for shore cases.
            row.addProperty("measurementComplete", observations.count == last);
            row.addProperty("sampleCount", observations.count);
            row.addProperty("firstFixtureExit", observations.firstFixtureExit);
            row.addProperty("firstUnloaded", observations.firstUnloaded);
            row.addProperty("firstRemoved", observations.firstRemoved);
            row.addProperty("aiOrGravityDisabledTicks", observations.aiOrGravityDisabledTicks);
            row.addProperty("missingSourceTicks", observations.missingSourceTicks);
            row.addProperty("wetBeforeLure", observations.wetBeforeLure);
            row.addProperty("realHorizontalTravel", observations.travel);
            row.addProperty("firstShelf", observations.firstShelf);
            row.addProperty("firstDryGroundedBank", observations.firstDryBank);
            row.addProperty("longestDryGroundedBankRun", observations.longestDryBankRun);
            row.addProperty("minAirWholeRun", observations.minAir);
            row.addProperty("minHealthWholeRun", observations.minHealth);
            // Mirrors the shore assertion below: at least 2.5 blocks of horizontal travel and a
            // dry-bank streak of 20 ticks or more; always false for surface cases.
            row.addProperty("shoreExitObserved", test.shore() && observations.longestDryBankRun >= 20 && observations.travel >= 2.5);
            row.addProperty("flotationAcceptance", test.shore()
                    ? "GENUINE_SHORE_ASSERTIONS" : "PREDECLARED_SURFACE_ASSERTIONS");
            if (!test.shore()) {
                row.addProperty("settledSamples", observations.settledSamples);
                row.addProperty("settledRootRange", observations.settledMaxY - observations.settledMinY);
                row.addProperty("settledMaxYStep", observations.settledMaxStep);
                // Clearance is the age-specific constant minus the deepest root immersion, i.e.
                // surface minus the lowest settled Y.
                row.addProperty("settledMinBillClearance",
                        (test.baby() ? 0.2028525 : 0.41975) - (surface - observations.settledMinY));
            }
            emit(row);
            // Checks shared by both layouts: full sample count; the duck stayed inside, loaded and
            // present; AI and gravity stayed on; the source block survived.
            helper.assertValueEqual(last, observations.count, "Every scheduled sample is retained");
            helper.assertValueEqual(-1, observations.firstFixtureExit, "Subject stays inside declared fixture bounds");
            helper.assertValueEqual(-1, observations.firstUnloaded, "Subject stays in loaded chunks");
            helper.assertValueEqual(-1, observations.firstRemoved, "Subject stays present");
            helper.assertValueEqual(0, observations.aiOrGravityDisabledTicks, "AI and gravity remain enabled");
            helper.assertValueEqual(0, observations.missingSourceTicks, "Source-water fixture remains intact");
            if (test.shore()) {
                // The shore pass also requires water contact before the lure and full health at
                // every sampled tick.
                helper.assertTrue(observations.wetBeforeLure > 0, "Live water contact is measured before wheat lure");
                helper.assertTrue(observations.travel >= 2.5 && observations.longestDryBankRun >= 20,
                        "Genuine shore exit within 1,000 post-lure ticks");
                helper.assertValueEqual(duck.getMaxHealth(), observations.minHealth,
                        "Genuine shore exit preserves full health");
            } else {
                // Surface tolerances depend on age: root range at most 0.035 for ducklings and
                // 0.08 for adults, and per-tick step at most 0.015 or 0.025.
                helper.assertValueEqual(1000, observations.settledSamples,
                        "Fixed settled window retains all 1,000 samples");
                helper.assertValueEqual(1000, observations.settledWetTicks,
                        "Settled duck stays in actual water every tick");
                helper.assertValueEqual(0, observations.settledSubmergedTicks,
                        "Settled duck never submerges its eyes");
                helper.assertValueEqual(duck.getMaxAirSupply(), observations.settledMinAir,
                        "Settled duck retains full air");
                helper.assertValueEqual(duck.getMaxHealth(), observations.settledMinHealth,
                        "Settled duck retains full health");
                double range = observations.settledMaxY - observations.settledMinY;
                helper.assertTrue(range <= (test.baby() ? 0.035 : 0.08),
                        "Age-specific settled root range; measured=" + range);
                helper.assertTrue(observations.settledMaxStep <= (test.baby() ? 0.015 : 0.025),
                        "Age-specific settled vertical step; measured="
                                + observations.settledMaxStep);
                // Example for an adult: a deepest immersion of 0.35 gives 0.41975 - 0.35 =
                // 0.06975, which passes the 0.03 minimum; any immersion above 0.38975 fails.
                double billClearance = (test.baby() ? 0.2028525 : 0.41975)
                        - (surface - observations.settledMinY);
                helper.assertTrue(billClearance >= (test.baby() ? 0.02 : 0.03),
                        "Conservative approved bill clearance; measured=" + billClearance);
                // Wall and ceiling contacts are counted by recordSettled during the settled window
                // only.
                helper.assertValueEqual(0, observations.settledSideContacts,
                        "Settled pool has no side-wall contact");
                helper.assertValueEqual(0, observations.settledCeilingContacts,
                        "Settled pool has no ceiling contact");
            }
            // Reached only when every assertion above passed, since a failed assertion throws
            // before this line.
            helper.succeed();
        });
    }
}
