// Stand-in for Minecraft's MinecraftServer: player list, game rules, registries and the levels it runs.
package net.minecraft.server;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.gamerules.GameRules;

public class MinecraftServer {
    /** Vanilla climate base temperatures of the stand-in biomes. */
    private static final Map<ResourceKey<Biome>, Float> BASE_TEMPERATURES = Map.ofEntries(
            Map.entry(Biomes.PLAINS, 0.8F), Map.entry(Biomes.MEADOW, 0.5F), Map.entry(Biomes.FOREST, 0.7F),
            Map.entry(Biomes.FLOWER_FOREST, 0.7F), Map.entry(Biomes.BIRCH_FOREST, 0.6F),
            Map.entry(Biomes.OLD_GROWTH_BIRCH_FOREST, 0.6F), Map.entry(Biomes.DARK_FOREST, 0.7F),
            Map.entry(Biomes.DAPPLED_FOREST, 0.7F), Map.entry(Biomes.TAIGA, 0.25F),
            Map.entry(Biomes.OLD_GROWTH_PINE_TAIGA, 0.3F), Map.entry(Biomes.OLD_GROWTH_SPRUCE_TAIGA, 0.25F),
            Map.entry(Biomes.BAMBOO_JUNGLE, 0.95F), Map.entry(Biomes.SWAMP, 0.8F), Map.entry(Biomes.MANGROVE_SWAMP, 0.8F),
            Map.entry(Biomes.RIVER, 0.5F), Map.entry(Biomes.BEACH, 0.8F), Map.entry(Biomes.SNOWY_BEACH, 0.05F),
            Map.entry(Biomes.STONY_SHORE, 0.2F), Map.entry(Biomes.DESERT, 2.0F), Map.entry(Biomes.BADLANDS, 2.0F),
            Map.entry(Biomes.ERODED_BADLANDS, 2.0F));
    private static RegistryAccess standInRegistries;

    private final Thread serverThread = Thread.currentThread();
    private final RegistryAccess registryAccess = standInRegistries();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resourceManager = new ResourceManager.ClassPath();

    /**
     * The registries every stand-in level shares: a biome registry with one Biome per Biomes key
     * (so biome modifiers applied once are seen by every level); other lookups fall back to the
     * built-in registries.
     */
    public static synchronized RegistryAccess standInRegistries() {
        if (standInRegistries == null) {
            MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
            for (ResourceKey<Biome> key : Biomes.keys()) {
                Registry.register(biomes, key.identifier(),
                        new Biome(BASE_TEMPERATURES.getOrDefault(key, 0.8F), MobSpawnSettings.EMPTY));
            }
            standInRegistries = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes));
        }
        return standInRegistries;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public GameType getDefaultGameType() {
        return GameType.SURVIVAL;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Waits until the condition holds; the stand-in has no queued server tasks to run meanwhile. */
    public void managedBlock(BooleanSupplier condition) {
        while (!condition.getAsBoolean()) {
            Thread.onSpinWait();
        }
    }
}
