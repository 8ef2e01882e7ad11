/*
 * Checks the goals and pose rules the friendly animals share by reading their goal selectors.
 * running reports whether a goal of a given class is registered and running. playerHit builds a
 * player-attack damage source, so the hit counts as coming from that player. One test hurts a
 * raccoon and expects a running PanicGoal and a walk away. Another holds hay, which only the deer
 * should follow. The third sits animals down with sneak-clicks, then moves the player into two of
 * them and hits the third to make them stand.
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Panic when hurt, tempted by diet food, a player's hit or push makes a resting animal stand. */
class PanicAndTemptTest {
    @Test
    void aHurtAnimalPanicsAwayFromItsAttacker() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        // The player starts 2 blocks east of the raccoon.
        ServerPlayer player = TestGame.player(level, 2.5, 64.0, 0.5);
        TestGame.tick(level, 2);

        // The damage names the player as its source, giving the raccoon an attacker to run from.
        assertTrue(raccoon.hurtServer(level, playerHit(level, player), 1.0F));
        // Two ticks let the goal selector pick up the panic.
        TestGame.tick(level, 2);
        assertTrue(running(raccoon, PanicGoal.class));
        TestGame.tick(level, 20);
        // Twenty ticks on, the raccoon is still walking and more than 4 blocks from the player,
        // twice the starting 2.
        assertEquals(AnimalPhase.WALK, raccoon.getPhase());
        assertTrue(raccoon.distanceTo(player) > 4.0F, "only " + raccoon.distanceTo(player) + " blocks away");
    }

    @Test
    void dietFoodTemptsOnlyTheAnimalsThatEatIt() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal deer = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64.0, 0.5);
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 6.5);
        // The player stands 7 blocks from the deer and about 9.2 from the raccoon (6 on z and 7 on
        // x), so both could see the hay.
        ServerPlayer player = TestGame.player(level, 7.5, 64.0, 0.5);
        // Hay is deer food, not raccoon food.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HAY_BLOCK));

        TestGame.tick(level, 2);
        // Two ticks after the hay is in hand, the deer's TemptGoal runs and the raccoon's does
        // not.
        assertTrue(running(deer, TemptGoal.class));
        assertFalse(running(raccoon, TemptGoal.class));
        TestGame.tick(level, 80);
        // The deer has 80 ticks to close from 7 blocks to under 3.
        assertTrue(deer.distanceTo(player) < 3.0F, "deer still " + deer.distanceTo(player) + " blocks away");
        assertFalse(running(raccoon, TemptGoal.class));
    }

    @Test
    void aPlayersPushOrHitMakesARestingAnimalStand() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal pushed = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        Capybara pushedCapybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 6.5, 64.0, 0.5);
        FriendlyAnimal hit = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), -6.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 0.5, 64.0, 8.5);
        TestGame.tick(level, 2);
        player.setShiftKeyDown(true);
        // Each animal gets a single sneak-click with an empty hand.
        for (Mob animal : new Mob[] {pushed, pushedCapybara, hit}) {
            player.interactOn(animal, InteractionHand.MAIN_HAND, animal.position());
        }
        player.setShiftKeyDown(false);
        // Thirty ticks let each sit-down transition finish into its sitting pose.
        TestGame.tick(level, 30);
        assertEquals(AnimalPhase.SITTING, pushed.getPhase());
        assertEquals(CapybaraPhase.SITTING, pushedCapybara.getPhase());

        // The player walks into them: each gets up through its own rise.
        player.snapTo(pushed.position());
        // A single tick with the player standing inside the raccoon starts SIT_TO_STAND.
        TestGame.tick(level, 1);
        assertEquals(AnimalPhase.SIT_TO_STAND, pushed.getPhase());
        // The capybara tracks its pose in CapybaraPhase rather than AnimalPhase, so it is moved
        // into and checked on its own.
        player.snapTo(pushedCapybara.position());
        TestGame.tick(level, 1);
        assertEquals(CapybaraPhase.SIT_TO_STAND, pushedCapybara.getPhase());

        // A hit drops the pose at once.
        assertEquals(AnimalPhase.SITTING, hit.getPhase());
        assertTrue(hit.hurtServer(level, playerHit(level, player), 1.0F));
        // This is read straight after hurtServer with no tick between, so the hit skips
        // SIT_TO_STAND and lands directly in IDLE.
        assertEquals(AnimalPhase.IDLE, hit.getPhase());
    }

    private static DamageSource playerHit(ServerLevel level, ServerPlayer player) {
        // The source is PLAYER_ATTACK, with the player as the causing entity.
        return level.damageSources().source(DamageTypes.PLAYER_ATTACK, player);
    }

    /**
     * Gives true only when a goal of this class is registered on the mob and its wrapper reports
     * it running; a registered but idle goal gives false.
     */
    private static boolean running(Mob mob, Class<? extends Goal> type) {
        return mob.goalSelector.getAvailableGoals().stream()
                .anyMatch(wrapped -> type.isInstance(wrapped.getGoal()) && wrapped.isRunning());
    }
}
