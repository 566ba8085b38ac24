/*
 * Mutable working copy of a grave's owner, expiry, flags, contents and custom data, loaded from a
 * snapshot. Setters change only this copy and return the editor for chaining, and validate() then
 * checks the combined state. putCustomData enforces the entry cap and per-entry size as each tag
 * arrives. validate() rechecks ID format and size for every entry, including entries taken from
 * the snapshot.
 */
package de.selrivik.better_revive.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Mutable editor for grave state. It exposes no persistent grave ID. */
public final class GraveEditor {
    public static final int MAX_CUSTOM_DATA_ENTRIES = 64;
    /**
     * Compared against CompoundTag.sizeInBytes with a strict greater-than, so exactly 65,536 bytes
     * is still accepted.
     */
    public static final int MAX_CUSTOM_DATA_BYTES_PER_ENTRY = 64 * 1024;

    private UUID ownerUuid;
    private String ownerName;
    private long expiresAtMs;
    private boolean temporary;
    private GraveAccessMode accessMode;
    private GraveContents contents;
    private final Map<String, CompoundTag> customData;

    public GraveEditor(GraveSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        ownerUuid = snapshot.ownerUuid();
        ownerName = snapshot.ownerName();
        expiresAtMs = snapshot.expiresAtMs();
        temporary = snapshot.temporary();
        accessMode = snapshot.accessMode();
        contents = snapshot.contents();
        // Uses its own LinkedHashMap, so adding or removing entries here never changes the
        // snapshot's map object.
        customData = new LinkedHashMap<>(snapshot.customData());
    }

    public UUID ownerUuid() { return ownerUuid; }
    public String ownerName() { return ownerName; }
    public long expiresAtMs() { return expiresAtMs; }
    public boolean temporary() { return temporary; }
    public GraveAccessMode accessMode() { return accessMode; }
    public GraveContents contents() { return contents; }

    public GraveEditor owner(UUID uuid, String name) {
        ownerUuid = Objects.requireNonNull(uuid, "uuid");
        ownerName = name == null ? "" : name;
        return this;
    }

    /**
     * No range check here; validate() later rejects negative values.
     */
    public GraveEditor expiresAtMs(long value) {
        expiresAtMs = value;
        return this;
    }

    public GraveEditor extendByMillis(long millis) {
        // Rejects negative amounts and sums that would pass Long.MAX_VALUE. For example, with
        // expiry at Long.MAX_VALUE - 10, millis 11 throws while millis 10 reaches exactly
        // Long.MAX_VALUE.
        if (millis < 0L || expiresAtMs > Long.MAX_VALUE - millis) {
            throw new IllegalArgumentException("Invalid grave extension");
        }
        expiresAtMs += millis;
        return this;
    }

    public GraveEditor temporary(boolean value) {
        temporary = value;
        return this;
    }

    public GraveEditor accessMode(GraveAccessMode value) {
        accessMode = Objects.requireNonNull(value, "value");
        return this;
    }

    public GraveEditor contents(GraveContents value) {
        contents = Objects.requireNonNull(value, "value");
        return this;
    }

    /** Adds or replaces one custom data entry. */
    public GraveEditor putCustomData(String id, CompoundTag value) {
        validateId(id);
        Objects.requireNonNull(value, "value");
        // Replacing an existing ID is allowed even at 64 entries; only a new ID counts against the
        // cap.
        if (!customData.containsKey(id) && customData.size() >= MAX_CUSTOM_DATA_ENTRIES) {
            throw new IllegalStateException("A grave may contain at most 64 custom data entries");
        }
        // The size is measured on the caller's tag, before it is copied.
        if (value.sizeInBytes() > MAX_CUSTOM_DATA_BYTES_PER_ENTRY) {
            throw new IllegalArgumentException("Custom grave data exceeds " + MAX_CUSTOM_DATA_BYTES_PER_ENTRY + " bytes");
        }
        // Stores a copy, so later changes to the caller's tag are not seen here.
        customData.put(id, value.copy());
        return this;
    }

    public GraveEditor removeCustomData(String id) {
        // A null ID is ignored, and removing an absent ID does nothing.
        if (id != null) customData.remove(id);
        return this;
    }

    public CompoundTag customData(String id) {
        CompoundTag value = customData.get(id);
        // A missing ID reads as an empty tag, so callers cannot tell an absent entry from a stored
        // empty one.
        return value == null ? new CompoundTag() : value.copy();
    }

    public Map<String, CompoundTag> customData() {
        LinkedHashMap<String, CompoundTag> copy = new LinkedHashMap<>();
        customData.forEach((id, value) -> copy.put(id, value.copy()));
        // Returns deep copies in an immutable map whose iteration order is unspecified.
        return Map.copyOf(copy);
    }

    /**
     * Checks the whole state but not the entry count, so more than 64 entries taken from a
     * snapshot pass as long as each entry is valid.
     */
    public void validate() {
        Objects.requireNonNull(ownerUuid, "ownerUuid");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(contents, "contents");
        if (ownerName == null || ownerName.length() > 128) {
            throw new IllegalArgumentException("Owner name may contain at most 128 characters");
        }
        // Only a negative expiry fails here; a time in the past is accepted, unlike in
        // GraveCreateRequest.
        if (expiresAtMs < 0L) throw new IllegalArgumentException("expiresAtMs must not be negative");

        // Throws on the first invalid entry, so later entries are not checked.
        customData.forEach((id, value) -> {
            validateId(id);
            if (value.sizeInBytes() > MAX_CUSTOM_DATA_BYTES_PER_ENTRY) {
                throw new IllegalArgumentException("Custom grave data exceeds the per-entry limit for " + id);
            }
        });
    }

    private static void validateId(String id) {
        // Same rules as BetterReviveApi's ID check: non-blank, at most 128 characters, and
        // containing a colon.
        if (id == null || id.isBlank() || id.length() > 128 || !id.contains(":")) {
            throw new IllegalArgumentException("Custom data ID must be a namespaced ID with at most 128 characters");
        }
    }
}
