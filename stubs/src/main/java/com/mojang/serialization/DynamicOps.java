// Stand-in for DataFixerUpper's DynamicOps: reads and builds one serialized form (JSON, NBT) for codecs.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /** A map in key order of the given map. */
    T createMap(Map<String, T> values);

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createNumeric));
    }

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(values -> {
            int[] ints = values.mapToInt(value -> {
                DataResult<Number> number = getNumberValue(value);
                // An element equal to Integer.MIN_VALUE counts as a non-number here, so such a
                // list fails. DataFixerUpper accepts it.
                return number.isSuccess() ? number.getOrThrow().intValue() : Integer.MIN_VALUE;
            }).toArray();
            for (int i : ints) {
                if (i == Integer.MIN_VALUE) return DataResult.error(() -> "Not an int list: " + input);
            }
            return DataResult.success(IntStream.of(ints));
        });
    }
}
