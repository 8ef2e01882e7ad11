package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A seal goes to rest beside a resting seal and wakes when a player comes near; in water it
 * floats at the surface (SealSurfaceMotion) and climbs out onto a bank.
 */
class SealTest {
    @Test
    void restsBesideARestingSealAndWakesWhenAPlayerComesNear() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal companion = TestGame.spawn(level, FriendlyAnimals.SEAL.get(), 5.5, 64, 0.5);
        // A sneaking player does not disturb seals; a sneak-click with an empty hand puts one to sleep.
        ServerPlayer player = TestGame.player(level, 5.5, 64, 3.5);
        player.setShiftKeyDown(true);
        TestGame.tick(level, 2);
        player.interactOn(companion, InteractionHand.MAIN_HAND, companion.position());
        assertEquals(AnimalPhase.FALL_ASLEEP, companion.getPhase());
        player.snapTo(-15.5, 64, -15.5, 0.0F, 0.0F);
        tickUntil(level, 100, () -> companion.getPhase() == AnimalPhase.SLEEP);
        assertEquals(AnimalPhase.SLEEP, companion.getPhase());

        FriendlyAnimal seal = TestGame.spawn(level, FriendlyAnimals.SEAL.get(), 0.5, 64, 0.5);
        Vec3 start = seal.position();
        tickUntil(level, 200, () -> seal.getPhase() == AnimalPhase.FALL_ASLEEP);
        assertEquals(AnimalPhase.FALL_ASLEEP, seal.getPhase(), "joins the resting companion");
        assertTrue(seal.position().distanceTo(start) > 1.0, "walked over to it");
        double gap = seal.distanceTo(companion);
        assertTrue(gap >= 1.7 && gap <= 3.4, "lies down beside it, not on it: " + gap);

        tickUntil(level, 100, () -> seal.getPhase() == AnimalPhase.SLEEP);
        assertEquals(AnimalPhase.SLEEP, seal.getPhase());
        // An upright player walks up to within 2 blocks.
        player.setShiftKeyDown(false);
        player.snapTo(seal.getX(), seal.getY(), seal.getZ() - 2.0, 0.0F, 0.0F);
        tickUntil(level, 10, () -> seal.getPhase() != AnimalPhase.SLEEP);
        assertEquals(AnimalPhase.WAKE_TO_STAND, seal.getPhase(), "wakes when the player comes near");
    }

    @Test
    void floatsAtTheSurfaceAndClimbsOutOntoTheBank() {
        ServerLevel level = TestGame.level();
        // A pool four blocks deep from x/z -4 to 4; the grass around it is the bank (top at y 64).
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -4, 59, -4, 4, 59, 4);
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), -4, 60, -4, 4, 63, 4);
        FriendlyAnimal seal = TestGame.spawn(level, FriendlyAnimals.SEAL.get(), 0.5, 61, 0.5);
        // Only the moves asked of its navigation below steer it.
        seal.goalSelector.removeAllGoals(goal -> true);

        TestGame.tick(level, 120);
        double surface = 63 + level.getFluidState(new BlockPos(0, 63, 0)).getHeight(level, new BlockPos(0, 63, 0));
        assertTrue(seal.isInWater(), "still in the pool");
        assertTrue(seal.getY() < surface && seal.getEyeY() > surface,
                "floats with its head above the surface: y " + seal.getY() + ", eyes " + seal.getEyeY() + ", surface " + surface);
        assertEquals(seal.getMaxAirSupply(), seal.getAirSupply(), "breathes at the surface");

        assertTrue(seal.getNavigation().moveTo(6.5, 64, 0.5, 1.2));
        tickUntil(level, 300, () -> seal.onGround() && !seal.isInWater());
        assertTrue(seal.onGround() && !seal.isInWater(), "climbed out: " + seal.position());
        assertTrue(seal.getX() > 4.5 && seal.getY() == 64.0, "stands on the bank: " + seal.position());
    }

    static void tickUntil(ServerLevel level, int maxTicks, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) level.tick();
    }
}
