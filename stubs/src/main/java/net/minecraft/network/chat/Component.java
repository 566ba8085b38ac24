// Stand-in for net.minecraft.network.chat.Component: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The text of this component and its siblings, translation keys resolved from the en_us language files. */
    String getString();

    MutableComponent copy();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent empty() {
        return new MutableComponent("", null, new Object[0]);
    }
}
