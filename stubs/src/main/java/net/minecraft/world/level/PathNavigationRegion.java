// Stand-in for Minecraft's PathNavigationRegion: a box of the level a path search reads; it reads the
// level's blocks, fluids and block entities live (no chunk snapshot), so collision queries see the level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion implements CollisionGetter {
    protected final Level level;
    private final BlockPos start;
    private final BlockPos end;

    public PathNavigationRegion(Level level, BlockPos start, BlockPos end) {
        this.level = level;
        this.start = start;
        this.end = end;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    /** The block view collision checks use for the column at chunk (x, z): this region. */
    @Override
    public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return this;
    }

    @Override
    public String toString() {
        return "PathNavigationRegion[" + start + " .. " + end + "]";
    }
}
