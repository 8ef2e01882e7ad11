/*
 * Checks, in a live test level, that an adult duck takes in a baby duck that has no caregiver,
 * that the baby trails it while the adult holds still, that the link survives a save to tag data
 * and a load into a new level, and that the baby passes to another adult when its caregiver dies.
 * Each test spawns ducks with seeded randoms, advances the level with TestGame, and reads the link
 * from both sides: the duckling's caregiver UUID and the adult's list of dependents. The reload
 * helper builds a fresh duck from the saved tags alone, so any link seen after loading comes from
 * what was written.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** Duck family (DuckFamilyCoordinator, DuckFamilyGoals, DuckFamilyState, DuckFamilyPathing). */
class DuckFamilyTest {
    @Test
    void anOrphanIsAdoptedFollowsWhileTheAdultWaitsAndTheFamilySurvivesSaveAndLoad() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal adult = duck(level, 0.5, 0.5, false);
        // The two ducks start four blocks apart on x, so the later check that they are within 1.5
        // blocks needs the duckling to have walked.
        FriendlyAnimal duckling = duck(level, 4.5, 0.5, true);

        TestGame.tick(level, 5);
        assertEquals(adult.getUUID(), duckling.duckFamily().view().caregiverUuid(), "the orphan is adopted");
        // Comparing with a one-element list checks the link from the adult's side as well: exactly
        // this duckling and nothing else.
        assertEquals(List.of(duckling.getUUID()), dependents(adult));

        boolean followed = false;
        boolean waited = false;
        // Both flags are sampled on every tick because either may hold only briefly. Whenever the
        // adult reports waiting, its navigation must be done.
        for (int i = 0; i < 80; i++) {
            TestGame.tick(level, 1);
            followed |= duckling.duckFamily().view().following();
            if (adult.duckFamily().view().waiting()) {
                waited = true;
                assertTrue(adult.getNavigation().isDone(), "a waiting adult does not walk on");
            }
        }
        assertTrue(followed && waited);
        assertTrue(duckling.distanceTo(adult) < 1.5, "the duckling caught up: " + duckling.distanceTo(adult));

        // Save both, load them into a fresh level with the duckling set apart again.
        ServerLevel loaded = TestGame.level();
        // The copies are loaded but not yet in the new level, so the duckling can be moved before
        // either is added.
        FriendlyAnimal adultCopy = reload(adult, loaded);
        FriendlyAnimal ducklingCopy = reload(duckling, loaded);
        // The duckling is placed at x -4.5, away from where it was saved, so the follow has to
        // happen again after loading.
        ducklingCopy.snapTo(-4.5, 64, 0.5, 0.0F, 0.0F);
        loaded.addFreshEntity(adultCopy);
        loaded.addFreshEntity(ducklingCopy);
        assertTrue(ducklingCopy.isBaby());
        // This is checked before any tick in the new level, so the caregiver UUID must come from
        // the saved data. The dependents check below shows the duckling copy kept the UUID it was
        // saved with.
        assertEquals(adult.getUUID(), ducklingCopy.duckFamily().view().caregiverUuid(), "the link is read back");
        assertEquals(List.of(duckling.getUUID()), dependents(adultCopy));

        // After 80 ticks the link must still point to the original adult's UUID, and the duckling
        // must be within 2 blocks.
        TestGame.tick(loaded, 80);
        assertEquals(adult.getUUID(), ducklingCopy.duckFamily().view().caregiverUuid());
        assertTrue(ducklingCopy.distanceTo(adultCopy) < 2.0, "the loaded duckling follows its caregiver again");
    }

    @Test
    void aKilledCaregiverReleasesItsDucklingToAnotherAdult() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal nearAdult = duck(level, 0.5, 0.5, false);
        // The far adult is about 8 blocks from the duckling and the near one 1 block, so adoption
        // must pick by distance.
        FriendlyAnimal farAdult = duck(level, 0.5, 8.5, false);
        FriendlyAnimal duckling = duck(level, 1.5, 0.5, true);
        TestGame.tick(level, 5);
        assertEquals(nearAdult.getUUID(), duckling.duckFamily().view().caregiverUuid(), "the nearest adult adopts");

        nearAdult.kill(level);
        TestGame.tick(level, 1);
        // A single tick after the kill the caregiver is already cleared, before any new search has
        // had time to run.
        assertNull(duckling.duckFamily().view().caregiverUuid(), "a dead caregiver is released at once");
        // These 40 ticks leave room for the surviving adult to adopt the duckling.
        TestGame.tick(level, 40);
        assertEquals(farAdult.getUUID(), duckling.duckFamily().view().caregiverUuid());
        assertEquals(List.of(duckling.getUUID()), dependents(farAdult));
    }

    /** A duck on the floor; its random is seeded so that its strolls and looks repeat run to run. */
    private static FriendlyAnimal duck(ServerLevel level, double x, double z, boolean baby) {
        FriendlyAnimal duck = TestGame.spawn(level, FriendlyAnimals.DUCK.get(), x, 64, z);
        duck.setBaby(baby);
        // The seed comes from the spawn spot: (0.5, 0.5) gives 0.5 * 31 + 0.5 = 16.0 and (4.5,
        // 0.5) gives 140.0, so the adult and duckling of the first test draw different sequences.
        duck.getRandom().setSeed(Double.hashCode(x * 31 + z));
        return duck;
    }

    private static List<UUID> dependents(FriendlyAnimal adult) {
        // The dependent views are mapped to UUIDs in the order the view returns them, so a list
        // equality checks both the members and their count.
        return adult.duckFamily().view().dependents().stream().map(DuckFamilyState.DependentView::uuid).toList();
    }

    private static FriendlyAnimal reload(FriendlyAnimal duck, ServerLevel into) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, duck.level().registryAccess());
        duck.saveWithoutId(output);
        CompoundTag saved = output.buildResult();
        // The copy is created with the LOAD reason and never added to a level here; the caller
        // adds it.
        FriendlyAnimal copy = FriendlyAnimals.DUCK.get().create(into, EntitySpawnReason.LOAD);
        // The random is seeded before loading, so anything drawn while loading repeats from run to
        // run.
        copy.getRandom().setSeed(7);
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, into.registryAccess(), saved));
        return copy;
    }
}
