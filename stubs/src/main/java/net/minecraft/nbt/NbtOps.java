// Stand-in for net.minecraft.nbt.NbtOps: only what the mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // The game's createNumeric turns every Number into a DoubleTag; here byte, int, long and
        // float keep their tag type and whole untyped numbers become int or long.
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        double d = value.doubleValue();
        if (!(value instanceof Double) && d == Math.rint(d) && !Double.isInfinite(d)) {
            // A parsed number without a type (e.g. from JSON): whole numbers become int or long.
            long l = value.longValue();
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        }
        return DoubleTag.valueOf(d);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            List<Tag> copy = List.copyOf(list);
            return DataResult.success(copy.stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<String, Tag> map = new LinkedHashMap<>();
            for (String key : compound.keySet()) {
                map.put(key, compound.get(key));
            }
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Not a compound: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this) {
            @SuppressWarnings("unchecked") U same = (U) input.copy();
            return same;
        }
        return DynamicOps.super.convertTo(out, input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
