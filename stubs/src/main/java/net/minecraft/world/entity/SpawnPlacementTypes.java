// Stand-in for Minecraft's SpawnPlacementTypes: the placement rules on ground, in water, or anywhere.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;

public final class SpawnPlacementTypes {
    /** Solid ground below; the cell and the one above it free of blocks and fluid. */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            solid(level, pos.below()) && empty(level, pos) && empty(level, pos.above());
    /** Water in the cell and nothing solid above. */
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            level.getFluidState(pos).is(FluidTags.WATER) && !solid(level, pos.above());
    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;

    private SpawnPlacementTypes() {
    }

    private static boolean solid(LevelReader level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static boolean empty(LevelReader level, BlockPos pos) {
        return !solid(level, pos) && level.getFluidState(pos).isEmpty();
    }
}
