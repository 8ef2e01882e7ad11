// Stand-in for Minecraft's Registry: a named, iterable id -> value table; tags are kept in TagTable.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id a value was registered under, or null if it is not in this registry. */
    Identifier getKey(T value);

    /** The value registered under the id, or null. */
    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    Set<Identifier> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    /** The registry's own holder for a registered value; a direct holder otherwise. */
    Holder<T> wrapAsHolder(T value);

    int size();

    Stream<T> stream();

    /** Every tag of this registry, as named holder sets. */
    Stream<HolderSet.Named<T>> getTags();

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    /** Prepares replacing all of this registry's tags with the loaded ones; apply() commits it. */
    PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result);

    interface PendingTags<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        void apply();
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
