// Stand-in for net.minecraft.resources.RegistryOps: only what the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;

// A format that also knows the registries (codecs that need them may ask).
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    /**
     * The registries are kept as the RegistryAccess passed in, whereas the real create takes a
     * HolderLookup.Provider and gives codecs lookups per registry rather than the whole access
     * object.
     */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public RegistryAccess registries() {
        return registries;
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createByte(byte value) { return delegate.createByte(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createLong(long value) { return delegate.createLong(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }
    @Override public T createDouble(double value) { return delegate.createDouble(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createList(Stream<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> values) { return delegate.createMap(values); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public DataResult<Map<String, T>> getMapValues(T input) { return delegate.getMapValues(input); }
    @Override public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out, input); }
}
