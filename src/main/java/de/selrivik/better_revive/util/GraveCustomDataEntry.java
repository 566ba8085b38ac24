/*
 * Pairs a non-blank id with an NBT tag holding custom grave data, loaded and saved through CODEC.
 */
package de.selrivik.better_revive.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selrivik.better_revive.internal.InternalBetterReviveApi;

import net.minecraft.nbt.CompoundTag;

@InternalBetterReviveApi
public record GraveCustomDataEntry(String id, CompoundTag data)
{
    public static final Codec<GraveCustomDataEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(GraveCustomDataEntry::id),
            CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(GraveCustomDataEntry::data)
    ).apply(instance, GraveCustomDataEntry::new));

    /**
     * Null data becomes an empty tag; other data is copied, so later changes to the caller's tag
     * do not affect this entry.
     */
    public GraveCustomDataEntry
    {
        if (id == null || id.isBlank())
        {
            throw new IllegalArgumentException("Custom data ID must not be blank");
        }
        data = data == null ? new CompoundTag() : data.copy();
    }

    /**
     * Hands out a copy on every read, including when CODEC encodes, so the stored tag cannot be
     * changed through the returned value.
     */
    public CompoundTag data()
    {
        return data.copy();
    }
}
