// Stand-in for net.minecraft.nbt.ListTag: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    public ListTag() {
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return values.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        values.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return values.remove(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag compound
                ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    // The element type written to a file: the first element's id (all must agree), or END when empty.
    public byte elementType() {
        return values.isEmpty() ? TAG_END : values.get(0).getId();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : values) {
            copy.add(tag.copy());
        }
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte type = elementType();
        for (Tag tag : values) {
            if (tag.getId() != type) {
                // Mixed element types throw here; the game's lists accept them and wrap elements
                // in compounds when written.
                throw new IOException("Mixed tag types in list: " + type + " and " + tag.getId());
            }
        }
        output.writeByte(type);
        output.writeInt(values.size());
        for (Tag tag : values) {
            tag.write(output);
        }
    }

    @Override
    public String toString() {
        // Separates items with comma and space; the game's text form uses bare commas.
        return values.toString();
    }
}
