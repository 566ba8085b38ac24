/*
 * Validated, immutable description of a grave to create, assembled through a builder. build()
 * copies the builder's fields and requires level, position, owner UUID, access mode and contents.
 * It then validates the owner name length and a future expiry, and runs a draft snapshot through
 * GraveEditor's checks. Custom data tags are copied into the builder, again into the request, and
 * again on each read, so later edits to a tag or to the builder never change a built request.
 */
package de.selrivik.better_revive.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** Immutable request for creating a grave. */
public final class GraveCreateRequest {
    private final ServerLevel level;
    private final BlockPos position;
    private final UUID ownerUuid;
    private final String ownerName;
    private final long expiresAtMs;
    private final boolean temporary;
    private final GraveAccessMode accessMode;
    private final GraveContents contents;
    private final Map<String, CompoundTag> customData;

    private GraveCreateRequest(Builder builder) {
        level = Objects.requireNonNull(builder.level, "level");
        // immutable() keeps a mutable BlockPos passed to the builder from changing the stored
        // position later.
        position = Objects.requireNonNull(builder.position, "position").immutable();
        ownerUuid = Objects.requireNonNull(builder.ownerUuid, "ownerUuid");
        // A null owner name becomes empty; the builder's default is already empty.
        ownerName = builder.ownerName == null ? "" : builder.ownerName;
        expiresAtMs = builder.expiresAtMs;
        temporary = builder.temporary;
        accessMode = Objects.requireNonNull(builder.accessMode, "accessMode");
        contents = Objects.requireNonNull(builder.contents, "contents");
        LinkedHashMap<String, CompoundTag> data = new LinkedHashMap<>();
        // The builder never stores a null tag, so value.copy() is safe. A null ID, however, makes
        // Map.copyOf below throw NullPointerException.
        builder.customData.forEach((id, value) -> data.put(id, value.copy()));
        // Map.copyOf does not keep the LinkedHashMap's insertion order, so the iteration order of
        // customData is unspecified.
        customData = Map.copyOf(data);
        validate();
    }

    public static Builder builder(ServerLevel level, BlockPos position, UUID ownerUuid) {
        return new Builder(level, position, ownerUuid);
    }

    public ServerLevel level() { return level; }
    public BlockPos position() { return position; }
    public UUID ownerUuid() { return ownerUuid; }
    public String ownerName() { return ownerName; }
    public long expiresAtMs() { return expiresAtMs; }
    public boolean temporary() { return temporary; }
    public GraveAccessMode accessMode() { return accessMode; }
    public GraveContents contents() { return contents; }

    /**
     * Returns fresh tag copies on each call, so callers cannot change the request's stored tags.
     */
    public Map<String, CompoundTag> customData() {
        LinkedHashMap<String, CompoundTag> copy = new LinkedHashMap<>();
        customData.forEach((id, value) -> copy.put(id, value.copy()));
        return Map.copyOf(copy);
    }

    private void validate() {
        if (ownerName.length() > 128) {
            throw new IllegalArgumentException("Owner name is too long");
        }
        // Compared with the wall clock when build() runs. durationMillis(1) fails if build() is
        // called one millisecond or more later, because expiry then equals or precedes now.
        if (expiresAtMs <= System.currentTimeMillis()) {
            throw new IllegalArgumentException("A new grave must expire in the future");
        }
        // The draft exists only for the next line's checks and is not kept. Its random UUID, false
        // flag and 0L fill fields that the request does not carry.
        GraveSnapshot draft = new GraveSnapshot(UUID.randomUUID(), ownerUuid, ownerName, position,
                level.dimension().identifier().toString(), expiresAtMs, temporary, false,
                accessMode, 0L, contents, customData);
        // Adds the custom-data ID format and per-entry size checks. GraveEditor.validate does not
        // check how many entries there are.
        new GraveEditor(draft).validate();
    }

    public static final class Builder {
        private final ServerLevel level;
        private final BlockPos position;
        private final UUID ownerUuid;
        private String ownerName = "";
        /**
         * The default expiry is five minutes (300,000 ms) after the builder is created, not after
         * build().
         */
        private long expiresAtMs = System.currentTimeMillis() + 300_000L;
        private boolean temporary;
        private GraveAccessMode accessMode = GraveAccessMode.OWNER_ONLY;
        private GraveContents contents = GraveContents.empty();
        private final Map<String, CompoundTag> customData = new LinkedHashMap<>();

        private Builder(ServerLevel level, BlockPos position, UUID ownerUuid) {
            this.level = level;
            this.position = position;
            this.ownerUuid = ownerUuid;
        }

        public Builder ownerName(String value) { ownerName = value; return this; }
        /**
         * Not checked here; build() rejects a value at or before the current time.
         */
        public Builder expiresAtMs(long value) { expiresAtMs = value; return this; }
        public Builder durationMillis(long value) {
            if (value <= 0L) throw new IllegalArgumentException("durationMillis must be positive");
            // Writes the same field as expiresAtMs(long), so whichever of the two is called last
            // wins.
            expiresAtMs = System.currentTimeMillis() + value;
            return this;
        }
        public Builder temporary(boolean value) { temporary = value; return this; }
        public Builder accessMode(GraveAccessMode value) { accessMode = value; return this; }
        public Builder contents(GraveContents value) { contents = value; return this; }
        public Builder customData(String id, CompoundTag value) {
            // A null tag becomes an empty tag, and a repeated ID replaces the earlier entry.
            customData.put(id, value == null ? new CompoundTag() : value.copy());
            return this;
        }

        /**
         * All validation runs here; any failure throws and no request is returned.
         */
        public GraveCreateRequest build() { return new GraveCreateRequest(this); }
    }
}
