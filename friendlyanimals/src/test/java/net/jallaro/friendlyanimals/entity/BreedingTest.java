/*
 * Tests breeding in the shared TestGame level. A player holding apples feeds two adults, which
 * puts them in love, and awaitBaby then ticks the level one tick at a time until a baby appears in
 * a 48 × 10 × 48 box around the origin, failing after a limit. Deer sex comes from the Appearance
 * value loaded from a saved tag, and only a pair of opposite sexes produces a baby. The
 * population-cap test lowers the configured cap to 2 only while it waits and restores it
 * afterwards; the last test checks that a baby raccoon follows the farther raccoon rather than a
 * nearer deer.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Breeding food, deer sexes, offspring, the population cap at birth, babies following. */
class BreedingTest {
    @Test
    void twoAdultsFedBreedingFoodMakeABaby() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal mother = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        FriendlyAnimal father = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 1.5, 64.0, 0.5);
        ServerPlayer player = playerWithApples(level);
        TestGame.tick(level, 2);

        feed(player, mother);
        feed(player, father);
        assertTrue(mother.isInLove() && father.isInLove());
        // Each parent eats one apple, so four apples become two.
        assertEquals(2, player.getMainHandItem().getCount());

        // At most 400 ticks pass before the test fails, and awaitBaby also fails if more than one
        // baby appears.
        FriendlyAnimal baby = awaitBaby(level, 400);
        assertEquals(AnimalSpecies.RACCOON, baby.getSpecies());
        assertFalse(mother.isInLove() || father.isInLove());
        // Both parents now wait about 6000 ticks before breeding again.
        assertTrue(mother.getAge() >= 5999 && father.getAge() >= 5999);
    }

    @Test
    void deerOfOneSexDoNotBreedButAnOppositePairDoes() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal doe = deer(level, 0.5, 0);
        FriendlyAnimal otherDoe = deer(level, 1.5, 0);
        ServerPlayer player = playerWithApples(level);
        TestGame.tick(level, 2);

        feed(player, doe);
        feed(player, otherDoe);
        // After 250 ticks two does have made no baby and are both still in love.
        TestGame.tick(level, 250);
        assertTrue(babies(level).isEmpty());
        assertTrue(doe.isInLove() && otherDoe.isInLove());

        // The stag stands at x = 2.5, a block from the nearer doe, and gets two ticks before it is
        // fed.
        FriendlyAnimal stag = deer(level, 2.5, 1);
        TestGame.tick(level, 2);
        feed(player, stag);
        assertEquals(AnimalSpecies.DEER, awaitBaby(level, 300).getSpecies());
        // The stag took part in the birth, since it now has the same breeding wait as the raccoon
        // parents.
        assertTrue(stag.getAge() >= 5999);
    }

    @Test
    void aBirthAtThePopulationCapIsRefusedAndExplained() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal mother = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        FriendlyAnimal father = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 1.5, 64.0, 0.5);
        ServerPlayer player = playerWithApples(level);
        TestGame.tick(level, 2);
        feed(player, mother);
        feed(player, father);

        // The two parents already fill a cap of two.
        var cap = FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals;
        // The configured cap is saved so the finally block can restore it even if ticking throws.
        int before = cap.get();
        try {
            cap.set(2);
            // With the cap at 2, the two parents already count as two animals, so a baby would
            // take the count to three.
            TestGame.tick(level, 300);
        } finally {
            cap.set(before);
        }
        assertTrue(babies(level).isEmpty());
        assertFalse(mother.isInLove() || father.isInLove());
        // A refused birth leaves the mother at age 0, with no breeding wait, unlike the 5999 or
        // more after a real birth.
        assertEquals(0, mother.getAge());
        // The last message the player received must be the population_full translation.
        var message = (TranslatableContents) player.clientMessages().getLast().getContents();
        assertEquals("message.friendlyanimals.population_full", message.getKey());
    }

    @Test
    void aBabyFollowsTheNearestAdultOfItsOwnSpecies() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal baby = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        baby.setBaby(true);
        // A raccoon six blocks east and a nearer deer four blocks west, both standing still.
        FriendlyAnimal adult = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 6.5, 64.0, 0.5);
        FriendlyAnimal deer = TestGame.spawn(level, FriendlyAnimals.DEER.get(), -3.5, 64.0, 0.5);
        adult.setNoAi(true);
        deer.setNoAi(true);

        TestGame.tick(level, 80);
        // The baby starts 6 blocks from the adult raccoon and must get within 3 blocks of it in 80
        // ticks.
        assertTrue(baby.distanceTo(adult) <= 3.0F, "baby still " + baby.distanceTo(adult) + " blocks away");
        // The deer starts 4 blocks from the baby, so being farther than 4 shows the baby did not
        // go toward it.
        assertTrue(baby.distanceTo(deer) > 4.0F);
    }

    private static ServerPlayer playerWithApples(ServerLevel level) {
        ServerPlayer player = TestGame.player(level, 1.0, 64.0, 4.5);
        // Four apples cover the most feeding any single test here does, three in the deer test.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 4));
        return player;
    }

    private static void feed(ServerPlayer player, FriendlyAnimal animal) {
        player.interactOn(animal, InteractionHand.MAIN_HAND, animal.position());
    }

    /** A deer of the given sex (appearance), as it would be loaded from a save. */
    private static FriendlyAnimal deer(ServerLevel level, double x, int sex) {
        // The deer is created with the LOAD reason and given only a position and Appearance, so
        // its sex is read from the tag in load.
        FriendlyAnimal deer = FriendlyAnimals.DEER.get().create(level, EntitySpawnReason.LOAD);
        CompoundTag saved = new CompoundTag();
        saved.putDouble("PosX", x);
        saved.putDouble("PosY", 64.0);
        saved.putDouble("PosZ", 0.5);
        saved.putInt("Appearance", sex);
        deer.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        // addFreshEntity returns true only when the deer was added to the level.
        assertTrue(level.addFreshEntity(deer));
        assertEquals(sex, deer.getAppearance());
        return deer;
    }

    private static List<FriendlyAnimal> babies(ServerLevel level) {
        // Only babies inside x and z from -24 to 24 and y from 60 to 70 are counted.
        return level.getEntitiesOfClass(FriendlyAnimal.class, new AABB(-24, 60, -24, 24, 70, 24), FriendlyAnimal::isBaby);
    }

    private static FriendlyAnimal awaitBaby(ServerLevel level, int maxTicks) {
        // The level is ticked before each check, so a baby born on the last allowed tick is still
        // found.
        for (int i = 0; i < maxTicks; i++) {
            level.tick();
            List<FriendlyAnimal> babies = babies(level);
            if (!babies.isEmpty()) {
                // A second baby, from another pair or left over in the shared level, fails here.
                assertEquals(1, babies.size());
                return babies.getFirst();
            }
        }
        // fail always throws; its generic return type lets it be used as this method's return
        // value.
        return fail("no baby within " + maxTicks + " ticks");
    }
}
