/*
 * Checks that the configured_spawns biome modifiers, in the game TestGame starts, add each
 * species' spawn entry only where it belongs. The first test reads biomes that have already been
 * modified, checks every species against every biome, and takes the expected weight from the
 * species' config. The second decodes modifiers from JSON through
 * ConfiguredSpawnBiomeModifier.CODEC and runs them by hand on copied plains builders. Both tests
 * share REGISTRIES, and the two entries helpers pick out one entity type's weighted spawn entries
 * from its mob category.
 */
package net.jallaro.friendlyanimals.spawning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import org.junit.jupiter.api.Test;

/** The data pack's configured_spawns modifiers, as the launcher applied them to the biomes. */
class BiomeModifierTest {
    /**
     * Built once when the class loads and shared by both tests, so both read the same biome
     * registry.
     */
    private static final RegistryAccess REGISTRIES = TestGame.level().registryAccess();

    @Test
    void eachSpeciesIsAddedToItsTaggedBiomesAtWeightTimesMultiplier() {
        // The cast in the sorted list below throws ClassCastException if any modifier is of
        // another type, so that assertion also checks that every modifier is the mod's own type.
        List<BiomeModifier> modifiers = TestGame.start().biomeModifiers();
        // One data-pack JSON per species, all of the mod's type.
        assertEquals(List.of("brown_bear", "capybara", "deer", "duck", "gundi", "opossum", "otter", "owl", "penguin",
                        "raccoon", "red_panda", "seal", "skunk", "squirrel"),
                modifiers.stream().map(modifier -> ((ConfiguredSpawnBiomeModifier) modifier).species()).sorted().toList());

        // Defaults: capybara weight 4 x multiplier 2.0, group 2..3, in swamps only.
        Weighted<MobSpawnSettings.SpawnerData> capybara = entries(biome(Biomes.SWAMP), FriendlyAnimals.CAPYBARA.get()).get(0);
        // 4 x 2.0 = 8, so the config's multiplier has been applied to the weight.
        assertEquals(8, capybara.weight());
        assertEquals(2, capybara.value().count().minInclusive());
        assertEquals(3, capybara.value().count().maxInclusive());
        assertEquals(8, entries(biome(Biomes.DESERT), FriendlyAnimals.GUNDI.get()).get(0).weight());
        // An empty list rather than a missing element: the forest has no capybara entry at all.
        assertEquals(List.of(), entries(biome(Biomes.FOREST), FriendlyAnimals.CAPYBARA.get()));

        // Every species, every biome: one entry where its tag lists the biome, none elsewhere;
        // the squirrel (disabled by default) nowhere.
        Registry<Biome> biomes = REGISTRIES.lookupOrThrow(Registries.BIOME);
        for (BiomeModifier modifier : modifiers) {
            ConfiguredSpawnBiomeModifier species = (ConfiguredSpawnBiomeModifier) modifier;
            // The expected entity type and config come from the species name, so the loop follows
            // whatever the config says rather than fixed numbers.
            EntityType<?> type = NaturalSpawning.entityType(species.species());
            FriendlyAnimalsConfig.Species config = NaturalSpawning.configFor(type);
            for (Biome biome : biomes) {
                // Wrapping as a holder lets contains() test membership in the modifier's biome
                // sets.
                Holder<Biome> holder = biomes.wrapAsHolder(biome);
                // A species is expected only when its biome set lists the biome, its exclusion set
                // does not, and its config allows natural spawning. Any one of the three failing
                // means no entry.
                boolean listed = species.biomes().contains(holder) && !species.excludedBiomes().contains(holder)
                        && config.allowsNaturalSpawning();
                List<Weighted<MobSpawnSettings.SpawnerData>> found = entries(biome, type);
                // On failure, the message names the species and the biome key.
                assertEquals(listed ? 1 : 0, found.size(), species.species() + " in " + biomes.getKey(biome));
                // The weight is compared with the config's own naturalSpawnWeight(), not
                // recomputed here.
                if (listed) assertEquals(config.naturalSpawnWeight(), found.get(0).weight());
            }
        }
        assertEquals(0, biomes.stream().filter(b -> !entries(b, FriendlyAnimals.SQUIRREL.get()).isEmpty()).count());
        // This pins the owl to exactly nine biomes. The loop above derives its expectation from
        // the modifier itself, so only this count catches a change to what the owl's sets resolve
        // to.
        assertEquals(9, biomes.stream().filter(b -> !entries(b, FriendlyAnimals.OWL.get()).isEmpty()).count());
    }

    @Test
    void exclusionsWinNoDuplicatesAndUnknownSpeciesAreRejected() {
        Holder<Biome> plains = REGISTRIES.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
        // RegistryOps lets the biome ids in the JSON resolve against the game's registries when
        // the codec builds biome sets.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, REGISTRIES);

        // A biome listed and excluded gets nothing.
        BiomeModifier both = decode(ops, "{\"species\":\"capybara\",\"biomes\":[\"minecraft:plains\"],"
                + "\"excluded_biomes\":\"minecraft:plains\"}");
        // The builder starts from the plains' unmodified info, so any capybara entry could only
        // come from the decoded modifier.
        ModifiableBiomeInfo.BiomeInfo.Builder fresh = ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(
                Biomes.PLAINS, plains.value().modifiableBiomeInfo().getOriginalBiomeInfo());
        // Only the ADD phase is run, which is enough to show the exclusion winning.
        both.modify(REGISTRIES, plains, BiomeModifier.Phase.ADD, fresh);
        // Plains is both listed (as an array) and excluded (as a single id), and no entry results.
        assertEquals(List.of(), entries(fresh.build().mobSpawnSettings(), FriendlyAnimals.CAPYBARA.get()));

        // The same pack applied on top of a biome that already spawns its species adds no second entry;
        // another modifier for a species already there is skipped too.
        ModifiableBiomeInfo.BiomeInfo.Builder again = ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(
                Biomes.PLAINS, plains.value().modifiableBiomeInfo().get());
        BiomeModifier duckToo = decode(ops, "{\"species\":\"duck\",\"biomes\":\"minecraft:plains\",\"excluded_biomes\":[]}");
        // The builder starts from the already-modified plains info. Every modifier then runs again
        // in every phase, followed by a separate duck modifier, so any step that failed to check
        // for an existing entry would leave a second one.
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            for (BiomeModifier modifier : TestGame.start().biomeModifiers()) modifier.modify(REGISTRIES, plains, phase, again);
            duckToo.modify(REGISTRIES, plains, phase, again);
        }
        MobSpawnSettings reapplied = again.build().mobSpawnSettings();
        // Exactly one entry per species remains after the whole pack and the extra duck modifier
        // have run.
        assertEquals(1, entries(reapplied, FriendlyAnimals.DUCK.get()).size());
        assertEquals(1, entries(reapplied, FriendlyAnimals.DEER.get()).size());
        assertEquals(1, entries(reapplied, FriendlyAnimals.SKUNK.get()).size());

        // The codec refuses species it does not know.
        assertTrue(ConfiguredSpawnBiomeModifier.CODEC.codec().parse(ops, JsonParser.parseString(
                "{\"species\":\"wolf\",\"biomes\":\"minecraft:plains\",\"excluded_biomes\":[]}")).isError());
    }

    /**
     * getOrThrow fails the test with the codec's message if the JSON does not decode.
     */
    private static BiomeModifier decode(RegistryOps<JsonElement> ops, String json) {
        return ConfiguredSpawnBiomeModifier.CODEC.codec().parse(ops, JsonParser.parseString(json)).getOrThrow();
    }

    /**
     * Throws if the key is not registered.
     */
    private static Biome biome(ResourceKey<Biome> key) {
        return REGISTRIES.lookupOrThrow(Registries.BIOME).getOrThrow(key).value();
    }

    /**
     * Reads the biome's current mob settings, so in the first test it sees what the modifiers
     * added.
     */
    private static List<Weighted<MobSpawnSettings.SpawnerData>> entries(Biome biome, EntityType<?> type) {
        return entries(biome.getMobSettings(), type);
    }

    /**
     * Looks only in the entity type's own category and matches the type by identity. If there is
     * no entry, the result is an empty list, not an error.
     */
    private static List<Weighted<MobSpawnSettings.SpawnerData>> entries(MobSpawnSettings settings, EntityType<?> type) {
        return settings.getMobsToSpawn(type.getCategory()).unwrap().stream()
                .filter(entry -> entry.value().type() == type).toList();
    }
}
