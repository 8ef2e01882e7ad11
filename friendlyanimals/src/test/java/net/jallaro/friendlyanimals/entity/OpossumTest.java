/*
 * Drives a test level tick by tick to check the opossum's feign. A sprinting player close by, or a
 * mob that targets it, puts the opossum into the lie-down; a mob that is merely nearby does not.
 * The first test follows one feign from start to recovery, carrying a single tick count across
 * loops to measure its length. It then checks that a cooldown blocks a new feign while the player
 * still sprints beside it. The second test waits with SealTest.tickUntil for the feign to begin
 * once the pig's target is set.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An opossum a player sprints at, or a mob targets, plays dead, holds the pose, recovers and then waits. */
class OpossumTest {
    @Test
    void playsDeadWhenAPlayerSprintsAtItHoldsStillAndRecovers() {
        ServerLevel level = TestGame.level();
        // The opossum at x 0.5 and the player at x 2.0 start 1.5 blocks apart on the same row.
        FriendlyAnimal opossum = TestGame.spawn(level, FriendlyAnimals.OPOSSUM.get(), 0.5, 64, 0.5);
        ServerPlayer player = TestGame.player(level, 2.0, 64, 0.5);
        // The sprint flag is set directly and the player is never moved, so the opossum faces a
        // sprinting player who stays 1.5 blocks away for the whole test.
        player.setSprinting(true);

        int ticks = 0;
        // The 40-tick cap makes a missing reaction fail the assertion below instead of looping
        // forever; ticks ends on the tick the feign began.
        while (!opossum.personality().playingDead() && ticks < 40) {
            level.tick();
            ticks++;
        }
        assertTrue(opossum.personality().playingDead(), "plays dead within the first checks");
        assertEquals(AnimalPhase.LIE_DOWN, opossum.getPhase());
        Vec3 held = opossum.position();

        // This is 60 ticks after the feign started, by which time the lie-down must have given way
        // to LYING.
        TestGame.tick(level, 60);
        assertEquals(AnimalPhase.LYING, opossum.getPhase(), "the lie-down turns into lying");
        assertTrue(opossum.position().distanceTo(held) < 0.05, "holds still while playing dead");

        // Counting resumes from 60, so when the loop stops, feigned is the feign's whole length; a
        // feign that never ends stops at 200 and fails the 180 check.
        int feigned = 60;
        while (opossum.personality().playingDead() && feigned < 200) {
            level.tick();
            feigned++;
        }
        // The feign lasts 180 ticks from the tick it started on.
        assertEquals(180, feigned, "recovers after its own timer while the player stays");
        assertEquals(AnimalPhase.LIE_TO_STAND, opossum.getPhase());

        // The sprinting player is still 1.5 blocks away, but the cooldown keeps it from feigning again.
        TestGame.tick(level, 120);
        assertFalse(opossum.personality().playingDead());
        // blocksMovement being false shows the opossum has left the recovery poses; the phase name
        // serves as the failure message.
        assertFalse(opossum.getPhase().blocksMovement(), opossum.getPhase().toString());
    }

    @Test
    void playsDeadWhenAMobTargetsIt() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal opossum = TestGame.spawn(level, FriendlyAnimals.OPOSSUM.get(), 0.5, 64, 0.5);
        // The pig stands 3 blocks east of the opossum with no target yet.
        Mob hunter = TestGame.spawn(level, EntityTypes.PIG, 3.5, 64, 0.5);
        TestGame.tick(level, 20);
        assertFalse(opossum.personality().playingDead(), "a mob nearby alone does not scare it");

        hunter.setTarget(opossum);
        // Waits at most 20 ticks after the target is set.
        SealTest.tickUntil(level, 20, () -> opossum.personality().playingDead());
        assertTrue(opossum.personality().playingDead(), "plays dead once the mob targets it");
        assertEquals(AnimalPhase.LIE_DOWN, opossum.getPhase());
    }
}
