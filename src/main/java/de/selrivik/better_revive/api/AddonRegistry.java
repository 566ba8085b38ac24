/*
 * Bounded, freezable map from string ID to extension, kept sorted by ID. Registration is
 * serialized through the object lock, while lookups and listings read the concurrent map without
 * locking.
 */
package de.selrivik.better_revive.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

final class AddonRegistry<T> {
    /**
     * The skip-list keeps keys in natural String order, so values() and ids() list extensions by
     * ID, not by registration order.
     */
    private final ConcurrentSkipListMap<String, T> values = new ConcurrentSkipListMap<>();
    private final int maximumSize;
    /**
     * Volatile, so a freeze made on one thread is visible to register and isFrozen on other
     * threads.
     */
    private volatile boolean frozen;

    AddonRegistry(int maximumSize) {
        if (maximumSize < 1) throw new IllegalArgumentException("maximumSize must be positive");
        this.maximumSize = maximumSize;
    }

    synchronized void register(String id, T value) {
        if (frozen) throw new IllegalStateException("Add-on registration is already frozen");
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Add-on ID must not be blank");
        Objects.requireNonNull(value, "value");
        // The size check and putIfAbsent run under the same lock, so concurrent registrations
        // cannot exceed maximumSize. With 64 of 64 entries, even a duplicate ID reports the limit
        // rather than the duplicate.
        if (values.size() >= maximumSize) {
            throw new IllegalStateException("At most " + maximumSize + " add-ons may be registered");
        }
        if (values.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("An add-on is already registered for " + id);
        }
    }

    Optional<T> find(String id) {
        return Optional.ofNullable(values.get(id));
    }

    List<T> values() {
        // Returns a snapshot copy, so a list that was already returned does not change after later
        // registrations.
        return List.copyOf(values.values());
    }

    List<String> ids() {
        return List.copyOf(values.keySet());
    }

    void freeze() {
        frozen = true;
    }

    boolean isFrozen() {
        return frozen;
    }
}
