// Stand-in for net.minecraft.resources.ResourceKey: only what the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;

// A registry name plus an element name. Equal keys are the same key.
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        // Each call builds a new key object, whereas the real ResourceKey interns keys so that
        // equal names share one instance; here equal keys are matched only through the equals
        // below.
        return new ResourceKey<>(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return new ResourceKey<>(ROOT, identifier);
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), ResourceKey::identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    public Identifier registry() {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
        return registryName.equals(registry.identifier);
    }

    @SuppressWarnings("unchecked")
    public <E> java.util.Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? java.util.Optional.of((ResourceKey<E>) this) : java.util.Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> key
                && registryName.equals(key.registryName) && identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return 31 * registryName.hashCode() + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
