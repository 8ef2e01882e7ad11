// Stand-in for Minecraft's SpawnEggItemBehavior: a dispenser firing a spawn egg spawns its mob in front.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.gameevent.GameEvent;

public class SpawnEggItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    /** Spawns the egg's mob on the block the dispenser faces; one egg is used when it spawned. */
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        Direction direction = source.state().getValue(DispenserBlock.FACING);
        EntityType<?> type = SpawnEggItem.getType(stack);
        if (type != null && type.spawn(source.level(), stack, null, source.pos().relative(direction),
                EntitySpawnReason.DISPENSER, direction != Direction.UP, false) != null) {
            stack.shrink(1);
            source.level().gameEvent(null, GameEvent.ENTITY_PLACE, source.pos());
        }
        return stack;
    }
}
