// Stand-in for Minecraft's DispenserBlockEntity: the dispenser's nine item slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DispenserBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[9];

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /**
     * This always takes the lowest filled slot, whereas Minecraft's dispenser picks a random
     * non-empty slot.
     */
    public int firstFilledSlot() {
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].isEmpty()) {
                return slot;
            }
        }
        return -1;
    }
}
