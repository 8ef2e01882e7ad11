// Stand-in for Minecraft's EnvironmentAttributeMap: the attribute values a biome provides.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class EnvironmentAttributeMap {
    private final Map<EnvironmentAttribute<?>, Supplier<?>> values = new HashMap<>();

    public <V> void set(EnvironmentAttribute<V> attribute, Supplier<V> value) {
        values.put(attribute, value);
    }

    /** The value this map provides for the attribute, or the base when it provides none. */
    @SuppressWarnings("unchecked")
    public <V> V applyModifier(EnvironmentAttribute<V> attribute, V base) {
        Supplier<?> value = values.get(attribute);
        return value == null ? base : (V) value.get();
    }
}
