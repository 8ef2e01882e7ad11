// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag output) {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter problemReporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(problemReporter, lookup, new CompoundTag());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // A null lookup makes this stub encode with plain NBT ops and no registry access, while
        // the game's TagValueOutput always builds registry-aware ops from its lookup.
        DataResult<Tag> encoded = lookup == null
                ? codec.encodeStart(NbtOps.INSTANCE, value)
                : codec.encodeStart(RegistryOps.create(NbtOps.INSTANCE, lookup), value);
        if (encoded.isSuccess()) {
            output.put(key, encoded.getOrThrow());
        } else {
            String message = encoded.error().orElseThrow().message();
            problemReporter.forChild(new ProblemReporter.FieldPathElement(key))
                    .report(() -> "Failed to encode value '" + value + "': " + message);
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        output.putBoolean(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        output.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        output.putDouble(key, value);
    }

    @Override
    public void putString(String key, String value) {
        output.putString(key, value);
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(problemReporter.forChild(new ProblemReporter.FieldPathElement(key)), lookup, child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                int index = list.size();
                list.add(child);
                return new TagValueOutput(problemReporter.forChild(new ProblemReporter.IndexedFieldPathElement(key, index)),
                        lookup, child);
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return output.isEmpty();
    }

    /** The compound written so far. */
    public CompoundTag buildResult() {
        return output;
    }
}
