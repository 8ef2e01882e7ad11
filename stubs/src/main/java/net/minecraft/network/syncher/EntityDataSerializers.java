// Stand-in for Minecraft's EntityDataSerializers: the value types the mod's synced data uses.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

import net.minecraft.world.item.ItemStack;

/**
 * These serializers only copy values, whereas Minecraft's also carry the network codec that writes
 * and reads each value.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.of(UnaryOperator.identity());
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.of(UnaryOperator.identity());
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.of(UnaryOperator.identity());
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.of(UnaryOperator.identity());
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.of(UnaryOperator.identity());
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.of(UnaryOperator.identity());
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.of(ItemStack::copy);

    private EntityDataSerializers() {
    }
}
