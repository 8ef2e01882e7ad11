// Stand-in for Minecraft's PathFinder. No search: from the evaluator's start node it steps, one
// neighbour at a time, to whichever neighbour comes closest to the target, until the target is
// reached (within accuracy), no neighbour gets closer, or the node budget is spent.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy,
            float searchDepthMultiplier) {
        if (targets.isEmpty()) return null;
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null) return null;
            // Only the target nearest the start is tried; Minecraft's finder searches toward all
            // targets at once and keeps the best path.
            BlockPos target = targets.stream()
                    .min(Comparator.comparingDouble(t -> distanceSqr(start, t)))
                    .orElseThrow();
            return walk(start, target, maxRange, accuracy, (int) (maxVisitedNodes * searchDepthMultiplier));
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path walk(Node start, BlockPos target, float maxRange, int accuracy, int budget) {
        List<Node> nodes = new ArrayList<>();
        Set<Node> visited = new HashSet<>();
        Node current = start;
        nodes.add(current);
        visited.add(current);
        double rangeSqr = (double) maxRange * maxRange;
        // The budget caps the path's node count; in Minecraft it caps the nodes the search visits.
        while (current.distanceManhattan(target) > accuracy && nodes.size() < budget) {
            int count = nodeEvaluator.getNeighbors(neighbors, current);
            Node best = null;
            double bestDistance = distanceSqr(current, target);
            for (int i = 0; i < count; i++) {
                Node candidate = neighbors[i];
                neighbors[i] = null;
                if (candidate == null || visited.contains(candidate)) continue;
                if (distanceSqr(candidate, start.asBlockPos()) > rangeSqr) continue;
                double distance = distanceSqr(candidate, target);
                // Chosen by distance alone; Minecraft's search also adds each path type's malus as
                // cost.
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            if (best == null) break;
            nodes.add(best);
            visited.add(best);
            current = best;
        }
        return new Path(nodes, target, current.distanceManhattan(target) <= accuracy);
    }

    private static double distanceSqr(Node node, BlockPos pos) {
        double dx = node.x - pos.getX();
        double dy = node.y - pos.getY();
        double dz = node.z - pos.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
