// Stand-in for Minecraft's EnvironmentAttribute: a named value that a biome or dimension can provide.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<V>(String name) {
}
