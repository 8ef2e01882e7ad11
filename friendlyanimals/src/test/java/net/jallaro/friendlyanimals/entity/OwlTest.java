/*
 * Checks owl behaviour on treetops, a level floored with oak leaves at y 63, where any spot an
 * animal stands on is a perch. The night test sets the time, records each change of owlPose and
 * tracks the highest y reached. It then requires the takeoff, flight and landing poses, a climb
 * above the perch, and a landing on leaves at least two blocks away at full health. The day tests
 * wait for rest followed by sleep, wake the owl with a hit, and check that a log under it keeps it
 * in place. The last test compares its fall with a raccoon's.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Owls fly from perch to perch at night (OwlActivityController, checked by OwlFlightSafety),
 * rest and then sleep on a tree by day, wake when hurt, and take no fall damage.
 */
class OwlTest {
    @Test
    void atNightTakesOffFromAPerchAndLandsOnAnother() {
        ServerLevel level = treetops();
        // 18000 is midnight on Minecraft's day clock.
        level.setDayTime(18000);
        FriendlyAnimal owl = TestGame.spawn(level, FriendlyAnimals.OWL.get(), 0.5, 64, 0.5);
        // Two ticks pass before the starting position is taken as the perch.
        TestGame.tick(level, 2);
        Vec3 perch = owl.position();

        List<String> poses = new ArrayList<>();
        double highest = perch.y;
        // Ending on onGround alone would stop at once, since the owl starts perched, so a takeoff
        // must have been seen first; 1200 ticks is the limit.
        for (int i = 0; i < 1200 && !(poses.contains("takeoff") && owl.onGround()); i++) {
            level.tick();
            // A pose is added only when it differs from the last entry, so each stretch of ticks
            // spent in one pose adds a single entry.
            if (poses.isEmpty() || !poses.getLast().equals(owl.owlPose())) poses.add(owl.owlPose());
            highest = Math.max(highest, owl.getY());
        }
        assertTrue(poses.containsAll(List.of("takeoff", "flight", "landing")), poses.toString());
        // Rising more than half a block above the perch rules out the owl having merely hopped or
        // slid across.
        assertTrue(owl.onGround() && highest > perch.y + 0.5, "flew up and came down: highest " + highest);
        assertTrue(owl.position().distanceTo(perch) >= 2.0, "on another perch: " + owl.position());
        assertTrue(level.getBlockState(owl.blockPosition().below()).is(Blocks.OAK_LEAVES));
        assertEquals(owl.getMaxHealth(), owl.getHealth());
    }

    @Test
    void byDayRestsThenSleepsOnATreeAndWakesWhenHurt() {
        ServerLevel level = treetops();
        FriendlyAnimal owl = TestGame.spawn(level, FriendlyAnimals.OWL.get(), 0.5, 64, 0.5);
        List<String> poses = new ArrayList<>();
        // The loop stops on the first tick in sleep, so sleep is the last entry; it gives up after
        // 100 ticks.
        for (int i = 0; i < 100 && !owl.owlPose().equals("sleep"); i++) {
            level.tick();
            if (poses.isEmpty() || !poses.getLast().equals(owl.owlPose())) poses.add(owl.owlPose());
        }
        // Only the last two entries are checked, so whatever poses came before resting do not
        // matter; with fewer than two entries subList throws, which also fails the test.
        assertEquals(List.of("rest", "sleep"), poses.subList(poses.size() - 2, poses.size()), poses.toString());

        // A true result means the hit landed, and the pose changes during the call itself, with no
        // tick in between.
        assertTrue(owl.hurtServer(level, level.damageSources().generic(), 1.0F));
        assertEquals("wake", owl.owlPose(), "woken by the hit");
        TestGame.tick(level, 40);
        // Forty ticks later, the owl must be in neither resting pose rather than having dozed off
        // again.
        assertTrue(!owl.owlPose().equals("sleep") && !owl.owlPose().equals("rest"), owl.owlPose());
    }

    @Test
    void byDayStaysToSleepOnALogRatherThanFlyToTheLeaves() {
        ServerLevel level = treetops();
        // A 3 by 3 layer of logs, from -1 to 1 on x and z at y 63, replaces the leaves under and
        // around the spawn point.
        TestGame.fill(level, Blocks.OAK_LOG.defaultBlockState(), -1, 63, -1, 1, 63, 1);
        FriendlyAnimal owl = TestGame.spawn(level, FriendlyAnimals.OWL.get(), 0.5, 64, 0.5);
        SealTest.tickUntil(level, 100, () -> owl.owlPose().equals("sleep"));
        assertEquals("sleep", owl.owlPose());
        // Exact equality means it never left the spawn point at 0.5, 64, 0.5.
        assertEquals(new Vec3(0.5, 64, 0.5), owl.position(), "the log is a tree perch: it stayed on it");
    }

    @Test
    void takesNoFallDamageWhereOtherAnimalsDo() {
        ServerLevel level = TestGame.level();
        // Both animals start at y 74, ten blocks above where the other tests stand animals, and 6
        // blocks apart on x.
        FriendlyAnimal owl = TestGame.spawn(level, FriendlyAnimals.OWL.get(), 0.5, 74, 0.5);
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 6.5, 74, 0.5);
        // Waits up to 100 ticks for both animals to land.
        SealTest.tickUntil(level, 100, () -> owl.onGround() && raccoon.onGround());
        assertTrue(owl.onGround() && raccoon.onGround());
        assertEquals(owl.getMaxHealth(), owl.getHealth(), "the owl lands unhurt");
        assertTrue(raccoon.getHealth() < raccoon.getMaxHealth(), "the same fall hurts a raccoon");
    }

    /** A noon level whose floor is leaves, so every spot is a tree perch. */
    private static ServerLevel treetops() {
        ServerLevel level = TestGame.level();
        // The 49 by 49 square runs from -24 to 24 at y 63; spawns at y 64 stand on top of it.
        TestGame.fill(level, Blocks.OAK_LEAVES.defaultBlockState(), -24, 63, -24, 24, 63, 24);
        return level;
    }
}
