/*
 * Tests how panic spreads within a duck family and how the panicked ducks escape. Fire damage on
 * an adult must be relayed to its duckling and lead both into a nearby pond, even though the adult
 * faces away from it. A fall must start no panic, and a player hit on a duckling must reach its
 * caregiver and through it the other duckling, but not an unrelated adult. Results are read from
 * each duck's family coordinator: the panic view's counts, origin and received flag, and the panic
 * intent, which stays null when nothing was started.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Duck family panic relay and escape (DuckFamilyGoals.Panic, DuckSurfaceNavigation). */
class DuckPanicTest {
    @Test
    void aBurningDucksFamilyPanicsTogetherAndEscapesIntoWater() {
        ServerLevel level = TestGame.level();
        // The pond's surface lies at y 63 from x 4 to 8, about four blocks east of the adult and
        // six from the duckling.
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), 4, 63, -3, 8, 63, 3);
        FriendlyAnimal adult = duck(level, 0.5, 0.5, false);
        FriendlyAnimal duckling = duck(level, -1.5, 0.5, true);
        // The adult faces away from the pond (-x): only the fire rule puts the water first.
        adult.setYRot(90.0F);
        // Forty ticks let adoption finish before the danger, and the next line checks that it did.
        TestGame.tick(level, 40);
        assertEquals(adult.getUUID(), duckling.duckFamily().view().caregiverUuid());

        // The adult gets 100 fire ticks and an ON_FIRE hit. Two ticks later it must have
        // dispatched exactly once, to its one dependent.
        adult.setRemainingFireTicks(100);
        assertTrue(adult.hurtServer(level, level.damageSources().source(DamageTypes.ON_FIRE), 1.0F));
        TestGame.tick(level, 2);
        DuckFamilyCoordinator.PanicView adultPanic = adult.duckFamily().panicView();
        DuckFamilyCoordinator.PanicView ducklingPanic = duckling.duckFamily().panicView();
        assertEquals(1, adultPanic.dispatchCount());
        assertEquals(1, adultPanic.recipientCount(), "the adult relays its danger to its young");
        assertTrue(ducklingPanic.received() && adult.getUUID().equals(ducklingPanic.origin()));
        assertTrue(adultPanic.escapeOwned() && ducklingPanic.escapeOwned(), "both run an escape");
        // The adult started at x 0.5, so any gain in x means it turned east toward the pond.
        assertTrue(adult.getX() > 0.5, "the adult turned toward the water");

        TestGame.tick(level, 70);
        assertTrue(adult.isInWater() && duckling.isInWater(), "the family reached the pond together");
        // Only 72 ticks have passed since the 100 fire ticks were set, so the fire being out comes
        // from reaching the water.
        assertFalse(adult.isOnFire());
    }

    @Test
    void dangerTravelsOnlyThroughFamilyLinksAndOnlyFromPanicDamage() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal adult = duck(level, 0.5, 0.5, false);
        FriendlyAnimal first = duck(level, 1.5, 1.5, true);
        FriendlyAnimal second = duck(level, 1.5, -0.5, true);
        // The stranger is an adult about 28 blocks away, outside the family, and serves as the
        // control for the relay.
        FriendlyAnimal stranger = duck(level, 20.5, 20.5, false);
        ServerPlayer player = TestGame.player(level, -3.5, 64, 0.5);
        TestGame.tick(level, 40);

        // A fall is not a panic cause: nobody panics.
        assertTrue(first.hurtServer(level, level.damageSources().fall(), 0.5F));
        TestGame.tick(level, 2);
        // Both sides of the family link are checked, so the fall neither panics the victim nor is
        // passed on.
        assertNull(adult.duckFamily().panicIntent());
        assertNull(first.duckFamily().panicIntent());

        // A duckling that is hit reports to its caregiver, which rebroadcasts to the whole brood.
        TestGame.tick(level, 20);
        assertTrue(first.hurtServer(level, level.damageSources().source(DamageTypes.PLAYER_ATTACK, player), 0.5F));
        TestGame.tick(level, 3);
        // The adult and the second duckling both keep the hurt duckling as origin, not the adult
        // that relayed the danger.
        assertEquals(first.getUUID(), adult.duckFamily().panicView().origin());
        assertTrue(adult.duckFamily().panicView().received());
        assertEquals(first.getUUID(), second.duckFamily().panicView().origin());
        assertTrue(second.duckFamily().panicView().received());
        assertNull(stranger.duckFamily().panicIntent(), "a duck outside the family is not told");
    }

    private static FriendlyAnimal duck(ServerLevel level, double x, double z, boolean baby) {
        FriendlyAnimal duck = TestGame.spawn(level, FriendlyAnimals.DUCK.get(), x, 64, z);
        duck.setBaby(baby);
        // Seeded from the spawn spot, as in the other duck tests, so each run repeats.
        duck.getRandom().setSeed(Double.hashCode(x * 31 + z));
        return duck;
    }
}
