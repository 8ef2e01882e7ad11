// Stand-in for NeoForge's MobSpawnSettingsBuilder: an editable copy of a biome's spawn lists per mob category.
package net.neoforged.neoforge.common.world;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class MobSpawnSettingsBuilder {
    private final Map<MobCategory, WeightedList.Builder<MobSpawnSettings.SpawnerData>> spawners =
            new EnumMap<>(MobCategory.class);

    public MobSpawnSettingsBuilder(MobSpawnSettings original) {
        for (MobCategory category : MobCategory.values()) {
            for (Weighted<MobSpawnSettings.SpawnerData> entry : original.getMobsToSpawn(category).unwrap()) {
                spawners.computeIfAbsent(category, unused -> WeightedList.builder()).add(entry.value(), entry.weight());
            }
        }
    }

    /** The category's entries, or null when the category has none. */
    public WeightedList.Builder<MobSpawnSettings.SpawnerData> getSpawner(MobCategory category) {
        return spawners.get(category);
    }

    /** Adds an entry for the type in its own category, with group size min..max. */
    public MobSpawnSettingsBuilder addSpawn(EntityType<?> type, int weight, int minCount, int maxCount) {
        spawners.computeIfAbsent(type.getCategory(), unused -> WeightedList.builder())
                .add(new MobSpawnSettings.SpawnerData(type, UniformInt.of(minCount, maxCount)), weight);
        return this;
    }

    public MobSpawnSettings build() {
        Map<MobCategory, WeightedList<MobSpawnSettings.SpawnerData>> lists = new EnumMap<>(MobCategory.class);
        spawners.forEach((category, builder) -> lists.put(category, builder.build()));
        return new MobSpawnSettings(lists);
    }
}
