// Stand-in for net.minecraft.world.level.storage.ValueOutput: only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

// Where a block entity (or other object) writes its named values.
public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);


    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    void discard(String key);

    ValueOutput child(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    boolean isEmpty();

    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
