// Stand-in for Minecraft's MappedRegistry: an insertion-ordered Identifier -> value registry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagTable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value under a key; a second value for the same id is refused. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // Only the id is checked: a value registered twice just replaces its byValue entry, and
        // there is no freezing; Minecraft's registry also throws for a duplicate value and for
        // registering once frozen.
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + entryKey.identifier() + " in " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? null : getValue(entryKey.identifier());
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return byId.containsKey(entryKey.identifier());
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId.values()) {
            keys.add(holder.key());
        }
        return keys;
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        return get(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key.identifier() + ": " + entryKey));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public Stream<T> stream() {
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<Holder.Reference<T>> holders = new ArrayList<>(byId.values()).iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return holders.hasNext();
            }

            @Override
            public T next() {
                if (!holders.hasNext()) throw new NoSuchElementException();
                return holders.next().value();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public Stream<HolderSet.Named<T>> getTags() {
        List<HolderSet.Named<T>> named = new ArrayList<>();
        for (TagKey<?> tag : TagTable.tagsOf(key)) {
            named.add(new HolderSet.Named<>(this, (TagKey<T>) tag));
        }
        return named.stream();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> holders = new ArrayList<>();
        for (Object value : TagTable.values(tag)) {
            holders.add(wrapAsHolder((T) value));
        }
        return holders;
    }

    @Override
    public PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result) {
        Map<TagKey<?>, Collection<?>> tags = new HashMap<>(result.tags());
        return new PendingTags<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return key;
            }

            @Override
            public void apply() {
                TagTable.replaceAll(key, tags);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
