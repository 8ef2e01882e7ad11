// Stand-in for NeoForge's NeoForgeRegistries: the registries NeoForge adds (biome modifier codecs, fluid types).
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {
    public static final class Keys {
        public static final ResourceKey<Registry<MapCodec<? extends BiomeModifier>>> BIOME_MODIFIER_SERIALIZERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "biome_modifier_serializers"));
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "fluid_type"));

        static {
            // Whoever names a key also gets the registries, so they are in the registry of
            // registries before the loader posts the registry events.
            bootstrap();
        }

        private Keys() {
        }
    }

    public static final Registry<MapCodec<? extends BiomeModifier>> BIOME_MODIFIER_SERIALIZERS =
            create(Keys.BIOME_MODIFIER_SERIALIZERS);
    public static final Registry<FluidType> FLUID_TYPES = create(Keys.FLUID_TYPES);

    private NeoForgeRegistries() {
    }

    /** Runs this class's initialisation (creating the registries) if it has not run yet. */
    private static void bootstrap() {
    }

    /** A new registry, added to the registry of registries so BuiltInRegistries.byKey finds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        Registry.register((Registry) BuiltInRegistries.REGISTRY, key.identifier(), registry);
        return registry;
    }
}
