// Stand-in for Minecraft's MobSpawnSettings: a biome's weighted spawn lists per mob category.
package net.minecraft.world.level.biome;

import java.util.Map;

import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) {
        return spawners.getOrDefault(category, WeightedList.of());
    }

    /** One spawn entry: the type and how many spawn together. The weight lives in the list. */
    public record SpawnerData(EntityType<?> type, UniformInt count) {
    }
}
