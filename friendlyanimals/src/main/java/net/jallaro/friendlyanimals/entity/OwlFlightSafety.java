/*
 * Answers whether an owl can occupy a point, fly a straight line between two points, or settle
 * onto a block, using a bounded read-only view of the world around an origin block. The
 * constructor captures only chunks that are already loaded within 18 blocks of the origin, and
 * every block query then passes through getBlockState, which enforces that window and a read
 * budget. A read outside the window, a missing chunk, an exhausted budget, a throwing block
 * callback or too many nearby living entities sets the sticky blocked flag. After that, clear,
 * segment and perch all return false and available reports false. Block states, hazard and support
 * verdicts, collision shapes and entity boxes are cached for the instance's lifetime and never
 * refreshed.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Continuation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The shape, face and hazard queries below receive this object as their BlockGetter, so they read
 * through the same bounded, cached window rather than the live level.
 */
final class OwlFlightSafety implements BlockGetter {
    private static final int RADIUS = 18;
    /**
     * Counts every getBlockState call, cache hits included, so it bounds total work rather than
     * distinct blocks.
     */
    private static final int MAX_READS = 6_000;
    /**
     * With STEP of 0.25 this caps a segment at 64 blocks.
     */
    private static final int MAX_SEGMENT_STEPS = 256;
    private static final int MAX_LIVING_VISITS = 64;
    private static final int MAX_SHAPE_BOXES = 128;
    private static final double STEP = 0.25;
    /**
     * Pushes the envelope bottom just below the feet, so it always reaches the block layer
     * underneath: feet.y 64.0 gives minY 63.98, which scans layer 63.
     */
    private static final double LOWER_MARGIN = 0.02;
    private static final double EPSILON = 1.0E-5D;

    private final FriendlyAnimal owl;
    private final BlockPos origin;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockState> cells = new HashMap<>();
    private final Map<BlockPos, Boolean> hazards = new HashMap<>();
    private final Map<BlockPos, Boolean> supports = new HashMap<>();
    private final Map<BlockPos, List<AABB>> shapes = new HashMap<>();
    private final List<AABB> neighbors = new ArrayList<>();
    private final double wingRadius;
    private final double foldedRadius;
    private final double height;
    /**
     * Sticky: once set it is never cleared, and all later reads return bedrock.
     */
    private boolean blocked;
    private boolean crowdRead;
    private int reads;

    OwlFlightSafety(FriendlyAnimal owl, BlockPos origin) {
        this.owl = owl;
        this.origin = origin.immutable();
        // Each size has a floor by age. For example, an adult 0.6 wide gets wingRadius max(0.9,
        // 0.4) = 0.9 and foldedRadius max(0.4, 0.32) = 0.4.
        this.wingRadius = Math.max(owl.isBaby() ? 0.6D : 0.9D, owl.getBbWidth() * 0.5D + 0.1D);
        this.foldedRadius = Math.max(owl.isBaby() ? 0.28D : 0.4D, owl.getBbWidth() * 0.5D + 0.02D);
        this.height = Math.max(owl.isBaby() ? 0.6D : 0.95D, owl.getBbHeight() + 0.1D);
        if (!(owl.level() instanceof ServerLevel) || !this.within(this.origin)
                || !Double.isFinite(this.wingRadius) || !Double.isFinite(this.foldedRadius)
                || !Double.isFinite(this.height)) {
            this.blocked = true;
            return;
        }
        // Subtraction binds before the shift, and the arithmetic shift floors negatives: origin x
        // 5 gives chunks -13>>4 = -1 through 23>>4 = 1. getChunkNow never loads a chunk, so any
        // unloaded chunk in range blocks the instance.
        for (int cx = origin.getX() - RADIUS >> 4; cx <= origin.getX() + RADIUS >> 4; cx++) {
            for (int cz = origin.getZ() - RADIUS >> 4; cz <= origin.getZ() + RADIUS >> 4; cz++) {
                LevelChunk chunk = owl.level().getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    this.blocked = true;
                } else {
                    this.chunks.put(chunkKey(cx, cz), chunk);
                }
            }
        }
        if (this.chunks.size() > 16) {
            this.blocked = true;
        }
    }

    boolean available() {
        return !this.blocked;
    }

    private static long chunkKey(int x, int z) {
        // Parsed as (x << 32) ^ (z & mask), so x fills the high 32 bits and z the low 32, and
        // distinct chunk pairs never share a key.
        return (long) x << 32 ^ (long) z & 0xFFFFFFFFL;
    }

    private boolean within(BlockPos pos) {
        // The long casts keep the differences from overflowing near the int limits.
        return Math.abs((long) pos.getX() - this.origin.getX()) <= RADIUS
                && Math.abs((long) pos.getY() - this.origin.getY()) <= RADIUS
                && Math.abs((long) pos.getZ() - this.origin.getZ()) <= RADIUS
                && !this.owl.level().isOutsideBuildHeight(pos)
                && this.owl.level().getWorldBorder().isWithinBounds(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Because of short-circuiting, reads only grows on an unblocked, in-window call. Returning
        // bedrock means a caller that ignores the flag still sees a solid block.
        if (this.blocked || !this.within(pos) || ++this.reads > MAX_READS) {
            this.blocked = true;
            return Blocks.BEDROCK.defaultBlockState();
        }
        BlockState cached = this.cells.get(pos);
        if (cached != null) {
            return cached;
        }
        LevelChunk chunk = this.chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk == null) {
            this.blocked = true;
            return Blocks.BEDROCK.defaultBlockState();
        }
        BlockState state = chunk.getBlockState(pos);
        // Stored under an immutable copy because callers pass positions that may be mutable.
        this.cells.put(pos.immutable(), state);
        return state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return this.getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Called for its checks: an out-of-window or over-budget request sets blocked, and the
        // method then returns null.
        this.getBlockState(pos);
        LevelChunk chunk = this.chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return this.blocked || chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
    }

    @Override
    public int getHeight() {
        return this.owl.level().getHeight();
    }

    @Override
    public int getMinY() {
        return this.owl.level().getMinY();
    }

    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /**
     * Spans the feet-centred square of the given radius, from LOWER_MARGIN below the feet up to
     * the owl's padded height.
     */
    private AABB envelope(Vec3 feet, double radius) {
        return new AABB(feet.x - radius, feet.y - LOWER_MARGIN, feet.z - radius,
                feet.x + radius, feet.y + this.height, feet.z + radius);
    }

    /**
     * The low bound sits one block inside the window, and the high bound at its edge keeps
     * floor(nextDown(max)) one block inside. That leaves room for the extra ring blocksClear scans
     * and for the neighbour checks on touched cells, all within RADIUS. The build-height bounds
     * keep the same one-block gap.
     */
    private boolean inside(AABB volume) {
        return !this.blocked && Double.isFinite(volume.minX) && Double.isFinite(volume.minY)
                && Double.isFinite(volume.minZ) && Double.isFinite(volume.maxX)
                && Double.isFinite(volume.maxY) && Double.isFinite(volume.maxZ)
                && this.owl.level().getWorldBorder().isWithinBounds(volume)
                && volume.minX >= this.origin.getX() - RADIUS + 1.0D
                && volume.minY >= this.origin.getY() - RADIUS + 1.0D
                && volume.minZ >= this.origin.getZ() - RADIUS + 1.0D
                && volume.maxX <= this.origin.getX() + RADIUS
                && volume.maxY <= this.origin.getY() + RADIUS
                && volume.maxZ <= this.origin.getZ() + RADIUS
                && volume.minY >= this.getMinY() + 1.0D
                && volume.maxY <= this.getMinY() + (double) this.getHeight() - 1.0D;
    }

    /**
     * A verdict computed while the window blocked is not cached, since it may rest on substituted
     * bedrock.
     */
    private boolean hazard(BlockPos pos) {
        if (this.blocked) {
            return true;
        }
        Boolean cached = this.hazards.get(pos);
        if (cached != null) {
            return cached;
        }
        boolean unsafe = DuckFamilyPathing.strictHazard(this, pos, this.owl);
        if (!this.blocked) {
            this.hazards.put(pos.immutable(), unsafe);
        }
        return unsafe || this.blocked;
    }

    /**
     * Covers the 3x3x3 cube, pos itself included.
     */
    private boolean neighborsSafe(BlockPos pos) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (this.hazard(pos.offset(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return !this.blocked;
    }

    /**
     * A cached state skips getBlockState, so rescanning the same cells does not use up the read
     * budget.
     */
    private BlockState observedState(BlockPos pos) {
        BlockState cached = this.cells.get(pos);
        return cached != null ? cached : this.getBlockState(pos);
    }

    /**
     * A floor block must be dry, be leaves or have a sturdy top face, be a full collision cube,
     * and have no hazard in its 3x3x3 cube.
     */
    private boolean fullSupport(BlockPos pos, BlockState state) {
        if (this.blocked) {
            return false;
        }
        Boolean cached = this.supports.get(pos);
        if (cached != null) {
            return cached;
        }
        boolean safe = state.getFluidState().isEmpty()
                && (state.is(BlockTags.LEAVES) || state.isFaceSturdy(this, pos, Direction.UP))
                && state.isCollisionShapeFullBlock(this, pos)
                && this.neighborsSafe(pos)
                && !this.blocked;
        if (!this.blocked) {
            this.supports.put(pos.immutable(), safe);
        }
        return safe;
    }

    /**
     * The feet must sit within EPSILON of a whole block height. Every column under the folded
     * footprint, one layer below, must be full support, and with treeOnly it must also be leaves
     * or logs.
     */
    private boolean supported(Vec3 feet, boolean treeOnly) {
        if (this.blocked || !finite(feet) || Math.abs(feet.y - Math.rint(feet.y)) > EPSILON) {
            return false;
        }
        AABB folded = this.envelope(feet, this.foldedRadius);
        if (!this.inside(folded)) {
            return false;
        }
        int minX = (int) Math.floor(folded.minX);
        // nextDown keeps a max edge that lies exactly on a block boundary out of the next column.
        // With foldedRadius 0.4, feet x 10.5 spans 10.1..10.9 and scans column 10 only, while feet
        // x 10.2 spans 9.8..10.6 and scans columns 9 and 10.
        int maxX = (int) Math.floor(Math.nextDown(folded.maxX));
        int minZ = (int) Math.floor(folded.minZ);
        int maxZ = (int) Math.floor(Math.nextDown(folded.maxZ));
        int floorY = (int) Math.rint(feet.y) - 1;
        try {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, floorY, z);
                    BlockState state = this.getBlockState(pos);
                    if (this.blocked || treeOnly && !state.is(BlockTags.LEAVES)
                            && !state.is(BlockTags.LOGS)) {
                        return false;
                    }
                    if (!this.fullSupport(pos, state)) {
                        return false;
                    }
                }
            }
        } catch (RuntimeException invalidBlockCallback) {
            this.blocked = true;
            return false;
        }
        return !this.blocked;
    }

    /**
     * Marks the floor blocks the wing envelope may rest on. With wingRadius 0.9 the radius is
     * 1.15, so feet x 10.5 covers columns 9 through 11.
     */
    private SupportContact contactAt(Vec3 feet) {
        double radius = this.wingRadius + 0.25D;
        return new SupportContact(Math.rint(feet.y),
                (int) Math.floor(feet.x - radius), (int) Math.floor(Math.nextDown(feet.x + radius)),
                (int) Math.floor(feet.z - radius), (int) Math.floor(Math.nextDown(feet.z + radius)));
    }

    /**
     * Accepts a cell only when it lies in the layer directly under the contact floor and inside
     * its footprint, when the volume dips no lower than that floor minus the margin, and when it
     * is full support.
     */
    private boolean contactAllows(AABB volume, BlockPos pos, BlockState state, SupportContact contact) {
        return contact != null && pos.getY() == (int) contact.floor() - 1
                && pos.getX() >= contact.minX() && pos.getX() <= contact.maxX()
                && pos.getZ() >= contact.minZ() && pos.getZ() <= contact.maxZ()
                && volume.minY >= contact.floor() - LOWER_MARGIN - EPSILON
                && this.fullSupport(pos, state);
    }

    /**
     * Scans every block the volume touches plus a one-block ring, because a collision shape can
     * reach outside its own cell. A touched cell fails on leaves that are not support, on fluid,
     * or on a nearby hazard. Any cell fails if one of its collision boxes intersects the volume,
     * unless it is an allowed floor contact.
     */
    private boolean blocksClear(AABB volume, SupportContact first, SupportContact last) {
        if (!this.inside(volume)) {
            return false;
        }
        int minX = (int) Math.floor(volume.minX);
        int maxX = (int) Math.floor(Math.nextDown(volume.maxX));
        int minY = (int) Math.floor(volume.minY);
        int maxY = (int) Math.floor(Math.nextDown(volume.maxY));
        int minZ = (int) Math.floor(volume.minZ);
        int maxZ = (int) Math.floor(Math.nextDown(volume.maxZ));
        CollisionContext context = CollisionContext.of(this.owl);
        try {
            for (int x = minX - 1; x <= maxX + 1; x++) {
                for (int y = minY - 1; y <= maxY + 1; y++) {
                    for (int z = minZ - 1; z <= maxZ + 1; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState state = this.observedState(pos);
                        boolean touched = x >= minX && x <= maxX && y >= minY && y <= maxY
                                && z >= minZ && z <= maxZ;
                        boolean supportContact = this.contactAllows(volume, pos, state, first)
                                || this.contactAllows(volume, pos, state, last);
                        // Leaves are rejected inside the volume even when their boxes would not
                        // intersect, unless they are the floor being stood on.
                        if (this.blocked || touched && (!supportContact && state.is(BlockTags.LEAVES)
                                || !state.getFluidState().isEmpty() || !this.neighborsSafe(pos))) {
                            return false;
                        }
                        // A support contact is skipped because the envelope overlaps it by
                        // LOWER_MARGIN by design.
                        if (supportContact) {
                            continue;
                        }
                        List<AABB> boxes = this.shapes.get(pos);
                        if (boxes == null) {
                            boxes = state.getCollisionShape(this, pos, context).toAabbs();
                            // A shape with more than MAX_SHAPE_BOXES boxes blocks the instance
                            // instead of being tested.
                            if (this.blocked || boxes.size() > MAX_SHAPE_BOXES) {
                                this.blocked = true;
                                return false;
                            }
                            this.shapes.put(pos.immutable(), boxes);
                        }
                        for (AABB box : boxes) {
                            // Collision boxes are relative to their cell, so they are moved to
                            // world coordinates before the test.
                            if (box.move(x, y, z).intersects(volume)) {
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException invalidBlockCallback) {
            this.blocked = true;
            return false;
        }
        return !this.blocked;
    }

    private boolean crowdClear(AABB volume) {
        if (!this.inside(volume)) {
            return false;
        }
        // Living entities in the whole window are collected once, on the first call, and later
        // calls reuse those boxes. Movement after that first read is not seen.
        if (!this.crowdRead) {
            this.crowdRead = true;
            // A one-element array so the lambda can update the count.
            int[] visits = { 0 };
            AABB region = new AABB(this.origin.getX() - RADIUS, this.origin.getY() - RADIUS,
                    this.origin.getZ() - RADIUS, this.origin.getX() + RADIUS + 1.0D,
                    this.origin.getY() + RADIUS + 1.0D, this.origin.getZ() + RADIUS + 1.0D);
            ((ServerLevel) this.owl.level()).getEntities().get(
                    EntityTypeTest.forClass(LivingEntity.class), region, (LivingEntity entity) -> {
                        // The 64th entity visited, the owl included, blocks the instance and stops
                        // the search.
                        if (++visits[0] >= MAX_LIVING_VISITS) {
                            this.blocked = true;
                            return Continuation.ABORT;
                        }
                        if (entity != this.owl && entity.isAlive() && !entity.isRemoved()
                                && !entity.isSpectator()) {
                            this.neighbors.add(entity.getBoundingBox());
                        }
                        return Continuation.CONTINUE;
                    });
        }
        if (this.blocked) {
            return false;
        }
        for (AABB other : this.neighbors) {
            if (other.intersects(volume)) {
                return false;
            }
        }
        return true;
    }

    boolean clear(Vec3 feet) {
        if (this.blocked || !finite(feet)) {
            return false;
        }
        AABB volume = this.envelope(feet, this.wingRadius);
        if (!this.inside(volume)) {
            return false;
        }
        // When the feet stand on full support, the floor under the wing footprint may overlap the
        // envelope without failing.
        SupportContact contact = this.supported(feet, false) ? this.contactAt(feet) : null;
        return this.blocksClear(volume, contact, null) && this.crowdClear(volume);
    }

    boolean segment(Vec3 from, Vec3 to) {
        if (this.blocked || !finite(from) || !finite(to)
                || !this.inside(this.envelope(from, this.wingRadius))
                || !this.inside(this.envelope(to, this.wingRadius))) {
            return false;
        }
        double distance = from.distanceTo(to);
        // Samples every quarter block: a 1.0 distance gives 4 steps, and 64.1 gives 257, which is
        // rejected.
        int steps = Math.max(1, (int) Math.ceil(distance / STEP));
        if (!Double.isFinite(distance) || steps > MAX_SEGMENT_STEPS) {
            return false;
        }
        SupportContact departure = this.supported(from, false) ? this.contactAt(from) : null;
        SupportContact arrival = this.supported(to, false) ? this.contactAt(to) : null;
        AABB previous = this.envelope(from, this.wingRadius);
        for (int i = 1; i <= steps; i++) {
            AABB next = this.envelope(from.lerp(to, (double) i / steps), this.wingRadius);
            // Tests the box enclosing two consecutive envelopes, so the space between samples is
            // covered too.
            AABB sweep = previous.minmax(next);
            // The departure floor may be touched only on the first step and the arrival floor only
            // on the last, so a path that scrapes any other floor fails.
            if (!this.blocksClear(sweep, i == 1 ? departure : null, i == steps ? arrival : null)
                    || !this.crowdClear(sweep)) {
                return false;
            }
            previous = next;
        }
        return !this.blocked;
    }

    /**
     * The folded footprint must rest on support, the wing envelope must be clear a quarter block
     * above, and the folded body must descend from there to the feet without hitting anything but
     * the floor.
     */
    boolean perch(Vec3 feet, boolean treeOnly) {
        if (!this.supported(feet, treeOnly)) {
            return false;
        }
        AABB folded = this.envelope(feet, this.foldedRadius);
        Vec3 approach = feet.add(0.0D, 0.25D, 0.0D);
        return !this.blocked && this.clear(approach)
                && this.blocksClear(folded.minmax(this.envelope(approach, this.foldedRadius)),
                        this.contactAt(feet), null)
                && this.crowdClear(folded);
    }

    private record SupportContact(double floor, int minX, int maxX, int minZ, int maxZ) {
    }
}
