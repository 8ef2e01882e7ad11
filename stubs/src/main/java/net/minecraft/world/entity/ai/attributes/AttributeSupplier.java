// Stand-in for Minecraft's AttributeSupplier: the attribute set (with base values) an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The base value this set gives, or the attribute's own default when the set lacks it. */
    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = baseValues.get(attribute);
        return value != null ? value : attribute.value().getDefaultValue();
    }

    /** A fresh instance for an entity, or null when this set lacks the attribute. */
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        Double value = baseValues.get(attribute);
        return value == null ? null : new AttributeInstance(attribute, value);
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(baseValues);
        }
    }
}
