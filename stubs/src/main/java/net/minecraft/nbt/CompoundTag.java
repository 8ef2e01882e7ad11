// Stand-in for Minecraft's CompoundTag: a string-keyed NBT map with typed (Optional / "Or" default) getters.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /** Copies a compound into any serialized form and back (maps, lists, strings, numbers). */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return toTag(ops, input).flatMap(tag -> tag instanceof CompoundTag compound
                    ? DataResult.success(compound.copy())
                    : DataResult.error(() -> "Not a compound tag: " + tag));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(fromTag(ops, value));
        }
    };

    /**
     * Keys keep insertion order through LinkedHashMap; Minecraft's CompoundTag stores a HashMap,
     * so its key order is not guaranteed.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this.tags = new LinkedHashMap<>();
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    /** Stored as a byte, 1 or 0. */
    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    private Optional<NumericTag> number(String key) {
        return tags.get(key) instanceof NumericTag numeric ? Optional.of(numeric) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(NumericTag::intValue);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(NumericTag::longValue);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(NumericTag::floatValue);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(NumericTag::doubleValue);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    /** A number that is not 0. */
    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(numeric -> numeric.byteValue() != 0);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag string ? Optional.of(string.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    private static <T> DataResult<Tag> toTag(DynamicOps<T> ops, T input) {
        if (input instanceof Tag tag) {
            return DataResult.success(tag);
        }
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, T> entry : map.getOrThrow().entrySet()) {
                DataResult<Tag> value = toTag(ops, entry.getValue());
                if (value.isError()) return value;
                compound.put(entry.getKey(), value.getOrThrow());
            }
            return DataResult.success(compound);
        }
        DataResult<java.util.stream.Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            ListTag tags = new ListTag();
            for (T element : list.getOrThrow().toList()) {
                DataResult<Tag> value = toTag(ops, element);
                if (value.isError()) return value;
                tags.add(value.getOrThrow());
            }
            return DataResult.success(tags);
        }
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) return DataResult.success(StringTag.valueOf(string.getOrThrow()));
        DataResult<Number> number = ops.getNumberValue(input);
        if (number.isSuccess()) return DataResult.success(NbtOps.INSTANCE.createNumeric(number.getOrThrow()));
        DataResult<Boolean> bool = ops.getBooleanValue(input);
        if (bool.isSuccess()) return DataResult.success(NbtOps.INSTANCE.createBoolean(bool.getOrThrow()));
        return DataResult.error(() -> "Cannot read as NBT: " + input);
    }

    private static <T> T fromTag(DynamicOps<T> ops, Tag tag) {
        if (tag instanceof CompoundTag compound) {
            Map<String, T> map = new LinkedHashMap<>();
            compound.tags.forEach((key, value) -> map.put(key, fromTag(ops, value)));
            return ops.createMap(map);
        }
        if (tag instanceof ListTag list) {
            List<T> values = new ArrayList<>();
            for (Tag element : list) {
                values.add(fromTag(ops, element));
            }
            return ops.createList(values.stream());
        }
        if (tag instanceof IntArrayTag array) return ops.createIntList(java.util.stream.IntStream.of(array.getAsIntArray()));
        if (tag instanceof StringTag string) return ops.createString(string.value());
        if (tag instanceof NumericTag numeric) return ops.createNumeric(numeric.box());
        return ops.empty();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new LinkedHashMap<>();
        tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys are written bare with no quoting; Minecraft's SNBT output quotes any key that is
        // not a plain name.
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (text.length() > 1) text.append(',');
            text.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return text.append('}').toString();
    }
}
