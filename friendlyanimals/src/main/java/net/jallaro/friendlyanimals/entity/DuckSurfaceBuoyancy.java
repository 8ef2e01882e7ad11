/*
 * Keeps a duck floating at a water surface by rewriting only its vertical motion. apply finds the
 * top water source block with air above it, measures how far the duck sits below the surface, and
 * eases it toward a set depth at a capped speed. It does nothing if the duck is too deep, above
 * the water, or heading along its path onto a dry bank.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class DuckSurfaceBuoyancy {
	private DuckSurfaceBuoyancy() {}

	static void apply(FriendlyAnimal duck) {
		Level level = duck.level();
		BlockPos water = duck.blockPosition();
		// A duck floating high may sit in the block above the water, so the block below is tried
		// as well.
		if (!level.getFluidState(water).is(FluidTags.WATER)) water = water.below();
		if (!level.getFluidState(water).is(FluidTags.WATER)) return;
		// Climb to the top water block, at most three blocks up.
		for (int i = 0;
			i < 3 && level.getFluidState(water.above()).is(FluidTags.WATER);
			i++) {
			water = water.above();
		}
		// Bails out if water continues past the three-block climb, if the block above is not air,
		// or if the top block is not a source.
		if (level.getFluidState(water.above()).is(FluidTags.WATER)
			|| !level.getBlockState(water.above()).isAir()
			|| !level.getFluidState(water).isSource()) {
			return;
		}
		double surface = water.getY()
			+ level.getFluidState(water).getHeight(level, water);
		double immersion = surface - duck.getY();
		boolean baby = duck.isBaby();
		if (immersion > (baby ? 0.4 : 0.75) || immersion < -0.08) return;
		if (isLeavingForDryBank(duck, surface)) return;
		double targetImmersion = baby ? 0.14 : 0.28;
		Vec3 motion = duck.getDeltaMovement();
		double inherited = Mth.clamp(motion.y, -0.02, 0.02);
		double limit = baby ? 0.022 : 0.04;
		// For example, an adult at immersion 0.5 with no vertical motion gets (0.5-0.28)*0.25 =
		// 0.055, which is clamped to 0.04 upward.
		double vertical = Mth.clamp(
			inherited * 0.25 + (immersion - targetImmersion) * 0.25,
			-limit, limit);
		// Any upward push is kept below the remaining depth less a small margin, so the duck is
		// not lifted clear of the water.
		vertical = Math.min(vertical, Math.max(0.0, immersion - (baby ? 0.01 : 0.02)));
		duck.setDeltaMovement(motion.x, vertical, motion.z);
	}

	private static boolean isLeavingForDryBank(FriendlyAnimal duck, double surface) {
		if (!duck.horizontalCollision && duck.getDeltaMovement().y <= 0.0) return false;
		Path path = duck.getNavigation().getPath();
		if (path == null || path.isDone()) return false;
		Level level = duck.level();
		Vec3 forward = path.getNextEntityPos(duck).subtract(duck.position());
		for (int i = 0; i < path.getNodeCount(); i++) {
			BlockPos next = path.getNodePos(i);
			Vec3 target = path.getEntityPosAtNode(duck, i);
			Vec3 delta = target.subtract(duck.position());
			// A node counts as a bank only if it lies ahead of the duck, within 1.5 blocks
			// horizontally, from just under the surface up to 1.25 above it, and holds no fluid.
			if (delta.x * forward.x + delta.z * forward.z <= 0.0
				|| delta.horizontalDistanceSqr() > 2.25
				|| target.y < surface - 0.05 || target.y > surface + 1.25
				|| !level.getFluidState(next).isEmpty()) {
				continue;
			}
			AABB atBank = duck.getBoundingBox().move(delta);
			if (!level.noCollision(duck, atBank) || level.containsAnyLiquid(atBank)) {
				continue;
			}
			if (!level.getBlockState(next.below()).getCollisionShape(level, next.below()).isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
