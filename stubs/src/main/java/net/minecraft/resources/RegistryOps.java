// Stand-in for Minecraft's RegistryOps: a DynamicOps that also knows the registries, for holder codecs.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    /**
     * Hands out the Registry itself, while Minecraft's RegistryOps exposes HolderOwner and
     * HolderGetter lookups instead.
     */
    public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.lookup(key);
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public T createMap(Map<String, T> values) {
        return delegate.createMap(values);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public DataResult<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
