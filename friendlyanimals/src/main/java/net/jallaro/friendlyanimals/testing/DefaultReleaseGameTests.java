/*
 * Registers one smoke test, only when the JVM system property friendlyanimals.defaultSmoke is
 * true, that checks the shipped defaults. The squirrel must be disabled both in the config default
 * and at runtime, and it must be missing from every biome's natural spawn table. A freshly created
 * squirrel must be refused entry to the level. Every other species must stay enabled, and three
 * listed ids must not be registered as entity types. The test completes synchronously inside
 * checkDefaults, which fits the short 40-tick budget.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.List;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DefaultReleaseGameTests {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * The register and its holder are created locally only after the property check, so nothing is
     * added otherwise. The listener captures the holder and reads its id and key when the event
     * fires, after functions.register(modBus) has attached the registry.
     */
    public static void register(IEventBus modBus) {
        if (!Boolean.getBoolean("friendlyanimals.defaultSmoke")) return;
        DeferredRegister<Consumer<GameTestHelper>> functions = DeferredRegister.create(
                BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
        DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> test = functions.register(
                "release_default_scope", () -> DefaultReleaseGameTests::checkDefaults);
        functions.register(modBus);
        modBus.addListener((RegisterGameTestsEvent event) -> {
            Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                    id("release_default_environment"), new TestEnvironmentDefinition.AllOf());
            event.registerTest(test.getId(), new FunctionGameTestInstance(test.getKey(),
                    new TestData<>(env, id("capybara_test_pen"), 40, 0, true)));
        });
    }

    private static void checkDefaults(GameTestHelper helper) {
        // Both the packaged default and the live value are checked, so a stale runtime config
        // cannot hide a changed default.
        helper.assertFalse(FriendlyAnimalsConfig.SQUIRREL.enabled.getDefault(),
                "Packaged squirrel default is disabled");
        helper.assertFalse(FriendlyAnimalsConfig.SQUIRREL.isEnabled(),
                "Pristine runtime squirrel config is disabled");
        ServerLevel level = helper.getLevel();
        int biomes = 0;
        // applyModifier with MobSpawnSettings.EMPTY as the base returns each biome's natural spawn
        // settings after any attribute modifiers. Every mob category is then scanned for the
        // squirrel's entity type.
        for (Biome biome : level.registryAccess().lookupOrThrow(Registries.BIOME)) {
            MobSpawnSettings settings = biome.getAttributes().applyModifier(
                    EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY);
            for (MobCategory category : MobCategory.values()) {
                helper.assertFalse(settings.getMobsToSpawn(category).unwrap().stream()
                        .anyMatch(entry -> entry.value().type() == FriendlyAnimals.SQUIRREL.get()),
                        "Disabled squirrel is absent from modified biome tables");
            }
            biomes++;
        }
        // The lower bound of 60 keeps the loop from passing when it saw an empty or partial biome
        // registry.
        helper.assertTrue(biomes >= 60, "All biome spawn tables were checked");
        // Creating the squirrel still has to succeed, because its type stays registered even while
        // disabled. The position is made absolute from (4,1,4) in the test structure.
        FriendlyAnimal fresh = FriendlyAnimals.SQUIRREL.get().create(level, EntitySpawnReason.COMMAND);
        helper.assertTrue(fresh != null, "Squirrel registry remains for existing saves");
        fresh.setPos(helper.absoluteVec(new Vec3(4, 1, 4)));
        // addFreshEntity returning false means the level refused the new squirrel, and the next
        // check requires that it was never marked as having joined a world.
        helper.assertFalse(level.addFreshEntity(fresh),
                "Fresh disabled squirrel admission is rejected");
        helper.assertFalse(fresh.hasPreviouslyJoinedWorld(),
                "Rejected entity never receives saved-animal bypass");
        // Every species except SQUIRREL must report an enabled config.
        for (AnimalSpecies species : AnimalSpecies.values()) {
            if (species != AnimalSpecies.SQUIRREL)
                helper.assertTrue(species.config().isEnabled(), "Existing released species stays enabled: " + species.id());
        }
        // Each of these ids must be absent from the entity type registry under the mod namespace.
        for (String held : List.of("owl", "seal", "opossum"))
            helper.assertFalse(BuiltInRegistries.ENTITY_TYPE.containsKey(id(held)),
                    "Held new mob is not included: " + held);
        helper.succeed();
    }
}
