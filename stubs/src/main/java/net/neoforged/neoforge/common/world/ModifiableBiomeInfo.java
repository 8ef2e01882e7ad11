// Stand-in for NeoForge's ModifiableBiomeInfo: a biome's original info and the info after biome modifiers ran.
package net.neoforged.neoforge.common.world;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class ModifiableBiomeInfo {
    private final BiomeInfo originalBiomeInfo;
    private BiomeInfo modifiedBiomeInfo;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
        this.originalBiomeInfo = originalBiomeInfo;
    }

    /** The modified info once modifiers were applied, otherwise the original. */
    public BiomeInfo get() {
        return modifiedBiomeInfo != null ? modifiedBiomeInfo : originalBiomeInfo;
    }

    public BiomeInfo getOriginalBiomeInfo() {
        return originalBiomeInfo;
    }

    /** Runs every modifier for every phase (phase-major) on a copy of the original info. */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers, RegistryAccess registries) {
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(biome.unwrapKey().orElse(null), originalBiomeInfo);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            for (BiomeModifier modifier : modifiers) {
                modifier.modify(registries, biome, phase, builder);
            }
        }
        modifiedBiomeInfo = builder.build();
    }

    /** The parts of a biome that modifiers may change; the stand-in carries the mob spawn settings. */
    public record BiomeInfo(MobSpawnSettings mobSpawnSettings) {
        public static class Builder {
            private final MobSpawnSettingsBuilder mobSpawnSettings;

            private Builder(MobSpawnSettingsBuilder mobSpawnSettings) {
                this.mobSpawnSettings = mobSpawnSettings;
            }

            public static Builder copyOf(ResourceKey<Biome> biome, BiomeInfo original) {
                return new Builder(new MobSpawnSettingsBuilder(original.mobSpawnSettings()));
            }

            public MobSpawnSettingsBuilder getMobSpawnSettings() {
                return mobSpawnSettings;
            }

            public BiomeInfo build() {
                return new BiomeInfo(mobSpawnSettings.build());
            }
        }
    }
}
