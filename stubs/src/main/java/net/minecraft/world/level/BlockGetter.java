// Stand-in for Minecraft's BlockGetter: a read-only view of block states, fluids and block entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    /** The block entity at pos; null where there is none (views without block entities have none). */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);
}
