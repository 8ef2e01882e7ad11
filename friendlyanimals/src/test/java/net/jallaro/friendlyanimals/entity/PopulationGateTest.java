/*
 * Checks the gates that decide whether a friendly animal may join a level. Config values are
 * changed inside try blocks and the saved values are written back in finally, so later tests see
 * them unchanged. fresh builds an unadded mob with the spawner reason at a chosen x on the row z
 * 0.5, y 64. finalized runs vanilla's finalizeMobSpawn on such a mob so its cancel flag can be
 * read. save and load round-trip a mob through tag data to produce animals that come from a save.
 * The first test covers the nearby cap, disabled species and loaded saves; the second covers
 * finalize cancellation and switching the cap off.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** The join and finalize gates (SpeciesSpawnRules, CapybaraSpawnRules, LocalAnimalPopulation). */
class PopulationGateTest {
    @Test
    void disabledSpeciesAndFullAreasAreRefusedButSavedAnimalsStillLoad() {
        ServerLevel level = TestGame.level();
        // Both are spawned in throwaway levels and only their tags are kept, so they add nothing
        // to the count in level.
        CompoundTag savedRaccoon = save(TestGame.spawn(TestGame.level(), FriendlyAnimals.RACCOON.get(), 2.5, 64, 0.5));
        CompoundTag savedCapybara = save(TestGame.spawn(TestGame.level(), FriendlyAnimals.CAPYBARA.get(), 3.5, 64, 0.5));
        // Read now and written back in finally.
        int maximum = FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.get();
        boolean raccoons = FriendlyAnimalsConfig.RACCOON.enabled.get();
        try {
            // With a cap of 2, the raccoon and capybara spawned next fill the area around x 1.
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(2);
            TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, 0.5);
            TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 1.5, 64, 0.5);
            // Two friendly animals within 32 blocks: no third of any species; 40 blocks away is free.
            assertFalse(level.addFreshEntity(fresh(level, FriendlyAnimals.RACCOON.get(), 2.5)));
            // addFreshEntity returns false when the join is refused, leaving the entity out of the
            // level.
            assertFalse(level.addFreshEntity(fresh(level, FriendlyAnimals.CAPYBARA.get(), 2.5)));
            // At x 40.5 the animals at 0.5 and 1.5 are 40 and 39 blocks away, beyond the 32-block
            // radius.
            assertTrue(level.addFreshEntity(fresh(level, FriendlyAnimals.RACCOON.get(), 40.5)));
            // The squirrel is disabled by default; a disabled species is refused anywhere.
            assertFalse(level.addFreshEntity(fresh(level, FriendlyAnimals.SQUIRREL.get(), 100.5)));

            // Animals saved before still load into the full area, raccoons even while disabled.
            FriendlyAnimalsConfig.RACCOON.enabled.set(false);
            // With raccoons switched off, a fresh one is refused even at x 100.5, far from the
            // others.
            assertFalse(level.addFreshEntity(fresh(level, FriendlyAnimals.RACCOON.get(), 100.5)));
            // Created with the LOAD reason and filled from the tags kept earlier.
            Mob raccoon = load(level, FriendlyAnimals.RACCOON.get(), savedRaccoon);
            Mob capybara = load(level, FriendlyAnimals.CAPYBARA.get(), savedCapybara);
            // They are added as chunk entities rather than fresh ones; finding the same objects by
            // UUID shows that neither the cap of 2 nor the raccoon switch turned them away.
            level.addLegacyChunkEntities(Stream.of(raccoon, capybara));
            assertSame(raccoon, level.getEntity(raccoon.getUUID()));
            assertSame(capybara, level.getEntity(capybara.getUUID()));
            // The loaded raccoon reports that it has joined a world before.
            assertTrue(((FriendlyAnimal) raccoon).hasPreviouslyJoinedWorld());
        } finally {
            // Restored even when an assertion fails, because these static config values outlive
            // this test.
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(maximum);
            FriendlyAnimalsConfig.RACCOON.enabled.set(raccoons);
        }
    }

    @Test
    void finalizeCancelsOnlyNewAnimalsAndTheCapCanBeSwitchedOff() {
        ServerLevel level = TestGame.level();
        int maximum = FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.get();
        boolean capOn = FriendlyAnimalsConfig.POPULATION.enabled.get();
        boolean capybaras = FriendlyAnimalsConfig.CAPYBARA.enabled.get();
        try {
            // With a cap of 1, the raccoon at x 0.5 fills the area by itself.
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(1);
            FriendlyAnimal present = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, 0.5);
            // FinalizeSpawnEvent as a spawner or natural spawn posts it: new animals in the full area are
            // cancelled, the one that already joined is not.
            assertTrue(finalized(level, fresh(level, FriendlyAnimals.DEER.get(), 1.5)).isSpawnCancelled());
            // A capybara one block from the raccoon is cancelled just like the deer.
            assertTrue(finalized(level, fresh(level, FriendlyAnimals.CAPYBARA.get(), 1.5)).isSpawnCancelled());
            // The raccoon already in the level passes finalize even though it is the animal
            // filling the area.
            assertFalse(finalized(level, present).isSpawnCancelled());
            // A deer at 40.5 is outside the full area and passes, while the squirrel at the same
            // spot is cancelled because its species is disabled.
            assertFalse(finalized(level, fresh(level, FriendlyAnimals.DEER.get(), 40.5)).isSpawnCancelled());
            assertTrue(finalized(level, fresh(level, FriendlyAnimals.SQUIRREL.get(), 40.5)).isSpawnCancelled());
            // With capybaras switched off, one outside the area is cancelled at finalize and
            // refused by addFreshEntity too.
            FriendlyAnimalsConfig.CAPYBARA.enabled.set(false);
            assertTrue(finalized(level, fresh(level, FriendlyAnimals.CAPYBARA.get(), 40.5)).isSpawnCancelled());
            assertFalse(level.addFreshEntity(fresh(level, FriendlyAnimals.CAPYBARA.get(), 40.5)));

            // With the cap off only the species switch counts.
            FriendlyAnimalsConfig.POPULATION.enabled.set(false);
            // With the cap off, a deer right next to the raccoon is accepted even though the cap
            // is still 1.
            assertTrue(level.addFreshEntity(fresh(level, FriendlyAnimals.DEER.get(), 1.5)));
            // The capybara is still refused, since its species switch is still off.
            assertFalse(level.addFreshEntity(fresh(level, FriendlyAnimals.CAPYBARA.get(), 1.5)));
        } finally {
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(maximum);
            FriendlyAnimalsConfig.POPULATION.enabled.set(capOn);
            FriendlyAnimalsConfig.CAPYBARA.enabled.set(capybaras);
        }
    }

    private static <T extends Mob> T fresh(ServerLevel level, EntityType<T> type, double x) {
        // The SPAWNER reason marks the mob as a new spawn rather than a load; it is created but
        // not added.
        T animal = type.create(level, EntitySpawnReason.SPAWNER);
        // The same y and z as the spawned animals, so x alone sets the distance to the raccoon at
        // 0.5.
        animal.snapTo(x, 64, 0.5, 0.0F, 0.0F);
        return animal;
    }

    private static Mob finalized(ServerLevel level, Mob mob) {
        // Runs the finalize step a spawner would, with no group data; the mob is returned so the
        // test can read isSpawnCancelled.
        EntityType.finalizeMobSpawn(mob, level, EntitySpawnReason.SPAWNER, null);
        return mob;
    }

    private static CompoundTag save(Mob animal) {
        // DISCARDING drops any problems reported while writing; the animal's own level supplies
        // the registries, since it lives in a separate level.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, animal.level().registryAccess());
        // saveWithoutId leaves out the entity type id, which is why load is handed the type
        // separately.
        animal.saveWithoutId(output);
        return output.buildResult();
    }

    private static Mob load(ServerLevel level, EntityType<? extends Mob> type, CompoundTag saved) {
        Mob animal = type.create(level, EntitySpawnReason.LOAD);
        // The tags are read with the target level's registries into the newly created mob.
        animal.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        return animal;
    }
}
