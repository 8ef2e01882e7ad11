// Stand-in for Minecraft's LevelReader: blocks, light, biomes and heights read from a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends CollisionGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    int getSkyDarken();

    int getBrightness(LightLayer layer, BlockPos pos);

    boolean canSeeSky(BlockPos pos);

    boolean hasChunkAt(BlockPos pos);

    LevelChunk getChunk(int chunkX, int chunkZ);

    Holder<Biome> getBiome(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    boolean containsAnyLiquid(AABB box);

    /** Sky light reduced by skyDarken, or block light if that is higher. */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, getSkyDarken());
    }

    /** Overworld brightness curve (ambient light 0): f / (4 - 3f) for f = light / 15. */
    default float getLightLevelDependentMagicValue(BlockPos pos) {
        float f = getMaxLocalRawBrightness(pos) / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    default float getPathfindingCostFromLightLevels(BlockPos pos) {
        return getLightLevelDependentMagicValue(pos) - 0.5F;
    }

}
