/*
 * Game tests that check the mod's natural spawning for eleven animal species at three levels: the
 * biome spawn tables after loading, the biome modifier run directly on builders, and spawn
 * placement rules on prepared terrain. A fourth level runs the real chunk-generation spawner in an
 * isolated chunk. The static initializer fills a deferred register with one table test plus three
 * tests per species, and register() binds that register and the test listener to the mod bus only
 * when a system property turns the tests on. Several tests change the shared per-species config
 * values and the SPAWN_MOBS game rule for a while, and always restore them in finally blocks so
 * later tests see the original settings.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.spawning.ConfiguredSpawnBiomeModifier;
import net.jallaro.friendlyanimals.spawning.NaturalSpawning;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder of the game test functions; the private constructor stops it from being
 * instantiated.
 */
public final class NaturalSpawnGameTests {
    private static final Logger LOGGER = LoggerFactory.getLogger(NaturalSpawnGameTests.class);

    /**
     * Expected natural spawn data for one species: vanillaBiomes is the exact set of vanilla
     * biomes that must end up tagged for it, witness is the single biome used by the isolated
     * tests, and the first ground block is the default floor in every fixture. The weight, min and
     * max are the values the loaded biome table must show.
     */
    private record SpawnCase(String id, Set<ResourceKey<Biome>> vanillaBiomes, ResourceKey<Biome> witness,
                             List<Block> ground, int weight, int min, int max) {
        /**
         * Resolved through NaturalSpawning on each call by the id string, so the id must match a
         * registered species name.
         */
        EntityType<? extends Animal> type() { return NaturalSpawning.entityType(id); }

        /**
         * Looks up the live config entry for the resolved type; tests mutate and restore these
         * values, so other tests can observe them while a mutation is in progress.
         */
        FriendlyAnimalsConfig.Species config() { return NaturalSpawning.configFor(type()); }

    }

    /**
     * List order matters: a species' index places its spawner test chunk at x = 128 + index * 4.
     * Capybara at index 0 gets chunk 128, and penguin at index 10 gets chunk 168, so no two
     * species share a chunk.
     */
    private static final List<SpawnCase> SPECIES = List.of(
            new SpawnCase("capybara",
                    Set.of(Biomes.SWAMP, Biomes.MANGROVE_SWAMP),
                    Biomes.SWAMP, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS),
                    4, 2, 3),
            new SpawnCase("raccoon",
                    Set.of(Biomes.DAPPLED_FOREST, Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
                            Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.DARK_FOREST, Biomes.TAIGA, Biomes.OLD_GROWTH_PINE_TAIGA,
                            Biomes.OLD_GROWTH_SPRUCE_TAIGA),
                    Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT),
                    3, 1, 2),
            new SpawnCase("red_panda",
                    Set.of(Biomes.BAMBOO_JUNGLE, Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA),
                    Biomes.BAMBOO_JUNGLE, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT),
                    2, 1, 2),
            new SpawnCase("gundi",
                    Set.of(Biomes.DESERT, Biomes.BADLANDS, Biomes.ERODED_BADLANDS),
                    Biomes.DESERT, List.of(Blocks.SAND, Blocks.RED_SAND, Blocks.TERRACOTTA, Blocks.STONE),
                    4, 2, 3),
            new SpawnCase("brown_bear",
                    Set.of(Biomes.DAPPLED_FOREST, Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
                            Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.DARK_FOREST, Biomes.TAIGA, Biomes.OLD_GROWTH_PINE_TAIGA,
                            Biomes.OLD_GROWTH_SPRUCE_TAIGA),
                    Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT),
                    1, 1, 2),
            new SpawnCase("squirrel",
                    Set.of(Biomes.DAPPLED_FOREST, Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
                            Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.TAIGA, Biomes.OLD_GROWTH_PINE_TAIGA,
                            Biomes.OLD_GROWTH_SPRUCE_TAIGA),
                    Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT),
                    3, 1, 2),
            new SpawnCase("deer",
                    Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST,
                            Biomes.MEADOW, Biomes.PLAINS),
                    Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL), 2, 2, 3),
            new SpawnCase("otter",
                    Set.of(Biomes.RIVER, Biomes.SWAMP, Biomes.MANGROVE_SWAMP),
                    Biomes.RIVER, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.MUD, Blocks.CLAY),
                    1, 1, 2),
            new SpawnCase("duck",
                    Set.of(Biomes.RIVER, Biomes.SWAMP, Biomes.PLAINS),
                    Biomes.RIVER, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.MUD), 3, 2, 4),
            new SpawnCase("skunk",
                    Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.PLAINS),
                    Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT), 2, 1, 2),
            new SpawnCase("penguin",
                    Set.of(Biomes.SNOWY_BEACH, Biomes.STONY_SHORE),
                    Biomes.SNOWY_BEACH, List.of(Blocks.SAND, Blocks.GRAVEL, Blocks.STONE, Blocks.SNOW_BLOCK,
                            Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE), 2, 2, 4)
    );

    /**
     * Test functions go into the vanilla TEST_FUNCTION registry under the mod namespace; each
     * entry is a Consumer that runs one test body against a GameTestHelper.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * Holders kept in registration order so registerTests can bind a test instance to each
     * function's key.
     */
    private static final List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> TESTS =
            new ArrayList<>();

    static {
        // Registers 1 + 3 × 11 = 34 functions in total; each loop pass captures species and a
        // copied index so the lambdas close over effectively final values.
        add("natural_spawn_vanilla_biome_tables", NaturalSpawnGameTests::vanillaBiomeTables);
        for (int index = 0; index < SPECIES.size(); index++) {
            SpawnCase species = SPECIES.get(index);
            int spawnIndex = index;
            add(species.id() + "_natural_modifier_safety", helper -> modifierSafety(helper, species));
            add(species.id() + "_natural_placement_rules", helper -> placementRules(helper, species));
            add(species.id() + "_vanilla_natural_spawner", helper -> naturalSpawner(helper, species, spawnIndex));
        }
    }

    private NaturalSpawnGameTests() {
    }

    /**
     * The supplier hands back the same implementation instance each time it is called; the holder
     * is kept so registerTests can reach its id and key.
     */
    private static void add(String name, Consumer<GameTestHelper> implementation) {
        TESTS.add(FUNCTIONS.register(name, () -> implementation));
    }

    /**
     * Boolean.getBoolean is true only when the JVM property is set to "true", ignoring case.
     * Without it, TESTS is still filled by the static block, but neither the register nor the
     * listener is attached, so no test is created.
     */
    public static void register(IEventBus modEventBus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests")) {
            return;
        }
        FUNCTIONS.register(modEventBus);
        modEventBus.addListener(NaturalSpawnGameTests::registerTests);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * One shared environment, an AllOf with no members, serves every test. Each test uses the same
     * structure, a 240-tick timeout, no setup ticks and required status, so the dark-chamber and
     * spawner sequences must finish within 240 ticks.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("natural_spawn_test_environment"), new TestEnvironmentDefinition.AllOf());
        for (DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> test : TESTS) {
            event.registerTest(test.getId(), new FunctionGameTestInstance(test.getKey(),
                    new TestData<>(environment, id("capybara_test_pen"), 240, 0, true)));
        }
    }

    /**
     * Throws if the biome key is absent from the level's registry, which fails the test at once
     * rather than hiding a missing biome.
     */
    private static Holder.Reference<Biome> biome(GameTestHelper helper, ResourceKey<Biome> key) {
        return helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(key);
    }

    /**
     * Returns every CREATURE entry whose type matches exactly, not just the first, so duplicate
     * insertions show up as a list longer than one.
     */
    private static List<Weighted<MobSpawnSettings.SpawnerData>> entries(MobSpawnSettings settings, EntityType<?> type) {
        return settings.getMobsToSpawn(MobCategory.CREATURE).unwrap().stream()
                .filter(entry -> entry.value().type() == type)
                .toList();
    }

    /**
     * Fails unless exactly one entry exists, then compares its weight and its inclusive group
     * bounds with the expected numbers.
     */
    private static void assertEntry(GameTestHelper helper, MobSpawnSettings settings, SpawnCase species,
                                    int weight, int min, int max) {
        List<Weighted<MobSpawnSettings.SpawnerData>> matches = entries(settings, species.type());
        helper.assertValueEqual(1, matches.size(), "Exactly one entry for " + species.id());
        Weighted<MobSpawnSettings.SpawnerData> entry = matches.getFirst();
        helper.assertValueEqual(weight, entry.weight(), "Configured relative weight");
        helper.assertValueEqual(min, entry.value().count().minInclusive(),
                "Configured minimum group size");
        helper.assertValueEqual(max, entry.value().count().maxInclusive(),
                "Configured maximum group size");
    }

    /**
     * Walks every registered biome in the minecraft namespace and checks each species against it,
     * so a tag or modifier that leaks into an unlisted vanilla biome fails here.
     */
    private static void vanillaBiomeTables(GameTestHelper helper) {
        Registry<Biome> biomes = helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME);
        int checked = 0;
        for (ResourceKey<Biome> key : biomes.registryKeySet()) {
            if (!key.identifier().getNamespace().equals("minecraft")) {
                continue;
            }
            checked++;
            Holder.Reference<Biome> biome = biomes.getOrThrow(key);
            for (SpawnCase species : SPECIES) {
                boolean vanillaIntent = species.vanillaBiomes().contains(key);
                // Tag ids are built from the species id; capybara uses
                // friendlyanimals:capybara_spawn_biomes and
                // friendlyanimals:capybara_spawn_exclusions.
                TagKey<Biome> include = TagKey.create(Registries.BIOME, id(species.id() + "_spawn_biomes"));
                TagKey<Biome> exclude = TagKey.create(Registries.BIOME, id(species.id() + "_spawn_exclusions"));
                // Exclusion beats inclusion: a biome counts as habitat only when it is in the
                // include tag and not in the exclude tag, and this must equal the hard-coded set
                // exactly.
                boolean effectiveVanillaIntent = biome.is(include) && !biome.is(exclude);
                helper.assertValueEqual(vanillaIntent, effectiveVanillaIntent,
                        species.id() + " effective vanilla habitat tag in " + key.identifier());
                List<Weighted<MobSpawnSettings.SpawnerData>> entries =
                        entries(biomeSpawns(biome.value()), species.type());
                // An entry is expected only when the biome is intended and the config allows
                // natural spawning. Deer in PLAINS expects one entry, raccoon in PLAINS expects
                // none, and with natural spawning turned off deer in PLAINS expects none as well.
                boolean expectEntry = vanillaIntent && species.config().allowsNaturalSpawning();
                helper.assertValueEqual(expectEntry ? 1 : 0, entries.size(),
                        species.id() + " actual modified biome table in " + key.identifier());
                if (expectEntry) {
                    assertEntry(helper, biomeSpawns(biome.value()), species, species.weight(), species.min(),
                            species.max());
                }
                // Every other category, monsters included, is scanned to confirm the species never
                // lands outside CREATURE.
                for (MobCategory category : MobCategory.values()) {
                    if (category != MobCategory.CREATURE) {
                        helper.assertFalse(biomeSpawns(biome.value()).getMobsToSpawn(category).unwrap().stream()
                                        .anyMatch(entry -> entry.value().type() == species.type()),
                                "Friendly animals must appear only in the passive CREATURE category");
                    }
                }
            }
        }
        // A lower bound on the number of vanilla biomes visited, so an empty or partly filtered
        // registry cannot pass vacuously.
        helper.assertTrue(checked >= 60, "All vanilla biome registry entries must be inspected");
        LOGGER.info("Natural spawning: checked exact habitat membership and exclusions across {} vanilla biomes", checked);
        helper.succeed();
    }

    /**
     * Resolves the biome's NATURAL_MOB_SPAWNS environment attribute, starting from
     * MobSpawnSettings.EMPTY, to get the spawn settings the loaded biome actually carries.
     */
    private static MobSpawnSettings biomeSpawns(Biome biome) {
        return biome.getAttributes().applyModifier(
                EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY);
    }

    /**
     * Starts each scenario from a fresh builder copied from the biome's original info, before
     * modifiers ran, so scenarios cannot leak entries into one another; throws if the holder has
     * no key.
     */
    private static ModifiableBiomeInfo.BiomeInfo.Builder original(Holder<Biome> biome) {
        return ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(biome.unwrapKey().orElseThrow(),
                biome.value().modifiableBiomeInfo().getOriginalBiomeInfo());
    }

    /**
     * Runs ConfiguredSpawnBiomeModifier by hand against builders for the witness biome, with an
     * include set holding only that biome and, in most cases, no exclusions.
     */
    private static void modifierSafety(GameTestHelper helper, SpawnCase species) {
        Holder.Reference<Biome> biome = biome(helper, species.witness());
        HolderSet.Direct<Biome> include = HolderSet.direct(biome);
        ConfiguredSpawnBiomeModifier modifier =
                new ConfiguredSpawnBiomeModifier(species.id(), include, HolderSet.empty());
        ModifiableBiomeInfo.BiomeInfo.Builder builder = original(biome);
        List<Weighted<MobSpawnSettings.SpawnerData>> originalCreatures =
                builder.getMobSpawnSettings().build().getMobsToSpawn(MobCategory.CREATURE).unwrap();

        // Every phase except ADD runs first on the same builder, so any insertion from another
        // phase would be seen by the next assertion.
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            if (phase != BiomeModifier.Phase.ADD) {
                modifier.modify(helper.getLevel().registryAccess(), biome, phase, builder);
            }
        }
        helper.assertTrue(entries(builder.getMobSpawnSettings().build(), species.type()).isEmpty(),
                "Non-ADD phases must not add entries");

        // Three ADD passes on one builder must still leave exactly one entry, so repeated
        // application does not stack duplicates.
        for (int index = 0; index < 3; index++) {
            modifier.modify(helper.getLevel().registryAccess(), biome, BiomeModifier.Phase.ADD, builder);
        }
        assertEntry(helper, builder.getMobSpawnSettings().build(), species, species.weight(),
                species.min(), species.max());
        // The entries for other types must equal the original creature list in order, weight and
        // group size, so the modifier only appends its own entry.
        helper.assertValueEqual(originalCreatures,
                builder.getMobSpawnSettings().build().getMobsToSpawn(MobCategory.CREATURE).unwrap().stream()
                        .filter(entry -> entry.value().type() != species.type())
                        .toList(), "Adding custom animals must preserve vanilla spawn weights and groups");

        // Using the same set as both include and exclude checks that exclusion wins when a biome
        // matches both.
        ModifiableBiomeInfo.BiomeInfo.Builder excludedBuilder = original(biome);
        new ConfiguredSpawnBiomeModifier(species.id(), include, include)
                .modify(helper.getLevel().registryAccess(), biome, BiomeModifier.Phase.ADD, excludedBuilder);
        helper.assertTrue(entries(excludedBuilder.getMobSpawnSettings().build(), species.type()).isEmpty(),
                "Exclusions must beat matching inclusion tags");

        // The builder belongs to the witness biome, but the modifier is handed PLAINS, which is
        // not in its include set, so membership is judged from the holder passed in and not from
        // the builder.
        ModifiableBiomeInfo.BiomeInfo.Builder nonMatchingBuilder = original(biome);
        modifier.modify(helper.getLevel().registryAccess(), biome(helper, Biomes.PLAINS),
                BiomeModifier.Phase.ADD, nonMatchingBuilder);
        helper.assertTrue(entries(nonMatchingBuilder.getMobSpawnSettings().build(), species.type()).isEmpty(),
                "A non-matching biome must remain untouched");

        // A pre-existing entry with weight 17 and group 1 to 4 must survive unchanged and
        // unduplicated after ADD.
        ModifiableBiomeInfo.BiomeInfo.Builder existingBuilder = original(biome);
        existingBuilder.getMobSpawnSettings().addSpawn(species.type(), 17, 1, 4);
        modifier.modify(helper.getLevel().registryAccess(), biome, BiomeModifier.Phase.ADD, existingBuilder);
        assertEntry(helper, existingBuilder.getMobSpawnSettings().build(), species, 17, 1, 4);

        // Config values are captured before mutation and restored in finally, so a failing
        // assertion cannot leave the species disabled for later tests.
        FriendlyAnimalsConfig.Species config = species.config();
        boolean oldEnabled = config.enabled.get();
        boolean oldNatural = config.naturalSpawning.get();
        int oldWeight = config.spawnWeight.get();
        int oldMin = config.minGroupSize.get();
        int oldMax = config.maxGroupSize.get();
        try {
            // Mode 0 disables the species, mode 1 disables natural spawning, mode 2 zeroes the weight.
            for (int mode = 0; mode < 3; mode++) {
                config.enabled.set(mode != 0);
                config.naturalSpawning.set(mode != 1);
                config.spawnWeight.set(mode == 2 ? 0 : oldWeight);
                ModifiableBiomeInfo.BiomeInfo.Builder disabled = original(biome);
                modifier.modify(helper.getLevel().registryAccess(), biome, BiomeModifier.Phase.ADD, disabled);
                helper.assertTrue(entries(disabled.getMobSpawnSettings().build(), species.type()).isEmpty(),
                        "Disabled config must prevent biome insertion, mode " + mode);
            }

            // Minimum 5 with maximum 2 is inverted on purpose: the expected entry is weight 11
            // with group 5 to 5, so the modifier must raise the maximum to the minimum rather than
            // keep 5..2.
            config.enabled.set(true);
            config.naturalSpawning.set(true);
            config.spawnWeight.set(11);
            config.minGroupSize.set(5);
            config.maxGroupSize.set(2);
            ModifiableBiomeInfo.BiomeInfo.Builder configured = original(biome);
            modifier.modify(helper.getLevel().registryAccess(), biome, BiomeModifier.Phase.ADD, configured);
            assertEntry(helper, configured.getMobSpawnSettings().build(), species, 11, 5, 5);
        } finally {
            config.enabled.set(oldEnabled);
            config.naturalSpawning.set(oldNatural);
            config.spawnWeight.set(oldWeight);
            config.minGroupSize.set(oldMin);
            config.maxGroupSize.set(oldMax);
        }
        helper.succeed();
    }

    /**
     * Otter, duck and penguin need nearby water for natural and worldgen placement, so their
     * fixtures add a water bank.
     */
    private static boolean needsWaterBank(SpawnCase species) {
        return species.id().equals("otter") || species.id().equals("duck") || species.id().equals("penguin");
    }

    /**
     * A new RandomSource with seed 42 per call keeps any random part of the placement predicate
     * the same between assertions.
     */
    private static boolean placement(GameTestHelper helper, SpawnCase species, BlockPos absolute,
                                     EntitySpawnReason reason) {
        return SpawnPlacements.checkSpawnRules(species.type(), helper.getLevel(), reason, absolute,
                RandomSource.create(42L));
    }

    /**
     * Checks registered placement metadata, then runs SpawnPlacements checks on a floor at
     * relative (4, 1, 4) as the ground, the space above it, the config and the light level change.
     */
    private static void placementRules(GameTestHelper helper, SpawnCase species) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = helper.absolutePos(new BlockPos(4, 1, 4));
        helper.assertTrue(SpawnPlacements.hasPlacement(species.type()), "Species must have a registered placement");
        helper.assertValueEqual(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(species.type()),
                "Natural animals must use ON_GROUND collision/fluid checks");
        helper.assertValueEqual(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SpawnPlacements.getHeightmapType(species.type()), "Leaf canopies must not become spawn surfaces");
        // Precondition for the positive cases: the spawn cell must start brighter than 8, so later
        // rejections come from the ground or water rules and not from darkness.
        helper.assertTrue(level.getRawBrightness(floor, 0) > 8, "Positive placement fixture must be bright");

        // Dry ground must fail the natural and chunk-generation checks for water-bank species but
        // still pass for SPAWNER, so the water rule applies only to natural reasons.
        if (needsWaterBank(species)) {
            level.setBlockAndUpdate(floor.below(), species.ground().getFirst().defaultBlockState());
            helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                    "Dry bank must reject aquatic natural spawn");
            helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.CHUNK_GENERATION),
                    "Dry bank must reject aquatic worldgen spawn");
            helper.assertTrue(placement(helper, species, floor, EntitySpawnReason.SPAWNER),
                    "Dry spawner remains available");
            // Offset (4, 1) horizontally is √17 ≈ 4.12 blocks away, just outside a four-block
            // circular radius, while a square four-block box would still include it.
            BlockPos outsideWater = floor.offset(4, -1, 1);
            level.setBlockAndUpdate(outsideWater, Blocks.WATER.defaultBlockState());
            level.setBlockAndUpdate(outsideWater.above(), Blocks.AIR.defaultBlockState());
            helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                    "Water outside the circular four-block radius must not grant habitat");
            // Turned back into dirt so this far water cannot affect any later check.
            level.setBlockAndUpdate(outsideWater, Blocks.DIRT.defaultBlockState());

            // Water at horizontal distance 3 is inside the radius, but stone above it must make it
            // not count.
            BlockPos water = floor.offset(3, -1, 0);
            level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
            level.setBlockAndUpdate(water.above(), Blocks.STONE.defaultBlockState());
            helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                    "Covered water must not count as an accessible surface");
            // Clearing the cover leaves open water three blocks away, which the following
            // allowed-ground checks for water-bank species rely on.
            level.setBlockAndUpdate(water.above(), Blocks.AIR.defaultBlockState());
        }

        // Each listed ground block must pass both natural and chunk-generation placement, so world
        // generation follows the same terrain rule.
        for (Block ground : species.ground()) {
            level.setBlockAndUpdate(floor.below(), ground.defaultBlockState());
            helper.assertTrue(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                    "Allowed ground: " + ground);
            helper.assertTrue(placement(helper, species, floor, EntitySpawnReason.CHUNK_GENERATION),
                    "World generation must use the same terrain rule: " + ground);
        }
        for (Block rejected : List.of(Blocks.GLASS, Blocks.OAK_PLANKS, Blocks.ICE, Blocks.NETHERRACK)) {
            // Penguin's own ground list contains ice, so the ice rejection case is skipped only
            // for penguin.
            if (!(species.id().equals("penguin") && rejected == Blocks.ICE)) {
                level.setBlockAndUpdate(floor.below(), rejected.defaultBlockState());
                helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                        "Rejected ground: " + rejected);
            }
        }

        // Resets the floor to a valid block so that isSpawnPositionOk is tested on the occupied
        // cell and the cell above, not on the ground.
        level.setBlockAndUpdate(floor.below(), species.ground().getFirst().defaultBlockState());
        helper.assertTrue(SpawnPlacements.isSpawnPositionOk(species.type(), level, floor),
                "Clear dry ground is valid");
        for (Block blocked : List.of(Blocks.WATER, Blocks.LAVA, Blocks.STONE)) {
            level.setBlockAndUpdate(floor, blocked.defaultBlockState());
            helper.assertFalse(SpawnPlacements.isSpawnPositionOk(species.type(), level, floor),
                    "Fluid/solid obstruction must reject natural placement: " + blocked);
        }
        level.setBlockAndUpdate(floor, Blocks.AIR.defaultBlockState());
        // A stone block one above the spawn cell leaves no headroom and must reject the position.
        level.setBlockAndUpdate(floor.above(), Blocks.STONE.defaultBlockState());
        helper.assertFalse(SpawnPlacements.isSpawnPositionOk(species.type(), level, floor),
                "Blocked headroom must reject placement");
        level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());

        // Each of the three config switches must block natural and worldgen placement. SPAWNER
        // placement must stay open except in mode 0, where the whole species is disabled.
        FriendlyAnimalsConfig.Species config = species.config();
        boolean old = config.enabled.get();
        boolean oldNatural = config.naturalSpawning.get();
        int oldWeight = config.spawnWeight.get();
        try {
            for (int mode = 0; mode < 3; mode++) {
                config.enabled.set(mode != 0);
                config.naturalSpawning.set(mode != 1);
                config.spawnWeight.set(mode == 2 ? 0 : oldWeight);
                helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                        "Natural config gate " + mode);
                helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.CHUNK_GENERATION),
                        "Generation config gate " + mode);
                if (mode != 0) {
                    helper.assertTrue(placement(helper, species, floor, EntitySpawnReason.SPAWNER),
                            "Natural-only switches must leave configured spawner placement available");
                }
            }
        } finally {
            config.enabled.set(old);
            config.naturalSpawning.set(oldNatural);
            config.spawnWeight.set(oldWeight);
        }

        // Enclose the fixture in a stone shell so the spawn position goes dark.
        for (int x = 2; x <= 6; x++) {
            for (int y = 0; y <= 4; y++) {
                for (int z = 2; z <= 6; z++) {
                    // Builds a 5 × 5 × 5 stone shell from 2 to 6 with air inside from 3 to 5; the
                    // floor at (4, 1, 4) sits inside, and its wall block below is replaced with
                    // ground on the next step.
                    boolean wall = x == 2 || x == 6 || y == 0 || y == 4 || z == 2 || z == 6;
                    helper.setBlock(x, y, z, wall ? Blocks.STONE : Blocks.AIR);
                }
            }
        }
        level.setBlockAndUpdate(floor.below(), species.ground().getFirst().defaultBlockState());
        // Water-bank species get water right next to the floor inside the chamber, so only
        // darkness is left to reject the spawn.
        if (needsWaterBank(species)) {
            level.setBlockAndUpdate(floor.offset(1, -1, 0), Blocks.WATER.defaultBlockState());
            level.setBlockAndUpdate(floor.offset(1, 0, 0), Blocks.AIR.defaultBlockState());
        }
        // Light updates are not immediate, so the sequence waits until the cell's raw brightness
        // drops to 8 or less before asserting dark rejection.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(level.getRawBrightness(floor, 0) <= 8,
                        "Dark chamber must finish propagating its blocked skylight"))
                .thenExecute(() -> {
                    helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.NATURAL),
                            "Dark caves must reject natural spawns");
                    helper.assertFalse(placement(helper, species, floor, EntitySpawnReason.CHUNK_GENERATION),
                            "Dark caves must reject worldgen spawns");
                })
                .thenSucceed();
    }

    /**
     * Returns all living, non-removed mobs in the area whatever their type, so clearing removes
     * vanilla animals as well.
     */
    private static List<Mob> habitatMobs(ServerLevel level, AABB area) {
        return level.getEntitiesOfClass(Mob.class, area, mob -> !mob.isRemoved());
    }

    /**
     * Discards every mob in the area so each spawner attempt starts with no earlier spawns left
     * inside it.
     */
    private static void clearHabitat(ServerLevel level, AABB area) {
        habitatMobs(level, area).forEach(Entity::discard);
    }

    /**
     * Index 0 gives chunk (128, 128), blocks x 2048 to 2063; the evidence box spans the whole
     * chunk between heights 120 and 150, around the surface at 128.
     */
    private static void naturalSpawner(GameTestHelper helper, SpawnCase species, int index) {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(128 + index * 4, 128);
        Holder.Reference<Biome> biome = biome(helper, species.witness());
        AABB evidenceArea = new AABB(chunk.getMinBlockX(), 120.0, chunk.getMinBlockZ(),
                chunk.getMaxBlockX() + 1, 150.0, chunk.getMaxBlockZ() + 1);

        // The forced chunk and its mobs are released in runBeforeTestEnd, which also runs when the
        // test fails early.
        level.setChunkForced(chunk.x(), chunk.z(), true);
        helper.runBeforeTestEnd(() -> {
            clearHabitat(level, evidenceArea);
            level.setChunkForced(chunk.x(), chunk.z(), false);
        });

        LevelChunk column = level.getChunk(chunk.x(), chunk.z());
        // Overwrites the whole column's biomes with the witness biome so the spawner reads that
        // biome's spawn table.
        column.fillBiomesFromNoise((x, y, z) -> biome);
        // Builds a flat platform with stone at 127, the species' first ground block at 128 and 16
        // layers of air from 129 to 144, so the surface height is 129 everywhere.
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                level.setBlockAndUpdate(new BlockPos(x, 127, z), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 128, z), species.ground().getFirst().defaultBlockState());
                for (int y = 129; y < 145; y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Aquatic species get a water strip on every fourth column.
        if (needsWaterBank(species)) {
            // Turns columns minX, minX+4, minX+8 and minX+12 into water at y 128; the center
            // column minX+8 is water, so the later ground check moves one block east.
            for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x += 4) {
                for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                    level.setBlockAndUpdate(new BlockPos(x, 128, z), Blocks.WATER.defaultBlockState());
                }
            }
        }
        // Chunk center at surface height; the wait step checks light and biome here, and the
        // spawner is centered on the same position.
        BlockPos attemptPos = new BlockPos(chunk.getMinBlockX() + 8, 129, chunk.getMinBlockZ() + 8);
        if (species.id().equals("gundi")) {
            helper.setTime(6000L);
        }

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Polled until the chunk is entity-ticking, skylight has spread, and the biome
                    // override is readable, before any spawning starts.
                    helper.assertTrue(level.areEntitiesActuallyLoadedAndTicking(chunk),
                            "Isolated habitat chunk must be entity-ticking before checking admitted mobs");
                    helper.assertTrue(level.getRawBrightness(attemptPos, 0) > 8,
                            "Natural habitat must finish skylight propagation");
                    helper.assertTrue(level.getBiome(attemptPos).is(species.witness()),
                            "Prepared chunk must carry its real habitat biome");
                    // For gundi alone, every column must show sand ground, two air blocks, a
                    // heightmap of 129, light above 8 and a non-negative pathfinding cost before
                    // spawning is tried.
                    if (species.id().equals("gundi")) {
                        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
                            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                                BlockPos surface = new BlockPos(x, 129, z);
                                helper.assertTrue(level.getBlockState(surface.below()).is(species.ground().getFirst())
                                                && level.getBlockState(surface).isAir()
                                                && level.getBlockState(surface.above()).isAir()
                                                && level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                                x, z) == 129,
                                        "Every sampled gundi column must expose its prepared supported spawn surface");
                                helper.assertTrue(level.getRawBrightness(surface, 0) > 8
                                                && level.getPathfindingCostFromLightLevels(surface) >= 0.0F,
                                        "Every sampled gundi column must satisfy placement and inherited animal light gates");
                            }
                        }
                    }
                })
                .thenExecute(() -> {
                    // For water-bank species the center column is water, so ground is checked at
                    // the neighbor east of it.
                    BlockPos expectedGround = needsWaterBank(species)
                            ? attemptPos.offset(1, 0, 0) : attemptPos;
                    helper.assertTrue(level.getBlockState(expectedGround.below())
                                    .is(species.ground().getFirst()),
                            "Prepared natural habitat terrain must remain at its declared height");
                    // Game rule and config are captured here and restored, with the area cleared,
                    // in the outer finally.
                    boolean oldSpawning = level.getGameRules().get(GameRules.SPAWN_MOBS);
                    FriendlyAnimalsConfig.Species config = species.config();
                    boolean old = config.enabled.get();
                    boolean oldNatural = config.naturalSpawning.get();
                    int oldWeight = config.spawnWeight.get();
                    try {
                        level.getGameRules().set(GameRules.SPAWN_MOBS, true, level.getServer());
                        helper.setTime(6000L);
                        // A one-element array lets the listener lambda count placement checks for
                        // this species with reason CHUNK_GENERATION inside this chunk.
                        int[] naturalAttempts = {0};
                        Consumer<MobSpawnEvent.SpawnPlacementCheck> attempts = event -> {
                            if (event.getEntityType() == species.type()
                                    && event.getSpawnType() == EntitySpawnReason.CHUNK_GENERATION
                                    && ChunkPos.containing(event.getPos()).equals(chunk)) {
                                naturalAttempts[0]++;
                            }
                        };
                        // Added to the global NeoForge bus and removed in the inner finally, so
                        // the counter never outlives this test.
                        NeoForge.EVENT_BUS.addListener(attempts);
                        try {
                            int admitted = runNaturalAlgorithm(helper, species, biome, chunk, evidenceArea,
                                    naturalAttempts, false);
                            helper.assertTrue(admitted > 0,
                                    "Vanilla NaturalSpawner must actually add " + species.id());
                            // In each disabled mode the spawner must admit nothing while the
                            // counter shows it still reached this species' placement check, so a
                            // zero count cannot come from the species never being tried.
                            for (int mode = 0; mode < 3; mode++) {
                                config.enabled.set(mode != 0);
                                config.naturalSpawning.set(mode != 1);
                                config.spawnWeight.set(mode == 2 ? 0 : oldWeight);
                                naturalAttempts[0] = 0;
                                helper.assertValueEqual(0, runNaturalAlgorithm(helper, species, biome, chunk,
                                                evidenceArea, naturalAttempts, true),
                                        "NaturalSpawner must add no disabled animals, mode " + mode);
                                helper.assertTrue(naturalAttempts[0] > 0,
                                        "Negative control must actually reach this species' registered placement predicate");
                            }
                            LOGGER.info("NaturalSpawner verified {} in {}: {} admitted; enabled/naturalSpawning/zero-weight controls rejected real attempts",
                                    species.id(), species.witness().identifier(), admitted);
                        } finally {
                            NeoForge.EVENT_BUS.unregister(attempts);
                        }
                    } finally {
                        config.enabled.set(old);
                        config.naturalSpawning.set(oldNatural);
                        config.spawnWeight.set(oldWeight);
                        level.getGameRules().set(GameRules.SPAWN_MOBS, oldSpawning, level.getServer());
                        clearHabitat(level, evidenceArea);
                    }
                })
                .thenSucceed();
    }

    /**
     * Returns the number of species mobs admitted on the first attempt that produced any, or in
     * control mode the count at the first attempt that reached the placement check. A fixed seed
     * per call makes each run repeat the same random sequence.
     */
    private static int runNaturalAlgorithm(GameTestHelper helper, SpawnCase species,
                                           Holder<Biome> biome, ChunkPos chunk, AABB evidenceArea,
                                           int[] naturalAttempts, boolean expectControlAttempt) {
        ServerLevel level = helper.getLevel();
        RandomSource random = RandomSource.create(16392230L);
        clearHabitat(level, evidenceArea);
        // Up to 16,384 calls of the vanilla chunk-generation spawner, each centered on the
        // prepared chunk.
        for (int attempt = 0; attempt < 16_384; attempt++) {
            NaturalSpawner.spawnMobsForChunkGeneration(
                    level, new BlockPos(chunk.getMinBlockX() + 8, 129, chunk.getMinBlockZ() + 8),
                    chunk, random);
            // Each admitted mob must be alive, carry CHUNK_GENERATION as its spawn reason, and
            // stand on a block in the species' ground tag.
            List<Mob> mobs = habitatMobs(level, evidenceArea).stream()
                    .filter(mob -> mob.getType() == species.type()).toList();
            int count = mobs.size();
            for (Mob mob : mobs) {
                helper.assertTrue(mob.isAlive(), "Naturally admitted animal must be alive");
                helper.assertValueEqual(EntitySpawnReason.CHUNK_GENERATION, mob.getSpawnType(),
                        "Evidence must originate from vanilla chunk-generation spawning");
                helper.assertTrue(level.getBlockState(mob.blockPosition().below())
                                .is(NaturalSpawning.groundTag(species.type())),
                        "Naturally spawned animal must stand on permitted terrain");
            }
            // Cleared after every attempt, so each count reflects a single spawner call and the
            // area is empty when the method returns.
            clearHabitat(level, evidenceArea);
            // In control mode the method stops at the first observed attempt; any admitted mob
            // still shows up in the returned count and fails the caller's zero check.
            if (count > 0 || (expectControlAttempt && naturalAttempts[0] > 0)) {
                return count;
            }
        }
        // This line is reached only when the loop never met its exit condition, so the assertion
        // fails with the exhaustion message.
        helper.assertTrue(expectControlAttempt && naturalAttempts[0] > 0,
                "Seeded vanilla spawning exhausted its bound without the required " + species.id() + " observation");
        return 0;
    }

}
