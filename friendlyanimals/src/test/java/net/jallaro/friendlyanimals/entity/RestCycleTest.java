package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rest cycle (sit, lie, sleep) of the friendly animals and the capybara. */
class RestCycleTest {
    @Test
    void anIdleAnimalSitsOrLiesDownByItselfAndHoldsStill() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        raccoon.getRandom().setSeed(11L);

        tickUntil(level, 8000, () -> raccoon.getPhase().isStableRest());
        AnimalPhase pose = raccoon.getPhase();
        assertTrue(pose == AnimalPhase.SITTING || pose == AnimalPhase.LYING, pose.name());
        // Reached through its own transition, not set directly.
        assertEquals(pose == AnimalPhase.SITTING ? AnimalPhase.SIT_DOWN : AnimalPhase.LIE_DOWN, raccoon.getPreviousPhase());

        // A stable rest lasts at least 160 ticks, and the pose keeps the animal where it is.
        Vec3 at = raccoon.position();
        TestGame.tick(level, 150);
        assertEquals(pose, raccoon.getPhase());
        assertEquals(at, raccoon.position());
    }

    @Test
    void sneakClickWithAnEmptyHandCyclesSitLieSleepAndWake() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        Capybara capybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 8.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 4.5, 64.0, 4.5);
        player.setShiftKeyDown(true);
        TestGame.tick(level, 2);

        // Whether standing or strolling, the first click sits the animal down.
        Supplier<String> raccoonPhase = () -> raccoon.getPhase().animationName();
        Supplier<String> capybaraPhase = () -> capybara.getPhase().animationName();
        for (Entity animal : new Entity[] {raccoon, capybara}) {
            Supplier<String> phase = animal == raccoon ? raccoonPhase : capybaraPhase;
            clickAndSettle(level, player, animal, phase, "sit_down", 30, "sitting");
            clickAndSettle(level, player, animal, phase, "sit_to_lie", 30, "lying");
            clickAndSettle(level, player, animal, phase, "fall_asleep", 40, "sleep");
            clickAndSettle(level, player, animal, phase, "wake_to_stand", 60, "idle");
        }
    }

    @Test
    void speciesRulesChangeTheLengthsAndTheCycle() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal bear = TestGame.spawn(level, FriendlyAnimals.BROWN_BEAR.get(), 0.5, 64.0, 0.5);
        FriendlyAnimal opossum = TestGame.spawn(level, FriendlyAnimals.OPOSSUM.get(), 8.5, 64.0, 0.5);
        FriendlyAnimal owl = TestGame.spawn(level, FriendlyAnimals.OWL.get(), -8.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 0.5, 64.0, 6.5);
        player.setShiftKeyDown(true);
        TestGame.tick(level, 2);

        // The brown bear, sat, laid and put to sleep by three clicks, takes 70 ticks, not 60, to get up.
        for (int click = 0; click < 3; click++) {
            player.interactOn(bear, InteractionHand.MAIN_HAND, bear.position());
            tickUntil(level, 60, () -> bear.getPhase().isStableRest());
        }
        clickAndSettle(level, player, bear, () -> bear.getPhase().animationName(), "wake_to_stand", 70, "idle");

        // The opossum only lies down and gets up, 44 ticks each way.
        Supplier<String> opossumPhase = () -> opossum.getPhase().animationName();
        clickAndSettle(level, player, opossum, opossumPhase, "lie_down", 44, "lying");
        clickAndSettle(level, player, opossum, opossumPhase, "lie_to_stand", 44, "idle");

        // The owl has no rest poses at all.
        assertEquals(InteractionResult.SUCCESS, player.interactOn(owl, InteractionHand.MAIN_HAND, owl.position()));
        TestGame.tick(level, 1);
        assertEquals(AnimalPhase.IDLE, owl.getPhase());
    }

    /** Sneak-clicks the animal, checks the transition holds one tick short of its length and then gives way. */
    private static void clickAndSettle(ServerLevel level, ServerPlayer player, Entity animal, Supplier<String> phase,
                                       String transition, int ticks, String next) {
        assertEquals(InteractionResult.SUCCESS, player.interactOn(animal, InteractionHand.MAIN_HAND, animal.position()));
        assertEquals(transition, phase.get());
        TestGame.tick(level, ticks - 1);
        assertEquals(transition, phase.get());
        TestGame.tick(level, 1);
        assertEquals(next, phase.get());
    }

    private static void tickUntil(ServerLevel level, int maxTicks, BooleanSupplier done) {
        for (int i = 0; i < maxTicks; i++) {
            level.tick();
            if (done.getAsBoolean()) return;
        }
        fail("not reached within " + maxTicks + " ticks");
    }
}
