/*
 * Registers NeoForge game tests for seals, owls and opossums, but only when the
 * friendlyanimals.expansion11Tests system property is set. register turns each Case into a
 * deferred test-function entry, then binds each one in RegisterGameTestsEvent to the
 * capybara_test_pen structure with its tick limit. Each test spawns its animal through spawn and
 * drives it with a GameTestHelper sequence: a seal swimming to a built bank, owl wakefulness,
 * daytime sleep and planned flight, and rest started by a sneaking player then broken by damage.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ExpansionAnimalGameTests {

    static Identifier id(String x) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", x);
    }

    /**
     * One test: its registry name, the body run against the helper, and the tick limit passed into
     * TestData.
     */
    record Case(String name, Consumer<GameTestHelper> test, int ticks) {}

    public static void register(IEventBus bus) {
        // Without -Dfriendlyanimals.expansion11Tests=true nothing is registered, so these tests
        // stay out of normal runs.
        if (!Boolean.getBoolean("friendlyanimals.expansion11Tests")) return;
        List<Case> cases = List.of(
                new Case("expansion11_seal_adult_surface_exit", h -> seal(h, false), 430),
                new Case("expansion11_seal_baby_surface_exit", h -> seal(h, true), 430),
                new Case("expansion11_owl_night_awake", ExpansionAnimalGameTests::owlNight, 130),
                new Case("expansion11_owl_day_sleep_wake", ExpansionAnimalGameTests::owlRest, 160),
                new Case("expansion11_owl_adult_flight", h -> owlFlight(h, false), 220),
                new Case("expansion11_owl_baby_flight", h -> owlFlight(h, true), 220),
                new Case("expansion11_opossum_adult_rest", h -> rest(h, AnimalSpecies.OPOSSUM, false), 200),
                new Case("expansion11_opossum_baby_rest", h -> rest(h, AnimalSpecies.OPOSSUM, true), 200),
                new Case("expansion11_seal_rest", h -> rest(h, AnimalSpecies.SEAL, false), 200));
        var functions = DeferredRegister.create(
                BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
        // entries keeps the same order as cases, which the index loop in the event listener relies
        // on to pair each deferred holder with its Case.
        var entries = cases.stream().map(c -> functions.register(c.name(), () -> c.test())).toList();
        functions.register(bus);
        bus.addListener((RegisterGameTestsEvent e) -> {
            // Both environments are empty AllOf definitions; the tests set world time themselves,
            // so the split only files night cases under their own id.
            Holder<TestEnvironmentDefinition<?>> env = e.registerEnvironment(
                    id("expansion11_environment"),
                    new TestEnvironmentDefinition.AllOf());
            Holder<TestEnvironmentDefinition<?>> night = e.registerEnvironment(
                    id("expansion11_night_environment"),
                    new TestEnvironmentDefinition.AllOf());
            for (int i = 0; i < cases.size(); i++) {
                var f = entries.get(i);
                // A case whose name contains night gets the night environment; of the current
                // names that is only expansion11_owl_night_awake.
                e.registerTest(f.getId(), new FunctionGameTestInstance(f.getKey(),
                        new TestData(cases.get(i).name().contains("night") ? night : env,
                                id("capybara_test_pen"), cases.get(i).ticks(), 0, true)));
            }
        });
    }

    static FriendlyAnimal spawn(GameTestHelper h, AnimalSpecies s, boolean baby, int y) {
        var a = h.spawn(s.entityType(), 4, y, 4);
        // Negative age makes the animal a baby, and -24000 is one full day of ticks before it
        // grows up; 0 is adult.
        a.setAge(baby ? -24_000 : 0);
        if (s == AnimalSpecies.OWL) {
            // Load the chunks around the owl so its flight planning can see nearby terrain.
            var b = a.blockPosition();
            // Converts an 18-block radius to chunk coordinates, so an owl at x=100 loads chunks 5
            // through 7 (82>>4 to 118>>4).
            for (int x = (b.getX() - 18) >> 4; x <= (b.getX() + 18) >> 4; x++) {
                for (int z = (b.getZ() - 18) >> 4; z <= (b.getZ() + 18) >> 4; z++) {
                    h.getLevel().getChunk(x, z);
                }
            }
        }
        return a;
    }

    static void seal(GameTestHelper h, boolean baby) {
        // Fills a 7 by 7 pool three blocks deep, so the seal spawned at y=4 starts at the water
        // surface.
        for (int x = 1; x <= 7; x++) for (int z = 1; z <= 7; z++) for (int y = 1; y <= 3; y++)
            h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
        var a = spawn(h, AnimalSpecies.SEAL, baby, 4);
        // Clearing every goal means the only movement after setup comes from the navigation order
        // issued below.
        a.goalSelector.removeAllGoals(g -> true);
        double surface = h.absolutePos(new BlockPos(4, 4, 4)).getY();
        for (int t : new int[] {200, 290, 400}) {
            h.runAtTickTime(t, () -> System.out.println("SEAL_EXIT sample baby=" + baby
                    + " pos=" + a.position() + " motion=" + a.getDeltaMovement()
                    + " collision=" + a.horizontalCollision
                    + " done=" + a.getNavigation().isDone()
                    + " phase=" + a.getPhase()
                    + " target=" + a.getNavigation().getTargetPos()));
        }

        // After 180 ticks the floating state is checked, the bank is built and navigation starts;
        // the seal then has until the 430-tick limit to reach dry ground.
        h.startSequence().thenExecuteAfter(180, () -> {
            h.assertTrue(a.isAlive() && a.isInWater(), "Seal remains alive in deep surface water");
            // Eye above and feet below the surface means the seal floats with its head out.
            h.assertTrue(a.getEyeY() > surface + 0.01D && a.getY() < surface,
                    "Seal breathes with head above surface: eye=" + a.getEyeY()
                            + " water=" + surface);
            h.assertTrue(a.getAirSupply() >= a.getMaxAirSupply() - 5, "Surface seal retains air");
            // Turns the x=7 column into stone, giving a bank whose top at y=4 is the shore target.
            for (int z = 1; z <= 7; z++) for (int y = 1; y <= 3; y++)
                h.setBlock(new BlockPos(7, y, z), Blocks.STONE);
            BlockPos shore = h.absolutePos(new BlockPos(7, 4, 4));
            boolean path = a.getNavigation().moveTo(shore.getX() + 0.5, shore.getY(),
                    shore.getZ() + 0.5, 1.2D);
            System.out.println("SEAL_EXIT start baby=" + baby + " position=" + a.position()
                    + " path=" + path + " target=" + shore);
        }).thenWaitUntil(() -> h.assertTrue(!a.isInWater() && a.onGround(),
                "Seal navigates out of water onto bank without teleporting")).thenSucceed();
    }

    static void owlNight(GameTestHelper h) {
        // 18000 is midnight on the day clock; the end hook puts the level back to noon (6000).
        h.setTime(18_000);
        h.runBeforeTestEnd(() -> h.setTime(6_000));
        var a = spawn(h, AnimalSpecies.OWL, false, 1);
        h.startSequence().thenExecuteAfter(80, () -> {
            h.assertFalse(h.getLevel().isBrightOutside(), "Night fixture is actually dark");
            h.assertFalse(a.owlPose().equals("sleep") || a.owlPose().equals("rest"),
                    "Nocturnal owl stays awake at night");
            h.assertTrue(a.isAlive(), "Night owl remains safe");
        }).thenSucceed();
    }

    static void owlRest(GameTestHelper h) {
        h.setTime(6_000);
        // A leaves floor under the owl spawned at y=1 gives it the tree support the daytime sleep
        // check expects.
        for (int x = 2; x <= 6; x++) for (int z = 2; z <= 6; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.OAK_LEAVES);
        var a = spawn(h, AnimalSpecies.OWL, false, 1);
        h.startSequence().thenWaitUntil(() -> h.assertValueEqual("sleep", a.owlPose(),
                "Daytime owl sleeps on tree support")).thenExecute(() -> {
            h.assertFalse(a.isNoGravity(), "Perching never persists a gravity override");
            a.hurtServer(h.getLevel(), a.damageSources().generic(), 1.0F);
        }).thenExecuteAfter(2, () -> h.assertFalse(a.owlPose().equals("sleep"),
                "Damage wakes owl immediately")).thenSucceed();
    }

    static void owlFlight(GameTestHelper h, boolean baby) {
        var a = spawn(h, AnimalSpecies.OWL, baby, 1);
        Vec3[] initial = new Vec3[1];
        double[] highest = {0.0D};
        h.startSequence().thenWaitUntil(() -> h.assertTrue(a.onGround(),
                "Owl settles for real departure")).thenExecute(() -> {
            try {
                // Reached by reflection with setAccessible, so renaming owlActivity or
                // plan(boolean) makes this step throw a RuntimeException wrapping the lookup
                // failure.
                var getter = FriendlyAnimal.class.getDeclaredMethod("owlActivity");
                getter.setAccessible(true);
                var c = (OwlActivityController) getter.invoke(a);
                var plan = OwlActivityController.class.getDeclaredMethod("plan", boolean.class);
                plan.setAccessible(true);
                a.getNavigation().stop();
                // A fixed seed per age makes the runs repeatable as far as the planner draws from
                // the entity's random.
                a.getRandom().setSeed(baby ? 11L : 21L);
                boolean found = false;
                // Up to 40 planning attempts; the loop stops at the first one that returns true.
                for (int i = 0; i < 40 && !found; i++) {
                    found = (Boolean) plan.invoke(c, false);
                }
                h.assertTrue(found, "Bounded production planner finds a collision-safe supported route");
                initial[0] = a.position();
                highest[0] = a.getY();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }).thenExecuteAfter(8, () -> {
            highest[0] = Math.max(highest[0], a.getY());
            // Eight ticks after planning, the owl must be more than 0.10 blocks above where it
            // started.
            h.assertTrue(a.getY() > initial[0].y + 0.10D,
                    "Production travel physically lifts owl");
            h.assertFalse(a.isNoGravity(), "Flight never uses a saved gravity override");
        }).thenWaitUntil(() -> h.assertTrue(a.onGround()
                && a.position().distanceTo(initial[0]) > 1.0D,
                "Production flight reaches supported ground")).thenExecute(() -> {
            h.assertTrue(a.isAlive(), "Landing is safe");
            // The landing spot must be more than 1 block from the start (the wait above) and under
            // 8 blocks for a baby or 15 for an adult.
            h.assertTrue(a.position().distanceTo(initial[0]) < (baby ? 8 : 15),
                    "Age-bounded flight distance");
        }).thenSucceed();
    }

    static void rest(GameTestHelper h, AnimalSpecies species, boolean baby) {
        var a = spawn(h, species, baby, 1);
        // A sneaking mock player with an empty main hand is the interaction that starts rest.
        var p = h.makeMockServerPlayerInLevel();
        p.setShiftKeyDown(true);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.startSequence().thenWaitUntil(() -> h.assertTrue(a.onGround(), "Animal settles")).thenExecute(() -> {
            a.mobInteract(p, InteractionHand.MAIN_HAND);
            // Seals enter rest through FALL_ASLEEP and settle in SLEEP, while other species go
            // LIE_DOWN then LYING.
            h.assertValueEqual(species == AnimalSpecies.SEAL ? AnimalPhase.FALL_ASLEEP : AnimalPhase.LIE_DOWN,
                    a.getPhase(), "Only authored rest entry is selected");
        }).thenWaitUntil(() -> h.assertValueEqual(species == AnimalSpecies.SEAL ? AnimalPhase.SLEEP : AnimalPhase.LYING,
                a.getPhase(), "Authored transition reaches resting pose")).thenExecute(() -> {
            a.hurtServer(h.getLevel(), a.damageSources().generic(), 1.0F);
            // One point of damage must drop the phase straight to IDLE within the same call.
            h.assertValueEqual(AnimalPhase.IDLE, a.getPhase(), "Damage frees real movement immediately");
            h.assertTrue(a.isAlive(), "Resting animal survives interruption");
        }).thenSucceed();
    }
}
