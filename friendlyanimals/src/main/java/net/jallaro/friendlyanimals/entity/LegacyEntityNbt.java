/*
 * Wraps a CompoundTag for typed reads (Input) and writes (Output, OutputList) that report type
 * mismatches and codec errors as text to a problem consumer instead of throwing. The static
 * factories default that consumer to a warning logger, and callers can pass their own. Each nested
 * reader or writer wraps the consumer to prefix its key, so a bad value deep in the tree reports
 * as, say, "items[2].age: expected numeric tag". Reads fall back to caller defaults on missing or
 * wrong-typed keys, and writes change the wrapped tag in place.
 */
package net.jallaro.friendlyanimals.entity;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

/** Focused compatibility seam for legacy entity tags. */
final class LegacyEntityNbt {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Default sink: problems become warn-level log lines, so a malformed save still loads with
     * fallbacks rather than failing.
     */
    private static final Consumer<String> LOG_PROBLEM =
            problem -> LOGGER.warn("Friendly Animals entity persistence: {}", problem);

    private LegacyEntityNbt() {
    }

    static Input input(CompoundTag tag) {
        return input(tag, LOG_PROBLEM);
    }

    static Input input(CompoundTag tag, Consumer<String> problems) {
        return new Input(tag, problems);
    }

    static Output output(CompoundTag tag) {
        return output(tag, LOG_PROBLEM);
    }

    static Output output(CompoundTag tag, Consumer<String> problems) {
        return new Output(tag, problems);
    }

    static final class Input {
        private final CompoundTag tag;
        private final Consumer<String> problems;

        private Input(CompoundTag tag, Consumer<String> problems) {
            this.tag = tag;
            this.problems = problems;
        }

        /**
         * An absent key returns null without a report, while a present non-numeric tag is reported
         * and also returns null, so both cases end in the caller's fallback. Any numeric tag type
         * is accepted.
         */
        private NumericTag numeric(String key) {
            Tag value = tag.get(key);
            if (value instanceof NumericTag number) {
                return number;
            }
            if (value != null) {
                problems.accept(key + ": expected numeric tag");
            }
            return null;
        }

        int getIntOr(String key, int fallback) {
            NumericTag value = numeric(key);
            // Conversion goes through the tag's own getAsInt, so a stored long or double is
            // narrowed rather than rejected.
            return value == null ? fallback : value.getAsInt();
        }

        long getLongOr(String key, long fallback) {
            NumericTag value = numeric(key);
            return value == null ? fallback : value.getAsLong();
        }

        float getFloatOr(String key, float fallback) {
            NumericTag value = numeric(key);
            return value == null ? fallback : value.getAsFloat();
        }

        boolean getBooleanOr(String key, boolean fallback) {
            NumericTag value = numeric(key);
            // Only the byte value is tested, so a wider numeric tag is narrowed first; an int tag
            // holding 256 narrows to 0 and reads as false.
            return value == null ? fallback : value.getAsByte() != 0;
        }

        String getStringOr(String key, String fallback) {
            Tag value = tag.get(key);
            if (value instanceof StringTag string) {
                return string.getAsString();
            }
            if (value != null) {
                problems.accept(key + ": expected string tag");
            }
            return fallback;
        }

        <T> Optional<T> read(String key, Codec<T> codec) {
            // A missing key gives an empty result with no report. resultOrPartial reports any
            // decode error but still returns a partial value if the codec produced one, so a
            // result can be present even though a problem was logged.
            Tag value = tag.get(key);
            return value == null
                    ? Optional.empty()
                    : codec.parse(NbtOps.INSTANCE, value)
                    .resultOrPartial(problem -> problems.accept(key + ": " + problem));
        }

        Optional<Input> child(String key) {
            Tag value = tag.get(key);
            if (value instanceof CompoundTag compound) {
                // Prefixes compose through nesting: child "a" then child "b" reports a problem on
                // "x" as "a.b.x: ...".
                return Optional.of(new Input(compound, problem -> problems.accept(key + "." + problem)));
            }
            if (value != null) {
                problems.accept(key + ": expected compound tag");
            }
            return Optional.empty();
        }

        Iterable<Input> childrenListOrEmpty(String key) {
            Tag value = tag.get(key);
            if (value instanceof ListTag list) {
                // An empty list is allowed whatever its element type, because it has no elements
                // to check. A single non-compound element type rejects the whole list with one
                // report.
                if (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
                    problems.accept(key + ": expected compound list elements");
                    return List.of();
                }
                // The returned Iterable is lazy: every iterator() call starts again at index 0
                // over the live list, so it can be walked more than once.
                return () -> new Iterator<>() {
                    private int index;

                    @Override
                    public boolean hasNext() {
                        return index < list.size();
                    }

                    @Override
                    public Input next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // The index is copied so each element's prefix keeps its own position; the
                        // second element reports as "key[1].".
                        int current = index++;
                        // The cast is safe because the element type was checked as compound above.
                        return new Input((CompoundTag) list.get(current), problem -> problems.accept(key + "[" + current + "]." + problem));
                    }
                };
            }
            if (value != null) {
                problems.accept(key + ": expected list tag");
            }
            return List.of();
        }
    }

    /**
     * Writes go straight into the wrapped tag and overwrite an existing key. Only store reports
     * problems directly, and child and childrenList pass prefixed consumers on to the writers they
     * create.
     */
    static final class Output {
        private final CompoundTag tag;
        private final Consumer<String> problems;

        private Output(CompoundTag tag, Consumer<String> problems) {
            this.tag = tag;
            this.problems = problems;
        }

        void putInt(String key, int value) {
            tag.putInt(key, value);
        }

        void putLong(String key, long value) {
            tag.putLong(key, value);
        }

        void putFloat(String key, float value) {
            tag.putFloat(key, value);
        }

        void putBoolean(String key, boolean value) {
            tag.putBoolean(key, value);
        }

        void putString(String key, String value) {
            tag.putString(key, value);
        }

        <T> void store(String key, Codec<T> codec, T value) {
            // If encoding fails outright, the key is left as it was; a partial result is stored
            // and the problem is still reported.
            codec.encodeStart(NbtOps.INSTANCE, value)
                    .resultOrPartial(problem -> problems.accept(key + ": " + problem))
                    .ifPresent(encoded -> this.tag.put(key, encoded));
        }

        Output child(String key) {
            // The empty compound is attached at once, so the key exists even if nothing is written
            // into it. Calling again with the same key replaces it, leaving the earlier Output
            // writing into a detached tag.
            CompoundTag child = new CompoundTag();
            this.tag.put(key, child);
            return new Output(child, problem -> problems.accept(key + "." + problem));
        }

        OutputList childrenList(String key) {
            ListTag list = new ListTag();
            this.tag.put(key, list);
            // The list's prefix has no index, and addChild hands the same consumer to every
            // element, so a failure in any element reports as "key: x: ..." without its position.
            return new OutputList(list, problem -> problems.accept(key + ": " + problem));
        }
    }

    static final class OutputList {
        private final ListTag list;
        private final Consumer<String> problems;

        private OutputList(ListTag list, Consumer<String> problems) {
            this.list = list;
            this.problems = problems;
        }

        Output addChild() {
            CompoundTag child = new CompoundTag();
            // Elements appear in the list in the order addChild is called.
            list.add(child);
            return new Output(child, problems);
        }
    }
}
