// Stand-in for Minecraft's BiomeResolver: picks the biome for one biome cell (quart coordinates).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
