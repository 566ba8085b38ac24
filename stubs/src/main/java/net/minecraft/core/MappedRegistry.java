// Stand-in for net.minecraft.core.MappedRegistry: only what the mod calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// Keeps registered elements in insertion order.
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Unlike the game's registry, which refuses writes once it is frozen and also refuses a value
     * that is already registered, this stub never freezes and checks only the key, so registering
     * the same value under a second key points getKey and getResourceKey at the newer entry.
     */
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> elementKey, T value) {
        if (byId.containsKey(elementKey.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + elementKey + "' to registry " + key);
        }
        Holder.Reference<T> reference = new Holder.Reference<>(elementKey, value);
        byId.put(elementKey.identifier(), reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) {
        return elementKey.registry().equals(key.identifier()) ? get(elementKey.identifier()) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> reference = byId.get(id);
        return reference == null ? null : reference.value();
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byId.values().stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream().toList().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + " (" + byId.size() + ")]";
    }
}
