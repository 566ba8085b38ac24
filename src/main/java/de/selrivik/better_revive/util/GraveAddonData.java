/*
 * Holds one add-on's saved grave payload: an id, a version, a free-form NBT tag and fallback item
 * stacks, read and written through CODEC under snake_case keys. The constructor validates its
 * input and copies it, so a new record holds its own copies of the tag and stacks it was given.
 */
package de.selrivik.better_revive.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selrivik.better_revive.internal.InternalBetterReviveApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

@InternalBetterReviveApi
public record GraveAddonData(
        String addonId,
        int dataVersion,
        CompoundTag data,
        List<ItemStack> fallbackItems
)
{
    /**
     * Only id is required; a missing data_version reads as 1, and missing data or fallback_items
     * read as empty.
     */
    public static final Codec<GraveAddonData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(GraveAddonData::addonId),
            Codec.INT.optionalFieldOf("data_version", 1).forGetter(GraveAddonData::dataVersion),
            CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(GraveAddonData::data),
            ItemStack.CODEC.listOf().optionalFieldOf("fallback_items", List.of()).forGetter(GraveAddonData::fallbackItems)
    ).apply(instance, GraveAddonData::new));

    /**
     * A null or blank id throws, a version below 1 becomes 1, and a null tag becomes empty. Null
     * and empty stacks are dropped and the rest are copied into an immutable list, so passing
     * [stone, empty, null] keeps a single copy of the stone stack.
     */
    public GraveAddonData
    {
        if (addonId == null || addonId.isBlank())
        {
            throw new IllegalArgumentException("Add-on ID must not be blank");
        }
        if (dataVersion < 1)
        {
            dataVersion = 1;
        }
        data = data == null ? new CompoundTag() : data.copy();
        List<ItemStack> copies = new ArrayList<>();
        if (fallbackItems != null)
        {
            for (ItemStack stack : fallbackItems)
            {
                if (stack != null && !stack.isEmpty())
                {
                    copies.add(stack.copy());
                }
            }
        }
        fallbackItems = List.copyOf(copies);
    }

    /**
     * Goes back through the constructor, which copies the tag and stacks again.
     */
    public GraveAddonData copy()
    {
        return new GraveAddonData(addonId, dataVersion, data, fallbackItems);
    }
}
