/*
 * View of one grave at a given revision: owner, place, expiry, flags, access mode, contents and
 * add-on data keyed by string ID. The constructor replaces null fields with defaults and
 * deep-copies the custom data. Both customData accessors hand out fresh copies, so callers cannot
 * change the tags this snapshot holds.
 */
package de.selrivik.better_revive.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record GraveSnapshot(UUID graveId, UUID ownerUuid, String ownerName, BlockPos position, String dimensionId, long expiresAtMs, boolean temporary, boolean collection, GraveAccessMode accessMode, long revision, GraveContents contents, Map<String, CompoundTag> customData) {
    public GraveSnapshot {
        ownerName = ownerName == null ? "" : ownerName;
        position = position.immutable();
        dimensionId = dimensionId == null ? "" : dimensionId;
        accessMode = accessMode == null ? GraveAccessMode.OWNER_ONLY : accessMode;
        contents = contents == null ? GraveContents.empty() : contents;
        // The caller's map and tags are copied, so editing them afterwards does not reach this
        // record.
        customData = copyData(customData);
    }

    /**
     * Copies again on every call, so changing a returned tag leaves the snapshot untouched.
     */
    @Override public Map<String, CompoundTag> customData() { return copyData(customData); }
    /**
     * A missing ID yields a fresh empty tag instead of null, and a present tag is returned as a
     * copy.
     */
    public CompoundTag customData(String id) { CompoundTag value = customData.get(id); return value == null ? new CompoundTag() : value.copy(); }
    private static Map<String, CompoundTag> copyData(Map<String, CompoundTag> source) {
        if (source == null || source.isEmpty()) return Map.of();
        Map<String, CompoundTag> result = new LinkedHashMap<>();
        // Entries with a null or blank ID or a null tag are dropped. Map.copyOf then gives an
        // unmodifiable map whose iteration order is unspecified.
        source.forEach((id, data) -> { if (id != null && !id.isBlank() && data != null) result.put(id, data.copy()); });
        return Map.copyOf(result);
    }
}
