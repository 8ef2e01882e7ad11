/*
 * Checks that a hurt deer alarms the deer near it. The test sits a neighbouring deer down, hurts
 * another deer with a player's attack, and checks that the neighbour is back to IDLE at once.
 * Within 40 ticks the neighbour must run an alarm goal while a deer 14 blocks away never does, and
 * the neighbour must end more than 3 blocks farther from the attacker. An alarm goal is recognised
 * as any running goal whose class is nested in AnimalTraits.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import org.junit.jupiter.api.Test;

/** When a deer is hurt, the deer near it get up and flee from where the attacker stands. */
class DeerAlarmTest {
    @Test
    void aHurtDeersNeighboursGetUpAndFleeFromTheAttacker() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal hurt = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 0.5);
        // The neighbour stands 3 blocks east of the hurt deer, 5 blocks from the attacker.
        FriendlyAnimal neighbour = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 3.5, 64, 0.5);
        // More than 8 blocks from the hurt deer: outside the alarm.
        FriendlyAnimal far = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 14.5);
        // The attacker stands 2 blocks west of the hurt deer, on the side away from the neighbour.
        ServerPlayer attacker = TestGame.player(level, -1.5, 64, 0.5);
        TestGame.tick(level, 2);

        // The neighbour sits down when the player sneak-clicks it with an empty hand.
        attacker.setShiftKeyDown(true);
        attacker.interactOn(neighbour, InteractionHand.MAIN_HAND, neighbour.position());
        attacker.setShiftKeyDown(false);
        // A phase that blocks movement shows that the sneak-click sat the neighbour down.
        assertTrue(neighbour.getPhase().blocksMovement(), neighbour.getPhase().toString());

        double before = neighbour.distanceTo(attacker);
        // The mob-attack damage source names the player as the attacker.
        assertTrue(hurt.hurtServer(level, level.damageSources().mobAttack(attacker), 1.0F));
        assertEquals(AnimalPhase.IDLE, neighbour.getPhase(), "the alarm gets the resting neighbour up");

        boolean neighbourAlarmed = false;
        boolean farAlarmed = false;
        // Alarm state is ORed across all 40 ticks, so a goal that runs only briefly still counts.
        for (int i = 0; i < 40; i++) {
            level.tick();
            neighbourAlarmed |= alarmRunning(neighbour);
            farAlarmed |= alarmRunning(far);
        }
        assertTrue(neighbourAlarmed, "the neighbour's alarm goal ran");
        assertFalse(farAlarmed, "a deer out of range is not alarmed");
        assertTrue(neighbour.distanceTo(attacker) > before + 3.0,
                "fled from the attacker: " + before + " -> " + neighbour.distanceTo(attacker));
    }

    private static boolean alarmRunning(FriendlyAnimal deer) {
        // getEnclosingClass matches any goal declared inside AnimalTraits, so any running trait
        // goal counts as the alarm.
        return deer.goalSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
                .anyMatch(goal -> goal.getGoal().getClass().getEnclosingClass() == AnimalTraits.class);
    }
}
