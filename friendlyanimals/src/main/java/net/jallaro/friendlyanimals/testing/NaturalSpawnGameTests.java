/*
 * Registers and runs game tests that check this mod's natural animal spawning at four levels: the
 * biome tags and modified vanilla spawn tables, the biome modifier applied directly to a copied
 * builder, each species' placement predicate on prepared blocks, and vanilla NaturalSpawner
 * chunk-generation spawning in an isolated forced chunk. The SPECIES table drives all four, with
 * one table-wide test plus three tests per species. Tests registered in the static block are only
 * handed to the game when register runs with the system property set. Several tests temporarily
 * change the shared per-species config and the SPAWN_MOBS game rule, and always restore them in
 * finally blocks so later tests see the original values.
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
import net.minecraft.world.level.LightLayer;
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

/** Runtime evidence for generated vanilla spawn tables and the real algorithms. */
public final class NaturalSpawnGameTests {
	private static final Logger LOGGER = LoggerFactory.getLogger(NaturalSpawnGameTests.class);
	/**
	 * Deferred registry for the test functions under the friendlyanimals namespace; it only
	 * reaches the game registry once register(modBus) attaches it to the mod bus.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
	/**
	 * Filled by add() during static initialisation and read by registerTests, so every function
	 * registered here also gets a game test instance.
	 */
	private static final List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> TESTS = new ArrayList<>();

	/** Expected vanilla habitats, witness biome, permitted ground and default spawn entry per species. */
	private static final List<SpawnCase> SPECIES = List.of(
			new SpawnCase("capybara", Set.of(Biomes.SWAMP, Biomes.MANGROVE_SWAMP), Biomes.SWAMP, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS), 8, 2, 3),
			new SpawnCase("raccoon", Set.of(
					Biomes.DAPPLED_FOREST, Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
					Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.DARK_FOREST, Biomes.TAIGA,
					Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA), Biomes.FOREST,
					List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT), 6, 1, 2),
			new SpawnCase("red_panda", Set.of(Biomes.BAMBOO_JUNGLE, Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA), Biomes.BAMBOO_JUNGLE, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT), 4, 1, 2),
			new SpawnCase("gundi", Set.of(Biomes.DESERT, Biomes.BADLANDS, Biomes.ERODED_BADLANDS), Biomes.DESERT, List.of(Blocks.SAND, Blocks.RED_SAND, Blocks.TERRACOTTA, Blocks.STONE), 8, 2, 3),
			new SpawnCase("brown_bear", Set.of(
					Biomes.DAPPLED_FOREST, Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
					Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.DARK_FOREST, Biomes.TAIGA,
					Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA), Biomes.FOREST,
					List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT), 2, 1, 2),
			new SpawnCase("squirrel", Set.of(Biomes.DAPPLED_FOREST, Biomes.FOREST, Biomes.FLOWER_FOREST,
					Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.TAIGA,
					Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA), Biomes.FOREST,
					List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT), 6, 1, 2),
			new SpawnCase("deer", Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
					Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.MEADOW, Biomes.PLAINS), Biomes.FOREST,
					List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL), 4, 2, 3),
			new SpawnCase("otter", Set.of(Biomes.RIVER, Biomes.SWAMP, Biomes.MANGROVE_SWAMP), Biomes.RIVER, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.MUD, Blocks.CLAY), 2, 1, 2),
			new SpawnCase("duck", Set.of(Biomes.RIVER, Biomes.SWAMP, Biomes.PLAINS), Biomes.RIVER, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.MUD), 6, 2, 4),
			new SpawnCase("skunk", Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.PLAINS), Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT), 4, 1, 2),
			new SpawnCase("penguin", Set.of(Biomes.SNOWY_BEACH, Biomes.STONY_SHORE), Biomes.SNOWY_BEACH, List.of(Blocks.SAND, Blocks.GRAVEL, Blocks.STONE, Blocks.SNOW_BLOCK, Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE), 4, 2, 4),
			new SpawnCase("owl", Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST,
					Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.DARK_FOREST, Biomes.TAIGA,
					Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA,
					Biomes.DAPPLED_FOREST), Biomes.FOREST,
					List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT), 4, 1, 2),
			new SpawnCase("seal", Set.of(Biomes.BEACH, Biomes.SNOWY_BEACH, Biomes.STONY_SHORE), Biomes.SNOWY_BEACH, List.of(Blocks.SAND, Blocks.GRAVEL, Blocks.STONE, Blocks.SNOW_BLOCK, Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE), 6, 2, 3),
			new SpawnCase("opossum", Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.SWAMP, Biomes.MANGROVE_SWAMP, Biomes.DAPPLED_FOREST), Biomes.FOREST, List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.MUD), 6, 1, 2));

	/**
	 * One species' expectations: its id, the vanilla biomes whose effective tags must include it,
	 * a witness biome used for single-biome tests, the ground blocks that must accept it (the
	 * first is the default surface the tests build on), and the default weight and min/max group
	 * size expected in spawn tables.
	 */
	private record SpawnCase(
			String id,
			Set<ResourceKey<Biome>> vanillaBiomes,
			ResourceKey<Biome> witness,
			List<Block> ground,
			int weight,
			int min,
			int max) {
		/**
		 * Resolves the entity type from the id on each call rather than caching it, so the record
		 * can be built in a static initialiser before entity types exist.
		 */
		EntityType<? extends Animal> type() {
			return NaturalSpawning.entityType(id);
		}

		/**
		 * Returns the live config object for this species, whose values the tests mutate and then
		 * restore.
		 */
		FriendlyAnimalsConfig.Species config() {
			return NaturalSpawning.configFor(type());
		}
	}

	static {
		// One global biome-table test, then three tests per species; with the 14 species listed
		// that is 43 test functions.
		add("natural_spawn_vanilla_biome_tables", NaturalSpawnGameTests::vanillaBiomeTables);
		for (int index = 0; index < SPECIES.size(); index++) {
			SpawnCase species = SPECIES.get(index);
			// Copied into an effectively final local so the lambda can capture it; naturalSpawner
			// uses it to give each species its own chunk.
			int habitatIndex = index;
			add(species.id() + "_natural_modifier_safety", helper -> modifierSafety(helper, species));
			add(species.id() + "_natural_placement_rules", helper -> placementRules(helper, species));
			add(species.id() + "_vanilla_natural_spawner",
					helper -> naturalSpawner(helper, species, habitatIndex));
		}
	}

	private NaturalSpawnGameTests() {
	}

	/**
	 * Wraps the already-built consumer in a supplier because DeferredRegister expects a factory;
	 * the returned holder is remembered for registerTests.
	 */
	private static void add(String name, Consumer<GameTestHelper> test) {
		TESTS.add(FUNCTIONS.register(name, () -> test));
	}

	public static void register(IEventBus modBus) {
		// Without -Dfriendlyanimals.gametests=true neither the functions nor the test instances
		// are registered, so normal runs carry no test content.
		if (!Boolean.getBoolean("friendlyanimals.gametests")) {
			return;
		}
		FUNCTIONS.register(modBus);
		modBus.addListener(NaturalSpawnGameTests::registerTests);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("friendlyanimals", path);
	}

	/**
	 * Registers one shared environment with an empty AllOf definition, then one test instance per
	 * function.
	 */
	private static void registerTests(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("natural_spawn_test_environment"),
				new TestEnvironmentDefinition.AllOf());
		for (DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function : TESTS) {
			// Every test reuses the same pen structure with a 240-tick limit and marks itself
			// required, so a failure fails the run.
			event.registerTest(function.getId(), new FunctionGameTestInstance(
					function.getKey(),
					new TestData<>(environment, id("capybara_test_pen"), 240, 0, true)));
		}
	}

	private static Holder.Reference<Biome> biome(GameTestHelper helper, ResourceKey<Biome> key) {
		// Throws if the key is not in the live biome registry, which fails the test rather than
		// returning null.
		return helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(key);
	}

	/**
	 * Returns only CREATURE-category entries whose type is the same object as the given type; an
	 * empty list means the species is absent from that category.
	 */
	private static List<Weighted<MobSpawnSettings.SpawnerData>> entries(MobSpawnSettings settings, EntityType<?> type) {
		return settings.getMobsToSpawn(MobCategory.CREATURE).unwrap().stream()
				.filter(entry -> entry.value().type() == type)
				.toList();
	}

	/**
	 * Asserts the species appears exactly once, so duplicates from repeated modification fail, and
	 * that the single entry carries the given weight and inclusive group bounds.
	 */
	private static void assertEntry(GameTestHelper helper, MobSpawnSettings settings, SpawnCase species,
			int weight, int min, int max) {
		List<Weighted<MobSpawnSettings.SpawnerData>> matching = entries(settings, species.type());
		helper.assertValueEqual(1, matching.size(), "Exactly one entry for " + species.id());
		Weighted<MobSpawnSettings.SpawnerData> entry = matching.getFirst();
		helper.assertValueEqual(weight, entry.weight(), "Configured relative weight");
		helper.assertValueEqual(min, entry.value().count().minInclusive(), "Configured minimum group size");
		helper.assertValueEqual(max, entry.value().count().maxInclusive(), "Configured maximum group size");
	}

	/**
	 * Walks every biome in the minecraft namespace and checks, for each species, that tag
	 * membership, the actual modified spawn table and the category placement all agree with
	 * SPAWN_CASE expectations.
	 */
	private static void vanillaBiomeTables(GameTestHelper helper) {
		Registry<Biome> registry = helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME);
		int checked = 0;
		for (ResourceKey<Biome> biomeKey : registry.registryKeySet()) {
			// Biomes from other namespaces are skipped because the SPECIES sets list only vanilla
			// keys.
			if (!biomeKey.identifier().getNamespace().equals("minecraft")) {
				continue;
			}
			checked++;
			Holder.Reference<Biome> holder = registry.getOrThrow(biomeKey);
			for (SpawnCase species : SPECIES) {
				boolean expected = species.vanillaBiomes().contains(biomeKey);
				TagKey<Biome> inclusion = TagKey.create(Registries.BIOME,
						id(species.id() + "_spawn_biomes"));
				TagKey<Biome> exclusion = TagKey.create(Registries.BIOME,
						id(species.id() + "_spawn_exclusions"));
				// The effective habitat is inclusion minus exclusion, so a biome in both tags
				// counts as excluded. For example, with raccoon, FOREST must satisfy the tag test
				// and PLAINS must not.
				helper.assertValueEqual(expected,
						holder.is(inclusion) && !holder.is(exclusion),
						species.id() + " effective vanilla habitat tag in " + biomeKey.identifier());

				List<Weighted<MobSpawnSettings.SpawnerData>> matching = entries(
						biomeSpawns(holder.value()), species.type());
				// A habitat biome still has no table entry when the species config forbids natural
				// spawning, so the expected count is 1 only when both hold.
				boolean tableExpected = expected && species.config().allowsNaturalSpawning();
				helper.assertValueEqual(tableExpected ? 1 : 0, matching.size(),
						species.id() + " actual modified biome table in " + biomeKey.identifier());
				if (tableExpected) {
					LOGGER.info("SPAWN_AUDIT {} {} weight={} group={}-{}",
							biomeKey.identifier(), species.id(), species.weight(), species.min(), species.max());
				}
				if (tableExpected) {
					assertEntry(helper, biomeSpawns(holder.value()), species,
							species.weight(), species.min(), species.max());
				}
				// Checks every category except CREATURE, so a species slipping into, say, MONSTER
				// or AMBIENT fails here even if its CREATURE entry is correct.
				for (MobCategory category : MobCategory.values()) {
					if (category != MobCategory.CREATURE) {
						helper.assertFalse(biomeSpawns(holder.value()).getMobsToSpawn(category).unwrap().stream()
										.anyMatch(entry -> entry.value().type() == species.type()),
								"Friendly animals must appear only in the passive CREATURE category");
					}
				}
			}
		}
		// A lower bound on vanilla biomes seen, guarding against the loop passing trivially over
		// an empty or filtered registry.
		helper.assertTrue(checked >= 60, "All vanilla biome registry entries must be inspected");
		LOGGER.info("Natural spawning: checked exact habitat membership and exclusions across {} vanilla biomes", checked);
		helper.succeed();
	}

	private static MobSpawnSettings biomeSpawns(Biome biome) {
		// Reads the biome's natural mob spawn settings through the environment attribute system,
		// starting from MobSpawnSettings.EMPTY as the base value.
		return biome.getAttributes().applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY);
	}

	/**
	 * Builds a fresh builder from the biome's original, pre-modifier info, so each scenario starts
	 * from vanilla tables rather than from the already-modified biome.
	 */
	private static ModifiableBiomeInfo.BiomeInfo.Builder original(Holder<Biome> biome) {
		return ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(
				biome.unwrapKey().orElseThrow(),
				biome.value().modifiableBiomeInfo().getOriginalBiomeInfo());
	}

	/**
	 * Exercises ConfiguredSpawnBiomeModifier against copied builders: it must act only in the ADD
	 * phase, be idempotent, keep other entries intact, honour exclusions and non-matching biomes,
	 * keep an existing entry, and obey the config gates and values.
	 */
	private static void modifierSafety(GameTestHelper helper, SpawnCase species) {
		Holder.Reference<Biome> habitat = biome(helper, species.witness());
		// The inclusion set holds only the witness biome, so any other biome passed to modify
		// counts as non-matching even if it is a vanilla habitat for this species.
		HolderSet.Direct<Biome> included = HolderSet.direct(habitat);
		ConfiguredSpawnBiomeModifier modifier =
				new ConfiguredSpawnBiomeModifier(species.id(), included, HolderSet.empty());
		ModifiableBiomeInfo.BiomeInfo.Builder builder = original(habitat);
		// Snapshot of the vanilla CREATURE entries taken before any modification, compared later
		// against everything except this species.
		List<Weighted<MobSpawnSettings.SpawnerData>> before = builder.getMobSpawnSettings().build()
				.getMobsToSpawn(MobCategory.CREATURE).unwrap();

		for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
			if (phase != BiomeModifier.Phase.ADD) {
				modifier.modify(helper.getLevel().registryAccess(), habitat, phase, builder);
			}
		}
		helper.assertTrue(entries(builder.getMobSpawnSettings().build(), species.type()).isEmpty(),
				"Non-ADD phases must not add entries");
		// Three ADD passes on the same builder; assertEntry then requires exactly one entry,
		// proving repeated application does not stack duplicates.
		for (int repeat = 0; repeat < 3; repeat++) {
			modifier.modify(helper.getLevel().registryAccess(), habitat, BiomeModifier.Phase.ADD, builder);
		}
		assertEntry(helper, builder.getMobSpawnSettings().build(), species,
				species.weight(), species.min(), species.max());
		helper.assertValueEqual(before, builder.getMobSpawnSettings().build()
						.getMobsToSpawn(MobCategory.CREATURE).unwrap().stream()
						.filter(entry -> entry.value().type() != species.type()).toList(),
				"Adding custom animals must preserve vanilla spawn weights and groups");

		ModifiableBiomeInfo.BiomeInfo.Builder excluded = original(habitat);
		// Uses the same set for inclusion and exclusion, so the witness biome matches both and
		// must receive nothing.
		new ConfiguredSpawnBiomeModifier(species.id(), included, included)
				.modify(helper.getLevel().registryAccess(), habitat, BiomeModifier.Phase.ADD, excluded);
		helper.assertTrue(entries(excluded.getMobSpawnSettings().build(), species.type()).isEmpty(),
				"Exclusions must beat matching inclusion tags");
		ModifiableBiomeInfo.BiomeInfo.Builder nonMatching = original(habitat);
		// Passes PLAINS as the biome while the builder still holds the witness biome's tables; for
		// deer, skunk and duck PLAINS is a vanilla habitat, but it is still outside this
		// modifier's direct inclusion set.
		modifier.modify(helper.getLevel().registryAccess(), biome(helper, Biomes.PLAINS),
				BiomeModifier.Phase.ADD, nonMatching);
		helper.assertTrue(entries(nonMatching.getMobSpawnSettings().build(), species.type()).isEmpty(),
				"A non-matching biome must remain untouched");

		ModifiableBiomeInfo.BiomeInfo.Builder preexisting = original(habitat);
		// An entry already present with weight 17 and group 1 to 4 must survive ADD unchanged and
		// unduplicated.
		preexisting.getMobSpawnSettings().addSpawn(species.type(), 17, 1, 4);
		modifier.modify(helper.getLevel().registryAccess(), habitat, BiomeModifier.Phase.ADD, preexisting);
		assertEntry(helper, preexisting.getMobSpawnSettings().build(), species, 17, 1, 4);

		// The current config values are saved here and written back in finally, since config is
		// shared static state that other tests read.
		FriendlyAnimalsConfig.Species config = species.config();
		boolean enabled = config.enabled.get();
		boolean natural = config.naturalSpawning.get();
		int weight = config.spawnWeight.get();
		int min = config.minGroupSize.get();
		int max = config.maxGroupSize.get();
		try {
			// Modes turn off one gate each: 0 disables the species, 1 disables natural spawning, 2
			// keeps both on but sets weight to 0; the other settings keep their saved values.
			for (int disabledMode = 0; disabledMode < 3; disabledMode++) {
				config.enabled.set(disabledMode != 0);
				config.naturalSpawning.set(disabledMode != 1);
				config.spawnWeight.set(disabledMode == 2 ? 0 : weight);
				ModifiableBiomeInfo.BiomeInfo.Builder blocked = original(habitat);
				modifier.modify(helper.getLevel().registryAccess(), habitat, BiomeModifier.Phase.ADD, blocked);
				helper.assertTrue(entries(blocked.getMobSpawnSettings().build(), species.type()).isEmpty(),
						"Disabled config must prevent biome insertion, mode " + disabledMode);
			}
			config.enabled.set(true);
			config.naturalSpawning.set(true);
			// Minimum 5 exceeds maximum 2 on purpose; the expected entry is weight 22 from the
			// configured 11 and group 5 to 5.
			config.spawnWeight.set(11);
			config.minGroupSize.set(5);
			config.maxGroupSize.set(2);
			ModifiableBiomeInfo.BiomeInfo.Builder configured = original(habitat);
			modifier.modify(helper.getLevel().registryAccess(), habitat, BiomeModifier.Phase.ADD, configured);
			assertEntry(helper, configured.getMobSpawnSettings().build(), species,
					22, 5, 5);
		} finally {
			config.enabled.set(enabled);
			config.naturalSpawning.set(natural);
			config.spawnWeight.set(weight);
			config.minGroupSize.set(min);
			config.maxGroupSize.set(max);
		}
		helper.succeed();
	}

	/**
	 * These four ids get an extra water-bank check in placement tests and water strips in the
	 * spawner chunk.
	 */
	private static boolean needsWaterBank(SpawnCase species) {
		return species.id().equals("otter") || species.id().equals("duck")
				|| species.id().equals("penguin") || species.id().equals("seal");
	}

	private static boolean placement(GameTestHelper helper, SpawnCase species, BlockPos pos,
			EntitySpawnReason reason) {
		// Uses a fresh generator with a fixed seed on every call so any random part of the spawn
		// rules gives the same answer each time.
		return SpawnPlacements.checkSpawnRules(species.type(), helper.getLevel(), reason, pos, RandomSource.create(42L));
	}

	/**
	 * Checks the species' registered placement rules on blocks built at a fixed spot in the test
	 * pen: ground type, water bank, obstructions, headroom, config gates and darkness. It finishes
	 * with an async wait for light to settle.
	 */
	private static void placementRules(GameTestHelper helper, SpawnCase species) {
		ServerLevel level = helper.getLevel();
		// Relative (4,1,4) lies inside the 2..6 stone chamber built later, and the block below it
		// is the chamber floor that gets replaced with ground.
		BlockPos pos = helper.absolutePos(new BlockPos(4, 1, 4));
		helper.assertTrue(SpawnPlacements.hasPlacement(species.type()), "Species must have a registered placement");
		helper.assertValueEqual(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(species.type()),
				"Natural animals must use ON_GROUND collision/fluid checks");
		helper.assertValueEqual(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnPlacements.getHeightmapType(species.type()),
				"Leaf canopies must not become spawn surfaces");
		// The positive cases below depend on this spot starting lit, so a dark fixture would make
		// the rejections meaningless.
		helper.assertTrue(level.getRawBrightness(pos, 0) > 8, "Positive placement fixture must be bright");

		if (needsWaterBank(species)) {
			// Bank species on dry default ground must fail NATURAL and CHUNK_GENERATION but still
			// pass SPAWNER.
			level.setBlockAndUpdate(pos.below(), species.ground().getFirst().defaultBlockState());
			helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.NATURAL),
					"Dry bank must reject aquatic natural spawn");
			helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.CHUNK_GENERATION),
					"Dry bank must reject aquatic worldgen spawn");
			helper.assertTrue(placement(helper, species, pos, EntitySpawnReason.SPAWNER),
					"Dry spawner remains available");
			// Offset (4,1) horizontally is about 4.12 blocks away, just beyond a circular radius
			// of 4, so this uncovered water must not qualify the spot.
			BlockPos outsideRadius = pos.offset(4, -1, 1);
			level.setBlockAndUpdate(outsideRadius, Blocks.WATER.defaultBlockState());
			level.setBlockAndUpdate(outsideRadius.above(), Blocks.AIR.defaultBlockState());
			helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.NATURAL),
					"Water outside the circular four-block radius must not grant habitat");
			level.setBlockAndUpdate(outsideRadius, Blocks.DIRT.defaultBlockState());
			// Offset (3,0) is inside the radius, but stone directly above it covers the water, so
			// placement must still fail; the stone is removed afterwards.
			BlockPos water = pos.offset(3, -1, 0);
			level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
			level.setBlockAndUpdate(water.above(), Blocks.STONE.defaultBlockState());
			helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.NATURAL),
					"Covered water must not count as an accessible surface");
			level.setBlockAndUpdate(water.above(), Blocks.AIR.defaultBlockState());
		}

		for (Block ground : species.ground()) {
			level.setBlockAndUpdate(pos.below(), ground.defaultBlockState());
			helper.assertTrue(placement(helper, species, pos, EntitySpawnReason.NATURAL),
					"Allowed ground: " + ground);
			helper.assertTrue(placement(helper, species, pos, EntitySpawnReason.CHUNK_GENERATION),
					"World generation must use the same terrain rule: " + ground);
		}
		// Blocks that must be rejected; ICE is skipped for penguin and seal because it is in their
		// allowed ground list.
		for (Block ground : List.of(Blocks.GLASS, Blocks.OAK_PLANKS, Blocks.ICE, Blocks.NETHERRACK)) {
			if (!(species.id().equals("penguin") || species.id().equals("seal")) || ground != Blocks.ICE) {
				level.setBlockAndUpdate(pos.below(), ground.defaultBlockState());
				helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.NATURAL),
						"Rejected ground: " + ground);
			}
		}
		level.setBlockAndUpdate(pos.below(), species.ground().getFirst().defaultBlockState());
		// Checks position validity for the species' placement type, which the loop and headroom
		// check below make fail by filling the feet or head block.
		helper.assertTrue(SpawnPlacements.isSpawnPositionOk(species.type(), level, pos), "Clear dry ground is valid");
		for (Block obstruction : List.of(Blocks.WATER, Blocks.LAVA, Blocks.STONE)) {
			level.setBlockAndUpdate(pos, obstruction.defaultBlockState());
			helper.assertFalse(SpawnPlacements.isSpawnPositionOk(species.type(), level, pos),
					"Fluid/solid obstruction must reject natural placement: " + obstruction);
		}
		level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
		level.setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
		helper.assertFalse(SpawnPlacements.isSpawnPositionOk(species.type(), level, pos),
				"Blocked headroom must reject placement");
		level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());

		FriendlyAnimalsConfig.Species config = species.config();
		boolean enabled = config.enabled.get();
		boolean natural = config.naturalSpawning.get();
		int weight = config.spawnWeight.get();
		// Same three gate modes as modifierSafety; mode 0 disables the species outright, so only
		// modes 1 and 2 still expect SPAWNER placement to pass.
		try {
			for (int disabledMode = 0; disabledMode < 3; disabledMode++) {
				config.enabled.set(disabledMode != 0);
				config.naturalSpawning.set(disabledMode != 1);
				config.spawnWeight.set(disabledMode == 2 ? 0 : weight);
				helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.NATURAL),
						"Natural config gate " + disabledMode);
				helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.CHUNK_GENERATION),
						"Generation config gate " + disabledMode);
				if (disabledMode != 0) {
					helper.assertTrue(placement(helper, species, pos, EntitySpawnReason.SPAWNER),
							"Natural-only switches must leave configured spawner placement available");
				}
			}
		} finally {
			config.enabled.set(enabled);
			config.naturalSpawning.set(natural);
			config.spawnWeight.set(weight);
		}

		// Builds a closed 5x5x5 stone shell with air inside; pos sits on its floor, so sky light
		// is cut off once lighting catches up.
		for (int x = 2; x <= 6; x++) {
			for (int y = 0; y <= 4; y++) {
				for (int z = 2; z <= 6; z++) {
					boolean shell = x == 2 || x == 6 || y == 0 || y == 4 || z == 2 || z == 6;
					helper.setBlock(x, y, z, shell ? Blocks.STONE : Blocks.AIR);
				}
			}
		}
		level.setBlockAndUpdate(pos.below(), species.ground().getFirst().defaultBlockState());
		// Bank species get water beside pos in the floor so darkness, not missing water, is what
		// makes placement fail.
		if (needsWaterBank(species)) {
			level.setBlockAndUpdate(pos.offset(1, -1, 0), Blocks.WATER.defaultBlockState());
			level.setBlockAndUpdate(pos.offset(1, 0, 0), Blocks.AIR.defaultBlockState());
		}
		// Waits for light updates before asserting; owl is checked for zero sky light rather than
		// raw brightness of 8 or less.
		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(
						species.id().equals("owl")
								? level.getBrightness(LightLayer.SKY, pos) == 0
								: level.getRawBrightness(pos, 0) <= 8,
						"Dark chamber must finish propagating its blocked skylight"))
				.thenExecute(() -> {
					helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.NATURAL),
							"Dark caves must reject natural spawns");
					helper.assertFalse(placement(helper, species, pos, EntitySpawnReason.CHUNK_GENERATION),
							"Dark caves must reject worldgen spawns");
				})
				.thenSucceed();
	}

	/**
	 * Removed mobs are filtered out so entities discarded earlier in the same tick are not
	 * counted.
	 */
	private static List<Mob> habitatMobs(ServerLevel level, AABB bounds) {
		return level.getEntitiesOfClass(Mob.class, bounds, mob -> !mob.isRemoved());
	}

	private static void clearHabitat(ServerLevel level, AABB bounds) {
		habitatMobs(level, bounds).forEach(Entity::discard);
	}

	/**
	 * Builds a flat habitat in its own forced chunk, waits until it is loaded, lit and carries the
	 * witness biome, then runs vanilla chunk-generation spawning. At least one animal must appear
	 * while enabled and none under each disabled gate.
	 */
	private static void naturalSpawner(GameTestHelper helper, SpawnCase species, int index) {
		ServerLevel level = helper.getLevel();
		// Chunk x is 128 plus 4 per species index, so species 0 to 13 use chunks 128 to 180, 4
		// chunks apart at z 128, and never share spawn results.
		ChunkPos chunkPos = new ChunkPos(128 + index * 4, 128);
		Holder.Reference<Biome> habitat = biome(helper, species.witness());
		// Covers the full chunk footprint from y 120 to 150, which holds the prepared surface at
		// 128 and air up to 144.
		AABB bounds = new AABB(
				chunkPos.getMinBlockX(), 120.0D, chunkPos.getMinBlockZ(),
				chunkPos.getMaxBlockX() + 1.0D, 150.0D, chunkPos.getMaxBlockZ() + 1.0D);
		level.setChunkForced(chunkPos.x(), chunkPos.z(), true);
		// Runs even when the test fails, removing spawned mobs and releasing the forced chunk.
		helper.runBeforeTestEnd(() -> {
			clearHabitat(level, bounds);
			level.setChunkForced(chunkPos.x(), chunkPos.z(), false);
		});
		LevelChunk chunk = level.getChunk(chunkPos.x(), chunkPos.z());
		// A constant resolver sets every biome cell in the chunk to the witness biome, so the
		// spawner reads that biome's modified table.
		chunk.fillBiomesFromNoise((x, y, z) -> habitat);
		for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
			for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
				// Each column gets stone at 127, default ground at 128, and 16 blocks of air from
				// 129 to 144, making 129 the spawn surface.
				level.setBlockAndUpdate(new BlockPos(x, 127, z), Blocks.STONE.defaultBlockState());
				level.setBlockAndUpdate(new BlockPos(x, 128, z), species.ground().getFirst().defaultBlockState());
				for (int y = 129; y < 145; y++) {
					level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
				}
			}
		}
		if (needsWaterBank(species)) {
			// Every fourth column from the chunk's min x becomes water at 128, giving bank species
			// water within reach; this includes the column at min x plus 8.
			for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x += 4) {
				for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
					level.setBlockAndUpdate(new BlockPos(x, 128, z), Blocks.WATER.defaultBlockState());
				}
			}
		}
		// Spawner origin and readiness probe; for bank species it sits on a water column, which
		// the later dry witness accounts for.
		BlockPos center = new BlockPos(chunkPos.getMinBlockX() + 8, 129, chunkPos.getMinBlockZ() + 8);
		if (species.id().equals("gundi")) {
			helper.setTime(6000L);
		}
		helper.startSequence()
				.thenWaitUntil(() -> {
					// Every condition is asserted inside thenWaitUntil, so a failing check retries
					// each tick until it passes or the test times out.
					helper.assertTrue(level.areEntitiesActuallyLoadedAndTicking(chunkPos),
							"Isolated habitat chunk must be entity-ticking before checking admitted mobs");
					helper.assertTrue(level.getRawBrightness(center, 0) > 8,
							"Natural habitat must finish skylight propagation");
					helper.assertTrue(level.getBiome(center).is(species.witness()),
							"Prepared chunk must carry its real habitat biome");
					if (species.id().equals("gundi")) {
						// For gundi every column in the chunk must show ground at 128, two air
						// blocks above, heightmap 129, enough light and a non-negative light-based
						// pathfinding cost.
						for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
							for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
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
					// Center x is min x plus 8, a water column for bank species, so the ground
					// check moves one block east onto dry ground.
					BlockPos dryWitness = needsWaterBank(species) ? center.offset(1, 0, 0) : center;
					helper.assertTrue(level.getBlockState(dryWitness.below()).is(species.ground().getFirst()),
							"Prepared natural habitat terrain must remain at its declared height");
					// The game rule and config are saved here and restored in the outer finally
					// along with clearing the chunk.
					boolean spawnMobs = level.getGameRules().get(GameRules.SPAWN_MOBS);
					FriendlyAnimalsConfig.Species config = species.config();
					boolean enabled = config.enabled.get();
					boolean natural = config.naturalSpawning.get();
					int weight = config.spawnWeight.get();
					try {
						level.getGameRules().set(GameRules.SPAWN_MOBS, true, level.getServer());
						helper.setTime(6000L);
						// A one-element array so the event lambda can increment a counter that
						// runNaturalAlgorithm reads and the loop resets.
						int[] placementAttempts = new int[1];
						Consumer<MobSpawnEvent.SpawnPlacementCheck> observer = event -> {
							// Counts only this species' chunk-generation placement checks inside
							// this chunk, ignoring other tests' chunks and spawn reasons.
							if (event.getEntityType() == species.type()
									&& event.getSpawnType() == EntitySpawnReason.CHUNK_GENERATION
									&& ChunkPos.containing(event.getPos()).equals(chunkPos)) {
								placementAttempts[0]++;
							}
						};
						NeoForge.EVENT_BUS.addListener(observer);
						try {
							int successfulCount = runNaturalAlgorithm(helper, species, habitat, chunkPos, bounds, placementAttempts, false);
							helper.assertTrue(successfulCount > 0,
									"Vanilla NaturalSpawner must actually add " + species.id());
							for (int disabledMode = 0; disabledMode < 3; disabledMode++) {
								config.enabled.set(disabledMode != 0);
								config.naturalSpawning.set(disabledMode != 1);
								config.spawnWeight.set(disabledMode == 2 ? 0 : weight);
								// Reset per mode so each negative control must reach the placement
								// predicate itself.
								placementAttempts[0] = 0;
								helper.assertValueEqual(0, runNaturalAlgorithm(helper, species, habitat, chunkPos, bounds, placementAttempts, true),
										"NaturalSpawner must add no disabled animals, mode " + disabledMode);
								// Without this, zero spawns could come from the spawner never
								// trying the species, which would not show the gate works.
								helper.assertTrue(placementAttempts[0] > 0,
										"Negative control must actually reach this species' registered placement predicate");
							}
							LOGGER.info("NaturalSpawner verified {} in {}: {} admitted; enabled/naturalSpawning/zero-weight controls rejected real attempts",
									species.id(), species.witness().identifier(), successfulCount);
						} finally {
							// Unregistered in finally so the observer does not keep counting
							// during later tests.
							NeoForge.EVENT_BUS.unregister(observer);
						}
					} finally {
						config.enabled.set(enabled);
						config.naturalSpawning.set(natural);
						config.spawnWeight.set(weight);
						level.getGameRules().set(GameRules.SPAWN_MOBS, spawnMobs, level.getServer());
						clearHabitat(level, bounds);
					}
				})
				.thenSucceed();
	}

	/**
	 * Repeats vanilla chunk-generation spawning with a fixed seed until an outcome is observed. In
	 * positive mode it returns the first nonzero count of this species; in blocked mode it also
	 * returns once a placement check has been seen.
	 */
	private static int runNaturalAlgorithm(GameTestHelper helper, SpawnCase species, Holder<Biome> habitat,
			ChunkPos chunkPos, AABB bounds, int[] attempts, boolean expectBlocked) {
		ServerLevel level = helper.getLevel();
		RandomSource random = RandomSource.create(16392230L);
		// Starts each run empty so mobs from an earlier run or mode are not counted.
		clearHabitat(level, bounds);
		for (int pass = 0; pass < 16_384; pass++) {
			NaturalSpawner.spawnMobsForChunkGeneration(level,
					new BlockPos(chunkPos.getMinBlockX() + 8, 129, chunkPos.getMinBlockZ() + 8),
					chunkPos, random);
			// Each pass counts only this species, so other CREATURE entries spawned in the biome
			// do not count as a spawn.
			List<Mob> spawned = habitatMobs(level, bounds).stream()
					.filter(mob -> mob.getType() == species.type())
					.toList();
			int count = spawned.size();
			for (Mob mob : spawned) {
				helper.assertTrue(mob.isAlive(), "Naturally admitted animal must be alive");
				helper.assertValueEqual(EntitySpawnReason.CHUNK_GENERATION, mob.getSpawnType(),
						"Evidence must originate from vanilla chunk-generation spawning");
				// Checks the block below each spawned mob against the species' ground tag, not the
				// SPECIES list.
				helper.assertTrue(level.getBlockState(mob.blockPosition().below())
								.is(NaturalSpawning.groundTag(species.type())),
						"Naturally spawned animal must stand on permitted terrain");
			}
			// Clearing after every pass keeps each pass's count to that pass's spawns only.
			clearHabitat(level, bounds);
			if (count > 0 || (expectBlocked && attempts[0] > 0)) {
				return count;
			}
		}
		// Reaching here means no pass returned, so this assertion fails in both modes with the
		// exhaustion message.
		helper.assertTrue(expectBlocked && attempts[0] > 0,
				"Seeded vanilla spawning exhausted its bound without the required "
						+ species.id() + " observation");
		return 0;
	}
}
