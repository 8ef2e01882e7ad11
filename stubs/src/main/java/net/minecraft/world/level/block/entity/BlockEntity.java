// Stand-in for Minecraft's BlockEntity: extra data kept for one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, this takes no block entity type and has no getters.
 */
public class BlockEntity {
    private final BlockPos worldPosition;
    private BlockState blockState;
    private Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}
