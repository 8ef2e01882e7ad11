// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec built from field codecs and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    /** Builds the map codec of O from its fields: instance.group(fields...).apply(instance, O::new). */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).field;
    }

    /** Collects the fields of record O. */
    public static final class Instance<O> {
        /**
         * Only the three-field group exists in this stub. DataFixerUpper's Instance offers group
         * for up to sixteen fields.
         */
        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                    RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    /** Three fields; apply names the constructor. */
    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                    RecordCodecBuilder<O, F3> f3) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> constructor) {
            MapCodec<O> codec = new MapCodec<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                    // Decoding stops at the first field that fails, so only that field's error is
                    // reported. DataFixerUpper combines the messages of every failing field.
                    return f1.field.decode(ops, input).flatMap(a ->
                            f2.field.decode(ops, input).flatMap(b ->
                                    f3.field.decode(ops, input).map(c -> constructor.apply(a, b, c))));
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> output) {
                    return f1.field.encode(f1.getter.apply(value), ops, output)
                            .flatMap(m -> f2.field.encode(f2.getter.apply(value), ops, m))
                            .flatMap(m -> f3.field.encode(f3.getter.apply(value), ops, m));
                }
            };
            return new RecordCodecBuilder<>(codec, Function.identity());
        }
    }
}
