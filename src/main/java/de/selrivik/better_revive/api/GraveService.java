/*
 * Server-side entry point for finding and changing graves. The reference methods return
 * lightweight GraveReference records and take no server. find needs the server and returns a full
 * GraveSnapshot. Creating, editing, extending, collecting and removing all report through
 * GraveOperationResult.
 */
package de.selrivik.better_revive.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface GraveService {
    Optional<GraveReference> reference(UUID graveId);
    List<GraveReference> references();
    List<GraveReference> referencesByOwner(UUID ownerUuid);

    Optional<GraveSnapshot> find(MinecraftServer server, UUID graveId);

    GraveOperationResult create(GraveCreateRequest request);
    /**
     * edit and extend take the revision read from a snapshot, which pairs with the
     * REVISION_CONFLICT status in GraveOperationResult.
     */
    GraveOperationResult edit(MinecraftServer server, UUID graveId, long expectedRevision, Consumer<GraveEditor> editor);
    GraveOperationResult extend(MinecraftServer server, UUID graveId, long expectedRevision, long durationMs);

    GraveOperationResult collect(ServerPlayer player, UUID graveId);
    GraveOperationResult remove(MinecraftServer server, UUID graveId, GraveRemovalMode mode);
}
