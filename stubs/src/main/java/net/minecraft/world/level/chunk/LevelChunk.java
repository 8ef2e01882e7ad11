// Stand-in for Minecraft's LevelChunk: a 16x16 column view onto its level's block and biome maps.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public BlockState getBlockState(BlockPos blockPos) {
        // Reads the whole level, so a position outside this chunk's columns still gets that
        // position's block; Minecraft's chunk reads only its own sections.
        return level.getBlockState(blockPos);
    }

    @Override
    public FluidState getFluidState(BlockPos blockPos) {
        return level.getFluidState(blockPos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos blockPos) {
        return level.getBlockEntity(blockPos);
    }

    public BlockEntity getBlockEntity(BlockPos blockPos, EntityCreationType creationType) {
        // Ignores creationType and never creates anything; Minecraft's chunk can create a missing
        // block entity when asked IMMEDIATE.
        return level.getBlockEntity(blockPos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    /** Sets every biome cell (4x4x4 blocks) of this column from the resolver. */
    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int minQuartY = getMinY() >> 2;
        int maxQuartY = getMaxY() >> 2;
        for (int qx = pos.getMinBlockX() >> 2; qx <= pos.getMaxBlockX() >> 2; qx++) {
            for (int qz = pos.getMinBlockZ() >> 2; qz <= pos.getMaxBlockZ() >> 2; qz++) {
                for (int qy = minQuartY; qy <= maxQuartY; qy++) {
                    level.setNoiseBiome(qx, qy, qz, resolver.getNoiseBiome(qx, qy, qz));
                }
            }
        }
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
