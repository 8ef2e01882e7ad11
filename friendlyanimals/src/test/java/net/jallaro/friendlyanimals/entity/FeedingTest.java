/*
 * Checks feeding of raccoons through the player's own interaction call. Diet food heals, is used
 * up, starts a cooldown and plays an eat animation. During the cooldown, at full health, or while
 * breeding is on cooldown, the food is kept and the player gets a translated message naming the
 * reason. The tests read health, stack count, cooldown ticks and animation phase after fixed tick
 * counts, and the last message the player received. A sneak-click with an empty hand sits the
 * animal down, and feeding it then makes it stand up first.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Diet food heals once per cooldown, plays the eat animation and explains a refusal. */
class FeedingTest {
    @Test
    void dietFoodHealsThenTheCooldownRefusesWithItsMessage() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 2.5, 64.0, 0.5);
        ItemStack cod = new ItemStack(Items.COD, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, cod);
        TestGame.tick(level, 2);
        // Health is set below the maximum so that the feed can heal and is not refused as
        // unneeded.
        raccoon.setHealth(6.0F);

        // Cod is raccoon food: one heart healed, one cod used, a 100-tick cooldown, happy particles.
        assertEquals(InteractionResult.SUCCESS, feed(player, raccoon));
        // One heart is two health points: 6.0 becomes 8.0.
        assertEquals(8.0F, raccoon.getHealth());
        assertEquals(2, cod.getCount());
        assertEquals(100, raccoon.getFoodCooldownTicks());
        assertTrue(level.sentParticles().stream().anyMatch(sent -> sent.particle() == ParticleTypes.HAPPY_VILLAGER));

        // The eat animation: start, eat, end, then standing again.
        assertEquals(AnimalPhase.EAT_START, raccoon.getPhase());
        // The animation timing: EAT_START lasts 15 ticks, EAT 40 and EAT_END 15. That is 70 ticks
        // in all, leaving 100 - 70 = 30 ticks of cooldown.
        TestGame.tick(level, 15);
        assertEquals(AnimalPhase.EAT, raccoon.getPhase());
        TestGame.tick(level, 40);
        assertEquals(AnimalPhase.EAT_END, raccoon.getPhase());
        TestGame.tick(level, 15);
        assertEquals(AnimalPhase.IDLE, raccoon.getPhase());

        // 30 ticks of cooldown are left: refused, nothing used, and told why.
        assertEquals(InteractionResult.CONSUME, feed(player, raccoon));
        assertEquals(8.0F, raccoon.getHealth());
        assertEquals(2, cod.getCount());
        assertEquals("message.friendlyanimals.food_cooldown", lastMessage(player));

        // These 30 ticks use up the rest of the cooldown, so the next feed heals 8.0 to 10.0 and
        // takes a second cod.
        TestGame.tick(level, 30);
        assertEquals(InteractionResult.SUCCESS, feed(player, raccoon));
        assertEquals(10.0F, raccoon.getHealth());
        assertEquals(1, cod.getCount());
    }

    @Test
    void aRestingAnimalStandsBeforeEatingAndAnUnhurtOneSaysWhyItIsNotFed() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal resting = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        FriendlyAnimal unhurt = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 6.5);
        // The three raccoons stand six blocks apart on z so that each click reaches only its own
        // target.
        FriendlyAnimal parent = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, -6.5);
        ServerPlayer player = TestGame.player(level, 3.5, 64.0, 0.5);
        TestGame.tick(level, 2);

        // Sneak-click sits it down; fed while sitting it first gets up, then eats instead of idling.
        player.setShiftKeyDown(true);
        // The hand is still empty at this point, so the sneak-click sits the raccoon down instead
        // of feeding it. The 30 ticks let it reach SITTING.
        feed(player, resting);
        TestGame.tick(level, 30);
        assertEquals(AnimalPhase.SITTING, resting.getPhase());
        player.setShiftKeyDown(false);
        ItemStack cod = new ItemStack(Items.COD, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, cod);
        resting.setHealth(6.0F);
        assertEquals(InteractionResult.SUCCESS, feed(player, resting));
        // A fed sitting raccoon first passes through SIT_TO_STAND and reaches EAT_START 30 ticks
        // later.
        assertEquals(AnimalPhase.SIT_TO_STAND, resting.getPhase());
        TestGame.tick(level, 30);
        assertEquals(AnimalPhase.EAT_START, resting.getPhase());

        // At full health the food is kept: no food needed, or, for a parent that just bred, the
        // breeding cooldown.
        assertEquals(InteractionResult.CONSUME, feed(player, unhurt));
        assertEquals("message.friendlyanimals.no_food_needed", lastMessage(player));
        // A positive age is the breeding cooldown of an adult, so this parent is refused for that
        // reason and not as unhurt.
        parent.setAge(6000);
        assertEquals(InteractionResult.CONSUME, feed(player, parent));
        assertEquals("message.friendlyanimals.breeding_cooldown", lastMessage(player));
        // The resting raccoon's meal took one of three cod; the two refusals took none.
        assertEquals(2, cod.getCount());
    }

    private static InteractionResult feed(ServerPlayer player, FriendlyAnimal animal) {
        // The animal's own position is passed as the point of interaction.
        return player.interactOn(animal, InteractionHand.MAIN_HAND, animal.position());
    }

    private static String lastMessage(ServerPlayer player) {
        Component message = player.clientMessages().getLast();
        // The cast assumes the last message is a translatable one, so only its key is compared.
        return ((TranslatableContents) message.getContents()).getKey();
    }
}
