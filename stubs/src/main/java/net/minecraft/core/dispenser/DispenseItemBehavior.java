// Stand-in for Minecraft's DispenseItemBehavior: what a dispenser does with one item kind; returns the stack to put back.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

public interface DispenseItemBehavior {
    ItemStack dispense(BlockSource source, ItemStack stack);
}
