// Stand-in for net.minecraft.world.level.storage.TagValueInput: only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

// Reads values from a CompoundTag; entries that fail to decode are skipped (and reported on stderr).
public class TagValueInput implements ValueInput {
    private final CompoundTag input;

    private TagValueInput(CompoundTag input) {
        this.input = input;
    }

    /**
     * The game's create also takes a problem reporter and a registry lookup; here there is no
     * registry context, so codecs that need registries cannot decode, and failures only go to
     * stderr instead of to a reporter.
     */
    public static ValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(TagValueInput::new);
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(input.getCompoundOrEmpty(key));
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        return codec.parse(NbtOps.INSTANCE, tag).resultOrPartial(error -> System.err.println("Failed to read " + key + ": " + error));
    }

    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> decode(key, list, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> decode(key, new ListTag(), codec));
    }

    private static <T> TypedInputList<T> decode(String key, ListTag list, Codec<T> codec) {
        List<T> values = new ArrayList<>();
        for (Tag tag : list) {
            codec.parse(NbtOps.INSTANCE, tag)
                    .resultOrPartial(error -> System.err.println("Failed to read " + key + " entry: " + error))
                    .ifPresent(values::add);
        }
        List<T> result = List.copyOf(values);
        return new TypedInputList<>() {
            @Override
            public Iterator<T> iterator() {
                return result.iterator();
            }

            @Override
            public boolean isEmpty() {
                return result.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return result.stream();
            }
        };
    }
}
