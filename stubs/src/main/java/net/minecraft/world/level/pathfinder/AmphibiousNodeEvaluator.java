// Stand-in for Minecraft's AmphibiousNodeEvaluator: walks like WalkNodeEvaluator and also swims (water costs
// nothing, and water cells connect up and down).
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class AmphibiousNodeEvaluator extends WalkNodeEvaluator {
    private final boolean prefersShallowSwimming;

    public AmphibiousNodeEvaluator(boolean prefersShallowSwimming) {
        this.prefersShallowSwimming = prefersShallowSwimming;
    }

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        super.prepare(region, mob);
        mob.setPathfindingMalus(PathType.WATER, 0.0F);
    }

    @Override
    public int getNeighbors(Node[] output, Node node) {
        int count = super.getNeighbors(output, node);
        if (node.type != PathType.WATER) return count;
        // Up through water (or out onto its surface), and down unless shallow swimming is preferred.
        int[] steps = prefersShallowSwimming ? new int[] {1} : new int[] {1, -1};
        for (int dy : steps) {
            PathType type = getPathType(currentContext, node.x, node.y + dy, node.z);
            if (type == PathType.BLOCKED || mob.getPathfindingMalus(type) < 0.0F || type == PathType.OPEN) continue;
            if (count < output.length) {
                Node next = getNode(node.x, node.y + dy, node.z);
                next.type = type;
                output[count++] = next;
            }
        }
        return count;
    }
}
