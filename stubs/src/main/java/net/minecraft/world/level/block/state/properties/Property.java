// Stand-in for Minecraft's block state Property: a named value slot with its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> possibleValues;

    public Property(String name, Class<T> valueClass, List<T> possibleValues) {
        this.name = name;
        this.valueClass = valueClass;
        this.possibleValues = List.copyOf(possibleValues);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public String toString() {
        // Gives only the name here; Minecraft's Property also lists value class and values.
        return name;
    }
}
