/*
 * Plans short walking and swimming routes for a duck and checks every cell and step of them for
 * hazards. Each query builds a Bounds box around the duck's block, a SafeRegion view that reads as
 * bedrock outside it, and a Safety checker. find runs the library PathFinder with a SafeEvaluator
 * that drops neighbours Safety rejects, then checks the whole result again before wrapping it in a
 * Result. Escape mode starts with captureEscapeOrigin, which records fire cells around an unsafe
 * start so the route may leave it one level block at a time, moving outward. inspectEscapeStep
 * then rechecks each live step and keeps egress and water-recovery state in the EscapeAttempt.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.AmphibiousNodeEvaluator;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only the duck; every query rebuilds bounds, region and Safety from the duck's current
 * block, so each answer reflects the world at call time.
 */
final class DuckFamilyPathing {
    /**
     * Targets and route points must lie within 16 blocks horizontally and 6 vertically of the
     * duck's block; MARGIN adds 2 blocks of real world around that, so neighbour and hazard scans
     * at the edge still read real blocks. Duck at x=100 gives region x 82..118 and interior
     * 84..116.
     */
    private static final int HORIZONTAL = 16;
    private static final int VERTICAL = 6;
    private static final int MARGIN = 2;
    /**
     * Found paths with more than 64 nodes, or with none, are rejected as UNSAFE.
     */
    private static final int MAX_NODES = 64;

    private final FriendlyAnimal duck;

    enum Status { FOUND, AT_TARGET, NO_ROUTE, UNAVAILABLE, UNSAFE, BUDGET_EXHAUSTED }
    /**
     * PAUSE_WATER_DEPTH means the step is acceptable but the duck is too deep to move on; INVALID
     * ends the step check.
     */
    enum EscapeStep { SAFE, PAUSE_WATER_DEPTH, INVALID }

    record Result(Status status, Path path) {
        Result {
            // Equality operators bind left to right, so this compares "is FOUND" with "has a path"
            // and throws when exactly one of them holds.
            if (status == Status.FOUND != (path != null)) throw new IllegalArgumentException("Only FOUND has a path");
        }
    }

    /**
     * Snapshot of where an escape began; the start cell is made immutable and the fire cells are
     * copied into an unmodifiable set, so later changes to the caller's set have no effect.
     */
    private record EscapeOrigin(BlockPos cell, Vec3 position, AABB body, Set<BlockPos> fire) {
        EscapeOrigin {
            cell = cell.immutable();
            fire = Set.copyOf(fire);
        }
    }

    /**
     * Token tying one escape to an owner and an event (compared by reference), to one duck's UUID
     * and to a 200-tick lifetime counted on duckFamily().activeTicks().
     */
    static final class EscapeAttempt {
        private final Object owner;
        private final Object event;
        private final UUID duckId;
        private final long started;
        private final EscapeOrigin origin;
        private boolean ended;
        /**
         * Set when the duck stands on a strictly safe cell; while false, Safety allows the relaxed
         * fire-egress rules around the origin.
         */
        private boolean egressClosed;
        /**
         * Tick at which the current water-recovery window opened, or -1 while none is open.
         */
        private long waterRecoveryStarted = -1L;

        private EscapeAttempt(Object owner, Object event, FriendlyAnimal duck, EscapeOrigin origin,
                boolean egressClosed) {
            this.owner = owner;
            this.event = event;
            this.duckId = duck.getUUID();
            this.started = duck.duckFamily().activeTicks();
            this.origin = origin;
            this.egressClosed = egressClosed;
        }

        boolean matches(Object owner, Object event) {
            return this.owner == owner && this.event == event;
        }

        boolean ownedBy(Object owner) {
            return this.owner == owner;
        }

        /**
         * Example: started at 1000, the attempt is active through tick 1199 and expires at 1200; a
         * counter that went backwards (negative elapsed) also ends it.
         */
        boolean active(FriendlyAnimal duck) {
            long elapsed = duck.duckFamily().activeTicks() - started;
            return !ended && duckId.equals(duck.getUUID()) && elapsed >= 0L && elapsed < 200;
        }

        boolean needsEgress() {
            return !egressClosed;
        }

        void end() {
            ended = true;
        }
    }

    DuckFamilyPathing(FriendlyAnimal duck) {
        this.duck = duck;
    }

    /**
     * Plain routing: no escape attempt, so only strict safety rules apply.
     */
    Result find(BlockPos target) {
        return find(target, null);
    }

    /**
     * Returns null when owner or event is null, escape is unavailable, a chunk of the region isn't
     * loaded, or the start is unsafe with no fire next to it. A start that is already strictly
     * safe gives an attempt whose egress is closed from the outset.
     */
    EscapeAttempt captureEscapeOrigin(Object owner, Object event) {
        if (owner == null || event == null || !escapeAvailable()) return null;
        Bounds bounds = new Bounds(duck.blockPosition());
        SafeRegion region = region(bounds);
        if (region == null) return null;
        Safety strict = new Safety(region, bounds, duck);
        BlockPos origin = strict.surfacePosition(duck.blockPosition());
        Set<BlockPos> fire = new HashSet<>();
        // Scans the 3x3x3 cube around the surface-adjusted start; only fire or soul fire blocks
        // found here are tolerated later and used as the points to move away from.
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            BlockPos p = origin.offset(x, y, z);
            if (Safety.concreteFire(region.getBlockState(p))) fire.add(p.immutable());
        }

        boolean safe = strict.point(origin);
        // An unsafe start with no adjacent fire is unsafe for some other reason, which escape mode
        // doesn't relax.
        if (!safe && fire.isEmpty()) return null;
        EscapeOrigin capture = new EscapeOrigin(origin, duck.position(), duck.getBoundingBox(), fire);
        EscapeAttempt attempt = new EscapeAttempt(owner, event, duck, capture, safe);
        // Built with the attempt, so routePoint may accept the origin under fire-egress rules.
        Safety safety = new Safety(region, bounds, duck, attempt);
        // clearStep with the same point twice makes all three swept boxes equal the duck's current
        // body, so this asks whether the duck's body is free of block collisions right now.
        return safety.routePoint(origin) && safety.clearStep(duck.position(), duck.position()) ? attempt : null;
    }

    Result findEscape(BlockPos target, EscapeAttempt attempt) {
        // UNAVAILABLE also covers an expired, ended or foreign attempt and a leashed duck.
        if (attempt == null || !attempt.active(duck) || !escapeAvailable()) return result(Status.UNAVAILABLE);
        return find(target, attempt);
    }

    private boolean escapeAvailable() {
        // Unlike plain find, escape also requires the duck not to be leashed.
        return !duck.level().isClientSide() && duck.isAlive() && !duck.isNoAi()
                && !duck.isPassenger() && !duck.isLeashed();
    }

    private Result find(BlockPos target, EscapeAttempt attempt) {
        if (target == null || duck.level().isClientSide() || !duck.isAlive()
                || duck.isNoAi() || duck.isPassenger()) return result(Status.UNAVAILABLE);
        // The budget is asked for before any world reads; a refusal gives BUDGET_EXHAUSTED.
        if (!duck.duckFamily().acquirePathBudget()) return result(Status.BUDGET_EXHAUSTED);
        Bounds bounds = new Bounds(duck.blockPosition());
        // A target outside the interior box is reported as UNSAFE rather than NO_ROUTE.
        if (!bounds.interior(target)) return result(Status.UNSAFE);
        SafeRegion region = region(bounds);
        if (region == null) return result(Status.UNAVAILABLE);
        Safety safety = new Safety(region, bounds, duck, attempt);
        // A dry cell with water directly below maps down to the water cell, so surface targets are
        // planned at the water cell itself.
        BlockPos destination = safety.surfacePosition(target);
        if (!safety.point(destination)) return result(Status.UNSAFE);

        SafeEvaluator evaluator = new SafeEvaluator(safety);
        // SafeEvaluator.prepare changes the duck's maluses during the search; all three are saved
        // here and restored in the finally, even if the search or done() throws.
        float water = duck.getPathfindingMalus(PathType.WATER);
        float walkable = duck.getPathfindingMalus(PathType.WALKABLE);
        float border = duck.getPathfindingMalus(PathType.WATER_BORDER);
        Path found;
        try {
            // Visits at most 256 nodes within range 24; accuracy 0 means only the destination cell
            // itself counts as reached.
            found = new PathFinder(evaluator, 256).findPath(region, duck, Set.of(destination), 24, 0, 1.0F);
        } finally {
            try {
                evaluator.done();
            } finally {
                duck.setPathfindingMalus(PathType.WATER, water);
                duck.setPathfindingMalus(PathType.WALKABLE, walkable);
                duck.setPathfindingMalus(PathType.WATER_BORDER, border);
            }
        }

        // A partial path (canReach false) is reported as NO_ROUTE.
        if (found == null || !found.canReach()) return result(Status.NO_ROUTE);
        if (found.getNodeCount() == 0 || found.getNodeCount() > MAX_NODES) return result(Status.UNSAFE);
        // The finished path is checked again node by node and edge by edge with the same route
        // rules; one failure rejects the whole path.
        for (int i = 0; i < found.getNodeCount(); i++) {
            if (!safety.routePoint(found.getNodePos(i))
                    || (i > 0 && !safety.routeEdge(found.getNodePos(i - 1), found.getNodePos(i))))
                return result(Status.UNSAFE);
        }
        // When escaping from an unsafe start, the first node must be the recorded origin cell and
        // a second node must follow; advance() skips the origin so the next target is the first
        // step away from it.
        if (attempt != null && attempt.needsEgress() && !safety.point(found.getNodePos(0))) {
            if (found.getNodeCount() < 2 || !found.getNodePos(0).equals(attempt.origin.cell)) return result(Status.UNSAFE);
            found.advance();
        }
        // The step the duck would take next is checked against its live position before the path
        // is handed out.
        if (attempt == null ? !nextStepIsSafe(found) : !nextEscapeStepIsSafe(found, attempt))
            return result(Status.UNSAFE);
        Vec3 end = found.getEntityPosAtNode(duck, found.getNodeCount() - 1);
        // 0.09 is 0.3 squared: the duck counts as arrived within 0.3 blocks horizontally of the
        // end point and within 1 block of the destination floor. Example: end x 10.5 with duck at
        // 10.7 gives 0.04, which passes.
        if (duck.position().distanceToSqr(new Vec3(end.x, duck.getY(), end.z)) <= 0.09
                && Math.abs(duck.getY() - safety.floor(destination)) < 1.0D) return result(Status.AT_TARGET);
        return new Result(Status.FOUND, found);
    }

    /**
     * Strict check of one target only: no budget, no search, no escape rules; null, client side,
     * out of range and unloaded chunks all give false.
     */
    boolean targetIsSafe(BlockPos target) {
        if (target == null || duck.level().isClientSide()) return false;
        Bounds bounds = new Bounds(duck.blockPosition());
        if (!bounds.interior(target)) return false;
        SafeRegion region = region(bounds);
        if (region == null) return false;
        Safety safety = new Safety(region, bounds, duck);
        return safety.point(safety.surfacePosition(target));
    }

    boolean nextStepIsSafe(Path path) {
        if (path == null || path.isDone() || path.getNodeCount() > MAX_NODES
                || !path.canReach() || duck.level().isClientSide()) return false;
        Bounds bounds = new Bounds(duck.blockPosition());
        SafeRegion region = region(bounds);
        if (region == null) return false;
        Safety safety = new Safety(region, bounds, duck);
        int index = path.getNextNodeIndex();
        if (index < 0 || index >= path.getNodeCount()) return false;
        BlockPos next = path.getNodePos(index);
        // At node index 0 there is no earlier node, so the segment shrinks to the single next
        // cell.
        BlockPos previous = index > 0 ? path.getNodePos(index - 1) : next;
        if (!safety.point(next) || !safety.point(previous) || !safety.edge(previous, next)) return false;
        double x = duck.getX();
        double z = duck.getZ();
        // The duck must stand within the block span of the two cells, far edge included. Example:
        // previous x=5, next x=6 allows x from 5.0 to 7.0.
        if (x < Math.min(previous.getX(), next.getX()) || x > Math.max(previous.getX(), next.getX()) + 1
                || z < Math.min(previous.getZ(), next.getZ())
                || z > Math.max(previous.getZ(), next.getZ()) + 1) return false;
        double low = Math.min(safety.floor(previous), safety.floor(next));
        double high = Math.max(safety.floor(previous), safety.floor(next));
        // The duck may be up to 0.15 below the lower floor and up to 1.5 above the higher one.
        if (duck.getY() < low - 0.15D || duck.getY() > high + 1.5D) return false;
        Vec3 destination = new Vec3(next.getX() + 0.5D, safety.floor(next), next.getZ() + 0.5D);
        // Finally the straight move from the duck's position to the centre of the next cell at its
        // floor height must be collision-free.
        return safety.clearStep(duck.position(), destination);
    }


    boolean nextEscapeStepIsSafe(Path path, EscapeAttempt attempt) {
        return inspectEscapeStep(path, attempt) == EscapeStep.SAFE;
    }

    EscapeStep inspectEscapeStep(Path path, EscapeAttempt attempt) {
        return inspectEscapeStep(path, attempt, false);
    }

    /**
     * Suspended inspection is stricter: egress steps fail, the water corridor is checked with
     * relaxed height, and a breathing step also needs the rest of the path strictly safe.
     */
    EscapeStep inspectSuspendedEscapeStep(Path path, EscapeAttempt attempt) {
        return inspectEscapeStep(path, attempt, true);
    }

    private EscapeStep inspectEscapeStep(Path path, EscapeAttempt attempt, boolean suspended) {
        if (attempt == null || !attempt.active(duck) || !escapeAvailable() || path == null || path.isDone()
                || !path.canReach() || path.getNodeCount() > MAX_NODES) return EscapeStep.INVALID;
        Bounds bounds = new Bounds(duck.blockPosition());
        SafeRegion region = region(bounds);
        if (region == null) return EscapeStep.INVALID;
        Safety safety = new Safety(region, bounds, duck, attempt);
        int index = path.getNextNodeIndex();
        if (index < 0 || index >= path.getNodeCount()) return EscapeStep.INVALID;
        // The duck's own cell, moved down to the water cell when the duck sits above water.
        BlockPos actual = safety.surfacePosition(duck.blockPosition());
        BlockPos next = path.getNodePos(index);
        BlockPos previous = index > 0 ? path.getNodePos(index - 1) : next;
        // Once the duck reaches a strictly safe cell the egress phase closes for good, and no
        // later Safety built from this attempt applies fire-egress rules.
        if (safety.point(actual)) attempt.egressClosed = true;
        if (!attempt.egressClosed) {
            // During egress only the first three node indexes are accepted, the duck's cell must
            // still be a route point, and the step must pass the relaxed edge check and fit the
            // duck's live position.
            if (suspended || index > 2 || !safety.routePoint(actual) || !safety.routeEdge(previous, next)
                    || !safety.liveStep(previous, next)) {
                return EscapeStep.INVALID;
            }
            Vec3 destination = new Vec3(next.getX() + 0.5D, safety.floor(next), next.getZ() + 0.5D);
            // The live move must not head toward any recorded fire and may touch only fire cells
            // the starting body already touched.
            return safety.outward(duck.position(), destination)
                    && safety.onlyInitialFireContact(duck.position(), destination) ? EscapeStep.SAFE : EscapeStep.INVALID;
        }
        // The step counts as strict when it is a strict edge from the previous node or straight
        // from the duck's cell, and the duck's live position fits it.
        boolean strict = (safety.edge(previous, next) || safety.edge(actual, next)) && safety.liveStep(previous, next);
        // Breathing adds that the duck's cell is strictly safe and either dry or surface water
        // with the duck's eyes above the water.
        boolean breathing = strict && safety.breathingAt(actual);
        if (suspended && safety.inspectWaterCorridor(previous, next, true) == EscapeStep.INVALID) {
            return EscapeStep.INVALID;
        }
        if (breathing) {
            // A suspended breathing duck may resume only if every remaining node and edge is
            // strictly safe.
            if (suspended && !safety.remainingPathIsSafe(path, index)) return EscapeStep.INVALID;
            // Breathing closes any open recovery window, so the next submersion starts a fresh
            // 30-tick one.
            attempt.waterRecoveryStarted = -1L;
            return EscapeStep.SAFE;
        }
        long now = duck.duckFamily().activeTicks();
        // An open window expires after 30 ticks or if the tick counter went backwards. Example:
        // opened at 500, tick 529 is still allowed and tick 530 is INVALID.
        if (attempt.waterRecoveryStarted >= 0L && (now < attempt.waterRecoveryStarted
                || now - attempt.waterRecoveryStarted >= 30L)) return EscapeStep.INVALID;
        // While suspended without breathing, the duck may only keep pausing inside an already open
        // window.
        if (suspended) return attempt.waterRecoveryStarted >= 0L ? EscapeStep.PAUSE_WATER_DEPTH : EscapeStep.INVALID;
        // A strict step that isn't breathing, such as eyes under water on a valid edge, proceeds
        // without opening a window.
        if (strict) return EscapeStep.SAFE;
        EscapeStep water = safety.inspectWaterCorridor(previous, next, false);
        if (water == EscapeStep.INVALID) return EscapeStep.INVALID;
        // The first non-strict water step opens the window; later ones reuse its start tick.
        if (attempt.waterRecoveryStarted < 0L) attempt.waterRecoveryStarted = now;
        return water;
    }

    void resetTransientState() {
    }

    /**
     * True if the cell's own path type is dangerous, or if its block or its fluid marks the cell
     * with a neighbour type outside the allowed set.
     */
    static boolean strictHazard(BlockGetter region, BlockPos p, FriendlyAnimal duck) {
        BlockState block = region.getBlockState(p);
        PathType raw = SafeEvaluator.rawType(region, p);
        if (Safety.dangerous(raw)) return true;
        PathType adjacent = block.getAdjacentBlockPathType(region, p, duck, raw);
        if (adjacent != null && !Safety.allowed(adjacent)) return true;
        adjacent = block.getFluidState().getAdjacentBlockPathType(region, p, duck, raw);
        return adjacent != null && !Safety.allowed(adjacent);
    }

    private static Result result(Status status) {
        return new Result(status, null);
    }

    private SafeRegion region(Bounds bounds) {
        Level level = duck.level();
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives (-18
        // gives -2). getChunkNow doesn't load chunks, so any chunk not already loaded makes the
        // whole query unavailable.
        for (int x = bounds.minX >> 4; x <= bounds.maxX >> 4; x++) {
            for (int z = bounds.minZ >> 4; z <= bounds.maxZ >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return null;
            }
        }
        return new SafeRegion(level, bounds);
    }

    private static final class Bounds {
        final BlockPos origin;
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;

        Bounds(BlockPos origin) {
            this.origin = origin.immutable();
            this.minX = origin.getX() - HORIZONTAL - MARGIN;
            this.maxX = origin.getX() + HORIZONTAL + MARGIN;
            this.minY = origin.getY() - VERTICAL - MARGIN;
            this.maxY = origin.getY() + VERTICAL + MARGIN;
            this.minZ = origin.getZ() - HORIZONTAL - MARGIN;
            this.maxZ = origin.getZ() + HORIZONTAL + MARGIN;
        }

        /**
         * Long subtraction keeps the differences from overflowing near the int limits.
         */
        boolean interior(BlockPos p) {
            return Math.abs((long) p.getX() - origin.getX()) <= HORIZONTAL
                    && Math.abs((long) p.getY() - origin.getY()) <= VERTICAL
                    && Math.abs((long) p.getZ() - origin.getZ()) <= HORIZONTAL;
        }

        /**
         * Inclusive test against the full box, margin included; this is the area the region reads
         * for real.
         */
        boolean margin(BlockPos p) {
            return p.getX() >= minX && p.getX() <= maxX && p.getY() >= minY && p.getY() <= maxY
                    && p.getZ() >= minZ && p.getZ() <= maxZ;
        }
    }

    private static final class SafeRegion extends PathNavigationRegion {
        private final Bounds bounds;

        SafeRegion(Level level, Bounds bounds) {
            super(level, new BlockPos(bounds.minX, bounds.minY, bounds.minZ),
                    new BlockPos(bounds.maxX, bounds.maxY, bounds.maxZ));
            this.bounds = bounds;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Cells outside the box or the build height read as bedrock, so pathing, hazard scans
            // and collisions all treat them as solid.
            return bounds.margin(pos) && !isOutsideBuildHeight(pos)
                    ? super.getBlockState(pos) : Blocks.BEDROCK.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluid comes from the block state so the bedrock rule also applies to fluids.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockGetter getChunkForCollisions(int x, int z) {
            // Collision lookups go through this region, so they see the bedrock substitution too.
            return this;
        }
    }

    private static final class FreshContext extends PathfindingContext {
        private final SafeRegion region;

        FreshContext(SafeRegion region, Mob mob) {
            super(region, mob);
            this.region = region;
        }

        @Override
        public PathType getPathTypeFromState(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            // Cells outside the region box are BLOCKED for the evaluator.
            if (!region.bounds.margin(pos) || region.isOutsideBuildHeight(pos)) return PathType.BLOCKED;
            super.getPathTypeFromState(x, y, z);
            // The returned type is computed from the region's block state at this cell on every
            // call.
            return SafeEvaluator.rawType(region, pos);
        }
    }

    private static final class Safety {
        final SafeRegion region;
        final Bounds bounds;
        final FriendlyAnimal duck;
        final FreshContext context;
        /**
         * Null for plain queries; then every route method falls back to strict checks.
         */
        final EscapeAttempt escape;

        Safety(SafeRegion region, Bounds bounds, FriendlyAnimal duck) {
            this(region, bounds, duck, null);
        }

        Safety(SafeRegion region, Bounds bounds, FriendlyAnimal duck, EscapeAttempt escape) {
            this.region = region;
            this.bounds = bounds;
            this.duck = duck;
            this.context = new FreshContext(region, duck);
            this.escape = escape;
        }

        BlockPos surfacePosition(BlockPos p) {
            // Example: a duck at y 64 in air over water at y 63 maps to the y 63 water cell.
            return region.getFluidState(p).isEmpty() && region.getFluidState(p.below()).is(FluidTags.WATER)
                    ? p.below() : p;
        }

        private static final Direction[] BANK_DIRECTIONS = {
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

        /**
         * Source water with air and no fluid directly above it.
         */
        boolean openSourceCell(BlockPos p) {
            FluidState fluid = region.getFluidState(p);
            return fluid.is(FluidTags.WATER) && fluid.isSource()
                    && region.getBlockState(p.above()).isAir()
                    && region.getFluidState(p.above()).isEmpty();
        }

        /**
         * Open source water whose four side neighbours are each open source water or a dry, full,
         * sturdy block; flowing water or a partial block beside it fails.
         */
        boolean surfaceWater(BlockPos p) {
            if (!openSourceCell(p)) return false;
            // Every side neighbour must be open source water itself or a dry,
            // full, sturdy bank; anything else keeps the cell closed.
            for (Direction direction : BANK_DIRECTIONS) {
                BlockPos neighbor = p.relative(direction);
                if (openSourceCell(neighbor)) continue;
                BlockState bank = region.getBlockState(neighbor);
                if (!bank.getFluidState().isEmpty()
                        || !bank.isFaceSturdy(region, neighbor, Direction.UP)
                        || !bank.isCollisionShapeFullBlock(region, neighbor)) return false;
            }
            return true;
        }

        double floor(BlockPos p) {
            // A floating duck's floor sits below the water top: with water height h at y 63, an
            // adult's floor is 63 + h - 0.28 and a baby's 63 + h - 0.14.
            if (surfaceWater(p)) {
                return p.getY() + region.getFluidState(p).getHeight(region, p) - (duck.isBaby() ? 0.14D : 0.28D);
            }
            return WalkNodeEvaluator.getFloorLevel(region, p);
        }

        boolean point(BlockPos p) {
            return point(p, false);
        }

        private boolean point(BlockPos p, boolean fireEgress) {
            if (!bounds.interior(p) || region.isOutsideBuildHeight(p)) return false;
            PathType type = WalkNodeEvaluator.getPathTypeStatic(context, p.mutable());
            // Under fire egress two more types pass: fire in a neighbour, and fire on the origin
            // cell itself when that cell holds an actual fire block.
            if (!allowed(type) && (!fireEgress
                    || type != PathType.FIRE_IN_NEIGHBOR
                    && (type != PathType.FIRE || !p.equals(escape.origin.cell)
                    || !concreteFire(region.getBlockState(p))))) return false;
            // Any hazard in the 3x3x3 cube around the cell rejects it.
            if (hazardNearby(p, fireEgress)) return false;
            boolean water = surfaceWater(p);
            // Fire-egress cells must be dry.
            if (fireEgress && !region.getFluidState(p).isEmpty()) return false;
            // The only fluid a strict cell may hold is surface water.
            if (!region.getFluidState(p).isEmpty() && !water) return false;
            if (!water) {
                // Dry cells need a dry block below whose top face is sturdy.
                BlockPos support = p.below();
                if (!region.getFluidState(support).isEmpty()
                        || !region.getBlockState(support).isFaceSturdy(region, support, Direction.UP)) return false;
            }
            double floor = floor(p);
            // A non-finite floor, or one more than a block from the cell's Y, rejects the cell.
            if (!Double.isFinite(floor) || floor < p.getY() - 1.0D || floor > p.getY() + 1.0D) return false;
            AABB body = body(p.getX() + 0.5D, floor, p.getZ() + 0.5D);
            // The duck's body at the cell centre, standing on the floor, must lie inside the world
            // border and hit no blocks.
            return region.getWorldBorder().isWithinBounds(body) && region.noBlockCollision(duck, body);
        }

        boolean hazardNearby(BlockPos center, boolean fireEgress) {
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        BlockPos p = center.offset(x, y, z);
                        if (hazardAt(p, fireEgress)) return true;
                    }
                }
            }
            return false;
        }

        /**
         * Under fire egress the recorded initial fire cells may be fire or next to fire;
         * fluid-based neighbour types still follow strict rules.
         */
        private boolean hazardAt(BlockPos p, boolean fireEgress) {
            if (!fireEgress) return strictHazard(region, p, duck);
            BlockState block = region.getBlockState(p);
            PathType raw = SafeEvaluator.rawType(region, p);
            boolean initialFire = fireEgress && raw == PathType.FIRE && concreteFire(block)
                    && escape.origin.fire.contains(p);
            if (dangerous(raw) && !initialFire) return true;
            PathType adjacent = block.getAdjacentBlockPathType(region, p, duck, raw);
            if (adjacent != null && !allowed(adjacent) && (!initialFire || !fireType(adjacent))) return true;
            adjacent = block.getFluidState().getAdjacentBlockPathType(region, p, duck, raw);
            return adjacent != null && !allowed(adjacent);
        }

        static boolean concreteFire(BlockState state) {
            return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
        }

        private static boolean fireType(PathType type) {
            return type == PathType.FIRE || type == PathType.FIRE_IN_NEIGHBOR;
        }

        /**
         * Horizontal Manhattan distance from the origin cell; Y is ignored.
         */
        private int originDistance(BlockPos p) {
            return Math.abs(p.getX() - escape.origin.cell.getX())
                    + Math.abs(p.getZ() - escape.origin.cell.getZ());
        }

        boolean routePoint(BlockPos p) {
            if (point(p)) return true;
            // The relaxed check applies only while egress is open, on the origin's level, and
            // within one block of the origin horizontally.
            return escape != null && escape.needsEgress()
                    && p.getY() == escape.origin.cell.getY()
                    && originDistance(p) <= 1 && point(p, true);
        }

        boolean routeEdge(BlockPos from, BlockPos to) {
            if (escape == null || !escape.needsEgress()) return edge(from, to);
            boolean fromSafe = point(from);
            boolean toSafe = point(to);
            if (fromSafe && toSafe) return edge(from, to);
            // Leaving an unsafe start: one level block at a time, moving away from
            // the origin and from the initial fire.
            if (fromSafe || escape == null || !escape.needsEgress() || !routePoint(from) || !routePoint(to)
                    || from.getY() != to.getY()
                    || Math.abs(from.getX() - to.getX()) + Math.abs(from.getZ() - to.getZ()) != 1
                    || originDistance(to) != originDistance(from) + 1 || originDistance(to) > 2) return false;
            Vec3 a = new Vec3(from.getX() + 0.5D, floor(from), from.getZ() + 0.5D);
            Vec3 b = new Vec3(to.getX() + 0.5D, floor(to), to.getZ() + 0.5D);
            return Math.abs(a.y - b.y) <= 1.00001D && outward(a, b) && clearStep(a, b)
                    && onlyInitialFireContact(a, b);
        }

        boolean outward(Vec3 from, Vec3 to) {
            for (BlockPos fire : escape.origin.fire) {
                double dx = to.x - from.x;
                double dz = to.z - from.z;
                // The dot product of (start minus fire centre) and the move direction may not be
                // negative: moves may run sideways but never toward a recorded fire. Example: fire
                // centre x 0.5, start x 1.5, dx -1 gives -1 and fails.
                if ((from.x - fire.getX() - 0.5D) * dx + (from.z - fire.getZ() - 0.5D) * dz < -1.0E-5D) {
                    return false;
                }
            }
            return true;
        }

        boolean onlyInitialFireContact(Vec3 from, Vec3 to) {
            // The sweep box spans the body at both ends; any recorded fire cell it touches must
            // already have touched the starting body. With no recorded fire this always passes.
            AABB sweep = body(from.x, from.y, from.z).minmax(body(to.x, to.y, to.z));
            for (BlockPos fire : escape.origin.fire) {
                AABB cell = new AABB(fire.getX(), fire.getY(), fire.getZ(),
                        fire.getX() + 1.0D, fire.getY() + 1.0D, fire.getZ() + 1.0D);
                if (sweep.intersects(cell) && !escape.origin.body.intersects(cell)) return false;
            }
            return true;
        }


        /**
         * Same live-position test as nextStepIsSafe: block span, a Y band from 0.15 below to 1.5
         * above, and a clear move to the next cell.
         */
        boolean liveStep(BlockPos previous, BlockPos next) {
            double x = duck.getX();
            double z = duck.getZ();
            if (x < Math.min(previous.getX(), next.getX()) || x > Math.max(previous.getX(), next.getX()) + 1.0D
                    || z < Math.min(previous.getZ(), next.getZ()) || z > Math.max(previous.getZ(), next.getZ()) + 1.0D) {
                return false;
            }
            double low = Math.min(floor(previous), floor(next));
            double high = Math.max(floor(previous), floor(next));
            if (duck.getY() < low - 0.15D || duck.getY() > high + 1.5D) return false;
            return clearStep(duck.position(), new Vec3(next.getX() + 0.5D, floor(next), next.getZ() + 0.5D));
        }

        boolean breathingAt(BlockPos actual) {
            if (!point(actual)) return false;
            if (region.getFluidState(actual).isEmpty()) return true;
            if (!surfaceWater(actual)) return false;
            // The duck breathes when its eyes are at or above the water top and not reported
            // inside water.
            double surface = actual.getY() + region.getFluidState(actual).getHeight(region, actual);
            return Double.isFinite(surface) && duck.getEyeY() >= surface && !duck.isEyeInFluid(FluidTags.WATER);
        }

        boolean remainingPathIsSafe(Path path, int index) {
            for (int i = index; i < path.getNodeCount(); i++) {
                if (!point(path.getNodePos(i)) || (i > 0 && !edge(path.getNodePos(i - 1), path.getNodePos(i)))) return false;
            }
            return true;
        }

        EscapeStep inspectWaterCorridor(BlockPos previous, BlockPos next, boolean allowStrictHeight) {
            // Corridors apply only after egress closes, between two surface-water cells on one
            // level joined by a strict edge.
            if (escape == null || escape.needsEgress() || previous.getY() != next.getY()
                    || !surfaceWater(previous) || !surfaceWater(next)
                    || !edge(previous, next)) return EscapeStep.INVALID;
            double surface = next.getY() + region.getFluidState(next).getHeight(region, next);
            double previousSurface = previous.getY()
                    + region.getFluidState(previous).getHeight(region, previous);
            if (!Double.isFinite(surface) || !Double.isFinite(previousSurface)
                    || Math.abs(surface - previousSurface) > 1.0E-5D) return EscapeStep.INVALID;
            double x = duck.getX();
            double y = duck.getY();
            double z = duck.getZ();
            double waypointY = floor(next);
            // Without relaxed height the duck must be more than 0.15 below the waypoint floor,
            // i.e. sunk; it may never be more than 1.5 above the higher floor.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || (!allowStrictHeight && y >= waypointY - 0.15D)
                    || y > Math.max(floor(previous), waypointY) + 1.5D
                    || x < Math.min(previous.getX(), next.getX())
                    || x > Math.max(previous.getX(), next.getX()) + 1.0D
                    || z < Math.min(previous.getZ(), next.getZ())
                    || z > Math.max(previous.getZ(), next.getZ()) + 1.0D) return EscapeStep.INVALID;

            Vec3 destination = new Vec3(next.getX() + 0.5D, waypointY, next.getZ() + 0.5D);
            // The sweep covers rising straight up in place to the waypoint height and then moving
            // to the destination.
            AABB sweep = body(x, y, z).minmax(body(x, waypointY, z))
                    .minmax(body(destination.x, destination.y, destination.z));
            if (!region.getWorldBorder().isWithinBounds(sweep)) return EscapeStep.INVALID;
            int minX = (int) Math.floor(sweep.minX);
            // nextDown stops a box that ends exactly on a block boundary from counting the next
            // block.
            int maxX = (int) Math.floor(Math.nextDown(sweep.maxX));
            int minZ = (int) Math.floor(sweep.minZ);
            int maxZ = (int) Math.floor(Math.nextDown(sweep.maxZ));
            int topY = next.getY();
            int minY = Math.min((int) Math.floor(y), topY);
            // The sweep may span at most 3 by 3 columns and 2 layers, and a one-block ring around
            // it must still fit inside the region.
            if (maxX - minX + 1 > 3 || maxZ - minZ + 1 > 3 || minY > topY || topY - minY + 1 > 2
                    || !bounds.margin(new BlockPos(minX - 1, minY - 1, minZ - 1))
                    || !bounds.margin(new BlockPos(maxX + 1, topY + 1, maxZ + 1))) return EscapeStep.INVALID;

            // Each swept column needs a strictly safe surface-water top at the same water height,
            // with only source water from the duck's depth up to the top.
            for (int bx = minX; bx <= maxX; bx++) for (int bz = minZ; bz <= maxZ; bz++) {
                BlockPos top = new BlockPos(bx, topY, bz);
                if (!surfaceWater(top) || !point(top)) return EscapeStep.INVALID;
                double columnSurface = topY + region.getFluidState(top).getHeight(region, top);
                if (!Double.isFinite(columnSurface) || Math.abs(surface - columnSurface) > 1.0E-5D) {
                    return EscapeStep.INVALID;
                }
                for (int by = minY; by <= topY; by++) {
                    FluidState fluid = region.getFluidState(new BlockPos(bx, by, bz));
                    if (!fluid.is(FluidTags.WATER) || !fluid.isSource()) return EscapeStep.INVALID;
                }
            }
            // Within the one-block ring around the sweep, flowing water or any strict hazard
            // rejects the corridor.
            for (int bx = minX - 1; bx <= maxX + 1; bx++) for (int by = minY - 1; by <= topY + 1; by++) {
                for (int bz = minZ - 1; bz <= maxZ + 1; bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    FluidState fluid = region.getFluidState(p);
                    if ((fluid.is(FluidTags.WATER) && !fluid.isSource()) || hazardAt(p, false)) {
                        return EscapeStep.INVALID;
                    }
                }
            }
            if (!clearStep(duck.position(), destination)) return EscapeStep.INVALID;
            // More than a block below the water top means the duck should pause. Example: top
            // 63.9, duck at 62.5 pauses; at 63.2 it may move.
            return y < surface - 1.0D ? EscapeStep.PAUSE_WATER_DEPTH : EscapeStep.SAFE;
        }

        static boolean dangerous(PathType type) {
            return switch (type) {
                case LAVA, FIRE, FIRE_IN_NEIGHBOR, DAMAGING, DAMAGING_IN_NEIGHBOR, DAMAGE_CAUTIOUS,
                        POWDER_SNOW, ON_TOP_OF_POWDER_SNOW, BIG_MOBS_CLOSE_TO_DANGER -> true;
                default -> false;
            };
        }

        boolean edge(BlockPos from, BlockPos to) {
            int dx = Math.abs(from.getX() - to.getX());
            int dz = Math.abs(from.getZ() - to.getZ());
            // Only the same column or one cardinal neighbour, at most one block up or down.
            if (dx + dz > 1 || Math.abs(from.getY() - to.getY()) > 1) return false;
            if (!point(from) || !point(to)) return false;
            double fromY = floor(from);
            double toY = floor(to);
            // The floors, which may be fractional on water, may differ by at most one block plus a
            // small tolerance.
            if (fromY - toY > 1.00001D || toY - fromY > 1.00001D) return false;
            return clearStep(new Vec3(from.getX() + 0.5D, fromY, from.getZ() + 0.5D),
                    new Vec3(to.getX() + 0.5D, toY, to.getZ() + 0.5D));
        }

        /**
         * Tests three swept boxes: rising at the start to the higher floor, crossing at that
         * height, then settling at the end, so steps up or down need headroom.
         */
        boolean clearStep(Vec3 from, Vec3 to) {
            double high = Math.max(from.y, to.y);
            AABB departure = body(from.x, from.y, from.z).minmax(body(from.x, high, from.z));
            AABB crossing = body(from.x, high, from.z).minmax(body(to.x, high, to.z));
            AABB arrival = body(to.x, high, to.z).minmax(body(to.x, to.y, to.z));
            return region.noBlockCollision(duck, departure) && region.noBlockCollision(duck, crossing)
                    && region.noBlockCollision(duck, arrival);
        }

        AABB body(double x, double y, double z) {
            double half = duck.getBbWidth() * 0.5D;
            // The box starts 1e-5 above its floor so a body resting on a block doesn't count as
            // hitting it.
            return new AABB(x - half, y + 1.0E-5D, z - half, x + half, y + duck.getBbHeight(), z + half);
        }

        static boolean allowed(PathType type) {
            return switch (type) {
                case WALKABLE, WALKABLE_DOOR, DOOR_OPEN, WATER, WATER_BORDER -> true;
                default -> false;
            };
        }
    }

    private static final class SafeEvaluator extends AmphibiousNodeEvaluator {
        final Safety safety;

        SafeEvaluator(Safety safety) {
            // Open doors may be crossed but closed doors aren't opened, and fences aren't walked
            // over.
            super(false);
            this.safety = safety;
            setCanPassDoors(true);
            setCanOpenDoors(false);
            setCanWalkOverFences(false);
        }

        @Override
        public void prepare(PathNavigationRegion region, Mob mob) {
            super.prepare(region, mob);
            // Walking and shoreline cells cost nothing extra during the search; find restores the
            // duck's own values afterwards.
            mob.setPathfindingMalus(PathType.WALKABLE, 0.0F);
            mob.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
            // Swapping in FreshContext makes the search see bounds-limited types read from the
            // region.
            this.currentContext = new FreshContext(safety.region, mob);
        }

        @Override
        public void done() {
            // Skips the superclass cleanup when prepare never ran and no mob is set.
            if (mob != null) super.done();
        }

        @Override
        public Node getStart() {
            BlockPos at = safety.surfacePosition(safety.duck.blockPosition());
            // On surface water or during open egress the exact duck cell is used as the start;
            // otherwise the superclass picks it. A start that isn't a route point ends the search
            // with no path.
            Node start = safety.surfaceWater(at) || safety.escape != null && safety.escape.needsEgress()
                    ? getStartNode(at) : super.getStart();
            return start != null && safety.routePoint(start.asBlockPos()) ? start : null;
        }

        @Override
        protected Node findAcceptedNode(int x, int y, int z, int step, double floor,
                Direction direction, PathType type) {
            // Candidates outside the interior box are dropped before the superclass accepts them.
            if (!safety.bounds.interior(new BlockPos(x, y, z))) return null;
            return super.findAcceptedNode(x, y, z, step, floor, direction, type);
        }

        @Override
        public int getNeighbors(Node[] output, Node node) {
            // Keeps only neighbours reachable by a route edge, packed at the front of the array,
            // and nulls the leftover slots so the returned count matches.
            int count = super.getNeighbors(output, node);
            int accepted = 0;
            for (int i = 0; i < count; i++) {
                Node next = output[i];
                if (next != null && safety.routeEdge(node.asBlockPos(), next.asBlockPos())) {
                    output[accepted++] = next;
                }
            }
            for (int i = accepted; i < count; i++) output[i] = null;
            return accepted;
        }

        /**
         * Path type from the cell's block state alone, without the neighbour checks.
         */
        static PathType rawType(BlockGetter region, BlockPos p) {
            return getPathTypeFromState(region, p);
        }
    }
}
