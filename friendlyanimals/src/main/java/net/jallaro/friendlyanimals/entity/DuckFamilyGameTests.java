/*
 * Registers and runs NeoForge game tests for duck family behaviour: how ducklings are admitted to
 * a caregiver adult, roster caps, persistence across save and chunk reload, following over land,
 * water and shore, path ownership, and the ordinary flight veto. register filters CASES by two
 * system properties and registers each case's function through a DeferredRegister. When
 * RegisterGameTestsEvent fires, it adds an environment and a test instance for each case on the
 * shared pen structure. Most tests build terrain with pen, spawn ducks with adult and child, and
 * schedule assertions at fixed tick times or in helper sequences. They read family state only
 * through the view snapshot. The chunk unload case runs as a polled state machine in RemoteUnload,
 * which holds its own chunk ticket and releases it from test-listener callbacks whether the test
 * passes or fails.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DuckFamilyGameTests {
	private static final Logger LOGGER = LoggerFactory.getLogger(DuckFamilyGameTests.class);
	/**
	 * Every case's Consumer is registered here under its case name. The same holder supplies both
	 * the test id and the function key when tests are registered.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
	/**
	 * ticks becomes the tick limit passed to TestData. Each run needs a margin beyond the last
	 * scheduled assertion, so the limit must stay above it (follow's land case asserts at tick 421
	 * under a 480 limit).
	 */
	private record Case(String name, Consumer<GameTestHelper> run, int ticks) {}
	/**
	 * Case names become registry paths and test ids, so they must be unique and valid identifier
	 * paths. reload and follow are shared bodies selected by a flag or a terrain code through
	 * lambdas. register matches the unload case by its exact name string, so renaming that case
	 * changes which run mode includes it.
	 */
	private static final List<Case> CASES = List.of(
		new Case("duck_family_actual_admission", DuckFamilyGameTests::admission, 100),
		new Case("duck_family_real_breeding", DuckFamilyGameTests::breeding, 100),
		new Case("duck_family_real_egg", DuckFamilyGameTests::egg, 100),
		new Case("duck_family_natural_stable_adoption", DuckFamilyGameTests::adoption, 240),
		new Case("duck_family_actual_growth_cleanup", DuckFamilyGameTests::growth, 100),
		new Case("duck_family_actual_death_cleanup", DuckFamilyGameTests::death, 140),
		new Case("duck_family_noai_pauses_absence", DuckFamilyGameTests::noAiPause, 200),
		new Case("duck_family_reload_child_first", test -> reload(test, true), 180),
		new Case("duck_family_reload_adult_first", test -> reload(test, false), 180),
		new Case("duck_family_capacity_real_births", DuckFamilyGameTests::capacity, 300),
		new Case("duck_family_land_follow_wait", test -> follow(test, 0), 480),
		new Case("duck_family_water_follow", test -> follow(test, 1), 560),
		new Case("duck_family_shore_follow_to_dry_caregiver", test -> follow(test, 2), 640),
		new Case("duck_family_fence_then_reunite", DuckFamilyGameTests::fence, 600),
		new Case("duck_family_cliff_route_rejected", DuckFamilyGameTests::cliff, 240),
		new Case("duck_family_owned_route_invalidation", DuckFamilyGameTests::ownedRoute, 100),
		new Case("duck_family_real_chunk_unload_reload", DuckFamilyGameTests::remoteUnload, 6000),
		new Case("duck_family_saturated_nonduck_snapshot", DuckFamilyGameTests::saturatedSnapshot, 100),
		new Case("duck_family_cancelled_replaced_birth", DuckFamilyGameTests::eventBirth, 100),
		new Case("duck_family_age_lock_food_growth", DuckFamilyGameTests::ageLockAndFood, 140),
		new Case("duck_family_flowing_waterfall_lip", DuckFamilyGameTests::flowingWaterfallLip, 100),
		new Case("duck_family_first_tick_nearby_baby", DuckFamilyGameTests::firstTickNearbyBaby, 180),
		new Case("duck_ordinary_adult_water_pace", DuckFamilyGameTests::ordinaryAdultWaterPace, 500));

	private DuckFamilyGameTests() {}
	/**
	 * Every identifier used here is in the friendlyanimals namespace: environments, the test pen
	 * structure and the spawn egg item.
	 */
	private static Identifier id(String value) { return Identifier.fromNamespaceAndPath("friendlyanimals", value); }

	/**
	 * Nothing registers unless one of two system properties is true.
	 * friendlyanimals.duckFamilyUnloadOnly selects only the chunk unload case.
	 * friendlyanimals.gametests selects every other case. With the gametests flag alone, 22 of the
	 * 23 cases register and the long-running unload case is left out.
	 */
	public static void register(IEventBus bus) {
		boolean unloadOnly = Boolean.getBoolean("friendlyanimals.duckFamilyUnloadOnly");
		if (!unloadOnly && !Boolean.getBoolean("friendlyanimals.gametests")) return;
		// The comparison keeps a case exactly when "is the unload case" equals unloadOnly. In
		// unload-only mode only that case passes; otherwise it is the only one dropped.
		List<Case> activeCases = CASES.stream()
			.filter(candidate -> candidate.name().equals("duck_family_real_chunk_unload_reload") == unloadOnly)
			.toList();
		// registered is filled in the same order as activeCases, so index i in the event listener
		// pairs each case with its own holder.
		List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered = new ArrayList<>();
		// The supplier returns the case's Consumer itself, which becomes the registered test
		// function.
		for (Case test : activeCases) registered.add(FUNCTIONS.register(test.name(), () -> test.run()));
		// The DeferredRegister must be attached to the mod bus before registries are built,
		// otherwise the holders used in the listener never resolve.
		FUNCTIONS.register(bus);
		// This runs later, when the game test event fires, by which time the function holders can
		// report their ids and keys.
		bus.addListener((RegisterGameTestsEvent event) -> {
			for (int i = 0; i < activeCases.size(); i++) {
				Case test = activeCases.get(i);
				DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function = registered.get(i);
				// Each case gets its own environment named after the case with an "_environment"
				// suffix, built from an empty AllOf, so the tests impose no environment setup.
				Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
					id(test.name() + "_environment"), new TestEnvironmentDefinition.AllOf());
				// The test id is the function's id. All cases share the duck_family_test_pen
				// structure, use zero setup ticks and are marked required.
				event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(),
					new TestData(environment, id("duck_family_test_pen"), test.ticks(), 0, true)));
			}
		});
	}

	/**
	 * Builds a 25 by 25 pen in structure-relative coordinates: a sandstone floor at y 0, then
	 * layers y 1 to 3 filled by terrain code, with 0 meaning all sandstone and 1 meaning water
	 * inside the rim. Code 2 makes water for x up to 11, a shelf at x 12 that is sandstone at y 1
	 * to 2 with one layer of water at y 3, and dry sandstone from x 13. The outer ring rises to y
	 * 6, so ducks standing at y 4 are enclosed by a three-block wall.
	 */
	private static void pen(GameTestHelper h, int terrain) {
		for (int x = 0; x < 25; x++) for (int z = 0; z < 25; z++) {
			boolean edge = x == 0 || x == 24 || z == 0 || z == 24;
			h.setBlock(new BlockPos(x, 0, z), Blocks.SMOOTH_SANDSTONE);
			for (int y = 1; y <= 3; y++) h.setBlock(new BlockPos(x, y, z),
				(terrain == 0 || edge || (terrain == 2 && (x >= 13 || (x == 12 && y <= 2))))
					? Blocks.SMOOTH_SANDSTONE : Blocks.WATER);
			if (edge) for (int y = 4; y <= 6; y++) h.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
		}
	}
	/**
	 * Spawns a duck as an adult by forcing age 0. x and z are relative to the test structure, and
	 * y 4 puts it on top of the y 1 to 3 fill. The duck is added to the level, so the engine's
	 * normal add path runs.
	 */
	private static FriendlyAnimal adult(GameTestHelper h, double x, double z) {
		FriendlyAnimal duck = AnimalSpecies.DUCK.entityType().create(h.getLevel(), EntitySpawnReason.COMMAND);
		h.assertTrue(duck != null, "Duck entity can be constructed");
		duck.setAge(0); duck.setPos(h.absoluteVec(new Vec3(x, 4.0, z))); h.getLevel().addFreshEntity(duck); return duck;
	}
	/**
	 * Uses the parent's own breeding factory with the parent as both partners, then forces it to
	 * be a baby before adding it. The admission test shows that creating the offspring alone
	 * leaves the adult's roster unchanged. The link is only checked after the entity has been
	 * added and a few ticks have passed.
	 */
	private static FriendlyAnimal child(GameTestHelper h, FriendlyAnimal parent, double x, double z) {
		FriendlyAnimal duck = parent.getBreedOffspring(h.getLevel(), parent);
		h.assertTrue(duck != null, "Duck offspring factory succeeds");
		duck.setBaby(true); duck.setPos(h.absoluteVec(new Vec3(x, 4.0, z))); h.getLevel().addFreshEntity(duck); return duck;
	}
	private static DuckFamilyState.View view(FriendlyAnimal duck) { return duck.duckFamily().view(); }
	/**
	 * Matches by UUID rather than by object, so a restored entity with the same UUID still counts
	 * as owned by the adult.
	 */
	private static boolean owns(FriendlyAnimal adult, FriendlyAnimal young) {
		return view(adult).dependents().stream().anyMatch(d -> d.uuid().equals(young.getUUID()));
	}
	/**
	 * Checks both sides of the relationship plus its side effect: the baby names this adult, the
	 * adult's roster lists the baby, and the adult is denied ordinary flight.
	 */
	private static void linked(GameTestHelper h, FriendlyAnimal parent, FriendlyAnimal baby) {
		h.assertValueEqual(parent.getUUID(), view(baby).caregiverUuid(), "Baby retains actual caregiver identity");
		h.assertTrue(owns(parent, baby), "Admitted baby is mutually acknowledged");
		h.assertFalse(parent.canOrdinaryDuckFlight(), "Known dependent vetoes ordinary flight eligibility");
	}
	/**
	 * Serializes the entity without its type id, using the level's registry access for
	 * registry-backed values. Any problem the collector reports fails the test.
	 */
	private static CompoundTag save(GameTestHelper h, FriendlyAnimal duck) {
		ProblemReporter.Collector errors = new ProblemReporter.Collector();
		TagValueOutput output = TagValueOutput.createWithContext(errors, h.getLevel().registryAccess());
		duck.saveWithoutId(output);
		h.assertTrue(errors.isEmpty(), "Duck save has no serialization errors");
		return output.buildResult();
	}
	/**
	 * Returns a fresh object created with LOAD reason and filled from the tag. It is not added to
	 * the level, so the caller decides when and in what order it enters the world.
	 */
	private static FriendlyAnimal restore(GameTestHelper h, CompoundTag data) {
		FriendlyAnimal duck = AnimalSpecies.DUCK.entityType().create(h.getLevel(), EntitySpawnReason.LOAD);
		ProblemReporter.Collector errors = new ProblemReporter.Collector();
		duck.load(TagValueInput.create(errors, h.getLevel().registryAccess(), data));
		h.assertTrue(errors.isEmpty(), "Duck restore has no serialization errors");
		return duck;
	}
	/**
	 * Checks the fixed caps the family state must keep on every observed tick: 16 dependents, 24
	 * breadcrumbs, 128 snapshot visits and one path search per tick.
	 */
	private static void audit(GameTestHelper h, FriendlyAnimal duck) {
		DuckFamilyState.View state = view(duck);
		h.assertTrue(state.dependents().size() <= 16 && state.breadcrumbCount() <= 24,
			"Runtime memory remains fixed-cap");
		h.assertTrue(state.snapshotVisits() <= 128, "Snapshot callback visits are capped");
		h.assertTrue(state.pathSearchesThisTick() <= 1, "Shared ordinary path budget is at most one request per tick");
	}

	private static void admission(GameTestHelper h) {
		// NoAI keeps the adult in place so only admission logic is under test.
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); parent.setNoAi(true);
		FriendlyAnimal speculative = parent.getBreedOffspring(h.getLevel(), parent);
		h.assertTrue(view(parent).dependents().isEmpty(), "Speculative creation never changes adult roster");
		h.assertFalse(view(parent).untrackedDependents(), "Speculation never marks overflow");
		speculative.setBaby(true); speculative.setNoAi(true); speculative.setPos(h.absoluteVec(new Vec3(11, 4, 12)));
		// Calling onAddedToLevel directly, without addFreshEntity, gives the duckling an added
		// callback while it is still absent from the level's entity lookup.
		speculative.onAddedToLevel();
		h.runAtTickTime(5, () -> {
			// The family bookkeeping tick is driven by hand for the unregistered duckling. The
			// roster must stay empty until the real add on the next line of the lambda.
			speculative.duckFamily().beforeServerTick();
			h.assertTrue(view(parent).dependents().isEmpty(), "An admission callback without loaded-object identity is insufficient");
			h.getLevel().addFreshEntity(speculative);
		});
		// Five ticks after the real addFreshEntity, the same object must be mutually linked to the
		// parent.
		h.runAtTickTime(10, () -> { linked(h, parent, speculative); h.succeed(); });
	}
	private static void breeding(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 11, 12); FriendlyAnimal partner = adult(h, 13, 12);
		// Both adults are put in love and bred directly. The resulting baby is found by listing
		// baby ducks in the test area.
		parent.setInLove(null); partner.setInLove(null); parent.spawnChildFromBreeding(h.getLevel(), partner);
		List<FriendlyAnimal> babies = h.getEntities(AnimalSpecies.DUCK.entityType()).stream().filter(AgeableMob::isBaby).toList();
		h.assertValueEqual(1, babies.size(), "Actual breeding admits exactly one baby");
		h.runAtTickTime(5, () -> { linked(h, parent, babies.getFirst()); h.succeed(); });
	}
	private static void egg(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); Player player = h.makeMockPlayer(GameType.SURVIVAL);
		// A stack of two duck spawn eggs is used on the adult, so after one spawn exactly one egg
		// must remain, which checks that the item is consumed.
		ItemStack eggs = new ItemStack(BuiltInRegistries.ITEM.getValue(id("duck_spawn_egg")), 2);
		Optional<Mob> result = SpawnEggItem.spawnOffspringFromSpawnEgg(player, parent, AnimalSpecies.DUCK.entityType(),
			h.getLevel(), h.absoluteVec(new Vec3(11, 4, 12)), eggs);
		h.assertTrue(result.isPresent() && result.get().isBaby(), "Real egg-on-mob admits a duckling");
		h.assertValueEqual(1, eggs.getCount(), "Real egg consumes one item");
		FriendlyAnimal baby = (FriendlyAnimal) result.orElseThrow();
		h.runAtTickTime(5, () -> { linked(h, parent, baby); h.succeed(); });
	}
	private static void adoption(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12);
		FriendlyAnimal baby = AnimalSpecies.DUCK.entityType().create(h.getLevel(), EntitySpawnReason.NATURAL);
		baby.setPos(h.absoluteVec(new Vec3(8, 4, 12)));
		// a non-zero group size lets natural finalization produce a baby
		AgeableMob.AgeableMobGroupData group = new AgeableMob.AgeableMobGroupData(1.0F);
		group.increaseGroupSizeByOne();
		group.increaseGroupSizeByOne();
		baby.finalizeSpawn(h.getLevel(), h.getLevel().getCurrentDifficultyAt(baby.blockPosition()),
			EntitySpawnReason.NATURAL, group);
		h.assertTrue(baby.isBaby(), "Vanilla natural group finalization creates a baby");
		h.getLevel().addFreshEntity(baby);
		h.startSequence()
			.thenWaitUntil(() -> linked(h, parent, baby))
			.thenExecute(() -> { // closer arrival after adoption must not steal the baby
				// The new adult's relative coordinates come from the baby's absolute position
				// minus the structure origin, putting it 0.7 blocks from the baby along x and
				// closer than the established caregiver.
				FriendlyAnimal closer = adult(h, baby.getX() - h.absoluteVec(Vec3.ZERO).x + .7, baby.getZ() - h.absoluteVec(Vec3.ZERO).z);
				// Sixty ticks later the original link must still hold and the closer adult must
				// not list the baby.
				h.runAfterDelay(60, () -> { linked(h, parent, baby); h.assertFalse(owns(closer, baby), "A closer late arrival cannot steal an established child"); h.succeed(); });
			});
	}
	private static void growth(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); FriendlyAnimal baby = child(h, parent, 11, 12);
		// NoAI on both ducks shows that cleanup at the age boundary does not depend on AI ticking.
		parent.setNoAi(true); baby.setNoAi(true);
		// setAge(0) pushes the linked baby across the adult boundary at tick 5. By tick 10 both
		// sides must have dropped the relationship.
		h.runAtTickTime(5, () -> { linked(h, parent, baby); baby.setAge(0); });
		h.runAtTickTime(10, () -> { h.assertFalse(baby.isBaby(), "Actual age boundary happened"); h.assertTrue(view(baby).caregiverUuid() == null && !owns(parent, baby), "Actual growth cleans both sides even with NoAI"); h.succeed(); });
	}
	private static void death(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); FriendlyAnimal baby = child(h, parent, 11, 12);
		// The kill happens only after the link is confirmed, so the later check really covers a
		// removal rather than a link that never formed.
		h.runAtTickTime(5, () -> { linked(h, parent, baby); h.kill(baby); });
		// The sequence first confirms the baby is dead, then polls each tick until the parent's
		// roster no longer lists it, so slow cleanup is tolerated up to the 140-tick limit.
		h.startSequence().thenExecuteAfter(6, () -> h.assertFalse(baby.isAlive(), "Real kill produced a dead entity"))
			.thenWaitUntil(() -> h.assertFalse(owns(parent, baby), "Confirmed local death clears dependent"))
			.thenSucceed();
	}
	private static void noAiPause(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); FriendlyAnimal baby = child(h, parent, 11, 12);
		// before holds the baby's missing-caregiver and active tick counters captured at tick 40,
		// as mutable cells readable inside later lambdas.
		long[] before = new long[2];
		// Removing the parent with UNLOADED_TO_CHUNK makes it absent, as if its chunk had
		// unloaded, rather than dead. At tick 40 the baby must still name it.
		h.runAtTickTime(5, () -> { linked(h, parent, baby); parent.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK); });
		h.runAtTickTime(40, () -> { h.assertValueEqual(parent.getUUID(), view(baby).caregiverUuid(), "An absent UUID is not confirmed death"); baby.setNoAi(true); before[0] = view(baby).missingCaregiverTicks(); before[1] = view(baby).activeTicks(); });
		// Across the 80 NoAI ticks from 40 to 120 neither counter may move. The cast makes both
		// values Long, so the boxed equality check compares like with like.
		h.runAtTickTime(120, () -> { h.assertValueEqual(before[0], (long) view(baby).missingCaregiverTicks(), "NoAI pauses missing grace"); h.assertValueEqual(before[1], view(baby).activeTicks(), "NoAI pauses active clock"); baby.setNoAi(false); });
		// AI was re-enabled at tick 120. By tick 145 the missing counter must have grown, yet this
		// short absence must not yet have dropped the caregiver UUID.
		h.runAtTickTime(145, () -> { h.assertTrue(view(baby).missingCaregiverTicks() > before[0], "Grace resumes only after AI resumes"); h.assertValueEqual(parent.getUUID(), view(baby).caregiverUuid(), "Short absence retains identity"); h.succeed(); });
	}
	/**
	 * Saves and removes a linked pair, restores both as new objects, and adds one of them three
	 * ticks before the other. childFirst picks which side loads first. Eight ticks after the save,
	 * the restored pair must be relinked with their original UUIDs and one roster entry, never
	 * two.
	 */
	private static void reload(GameTestHelper h, boolean childFirst) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); FriendlyAnimal baby = child(h, parent, 11, 12);
		parent.setNoAi(true); baby.setNoAi(true);
		h.runAtTickTime(5, () -> {
			linked(h, parent, baby); CompoundTag adultData = save(h, parent); CompoundTag babyData = save(h, baby);
			parent.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK); baby.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
			FriendlyAnimal restoredParent = restore(h, adultData); FriendlyAnimal restoredBaby = restore(h, babyData);
			// A freshly restored adult, not yet added to the level, must still be denied ordinary
			// flight.
			h.assertFalse(restoredParent.canOrdinaryDuckFlight(), "Restore cannot immediately certify flight");
			h.getLevel().addFreshEntity(childFirst ? restoredBaby : restoredParent);
			h.runAfterDelay(3, () -> h.getLevel().addFreshEntity(childFirst ? restoredParent : restoredBaby));
			h.runAfterDelay(8, () -> { linked(h, restoredParent, restoredBaby); h.assertValueEqual(parent.getUUID(), restoredParent.getUUID(), "Adult UUID survives load order"); h.assertValueEqual(baby.getUUID(), restoredBaby.getUUID(), "Baby UUID survives load order"); h.assertValueEqual(1, view(restoredParent).dependents().size(), "Reload produces no duplicate roster record"); h.succeed(); });
		});
	}
	/**
	 * Schedules 33 real births, one every 3 ticks from tick 2, which puts the last birth at tick 2
	 * + 32 * 3 = 98, before the tick-110 check. Indices 0 to 15 are expected on the calling
	 * parent, 16 to 31 on the partner once the parent is full, and index 32 overflows with only
	 * the baby-side link kept.
	 */
	private static void capacity(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 11, 12); FriendlyAnimal partner = adult(h, 13, 12);
		List<FriendlyAnimal> babies = new ArrayList<>();
		for (int i = 0; i < 33; i++) {
			int index = i;
			h.runAtTickTime(2 + i * 3L, () -> {
				// Resetting both adults to age 0 and in love each round clears the breeding
				// cooldown left by the previous birth, so every scheduled round can breed again.
				parent.setAge(0); partner.setAge(0); parent.setInLove(null); partner.setInLove(null);
				// The UUIDs of ducks that existed before the birth separate the single newborn
				// from earlier babies.
				List<UUID> previous = h.getEntities(AnimalSpecies.DUCK.entityType()).stream().map(Entity::getUUID).toList();
				parent.spawnChildFromBreeding(h.getLevel(), partner);
				List<FriendlyAnimal> newborn = h.getEntities(AnimalSpecies.DUCK.entityType()).stream()
					.filter(AgeableMob::isBaby).filter(d -> !previous.contains(d.getUUID())).toList();
				h.assertValueEqual(1, newborn.size(), "Capacity never rejects actual birth " + index);
				babies.add(newborn.getFirst());
			});
		}
		h.runAtTickTime(110, () -> {
			h.assertValueEqual(33, babies.size(), "All 33 actual births were admitted");
			h.assertValueEqual(16, view(parent).dependents().size(), "Calling parent roster is bounded at 16");
			h.assertValueEqual(16, view(partner).dependents().size(), "Full caller uses actual second parent's 16 slots");
			h.assertValueEqual(partner.getUUID(), view(babies.get(16)).caregiverUuid(), "17th birth uses available actual partner");
			h.assertValueEqual(parent.getUUID(), view(babies.get(32)).caregiverUuid(), "Overflow birth retains baby-side caller link");
			h.assertTrue(view(parent).untrackedDependents(), "Both full activates persisted sticky overflow");
			h.assertFalse(parent.canOrdinaryDuckFlight(), "Overflow cannot silently open ordinary flight");
			// A save and restore of the parent checks that the sticky overflow flag is written to
			// the entity's normal saved data.
			FriendlyAnimal restored = restore(h, save(h, parent));
			h.assertTrue(view(restored).untrackedDependents(), "Overflow survives normal entity serialization");
			audit(h, parent); audit(h, partner); h.succeed();
		});
	}
	/**
	 * Runs a real follow trip over terrain 0 (land), 1 (water) or 2 (water to a dry shore). The
	 * baby starts at x 5. The parent starts at x 12, or at x 13.5 on the shore terrain so it
	 * stands on dry sandstone. Observation ends at tick 420, 500 or 580 and the final check runs
	 * one tick later. That leaves 59 ticks before each case's limit of 480, 560 or 640.
	 */
	private static void follow(GameTestHelper h, int terrain) {
		pen(h, terrain); FriendlyAnimal parent = adult(h, terrain == 2 ? 13.5 : 12, 12); FriendlyAnimal baby = child(h, parent, 5, 12);
		// Single-element arrays act as mutable cells that the scheduled lambdas can update from
		// tick to tick.
		Vec3 start = baby.position(); double[] travel = {0.0}, motion = {0.0, 0.0}; Vec3[] previous = {baby.position()};
		int[] minAir = {baby.getAirSupply()}; int[] stableWater = {0}; boolean[] previousWater = {baby.isInWater()}; boolean[] wetSpeedChecked = {false}, drySpeedChecked = {false}; float initialHealth = baby.getHealth();
		boolean[] followed = {false}, waited = {false}, wet = {false};
		int last = terrain == 2 ? 580 : terrain == 1 ? 500 : 420;
		for (int t = 1; t <= last; t++) {
			int tick = t;
			h.runAtTickTime(t, () -> {
				audit(h, parent); audit(h, baby);
				// Horizontal distance moved since the previous tick. The total later gives the
				// mean pace, and the step times 20 gives blocks per second for the maximum.
				double measuredStep = baby.position().subtract(previous[0]).horizontalDistance();
				motion[0] += measuredStep; motion[1] = Math.max(motion[1], measuredStep * 20.0); previous[0] = baby.position();
				minAir[0] = Math.min(minAir[0], baby.getAirSupply());
				boolean wetNow = baby.isInWater();
				// Counts consecutive ticks in the same wet or dry state and resets on a change. If
				// the baby enters water at tick 10 after being dry at tick 9, the count reads 0,
				// 1, 2 at ticks 10, 11, 12, so the speed check first runs at tick 12.
				stableWater[0] = wetNow == previousWater[0] ? stableWater[0] + 1 : 0;
				previousWater[0] = wetNow;
				// The speed policy is checked only while the baby is following with an active path
				// and has been in the same medium for a few ticks. This skips the tick on which it
				// crosses between water and land.
				if (stableWater[0] >= 2 && view(baby).following() && !baby.getNavigation().isDone()) {
					double expected = wetNow ? 1.8 : 1.1;
					h.assertTrue(Math.abs(baby.getMoveControl().getSpeedModifier() - expected) < 1.0E-6,
						"Owned follow uses actual-water1.8 / supported-dry1.1 at route boundary");
					if (wetNow) wetSpeedChecked[0] = true; else drySpeedChecked[0] = true;
				}
				h.assertTrue(baby.getHealth() >= initialHealth && baby.getAirSupply() > 0, "Family travel preserves health and breathing air");
				h.assertTrue(baby.isAlive() && parent.isAlive(), "Family remains alive during real travel");
				h.assertFalse(baby.isNoAi() || parent.isNoAi() || baby.isNoGravity() || parent.isNoGravity(), "AI and physics remain enabled");
				followed[0] |= view(baby).following(); waited[0] |= view(parent).waiting(); wet[0] |= baby.isInWater();
				travel[0] = Math.max(travel[0], baby.position().subtract(start).horizontalDistance());
				// Detailed path logging runs only on the water terrains: every 10 ticks up to 160,
				// and on the shore terrain also every 40 ticks and at the last tick.
				if (terrain > 0 && ((tick <= 160 && tick % 10 == 0) || (terrain == 2 && (tick % 40 == 0 || tick == last)))) {
					Path path = baby.getNavigation().getPath(); var move = baby.getMoveControl();
					LOGGER.info("DUCK_FAMILY_WATER_STEP terrain={} tick={} root={} delta={} pathIndex={} nodeCount={} next={} previous={} nextEntity={} type={} safe={} navDone={} target={} wanted={} wantedActive={} wantedSpeed={} phase={} family={} parentRoot={} parentNavDone={}",
						terrain, tick, baby.position(), baby.getDeltaMovement(),
						path == null ? -1 : path.getNextNodeIndex(),
						path == null ? 0 : path.getNodeCount(),
						path == null || path.isDone() ? null : path.getNextNodePos(),
						path == null || path.getNextNodeIndex() < 1 ? null : path.getNodePos(path.getNextNodeIndex() - 1),
						path == null || path.isDone() ? null : path.getNextEntityPos(baby),
						path == null || path.isDone() ? null : path.getNextNode().type,
						new DuckFamilyPathing(baby).nextStepIsSafe(path),
						baby.getNavigation().isDone(),
						baby.duckFamily().followTarget(),
						new Vec3(move.getWantedX(), move.getWantedY(), move.getWantedZ()),
						move.hasWanted(), move.getSpeedModifier(), baby.getPhase(), view(baby), parent.position(),
						parent.getNavigation().isDone());
					// From tick 160 the shore case also logs the last four path nodes and the
					// cells around the shelf, x 11 to 13 at y 3 on row z 12, with their four
					// horizontal neighbours.
					if (terrain == 2 && tick >= 160) {
						List<BlockPos> tail = new ArrayList<>();
						if (path != null) for (int n = Math.max(0, path.getNodeCount() - 4); n < path.getNodeCount(); n++) tail.add(path.getNodePos(n));
						Optional<BlockPos> target = baby.duckFamily().followTarget();
						List<String> cells = new ArrayList<>();
						for (int x = 11; x <= 13; x++) {
							BlockPos at = h.absolutePos(new BlockPos(x, 3, 12));
							cells.add("shoreX" + x + "=" + diagnosticCell(h, at));
							for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST))
								cells.add("shoreX" + x + "/" + direction + "=" + diagnosticCell(h, at.relative(direction)));
						}
						LOGGER.info("DUCK_FAMILY_SHORE_DETAIL tick={} rootBlock={} pathTail={} targetSafe={} previousCell={} nextCell={} shoreCells={}",
							tick, baby.blockPosition(), tail,
							target.isPresent() && new DuckFamilyPathing(baby).targetIsSafe(target.get()),
							path == null || path.getNextNodeIndex() < 1 ? null : diagnosticCell(h, path.getNodePos(path.getNextNodeIndex() - 1)),
							path == null || path.isDone() ? null : diagnosticCell(h, path.getNextNodePos()),
							cells);
					}
				}
				// From tick 100 the parent is sent to (20, 4, 12) every 20 ticks at speed 0.8, so
				// the baby must track a caregiver that keeps moving rather than a fixed point.
				if (tick >= 100 && tick % 20 == 0) { BlockPos target = h.absolutePos(new BlockPos(20, 4, 12)); parent.getNavigation().moveTo(target.getX() + .5, target.getY(), target.getZ() + .5, .8); }
			});
		}
		h.runAtTickTime(last + 1, () -> {
			linked(h, parent, baby);
			LOGGER.info("DUCK_FAMILY_TRAVEL terrain={} babyTravel={} gap={} following={} waiting={} wet={} baby={} parent={} meanBlocksPerSecond={} maxBlocksPerSecond={} minAir={} health={}", terrain, travel[0], baby.distanceTo(parent), followed[0], waited[0], wet[0], baby.position(), parent.position(), motion[0] * 20.0 / last, motion[1], minAir[0], baby.getHealth());
			// travel is the greatest horizontal distance from the start, so the baby must have got
			// more than 3 blocks away at some point, not merely jittered in place.
			h.assertTrue(followed[0] && travel[0] > 3.0, "Family goal produced real multi-block baby travel");
			h.assertTrue(baby.distanceTo(parent) < 6.0, "Baby reaches local caregiver neighborhood");
			if (terrain == 0) h.assertTrue(waited[0], "Adult actually waits for initially reachable lagging baby");
			else h.assertTrue(wet[0], "Aquatic case includes actual wet baby samples");
			if (terrain == 2) h.assertTrue(wetSpeedChecked[0] && drySpeedChecked[0], "Shore route observes both owned water and dry speed policies");
			// For the shore terrain the baby must finish out of water, on the ground, at or beyond
			// x 13, where the pen fill is dry sandstone.
			if (terrain == 2) h.assertTrue(!baby.isInWater() && baby.onGround() && baby.getX() >= h.absolutePos(new BlockPos(13, 4, 12)).getX(), "Baby genuinely navigates onto dry supported shore");
			h.succeed();
		});
	}
	/**
	 * Formats one cell for the log: block state, fluid state, whether it is a source, fluid
	 * height, and the blocks below and above.
	 */
	private static String diagnosticCell(GameTestHelper h, BlockPos at) {
		var fluid = h.getLevel().getFluidState(at);
		return at + ":block=" + h.getLevel().getBlockState(at) + ",fluid=" + fluid
			+ ",source=" + fluid.isSource() + ",height=" + fluid.getHeight(h.getLevel(), at)
			+ ",below=" + h.getLevel().getBlockState(at.below()) + ",above=" + h.getLevel().getBlockState(at.above());
	}
	private static void fence(GameTestHelper h) {
		// An oak fence across x 10 at standing height, running from z 1 to z 23, closes the pen
		// between the baby at x 7 and the parent at x 14.
		pen(h, 0); for (int z = 1; z <= 23; z++) h.setBlock(new BlockPos(10, 4, z), Blocks.OAK_FENCE);
		FriendlyAnimal parent = adult(h, 14, 12); FriendlyAnimal baby = child(h, parent, 7, 12); Vec3 start = baby.position();
		// At tick 100 the baby must still be west of the fence and the parent must not be stuck
		// waiting for an unreachable child. The fence is then replaced with air.
		h.runAtTickTime(100, () -> { linked(h, parent, baby); h.assertTrue(baby.getX() < h.absolutePos(new BlockPos(10, 4, 12)).getX(), "Baby does not cross closed fence"); h.assertFalse(view(parent).waiting(), "Unreachable fenced child does not trap adult waiting forever"); for (int z = 1; z <= 23; z++) h.setBlock(new BlockPos(10, 4, z), Blocks.AIR); });
		// Ten ticks after the fence is removed, the sequence polls until the baby has moved more
		// than 3 blocks under its own movement and is within 4 blocks of the parent.
		h.startSequence().thenExecuteAfter(110, () -> {}).thenWaitUntil(() -> { linked(h, parent, baby); h.assertTrue(baby.position().subtract(start).horizontalDistance() > 3.0 && baby.distanceTo(parent) < 4.0F, "Removing real fence permits unteleported reunion"); }).thenSucceed();
	}
	private static void cliff(GameTestHelper h) {
		// Clearing x 10 to 11 from y 0 to 3 across the pen makes a two-wide gap with no floor
		// between the baby at x 7 and the parent at x 14.
		pen(h, 0); for (int x = 10; x <= 11; x++) for (int z = 1; z <= 23; z++) for (int y = 0; y <= 3; y++) h.setBlock(new BlockPos(x, y, z), Blocks.AIR);
		FriendlyAnimal parent = adult(h, 14, 12); FriendlyAnimal baby = child(h, parent, 7, 12);
		for (int tick = 1; tick <= 180; tick++) h.runAtTickTime(tick, () -> {
			audit(h, baby);
			// On each of 180 ticks the baby must stay at its standing height, with 0.01 of slack,
			// and west of the gap, while AI and gravity stay on.
			h.assertTrue(baby.getY() >= h.absolutePos(new BlockPos(7, 4, 12)).getY() - .01, "Guarded child never drops from unsafe cliff");
			h.assertTrue(baby.getX() < h.absolutePos(new BlockPos(10, 4, 12)).getX(), "Guarded child never crosses unsupported gap");
			h.assertTrue(baby.isAlive() && !baby.isNoAi() && !baby.isNoGravity(), "Safety uses ordinary active physics");
		});
		h.runAtTickTime(181, () -> { linked(h, parent, baby); h.succeed(); });
	}
	private static void ownedRoute(GameTestHelper h) {
		// The adult must use DuckSurfaceNavigation, because the cast exposes the owner-tagged
		// family path calls. owner is an identity token that marks which family path belongs to
		// this test.
		pen(h, 0); FriendlyAnimal duck = adult(h, 8.5, 12.5); DuckSurfaceNavigation navigation = (DuckSurfaceNavigation) duck.getNavigation();
		Object owner = new Object(); BlockPos[] obstruction = {null};
		h.runAtTickTime(5, () -> {
			// Distinct malus values are set before each search, so any value the search changes
			// and does not restore shows up in the comparison afterwards.
			List<Float> expectedMaluses = seedPathMaluses(h, duck);
			var result = navigation.moveFamilyTo(owner, h.absolutePos(new BlockPos(16, 4, 12)), 1.1);
			h.assertValueEqual(DuckFamilyPathing.Status.FOUND, result, "Guarded ownership starts with a genuine found path");
			assertPathMaluses(h, duck, expectedMaluses, "found route");
			// One navigation tick starts following the path before its ownership and next node are
			// checked.
			navigation.tick(); h.assertTrue(navigation.ownsFamilyPath(owner), "Exact real path is tagged to its owner");
			Path path = navigation.getPath(); h.assertTrue(path != null && !path.isDone(), "Path has an upcoming real waypoint");
			// Stone placed on the path's next node, followed by another tick, must stop the owned
			// path, clear the owner tag, zero the move speed and leave the wanted position at the
			// duck itself.
			obstruction[0] = path.getNextNodePos().immutable(); h.getLevel().setBlockAndUpdate(obstruction[0], Blocks.STONE.defaultBlockState()); navigation.tick();
			h.assertTrue(navigation.isDone() && !navigation.ownsFamilyPath(owner), "Real terrain invalidation stops owned path");
			h.assertTrue(duck.getMoveControl().getSpeedModifier() == 0.0, "Invalidation consumes stale owned MOVE_TO");
			h.assertTrue(new Vec3(duck.getMoveControl().getWantedX(), duck.getMoveControl().getWantedY(), duck.getMoveControl().getWantedZ()).distanceToSqr(duck.position()) < 1.0E-6, "Canceled pending target is current position, never a substitute route");
			// The obstruction is removed so the later requests at tick 25 can find a route again.
			h.getLevel().setBlockAndUpdate(obstruction[0], Blocks.AIR.defaultBlockState());
		});
		h.runAtTickTime(25, () -> {
			List<Float> expectedMaluses = seedPathMaluses(h, duck);
			var secondRequest = navigation.moveFamilyTo(owner, h.absolutePos(new BlockPos(16, 4, 12)), 1.1);
			h.assertValueEqual(DuckFamilyPathing.Status.FOUND, secondRequest, "Second guard uses a genuine budgeted path");
			assertPathMaluses(h, duck, expectedMaluses, "second found route");
			BlockPos destination = h.absolutePos(new BlockPos(8, 4, 18));
			// An ordinary moveTo issued after a family path replaces it. The tick records the
			// wanted target and speed that the replacement set.
			h.assertTrue(navigation.moveTo(destination.getX() + .5, destination.getY(), destination.getZ() + .5, 1.15),
				"Ordinary replacement caller installs a real path");
			Path replacement = navigation.getPath();
			navigation.tick();
			Vec3 wanted = new Vec3(duck.getMoveControl().getWantedX(), duck.getMoveControl().getWantedY(), duck.getMoveControl().getWantedZ());
			double speed = duck.getMoveControl().getSpeedModifier();
			// Stopping with the old owner token after the replacement must leave the newer
			// ordinary path, its target and its speed untouched.
			navigation.stopFamilyPath(owner);
			h.assertTrue(navigation.getPath() == replacement && !navigation.isDone(), "Stale family owner cannot cancel newer ordinary path");
			h.assertValueEqual(wanted, new Vec3(duck.getMoveControl().getWantedX(), duck.getMoveControl().getWantedY(), duck.getMoveControl().getWantedZ()), "Stale stop preserves replacement MOVE_TO target");
			h.assertTrue(duck.getMoveControl().getSpeedModifier() == speed, "Stale stop preserves replacement speed");
		});
		h.runAtTickTime(45, () -> {
			// A stone wall across x 12 from y 4 to 10 seals the pen, leaving the duck on the west
			// side and the target at x 16 unreachable but still standing on solid support.
			for (int z = 0; z <= 24; z++) for (int y = 4; y <= 10; y++) h.setBlock(new BlockPos(12, y, z), Blocks.STONE);
			h.assertTrue(duck.getX() < h.absolutePos(new BlockPos(12, 4, 12)).getX(), "Real subject remains on near side of sealed divider");
			BlockPos target = h.absolutePos(new BlockPos(16, 4, 12)); DuckFamilyPathing finder = new DuckFamilyPathing(duck);
			h.assertTrue(finder.targetIsSafe(target), "Unreachable target itself has safe support");
			List<Float> expectedMaluses = seedPathMaluses(h, duck);
			// find runs the bounded search directly, without changing navigation state, and must
			// report NO_ROUTE with the maluses restored.
			h.assertValueEqual(DuckFamilyPathing.Status.NO_ROUTE, finder.find(target).status(), "Actual bounded search rejects sealed route");
			assertPathMaluses(h, duck, expectedMaluses, "unreachable route after evaluator search");
		});
		h.runAtTickTime(65, () -> {
			List<Float> expectedMaluses = seedPathMaluses(h, duck);
			// The target at (12, 4, 12) lies inside the wall built at tick 45, so the safety guard
			// must reject it as UNSAFE before any route is returned.
			var unsafe = new DuckFamilyPathing(duck).find(h.absolutePos(new BlockPos(12, 4, 12)));
			h.assertValueEqual(DuckFamilyPathing.Status.UNSAFE, unsafe.status(), "Solid occupied target exits through safety guard");
			assertPathMaluses(h, duck, expectedMaluses, "unsafe target exit");
			h.succeed();
		});
	}
	/**
	 * Reads the water, walkable and water-border maluses in a fixed order, so two snapshots
	 * compare element by element.
	 */
	private static List<Float> pathMaluses(FriendlyAnimal duck) {
		return List.of(
			duck.getPathfindingMalus(PathType.WATER),
			duck.getPathfindingMalus(PathType.WALKABLE),
			duck.getPathfindingMalus(PathType.WATER_BORDER));
	}
	/**
	 * Sets 3.25, 0.375 and 7.5, values chosen to differ from each other. The returned snapshot is
	 * the baseline that assertPathMaluses compares against after a search.
	 */
	private static List<Float> seedPathMaluses(GameTestHelper h, FriendlyAnimal duck) {
		duck.setPathfindingMalus(PathType.WATER, 3.25F);
		duck.setPathfindingMalus(PathType.WALKABLE, .375F);
		duck.setPathfindingMalus(PathType.WATER_BORDER, 7.5F);
		List<Float> before = pathMaluses(duck);
		h.assertValueEqual(List.of(3.25F, .375F, 7.5F), before,
			"Actual caller pre-search maluses are distinct and non-default");
		return before;
	}
	private static void assertPathMaluses(GameTestHelper h, FriendlyAnimal duck, List<Float> before, String outcome) {
		h.assertValueEqual(before, pathMaluses(duck),
			"All exact pre-call maluses restored after " + outcome);
	}
	/**
	 * The state lives in a RemoteUnload instance, because the chunk ticket and entity ids must
	 * survive across many scheduled polls and reach the listener cleanup.
	 */
	private static void remoteUnload(GameTestHelper h) { new RemoteUnload(h).start(); }

	/** Real ServerLevel chunk-store proof: a dedicated ticket, natural removal, and later reload. */
	private static final class RemoteUnload implements GameTestListener {
		private final GameTestHelper h;
		private final ServerLevel level;
		private final ServerChunkCache chunks;
		/**
		 * A ticket type owned by this instance, so adding and removing it never interacts with any
		 * other ticket on the same chunks.
		 */
		private final TicketType ticket = new TicketType(0L, 6);
		/**
		 * The chunk used for the fixture, far outside the harness area. Its x is varied per run.
		 */
		private final ChunkPos center;
		private CompletableFuture<?> loading;
		private FriendlyAnimal originalParent, originalBaby;
		private UUID parentId, babyId;
		private CompoundTag parentFamily, babyFamily;
		/**
		 * stage drives the poll state machine: 0 builds and admits the pair, 1 waits for the link
		 * and releases the ticket, 2 waits for unload, 3 waits for reload and checks the restored
		 * pair, 4 waits for the final unload.
		 */
		private int babyAge, stage;
		/**
		 * ticketHeld makes release idempotent. cleaned stops listener cleanup from acting again
		 * after the test has succeeded.
		 */
		private boolean ticketHeld, cleaned;
		private long startedNanos;
		private int polls;
		/**
		 * load pumps server tasks for at most 30 wall-clock seconds before judging the load
		 * future.
		 */
		private static final long LOAD_BARRIER_NANOS = TimeUnit.SECONDS.toNanos(30);
		/**
		 * Each poll spends about 10 ms pumping server tasks, so chunk loading and saving make
		 * progress between game ticks.
		 */
		private static final long IO_SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(10);

		RemoteUnload(GameTestHelper helper) {
			h = helper; level = helper.getLevel(); chunks = level.getChunkSource();
			// A random offset from 0 to 9999, spaced 4 chunks apart from x 100000, varies the
			// fixture position between runs at z 100000.
			int offset = Math.floorMod(UUID.randomUUID().hashCode(), 10_000);
			center = new ChunkPos(100_000 + offset * 4, 100_000);
		}

		/**
		 * The chunk must start unloaded, so a later unload and reload is real. The listener is
		 * added before the ticket, so a failure from here on still releases it. Polling starts on
		 * the next tick.
		 */
		void start() {
			startedNanos = System.nanoTime();
			h.assertTrue(chunks.getChunkNow(center.x(), center.z()) == null, "Remote fixture starts outside loaded harness chunks");
			h.testInfo.addListener(this);
			load();
			trace("begin");
			h.runAfterDelay(1, this::poll);
		}
		private void load() {
			// Loads chunks within radius 2 of the center under the dedicated ticket. ticketHeld is
			// set at once, so cleanup releases the ticket even if the load then fails.
			loading = chunks.addTicketAndLoadWithRadius(ticket, center, 2);
			ticketHeld = true;
			long deadline = System.nanoTime() + LOAD_BARRIER_NANOS;
			trace("load-future-barrier-begin");
			// managedBlock runs pending server tasks while it waits, so the load can complete on
			// the server thread. The deadline stops the wait even if it never does.
			level.getServer().managedBlock(() -> loading.isDone() || System.nanoTime() >= deadline);
			trace("load-future-barrier-end");
			h.assertTrue(loading.isDone(), "Remote load future finishes within30 wall seconds while server tasks are pumped");
			h.assertFalse(loading.isCompletedExceptionally(), "Remote load future succeeds");
		}
		private void release() { if (ticketHeld) { chunks.removeTicketWithRadius(ticket, center, 2); ticketHeld = false; } }
		private void poll() {
			// A finished test ends the poll chain without scheduling another poll.
			if (h.testInfo.isDone()) return;
			long sliceEnd = System.nanoTime() + IO_SLICE_NANOS;
			level.getServer().managedBlock(() -> System.nanoTime() >= sliceEnd);
			polls++;
			// A progress trace is logged every 250 polls, about every 2.5 seconds of pumping if
			// ticks are otherwise idle.
			if (polls % 250 == 0) trace("waiting");
			h.assertFalse(loading.isCompletedExceptionally(), "Remote region future completes without asynchronous failure");
			if (stage == 0 && loading.isDone()) {
				h.assertFalse(loading.isCompletedExceptionally(), "Dedicated remote ticket load succeeds");
				// A done future is not enough. The chunk must also be ticking with its entity
				// section loaded, otherwise the poll waits and tries again.
				if (!chunks.isPositionTicking(center.pack()) || !level.areEntitiesActuallyLoadedAndTicking(center)) { again(); return; }
				trace("initial-entity-section-ready");
				// The fixture is built from the chunk's minimum block corner at y 80: a sandstone
				// floor at y 79 for offsets 3 to 12, with walls on that ring and air inside from y
				// 80 to 83.
				int x = center.getMinBlockX(), z = center.getMinBlockZ(), y = 80;
				for (int dx = 3; dx <= 12; dx++) for (int dz = 3; dz <= 12; dz++) {
					level.setBlockAndUpdate(new BlockPos(x + dx, y - 1, z + dz), Blocks.SMOOTH_SANDSTONE.defaultBlockState());
					for (int dy = 0; dy <= 3; dy++) level.setBlockAndUpdate(new BlockPos(x + dx, y + dy, z + dz),
						(dx == 3 || dx == 12 || dz == 3 || dz == 12) ? Blocks.SMOOTH_SANDSTONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
				}
				originalParent = AnimalSpecies.DUCK.entityType().create(level, EntitySpawnReason.COMMAND);
				originalParent.setPos(x + 8.5, y, z + 8.5); originalParent.setAge(0); originalParent.setNoAi(true); level.addFreshEntity(originalParent);
				originalBaby = originalParent.getBreedOffspring(level, originalParent);
				originalBaby.setBaby(true); originalBaby.setNoAi(true); originalBaby.setPos(x + 7.5, y, z + 8.5);
				// The baby's saved tag gets AgeLocked set and is read back into the same object.
				// This turns on the age lock through the entity's normal load path, not by a
				// direct call.
				CompoundTag initialBabyData = save(h, originalBaby); initialBabyData.putBoolean("AgeLocked", true);
				FriendlyAnimal factoryBaby = originalBaby; UUID factoryBabyId = originalBaby.getUUID();
				ProblemReporter.Collector initialReadErrors = new ProblemReporter.Collector();
				originalBaby.load(TagValueInput.create(initialReadErrors, level.registryAccess(), initialBabyData));
				h.assertTrue(initialReadErrors.isEmpty(), "Initial vanilla age-lock read has no serialization errors");
				// Reading the tag back must not swap the object, change its UUID or drop the
				// caregiver UUID it got from the breeding factory.
				h.assertTrue(originalBaby == factoryBaby && originalBaby.getUUID().equals(factoryBabyId), "Initial age-lock setup preserves the exact factory object and UUID");
				h.assertValueEqual(originalParent.getUUID(), view(originalBaby).caregiverUuid(), "Initial age-lock setup preserves provisional caregiver identity");
				h.assertTrue(originalBaby.isAgeLocked() && originalBaby.isBaby(), "Initial vanilla saved-state age lock is active");
				level.addFreshEntity(originalBaby);
				parentId = originalParent.getUUID(); babyId = originalBaby.getUUID(); stage = 1;
				DuckFamilyGameTests.LOGGER.info("DUCK_FAMILY_REAL_UNLOAD admittedRemote center={} parent={} baby={}", center, parentId, babyId);
			} else if (stage == 1 && owns(originalParent, originalBaby)) {
				linked(h, originalParent, originalBaby);
				// Copies of the DuckFamily compounds are stored for an exact comparison after
				// reload.
				parentFamily = save(h, originalParent).getCompoundOrEmpty("DuckFamily").copy();
				babyFamily = save(h, originalBaby).getCompoundOrEmpty("DuckFamily").copy();
				babyAge = originalBaby.getAge();
				h.assertTrue(originalBaby.isAgeLocked(), "Persistence fixture uses vanilla age lock, not NoAI, to hold baby age");
				trace("release-admitted-pair");
				release(); stage = 2;
			} else if (stage == 2 && chunks.getChunkNow(center.x(), center.z()) == null && level.getEntities().get(parentId) == null && level.getEntities().get(babyId) == null) {
				h.assertValueEqual(Entity.RemovalReason.UNLOADED_TO_CHUNK, originalParent.getRemovalReason(), "Parent has genuine entity-manager unload reason");
				h.assertValueEqual(Entity.RemovalReason.UNLOADED_TO_CHUNK, originalBaby.getRemovalReason(), "Baby has genuine entity-manager unload reason");
				DuckFamilyGameTests.LOGGER.info("DUCK_FAMILY_REAL_UNLOAD provedAbsent center={} parentRemoved={} babyRemoved={}", center, originalParent.getRemovalReason(), originalBaby.getRemovalReason());
				trace("genuine-unload-confirmed");
				// The second load reuses the same ticket and radius, so the chunk comes back from
				// storage.
				load(); stage = 3;
			} else if (stage == 3 && loading.isDone() && level.areEntitiesActuallyLoadedAndTicking(center)
				&& level.getEntities().get(parentId) instanceof FriendlyAnimal parent && level.getEntities().get(babyId) instanceof FriendlyAnimal baby) {
				trace("restored-entity-section-ready");
				h.assertTrue(parent != originalParent && baby != originalBaby, "Real loader created new entity objects");
				linked(h, parent, baby);
				// Each restored DuckFamily compound must equal the one captured before unload,
				// including the adult's countdown and the baby's missing counter.
				h.assertValueEqual(parentFamily, save(h, parent).getCompoundOrEmpty("DuckFamily"), "Actual chunk load restores complete adult family record and countdown");
				h.assertValueEqual(babyFamily, save(h, baby).getCompoundOrEmpty("DuckFamily"), "Actual chunk load restores child identity and missing counter");
				h.assertTrue(baby.isAgeLocked(), "Actual chunk loader restores the vanilla age-lock flag");
				h.assertValueEqual(babyAge, baby.getAge(), "Age-locked child retains exact age through real unload/reload");
				h.assertFalse(parent.canOrdinaryDuckFlight(), "Loaded family stays flight-vetoed");
				DuckFamilyGameTests.LOGGER.info("DUCK_FAMILY_REAL_UNLOAD provedRestored center={} parent={} baby={}", center, parent.getUUID(), baby.getUUID());
				// The pair is discarded and the ticket released, so stage 4 can confirm the area
				// unloads again before the test succeeds.
				parent.discard(); baby.discard(); release(); stage = 4;
			} else if (stage == 4 && chunks.getChunkNow(center.x(), center.z()) == null && level.getEntities().get(parentId) == null && level.getEntities().get(babyId) == null) {
				trace("cleanup-unload-confirmed");
				// Returning here skips the next reschedule, so success ends the poll chain.
				cleaned = true; h.succeed(); return;
			}
			again();
		}
		/**
		 * Logs one milestone with stage, poll count, elapsed milliseconds, future state, chunk and
		 * entity readiness, and the pending chunk task count.
		 */
		private void trace(String milestone) {
			DuckFamilyGameTests.LOGGER.info("DUCK_FAMILY_UNLOAD_BARRIER milestone={} stage={} polls={} elapsedMillis={} futureDone={} futureFailed={} chunkPresent={} chunkTicking={} entitySectionReady={} parentLoaded={} babyLoaded={} pendingChunkTasks={}",
				milestone, stage, polls, (System.nanoTime() - startedNanos) / 1_000_000L,
				loading != null && loading.isDone(), loading != null && loading.isCompletedExceptionally(),
				chunks.getChunkNow(center.x(), center.z()) != null, chunks.isPositionTicking(center.pack()),
				level.areEntitiesActuallyLoadedAndTicking(center), parentId != null && level.getEntities().get(parentId) != null,
				babyId != null && level.getEntities().get(babyId) != null, chunks.getPendingTasksCount());
		}
		private void again() { h.runAfterDelay(1, this::poll); }
		/**
		 * Runs on any test outcome except after success. It discards whichever ducks are still
		 * loaded and releases the ticket, so neither outlives a failed or rerun test.
		 */
		private void cleanup() {
			if (cleaned) return; trace("listener-cleanup");
			if (parentId != null && level.getEntities().get(parentId) instanceof FriendlyAnimal parent) parent.discard();
			if (babyId != null && level.getEntities().get(babyId) instanceof FriendlyAnimal baby) baby.discard();
			release(); cleaned = true;
		}
		@Override public void testStructureLoaded(GameTestInfo info) {}
		@Override public void testPassed(GameTestInfo info, GameTestRunner runner) { cleanup(); }
		@Override public void testFailed(GameTestInfo info, GameTestRunner runner) { cleanup(); }
		@Override public void testAddedForRerun(GameTestInfo old, GameTestInfo next, GameTestRunner runner) { cleanup(); }
	}

	private static void saturatedSnapshot(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12);
		// 129 armor stands sit near both ducks, one more than the 128-visit snapshot cap, so the
		// nearby scan must stop at the cap even though most entities are not ducks.
		for (int i = 0; i < 129; i++) h.spawn(EntityTypes.ARMOR_STAND, 11, 4, 11);
		FriendlyAnimal baby = AnimalSpecies.DUCK.entityType().create(h.getLevel(), EntitySpawnReason.NATURAL);
		baby.setBaby(true); baby.setPos(h.absoluteVec(new Vec3(10, 4, 12))); h.getLevel().addFreshEntity(baby);
		h.runAtTickTime(45, () -> {
			// With the scan cut off, the adult's veto must read SNAPSHOT_OVERFLOW, and the
			// naturally spawned baby must not adopt from an incomplete neighbour list.
			h.assertValueEqual(128, view(parent).snapshotVisits(), "Mostly non-ducks still count toward128 snapshot visits");
			h.assertValueEqual(DuckFamilyState.FlightVeto.SNAPSHOT_OVERFLOW, view(parent).flightVeto(), "Truncated observation remains explicitly unknown");
			h.assertFalse(parent.canOrdinaryDuckFlight(), "Saturated snapshot cannot open flight eligibility");
			h.assertValueEqual(128, view(baby).snapshotVisits(), "Adoption search has same callback cap");
			h.assertTrue(view(baby).caregiverUuid() == null, "Truncated nearest list cannot authorize adoption");
			audit(h, parent); audit(h, baby); h.succeed();
		});
	}
	private static void eventBirth(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 11, 12); FriendlyAnimal partner = adult(h, 13, 12);
		FriendlyAnimal[] speculative = {null};
		// Only the birth from this exact pair of adults is cancelled, and the speculative child is
		// kept for later checks.
		var cancel = (Consumer<BabyEntitySpawnEvent>) event -> {
			if (event.getParentA() == parent && event.getParentB() == partner) { speculative[0] = (FriendlyAnimal) event.getChild(); event.setCanceled(true); }
		};
		NeoForge.EVENT_BUS.addListener(cancel);
		// Breeding runs synchronously while the listener is attached. The finally block removes it
		// even if breeding throws, so it cannot cancel other tests' births.
		try { parent.setInLove(null); partner.setInLove(null); parent.spawnChildFromBreeding(h.getLevel(), partner); }
		finally { NeoForge.EVENT_BUS.unregister(cancel); }
		h.assertTrue(speculative[0] != null, "Actual cancellable breeding event was observed");
		h.assertTrue(h.getLevel().getEntities().get(speculative[0].getUUID()) == null, "Cancelled speculative child never enters server lookup");
		h.runAtTickTime(5, () -> {
			h.assertTrue(view(parent).dependents().isEmpty() && !view(parent).untrackedDependents(), "Cancelled birth never mutates adult after bookkeeping ticks");
			// The replacement is built by the test with BREEDING reason. The second listener hands
			// it to the event as the child that will actually spawn.
			FriendlyAnimal replacement = AnimalSpecies.DUCK.entityType().create(h.getLevel(), EntitySpawnReason.BREEDING);
			var replace = (Consumer<BabyEntitySpawnEvent>) event -> {
				if (event.getParentA() == parent && event.getParentB() == partner) event.setChild(replacement);
			};
			NeoForge.EVENT_BUS.addListener(replace);
			// Ages and love are reset because the first, cancelled attempt left both adults in
			// breeding cooldown.
			try { parent.setAge(0); partner.setAge(0); parent.setInLove(null); partner.setInLove(null); parent.spawnChildFromBreeding(h.getLevel(), partner); }
			finally { NeoForge.EVENT_BUS.unregister(replace); }
			// The level lookup must return the replacement object itself, proving the event's
			// child was the one spawned.
			h.assertTrue(h.getLevel().getEntities().get(replacement.getUUID()) == replacement && replacement.isBaby(), "Event-selected replacement is the actual admitted baby");
			h.runAfterDelay(5, () -> {
				linked(h, parent, replacement); h.assertValueEqual(1, view(parent).dependents().size(), "Only admitted replacement gets a roster slot");
				h.assertFalse(owns(parent, speculative[0]), "Cancelled predecessor remains unacknowledged"); h.succeed();
			});
		});
	}
	private static void ageLockAndFood(GameTestHelper h) {
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); FriendlyAnimal baby = child(h, parent, 11, 12);
		Player player = h.makeMockPlayer(GameType.SURVIVAL);
		int[] actualLockedAge = {0};
		h.runAtTickTime(5, () -> {
			// Age -200 is set at tick 5 as a known baby age before the golden dandelion
			// interaction locks it.
			linked(h, parent, baby); baby.setAge(-200);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_DANDELION, 2));
			baby.mobInteract(player, InteractionHand.MAIN_HAND);
			h.assertTrue(baby.isAgeLocked(), "Real golden-dandelion interaction locks actual baby age");
			// The locked age is recorded so tick 75 can require it unchanged after 70 ticks of
			// normal ticking.
			actualLockedAge[0] = baby.getAge(); h.assertTrue(actualLockedAge[0] < 0, "Accepted age lock establishes an actual baby age");
		});
		h.runAtTickTime(75, () -> {
			h.assertTrue(baby.isBaby() && baby.isAgeLocked() && baby.getAge() == actualLockedAge[0], "Age-locked baby does not age out with real ticks");
			linked(h, parent, baby); baby.mobInteract(player, InteractionHand.MAIN_HAND);
			// The second golden dandelion, 70 ticks after the first, must remove the lock.
			h.assertFalse(baby.isAgeLocked(), "Second real golden dandelion unlocks age after cooldown");
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 2));
			// Wheat must move the age toward adulthood while the duckling stays a baby and stays
			// linked.
			int before = baby.getAge(); baby.mobInteract(player, InteractionHand.MAIN_HAND);
			h.assertTrue(baby.getAge() > before && baby.isBaby(), "Actual accepted wheat advances growth without premature relationship cleanup");
			// Age -2 leaves two ticks of growth, so by tick 85 normal ticks must have made the
			// duckling an adult and cleared both sides of the link.
			linked(h, parent, baby); baby.setAge(-2);
		});
		h.runAtTickTime(85, () -> { h.assertFalse(baby.isBaby(), "Unlocked baby crosses real age boundary on normal ticks"); h.assertTrue(view(baby).caregiverUuid() == null && !owns(parent, baby), "Actual completed growth clears both relationship sides"); h.succeed(); });
	}
	private static void flowingWaterfallLip(GameTestHelper h) {
		pen(h, 0);
		// A pool of source water fills x 3 to 9 and z 10 to 14 from y 1 to 3, and the duck is
		// dropped into it at x 5.5.
		for (int x = 3; x <= 9; x++) for (int z = 10; z <= 14; z++) for (int y = 1; y <= 3; y++) h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
		// East of the pool, x 10 to 12 have no blocks below y 3, and y 3 holds flowing water with
		// levels 1, 2 and 3 at x 10, 11 and 12. This makes an overhanging lip.
		for (int x = 10; x <= 12; x++) for (int z = 10; z <= 14; z++) {
			for (int y = 0; y <= 2; y++) h.setBlock(new BlockPos(x, y, z), Blocks.AIR);
			h.setBlock(new BlockPos(x, 3, z), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, x - 9));
		}
		FriendlyAnimal duck = adult(h, 5.5, 12.5); DuckSurfaceNavigation navigation = (DuckSurfaceNavigation) duck.getNavigation(); Object owner = new Object();
		h.runAtTickTime(30, () -> {
			// Tick 30 is the positive control: a source cell well inside the pool must give a
			// FOUND path. The path is stopped at once so it does not affect the later requests.
			BlockPos safe = h.absolutePos(new BlockPos(8, 3, 12));
			h.assertTrue(h.getLevel().getFluidState(safe).isSource(), "Positive target remains real source water");
			h.assertValueEqual(DuckFamilyPathing.Status.FOUND, navigation.moveFamilyTo(owner, safe, 1.8),
				"Same loaded region admits a genuine safe source-water path");
			navigation.stopFamilyPath(owner);
		});
		h.runAtTickTime(50, () -> {
			BlockPos lip = h.absolutePos(new BlockPos(10, 3, 12));
			FluidState fluid = h.getLevel().getFluidState(lip);
			h.assertTrue(fluid.is(FluidTags.WATER) && !fluid.isSource(), "Negative target is real flowing water at unsupported lip");
			// The lip cell must be flowing water with no sturdy face below it, and the family
			// guard must return UNSAFE without tagging a path to the owner.
			h.assertFalse(h.getLevel().getBlockState(lip.below()).isFaceSturdy(h.getLevel(), lip.below(), Direction.UP), "Flowing lip has no supporting floor");
			h.assertValueEqual(DuckFamilyPathing.Status.UNSAFE, navigation.moveFamilyTo(owner, lip, 1.8),
				"Family guard refuses the flowing unsupported waterfall lip");
			h.assertFalse(navigation.ownsFamilyPath(owner), "Rejected lip does not commit an owned path");
			h.assertTrue(duck.isAlive() && !duck.isNoAi() && !duck.isNoGravity(), "Probe preserves real AI and physics");
		});
		h.runAtTickTime(70, () -> {
			// The source cell at x 9 sits right beside the lip. Even a source block there must be
			// refused as UNSAFE.
			BlockPos edgeSource = h.absolutePos(new BlockPos(9, 3, 12));
			h.assertTrue(h.getLevel().getFluidState(edgeSource).isSource(), "Lip-adjacent negative remains a source block itself");
			h.assertValueEqual(DuckFamilyPathing.Status.UNSAFE, navigation.moveFamilyTo(owner, edgeSource, 1.8),
				"Source block beside unsupported flowing lip also fails closed");
			h.assertFalse(navigation.ownsFamilyPath(owner), "Source-edge rejection commits no unsafe path");
			h.succeed();
		});
	}
	private static void firstTickNearbyBaby(GameTestHelper h) {
		// remaining is -1 until armed, then counts down the parent's tick events. armedActive
		// records the parent's active tick count at arming time.
		pen(h, 0); FriendlyAnimal parent = adult(h, 12, 12); int[] remaining = {-1}; long[] armedActive = {0L};
		// eventFailure captures assertion failures thrown inside bus listeners. The next scheduled
		// tick task rethrows them, so they fail the test.
		FriendlyAnimal[] baby = {null}; boolean[] finished = {false}; GameTestException[] eventFailure = {null};
		var pre = (Consumer<EntityTickEvent.Pre>) event -> {
			// Only the parent's tick events count. When remaining falls from 1 to 0 the injection
			// runs once.
			if (event.getEntity() == parent && remaining[0] > 0 && --remaining[0] == 0) {
				try {
					// The countdown starts at 20, so the injection runs on the 20th parent Pre
					// event after arming. If activeTicks was 40 when armed, it must read 59 here,
					// one before the next multiple of 20.
					h.assertValueEqual(armedActive[0] + 19L, view(parent).activeTicks(), "Pre injection precedes exact next20-active-tick snapshot");
					baby[0] = AnimalSpecies.DUCK.entityType().create(h.getLevel(), EntitySpawnReason.NATURAL);
					// The baby is placed 1.5 blocks east of the parent and added during the
					// parent's tick, before its own family bookkeeping has run.
					baby[0].setBaby(true); baby[0].setPos(parent.position().add(1.5, 0.0, 0.0)); h.getLevel().addFreshEntity(baby[0]);
					h.assertTrue(h.getLevel().getEntities().get(baby[0].getUUID()) == baby[0], "New baby has genuine loaded-object admission");
					h.assertValueEqual(0L, view(baby[0]).activeTicks(), "Baby family bookkeeping has not yet ticked");
					h.assertTrue(view(baby[0]).caregiverUuid() == null, "Nearby safety proof does not fabricate an adopted link");
				} catch (GameTestException failure) { eventFailure[0] = failure; }
			}
		};
		var post = (Consumer<EntityTickEvent.Post>) event -> {
			// The Post checks run once, on the first parent tick after injection, unless a failure
			// has been recorded or the test is already done.
			if (event.getEntity() == parent && baby[0] != null && !finished[0] && eventFailure[0] == null && !h.testInfo.isDone()) {
				try {
					h.assertValueEqual(0L, view(baby[0]).activeTicks(), "Post adult observation still precedes baby's first tick");
					// On the same tick, before the baby ticks, the parent must show two clean
					// discovery snapshots and report NEARBY_YOUNG, so its fresh scan included the
					// new baby.
					h.assertValueEqual(2, view(parent).cleanDiscoverySnapshots(), "Already-clean adult is not merely discovery-pending");
					h.assertValueEqual(DuckFamilyState.FlightVeto.NEARBY_YOUNG, view(parent).flightVeto(), "First loaded baby is included in fresh nearby-young veto");
					h.assertFalse(parent.canOrdinaryDuckFlight(), "Fresh current-tick eligibility denies the genuinely loaded baby");
					LOGGER.info("DUCK_FAMILY_FIRST_TICK_BABY parentActive={} babyActive={} snapshotVisits={} veto={}",
						view(parent).activeTicks(), view(baby[0]).activeTicks(), view(parent).snapshotVisits(), view(parent).flightVeto());
					finished[0] = true;
				} catch (GameTestException failure) { eventFailure[0] = failure; }
			}
		};
		var bus = NeoForge.EVENT_BUS;
		bus.addListener(pre); bus.addListener(post);
		// The listeners are attached to the global bus, so this test listener removes both on
		// pass, fail or rerun.
		h.testInfo.addListener(new GameTestListener() {
			private void cleanup() { bus.unregister(pre); bus.unregister(post); }
			@Override public void testStructureLoaded(GameTestInfo info) {}
			@Override public void testPassed(GameTestInfo info, GameTestRunner runner) { cleanup(); }
			@Override public void testFailed(GameTestInfo info, GameTestRunner runner) { cleanup(); }
			@Override public void testAddedForRerun(GameTestInfo old, GameTestInfo next, GameTestRunner runner) { cleanup(); }
		});
		for (int tick = 1; tick <= 120; tick++) h.runAtTickTime(tick, () -> {
			if (eventFailure[0] != null) throw eventFailure[0];
			if (finished[0]) { h.succeed(); return; }
			// Arming waits until the positive control holds: the lone adult may fly and has two
			// clean snapshots. Only then does the 20-tick countdown start.
			if (remaining[0] == -1 && parent.canOrdinaryDuckFlight()) {
				h.assertValueEqual(2, view(parent).cleanDiscoverySnapshots(), "Positive control establishes clean fresh flight permission");
				armedActive[0] = view(parent).activeTicks(); remaining[0] = 20;
			}
		});
	}

	/**
	 * An empty goal that holds the MOVE flag at priority 2 while the duck is alive with AI on.
	 * Holding the flag keeps lower-priority movement goals from running, so the test's own moveTo
	 * calls are not overridden.
	 */
	private static Goal ownScriptedOrdinaryRoute(FriendlyAnimal duck) {
		Goal owner = new Goal() {
			{ setFlags(EnumSet.of(Goal.Flag.MOVE)); }
			@Override public boolean canUse() { return duck.isAlive() && !duck.isNoAi(); }
			@Override public boolean canContinueToUse() { return canUse(); }
		};
		duck.goalSelector.addGoal(2, owner);
		return owner;
	}
	private static void ordinaryAdultWaterPace(GameTestHelper h) {
		pen(h, 1);
		// A sandstone strip x 2 to 22 by z 2 to 6, walled on its border up to y 6, is built inside
		// the water pen, giving a dry lane beside the water.
		for (int x = 2; x <= 22; x++) for (int z = 2; z <= 6; z++) {
			for (int y = 1; y <= 3; y++) h.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
			if (x == 2 || x == 22 || z == 2 || z == 6) for (int y = 4; y <= 6; y++) h.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
		}
		// wet starts in open water at z 12.5. dry starts at z 4.5, inside the walled dry lane.
		FriendlyAnimal wet = adult(h, 5.5, 12.5); FriendlyAnimal dry = adult(h, 5.5, 4.5);
		Goal wetOwner = ownScriptedOrdinaryRoute(wet); Goal dryOwner = ownScriptedOrdinaryRoute(dry);
		Vec3 wetStart = wet.position(); Vec3[] diagonalStart = {wet.position()}; Vec3[] previous = {wet.position(), dry.position()};
		double[] total = {0, 0}, maximum = {0, 0}; int[] air = {wet.getAirSupply()}; float initialHealth = wet.getHealth();
		double movementAttribute = wet.getAttributeValue(Attributes.MOVEMENT_SPEED);
		double swimAttribute = wet.getAttributeValue(NeoForgeMod.SWIM_SPEED);
		h.runAtTickTime(10, () -> {
			BlockPos target = h.absolutePos(new BlockPos(12, 3, 12));
			h.assertTrue(wet.isInWater(), "Ordinary speed controls use actual settled water");
			// At tick 10 two ordinary requests act as controls: speed 0.4 must stay 0.4 and speed
			// 0.0 must stay 0.0 after a navigation tick, then the path is stopped.
			h.assertTrue(wet.getNavigation().moveTo(target.getX() + .5, target.getY(), target.getZ() + .5, 0.4),
				"Sub-threshold control uses real ordinary path");
			wet.getNavigation().tick();
			h.assertTrue(wet.getMoveControl().getSpeedModifier() == 0.4,
				"Deliberately slow0.4 ordinary command is not promoted");
			h.assertTrue(wet.getNavigation().moveTo(target.getX() + .5, target.getY(), target.getZ() + .5, 0.0),
				"Zero-speed control uses real ordinary path");
			wet.getNavigation().tick();
			h.assertTrue(wet.getMoveControl().getSpeedModifier() == 0.0, "A zero-speed stop cannot be promoted into movement");
			wet.getNavigation().stop();
		});
		for (int t = 1; t <= 440; t++) {
			int tick = t;
			h.runAtTickTime(t, () -> {
				// Every 20 ticks from tick 20 the routes are reissued at speed 0.8. wet heads to
				// (14, 3, 12) along one axis until tick 160, then to (20, 3, 20) diagonally. dry
				// heads along its lane to (20, 4, 4).
				if (tick >= 20 && tick % 20 == 0) {
					BlockPos waterTarget = h.absolutePos(new BlockPos(tick < 160 ? 14 : 20, 3, tick < 160 ? 12 : 20));
					wet.getNavigation().moveTo(waterTarget.getX() + .5, waterTarget.getY(), waterTarget.getZ() + .5, 0.8);
					BlockPos landTarget = h.absolutePos(new BlockPos(20, 4, 4));
					dry.getNavigation().moveTo(landTarget.getX() + .5, landTarget.getY(), landTarget.getZ() + .5, 0.8);
				}
				// The position at tick 160 divides the wet run into its axis part and its diagonal
				// part for the final checks.
				if (tick == 160) diagonalStart[0] = wet.position();
				FriendlyAnimal[] ducks = {wet, dry};
				for (int i = 0; i < ducks.length; i++) {
					FriendlyAnimal duck = ducks[i];
					double step = duck.position().subtract(previous[i]).horizontalDistance();
					previous[i] = duck.position();
					// Steps are accumulated only from tick 40, leaving out the start-up ticks.
					// That covers ticks 40 to 440, 401 samples, which is the divisor in the logged
					// means.
					if (tick >= 40) { total[i] += step; maximum[i] = Math.max(maximum[i], step * 20.0); }
					h.assertTrue(duck.isAlive() && !duck.isNoAi() && !duck.isNoGravity(), "Pace uses real active physics");
					// From tick 3 each duck's scripted goal must be running, showing that it holds
					// MOVE for the whole run.
					if (tick >= 3) {
						Goal owner = i == 0 ? wetOwner : dryOwner;
						h.assertTrue(duck.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() == owner && g.isRunning()),
							"Scripted ordinary-speed route has actual MOVE ownership instead of random-stroll competition");
					}
					h.assertTrue(view(duck).dependents().isEmpty() && !view(duck).following(), "Pace subjects are ordinary unaccompanied adults");
				}
				air[0] = Math.min(air[0], wet.getAirSupply());
				h.assertTrue(wet.getHealth() >= initialHealth && wet.getAirSupply() > 0, "Ordinary water correction preserves health and breathing air");
				// Any pace correction must act on the move control alone. The movement and swim
				// speed attributes must equal their starting values on every tick.
				h.assertTrue(wet.getAttributeValue(Attributes.MOVEMENT_SPEED) == movementAttribute
					&& wet.getAttributeValue(NeoForgeMod.SWIM_SPEED) == swimAttribute, "Navigation correction never mutates movement/swim attributes");
				h.assertFalse(dry.isInWater(), "Independent dry control remains outside water at every observation");
				h.assertTrue(h.getLevel().getFluidState(dry.blockPosition()).isEmpty()
					&& h.getLevel().getBlockState(dry.blockPosition().below()).isFaceSturdy(h.getLevel(), dry.blockPosition().below(), Direction.UP),
					"Independent dry control remains above real dry support");
				// The dry duck is logged every 10 ticks, and also on any tick after 40 where it is
				// navigating with a speed other than 0.8.
				if (tick % 10 == 0 || (tick > 40 && !dry.getNavigation().isDone() && dry.getMoveControl().getSpeedModifier() != 0.8)) {
					Path path = dry.getNavigation().getPath(); var move = dry.getMoveControl();
					LOGGER.info("DUCK_ORDINARY_DRY_CONTROL tick={} root={} delta={} wet={} ground={} phase={} navDone={} pathTarget={} pathIndex={} nodeCount={} wanted={} wantedActive={} wantedSpeed={}",
						tick, dry.position(), dry.getDeltaMovement(), dry.isInWater(), dry.onGround(), dry.getPhase(),
						dry.getNavigation().isDone(), path == null ? null : path.getTarget(), path == null ? -1 : path.getNextNodeIndex(),
						path == null ? 0 : path.getNodeCount(), new Vec3(move.getWantedX(), move.getWantedY(), move.getWantedZ()), move.hasWanted(), move.getSpeedModifier());
				}
				if (tick > 40 && !dry.getNavigation().isDone()) h.assertTrue(dry.getMoveControl().getSpeedModifier() == 0.8,
					"Simultaneous dry navigation retains requested0.8 command");
			});
		}
		h.runAtTickTime(441, () -> {
			double distance = wet.position().subtract(wetStart).horizontalDistance(), axis = diagonalStart[0].subtract(wetStart).horizontalDistance();
			double diagonal = wet.position().subtract(diagonalStart[0]).horizontalDistance();
			LOGGER.info("DUCK_ORDINARY_WATER_PACE displacement={} axisDisplacement={} diagonalDisplacement={} wetMean={} wetMaximum={} dryMean={} dryMaximum={} minAir={} health={}",
				distance, axis, diagonal, total[0] * 20.0 / 401.0, maximum[0], total[1] * 20.0 / 401.0, maximum[1], air[0], wet.getHealth());
			h.assertTrue(distance > 3.0 && axis > 3.0 && diagonal > 3.0, "Ordinary water route makes separately measured multi-block axis and diagonal progress");
			// Compares maximum blocks-per-second values. The dry maximum must exceed 0.5, so the
			// control really moved, and the wet maximum must not exceed it.
			h.assertTrue(maximum[1] > 0.5 && maximum[0] <= maximum[1], "Corrected ordinary swim pace stays below independently observed unchanged dry pace");
			h.assertTrue(wet.isInWater() && !dry.isInWater(), "Water and dry controls remain on actual intended surfaces");
			h.succeed();
		});
	}
}
