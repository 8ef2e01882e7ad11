// Stand-in for Minecraft's SpawnEggItem: an item that spawns its entity type where it is used.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;

    public SpawnEggItem(Properties properties) {
        super(properties);
        this.defaultType = properties.spawnEggType;
    }

    /** The entity type the stack's egg spawns, or null when the stack is not a spawn egg. */
    public static EntityType<?> getType(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem egg ? egg.defaultType : null;
    }

    /** Whether the stack is a spawn egg for exactly this entity type. */
    public static boolean spawnsEntity(ItemStack stack, EntityType<?> type) {
        return getType(stack) == type;
    }

    /** On a spawner the egg sets its mob; elsewhere it spawns the mob at or beside the clicked block. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        Direction face = context.getClickedFace();
        EntityType<?> type = getType(stack);
        if (level.getBlockEntity(pos) instanceof Spawner spawner) {
            spawner.setEntityId(type, level.getRandom());
            stack.consume(1, context.getPlayer());
            return InteractionResult.SUCCESS;
        }
        BlockPos target = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(face);
        if (type.spawn(level, stack, context.getPlayer(), target, EntitySpawnReason.SPAWN_ITEM_USE, true,
                !pos.equals(target) && face == Direction.UP) != null) {
            stack.consume(1, context.getPlayer());
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /** Used in the air: spawns the mob in the liquid source block looked at. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();
        if (getType(stack).spawn(serverLevel, stack, player, pos, EntitySpawnReason.SPAWN_ITEM_USE, false, false) == null) {
            return InteractionResult.PASS;
        }
        stack.consume(1, player);
        level.gameEvent(player, GameEvent.ENTITY_PLACE, pos);
        return InteractionResult.SUCCESS;
    }

    /**
     * An egg used on a mob of its own type makes a baby of that mob (through the parent's breeding
     * factory for ageable mobs). The egg is used up only when the baby is added.
     */
    public static Optional<Mob> spawnOffspringFromSpawnEgg(Player player, Mob mob, EntityType<? extends Mob> type,
            ServerLevel level, Vec3 pos, ItemStack stack) {
        if (!spawnsEntity(stack, type)) {
            return Optional.empty();
        }
        Mob offspring = mob instanceof AgeableMob parent
                ? parent.getBreedOffspring(level, parent)
                : type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (offspring == null) {
            return Optional.empty();
        }
        offspring.setBaby(true);
        if (!offspring.isBaby()) {
            return Optional.empty();
        }
        offspring.snapTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        level.addFreshEntity(offspring);
        stack.consume(1, player);
        return Optional.of(offspring);
    }
}
