// Stand-in for com.mojang.serialization.DynamicOps: only what the mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// A tree format that codecs write to and read from. Map keys are strings.
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /**
     * The library's createMap takes keys of the format's own type T, not plain strings as this
     * stub does.
     */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMapValues(T input);

    // Generic conversion between two formats (maps, lists, strings, numbers, booleans).
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // Unlike the library, where each ops class supplies its own convertTo, this default tries
        // map, list, string, number and then boolean in turn, and gives out.empty() for anything
        // else, so JSON null ends up there.
        DataResult<Map<String, T>> map = getMapValues(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> converted.put(key, convertTo(out, value)));
            return out.createMap(converted);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            List<U> converted = list.getOrThrow().map(value -> convertTo(out, value)).collect(Collectors.toList());
            return out.createList(converted.stream());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            Number n = number.getOrThrow();
            if (n instanceof Byte b) return out.createByte(b);
            if (n instanceof Integer i) return out.createInt(i);
            if (n instanceof Long l) return out.createLong(l);
            if (n instanceof Float f) return out.createFloat(f);
            if (n instanceof Double d) return out.createDouble(d);
            return out.createNumeric(n);
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) {
            return out.createBoolean(bool.getOrThrow());
        }
        return out.empty();
    }
}
