// Stand-in for Minecraft's Weighted: a value with an integer weight.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
    public Weighted {
        if (weight < 0) {
            throw new IllegalArgumentException("Weight should be >= 0");
        }
    }
}
