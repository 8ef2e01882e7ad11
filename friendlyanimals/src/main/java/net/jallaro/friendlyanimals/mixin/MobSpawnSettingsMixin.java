/*
 * Passes every spawn list returned by MobSpawnSettings.getMobsToSpawn through
 * ConfiguredSpawns.resolve, so spawn lookups see the rewritten friendly-animal entries.
 */
package net.jallaro.friendlyanimals.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.jallaro.friendlyanimals.spawning.ConfiguredSpawns;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Replaces the returned spawn tables with their configured counterparts. */
@Mixin(MobSpawnSettings.class)
public abstract class MobSpawnSettingsMixin {
    @ModifyReturnValue(method = "getMobsToSpawn", at = @At("RETURN"))
    private WeightedList<MobSpawnSettings.SpawnerData> friendlyanimals$configuredSpawns(
            WeightedList<MobSpawnSettings.SpawnerData> result
    ) {
        // resolve hands back the same list instance when the config is unloaded or the table holds
        // no friendly types.
        return ConfiguredSpawns.resolve(result);
    }
}
