// Stand-in for Minecraft's WalkNodeEvaluator: classifies cells (open, walkable, water, fire, blocked)
// and offers the four horizontal neighbours, stepping up one block or dropping to the floor below.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /** How far a neighbour may lie below before it counts as a drop the mob will not take. */
    private static final int MAX_DROP = 3;

    @Override
    public Node getStart() {
        return getStartNode(mob.blockPosition());
    }

    protected Node getStartNode(BlockPos pos) {
        Node node = getNode(pos);
        node.type = getPathType(currentContext, node.x, node.y, node.z);
        return node;
    }

    @Override
    public int getNeighbors(Node[] output, Node node) {
        int count = 0;
        double floor = getFloorLevel(currentContext.level(), node.asBlockPos());
        for (Direction direction : HORIZONTAL) {
            Node next = findAcceptedNode(node.x + direction.getStepX(), node.y, node.z + direction.getStepZ(),
                    1, floor, direction, node.type);
            if (next != null && count < output.length) output[count++] = next;
        }
        return count;
    }

    /**
     * The node the mob ends on when it steps toward (x, y, z): the cell itself when passable, one
     * block up when the cell is blocked and {@code step} allows it, or the first floor below an
     * open cell. A column with no floor within reach is refused.
     */
    protected Node findAcceptedNode(int x, int y, int z, int step, double floor, Direction direction, PathType type) {
        PathType here = getPathType(currentContext, x, y, z);
        float malus = mob.getPathfindingMalus(here);
        if (here == PathType.BLOCKED || malus < 0.0F) {
            return step > 0 ? findAcceptedNode(x, y + 1, z, step - 1, floor, direction, type) : null;
        }
        if (here == PathType.OPEN) {
            for (int drop = 1; drop <= MAX_DROP; drop++) {
                PathType below = getPathType(currentContext, x, y - drop, z);
                if (below == PathType.OPEN) continue;
                if (below == PathType.BLOCKED || mob.getPathfindingMalus(below) < 0.0F) return null;
                return accept(x, y - drop, z, below);
            }
            return null;
        }
        return accept(x, y, z, here);
    }

    private Node accept(int x, int y, int z, PathType type) {
        Node node = getNode(x, y, z);
        node.type = type;
        return node;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context, new BlockPos.MutableBlockPos(x, y, z));
    }

    /**
     * The cell's type with the floor and neighbour rules: an open cell over solid ground is
     * walkable; a walkable cell next to fire becomes FIRE_IN_NEIGHBOR, next to water WATER_BORDER.
     */
    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type == PathType.OPEN) {
            PathType below = context.getPathTypeFromState(x, y - 1, z);
            if (below == PathType.FIRE || below == PathType.LAVA) return PathType.FIRE;
            if (below == PathType.BLOCKED) type = PathType.WALKABLE;
        }
        if (type == PathType.WALKABLE) {
            boolean water = false;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        PathType near = context.getPathTypeFromState(x + dx, y + dy, z + dz);
                        if (near == PathType.FIRE || near == PathType.LAVA) return PathType.FIRE_IN_NEIGHBOR;
                        if (near == PathType.WATER) water = true;
                    }
                }
            }
            if (water) return PathType.WATER_BORDER;
        }
        return type;
    }

    /** The raw type of one cell from its own block and fluid. */
    protected static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) return PathType.FIRE;
        FluidState fluid = level.getFluidState(pos);
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        if (fluid.is(FluidTags.WATER)) return PathType.WATER;
        if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) return PathType.OPEN;
        return PathType.BLOCKED;
    }

    /** Height a mob stands at in this cell: the top of the collision shape of the block below (its base when it has none). */
    public static double getFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        double top = 0.0D;
        for (AABB part : level.getBlockState(below).getCollisionShape(level, below).toAabbs()) {
            top = Math.max(top, part.maxY);
        }
        return below.getY() + top;
    }
}
