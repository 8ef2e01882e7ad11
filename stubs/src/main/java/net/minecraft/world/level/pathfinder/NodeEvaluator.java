// Stand-in for Minecraft's NodeEvaluator: turns cells of a region into path nodes for one search (prepare ... done).
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Map<BlockPos, Node> nodes = new HashMap<>();
    protected boolean canPassDoors = true;
    protected boolean canOpenDoors;
    protected boolean canFloat;
    protected boolean canWalkOverFences;

    public void prepare(PathNavigationRegion region, Mob mob) {
        this.currentContext = new PathfindingContext(region, mob);
        this.mob = mob;
        this.nodes.clear();
    }

    public void done() {
        this.currentContext = null;
        this.mob = null;
        this.nodes.clear();
    }

    /** One node per cell during a search. */
    protected Node getNode(int x, int y, int z) {
        return nodes.computeIfAbsent(new BlockPos(x, y, z), p -> new Node(x, y, z));
    }

    protected Node getNode(BlockPos pos) {
        return getNode(pos.getX(), pos.getY(), pos.getZ());
    }

    public abstract Node getStart();

    /** Fills {@code output} from index 0 with the nodes reachable in one step and returns their count. */
    public abstract int getNeighbors(Node[] output, Node node);

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public void setCanWalkOverFences(boolean canWalkOverFences) {
        this.canWalkOverFences = canWalkOverFences;
    }

    public boolean canFloat() {
        return canFloat;
    }
}
