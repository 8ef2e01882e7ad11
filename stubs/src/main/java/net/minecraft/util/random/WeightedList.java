// Stand-in for Minecraft's WeightedList: an immutable list of weighted values with weighted random picks.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

/**
 * Weights whose sum passes Integer.MAX_VALUE wrap around in this stub, while the game's
 * WeightedList throws IllegalArgumentException when built from such a list.
 */
public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        int total = 0;
        for (Weighted<E> item : this.items) {
            total += item.weight();
        }
        this.totalWeight = total;
    }

    public static <E> WeightedList<E> of() {
        return new WeightedList<>(List.of());
    }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) {
        return new WeightedList<>(items);
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** A value picked with probability proportional to its weight; empty if all weights are 0. */
    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) {
            return Optional.empty();
        }
        int roll = random.nextInt(totalWeight);
        for (Weighted<E> item : items) {
            roll -= item.weight();
            if (roll < 0) return Optional.of(item.value());
        }
        return Optional.empty();
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WeightedList<?> other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "WeightedList" + items;
    }

    /** Collects weighted values; getList shows what was added so far. */
    public static final class Builder<E> {
        private final List<Weighted<E>> items = new ArrayList<>();

        public Builder<E> add(E value, int weight) {
            items.add(new Weighted<>(value, weight));
            return this;
        }

        public List<Weighted<E>> getList() {
            return items;
        }

        public WeightedList<E> build() {
            return new WeightedList<>(items);
        }
    }
}
