/*
 * Follows one raccoon offering from start to finish with the offering chance forced to 1.0, then
 * restores it in finally. reloadWithCooldownRunOut round-trips the raccoon through its saved tags
 * with OfferingCooldown set to 0, skipping the wait a new raccoon starts with. The main loop
 * records each change of offering phase and whether food is held while carrying. It stops once
 * TOSS has been seen and the phase is back to NONE. The test then checks the dropped item, the
 * raccoon's cooldown and the player's stored next-offering time, and shows that a second ready
 * raccoon is turned away by the player's cooldown.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * A raccoon whose cooldown has run out finds a food, carries it to a player, presents it
 * and tosses it; then its own cooldown and the player's cooldown both hold.
 */
class RaccoonOfferingTest {
    @Test
    void offersOneFoodThroughEveryPhaseThenBothCooldownsHold() {
        double chance = RaccoonFoodConfig.CHANCE.get();
        // A chance of 1.0 takes randomness out of whether the ready raccoon offers.
        RaccoonFoodConfig.CHANCE.set(1.0);
        try {
            ServerLevel level = TestGame.level();
            FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, 0.5);
            ServerPlayer player = TestGame.player(level, 5.5, 64, 0.5);
            // This is checked before the reload: a freshly spawned raccoon starts with a cooldown
            // above zero.
            assertTrue(raccoon.getOfferingCooldownTicks() > 0, "a new raccoon waits first");
            reloadWithCooldownRunOut(level, raccoon);

            List<RaccoonOfferingPhase> phases = new ArrayList<>();
            boolean carriedFood = false;
            // The loop runs at most 400 ticks, or ends once TOSS has been recorded and the phase
            // has returned to NONE.
            for (int i = 0; i < 400 && !(phases.contains(RaccoonOfferingPhase.TOSS)
                    && raccoon.getOfferingPhase() == RaccoonOfferingPhase.NONE); i++) {
                level.tick();
                RaccoonOfferingPhase phase = raccoon.getOfferingPhase();
                // NONE is never recorded and repeats are collapsed, so phases ends up as the order
                // of distinct phases.
                if (phase != RaccoonOfferingPhase.NONE && (phases.isEmpty() || phases.getLast() != phase)) phases.add(phase);
                // The |= keeps carriedFood true once any CARRY tick has shown a non-empty offering
                // item.
                if (phase == RaccoonOfferingPhase.CARRY) carriedFood |= !raccoon.getOfferingItem().isEmpty();
            }
            assertEquals(List.of(RaccoonOfferingPhase.FIND, RaccoonOfferingPhase.CARRY,
                    RaccoonOfferingPhase.PRESENT, RaccoonOfferingPhase.TOSS), phases);
            assertEquals(RaccoonOfferingPhase.NONE, raccoon.getOfferingPhase());
            assertTrue(carriedFood, "the food is shown while carried");

            // Every item entity in the box counts, so exactly one entry means a single drop.
            List<ItemStack> gifts = level.getEntities((Entity) null, new AABB(-24, 60, -24, 24, 80, 24),
                    entity -> entity instanceof ItemEntity).stream().map(entity -> ((ItemEntity) entity).getItem()).toList();
            assertEquals(1, gifts.size(), "one food is delivered");
            ItemStack gift = gifts.get(0);
            // The gift must be a single item, and one of apple, carrot or sweet berries.
            assertTrue(gift.getCount() == 1 && (gift.is(Items.APPLE) || gift.is(Items.CARROT) || gift.is(Items.SWEET_BERRIES)),
                    gift.toString());

            // Raccoon cooldown: the configured 600 s minus the offering just made.
            assertTrue(raccoon.getOfferingCooldownTicks() > RaccoonFoodConfig.cooldownTicks() - 300,
                    "raccoon cooldown " + raccoon.getOfferingCooldownTicks());
            // The player's next allowed offering time lives in its persistent data under this key;
            // a missing key reads as 0 and fails the check below.
            long playerNext = player.getPersistentData().getLongOr("FriendlyAnimalsNextRaccoonOffering", 0L);
            // The 20-tick margin covers the ticks between setting the time and reading it here.
            assertTrue(playerNext > level.getGameTime() + RaccoonFoodConfig.playerCooldownTicks() - 20,
                    "player cooldown until " + playerNext + " at " + level.getGameTime());

            // A second raccoon that is ready tries, but the player is still on cooldown; the first waits.
            FriendlyAnimal other = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 3.5, 64, 2.5);
            // The second raccoon, 3 blocks along x and 2 along z from the first, is made ready the
            // same way.
            reloadWithCooldownRunOut(level, other);
            // For 60 ticks neither raccoon leaves NONE: the first is on its own cooldown and the
            // second is held back by the player's.
            for (int i = 0; i < 60; i++) {
                level.tick();
                assertEquals(RaccoonOfferingPhase.NONE, other.getOfferingPhase());
                assertEquals(RaccoonOfferingPhase.NONE, raccoon.getOfferingPhase());
            }
            // After the refusal, its cooldown is above zero but at most 600 ticks, which is the 30
            // s named in the message at 20 ticks a second.
            assertTrue(other.getOfferingCooldownTicks() > 0 && other.getOfferingCooldownTicks() <= 600,
                    "the second raccoon's refused attempt waits 30 s: " + other.getOfferingCooldownTicks());
        } finally {
            // Restored because the config value is static and outlives this test.
            RaccoonFoodConfig.CHANCE.set(chance);
        }
    }

    /** Saves the raccoon and loads it back as a save whose offering cooldown had run out. */
    private static void reloadWithCooldownRunOut(ServerLevel level, FriendlyAnimal raccoon) {
        // Written with the level's registries so the data can be read back with the same
        // registries.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        raccoon.saveWithoutId(output);
        CompoundTag saved = output.buildResult();
        // Only the cooldown tag changes; everything else loads back as saved onto the same raccoon
        // object.
        saved.putInt("OfferingCooldown", 0);
        raccoon.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        // Confirms the tag name matched and the cooldown really reads zero.
        assertEquals(0, raccoon.getOfferingCooldownTicks());
    }
}
