// Stand-in for Minecraft's ItemModelResolver: resolves which item a render state shows (a copy of the stack; there are no models).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /** Fills output with the stack as shown in the given context; an empty stack leaves it empty. */
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
            Level level, LivingEntity owner, int seed) {
        output.clear();
        if (!stack.isEmpty()) output.set(stack.copy(), displayContext);
    }
}
