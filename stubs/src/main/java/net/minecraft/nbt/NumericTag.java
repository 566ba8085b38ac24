// Stand-in for net.minecraft.nbt.NumericTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
