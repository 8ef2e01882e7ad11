// Stand-in for Minecraft's PathNavigation: asks its PathFinder for a plain path to a target, then
// follows it node by node, handing each next node to the mob's MoveControl every tick; gives up when
// the mob stops making progress.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    /** Ticks between two progress checks. */
    private static final int STUCK_CHECK_INTERVAL = 100;
    /** Minimum ticks between two path recomputations. */
    private static final int RECOMPUTE_INTERVAL = 20;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected long lastTimeoutCheck;
    protected double timeoutLimit;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean hasDelayedRecomputation;
    private long timeLastRecompute;
    protected NodeEvaluator nodeEvaluator;
    private BlockPos timeoutCachedNode;
    private BlockPos targetPos;
    private int reachRange;
    private final PathFinder pathFinder;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        // Unlike Minecraft, which uses the follow range times 16 as it is, this stub keeps the
        // node budget at 16 or more.
        this.pathFinder = createPathFinder(Math.max(16, (int) (followRange() * 16.0D)));
    }

    /** Builds the path finder; subclasses set {@link #nodeEvaluator} to the evaluator they use. */
    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    private double followRange() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public void recomputePath() {
        if (level.getGameTime() - timeLastRecompute > RECOMPUTE_INTERVAL) {
            if (targetPos != null) {
                path = null;
                path = createPath(targetPos, reachRange);
                timeLastRecompute = level.getGameTime();
                hasDelayedRecomputation = false;
            }
        } else {
            hasDelayedRecomputation = true;
        }
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(BlockPos target, int accuracy) {
        return createPath(Set.of(target), 8, false, accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(Set.of(entity.blockPosition()), 16, true, accuracy);
    }

    protected Path createPath(Set<BlockPos> targets, int padding, boolean offsetUp, int accuracy) {
        return createPath(targets, padding, offsetUp, accuracy, (float) followRange());
    }

    protected Path createPath(Set<BlockPos> targets, int padding, boolean offsetUp, int accuracy, float range) {
        // Minecraft also returns null at once when the mob is below the world's bottom or its
        // navigation cannot update the path now (for ground navigation: not on ground, not in
        // liquid, not riding); this stub never makes those checks.
        if (targets.isEmpty()) return null;
        // The current path is kept while it still leads to one of the asked targets.
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        BlockPos origin = offsetUp ? mob.blockPosition().above() : mob.blockPosition();
        int reach = (int) (range + padding);
        PathNavigationRegion region = new PathNavigationRegion(level, origin.offset(-reach, -reach, -reach),
                origin.offset(reach, reach, reach));
        Path found = pathFinder.findPath(region, mob, targets, range, accuracy, 1.0F);
        if (found != null && found.getTarget() != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
            resetStuckTimeout();
        }
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        // This stub always replaces the path, while Minecraft keeps its current path, with its
        // progress, when the new one has the same nodes.
        path = newPath;
        if (isDone()) return false;
        trimPath();
        if (path == null || path.getNodeCount() <= 0) return false;
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
        return true;
    }

    public Path getPath() {
        return path;
    }

    public void tick() {
        ++tick;
        if (hasDelayedRecomputation) recomputePath();
        if (isDone()) return;
        // Minecraft calls this only when its navigation can update the path; this stub always
        // does.
        followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        // Minecraft aims at the ground height under the node rather than at the node's own height.
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    /**
     * Advances past the next node once the mob stands on it, or cuts the corner to the node after
     * it when that one is in a straight clear line; then checks progress.
     */
    protected void followThePath() {
        Vec3 position = getTempMobPos();
        float width = mob.getBbWidth();
        maxDistanceToWaypoint = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        Vec3 next = path.getNextEntityPos(mob);
        boolean onNode = Math.abs(mob.getX() - next.x) < maxDistanceToWaypoint
                && Math.abs(mob.getZ() - next.z) < maxDistanceToWaypoint
                && Math.abs(mob.getY() - next.y) < 1.0D;
        int following = path.getNextNodeIndex() + 1;
        // Corner cutting follows its own rule here (within 1.5 blocks of the next node, with a
        // clear line to the node after it); Minecraft's test uses 2 blocks and differs.
        boolean cutCorner = following < path.getNodeCount()
                && canCutCorner(path.getNextNode().type)
                && position.distanceToSqr(next) < 2.25D
                && canMoveDirectly(position, path.getEntityPosAtNode(mob, following));
        if (onNode || cutCorner) path.advance();
        doStuckDetection(position);
    }

    /** Stops when the mob made too little progress over the last interval or overran its time to the next node. */
    protected void doStuckDetection(Vec3 position) {
        double speed = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (tick - lastStuckCheck > STUCK_CHECK_INTERVAL) {
            double expected = (speed >= 1.0D ? speed : speed * speed) * STUCK_CHECK_INTERVAL * 0.25D;
            boolean stuck = position.distanceToSqr(lastStuckCheckPos) < expected * expected;
            lastStuckCheck = tick;
            lastStuckCheckPos = position;
            if (stuck) {
                stop();
                return;
            }
        }
        if (path == null || path.isDone()) return;
        BlockPos next = path.getNextNodePos();
        long now = level.getGameTime();
        if (!next.equals(timeoutCachedNode)) {
            timeoutCachedNode = next;
            lastTimeoutCheck = now;
            double distance = position.distanceTo(Vec3.atBottomCenterOf(next));
            timeoutLimit = speed > 0.0D ? distance / speed * 20.0D : 0.0D;
        }
        // Allowed: three times the limit set when this node became the next one.
        if (timeoutLimit > 0.0D && now - lastTimeoutCheck > timeoutLimit * 3.0D) {
            timeoutCachedNode = null;
            timeoutLimit = 0.0D;
            stop();
        }
    }

    private void resetStuckTimeout() {
        timeoutCachedNode = null;
        timeoutLimit = 0.0D;
    }

    protected Vec3 getTempMobPos() {
        return mob.position();
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    /** Skips the first node when the mob already stands in that cell and more nodes follow. */
    protected void trimPath() {
        // Minecraft's trimPath skips no nodes; it lifts nodes that lie in cauldrons, and ground
        // navigation also cuts the path where a sun-avoiding mob would leave shade.
        if (path == null || path.getNodeCount() < 2 || path.getNextNodeIndex() != 0) return;
        if (path.getNodePos(0).equals(mob.blockPosition())) path.advance();
    }

    /** A straight line at the starting height whose cells are all passable for this mob. */
    protected boolean canMoveDirectly(Vec3 from, Vec3 to) {
        if (Math.abs(to.y - from.y) >= 1.0D) return false;
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) * 2.0D);
        int y = (int) Math.floor(from.y);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos cell = new BlockPos((int) Math.floor(from.x + dx * t), y, (int) Math.floor(from.z + dz * t));
            if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) return false;
            if (!level.getBlockState(cell.above()).getCollisionShape(level, cell.above()).isEmpty()) return false;
        }
        return true;
    }

    public boolean canCutCorner(PathType type) {
        return type != PathType.FIRE_IN_NEIGHBOR && type != PathType.DAMAGING_IN_NEIGHBOR
                && type != PathType.WALKABLE_DOOR;
    }

    /** True when a block change at {@code changed} lies along what is left of the current path. */
    public boolean shouldRecomputePath(BlockPos changed) {
        if (hasDelayedRecomputation || path == null || path.isDone() || path.getNodeCount() == 0) return false;
        Node end = path.getEndNode();
        double cx = (end.x + mob.getX()) / 2.0D;
        double cy = (end.y + mob.getY()) / 2.0D;
        double cz = (end.z + mob.getZ()) / 2.0D;
        double dx = changed.getX() + 0.5D - cx;
        double dy = changed.getY() + 0.5D - cy;
        double dz = changed.getZ() + 0.5D - cz;
        double remaining = path.getNodeCount() - path.getNextNodeIndex();
        return dx * dx + dy * dy + dz * dz < remaining * remaining;
    }

    public void setCanFloat(boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    public boolean canFloat() {
        return nodeEvaluator.canFloat();
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }
}
