/*
 * Recomputes which fluid an otter's eye is really in and, at highest priority on the NeoForge
 * event bus, overrides the breathing decision when that differs from the fluid type the entity
 * reports. atActualEye treats an eye within a boat's box as dry unless the boat is under water.
 * Otherwise it compares the fluid surface in the eye's block with the eye height. Other entities
 * and other species are ignored.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.fluids.FluidType;

@EventBusSubscriber(modid = "friendlyanimals")
public final class OtterEyeFluid {
	private OtterEyeFluid() {
	}

	static FluidType atActualEye(FriendlyAnimal otter) {
		double eyeY = otter.getEyeY();
		// An eye inside a boat that is not under water counts as dry
		if (otter.getVehicle() instanceof Boat boat
			&& !boat.isUnderWater()
			&& boat.getBoundingBox().minY <= eyeY
			&& boat.getBoundingBox().maxY >= eyeY) {
			return NeoForgeMod.EMPTY_TYPE.get();
		}

		BlockPos eyeBlock = BlockPos.containing(otter.getX(), eyeY, otter.getZ());
		FluidState state = otter.level().getFluidState(eyeBlock);
		// Fluid counts only if its surface (block Y plus fluid height) lies above the eye; e.g.
		// block 64 with height 0.5 covers an eye at 64.3.
		return eyeBlock.getY() + state.getHeight(otter.level(), eyeBlock) > eyeY
			? state.getFluidType()
			: NeoForgeMod.EMPTY_TYPE.get();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingBreathe(LivingBreatheEvent event) {
		if (!(event.getEntity() instanceof FriendlyAnimal otter) || otter.getSpecies() != AnimalSpecies.OTTER) {
			return;
		}

		FluidType actual = atActualEye(otter);
		// When the recomputed type matches the reported one, the event is left untouched.
		if (actual == otter.getEyeInFluidType()) {
			return;
		}

		BlockPos eyeBlock = BlockPos.containing(otter.getX(), otter.getEyeY(), otter.getZ());
		// Air or a bubble column allows refilling air. Breathing alone is also allowed in a fluid
		// the otter cannot drown in, or under water breathing.
		boolean airBlock = actual.isAir() || otter.level().getBlockState(eyeBlock).is(Blocks.BUBBLE_COLUMN);
		event.setCanBreathe(airBlock || !otter.canDrownInFluidType(actual) || MobEffectUtil.hasWaterBreathing(otter));
		event.setCanRefillAir(airBlock);
	}
}
