// Stand-in for Minecraft's DefaultAttributes: the attribute set registered per entity type (filled from
// EntityAttributeCreationEvent by the loader stand-in) that each living entity starts from.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static final AttributeSupplier EMPTY = AttributeSupplier.builder().build();

    private DefaultAttributes() {
    }

    /** Stand-in hook: records the attribute set an entity type was given. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The type's registered set; a type that has none gets an empty set (every attribute reads its default). */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.getOrDefault(type, EMPTY);
    }
}
