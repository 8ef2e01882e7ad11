/*
 * Registers and runs game tests for animal behaviour: a skunk's scent reprisal and its range, a
 * deer's alarm to a nearby fawn, and guards on a habitat goal. register builds a case list and
 * queues each test function in the test-function registry. When the game-test event fires, it
 * pairs each registered function with test data by list index. Each test spawns animals through
 * animal, injures one through damage, and checks effects, poses, positions or goal state across
 * timed sequence steps.
 */
package net.jallaro.friendlyanimals.entity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.effect.FriendlyAnimalEffects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AnimalTraitsGameTests {
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    /**
     * One test: its registry name, the function the framework runs, and its timeout in ticks.
     */
    record Case(String name, Consumer<GameTestHelper> test, int ticks) {
    }

    public static void register(IEventBus bus) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so without it nothing is registered and no tests exist.
        if (!Boolean.getBoolean("friendlyanimals.traits13Tests"))
            return;
        // The deer case is listed six times under different names so the same scenario runs as six
        // separate tests; every name must be unique in the registry.
        List<Case> cases = List.of(
                new Case("traits13_skunk_defense", AnimalTraitsGameTests::skunkDefense, 70),
                new Case("traits13_skunk_range", AnimalTraitsGameTests::skunkRange, 30),
                new Case("traits13_deer_alarm", AnimalTraitsGameTests::deerAlarm, 160),
                new Case("traits13_deer_alarm_sample2", AnimalTraitsGameTests::deerAlarm, 160),
                new Case("traits13_deer_alarm_sample3", AnimalTraitsGameTests::deerAlarm, 160),
                new Case("traits13_deer_alarm_sample4", AnimalTraitsGameTests::deerAlarm, 160),
                new Case("traits13_deer_alarm_sample5", AnimalTraitsGameTests::deerAlarm, 160),
                new Case("traits13_deer_alarm_sample6", AnimalTraitsGameTests::deerAlarm, 160),
                new Case("traits13_habitat_safety", AnimalTraitsGameTests::habitatSafety, 30)
        );

        DeferredRegister<Consumer<GameTestHelper>> functions =
                DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
        // entries keeps the order of cases, and the listener below relies on that order to match
        // each holder to its case by index.
        List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> entries = cases.stream()
                .map(c -> functions.register(c.name(), () -> c.test())).toList();
        // The register must be on the bus before registries fill, or the test functions never
        // exist.
        functions.register(bus);

        bus.addListener((RegisterGameTestsEvent event) -> {
            // Both environments are AllOf with no members, so they add no setup. A case uses the
            // night one only if its name contains "night", and none of the current names do.
            var env = event.registerEnvironment(id("traits13_environment"), new TestEnvironmentDefinition.AllOf());
            var night = event.registerEnvironment(id("traits13_night_environment"), new TestEnvironmentDefinition.AllOf());
            for (int i = 0; i < cases.size(); i++) {
                var f = entries.get(i);
                // Test data gets the environment, the shared open-pen structure, the case's tick
                // limit as timeout, zero setup ticks, and required set to true.
                event.registerTest(f.getId(), new FunctionGameTestInstance(f.getKey(), new TestData(
                        cases.get(i).name().contains("night") ? night : env,
                        id("traits13_open_pen"),
                        cases.get(i).ticks(),
                        0,
                        true)));
            }
        });
    }

    /**
     * Spawns at (x+24, 1, 28) relative to the test structure; age -24000 makes a baby and 0 an
     * adult.
     */
    static FriendlyAnimal animal(GameTestHelper h, AnimalSpecies species, boolean baby, int x) {
        FriendlyAnimal a = h.spawn(species.entityType(), x + 24, 1, 28);
        a.setAge(baby ? -24_000 : 0);
        return a;
    }

    static void damage(GameTestHelper h, FriendlyAnimal target, FriendlyAnimal attacker) {
        // A mob-attack source credits attacker, so code reacting to who hit the target sees it;
        // 1.0 damage lowers health without killing.
        target.hurtServer(h.getLevel(), target.damageSources().mobAttack(attacker), 1.0F);
    }

    static void skunkDefense(GameTestHelper h) {
        FriendlyAnimal a = animal(h, AnimalSpecies.SKUNK, false, 4);
        FriendlyAnimal attacker = animal(h, AnimalSpecies.RACCOON, false, 6);
        // NoAI keeps the attacker where it spawned, two blocks from the skunk (x 6 versus 4), so
        // the test controls the distance.
        attacker.setNoAi(true);
        h.startSequence().thenExecuteAfter(5, () -> {
            damage(h, a, attacker);
            h.assertTrue(attacker.hasEffect(MobEffects.WEAKNESS), "A real close hit triggers scent deterrence");
            h.assertTrue(a.getHealth() < a.getMaxHealth(), "Defense does not prevent injury");
            MobEffectInstance scent = attacker.getEffect(FriendlyAnimalEffects.SKUNK_SCENT);
            // 6000 ticks is five minutes at 20 ticks per second; the icon must show while the
            // particles stay hidden.
            h.assertTrue(scent != null && scent.getDuration() == 6_000 && scent.showIcon() && !scent.isVisible(),
                    "Five-minute quiet scent is separate from Weakness");
        }).thenExecuteAfter(20, () -> {
            // Weakness is cleared so that a second application would show, and the attacker moves
            // one block away so distance can't explain a miss; 20 ticks after the first hit the
            // cooldown must still hold.
            attacker.removeEffect(MobEffects.WEAKNESS);
            attacker.setPos(a.getX() + 1.0D, a.getY(), a.getZ());
            damage(h, a, attacker);
            h.assertFalse(attacker.hasEffect(MobEffects.WEAKNESS), "Cooldown prevents repeat scent");
        }).thenSucceed();
    }

    static void skunkRange(GameTestHelper h) {
        FriendlyAnimal a = animal(h, AnimalSpecies.SKUNK, false, 2);
        FriendlyAnimal attacker = animal(h, AnimalSpecies.RACCOON, false, 8);
        attacker.setNoAi(true);
        h.startSequence().thenExecuteAfter(5, () -> {
            // Places the attacker exactly six blocks away along x, whatever the spawn spacing.
            attacker.setPos(a.getX() + 6.0D, a.getY(), a.getZ());
            damage(h, a, attacker);
            h.assertFalse(attacker.hasEffect(MobEffects.WEAKNESS), "Distant attacker never receives scent");
        }).thenSucceed();
    }

    static void deerAlarm(GameTestHelper h) {
        FriendlyAnimal a = animal(h, AnimalSpecies.DEER, false, 3);
        FriendlyAnimal buddy = animal(h, AnimalSpecies.DEER, true, 6);
        FriendlyAnimal attacker = animal(h, AnimalSpecies.RACCOON, false, 2);
        attacker.setNoAi(true);
        // One-element arrays let the lambdas, which may only capture effectively final variables,
        // record a flag and the start position.
        boolean[] alarmRan = {false};
        h.onEachTick(() -> {
            // Only a running goal whose class is nested in AnimalTraits counts, so plain
            // wandering or following can't pass.
            if (buddy.goalSelector.getAvailableGoals().stream()
                    .anyMatch(w -> w.isRunning() && w.getGoal().getClass().getEnclosingClass() == AnimalTraits.class))
                alarmRan[0] = true;
        });
        Vec3[] origin = {null};
        h.startSequence().thenExecuteAfter(5, () -> {
            // The fawn is made to lie down for 600 ticks first, so the next check proves the
            // adult's injury woke it.
            buddy.personalityPose(AnimalPhase.LYING, 600);
            origin[0] = buddy.position();
            damage(h, a, attacker);
            h.assertFalse(buddy.getPhase().blocksMovement(), "Herd alarm wakes a resting nearby fawn");
        }).thenExecuteAfter(40, () -> {
            h.assertTrue(alarmRan[0], "Actual herd alarm goal ran, not merely ordinary wandering or following");
            h.assertTrue(buddy.position().distanceTo(origin[0]) > 0.5D, "Alarm produces actual escape movement");
        }).thenExecuteAfter(80, () -> h.assertTrue(!buddy.traits().alarmGoal().canUse(), "Herd alarm expires within five seconds"))
                .thenSucceed();
    }

    static HabitatInterestGoal habitat(Object animal, String field) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses, so the field
            // must be declared on the spawned entity's own class; any reflection failure becomes
            // an AssertionError that fails the test.
            Field f = animal.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (HabitatInterestGoal) f.get(animal);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void habitatSafety(GameTestHelper h) {
        for (AnimalSpecies species : List.of(AnimalSpecies.RED_PANDA, AnimalSpecies.BROWN_BEAR, AnimalSpecies.PENGUIN)) {
            FriendlyAnimal a = animal(h, species, false, 4);
            HabitatInterestGoal goal = habitat(a, "habitatInterest");
            h.assertTrue(goal != null, "Actual registered habitat goal exists " + species);
            // Each blocking condition is set alone and undone before the next, so each assertion
            // checks one guard.
            a.setNoAi(true);
            h.assertFalse(goal.canUse(), "NoAI blocks habitat goal " + species);
            a.setNoAi(false);
            a.setAge(-24_000);
            h.assertFalse(goal.canUse(), "Baby follows parents instead of habitat excursion " + species);
            a.setAge(0);
            // Passing null enters love mode with no player credited.
            a.setInLove(null);
            h.assertFalse(goal.canUse(), "Breeding takes priority " + species);
        }
        // Succeeds in this same call, because every check above runs synchronously.
        h.succeed();
    }
}
