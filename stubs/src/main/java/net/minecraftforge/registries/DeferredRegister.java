// Stand-in for net.minecraftforge.registries.DeferredRegister: only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/** Collects entries of one registry for one mod; register(BusGroup) creates them and adds them to the registry. */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final List<RegistryObject<T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        return new DeferredRegister<>(registryKey, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        if (registered) {
            throw new IllegalStateException("Cannot register " + name + " after " + modId + " registered its entries");
        }
        Identifier id = Identifier.fromNamespaceAndPath(modId, name);
        RegistryObject<I> entry = new RegistryObject<>(ResourceKey.create((ResourceKey<Registry<I>>) (Object) registryKey, id), id, factory);
        entries.add((RegistryObject<T>) (Object) entry);
        return entry;
    }

    /** Creates every entry in the order given and adds it to the registry named by the key. */
    public void register(BusGroup modBusGroup) {
        // A second call returns silently here, whereas Forge throws when one DeferredRegister is
        // registered to a bus twice.
        if (registered) {
            return;
        }
        registered = true;
        // Entries are created and added at once, ignoring the bus group, while Forge creates them
        // when its RegisterEvent fires.
        Registry<T> registry = registry();
        for (RegistryObject<T> entry : entries) {
            registry.register(ResourceKey.create(registryKey, entry.getId()), entry.create());
        }
    }

    @SuppressWarnings("unchecked")
    private Registry<T> registry() {
        for (Registry<?> registry : BuiltInRegistries.all()) {
            if (registry.key().equals(registryKey)) {
                return (Registry<T>) registry;
            }
        }
        throw new IllegalStateException("No registry " + registryKey);
    }
}
