/*
 * Registers and runs one NeoForge game test that drives a real raccoon's food-offering goal on a
 * server level and checks what it delivers. Nothing is registered unless the
 * friendlyanimals.gametests system property is "true"; when it is, the deferred test-function
 * register and a RegisterGameTestsEvent listener are attached to the given bus. The test function
 * first probes the goal's canUse gate on a detached raccoon, then spawns it and lets the real goal
 * selector run while a per-tick callback records phases, the held item and distance. At tick 180
 * it checks the single delivery, cooldown persistence and a series of hand-driven interruptions.
 * State shared between the callbacks lives in one-element arrays, since lambdas can only capture
 * effectively final locals.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.RaccoonFoodOfferingGoal;
import net.jallaro.friendlyanimals.entity.RaccoonOfferingPhase;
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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Exercises real adult raccoon navigation/presentation; no teleport or fake items. */
public final class RaccoonOfferingGameTests {
	/**
	 * Test functions under the friendlyanimals namespace; this register reaches the registry only
	 * when register attaches it to a bus.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
		BuiltInRegistries.TEST_FUNCTION,
		"friendlyanimals"
	);
	/**
	 * Its id and registry key are reused in registerTests, so the function and the test instance
	 * share one name.
	 */
	private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> TEST = FUNCTIONS.register(
		"raccoon_food_offering_navigation_and_safety",
		() -> RaccoonOfferingGameTests::exercise
	);

	private RaccoonOfferingGameTests() {
	}

	public static void register(IEventBus bus) {
		// Boolean.getBoolean is true only when the property equals "true" ignoring case, so an
		// unset or other value skips both the function register and the listener.
		if (!Boolean.getBoolean("friendlyanimals.gametests")) {
			return;
		}
		FUNCTIONS.register(bus);
		bus.addListener(RaccoonOfferingGameTests::registerTests);
	}

	private static Identifier id(String name) {
		return Identifier.fromNamespaceAndPath("friendlyanimals", name);
	}

	/**
	 * Builds an environment from an AllOf with no members and runs the function in the
	 * capybara_test_pen structure, with 260 max ticks, no setup ticks and the test marked
	 * required; the tick-180 checks must finish before that limit.
	 */
	private static void registerTests(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
			id("offering_test_environment"),
			new TestEnvironmentDefinition.AllOf()
		);
		event.registerTest(
			TEST.getId(),
			new FunctionGameTestInstance(
				TEST.getKey(),
				new TestData<>(environment, id("capybara_test_pen"), 260, 0, true)
			)
		);
	}

	/**
	 * Makes a raccoon eligible without waiting, by round-tripping it through NBT: it saves,
	 * overwrites OfferingCooldown with 0, Phase with "idle" and RestCooldown with 2000, then loads
	 * the result back into the same entity.
	 */
	private static void ready(GameTestHelper helper, FriendlyAnimal raccoon) {
		ProblemReporter.Collector reporter = new ProblemReporter.Collector();
		TagValueOutput out = TagValueOutput.createWithContext(reporter, helper.getLevel().registryAccess());
		raccoon.saveWithoutId(out);
		CompoundTag data = out.buildResult();
		data.putInt("OfferingCooldown", 0);
		data.putString("Phase", "idle");
		data.putInt("RestCooldown", 2000);
		raccoon.load(TagValueInput.create(reporter, helper.getLevel().registryAccess(), data));
	}

	/**
	 * The three items counted as offered food, both as dropped item entities and in the player's
	 * inventory.
	 */
	private static boolean food(ItemStack stack) {
		return stack.is(Items.APPLE) || stack.is(Items.CARROT) || stack.is(Items.SWEET_BERRIES);
	}

	private static void exercise(GameTestHelper helper) {
		// Four species times three events, so twelve sound ids must be present in the registry.
		for (String species : new String[] { "capybara", "raccoon", "red_panda", "gundi" }) {
			for (String event : new String[] { "ambient", "hurt", "death" }) {
				helper.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("entity." + species + "." + event)),
					"Species sound event must be registered: " + species + "." + event);
			}
		}

		// A survival mock player at relative (6,1,4); removing its persistent key clears any
		// recipient cooldown before the gift.
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);
		player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 4))));
		player.getPersistentData().remove("FriendlyAnimalsNextRaccoonOffering");
		FriendlyAnimal raccoon = AnimalSpecies.RACCOON.entityType().create(helper.getLevel(), EntitySpawnReason.COMMAND);
		helper.assertTrue(raccoon != null, "Raccoon must construct");
		// A freshly constructed raccoon must start with the full configured cooldown rather than
		// zero.
		helper.assertTrue(raccoon.getOfferingCooldownTicks() == RaccoonFoodConfig.cooldownTicks(),
			"New raccoons cannot immediately produce food");

		// The raccoon stands four blocks from the player along x (relative 2 versus 6).
		raccoon.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 4))));
		ready(helper, raccoon);
		raccoon.setOnGround(true);
		RaccoonFoodOfferingGoal gate = new RaccoonFoodOfferingGoal(raccoon);
		// Each gate check changes one condition, asserts that canUse fails, and then restores it:
		// baby age, NoAI, hurtTime, and finally the ENABLED toggle, which is put back in a finally
		// block.
		raccoon.setAge(-24000);
		helper.assertFalse(gate.canUse(), "Babies never offer food");
		raccoon.setAge(0);
		raccoon.setNoAi(true);
		helper.assertFalse(gate.canUse(), "NoAI raccoons never offer food");
		raccoon.setNoAi(false);
		raccoon.hurtTime = 10;
		helper.assertFalse(gate.canUse(), "Hurt raccoons cannot begin offerings");
		raccoon.hurtTime = 0;
		boolean enabled = RaccoonFoodConfig.ENABLED.get();
		try {
			RaccoonFoodConfig.ENABLED.set(false);
			helper.assertFalse(gate.canUse(), "Offering toggle disables attempts");
		} finally {
			RaccoonFoodConfig.ENABLED.set(enabled);
		}
		// A sneaking interaction with the raccoon must block the gate; ready then rewrites the
		// saved fields so the raccoon joins the level eligible.
		player.setShiftKeyDown(true);
		raccoon.mobInteract(player, InteractionHand.MAIN_HAND);
		helper.assertFalse(gate.canUse(), "Resting takes priority over offering");
		player.setShiftKeyDown(false);
		ready(helper, raccoon);
		raccoon.setOnGround(true);

		helper.assertTrue(helper.getLevel().addFreshEntity(raccoon), "Test raccoon joins the real server");
		double chance = RaccoonFoodConfig.CHANCE.get();
		// Chance 1.0 makes the goal selector start an offering as soon as it is eligible. The
		// original value is restored once the offering starts, or at tick 20 at the latest.
		RaccoonFoodConfig.CHANCE.set(1.0D);

		// At tick 20 a cooldown above 600 shows that the selector started an offering and
		// committed its cooldown; the saved chance is restored here even if no offering began.
		helper.runAtTickTime(20L, () -> {
			RaccoonFoodConfig.CHANCE.set(chance);
			helper.assertTrue(raccoon.getOfferingCooldownTicks() > 600,
				"Real goal selector must start the offering and commit cooldown before delivery");
		});
		// One-element arrays and collections that the per-tick lambda updates and the tick-180
		// lambda reads.
		boolean[] approached = {false};
		EnumSet<RaccoonOfferingPhase> phases = EnumSet.noneOf(RaccoonOfferingPhase.class);
		List<RaccoonOfferingPhase> orderedPhases = new ArrayList<>();
		boolean[] checkedMidSave = {false};
		int[] presentTicks = {0};
		ItemStack[] displayed = {ItemStack.EMPTY};
		helper.onEachTick(() -> {
			// 2.25 is 1.5 squared, so this records any tick on which the raccoon comes within 1.5
			// blocks of the player.
			if (raccoon.distanceToSqr(player) <= 2.25D) {
				approached[0] = true;
			}
			RaccoonOfferingPhase phase = raccoon.getOfferingPhase();
			// Only phase changes are appended, e.g. NONE, NONE, FIND, FIND, CARRY is stored as
			// NONE, FIND, CARRY.
			if (orderedPhases.isEmpty() || orderedPhases.getLast() != phase) {
				orderedPhases.add(phase);
			}
			// EnumSet.add returns true only the first time a phase is seen, so each phase is
			// logged once.
			if (phases.add(phase)) {
				System.out.println("RACCOON_PRESENTATION phase=" + phase
					+ " held=" + raccoon.getOfferingItem()
					+ " distance=" + raccoon.distanceTo(player));
			}
			if (phase == RaccoonOfferingPhase.PRESENT) {
				presentTicks[0]++;
			}
			// Restores the configured chance as soon as any phase other than NONE is seen, so
			// later selector checks use the real value.
			if (phase != RaccoonOfferingPhase.NONE && RaccoonFoodConfig.CHANCE.get() != chance) {
				RaccoonFoodConfig.CHANCE.set(chance);
			}
			// While carrying, the held item must be one of the three foods; on the first carry
			// tick a clone loaded from a save must hold nothing, be in NONE and keep the committed
			// cooldown.
			if (phase == RaccoonOfferingPhase.CARRY) {
				helper.assertTrue(food(raccoon.getOfferingItem()),
					"Carried food is synchronized for clients");
				displayed[0] = raccoon.getOfferingItem();
				if (!checkedMidSave[0]) {
					checkedMidSave[0] = true;
					ProblemReporter.Collector reporter = new ProblemReporter.Collector();
					TagValueOutput out = TagValueOutput.createWithContext(reporter, helper.getLevel().registryAccess());
					raccoon.saveWithoutId(out);
					FriendlyAnimal clone = AnimalSpecies.RACCOON.entityType().create(helper.getLevel(), EntitySpawnReason.COMMAND);
					clone.load(TagValueInput.create(reporter, helper.getLevel().registryAccess(), out.buildResult()));
					helper.assertTrue(clone.getOfferingItem().isEmpty(),
						"Reload cannot retain/drop virtual food");
					helper.assertTrue(clone.getOfferingPhase() == RaccoonOfferingPhase.NONE,
						"Reload aborts presentation");
					helper.assertTrue(clone.getOfferingCooldownTicks() > 600,
						"Mid-carry reload retains committed cooldown");
					helper.assertTrue(reporter.isEmpty(), "Mid-carry serialization is valid");
				}
			}
		});
		helper.runAtTickTime(180L, () -> {
			// Counts food stacks lying as item entities plus those in the player's inventory, so
			// the total is the same whether or not the player picked the gift up; it must be
			// exactly 1.
			int dropped = helper.getEntities(EntityTypes.ITEM).stream()
				.filter(item -> food(item.getItem())).mapToInt(item -> item.getItem().getCount()).sum();
			int pickedUp = player.getInventory().countItem(Items.APPLE)
				+ player.getInventory().countItem(Items.CARROT)
				+ player.getInventory().countItem(Items.SWEET_BERRIES);
			helper.assertValueEqual(1, dropped + pickedUp,
				"Actual navigation must deliver exactly one ordinary food");
			// Every constant of the phase enum, NONE included, must have been observed at least
			// once.
			helper.assertTrue(phases.containsAll(EnumSet.allOf(RaccoonOfferingPhase.class)),
				"Real server selector must execute find, carry, present, toss and clear");
			List<RaccoonOfferingPhase> expectedOrder = List.of(
				RaccoonOfferingPhase.FIND,
				RaccoonOfferingPhase.CARRY,
				RaccoonOfferingPhase.PRESENT,
				RaccoonOfferingPhase.TOSS
			);
			// With NONE removed, the recorded changes must equal this exact list, so a repeated or
			// skipped phase fails the check.
			List<RaccoonOfferingPhase> activeOrder = orderedPhases.stream()
				.filter(p -> p != RaccoonOfferingPhase.NONE)
				.toList();
			helper.assertTrue(activeOrder.equals(expectedOrder),
				"Real selector presentation order: " + activeOrder);
			helper.assertTrue(presentTicks[0] >= 24,
				"Pause at player lasts at least 24 ticks");
			helper.assertTrue(!displayed[0].isEmpty() && checkedMidSave[0],
				"Actual carried food and mid-carry save checked");
			helper.assertTrue(raccoon.getOfferingItem().isEmpty(), "Held item clears after toss");
			helper.assertTrue(raccoon.getOfferingPhase() == RaccoonOfferingPhase.NONE, "Presentation completes");
			helper.assertTrue(approached[0], "Raccoon must physically approach, not teleport a distant drop");
			// The recipient cooldown is a game time stored in the player's persistent data, and it
			// must lie in the future after a gift.
			helper.assertTrue(player.getPersistentData().getLongOr("FriendlyAnimalsNextRaccoonOffering", 0L)
				> helper.getLevel().getGameTime(), "Successful gift starts shared recipient cooldown");

			// Saves and reloads into a new entity; the cooldown must match and a new goal on the
			// loaded entity must be refused.
			ProblemReporter.Collector reporter = new ProblemReporter.Collector();
			TagValueOutput out = TagValueOutput.createWithContext(reporter, helper.getLevel().registryAccess());
			raccoon.saveWithoutId(out);
			FriendlyAnimal loaded = AnimalSpecies.RACCOON.entityType().create(helper.getLevel(), EntitySpawnReason.COMMAND);
			loaded.load(TagValueInput.create(reporter, helper.getLevel().registryAccess(), out.buildResult()));
			helper.assertValueEqual(raccoon.getOfferingCooldownTicks(), loaded.getOfferingCooldownTicks(),
				"Cooldown survives entity save/load without farming rerolls");
			helper.assertFalse(new RaccoonFoodOfferingGoal(loaded).canUse(),
				"Reloaded cooldown blocks another gift");
			// The reset copy stands two blocks west of the player; canUse first fails on the
			// player's recipient key, then succeeds once that key is removed.
			ready(helper, loaded);
			loaded.setPos(player.position().add(-2, 0, 0));
			loaded.setOnGround(true);
			RaccoonFoodOfferingGoal second = new RaccoonFoodOfferingGoal(loaded);
			double oldChance = RaccoonFoodConfig.CHANCE.get();
			try {
				RaccoonFoodConfig.CHANCE.set(1.0D);
				helper.assertFalse(second.canUse(), "A pack cannot bypass the recipient cooldown");
				player.getPersistentData().remove("FriendlyAnimalsNextRaccoonOffering");
				ready(helper, loaded);
				loaded.setOnGround(true);
				helper.assertTrue(second.canUse(), "Ready adult can plan a reachable delivery");

				// The goal is driven by hand from here: start, an interrupting condition, then
				// tick and stop; food must never appear and the cooldown must stay above 600.
				second.start();
				loaded.hurtTime = 10;
				helper.assertFalse(second.canContinueToUse(), "Damage interrupts offering");
				second.tick();
				second.stop();
				helper.assertTrue(loaded.getOfferingItem().isEmpty()
						&& loaded.getOfferingPhase() == RaccoonOfferingPhase.NONE,
					"Interruption clears synchronized presentation without dropping");
				helper.assertTrue(loaded.getOfferingCooldownTicks() > 600,
					"Interruptions retain committed cooldown");
				loaded.hurtTime = 0;

				ready(helper, loaded);
				loaded.setOnGround(true);
				helper.assertTrue(second.canUse(), "A fresh explicit cooldown reset allows reload-abort test");
				second.start();
				// Saving and reloading the live entity mid-attempt must make the old goal stop
				// continuing, and it must leave no held item.
				TagValueOutput midOutput = TagValueOutput.createWithContext(reporter, helper.getLevel().registryAccess());
				loaded.saveWithoutId(midOutput);
				loaded.load(TagValueInput.create(reporter, helper.getLevel().registryAccess(), midOutput.buildResult()));
				helper.assertFalse(second.canContinueToUse(), "Loading the same live entity invalidates its old goal");
				second.tick();
				second.tick();
				second.stop();
				helper.assertTrue(loaded.getOfferingItem().isEmpty(), "Reload cannot manufacture a held/drop item");

				ready(helper, loaded);
				loaded.setOnGround(true);
				helper.assertTrue(second.canUse(), "Ready adult starts active NoAI cancellation check");
				// Turning on NoAI during an active attempt must clear the phase after a single
				// tick.
				second.start();
				loaded.setNoAi(true);
				second.tick();
				helper.assertTrue(loaded.getOfferingPhase() == RaccoonOfferingPhase.NONE,
					"NoAI during an active attempt clears presentation");
				loaded.setNoAi(false);

				ready(helper, loaded);
				loaded.setOnGround(true);
				helper.assertTrue(second.canUse(), "Ready adult starts active death cancellation check");
				second.start();
				// Zero health mid-attempt must clear the item and phase; health is then restored
				// so the following checks can pass canUse.
				loaded.setHealth(0.0F);
				second.tick();
				helper.assertTrue(loaded.getOfferingItem().isEmpty()
						&& loaded.getOfferingPhase() == RaccoonOfferingPhase.NONE,
					"Death during an active attempt cannot release food");
				loaded.setHealth(loaded.getMaxHealth());
				ready(helper, loaded);
				loaded.setOnGround(true);
				helper.assertTrue(second.canUse(), "Ready adult can restart only after an explicit expired cooldown");
				second.start();
				// Moving the player 20 blocks along x ends the pursuit, and because the player
				// stays there, the next canUse also fails.
				player.setPos(player.position().add(20.0D, 0.0D, 0.0D));
				helper.assertFalse(second.canContinueToUse(), "Player leaving range interrupts pursuit");
				second.tick();
				second.stop();
				ready(helper, loaded);
				loaded.setOnGround(true);
				helper.assertFalse(second.canUse(), "No nearby player means no food offering");
				// A gundi given the same reset state and position must still be refused by the
				// raccoon goal.
				FriendlyAnimal other = AnimalSpecies.GUNDI.entityType().create(helper.getLevel(), EntitySpawnReason.COMMAND);
				ready(helper, other);
				other.setPos(loaded.position());
				other.setOnGround(true);
				helper.assertFalse(new RaccoonFoodOfferingGoal(other).canUse(), "Other species never offer food");
			} finally {
				// Restores the chance read before these cases even if an assertion throws.
				RaccoonFoodConfig.CHANCE.set(oldChance);
			}
			// Recounting the food must still give 1, showing that none of the interrupted attempts
			// released extra food.
			int afterNegativeDrops = helper.getEntities(EntityTypes.ITEM).stream()
				.filter(item -> food(item.getItem())).mapToInt(item -> item.getItem().getCount()).sum();
			int afterNegativePickup = player.getInventory().countItem(Items.APPLE)
				+ player.getInventory().countItem(Items.CARROT)
				+ player.getInventory().countItem(Items.SWEET_BERRIES);
			helper.assertValueEqual(1, afterNegativeDrops + afterNegativePickup,
				"Damage, reload, NoAI, death and departure must not spawn extra food");
			// One reporter collected problems from every save and load in this callback, and it
			// must still be empty.
			helper.assertTrue(reporter.isEmpty(), "Offering state must serialize cleanly");
			helper.succeed();
		});
	}
}
