package net.jallaro.friendlyanimals.entity;

import java.util.List;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the nearby population cap. FriendlyAnimals registers them only when the JVM runs
 * with -Dfriendlyanimals.gametests=true.
 */
public final class LocalAnimalPopulationGameTests {
    private LocalAnimalPopulationGameTests() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    public static void register(IEventBus modBus) {
        DeferredRegister<Consumer<GameTestHelper>> functions = DeferredRegister.create(
                BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
        List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> tests = List.of(
                functions.register("population_cap_refuses_at_maximum",
                        () -> LocalAnimalPopulationGameTests::capRefusesAtMaximum),
                functions.register("population_count_stops_early",
                        () -> LocalAnimalPopulationGameTests::countStopsEarly));
        functions.register(modBus);
        // Both run in the shared capybara pen with a 40-tick budget. All checks complete in one call.
        modBus.addListener((RegisterGameTestsEvent event) -> {
            Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                    id("population_environment"), new TestEnvironmentDefinition.AllOf());
            for (DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> test : tests) {
                event.registerTest(test.getId(), new FunctionGameTestInstance(test.getKey(),
                        new TestData<>(env, id("capybara_test_pen"), 40, 0, true)));
            }
        });
    }

    /** The raccoon has no AI, so it stays where it was placed. */
    private static FriendlyAnimal raccoon(GameTestHelper helper, int x, int z) {
        FriendlyAnimal animal = helper.spawn(AnimalSpecies.RACCOON.entityType(), x, 1, z);
        animal.setNoAi(true);
        return animal;
    }

    /**
     * With maxNearbyAnimals 3, two neighbours leave room; the third fills the cap, so canAdd
     * refuses and a fresh join is turned away. The config is restored however the test ends.
     */
    private static void capRefusesAtMaximum(GameTestHelper helper) {
        FriendlyAnimalsConfig.Population config = FriendlyAnimalsConfig.POPULATION;
        boolean enabled = config.enabled.get();
        int maximum = config.maxNearbyAnimals.get();
        int radius = config.radius.get();
        try {
            config.enabled.set(true);
            config.maxNearbyAnimals.set(3);
            // A small radius keeps animals of neighbouring tests out of the count.
            config.radius.set(4);
            ServerLevel level = helper.getLevel();
            Vec3 center = helper.absoluteVec(new Vec3(4.5D, 1.0D, 4.5D));
            raccoon(helper, 3, 4);
            raccoon(helper, 5, 4);
            helper.assertTrue(LocalAnimalPopulation.canAdd(level, center, null), "Below the cap there is room");
            raccoon(helper, 4, 3);
            helper.assertFalse(LocalAnimalPopulation.canAdd(level, center, null),
                    "At maxNearbyAnimals the cap refuses");
            FriendlyAnimal extra = AnimalSpecies.RACCOON.entityType().create(level, EntitySpawnReason.COMMAND);
            extra.setPos(center);
            helper.assertFalse(level.addFreshEntity(extra), "A fresh join at the cap is refused");
        } finally {
            config.enabled.set(enabled);
            config.maxNearbyAnimals.set(maximum);
            config.radius.set(radius);
        }
        helper.succeed();
    }

    /** countNearby stops at its limit with one early exit, and a limit of zero skips the lookup. */
    private static void countStopsEarly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 center = helper.absoluteVec(new Vec3(4.5D, 1.0D, 4.5D));
        raccoon(helper, 3, 4);
        raccoon(helper, 5, 4);
        raccoon(helper, 4, 3);
        LocalAnimalPopulation.Metrics before = LocalAnimalPopulation.metrics();
        helper.assertValueEqual(0, LocalAnimalPopulation.countNearby(level, center, null, 0),
                "A zero limit counts nothing");
        helper.assertValueEqual(before, LocalAnimalPopulation.metrics(), "A zero limit skips the lookup");
        helper.assertValueEqual(2, LocalAnimalPopulation.countNearby(level, center, null, 2),
                "The count stops at its limit");
        LocalAnimalPopulation.Metrics after = LocalAnimalPopulation.metrics();
        helper.assertValueEqual(before.queries() + 1, after.queries(), "One lookup ran");
        helper.assertValueEqual(before.earlyExits() + 1, after.earlyExits(), "The lookup stopped early");
        helper.succeed();
    }
}
