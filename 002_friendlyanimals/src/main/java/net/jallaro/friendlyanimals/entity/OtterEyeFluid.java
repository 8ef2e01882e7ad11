package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "friendlyanimals")
public final class OtterEyeFluid {
	private OtterEyeFluid() {
	}

	/**
	 * Recomputes the fluid at the eye position instead of relying on the cached eye fluid type.
	 */
	static FluidType atActualEye(FriendlyAnimal otter) {
		double eyeY = otter.m_20188_();
		// An eye inside a boat that is not under water counts as dry
		if (otter.m_20202_() instanceof Boat boat
			&& !boat.m_5842_()
			&& boat.m_20191_().f_82289_ <= eyeY
			&& boat.m_20191_().f_82292_ >= eyeY) {
			return ForgeMod.EMPTY_TYPE.get();
		}

		BlockPos eyeBlock = BlockPos.m_274561_(otter.m_20185_(), eyeY, otter.m_20189_());
		FluidState state = otter.m_9236_().m_6425_(eyeBlock);
		// The eye counts as in fluid only when the block's base Y plus the state's height value
		// lies above eyeY.
		return eyeBlock.m_123342_() + state.m_76155_(otter.m_9236_(), eyeBlock) > eyeY
			? state.getFluidType()
			: ForgeMod.EMPTY_TYPE.get();
	}

	/**
	 * Runs before other listeners, which can still override the result.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingBreathe(LivingBreatheEvent event) {
		if (!(event.getEntity() instanceof FriendlyAnimal otter) || otter.getSpecies() != AnimalSpecies.OTTER) {
			return;
		}

		FluidType actual = atActualEye(otter);
		// If the recomputed fluid matches the cached one, nothing needs correcting and the default
		// handling stands.
		if (actual == otter.getEyeInFluidType()) {
			return;
		}

		BlockPos eyeBlock = BlockPos.m_274561_(otter.m_20185_(), otter.m_20188_(), otter.m_20189_());
		// Air can refill only in an air fluid type or that one block. Breathing is also allowed
		// for fluids the otter cannot drown in, or when the effect check passes.
		boolean airBlock = actual.isAir() || otter.m_9236_().m_8055_(eyeBlock).m_60713_(Blocks.f_50628_);
		event.setCanBreathe(airBlock || !otter.canDrownInFluidType(actual) || MobEffectUtil.m_19588_(otter));
		event.setCanRefillAir(airBlock);
	}
}
