// Stand-in for Minecraft's PathfindingContext: the block view and mob a path search classifies cells for.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public class PathfindingContext {
    private final BlockGetter level;

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
    }

    /** The raw type of the cell from its own block and fluid (no neighbour rules). */
    public PathType getPathTypeFromState(int x, int y, int z) {
        return WalkNodeEvaluator.getPathTypeFromState(level, new BlockPos(x, y, z));
    }

    public BlockGetter level() {
        return level;
    }
}
