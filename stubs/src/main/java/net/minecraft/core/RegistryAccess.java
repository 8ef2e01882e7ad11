// Stand-in for Minecraft's RegistryAccess: a set of registries by key, falling back to the built-in ones.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** A registry access over the given registries (e.g. a level's biome registry) plus the built-in ones. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.key(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<?> registry = registries.get(key);
            if (registry == null) {
                registry = BuiltInRegistries.byKey(key);
            }
            return Optional.ofNullable((Registry<T>) registry);
        }
    }
}
