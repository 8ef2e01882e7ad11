// Stand-in for Minecraft's NaturalSpawner: the chunk-generation pass that places a biome's creature groups.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class NaturalSpawner {
    /** Chance per round that one more creature group is tried while a chunk is generated. */
    private static final float CREATURE_GENERATION_PROBABILITY = 0.1F;

    private NaturalSpawner() {
    }

    /**
     * While random rounds succeed, picks a creature entry of the biome at origin by weight and
     * tries to place a group of its size in the chunk: each member gets up to four random
     * positions on the type's heightmap surface that must pass the placement checks
     * (SpawnPlacements rules with their event, the mob's own rules), is finalized and added.
     */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, BlockPos origin, ChunkPos chunkPos,
            RandomSource random) {
        WeightedList<MobSpawnSettings.SpawnerData> creatures =
                level.getBiome(origin).value().getMobSettings().getMobsToSpawn(MobCategory.CREATURE);
        if (creatures.isEmpty()) {
            return;
        }
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        while (random.nextFloat() < CREATURE_GENERATION_PROBABILITY) {
            Optional<MobSpawnSettings.SpawnerData> picked = creatures.getRandom(random);
            if (picked.isEmpty()) {
                continue;
            }
            MobSpawnSettings.SpawnerData data = picked.get();
            int groupSize = data.count().sample(random);
            int startX = minX + random.nextInt(16);
            int startZ = minZ + random.nextInt(16);
            int x = startX;
            int z = startZ;
            for (int member = 0; member < groupSize; member++) {
                boolean placed = false;
                for (int attempt = 0; !placed && attempt < 4; attempt++) {
                    placed = trySpawn(level, data.type(), x, z, random);
                    x += random.nextInt(5) - random.nextInt(5);
                    z += random.nextInt(5) - random.nextInt(5);
                    while (x < minX || x >= minX + 16 || z < minZ || z >= minZ + 16) {
                        x = startX + random.nextInt(5) - random.nextInt(5);
                        z = startZ + random.nextInt(5) - random.nextInt(5);
                    }
                }
            }
        }
    }

    private static boolean trySpawn(ServerLevelAccessor level, EntityType<?> type, int x, int z, RandomSource random) {
        BlockPos pos = new BlockPos(x, level.getHeight(SpawnPlacements.getHeightmapType(type), x, z), z);
        if (!level.getWorldBorder().isWithinBounds(pos) || !SpawnPlacements.isSpawnPositionOk(type, level, pos)
                || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.CHUNK_GENERATION, pos, random)) {
            return false;
        }
        Entity entity = type.create(level.getLevel(), EntitySpawnReason.CHUNK_GENERATION);
        if (entity == null) {
            return false;
        }
        entity.snapTo(x + 0.5D, pos.getY(), z + 0.5D, random.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            if (!mob.checkSpawnRules(level, EntitySpawnReason.CHUNK_GENERATION)
                    || !level.noCollision(mob, mob.getBoundingBox())) {
                return false;
            }
            EntityType.finalizeMobSpawn(mob, level.getLevel(), EntitySpawnReason.CHUNK_GENERATION, null);
            if (mob.isSpawnCancelled()) {
                return false;
            }
        }
        return level.addFreshEntity(entity);
    }
}
