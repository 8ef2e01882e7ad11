package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * HabitatInterestGoal: a red panda seeks shade by day, penguins huddle in the cold, and a
 * bear watches fish from the bank.
 */
class HabitatInterestTest {
    @Test
    void redPandaLiesDownInTheShadeByDay() {
        ServerLevel level = TestGame.level();
        // A stone roof two blocks above the ground everywhere near the panda except its own column.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                if (x != 0 || z != 0) level.setBlock(new BlockPos(x, 66, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        FriendlyAnimal panda = TestGame.spawn(level, FriendlyAnimals.RED_PANDA.get(), 0.5, 64, 0.5);
        assertTrue(level.canSeeSky(panda.blockPosition()));

        SealTest.tickUntil(level, 300, () -> habitatActive(panda));
        assertTrue(habitatActive(panda), "looks for shade");
        SealTest.tickUntil(level, 300, () -> panda.getPhase() == AnimalPhase.FALL_ASLEEP);
        assertEquals(AnimalPhase.FALL_ASLEEP, panda.getPhase(), "rests on arrival");
        assertFalse(level.canSeeSky(panda.blockPosition()), "in the shade: " + panda.position());
    }

    @Test
    void aStalledApproachIsReissuedToTheSpotItself() {
        ServerLevel level = TestGame.level();
        // The only shade is a stone roof over x 5 to 8.
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), 5, 66, -8, 8, 66, 8);
        FriendlyAnimal panda = TestGame.spawn(level, FriendlyAnimals.RED_PANDA.get(), 0.5, 64, 0.5);
        SealTest.tickUntil(level, 300, () -> habitatActive(panda));
        // The path stalls on the way (the navigation's stuck check stops it); the reissued path must
        // lead onto the spot, not a block short of it.
        TestGame.tick(level, 5);
        panda.getNavigation().stop();

        SealTest.tickUntil(level, 200, () -> panda.getPhase() == AnimalPhase.FALL_ASLEEP);
        assertEquals(AnimalPhase.FALL_ASLEEP, panda.getPhase(), "rests on arrival: " + panda.position());
        assertFalse(level.canSeeSky(panda.blockPosition()), "in the shade: " + panda.position());
    }

    @Test
    void penguinsHuddleInTheCold() {
        ServerLevel level = TestGame.level();
        var snowyBeach = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.SNOWY_BEACH);
        for (int qx = -6; qx <= 6; qx++) {
            for (int qy = 15; qy <= 17; qy++) {
                for (int qz = -6; qz <= 6; qz++) level.setNoiseBiome(qx, qy, qz, snowyBeach);
            }
        }
        FriendlyAnimal anchor = TestGame.spawn(level, FriendlyAnimals.PENGUIN.get(), 0.5, 64, 0.5);
        FriendlyAnimal penguin = TestGame.spawn(level, FriendlyAnimals.PENGUIN.get(), 5.5, 64, 0.5);
        // The first penguin dozes off where it stands (a sneak-click with an empty hand).
        ServerPlayer player = TestGame.player(level, 0.5, 64, -2.5);
        player.setShiftKeyDown(true);
        TestGame.tick(level, 2);
        player.interactOn(anchor, InteractionHand.MAIN_HAND, anchor.position());
        player.snapTo(-15.5, 64, -15.5, 0.0F, 0.0F);
        assertEquals(AnimalPhase.FALL_ASLEEP, anchor.getPhase());

        SealTest.tickUntil(level, 300, () -> penguin.getPhase() == AnimalPhase.FALL_ASLEEP);
        assertEquals(AnimalPhase.FALL_ASLEEP, penguin.getPhase(), "settles into the huddle");
        double gap = penguin.distanceTo(anchor);
        assertTrue(gap >= 1.0 && gap <= 3.0, "next to the other penguin: " + gap);
    }

    @Test
    void bearWatchesAFishFromTheBank() {
        ServerLevel level = TestGame.level();
        // A walled pen and nothing else to stand on: dry ground from x 0 to 4 and a pond from x -3 to
        // -1 whose east shore is the bank.
        TestGame.fill(level, Blocks.AIR.defaultBlockState(), -24, 63, -24, 24, 63, 24);
        TestGame.fill(level, Blocks.GRASS_BLOCK.defaultBlockState(), 0, 63, -7, 5, 63, 7);
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -3, 62, -6, -1, 62, 6);
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), -3, 63, -6, -1, 63, 6);
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -4, 64, -7, 5, 65, -7);
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -4, 64, 7, 5, 65, 7);
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), 5, 64, -7, 5, 65, 7);
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -4, 63, -7, -4, 65, 7);
        Mob salmon = TestGame.spawn(level, EntityTypes.SALMON, -0.5, 63.75, 0.5);
        // The fish idles at the surface, its eyes above the water.
        salmon.setNoGravity(true);
        FriendlyAnimal bear = TestGame.spawn(level, FriendlyAnimals.BROWN_BEAR.get(), 2.5, 64, 0.5);
        // Each search samples 48 random spots and hits one of the few shore spots about one time in
        // four, and a bear left to wander may walk into the pond; a fixed seed keeps the run repeatable.
        bear.getRandom().setSeed(3L);

        SealTest.tickUntil(level, 600, () -> habitatActive(bear));
        assertTrue(habitatActive(bear), "found a spot on the bank near the fish");
        SealTest.tickUntil(level, 200, () -> bear.getNavigation().isDone());
        TestGame.tick(level, 10);
        assertTrue(habitatActive(bear), "stays to watch");
        // A bear is wide: it stops with its body reaching into the shore column x 0.
        assertTrue(bear.getBoundingBox().minX < 1.0 && bear.getX() > 0.0, "at the shore: " + bear.position());
        assertFalse(bear.isInWater());
        assertTrue(salmon.isAlive() && salmon.isInWater());
        float towardFish = (float) Math.toDegrees(Math.atan2(salmon.getZ() - bear.getZ(), salmon.getX() - bear.getX())) - 90.0F;
        float off = Math.abs(((bear.yHeadRot - towardFish) % 360.0F + 540.0F) % 360.0F - 180.0F);
        assertTrue(off < 10.0F, "looks at the fish: head " + bear.yHeadRot + ", fish at " + towardFish);
    }

    private static boolean habitatActive(FriendlyAnimal animal) {
        return animal.goalSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof HabitatInterestGoal habitat && habitat.active());
    }

}
