// Stand-in for Minecraft's TagValueInput: a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input) {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(problemReporter, lookup, input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        // A null lookup makes this stub decode with plain NBT ops and no registry access, while
        // the game's TagValueInput always builds registry-aware ops from the lookup it is given.
        DataResult<T> decoded = lookup == null
                ? codec.parse(NbtOps.INSTANCE, tag)
                : codec.parse(RegistryOps.create(NbtOps.INSTANCE, lookup), tag);
        if (decoded.isError()) {
            String message = decoded.error().orElseThrow().message();
            problemReporter.forChild(new ProblemReporter.FieldPathElement(key))
                    .report(() -> "Failed to decode value '" + tag + "': " + message);
        }
        return decoded.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(compound -> childInput(key, compound));
    }

    private ValueInput childInput(String key, CompoundTag compound) {
        return new TagValueInput(problemReporter.forChild(new ProblemReporter.FieldPathElement(key)), lookup, compound);
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(list -> listOf(key, list));
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> listOf(key, new ListTag()));
    }

    /** The list's compounds as inputs; entries that are not compounds are reported and skipped. */
    private ValueInputList listOf(String key, ListTag list) {
        List<ValueInput> children = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            ProblemReporter childReporter = problemReporter.forChild(new ProblemReporter.IndexedFieldPathElement(key, index));
            if (list.get(index) instanceof CompoundTag compound) {
                children.add(new TagValueInput(childReporter, lookup, compound));
            } else {
                Tag entry = list.get(index);
                childReporter.report(() -> "Expected a compound, got " + entry);
            }
        }
        return new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return children.stream();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return children.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
