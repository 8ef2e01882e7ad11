/*
 * Registers three NeoForge game tests for the capybara entity and implements them, but only when
 * the JVM system property friendlyanimals.gametests is true. register attaches the deferred
 * test-function registry to the mod bus and listens for RegisterGameTestsEvent. On that event,
 * each function is bound to one shared environment, the capybara_test_pen structure and a tick
 * budget. The tests cover spawn-egg use with a save/load round trip, feeding and breeding through
 * the eat clips, and the sneak-driven rest chain. The timed tests share assertFinishedClip, which
 * checks each phase change and its timing against a one-element array holding the start tick of
 * the clip being watched.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.List;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.CapybaraPhase;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CapybaraGameTests {
    /**
     * The holders below only resolve once FUNCTIONS.register(modBus) has run in register, so
     * registerTests must not run before that.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

    /**
     * The registered path becomes the test's id in registerTest, and the supplier's value is the
     * test body that the framework calls with a helper.
     */
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SPAWN =
            FUNCTIONS.register("capybara_spawn_and_persistence", () -> CapybaraGameTests::spawnAndPersistence);

    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> BREED =
            FUNCTIONS.register("capybara_feeding_and_breeding", () -> CapybaraGameTests::feedingAndBreeding);

    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> REST =
            FUNCTIONS.register("capybara_staged_rest", () -> CapybaraGameTests::stagedRest);

    private CapybaraGameTests() {
    }

    /**
     * If the property is absent or not "true", nothing is registered, and that includes the config
     * tests. The deferred register is attached before the listener, so getId and getKey already
     * resolve by the time the event fires.
     */
    public static void register(IEventBus modBus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests")) return;
        CapybaraConfigGameTests.register(modBus);
        FUNCTIONS.register(modBus);
        modBus.addListener(CapybaraGameTests::registerTests);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * One empty AllOf environment is registered once and shared by all three tests. The tick
     * budgets grow with the number of animation clips each test has to wait through: 80 for none,
     * 140 for three eat clips, 240 for four rest transitions.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("capybara_test_environment"),
                new TestEnvironmentDefinition.AllOf()
        );
        registerTest(event, environment, SPAWN, 80);
        registerTest(event, environment, BREED, 140);
        registerTest(event, environment, REST, 240);
    }

    private static void registerTest(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
            int maxTicks
    ) {
        // TestData is given the shared environment, the pen structure, the tick budget, zero setup
        // ticks and the required flag true, so a failure counts against the run.
        event.registerTest(
                function.getId(),
                new FunctionGameTestInstance(
                        function.getKey(),
                        new TestData<>(environment, id("capybara_test_pen"), maxTicks, 0, true)
                )
        );
    }

    /**
     * Checks the registry ids and the spawn egg, spawns through the egg item as a survival player
     * so the real item path runs, then compares appearance and age after a save and load.
     */
    private static void spawnAndPersistence(GameTestHelper helper) {
        EntityType<Capybara> type = FriendlyAnimals.CAPYBARA.get();
        helper.assertTrue(id("capybara").equals(BuiltInRegistries.ENTITY_TYPE.getKey(type)),
                "Capybara entity type must be registered under the public mod ID");
        Item egg = BuiltInRegistries.ITEM.getValue(id("capybara_spawn_egg"));
        helper.assertTrue(egg instanceof SpawnEggItem, "Capybara spawn egg must be registered");
        ItemStack stack = new ItemStack(egg);
        helper.assertTrue(SpawnEggItem.spawnsEntity(stack, type),
                "Spawn egg's entity data component must reference the capybara type");

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // absolutePos turns the structure-relative (4,0,4) into world coordinates. The hit aims at
        // the UP face of that block, so the egg is used on the floor's top.
        BlockPos floor = helper.absolutePos(new BlockPos(4, 0, 4));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        helper.assertTrue(stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit))
                .consumesAction(), "Using the registered spawn egg must succeed");
        // The stack starts with one egg, so it is only empty if survival use shrank it by exactly
        // one.
        helper.assertTrue(stack.isEmpty(), "Survival spawning must consume one spawn egg");

        Capybara original = helper.findOneEntity(type);
        helper.assertTrue(original.isAlive(), "Spawned capybara must be alive");
        helper.assertTrue(original.getMaxHealth() > 0.0F, "Entity attributes must be registered");
        helper.assertTrue(original.getAppearance() == 0
                || original.getAppearance() == 1, "Adult appearance must be female or male");

        // A single collector is shared by the save and every load, so the check at the end reports
        // problems from all of them.
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, helper.getLevel().registryAccess());
        original.saveWithoutId(output);
        // A fresh instance serves as the load target, so its appearance and age after load come
        // from the saved tag.
        Capybara restored = type.create(helper.getLevel(), EntitySpawnReason.LOAD);
        helper.assertTrue(restored != null, "Registered type must construct a reload target");
        restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), output.buildResult()));
        helper.assertValueEqual(original.getAppearance(), restored.getAppearance(),
                "Appearance must survive ValueOutput/ValueInput save and load");
        helper.assertValueEqual(original.isBaby(), restored.isBaby(), "Age must survive save and load");
        // Each pass overwrites "Appearance" with 0 and then 1 on a copy of the saved tag, so both
        // values are checked whatever the original rolled. Every pass starts from the same saved
        // data.
        for (int appearance = 0; appearance <= 1; appearance++) {
            CompoundTag saved = output.buildResult().copy();
            saved.putInt("Appearance", appearance);
            restored.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), saved));
            helper.assertValueEqual(appearance, restored.getAppearance(),
                    "Both saved adult appearances must load correctly");
        }
        helper.assertTrue(problems.isEmpty(), "Entity serialization must be valid: " + problems.getReport());
        helper.succeed();
    }

    /**
     * setAge(0) makes both spawned capybaras adults with no breeding cooldown. phaseStart is a
     * one-element array because the sequence lambdas cannot reassign a captured local.
     */
    private static void feedingAndBreeding(GameTestHelper helper) {
        EntityType<Capybara> type = FriendlyAnimals.CAPYBARA.get();
        Capybara first = helper.spawn(type, 3, 1, 3);
        Capybara second = helper.spawn(type, 6, 1, 6);
        first.setAge(0);
        second.setAge(0);
        long[] phaseStart = {0L};

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(first.onGround() && second.onGround(),
                        "Both parents must settle on the floor before feeding"))
                .thenExecute(() -> {
                    ServerPlayer player = helper.makeMockServerPlayerInLevel();
                    player.setGameMode(GameType.SURVIVAL);
                    // Two wheat, one per parent. The isEmpty check at 160 then proves that each
                    // feeding took exactly one.
                    ItemStack wheat = new ItemStack(Items.WHEAT, 2);
                    player.setItemInHand(InteractionHand.MAIN_HAND, wheat);
                    helper.assertTrue(first.isFood(wheat), "Wheat food tag must load in the real server");
                    helper.assertFalse(first.isFood(new ItemStack(Items.STONE)), "Non-food must not be accepted");
                    helper.assertTrue(first.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                            "First parent must accept feeding");
                    helper.assertTrue(second.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
                            "Second parent must accept feeding");
                    helper.assertTrue(wheat.isEmpty(), "Feeding must consume one food per adult in survival");
                    helper.assertTrue(first.isInLove() && second.isInLove(), "Feeding must enable vanilla breeding");
                    helper.assertTrue(first.canMate(second), "Fed adults must be compatible with vanilla mating");
                    helper.assertValueEqual(CapybaraPhase.EAT_START, first.getPhase(), "Feeding must begin its intro clip");
                    // Records when EAT_START began on the first parent, so the first wait below
                    // can measure that clip's length.
                    phaseStart[0] = first.getPhaseStartTick();

                    // Calling spawnChildFromBreeding directly produces the child at once instead
                    // of waiting for the AI to pair. Because both parents were set to age 0,
                    // filtering isBaby picks out only the new child.
                    first.spawnChildFromBreeding(helper.getLevel(), second);
                    List<Capybara> babies = helper.getEntities(type).stream()
                            .filter(AgeableMob::isBaby).toList();
                    helper.assertValueEqual(1, babies.size(),
                            "Vanilla breeding must spawn exactly one capybara baby");
                    Capybara baby = babies.getFirst();
                    helper.assertTrue(baby.getAge() < 0, "Offspring must have vanilla baby age");
                    helper.assertTrue(baby.getBbHeight() < first.getBbHeight(),
                            "Baby must use the smaller physical size");
                    helper.assertTrue(baby.getAppearance() == 0
                                    || baby.getAppearance() == 1,
                            "Baby must retain a valid future adult appearance");
                    // A positive age on each parent is the cooldown that breeding assigns, and
                    // breeding also clears love, as checked next.
                    helper.assertTrue(first.getAge() > 0 && second.getAge() > 0,
                            "Both parents must receive vanilla breeding cooldowns");
                    helper.assertFalse(first.isInLove() || second.isInLove(), "Breeding must clear both love states");

                    // Freeze the baby and move it aside so it does not disturb the parents' clips.
                    baby.setNoAi(true);
                    helper.moveTo(baby, new BlockPos(6, 1, 3));
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, first, CapybaraPhase.EAT_START,
                        CapybaraPhase.EAT, phaseStart))
                .thenWaitUntil(() -> assertFinishedClip(helper, first, CapybaraPhase.EAT, CapybaraPhase.EAT_END, phaseStart))
                .thenWaitUntil(() -> assertFinishedClip(helper, first, CapybaraPhase.EAT_END, CapybaraPhase.IDLE, phaseStart))
                .thenSucceed();
    }

    /**
     * A sneaking, empty-handed survival player drives every interaction. One capybara checks
     * acceptance on its first tick, and another walks the full rest chain once it has really
     * landed.
     */
    private static void stagedRest(GameTestHelper helper) {
        Capybara capybara = helper.spawn(FriendlyAnimals.CAPYBARA.get(), 4, 1, 4);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        long[] phaseStart = {0L};

        // setOnGround(true) forces ground contact before the entity has physically landed, so the
        // interaction is accepted right after spawn.
        Capybara settling = helper.spawn(FriendlyAnimals.CAPYBARA.get(), 2, 1, 2);
        settling.setOnGround(true);
        settling.mobInteract(player, InteractionHand.MAIN_HAND);
        helper.assertValueEqual(CapybaraPhase.SIT_DOWN, settling.getPhase(),
                "Immediate initial-ground contact must accept the rest interaction");
        // Runs outside the sequence, 3 ticks after SIT_DOWN's duration, to confirm that real
        // landing did not undo the accepted clip. With a 20-tick SIT_DOWN, the check fires at tick
        // 23.
        helper.runAfterDelay(CapybaraPhase.SIT_DOWN.durationTicks() + 3,
                () -> helper.assertValueEqual(CapybaraPhase.SITTING, settling.getPhase(),
                        "Initial ground-contact settling must not cancel an accepted rest clip"));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(capybara.onGround(),
                        "Capybara must settle on the floor before resting"))
                .thenExecute(() -> {
                    // Each sneak interaction advances the chain one step: SIT_DOWN to SITTING,
                    // then SIT_TO_LIE to LYING, then FALL_ASLEEP to SLEEP, then WAKE_TO_STAND to
                    // IDLE.
                    capybara.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(CapybaraPhase.SIT_DOWN, capybara.getPhase(),
                            "Sneak interaction must start the sit-down clip");
                    phaseStart[0] = capybara.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, capybara, CapybaraPhase.SIT_DOWN,
                        CapybaraPhase.SITTING, phaseStart))
                .thenExecute(() -> {
                    helper.assertTrue(capybara.getNavigation().isDone(), "Resting must stop navigation");
                    capybara.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(CapybaraPhase.SIT_TO_LIE, capybara.getPhase(),
                            "Sitting must transition to lying through its own clip");
                    phaseStart[0] = capybara.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, capybara, CapybaraPhase.SIT_TO_LIE,
                        CapybaraPhase.LYING, phaseStart))
                .thenExecute(() -> {
                    capybara.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(CapybaraPhase.FALL_ASLEEP, capybara.getPhase(),
                            "Lying must transition into the falling-asleep clip");
                    phaseStart[0] = capybara.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, capybara, CapybaraPhase.FALL_ASLEEP,
                        CapybaraPhase.SLEEP, phaseStart))
                .thenExecute(() -> {
                    capybara.mobInteract(player, InteractionHand.MAIN_HAND);
                    helper.assertValueEqual(CapybaraPhase.WAKE_TO_STAND, capybara.getPhase(),
                            "Sleeping must use the wake-to-stand clip");
                    phaseStart[0] = capybara.getPhaseStartTick();
                })
                .thenWaitUntil(() -> assertFinishedClip(helper, capybara, CapybaraPhase.WAKE_TO_STAND,
                        CapybaraPhase.IDLE, phaseStart))
                .thenSucceed();
    }

    /**
     * Because it is called from thenWaitUntil, a failed assert just makes the framework retry on
     * the next tick until the test's tick budget runs out. phaseStart is only advanced once every
     * assert before it has passed.
     */
    private static void assertFinishedClip(
            GameTestHelper helper,
            Capybara capybara,
            CapybaraPhase previous,
            CapybaraPhase expected,
            long[] phaseStart
    ) {
        helper.assertValueEqual(expected, capybara.getPhase(), "Next animation phase after " + previous);
        helper.assertValueEqual(previous, capybara.getPreviousPhase(),
                "Previous phase must be synchronized");
        // The new phase's start tick minus the recorded start is how long the previous clip
        // played. It must equal that clip's duration or exceed it by one tick: with a 20-tick clip
        // started at 100, the next phase must start at 120 or 121.
        long elapsed = capybara.getPhaseStartTick() - phaseStart[0];
        helper.assertTrue(elapsed >= previous.durationTicks()
                        && elapsed <= previous.durationTicks() + 1,
                previous + " must play for its configured duration before " + expected + ": " + elapsed);
        helper.assertTrue(Float.isFinite(capybara.getPreviousElapsedSeconds()),
                "Blend snapshot must have a finite animation time");
        // The new phase's start becomes the baseline for the next clip in the chain.
        phaseStart[0] = capybara.getPhaseStartTick();
    }
}
