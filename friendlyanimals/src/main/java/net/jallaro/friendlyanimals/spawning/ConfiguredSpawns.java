/*
 * Rewrites biome spawn lists so that friendly animal entries use configured weights and group
 * sizes, memoising the result for each input list. resolve is the entry point. register hooks the
 * config load, reload and unload events to clear the cache, so that new settings apply. Both cache
 * methods are synchronized because the cache is a WeakHashMap, which is not thread-safe.
 */
package net.jallaro.friendlyanimals.spawning;

import fuzs.forgeconfigapiport.fabric.api.v5.ModConfigEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.LocalAnimalPopulation;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** Rewrites spawn tables so friendly animal entries follow the configured weights and group sizes. */
public final class ConfiguredSpawns {
    /**
     * Weak keys let discarded input lists be collected. Each value is the rewritten list for its
     * key, or the key itself when nothing changed.
     */
    private static final Map<WeightedList<MobSpawnSettings.SpawnerData>, WeightedList<MobSpawnSettings.SpawnerData>>
            CACHE = new WeakHashMap<>();

    private ConfiguredSpawns() {
    }

    public static void register() {
        ModConfigEvents.loading("friendlyanimals").register(config -> invalidate());
        ModConfigEvents.reloading("friendlyanimals").register(config -> invalidate());
        ModConfigEvents.unloading("friendlyanimals").register(config -> invalidate());
    }

    private static synchronized void invalidate() {
        CACHE.clear();
    }

    public static synchronized WeightedList<MobSpawnSettings.SpawnerData> resolve(
            WeightedList<MobSpawnSettings.SpawnerData> original
    ) {
        // Before the config is loaded, lists pass through uncached, so early lookups are not
        // pinned to defaults.
        if (original == null || !FriendlyAnimalsConfig.SPEC.isLoaded()) return original;
        WeightedList<MobSpawnSettings.SpawnerData> cached = CACHE.get(original);
        if (cached != null) return cached;
        boolean own = false;
        List<Weighted<MobSpawnSettings.SpawnerData>> replaced = new ArrayList<>();
        for (var weighted : original.unwrap()) {
            var type = weighted.value().type();
            if (!LocalAnimalPopulation.isFriendlyType(type)) {
                replaced.add(weighted);
                continue;
            }
            // A single friendly entry is enough to build a new list, even if that entry is then
            // dropped.
            own = true;
            var config = NaturalSpawning.configFor(type);
            // Species with natural spawning disabled are removed from the list entirely.
            if (!config.allowsNaturalSpawning()) continue;
            // For example, a config with group sizes 2 to 4 and weight 10 produces
            // SpawnerData(type, 2..4) weighted 10, replacing the original entry.
            replaced.add(new Weighted<>(new MobSpawnSettings.SpawnerData(type,
                    UniformInt.of(config.minimumGroupSize(), config.maximumGroupSize())),
                    config.naturalSpawnWeight()));
        }
        // Lists with no friendly types come back as the same instance.
        var result = own ? WeightedList.of(replaced) : original;
        // Bound the cache; unchanged tables keep their key strongly reachable through the value
        if (CACHE.size() >= 512) CACHE.clear();
        CACHE.put(original, result);
        return result;
    }

}
