/*
 * Drives the startle flight of a duck in a test level. A player attack on a lone adult must pass
 * through every flight phase and end in a landing several blocks away from the player. A duckling
 * close by, a roof two blocks up, or fire damage must each stop the flight and leave the duck
 * fleeing on foot. Results come from three places: the flight controller's view (attempt and
 * launch counts, last reason), the per-tick flight state phase, and the family coordinator's panic
 * view. Each case ticks 60 times before the hit.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Duck startle flight (DuckFlightController, DuckFlightPlan, DuckFlightSafety, DuckFlightPolicy). */
class DuckFlightTest {
    @Test
    void aStartledDuckTakesOffFlapsAndLandsAwayFromThePlayer() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal duck = duck(level, 0.5, 0.5, false);
        // The player stands four blocks to the -x side of the duck, so fleeing from it means
        // gaining x.
        ServerPlayer player = TestGame.player(level, -3.5, 64, 0.5);
        TestGame.tick(level, 60);

        assertTrue(duck.hurtServer(level, level.damageSources().source(DamageTypes.PLAYER_ATTACK, player), 1.0F));
        Set<DuckFlightPhase> phases = EnumSet.noneOf(DuckFlightPhase.class);
        double highest = duck.getY();
        // Phases are collected for DuckFlightPolicy.MAX_TICKS ticks and must cover the whole enum,
        // including the phase after landing, so the full flight has to finish within that bound.
        for (int i = 0; i < DuckFlightPolicy.MAX_TICKS; i++) {
            TestGame.tick(level, 1);
            phases.add(duck.getDuckFlightState().phase());
            highest = Math.max(highest, duck.getY());
        }
        assertEquals(EnumSet.allOf(DuckFlightPhase.class), phases, "takeoff, flap, land, then none");
        DuckFlightController.View flight = duck.duckFlight().view();
        assertEquals(1, flight.launches());
        assertEquals("landed", flight.reason());
        // The duck must end at exactly y 64.0, the top of the floor it started on.
        assertTrue(duck.onGround() && duck.getY() == 64.0);
        // The duck started at x 0.5, so x > 4.0 means it moved more than 3.5 blocks in +x,
        // directly away from the player.
        assertTrue(duck.getX() > 4.0, "it flew about four blocks away from the player: " + duck.getX());
        // The peak must rise at least half a block above the floor at 64.0 and stay within
        // DuckFlightPolicy.CEILING of it.
        assertTrue(highest > 64.5 && highest <= 64.0 + DuckFlightPolicy.CEILING, "peak " + highest);
    }

    @Test
    void noFlightWithYoungNearbyUnderALowCeilingOrFromFire() {
        // A duckling beside the adult vetoes the launch before any attempt.
        ServerLevel level = TestGame.level();
        FriendlyAnimal parent = duck(level, 0.5, 0.5, false);
        // The duckling is two blocks from the adult and is never referenced again; its presence is
        // the whole veto.
        duck(level, 2.5, 0.5, true);
        TestGame.tick(level, 60);
        hitByPlayer(level, parent);
        // Zero attempts means the veto acts before any attempt is counted, unlike the roof case
        // below.
        assertEquals(0, parent.duckFlight().view().attempts());
        assertGrounded(parent);

        // A roof two blocks up fails the preflight plan: one attempt, no launch.
        level = TestGame.level();
        // The duck's feet are at y 64, so this stone layer at y 66 leaves two blocks of headroom
        // over a 17 by 17 area.
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -8, 66, -8, 8, 66, 8);
        FriendlyAnimal roofed = duck(level, 0.5, 0.5, false);
        TestGame.tick(level, 60);
        hitByPlayer(level, roofed);
        assertEquals(1, roofed.duckFlight().view().attempts());
        assertEquals("preflight", roofed.duckFlight().view().reason());
        assertGrounded(roofed);

        // Fire damage makes the danger ineligible for a startle flight.
        level = TestGame.level();
        FriendlyAnimal burnt = duck(level, 0.5, 0.5, false);
        TestGame.tick(level, 60);
        // IN_FIRE damage has no attacker. After 20 more ticks no attempt may have been made.
        assertTrue(burnt.hurtServer(level, level.damageSources().source(DamageTypes.IN_FIRE), 1.0F));
        TestGame.tick(level, 20);
        assertEquals(0, burnt.duckFlight().view().attempts());
        assertGrounded(burnt);
    }

    private static void hitByPlayer(ServerLevel level, FriendlyAnimal duck) {
        // Every hit in the veto cases comes from a player four blocks to the -x side, the same
        // layout as the successful flight.
        ServerPlayer player = TestGame.player(level, duck.getX() - 4, 64, duck.getZ());
        assertTrue(duck.hurtServer(level, level.damageSources().source(DamageTypes.PLAYER_ATTACK, player), 1.0F));
        // The 20 ticks give the duck time to react before the callers read the flight view.
        TestGame.tick(level, 20);
    }

    private static void assertGrounded(FriendlyAnimal duck) {
        assertEquals(0, duck.duckFlight().view().launches());
        assertFalse(duck.getDuckFlightState().present());
        // Besides having no launch and no flight state, a grounded duck must have its panic escape
        // owned by the family coordinator.
        assertTrue(duck.duckFamily().panicView().escapeOwned(), "it escapes on foot instead");
    }

    private static FriendlyAnimal duck(ServerLevel level, double x, double z, boolean baby) {
        FriendlyAnimal duck = TestGame.spawn(level, FriendlyAnimals.DUCK.get(), x, 64, z);
        duck.setBaby(baby);
        // Same seeding rule as the other duck tests: the seed comes from the spawn spot, so each
        // run repeats.
        duck.getRandom().setSeed(Double.hashCode(x * 31 + z));
        return duck;
    }
}
