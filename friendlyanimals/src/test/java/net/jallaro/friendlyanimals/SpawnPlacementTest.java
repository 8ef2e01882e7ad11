/*
 * Calls SpawnPlacements.checkSpawnRules at one fixed spot for each species under different
 * grounds, nearby blocks, light levels and spawn reasons. The species' enabled and naturalSpawning
 * switches are changed and then restored in finally blocks. The first test accepts each species on
 * its ground with its needed nearby block and refuses it once disabled. The second test refuses
 * spawns in darkness, on the wrong ground, without water or ice close enough, beside covered ice,
 * on a dry bank, and with natural spawning off. Each group asks TestGame.level() for its level
 * again.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

/**
 * The placement rules NaturalSpawning registers on RegisterSpawnPlacementsEvent: daylight, the
 * species' ground tag, nearby water for otter and duck, water or ice for penguin and seal, and no
 * disabled species, for all 14 (owl, seal and opossum included).
 */
class SpawnPlacementTest {
    /**
     * Every check is made at this spot, and the ground block goes directly below it.
     */
    private static final BlockPos SPOT = new BlockPos(0, 64, 0);

    /**
     * nearby is null for species that need no water or ice.
     */
    private record Case(EntityType<?> type, FriendlyAnimalsConfig.Species config, Block ground, Block nearby) {
    }

    @Test
    void eachSpeciesMaySpawnOnItsGroundInDaylightButNotWhileDisabled() {
        TestGame.start();
        List<Case> cases = List.of(
                new Case(FriendlyAnimals.CAPYBARA.get(), FriendlyAnimalsConfig.CAPYBARA, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.RACCOON.get(), FriendlyAnimalsConfig.RACCOON, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.RED_PANDA.get(), FriendlyAnimalsConfig.RED_PANDA, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.GUNDI.get(), FriendlyAnimalsConfig.GUNDI, Blocks.SAND, null),
                new Case(FriendlyAnimals.BROWN_BEAR.get(), FriendlyAnimalsConfig.BROWN_BEAR, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.SQUIRREL.get(), FriendlyAnimalsConfig.SQUIRREL, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.DEER.get(), FriendlyAnimalsConfig.DEER, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.OTTER.get(), FriendlyAnimalsConfig.OTTER, Blocks.GRASS_BLOCK, Blocks.WATER),
                new Case(FriendlyAnimals.DUCK.get(), FriendlyAnimalsConfig.DUCK, Blocks.GRASS_BLOCK, Blocks.WATER),
                new Case(FriendlyAnimals.SKUNK.get(), FriendlyAnimalsConfig.SKUNK, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.PENGUIN.get(), FriendlyAnimalsConfig.PENGUIN, Blocks.SNOW_BLOCK, Blocks.ICE),
                new Case(FriendlyAnimals.OWL.get(), FriendlyAnimalsConfig.OWL, Blocks.GRASS_BLOCK, null),
                new Case(FriendlyAnimals.SEAL.get(), FriendlyAnimalsConfig.SEAL, Blocks.GRAVEL, Blocks.WATER),
                new Case(FriendlyAnimals.OPOSSUM.get(), FriendlyAnimalsConfig.OPOSSUM, Blocks.GRASS_BLOCK, null));

        for (Case c : cases) {
            // All 14 use ground placement and the heightmap that ignores leaves.
            assertEquals(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(c.type()), c.type().toString());
            assertEquals(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnPlacements.getHeightmapType(c.type()));
            ServerLevel level = TestGame.level();
            level.setBlock(SPOT.below(), c.ground().defaultBlockState(), 3);
            // The nearby block goes 3 blocks east at ground height. The otter case below shows
            // that 5 blocks is too far.
            if (c.nearby() != null) level.setBlock(SPOT.offset(3, -1, 0), c.nearby().defaultBlockState(), 3);
            boolean wasEnabled = c.config().enabled.get();
            try {
                c.config().enabled.set(true);
                // The switch is set to true on purpose, because the squirrel is disabled by
                // default.
                assertTrue(check(level, c.type(), EntitySpawnReason.NATURAL), c.type() + " accepted");
                c.config().enabled.set(false);
                assertFalse(check(level, c.type(), EntitySpawnReason.NATURAL), c.type() + " refused while disabled");
                // Disabling a species refuses spawner spawns too, while the water rule applies to
                // natural spawns only.
                assertFalse(check(level, c.type(), EntitySpawnReason.SPAWNER), c.type() + " refused while disabled");
            } finally {
                c.config().enabled.set(wasEnabled);
            }
        }
    }

    @Test
    void darknessWrongGroundMissingWaterAndNaturalSpawningOffAreRefused() {
        ServerLevel level = TestGame.level();
        EntityType<?> raccoon = FriendlyAnimals.RACCOON.get();
        // A 3x3 stone roof at y 70, six blocks above SPOT, makes the spot too dark.
        TestGame.fill(level, Blocks.STONE.defaultBlockState(), -1, 70, -1, 1, 70, 1);
        assertFalse(check(level, raccoon, EntitySpawnReason.NATURAL), "too dark under a roof");
        assertFalse(check(level, raccoon, EntitySpawnReason.SPAWNER), "a spawner needs light too");
        // A trial spawner passes despite the darkness, but the ground rule still applies to it, as
        // the sand check shows.
        assertTrue(check(level, raccoon, EntitySpawnReason.TRIAL_SPAWNER), "a trial spawner ignores light");
        level.setBlock(SPOT.below(), Blocks.SAND.defaultBlockState(), 3);
        assertFalse(check(level, raccoon, EntitySpawnReason.TRIAL_SPAWNER), "sand is not raccoon ground");

        // Otter: grass alone is not enough for natural spawns; water five blocks off is too far.
        EntityType<?> otter = FriendlyAnimals.OTTER.get();
        level = TestGame.level();
        // The water is 5 blocks east at ground height, beyond the 3-block distance used in the
        // first test.
        level.setBlock(SPOT.offset(5, -1, 0), Blocks.WATER.defaultBlockState(), 3);
        assertFalse(check(level, otter, EntitySpawnReason.NATURAL));
        assertTrue(check(level, otter, EntitySpawnReason.SPAWNER), "only natural spawns need water");

        // Penguin: ice counts only when open above; water also counts.
        EntityType<?> penguin = FriendlyAnimals.PENGUIN.get();
        level = TestGame.level();
        level.setBlock(SPOT.below(), Blocks.SNOW_BLOCK.defaultBlockState(), 3);
        level.setBlock(SPOT.offset(2, -1, 0), Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Stone directly above the packed ice, 2 blocks east, covers it.
        level.setBlock(SPOT.offset(2, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(check(level, penguin, EntitySpawnReason.NATURAL), "covered ice is no coast");
        // Open water 2 blocks south is enough, even with the covered ice still in place.
        level.setBlock(SPOT.offset(0, -1, 2), Blocks.WATER.defaultBlockState(), 3);
        assertTrue(check(level, penguin, EntitySpawnReason.NATURAL), "open water is coast");

        // Seal: its ground with neither water nor ice near is a dry bank, no coast for a natural spawn.
        level = TestGame.level();
        // Gravel is the seal's ground, but with no water or ice placed nearby a natural spawn is
        // refused.
        level.setBlock(SPOT.below(), Blocks.GRAVEL.defaultBlockState(), 3);
        assertFalse(check(level, FriendlyAnimals.SEAL.get(), EntitySpawnReason.NATURAL), "a dry bank is no coast");

        // With natural spawning off, only natural and chunk-generation spawns are refused.
        EntityType<?> owl = FriendlyAnimals.OWL.get();
        level = TestGame.level();
        // The setting is saved first and restored in the finally block.
        boolean owlsSpawnNaturally = FriendlyAnimalsConfig.OWL.naturalSpawning.get();
        FriendlyAnimalsConfig.OWL.naturalSpawning.set(false);
        try {
            assertFalse(check(level, owl, EntitySpawnReason.NATURAL));
            assertFalse(check(level, owl, EntitySpawnReason.CHUNK_GENERATION));
            assertTrue(check(level, owl, EntitySpawnReason.SPAWNER));
        } finally {
            FriendlyAnimalsConfig.OWL.naturalSpawning.set(owlsSpawnNaturally);
        }
        // Once the switch is restored, a natural owl spawn at the same spot is accepted again, so
        // the refusals above came from the switch.
        assertTrue(check(level, owl, EntitySpawnReason.NATURAL));
    }

    /** The placement check the host runs before it spawns a mob at SPOT. */
    private static boolean check(ServerLevel level, EntityType<?> type, EntitySpawnReason reason) {
        // The check uses the level's own random.
        return SpawnPlacements.checkSpawnRules(type, level, reason, SPOT, level.getRandom());
    }
}
