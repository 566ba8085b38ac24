// Stand-in for net.minecraftforge.registries.RegistryObject: only what the mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A handle to an entry a DeferredRegister registers; get() works once registration ran. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceKey<T> key;
    private final Identifier id;
    private final Supplier<? extends T> factory;
    private T value;

    RegistryObject(ResourceKey<T> key, Identifier id, Supplier<? extends T> factory) {
        this.key = key;
        this.id = id;
        this.factory = factory;
    }

    public Identifier getId() { return id; }
    public ResourceKey<T> getKey() { return key; }
    public boolean isPresent() { return value != null; }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }

    /** Creates the value (once) during registration. */
    T create() {
        if (value == null) {
            value = factory.get();
        }
        return value;
    }
}
