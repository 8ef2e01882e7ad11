// Stand-in for Minecraft's Biome: base temperature and (modifiable) spawn settings, also exposed through its attributes.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryCodecs;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public class Biome {
    public static final Codec<HolderSet<Biome>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.BIOME);

    private final float baseTemperature;
    private final ModifiableBiomeInfo modifiableBiomeInfo;
    private final EnvironmentAttributeMap attributes = new EnvironmentAttributeMap();

    /**
     * This stub's Biome takes only a temperature and spawn settings, whereas Minecraft's also
     * takes climate, special effects and generation settings and reads its temperature from the
     * climate.
     */
    public Biome(float baseTemperature, MobSpawnSettings mobSettings) {
        this.baseTemperature = baseTemperature;
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(mobSettings));
        this.attributes.set(EnvironmentAttributes.NATURAL_MOB_SPAWNS, this::getMobSettings);
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** The spawn settings after biome modifiers (the original ones until modifiers ran). */
    public MobSpawnSettings getMobSettings() {
        return modifiableBiomeInfo.get().mobSpawnSettings();
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    public EnvironmentAttributeMap getAttributes() {
        return attributes;
    }
}
