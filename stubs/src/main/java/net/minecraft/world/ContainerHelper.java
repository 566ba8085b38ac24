// Stand-in for net.minecraft.world.ContainerHelper: only what the mod calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Saves the non-empty slots of a container as a list "Items" of {Slot, Item}.
public final class ContainerHelper {
    private record SlotEntry(int slot, ItemStack stack) {
        /**
         * Stores Slot as an int with the stack nested under Item; vanilla writes Slot as a byte
         * beside the stack's own fields.
         */
        static final Codec<SlotEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("Slot").forGetter(SlotEntry::slot),
                ItemStack.CODEC.fieldOf("Item").forGetter(SlotEntry::stack)
        ).apply(instance, SlotEntry::new));
    }

    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alwaysPutTag) {
        ValueOutput.TypedOutputList<SlotEntry> list = output.list("Items", SlotEntry.CODEC);
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                list.add(new SlotEntry(slot, stack));
            }
        }
        if (list.isEmpty() && !alwaysPutTag) {
            output.discard("Items");
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (SlotEntry entry : input.listOrEmpty("Items", SlotEntry.CODEC)) {
            if (entry.slot() >= 0 && entry.slot() < items.size()) {
                items.set(entry.slot(), entry.stack());
            }
        }
    }
}
