package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Semi-aquatic animals dropped into deep water rise, float at the surface and stroll on it. */
class WaterMotionTest {
    /** A still source pool four blocks deep; its top block is y 63, so the surface lies at 63 + 8/9. */
    private static final double SURFACE = 63.0 + 8.0 / 9.0;

    @Test
    void otterAndDuckFloatAtTheSurfaceAndStrollOnIt() {
        ServerLevel level = TestGame.level();
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), -8, 60, -8, 8, 63, 8);
        FriendlyAnimal otter = TestGame.spawn(level, FriendlyAnimals.OTTER.get(), -2.5, 61.0, 0.5);
        FriendlyAnimal duck = TestGame.spawn(level, FriendlyAnimals.DUCK.get(), 2.5, 61.0, 0.5);
        List<FriendlyAnimal> swimmers = List.of(otter, duck);
        for (FriendlyAnimal animal : swimmers) animal.getRandom().setSeed(16L);

        // Buoyancy lifts both from two blocks down to their floating depth.
        TestGame.tick(level, 100);
        Vec3[] afloatAt = new Vec3[swimmers.size()];
        for (int i = 0; i < swimmers.size(); i++) {
            FriendlyAnimal animal = swimmers.get(i);
            assertTrue(animal.isInWater() && !animal.isUnderWater(), animal.toString());
            afloatAt[i] = animal.position();
        }

        // Then they keep to the surface band (feet below it, eyes above it) while strolling.
        for (int tick = 0; tick < 300; tick++) {
            TestGame.tick(level, 1);
            for (FriendlyAnimal animal : swimmers) {
                double immersion = SURFACE - animal.getY();
                assertTrue(immersion > 0.1 && immersion < 0.4, "immersion " + immersion + " of " + animal);
                assertFalse(animal.isUnderWater(), animal.toString());
            }
        }
        for (int i = 0; i < swimmers.size(); i++) {
            FriendlyAnimal animal = swimmers.get(i);
            double strolled = animal.position().subtract(afloatAt[i]).horizontalDistance();
            assertTrue(strolled > 1.0, animal + " strolled only " + strolled);
        }
    }

    @Test
    void anOtterHeadingForADryBankLeavesTheWater() {
        ServerLevel level = TestGame.level();
        // A stone-lined pool from x/z -4 to 4; the grass around it is the bank (top at y 64).
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -5, 59, -5, 5, 62, 5);
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), -4, 60, -4, 4, 63, 4);
        FriendlyAnimal otter = TestGame.spawn(level, FriendlyAnimals.OTTER.get(), 2.5, SURFACE - 0.22, 0.5);
        // It keeps only its float goal; the move asked of its navigation below steers it.
        otter.goalSelector.removeAllGoals(goal -> !(goal instanceof FloatGoal));
        TestGame.tick(level, 20);

        assertTrue(otter.getNavigation().moveTo(6.5, 64, 0.5, 1.0));
        SealTest.tickUntil(level, 300, () -> otter.onGround() && !otter.isInWater());
        assertTrue(otter.getX() > 4.5 && otter.getY() == 64.0 && !otter.isInWater(),
                "climbed onto the bank: " + otter.position());
    }
}
