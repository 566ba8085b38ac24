// Stand-in for com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    interface Encoder<A> {
        <T> DataResult<T> encode(DynamicOps<T> ops, A value);
    }

    interface Decoder<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return encoder.encode(ops, value);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    Codec<Boolean> BOOL = of(new Encoder<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    }, new Decoder<>() {
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    });

    Codec<Byte> BYTE = numeric(Number::byteValue, (ops, v) -> ops.createByte(v));
    Codec<Integer> INT = numeric(Number::intValue, (ops, v) -> ops.createInt(v));
    Codec<Long> LONG = numeric(Number::longValue, (ops, v) -> ops.createLong(v));
    Codec<Float> FLOAT = numeric(Number::floatValue, (ops, v) -> ops.createFloat(v));
    Codec<Double> DOUBLE = numeric(Number::doubleValue, (ops, v) -> ops.createDouble(v));

    Codec<String> STRING = of(new Encoder<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    }, new Decoder<>() {
        public <T> DataResult<String> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    });

    @SuppressWarnings("unchecked")
    private static <N extends Number> Codec<N> numeric(Function<Number, N> read, BiFunction<DynamicOps<Object>, N, Object> write) {
        return of(new Encoder<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, N value) {
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, value));
            }
        }, new Decoder<>() {
            public <T> DataResult<N> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(read);
            }
        });
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return of(new Encoder<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, List<A> values) {
                List<T> out = new ArrayList<>();
                for (A value : values) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        }, new Decoder<>() {
            // Decoding stops at the first element that fails and keeps none of the elements
            // already read, unlike the library's list codec, which goes on through the list and
            // returns the readable elements as a partial result.
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                DataResult<Stream<T>> stream = ops.getStream(input);
                if (stream.isError()) {
                    return DataResult.error(() -> stream.error().orElse(""));
                }
                List<A> out = new ArrayList<>();
                for (T item : stream.getOrThrow().collect(Collectors.toList())) {
                    DataResult<A> decoded = element.parse(ops, item);
                    if (decoded.isError()) {
                        return DataResult.error(() -> decoded.error().orElse(""));
                    }
                    out.add(decoded.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return of(new Encoder<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, S value) {
                return base.encodeStart(ops, from.apply(value));
            }
        }, new Decoder<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(this, name);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(this, name, defaultValue);
    }
}
