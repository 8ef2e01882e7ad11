/*
 * Answers flight-safety questions for a duck from a cached view of chunks that were already loaded
 * around an origin. Block reads stay inside a box 10 blocks out horizontally and from 2 below to 4
 * above the origin, and are capped at DuckFlightPolicy.MAX_CELLS distinct positions. Any read past
 * these limits sets a flag that is never cleared, and the support, clear, landing and crowd
 * queries then report unsafe. The block cache, hazard cache and visit count last for the life of
 * one instance.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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

final class DuckFlightSafety implements BlockGetter {
	private final FriendlyAnimal duck;
	private final BlockPos origin;
	/**
	 * Filled only by the constructor, and only with chunks getChunkNow already returned, so later
	 * reads never fetch chunks from the level.
	 */
	private final Map<Long, LevelChunk> chunks = new HashMap<>();
	private final Map<BlockPos, BlockState> cells = new HashMap<>();
	private final Map<BlockPos, Boolean> hazards = new HashMap<>();
	private boolean blocked;
	private int livingVisits;

	DuckFlightSafety(FriendlyAnimal duck, BlockPos origin) {
		this.duck = duck;
		this.origin = origin.immutable();
		// Chunk coordinates come from origin ±10 shifted by 4; for example, origin x 15 covers
		// blocks 5..25, which are chunks 0 and 1. A chunk that is not loaded makes the whole check
		// unavailable instead of loading it.
		for (int x = (origin.getX() - 10) >> 4; x <= (origin.getX() + 10) >> 4; x++) {
			for (int z = (origin.getZ() - 10) >> 4; z <= (origin.getZ() + 10) >> 4; z++) {
				LevelChunk chunk = duck.level().getChunkSource().getChunkNow(x, z);
				if (chunk == null) {
					this.blocked = true;
				} else {
					this.chunks.put(key(x, z), chunk);
				}
			}
		}
		if (this.chunks.size() > 9) {
			this.blocked = true;
		}
	}

	private static long key(int x, int z) {
		// Chunk x goes in the high 32 bits and z in the low 32 bits. Masking z stops a negative z
		// from sign-extending over x; for example, (1, -1) becomes 0x1_FFFFFFFF.
		return (long) x << 32 ^ (z & 0xFFFFFFFFL);
	}

	boolean available() {
		return !this.blocked;
	}

	int cellsRead() {
		return this.cells.size();
	}

	int chunksChecked() {
		return this.chunks.size();
	}

	int livingVisits() {
		return this.livingVisits;
	}

	private boolean within(BlockPos p) {
		// The subtraction is widened to long so extreme coordinates cannot overflow.
		return Math.abs((long) p.getX() - this.origin.getX()) <= 10L
			&& Math.abs((long) p.getZ() - this.origin.getZ()) <= 10L
			&& p.getY() >= this.origin.getY() - 2 && p.getY() <= this.origin.getY() + 4
			&& !this.duck.level().isOutsideBuildHeight(p);
	}

	// Reads outside the scanned region or past the read budget mark the check as blocked and act as solid bedrock.
	@Override
	public BlockState getBlockState(BlockPos p) {
		if (this.blocked || !within(p)) {
			this.blocked = true;
			return Blocks.BEDROCK.defaultBlockState();
		}
		// Repeat reads come from the cache and do not use up the budget.
		BlockState cached = this.cells.get(p);
		if (cached != null) return cached;
		LevelChunk chunk = this.chunks.get(key(p.getX() >> 4, p.getZ() >> 4));
		if (chunk == null || this.cells.size() >= DuckFlightPolicy.MAX_CELLS) {
			this.blocked = true;
			return Blocks.BEDROCK.defaultBlockState();
		}
		BlockState state = chunk.getBlockState(p);
		// The key is stored immutable because callers may pass a mutable position and change it
		// afterwards.
		this.cells.put(p.immutable(), state);
		return state;
	}

	@Override
	public FluidState getFluidState(BlockPos p) {
		return getBlockState(p).getFluidState();
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos p) {
		// This call only applies the bounds and budget check; if the position is out of range or
		// over budget, blocked is set and the method returns null.
		getBlockState(p);
		LevelChunk chunk = this.chunks.get(key(p.getX() >> 4, p.getZ() >> 4));
		return this.blocked || chunk == null ? null
			: chunk.getBlockEntity(p, LevelChunk.EntityCreationType.CHECK);
	}

	@Override
	public int getHeight() {
		return this.duck.level().getHeight();
	}

	@Override
	public int getMinY() {
		return this.duck.level().getMinY();
	}

	private boolean hazard(BlockPos p) {
		Boolean cached = this.hazards.get(p);
		if (cached != null) return cached;
		boolean unsafe = DuckFamilyPathing.strictHazard(this, p, this.duck);
		// strictHazard reads through this view, so it may set blocked. Positions outside the box
		// are not cached, and a blocked read counts as unsafe.
		if (within(p)) this.hazards.put(p.immutable(), unsafe);
		return unsafe || this.blocked;
	}

	private boolean neighborsSafe(BlockPos p) {
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					if (hazard(p.offset(x, y, z))) return false;
				}
			}
		}
		return !this.blocked;
	}

	boolean support(int x, int z, double floor) {
		// floor must be a whole block height within 1.0E-4, and y is the block under it. For
		// example, 64.00005 gives y 63 and passes, while 64.3 fails.
		int y = (int) Math.rint(floor) - 1;
		if (Math.abs(floor - (y + 1)) > 1.0E-4) return false;
		BlockPos p = new BlockPos(x, y, z);
		BlockState state = getBlockState(p);
		// blocked is tested again at the end because isFaceSturdy and the neighbor scan can read
		// more cells and set it.
		return !this.blocked && state.getFluidState().isEmpty()
			&& state.isFaceSturdy(this, p, Direction.UP)
			&& state.isCollisionShapeFullBlock(this, p)
			&& neighborsSafe(p) && !this.blocked;
	}

	AABB envelope(Vec3 position, double floor) {
		// The bottom is kept 1.0E-4 above floor so the floor block's top face does not count as an
		// overlap.
		double radius = Math.max(DuckFlightPolicy.ENVELOPE_RADIUS, this.duck.getBbWidth() * 0.5 + 0.1);
		return new AABB(position.x - radius, Math.max(floor + 1.0E-4, position.y - 0.2),
			position.z - radius, position.x + radius,
			position.y + Math.max(DuckFlightPolicy.ENVELOPE_TOP, this.duck.getBbHeight() + 0.1),
			position.z + radius);
	}

	boolean clear(AABB volume) {
		if (this.blocked || !this.duck.level().getWorldBorder().isWithinBounds(volume)) {
			return false;
		}
		int minX = (int) Math.floor(volume.minX);
		// nextDown makes an exact upper boundary exclusive; for example, a maxX of 5.0 gives block
		// 4.
		int maxX = (int) Math.floor(Math.nextDown(volume.maxX));
		int minY = (int) Math.floor(volume.minY);
		int maxY = (int) Math.floor(Math.nextDown(volume.maxY));
		int minZ = (int) Math.floor(volume.minZ);
		int maxZ = (int) Math.floor(Math.nextDown(volume.maxZ));
		// A one-block margin is needed because neighborsSafe reads every neighbor of each cell.
		if (!within(new BlockPos(minX - 1, minY - 1, minZ - 1))
			|| !within(new BlockPos(maxX + 1, maxY + 1, maxZ + 1))) {
			return false;
		}
		CollisionContext context = CollisionContext.of(this.duck);
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					BlockPos p = new BlockPos(x, y, z);
					BlockState state = getBlockState(p);
					if (!state.getFluidState().isEmpty() || !neighborsSafe(p)) return false;
					// Shapes are in block-local coordinates, so each box is shifted to world
					// position before the overlap test.
					for (AABB box : state.getCollisionShape(this, p, context).toAabbs()) {
						if (box.move(x, y, z).intersects(volume)) return false;
					}
				}
			}
		}
		return !this.blocked;
	}

	boolean flatColumn(AABB area, double floor, double top) {
		int minX = (int) Math.floor(area.minX);
		int maxX = (int) Math.floor(Math.nextDown(area.maxX));
		int minZ = (int) Math.floor(area.minZ);
		int maxZ = (int) Math.floor(Math.nextDown(area.maxZ));
		// Every column under area must give full, hazard-free support at floor, and then the space
		// from just above floor up to top must be clear.
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				if (!support(x, z, floor)) return false;
			}
		}
		return clear(new AABB(area.minX, floor + 1.0E-4, area.minZ,
			area.maxX, top, area.maxZ));
	}

	boolean landing(Vec3 end) {
		// Checks the 3x3 columns centred on end's block; for example, end.x 10.5 gives columns 9
		// to 11.
		int x = (int) Math.floor(end.x), z = (int) Math.floor(end.z);
		return flatColumn(new AABB(x - 1, end.y, z - 1, x + 2, end.y + 1.0, z + 2),
			end.y, end.y + DuckFlightPolicy.CEILING + DuckFlightPolicy.ENVELOPE_TOP);
	}

	// Too many living entities visited counts as occupied.
	boolean crowdClear(AABB volume) {
		if (this.blocked) return false;
		// The one-element array lets the lambda set the result. The cast below assumes a server
		// level.
		boolean[] occupied = {false};
		((ServerLevel) this.duck.level()).getEntities().get(
			EntityTypeTest.forClass(LivingEntity.class), volume, entity -> {
				// The counter is never reset, so the cap of 32 applies to all calls on this
				// instance together and counts every entity handed over, the duck included.
				this.livingVisits++;
				if (entity != this.duck && entity.isAlive() && !entity.isRemoved()
					&& !entity.isSpectator() && entity.getBoundingBox().intersects(volume)) {
					occupied[0] = true;
				}
				if (this.livingVisits >= 32) {
					occupied[0] = true;
					return Continuation.ABORT;
				}
				return Continuation.CONTINUE;
			});
		return !occupied[0];
	}
}
