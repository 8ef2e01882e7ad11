// Stand-in for Minecraft's RegistryCodecs: the codec of a HolderSet ("#tag", one id, or a list of ids).
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /**
     * Holder sets of one registry. The registry comes from RegistryOps when decoding with one,
     * else from the built-in registries.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return new Codec<>() {
            @Override
            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                // Without registry access from RegistryOps, this stub falls back to the built-in
                // registries, whereas Minecraft's holder-set codec cannot decode element ids
                // without it.
                Optional<Registry<E>> found = lookup(ops, registryKey);
                if (found.isEmpty()) {
                    return DataResult.error(() -> "Unknown registry: " + registryKey.identifier());
                }
                Registry<E> registry = found.get();
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess()) {
                    String text = single.getOrThrow();
                    if (text.startsWith("#")) {
                        Identifier tag = Identifier.tryParse(text.substring(1));
                        if (tag == null) return DataResult.error(() -> "Invalid tag id: " + text);
                        return DataResult.success(new HolderSet.Named<>(registry, TagKey.create(registryKey, tag)));
                    }
                    return element(registry, text).map(HolderSet::direct);
                }
                return ops.getStream(input).flatMap(values -> {
                    List<Holder<E>> holders = new ArrayList<>();
                    for (T value : values.toList()) {
                        DataResult<Holder<E>> holder = ops.getStringValue(value).flatMap(text -> element(registry, text));
                        if (holder.isError()) return DataResult.error(() -> holder.error().orElseThrow().message());
                        holders.add(holder.getOrThrow());
                    }
                    return DataResult.success(HolderSet.direct(holders));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> value) {
                if (value instanceof HolderSet.Named<E> named) {
                    return DataResult.success(ops.createString("#" + named.key().location()));
                }
                List<T> ids = new ArrayList<>();
                for (Holder<E> holder : value) {
                    Optional<ResourceKey<E>> key = holder.unwrapKey();
                    if (key.isEmpty()) return DataResult.error(() -> "Holder without a registry key: " + holder);
                    ids.add(ops.createString(key.get().identifier().toString()));
                }
                return DataResult.success(ops.createList(ids.stream()));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T, E> Optional<Registry<E>> lookup(DynamicOps<T> ops, ResourceKey<? extends Registry<E>> key) {
        if (ops instanceof RegistryOps<T> registryOps) {
            Optional<Registry<E>> found = registryOps.lookup(key);
            if (found.isPresent()) return found;
        }
        return Optional.ofNullable((Registry<E>) BuiltInRegistries.byKey(key));
    }

    private static <E> DataResult<Holder<E>> element(Registry<E> registry, String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null) return DataResult.error(() -> "Invalid id: " + text);
        Optional<Holder.Reference<E>> holder = registry.get(id);
        return holder.<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown element " + id + " in " + registry.key().identifier()));
    }
}
