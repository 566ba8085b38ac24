// Stand-in for net.minecraft.world.level.saveddata.SavedDataType: only what the mod calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

// How to make, write and read one kind of saved data; id names its file (data/<namespace>/<path>.dat).
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                 DataFixTypes dataFixType) {
    @Override
    public boolean equals(Object other) {
        return other instanceof SavedDataType<?> type && id.equals(type.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
