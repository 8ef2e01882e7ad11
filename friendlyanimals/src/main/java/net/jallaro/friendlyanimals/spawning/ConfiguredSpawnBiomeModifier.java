/*
 * Adds one configured species to the spawn lists of the biomes a data-defined biome modifier
 * selects. The codec reads a species id, a biome list and an excluded biome list, and rejects ids
 * that NaturalSpawning.isSpecies does not accept. During the ADD phase, modify resolves the
 * species to its entity type and config through NaturalSpawning. It then appends a spawner entry
 * built from the configured weight and group sizes.
 */
package net.jallaro.friendlyanimals.spawning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public record ConfiguredSpawnBiomeModifier(
    String species,
    HolderSet<Biome> biomes,
    HolderSet<Biome> excludedBiomes
) implements BiomeModifier {
    /**
     * All three fields are required, because fieldOf gives no default, so data without
     * excluded_biomes fails to decode. The validate step makes unknown species ids fail at decode
     * time, so entityType in modify never meets an unknown id from a decoded instance.
     */
    public static final MapCodec<ConfiguredSpawnBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.STRING.validate(value -> NaturalSpawning.isSpecies(value)
            ? DataResult.success(value)
            : DataResult.error(() -> "Unknown Friendly Animals species: " + value)).fieldOf("species")
            .forGetter(ConfiguredSpawnBiomeModifier::species),
        Biome.LIST_CODEC.fieldOf("biomes").forGetter(ConfiguredSpawnBiomeModifier::biomes),
        Biome.LIST_CODEC.fieldOf("excluded_biomes")
            .forGetter(ConfiguredSpawnBiomeModifier::excludedBiomes)
    ).apply(instance, ConfiguredSpawnBiomeModifier::new));

    @Override
    public void modify(
        RegistryAccess registries,
        Holder<Biome> biome,
        Phase phase,
        ModifiableBiomeInfo.BiomeInfo.Builder builder
    ) {
        // Exclusion wins over inclusion, so a biome listed in both sets is left unchanged; every
        // phase other than ADD is ignored.
        if (phase != Phase.ADD || !biomes.contains(biome) || excludedBiomes.contains(biome)) {
            return;
        }
        final EntityType<? extends Animal> type = NaturalSpawning.entityType(species);
        final FriendlyAnimalsConfig.Species config = NaturalSpawning.configFor(type);
        // A species whose config disallows natural spawning adds no entry.
        if (!config.allowsNaturalSpawning()) {
            return;
        }
        final MobSpawnSettingsBuilder spawns = builder.getMobSpawnSettings();
        // The list is chosen by the entity type's own category. A null result is treated as an
        // empty list, so the spawn is still added.
        final WeightedList.Builder<MobSpawnSettings.SpawnerData> category =
            spawns.getSpawner(type.getCategory());
        // Skip biomes that already spawn this entity type
        if (category != null && category.getList().stream()
            .anyMatch(entry -> entry.value().type() == type)) {
            return;
        }
        // Weight and minimum and maximum group sizes are taken unchanged from the species config.
        spawns.addSpawn(
            type,
            config.naturalSpawnWeight(),
            config.minimumGroupSize(),
            config.maximumGroupSize()
        );
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        // Returns the same codec that NaturalSpawning registers under the name configured_spawns.
        return CODEC;
    }
}
