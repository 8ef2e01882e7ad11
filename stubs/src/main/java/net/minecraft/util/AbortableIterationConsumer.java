// Stand-in for Minecraft's AbortableIterationConsumer: a visitor that answers whether to keep going.
package net.minecraft.util;

@FunctionalInterface
public interface AbortableIterationConsumer<T> {
    Continuation accept(T value);
}
