// Stand-in for Minecraft's ValueOutput: the writing side of entity save data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    /** Encodes the value with the codec; a failure is reported and nothing is stored. */
    <T> void store(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void discard(String key);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    boolean isEmpty();

    /** A list of child outputs under one key. */
    interface ValueOutputList {
        ValueOutput addChild();

        boolean isEmpty();
    }
}
