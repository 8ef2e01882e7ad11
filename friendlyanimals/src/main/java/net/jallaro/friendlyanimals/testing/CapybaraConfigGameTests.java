/*
 * Registers four NeoForge game tests for the capybara, but only when the JVM system property
 * friendlyanimals.gametests is true. They check which items it eats, the healing cooldown, the
 * spawn and breeding guards when the species is disabled, and how food tags react to a reload.
 * register puts two deferred registers and a test-registration listener on the mod bus, and each
 * test is then bound to one shared empty environment, the capybara_test_pen structure and its own
 * tick limit. Two tests change global state, the server config flag and the item registry's tags,
 * and put it back in finally blocks so later tests see the original values.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration code and test bodies. The private constructor keeps it from being
 * instantiated.
 */
public final class CapybaraConfigGameTests {

    /**
     * Test functions are registered in the vanilla test-function registry under the mod's own
     * namespace. DIET, HEAL, DISABLED and TAGS below are the holders that registerTests later
     * turns into test instances.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * Uses a separate namespace, so the probe item can't collide with real mod items and is easy
     * to tell apart in tag entries.
     */
    private static final DeferredRegister.Items TEST_ITEMS = DeferredRegister.createItems("friendlyanimals_gametest");
    /**
     * A plain item that no data-pack tag mentions, so its diet status depends only on the tag
     * entries sharedTagReload injects at runtime.
     */
    private static final DeferredItem<Item> TEST_CROP = TEST_ITEMS.registerSimpleItem("shared_tag_crop");

    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> DIET =
            FUNCTIONS.register("capybara_diet_and_growth", () -> CapybaraConfigGameTests::dietAndGrowth);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> HEAL =
            FUNCTIONS.register("capybara_healing_cooldown", () -> CapybaraConfigGameTests::healingCooldown);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> DISABLED =
            FUNCTIONS.register("capybara_disabled_spawn_paths", () -> CapybaraConfigGameTests::disabledSpawnPaths);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> TAGS =
            FUNCTIONS.register("capybara_shared_tag_reload", () -> CapybaraConfigGameTests::sharedTagReload);

    private CapybaraConfigGameTests() {
    }

    /**
     * Must be called with the mod event bus before registries are frozen, because the deferred
     * registers and the RegisterGameTestsEvent listener only take effect if attached then.
     */
    public static void register(IEventBus modBus) {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. With the property absent, neither the test item nor the test functions
        // are registered at all.
        if (!Boolean.getBoolean("friendlyanimals.gametests")) {
            return;
        }

        TEST_ITEMS.register(modBus);
        FUNCTIONS.register(modBus);
        modBus.addListener(CapybaraConfigGameTests::registerTests);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf with no member definitions adds no world setup of its own, so all four tests
        // share a neutral environment.
        var environment = event.registerEnvironment(id("capybara_config_test_environment"),
                new TestEnvironmentDefinition.AllOf());

        registerTest(event, environment, DIET, 40);
        // The healing test waits 101 ticks for a 100-tick cooldown before its final checks, so it
        // needs a larger limit than the 40 ticks of the others.
        registerTest(event, environment, HEAL, 150);
        registerTest(event, environment, DISABLED, 40);
        registerTest(event, environment, TAGS, 40);
    }

    private static void registerTest(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
            int ticks) {
        // The test id is the function's registry id. TestData pairs the shared environment with
        // the capybara_test_pen structure, the tick limit, zero setup ticks and the required flag
        // set to true.
        event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(),
                new TestData(environment, id("capybara_test_pen"), ticks, 0, true)));
    }

    private static ServerPlayer player(GameTestHelper helper) {
        // Creative players don't use up held items, so survival mode is what lets the tests assert
        // exact stack counts after feeding.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static Capybara animal(GameTestHelper helper) {
        // Creating with COMMAND only builds the entity; it is never added to the level. These
        // animals don't tick or count toward helper.getEntities, which the spawn test relies on
        // when it uses them as throwaway children.
        Capybara animal = FriendlyAnimals.CAPYBARA.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
        // The assertion fails the test before the null can be dereferenced below.
        helper.assertTrue(animal != null, "Capybara constructor must be available");
        // Age 0 makes an adult, and NoAI stops any goal logic from moving the animal or changing
        // its state between assertions.
        animal.setAge(0);
        animal.setNoAi(true);
        return animal;
    }

    private static void dietAndGrowth(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Capybara animal = animal(helper);

        // Each forage item uses a fresh stack of 2, so the two outcomes show up in the count. The
        // healthy animal must leave it at 2 (handled, not eaten), and the injured one must take it
        // to 1.
        for (Item forage : List.of(Items.SHORT_GRASS, Items.TALL_GRASS, Items.SEAGRASS, Items.HAY_BLOCK)) {
            ItemStack stack = new ItemStack(forage, 2);
            helper.assertTrue(animal.isDietFood(stack), "Forage must be accepted: " + forage);
            // Forage is in the wider diet check but not in the breeding check. That split lets it
            // heal without causing love or growth.
            helper.assertFalse(animal.isFood(stack), "Forage must not trigger love or growth: " + forage);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            helper.assertTrue(animal.mobInteract(player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                    "Healthy animals handle accepted forage without eating: " + forage);
            helper.assertValueEqual(2, stack.getCount(), "Healthy forage count must be unchanged");
            helper.assertFalse(animal.isInLove(), "Forage must not enable love");

            // A second animal at 8 health reuses the stack the player is still holding. Healing by
            // exactly 2 gives 10.0, and one item is used, so the count goes from 2 to 1.
            Capybara injured = animal(helper);
            injured.setHealth(8.0F);
            helper.assertTrue(injured.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Each approved forage must heal an injured animal: " + forage);
            helper.assertValueEqual(10.0F, injured.getHealth(), "Each forage heals exactly two health points");
            helper.assertValueEqual(1, stack.getCount(), "Each healing forage consumes one item");
            helper.assertFalse(injured.isInLove(), "Healing forage must not grant love");
        }

        // Each treat runs against a new adult and then a new baby with the same stack of 2. The
        // adult interaction takes it to 1 and the baby interaction takes it to 0, which is why the
        // second check is isEmpty.
        for (Item treat : List.of(Items.WHEAT, Items.CARROT, Items.MELON, Items.MELON_SLICE, Items.PUMPKIN)) {
            Capybara adult = animal(helper);
            ItemStack stack = new ItemStack(treat, 2);
            helper.assertTrue(adult.isFood(stack), "Treat must be valid vanilla breeding food: " + treat);
            helper.assertTrue(adult.isDietFood(stack), "Breeding food must also belong to the full diet");
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            helper.assertTrue(adult.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Treat must feed adult");
            helper.assertTrue(adult.isInLove(), "Treat must use vanilla love behavior: " + treat);
            helper.assertValueEqual(1, stack.getCount(), "Adult feeding consumes exactly one treat");

            Capybara baby = animal(helper);
            // -24000 is the vanilla newborn age. Feeding must move it toward 0 without reaching
            // adulthood, so the age must land strictly between -24000 and 0.
            baby.setAge(-24_000);
            helper.assertTrue(baby.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Treat must feed baby");
            helper.assertTrue(baby.getAge() > -24_000 && baby.getAge() < 0,
                    "Treat must accelerate vanilla baby growth");
            helper.assertTrue(stack.isEmpty(), "Baby growth consumes exactly one treat");
            helper.assertFalse(baby.isInLove(), "Baby treats must not enter love");
        }

        // Lowering health to 4 makes any healing from a wrongly accepted item show up as a change
        // in getHealth. The same animal is reused for every rejected item, so the health must stay
        // 4.0 all the way through the list.
        animal.setHealth(4.0F);
        for (Item rejected : List.of(Items.STONE, Items.BEEF, Items.COOKED_BEEF, Items.COD, Items.COOKED_COD,
                Items.COOKIE, Items.PUMPKIN_PIE, Items.COCOA_BEANS,
                Items.ROTTEN_FLESH, Items.POTATO, Items.POISONOUS_POTATO, Items.SPIDER_EYE,
                Items.FERMENTED_SPIDER_EYE, Items.GOLDEN_CARROT, Items.GOLDEN_APPLE,
                Items.ENCHANTED_GOLDEN_APPLE, Items.GLISTERING_MELON_SLICE, Items.CHORUS_FRUIT,
                Items.RED_MUSHROOM, Items.BROWN_MUSHROOM, Items.WITHER_ROSE)) {
            // Each rejected item gets its own stack of 2, so any consumption would show as a count
            // below 2.
            ItemStack stack = new ItemStack(rejected, 2);
            helper.assertFalse(animal.isDietFood(stack), "Forbidden/non-diet item must be rejected: " + rejected);
            helper.assertFalse(animal.isFood(stack), "Forbidden item must not breed: " + rejected);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            helper.assertFalse(animal.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Forbidden item interaction must not be accepted: " + rejected);
            helper.assertValueEqual(2, stack.getCount(), "Rejected food must not be consumed");
            helper.assertValueEqual(4.0F, animal.getHealth(), "Rejected food must not heal");
            helper.assertFalse(animal.isInLove(), "Rejected food must not enable love");
        }

        helper.succeed();
    }

    private static void healingCooldown(GameTestHelper helper) {
        // Unlike the throwaway animals, this one is spawned into the level so it ticks. The later
        // check that the cooldown runs down with NoAI depends on server ticking.
        Capybara animal = helper.spawn(FriendlyAnimals.CAPYBARA.get(), 4, 1, 4);
        animal.setNoAi(true);
        animal.setAge(0);
        animal.setHealth(8.0F);
        ServerPlayer player = player(helper);
        // Three hay blocks allow two successful feeds 100 ticks apart, plus the blocked clicks in
        // between. The count goes 3 → 2 → 2 → 2 → 1.
        ItemStack forage = new ItemStack(Items.HAY_BLOCK, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, forage);

        helper.assertTrue(animal.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                "Injured animal must eat forage");
        helper.assertValueEqual(10.0F, animal.getHealth(), "Forage heals exactly two health points");
        helper.assertValueEqual(2, forage.getCount(), "Healing consumes exactly one item");
        // The first heal must set a cooldown of exactly 100 ticks, which the delayed block below
        // waits out with 101.
        helper.assertValueEqual(100, animal.getFoodCooldownTicks(), "Healing starts server cooldown");
        helper.assertFalse(animal.isInLove(), "Healing never grants love");

        // A click during the cooldown must still return CONSUME, so the interaction is treated as
        // handled, but it must leave both the count and the health unchanged.
        helper.assertTrue(animal.mobInteract(player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                "Immediate healing spam handles the click without eating");
        helper.assertValueEqual(2, forage.getCount(), "Cooldown rejection must not consume forage");
        helper.assertValueEqual(10.0F, animal.getHealth(), "Cooldown rejection must not heal");

        // One collector gathers problems from both the save and the load, and it is checked for
        // emptiness once both have run.
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        // saveWithoutId writes the entity's data without its type id. That is enough to load it
        // into an existing Capybara instance, as the next lines do.
        animal.saveWithoutId(output);
        Capybara restored = animal(helper);
        // Loading into a fresh instance checks that the cooldown is saved and read back, not just
        // held in memory. The restored copy must still reject the same click.
        restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
        helper.assertValueEqual(animal.getFoodCooldownTicks(), restored.getFoodCooldownTicks(),
                "Food cooldown survives save/load");
        helper.assertTrue(restored.mobInteract(player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                "Reload handles the click without bypassing cooldown");
        helper.assertValueEqual(2, forage.getCount(), "Reload rejection must not consume forage");
        helper.assertTrue(problems.isEmpty(), "Healing state must serialize cleanly: " + problems.getReport());

        // After 101 ticks the spawned animal's 100-tick cooldown must have reached 0, so the next
        // feed heals 10 → 12 and takes the hay from 2 to 1. The 150-tick limit leaves room for
        // this.
        helper.runAfterDelay(101, () -> {
            helper.assertValueEqual(0, animal.getFoodCooldownTicks(), "Cooldown expires on server even with NoAI");
            helper.assertTrue(animal.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Healing becomes available after cooldown");
            helper.assertValueEqual(12.0F, animal.getHealth(), "Second healing adds two more health points");
            helper.assertValueEqual(1, forage.getCount(), "Second healing consumes exactly one more item");
            helper.succeed();
        });
    }

    private static void disabledSpawnPaths(GameTestHelper helper) {
        var type = FriendlyAnimals.CAPYBARA.get();
        // Two adults are spawned at different positions in the structure and put in love while the
        // species is still enabled. This sets up a pending breed that the disabled config must
        // then stop.
        Capybara first = helper.spawn(type, 2, 1, 2);
        Capybara second = helper.spawn(type, 6, 1, 6);
        first.setNoAi(true);
        second.setNoAi(true);
        first.setAge(0);
        second.setAge(0);
        ServerPlayer player = player(helper);
        first.setInLove(player);
        second.setInLove(player);

        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        // Saved before disabling, this data is later loaded into several new instances to tell
        // real disk loads apart from copies.
        first.saveWithoutId(output);

        // Counts capybaras in the test area now, so every blocked spawn path below can be checked
        // by the count staying the same.
        int originalCount = helper.getEntities(type).size();
        // The current flag is recorded so the finally block can put it back even if an assertion
        // throws midway.
        boolean originalEnabled = FriendlyAnimalsConfig.CAPYBARA.enabled.get();
        try {
            // Changes the live config value. The next assertion requires isEnabled to reflect it
            // right away, with no reload step.
            FriendlyAnimalsConfig.CAPYBARA.enabled.set(false);
            helper.assertFalse(FriendlyAnimalsConfig.CAPYBARA.isEnabled(),
                    "Server config must take effect immediately");

            ItemStack eggs = new ItemStack(FriendlyAnimals.CAPYBARA_SPAWN_EGG.get(), 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, eggs);
            // Relative (4,0,4) is turned into world coordinates. The hit aims at the block's
            // centre on its top face, like a player clicking the floor.
            BlockPos floor = helper.absolutePos(new BlockPos(4, 0, 4));
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
            helper.assertFalse(eggs.useOn(
                            new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction(),
                    "Disabled block spawn-egg use must fail");
            helper.assertValueEqual(2, eggs.getCount(), "Disabled spawn egg must not consume an item");

            // Covers using the egg on an existing adult, which goes through the vanilla offspring
            // method instead of block placement. An empty Optional means nothing was spawned.
            helper.assertTrue(SpawnEggItem.spawnOffspringFromSpawnEgg(player, first, type,
                            helper.getLevel(), Vec3.atCenterOf(floor.above()), eggs).isEmpty(),
                    "Egg-on-animal offspring must also be blocked");
            helper.assertValueEqual(2, eggs.getCount(), "Disabled offspring egg must not consume an item");

            // A dispenser facing south is placed at relative (4,1,2). Its block entity is needed
            // to build the BlockSource the behavior receives.
            BlockPos dispenserPos = helper.absolutePos(new BlockPos(4, 1, 2));
            BlockState state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.SOUTH);
            helper.getLevel().setBlockAndUpdate(dispenserPos, state);
            DispenserBlockEntity blockEntity = (DispenserBlockEntity) helper.getLevel()
                    .getBlockEntity(dispenserPos);
            // Takes the behavior registered for the spawn egg item and runs it directly on a copy.
            // The returned stack must still hold 2, which means nothing was dispensed.
            DispenseItemBehavior behavior = DispenserBlock.DISPENSER_REGISTRY.get(eggs.getItem());
            helper.assertTrue(behavior != null, "Species egg dispenser behavior must be registered");
            ItemStack remaining = behavior.dispense(
                    new BlockSource(helper.getLevel(), dispenserPos, state, blockEntity), eggs.copy());
            helper.assertValueEqual(2, remaining.getCount(), "Disabled dispenser must preserve both eggs");

            // These lines test the breeding path at three layers: the mate check, the offspring
            // factory, and the two world-spawn steps. The love set before disabling stays pending
            // throughout.
            helper.assertFalse(first.canMate(second), "Disabled adults cannot mate");
            helper.assertTrue(first.getBreedOffspring(helper.getLevel(), second) == null,
                    "Disabled offspring factory returns null");
            first.spawnChildFromBreeding(helper.getLevel(), second);
            helper.assertValueEqual(originalCount, helper.getEntities(type).size(),
                    "Queued love must not spawn a baby after disabling");
            // An unspawned animal stands in for the child. Even handed a ready-made child,
            // finalization must not add anything to the level.
            first.finalizeSpawnChildFromBreeding(helper.getLevel(), second, animal(helper));
            helper.assertValueEqual(originalCount, helper.getEntities(type).size(),
                    "Direct offspring finalization must also be blocked");

            // Love is cleared first, so the check shows that setInLove itself has no effect while
            // the species is disabled.
            first.resetLove();
            first.setInLove(player);
            helper.assertFalse(first.isInLove(), "Direct love setter must obey disabled server config");
            // This wheat stack of 2 must stay at 2 here. The disabled baby later in the test uses
            // the same stack and takes it to 1.
            ItemStack wheat = new ItemStack(Items.WHEAT, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, wheat);
            helper.assertTrue(first.mobInteract(player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                    "Disabled healthy adults handle the food click without love feeding");
            helper.assertFalse(first.isInLove(), "Disabled adults cannot enter love");
            helper.assertValueEqual(2, wheat.getCount(), "Rejected love feeding preserves the treat");

            // EntityType.spawn goes through the normal creation and level-add path. Each listed
            // reason is tried at the same floor position, and the entity count must not change
            // after any of them.
            for (EntitySpawnReason reason : List.of(EntitySpawnReason.NATURAL, EntitySpawnReason.SPAWNER,
                    EntitySpawnReason.COMMAND, EntitySpawnReason.DISPENSER, EntitySpawnReason.BREEDING)) {
                type.spawn(helper.getLevel(), floor.above(), reason);
                helper.assertValueEqual(originalCount, helper.getEntities(type).size(),
                        "Fresh spawn must be blocked: " + reason);
            }
            // An entity built outside the level is given a position and added directly.
            // addFreshEntity returns false when the add is cancelled.
            Capybara fresh = animal(helper);
            fresh.setPos(Vec3.atCenterOf(floor.above()));
            helper.assertFalse(helper.getLevel().addFreshEntity(fresh),
                    "Direct fresh entity addition must be canceled");

            // Posts the natural placement check event by hand on the NeoForge bus. The guard's
            // listener must set its result to false.
            var placement = new MobSpawnEvent.SpawnPlacementCheck(type, helper.getLevel(),
                    EntitySpawnReason.NATURAL, floor.above(), helper.getLevel().getRandom(), true);
            NeoForge.EVENT_BUS.post(placement);
            helper.assertFalse(placement.getPlacementCheckResult(),
                    "Natural spawn placement hook must reject disabled species");

            // Disabling must block only new capybaras. The already-spawned first must still be
            // alive, and a non-disk rejoin event for it must not be cancelled.
            helper.assertTrue(first.isAlive() && !first.isRemoved(),
                    "Existing in-world animal must survive disabling");
            helper.assertFalse(NeoForge.EVENT_BUS.post(
                            new EntityJoinLevelEvent(first, helper.getLevel(), false))
                            .isCanceled(),
                    "Already-admitted in-memory animal may rejoin while disabled");

            // A new instance loaded from the pre-disable save, with the loadedFromDisk flag set to
            // true, must be let in. Its appearance and health must match first, whose health is
            // still unchanged at this point.
            Capybara loaded = animal(helper);
            loaded.load(TagValueInput.create(problems, helper.getLevel().registryAccess(),
                    output.buildResult()));
            helper.assertFalse(NeoForge.EVENT_BUS.post(
                            new EntityJoinLevelEvent(loaded, helper.getLevel(), true))
                            .isCanceled(),
                    "Genuine loadedFromDisk event must preserve saved animal");
            helper.assertValueEqual(first.getAppearance(), loaded.getAppearance(),
                    "Saved appearance remains intact while disabled");
            helper.assertValueEqual(first.getHealth(), loaded.getHealth(),
                    "Saved health remains intact while disabled");
            // Copying state from an admitted instance with restoreFrom, as dimension travel does,
            // must carry the admission over. So its non-disk join must not be cancelled.
            Capybara dimensionCopy = type.create(helper.getLevel(), EntitySpawnReason.DIMENSION_TRAVEL);
            helper.assertTrue(dimensionCopy != null, "Dimension-travel copy can be constructed");
            dimensionCopy.restoreFrom(loaded);
            helper.assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(dimensionCopy,
                                    helper.getLevel(), false))
                            .isCanceled(),
                    "Dimension restoreFrom must retain admitted status");

            // Loads the same saved data but gets a new random UUID and joins with loadedFromDisk
            // false. The test expects this to be cancelled, so the saved data alone does not count
            // as admission.
            Capybara nbtOnly = animal(helper);
            nbtOnly.load(TagValueInput.create(problems, helper.getLevel().registryAccess(),
                    output.buildResult()));
            nbtOnly.setUUID(UUID.randomUUID());
            helper.assertTrue(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(nbtOnly,
                                    helper.getLevel(), false))
                            .isCanceled(),
                    "Copying saved NBT alone must not bypass the fresh-spawn guard");
            // Copying from the unadmitted nbtOnly must not create admission either, so its join
            // must also be cancelled.
            Capybara unadmittedCopy = animal(helper);
            unadmittedCopy.restoreFrom(nbtOnly);
            helper.assertTrue(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(unadmittedCopy,
                                    helper.getLevel(), false))
                            .isCanceled(),
                    "Dimension-style copying an unadmitted entity must not grant admission");

            // Reloading saved data into loaded, which was already admitted through its disk-load
            // join, must not take that admission away.
            loaded.load(TagValueInput.create(problems, helper.getLevel().registryAccess(),
                    output.buildResult()));
            helper.assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(loaded,
                                    helper.getLevel(), false))
                            .isCanceled(),
                    "Loading state into an already-admitted animal must preserve admission");

            // Healing and baby growth are care for animals that already exist. They must keep
            // working while disabled: health 8 → 10 with a single hay block, and wheat 2 → 1 for
            // the baby.
            first.setHealth(8.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HAY_BLOCK));
            helper.assertTrue(first.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Existing disabled animals still accept healing");
            helper.assertValueEqual(10.0F, first.getHealth(), "Disabled animal care still heals");

            Capybara baby = animal(helper);
            baby.setAge(-24_000);
            player.setItemInHand(InteractionHand.MAIN_HAND, wheat);
            helper.assertTrue(baby.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Existing disabled babies still accept growth food");
            helper.assertTrue(baby.getAge() > -24_000, "Disabled baby growth remains functional");
            helper.assertValueEqual(1, wheat.getCount(), "Disabled baby growth consumes one treat");
            // The collector has taken the initial save and every load above, so this checks all of
            // them together.
            helper.assertTrue(problems.isEmpty(), "Disabled entity persistence must serialize cleanly");
        } finally {
            // Runs on both success and failure, so a failing assertion doesn't leave the species
            // disabled for later tests.
            FriendlyAnimalsConfig.CAPYBARA.enabled.set(originalEnabled);
        }

        helper.assertValueEqual(originalEnabled, FriendlyAnimalsConfig.CAPYBARA.isEnabled(),
                "Test must restore server config");
        helper.succeed();
    }

    private static void sharedTagReload(GameTestHelper helper) {
        // This test changes the global item registry's tags. The snapshot of every current tag and
        // its members is what the finally block reinstalls.
        var registry = BuiltInRegistries.ITEM;
        Map<TagKey<Item>, List<Holder<Item>>> snapshot = new HashMap<>();
        registry.getTags().forEach(tag -> snapshot.put(tag.key(), tag.stream().toList()));
        // The loader resolves item ids against the built-in item registry and reads tag files from
        // the tags/item directory.
        TagLoader<Holder<Item>> loader = new TagLoader<>((itemId, required) -> registry.get(itemId),
                "tags/item");
        // Raw, unresolved tag entries from every loaded data pack, keyed by tag id. Each scenario
        // below builds a changed copy of this map and resolves it.
        Map<Identifier, List<TagLoader.EntryWithSource>> source =
                loader.load(helper.getLevel().getServer().getResourceManager());
        // Keeps only this mod's own tag files, so any references they make to c: tags have nothing
        // to resolve against.
        Map<Identifier, List<TagLoader.EntryWithSource>> withoutCommon = new HashMap<>();
        source.forEach((key, entries) -> {
            if (key.getNamespace().equals("friendlyanimals")) {
                withoutCommon.put(key, new ArrayList<>(entries));
            }
        });
        // The food, breeding-food and exclusion tags must still resolve, each keeping its vanilla
        // member. This shows that missing common tags are treated as optional, not as errors that
        // drop the whole tag.
        var standalone = loader.build(withoutCommon);
        helper.assertTrue(standalone.containsKey(Capybara.FOOD.location()),
                "Missing optional common tags must not discard the food tag");
        helper.assertTrue(standalone.get(Capybara.FOOD.location())
                        .contains(Items.HAY_BLOCK.builtInRegistryHolder()),
                "Vanilla forage remains available when common tags are missing");
        helper.assertTrue(standalone.get(Capybara.BREEDING_FOOD.location())
                        .contains(Items.WHEAT.builtInRegistryHolder()),
                "Vanilla wheat remains available when common tags are missing");
        helper.assertTrue(standalone.get(Capybara.FOOD_EXCLUSIONS.location())
                        .contains(Items.POTATO.builtInRegistryHolder()),
                "Explicit exclusions remain available when common tags are missing");

        // A throwaway adult and a stack of 2 probe items. The stack ends at 1 after the one
        // successful feed, and the exclusion step must leave it there.
        Capybara animal = animal(helper);
        ItemStack crop = new ItemStack(TEST_CROP.get(), 2);
        ServerPlayer player = player(helper);
        // The tests compare a narrow crop tag, which should admit the probe, with the broad
        // c:foods tag, which should not.
        Identifier cropTag = Identifier.fromNamespaceAndPath("c", "crops/wheat");
        Identifier broadTag = Identifier.fromNamespaceAndPath("c", "foods");
        Identifier probeId = TEST_CROP.getId();
        try {
            helper.assertFalse(animal.isDietFood(crop), "Untagged test-only modded item starts rejected");

            // Each scenario copies the full source entries, adds one entry and installs the result
            // as the registry's tags. The same animal instance then has to see the change at once.
            Map<Identifier, List<TagLoader.EntryWithSource>> broad = copyEntries(source);
            addEntry(broad, broadTag, probeId);
            applyTags(loader.build(broad));
            helper.assertFalse(animal.isDietFood(crop),
                    "Broad c:foods membership alone must not admit unrelated food");

            // Membership in c:crops/wheat must make the probe both diet and breeding food. Feeding
            // it must put the adult in love and use one item, 2 → 1.
            Map<Identifier, List<TagLoader.EntryWithSource>> allowed = copyEntries(source);
            addEntry(allowed, cropTag, probeId);
            applyTags(loader.build(allowed));
            helper.assertTrue(crop.is(TagKey.create(Registries.ITEM, cropTag)),
                    "Shared crop tag must actually contain the modded item");
            helper.assertTrue(animal.isDietFood(crop) && animal.isFood(crop),
                    "Production tag graph must admit tagged modded wheat after reload");
            player.setItemInHand(InteractionHand.MAIN_HAND, crop);
            helper.assertTrue(animal.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Tag-added modded crop must feed through actual interaction");
            helper.assertTrue(animal.isInLove(), "Tag-added modded crop must enable vanilla love");
            helper.assertValueEqual(1, crop.getCount(), "Modded crop feeding consumes one item");
            // Love and health are reset, so the exclusion scenario can show that nothing was
            // consumed, no healing happened (health stays 4.0) and no love was set.
            animal.resetLove();
            animal.setHealth(4.0F);

            // Built on allowed, so the probe is both in the crop tag and listed in the exclusion
            // tag. The exclusion must win.
            Map<Identifier, List<TagLoader.EntryWithSource>> excluded = copyEntries(allowed);
            addEntry(excluded, Capybara.FOOD_EXCLUSIONS.location(), probeId);
            applyTags(loader.build(excluded));
            helper.assertFalse(animal.isDietFood(crop) || animal.isFood(crop),
                    "Exclusions override positive common tags after reload");
            helper.assertFalse(animal.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Excluded tagged crop must not heal or breed");
            helper.assertValueEqual(1, crop.getCount(), "Excluded tagged crop must not be consumed");
            helper.assertValueEqual(4.0F, animal.getHealth(), "Excluded tagged crop must not heal");

            // Reinstalling the allowed tags without the exclusion must make the same existing
            // animal accept the probe again.
            applyTags(loader.build(allowed));
            helper.assertTrue(animal.isFood(crop),
                    "Removing exclusion must update an already-existing animal immediately");

            // Going back to the unmodified source entries drops the probe from every tag, and the
            // animal must reject it right away.
            applyTags(loader.build(source));
            helper.assertFalse(animal.isDietFood(crop) || animal.isFood(crop),
                    "Removing common-tag membership must update without cached food sets");
        } finally {
            // Reinstalls the snapshot taken at the start, so the tags are restored even if an
            // assertion threw inside the try.
            registry.prepareTagReload(new TagLoader.LoadResult<>(Registries.ITEM, snapshot)).apply();
        }
        helper.assertFalse(animal.isDietFood(crop), "Test must restore original registry tags");
        helper.succeed();
    }

    /**
     * Copies the map and each entry list, so addEntry can add to a copy without changing the
     * source lists. The entry objects themselves are shared.
     */
    private static Map<Identifier, List<TagLoader.EntryWithSource>> copyEntries(
            Map<Identifier, List<TagLoader.EntryWithSource>> original) {
        Map<Identifier, List<TagLoader.EntryWithSource>> result = new HashMap<>();
        original.forEach((key, entries) -> result.put(key, new ArrayList<>(entries)));
        return result;
    }

    /**
     * computeIfAbsent creates the tag's list when the tag has no file yet, as c:crops/wheat might
     * not. The entry is a required element pointing at the item, labelled with the test namespace
     * as its source.
     */
    private static void addEntry(Map<Identifier, List<TagLoader.EntryWithSource>> entries,
                                 Identifier tag, Identifier item) {
        entries.computeIfAbsent(tag, unused -> new ArrayList<>())
                .add(new TagLoader.EntryWithSource(TagEntry.element(item),
                        "friendlyanimals_gametest"));
    }

    /**
     * Turns resolved ids into item TagKeys and applies them through the registry's tag-reload
     * path, so this map replaces the item tags that are currently bound.
     */
    private static void applyTags(Map<Identifier, List<Holder<Item>>> resolved) {
        Map<TagKey<Item>, List<Holder<Item>>> tags = new HashMap<>();
        resolved.forEach((key, values) -> tags.put(TagKey.create(Registries.ITEM, key), values));
        BuiltInRegistries.ITEM.prepareTagReload(new TagLoader.LoadResult<>(Registries.ITEM, tags)).apply();
    }
}
