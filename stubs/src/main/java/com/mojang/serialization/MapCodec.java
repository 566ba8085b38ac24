// Stand-in for com.mojang.serialization.MapCodec: only what the mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

// Writes to / reads from the named entries of a map.
public abstract class MapCodec<A> {
    /**
     * Entries go into and come out of a plain Map here, while the library writes through a
     * RecordBuilder and reads from a MapLike.
     */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(new Codec.Encoder<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        }, new Codec.Decoder<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> map = ops.getMapValues(input);
                if (map.isError()) {
                    return DataResult.error(() -> map.error().orElse(""));
                }
                return self.decode(ops, map.getOrThrow());
            }
        });
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encode(from.apply(value), ops, out);
            }

            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }
        };
    }

    static <A> MapCodec<A> field(Codec<A> codec, String name) {
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<T> encoded = codec.encodeStart(ops, value);
                if (encoded.isError()) {
                    return DataResult.error(() -> name + ": " + encoded.error().orElse(""));
                }
                out.put(name, encoded.getOrThrow());
                return DataResult.success(out);
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                DataResult<A> decoded = codec.parse(ops, value);
                return decoded.isError() ? DataResult.error(() -> name + ": " + decoded.error().orElse("")) : decoded;
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(Codec<A> codec, String name) {
        MapCodec<A> field = field(codec, name);
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                return value.isPresent() ? field.encode(value.get(), ops, out) : DataResult.success(out);
            }

            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                // Only a missing key counts as absent here, so an entry whose value is JSON null
                // is decoded and fails, while the library's JsonOps hands such an entry over as
                // null and the field is treated as absent.
                return input.containsKey(name) ? field.decode(ops, input).map(Optional::of) : DataResult.success(Optional.empty());
            }
        };
    }

    static <A> MapCodec<A> optionalField(Codec<A> codec, String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalField(codec, name);
        return optional.xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.ofNullable(value));
    }
}
