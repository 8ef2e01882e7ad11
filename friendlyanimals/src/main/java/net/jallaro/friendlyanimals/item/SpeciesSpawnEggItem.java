/*
 * Spawn egg that places the mod's animals, gated by a switchable supplier and by a local
 * population cap. Clicking a block (useOn), aiming at a liquid source (use) and firing from a
 * dispenser all lead into the shared spawn method. That method checks the entity type, difficulty
 * and cap before spawning. It spends one egg and emits a placement game event only when the entity
 * is actually in the level. Client-side calls and spawner blocks fall through to the vanilla spawn
 * egg behaviour.
 */
package net.jallaro.friendlyanimals.item;

import java.util.function.BooleanSupplier;

import net.jallaro.friendlyanimals.entity.LocalAnimalPopulation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.SpawnEggItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpeciesSpawnEggItem extends SpawnEggItem {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesSpawnEggItem.class);
	/**
	 * Checked at the start of every entry point. When it reports false, the hand paths return FAIL
	 * and the dispenser hands the stack back untouched.
	 */
	private final BooleanSupplier enabled;

	public SpeciesSpawnEggItem(final Item.Properties properties, final BooleanSupplier enabled) {
		super(properties);
		this.enabled = enabled;
	}

	@Override
	public InteractionResult useOn(final UseOnContext context) {
		if (!this.enabled.getAsBoolean()) {
			return InteractionResult.FAIL;
		}
		// Only the server spawns; on the client the call goes to vanilla handling.
		if (!(context.getLevel() instanceof ServerLevel level)) {
			return super.useOn(context);
		}
		final BlockPos clickedPos = context.getClickedPos();
		// Spawner blocks are left to vanilla handling.
		if (level.getBlockEntity(clickedPos) instanceof Spawner) {
			return super.useOn(context);
		}
		final BlockState state = level.getBlockState(clickedPos);
		// A block without collision, such as grass, is spawned into. A solid block shifts the
		// target one step along the clicked face, so clicking the top of stone at y 64 targets y
		// 65.
		final BlockPos targetPos = state.getCollisionShape(level, clickedPos).isEmpty()
				? clickedPos
				: clickedPos.relative(context.getClickedFace());
		// conformBelow is true only when the target moved up off a top face, as in the stone
		// example. The placement game event is reported at the target.
		return spawn(level, context.getItemInHand(), context.getPlayer(), targetPos,
				EntitySpawnReason.SPAWN_ITEM_USE, true,
				!clickedPos.equals(targetPos) && context.getClickedFace() == Direction.UP, targetPos);
	}

	@Override
	public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
		if (!this.enabled.getAsBoolean()) {
			return InteractionResult.FAIL;
		}
		if (!(level instanceof ServerLevel serverLevel)) {
			return super.use(level, player, hand);
		}
		// The ray cast stops at fluid source blocks only, so this path reaches water surfaces that
		// useOn is not given.
		final BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
		if (hit.getType() != HitResult.Type.BLOCK) {
			return InteractionResult.PASS;
		}
		final BlockPos pos = hit.getBlockPos();
		// Anything other than a liquid block returns PASS so other handling can proceed.
		if (!(level.getBlockState(pos).getBlock() instanceof LiquidBlock)) {
			return InteractionResult.PASS;
		}
		final ItemStack item = player.getItemInHand(hand);
		// Refuses positions where the player may not interact or use this item.
		if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, hit.getDirection(), item)) {
			return InteractionResult.FAIL;
		}
		final InteractionResult result = spawn(serverLevel, item, player, pos, EntitySpawnReason.SPAWN_ITEM_USE,
				false, false, pos);
		// The used-item stat counts only real spawns, not blocked or failed attempts.
		if (result == InteractionResult.SUCCESS) {
			player.awardStat(Stats.ITEM_USED.get(this));
		}
		return result;
	}

	/**
	 * Shared by all three entry points; player is null when dispensed. Returns FAIL for a missing
	 * type, or for a mob not allowed in Peaceful while on Peaceful. Returns CONSUME without
	 * spending the egg when the cap blocks or the spawn fails. Returns SUCCESS after spending one
	 * egg.
	 */
	private static InteractionResult spawn(final ServerLevel level, final ItemStack item,
			final Player player, final BlockPos spawnPos, final EntitySpawnReason reason,
			final boolean centerConformHorizontally, final boolean conformBelow, final BlockPos gameEventPos) {
		final EntityType<?> type = SpawnEggItem.getType(item);
		if (type == null || !type.isAllowedInPeaceful() && level.getDifficulty() == Difficulty.PEACEFUL) {
			return InteractionResult.FAIL;
		}
		// Friendly animals respect the local population cap; the egg is kept when the area is full.
		if (LocalAnimalPopulation.isFriendlyType(type)
				&& !LocalAnimalPopulation.canAdd(level, Vec3.atBottomCenterOf(spawnPos), null)) {
			LocalAnimalPopulation.explain(player);
			return InteractionResult.CONSUME;
		}
		final Entity entity = type.spawn(level, item, player, spawnPos, reason, centerConformHorizontally,
				conformBelow);
		// The spawn can return null or an entity that never joined the level; either way the egg
		// is kept.
		if (entity == null || !entity.isAddedToLevel()) {
			// The cap is checked again so the population message appears only when crowding, not
			// some other cause, stopped the spawn.
			if (LocalAnimalPopulation.isFriendlyType(type)
					&& !LocalAnimalPopulation.canAdd(level, Vec3.atBottomCenterOf(spawnPos), null)) {
				LocalAnimalPopulation.explain(player);
			}
			return InteractionResult.CONSUME;
		}
		// The egg is spent only after the entity is confirmed in the level.
		item.consume(1, player);
		level.gameEvent(player, GameEvent.ENTITY_PLACE, gameEventPos);
		return InteractionResult.SUCCESS;
	}

	public SpawnEggItemBehavior dispenserBehavior() {
		return new SpawnEggItemBehavior() {
			@Override
			public ItemStack execute(final BlockSource source, final ItemStack item) {
				if (!SpeciesSpawnEggItem.this.enabled.getAsBoolean()) {
					return item;
				}
				// Spawns in the block the dispenser faces. Horizontal centring is off only when it
				// faces up, and the game event is reported at the dispenser itself.
				final Direction direction = source.state().getValue(DispenserBlock.FACING);
				// Exceptions are logged here instead of propagating out of the dispenser
				// behaviour.
				try {
					SpeciesSpawnEggItem.spawn(source.level(), item, null, source.pos().relative(direction),
							EntitySpawnReason.DISPENSER, direction != Direction.UP, false, source.pos());
				} catch (final Exception exception) {
					SpeciesSpawnEggItem.LOGGER.error(
							"Error dispensing Friendly Animals egg at {}", source.pos(), exception);
				}
				// The same stack is returned in every case; on success spawn has already taken one
				// egg from it.
				return item;
			}
		};
	}
}
