/*
 * Exposes grave lookup, creation, editing, collection and removal to addons by working on grave
 * blocks in the world and keeping GraveRegistry in step with them. Read-only reference queries go
 * only to the registry, while every method that takes a server or level first checks that it is
 * running on the logical server thread. Mutations snapshot the grave before changing it and then
 * fire lifecycle events through InternalApiEvents. Creation places the block, fills its block
 * entity and registers it, rolling back on failure. Collection and removal destroy the block
 * through the registry and report the pre-change snapshot, because the grave no longer exists
 * afterwards.
 */
package de.selrivik.better_revive.internal;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.GraveCreateRequest;
import de.selrivik.better_revive.api.GraveEditor;
import de.selrivik.better_revive.api.GraveOperationResult;
import de.selrivik.better_revive.api.GraveReference;
import de.selrivik.better_revive.api.GraveRemovalMode;
import de.selrivik.better_revive.api.GraveRemovalReason;
import de.selrivik.better_revive.api.GraveService;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.block.ModBlocks;
import de.selrivik.better_revive.util.GraveRegistry;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

@InternalBetterReviveApi
public final class InternalGraveService implements GraveService {

    @Override
    public Optional<GraveReference> reference(UUID graveId) {
        // A null id is treated as unknown rather than rejected, so callers get an empty result
        // instead of an exception.
        if (graveId == null) return Optional.empty();
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(graveId);
        return location == null ? Optional.empty() : Optional.of(toReference(graveId, location));
    }

    @Override
    public List<GraveReference> references() {
        // Built from a registry snapshot with no world access, so it works without a server and
        // includes graves in unloaded chunks.
        return GraveRegistry.entriesSnapshot().stream()
                .map(entry -> toReference(entry.graveId(), entry.location()))
                .toList();
    }

    @Override
    public List<GraveReference> referencesByOwner(UUID ownerUuid) {
        return GraveRegistry.entriesByOwner(ownerUuid).stream()
                .map(entry -> toReference(entry.graveId(), entry.location()))
                .toList();
    }

    @Override
    public Optional<GraveSnapshot> find(MinecraftServer server, UUID graveId) {
        // Unlike the reference queries, this loads the live block entity, so it must be on the
        // server thread.
        requireServerThread(server);
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        return grave == null ? Optional.empty() : Optional.of(InternalApiEvents.snapshot(grave));
    }

    @Override
    public GraveOperationResult create(GraveCreateRequest request) {
        // The null check must come before the thread check because the server is read from the
        // request.
        if (request == null) return fail(GraveOperationResult.Status.INVALID_REQUEST, "request is null");
        MinecraftServer server = request.level().getServer();
        requireServerThread(server);
        // Addon listeners may veto creation before any world checks run, so a vetoed request never
        // reports a chunk or occupancy failure.
        if (!InternalApiEvents.beforeCreate(request)) {
            return fail(GraveOperationResult.Status.CANCELLED_BY_ADDON, "cancelled by a lifecycle listener");
        }

        ServerLevel level = request.level();
        BlockPos pos = request.position();
        if (!level.hasChunkAt(pos)) {
            return fail(GraveOperationResult.Status.CHUNK_UNAVAILABLE, "grave chunk is not loaded");
        }
        BlockState replaced = level.getBlockState(pos);
        // Water is sampled before placement so the grave can be waterlogged to keep the fluid that
        // was there.
        boolean water = level.getFluidState(pos).is(FluidTags.WATER);
        // A position is accepted only if it is air or replaceable and holds no block entity, so no
        // existing block with data is overwritten.
        if ((!replaced.isAir() && !replaced.canBeReplaced()) || level.getBlockEntity(pos) != null) {
            return fail(GraveOperationResult.Status.INVALID_REQUEST, "grave position is occupied");
        }

        // Stays null until registration succeeds, which tells the catch block whether the registry
        // entry must be undone.
        UUID registeredId = null;
        try {
            BlockState state = ModBlocks.GRAVE_BLOCK.get().defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, water);
            if (!level.setBlock(pos, state, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS)) {
                return fail(GraveOperationResult.Status.FAILED, "Minecraft rejected grave placement");
            }
            if (!(level.getBlockEntity(pos) instanceof GraveBlockEntity grave)) {
                // The block was placed but has no usable block entity, so the original state is
                // put back before reporting failure.
                level.setBlock(pos, replaced, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
                return fail(GraveOperationResult.Status.FAILED, "grave block entity was not created");
            }

            // Every field is set on the block entity before registering, so the registry entry and
            // the block agree from the start.
            grave.setOwnerUuid(request.ownerUuid());
            grave.setOwnerName(request.ownerName());
            grave.setEndTime(request.expiresAtMs());
            grave.setTemporary(request.temporary());
            grave.setAccessMode(request.accessMode());
            grave.replaceContents(request.contents());
            grave.setApiCustomData(request.customData());
            // The last argument registers the grave as not being a public collection.
            GraveRegistry.register(grave.getGraveId(), pos, level.dimension(), request.ownerUuid(),
                    request.temporary(), request.expiresAtMs(), false);
            registeredId = grave.getGraveId();
            grave.spawnDisplaysImmediately();
            // Chunk force-loading uses the grave id, so it must come after registration.
            GraveRegistry.forceLoadGraveChunk(server, grave.getGraveId());
            InternalApiEvents.created(grave);
            return GraveOperationResult.success(InternalApiEvents.snapshot(grave));
        } catch (Throwable error) {
            // Any error after placement is caught, including errors from listeners or the display
            // step, and the work is undone in reverse order.
            BetterRevive.LOGGER.error("API grave creation failed at {}", pos, error);
            if (registeredId != null) GraveRegistry.unregister(registeredId);
            // The block is restored only if it is still a grave block, so a position changed by
            // something else is left alone.
            if (level.getBlockState(pos).is(ModBlocks.GRAVE_BLOCK.get())) {
                level.setBlock(pos, replaced, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
            }
            // The exception message may be null; fail turns that into an empty string.
            return fail(GraveOperationResult.Status.FAILED, error.getMessage());
        }
    }

    @Override
    public GraveOperationResult edit(MinecraftServer server, UUID graveId,
                                     long expectedRevision, Consumer<GraveEditor> mutation) {
        // The thread check runs before argument checks, so a wrong-thread call throws even with
        // null arguments.
        requireServerThread(server);
        if (graveId == null || mutation == null) {
            return fail(GraveOperationResult.Status.INVALID_REQUEST, "missing argument");
        }
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        if (grave == null) return fail(GraveOperationResult.Status.NOT_FOUND, "grave not found");

        GraveSnapshot before = InternalApiEvents.snapshot(grave);
        // A negative expected revision skips optimistic locking; for example, -1 always proceeds,
        // while 5 against a grave at revision 6 is rejected as a conflict.
        if (expectedRevision >= 0 && before.revision() != expectedRevision) {
            return fail(GraveOperationResult.Status.REVISION_CONFLICT, "grave was modified after it was read");
        }
        try {
            // The editor starts from the snapshot, so fields the mutation leaves alone keep their
            // current values.
            GraveEditor editor = new GraveEditor(before);
            mutation.accept(editor);
            editor.validate();
            // Validation runs before anything is applied, so a mutation that fails validation
            // leaves the grave untouched.
            grave.applyApiEdit(editor);
            // The collection flag is read from the grave after the edit, since applying the editor
            // may change it.
            GraveRegistry.updateMetadata(graveId, editor.ownerUuid(), editor.temporary(),
                    editor.expiresAtMs(), grave.isCollection());
            InternalApiEvents.changed(before, grave);
            return GraveOperationResult.success(InternalApiEvents.snapshot(grave));
        } catch (Throwable error) {
            BetterRevive.LOGGER.warn("Rejected API edit for grave {}", graveId, error);
            return fail(GraveOperationResult.Status.INVALID_REQUEST, error.getMessage());
        }
    }

    @Override
    public GraveOperationResult extend(MinecraftServer server, UUID graveId,
                                       long expectedRevision, long additionalMillis) {
        // Routed through edit so that extending gets the same revision check, validation, registry
        // update and change event.
        return edit(server, graveId, expectedRevision, editor -> editor.extendByMillis(additionalMillis));
    }

    @Override
    public GraveOperationResult collect(ServerPlayer player, UUID graveId) {
        if (player == null) return fail(GraveOperationResult.Status.INVALID_REQUEST, "player is null");
        MinecraftServer server = player.level().getServer();
        requireServerThread(server);
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        if (grave == null) return fail(GraveOperationResult.Status.NOT_FOUND, "grave not found");
        // Access is checked before listeners are asked, so a denied player never triggers the open
        // events.
        if (!grave.canCollect(player.getUUID())) {
            return fail(GraveOperationResult.Status.ACCESS_DENIED, "grave is owner-only");
        }
        if (!InternalApiEvents.beforeOpen(grave, player)) {
            return fail(GraveOperationResult.Status.CANCELLED_BY_ADDON, "cancelled by a lifecycle listener");
        }

        GraveSnapshot before = InternalApiEvents.snapshot(grave);
        InternalApiEvents.opened(before, player);
        // Only the owner of a grave that is not a public collection gets a full inventory restore;
        // anyone else, including an owner of a collection, takes public loot.
        boolean owner = player.getUUID().equals(grave.getOwnerUuid()) && !grave.isCollection();
        boolean complete = owner ? grave.restoreInventory(player) : grave.collectPublicLoot(player);
        // Experience is restored whether or not the items were fully collected.
        grave.restoreXp(player);
        // A partial collection leaves the grave in place and returns its updated state.
        if (!complete) return GraveOperationResult.success(InternalApiEvents.snapshot(grave));

        if (!GraveRegistry.destroyGrave(server, graveId)) {
            // When the registry cannot destroy the block, the emptied grave is retired by another
            // route so it does not stay registered.
            GraveRegistry.retireEmptyGrave(server, graveId, grave);
        }
        GraveRemovalReason reason = owner
                ? GraveRemovalReason.OWNER_COLLECTED
                : GraveRemovalReason.PUBLIC_COLLECTED;
        // Both events receive the snapshot from before collection, as the grave's live state is no
        // longer meaningful.
        InternalApiEvents.collected(before, player, reason);
        InternalApiEvents.removed(before, reason);
        return GraveOperationResult.success(before);
    }

    @Override
    public GraveOperationResult remove(MinecraftServer server, UUID graveId, GraveRemovalMode mode) {
        requireServerThread(server);
        if (mode == null) return fail(GraveOperationResult.Status.INVALID_REQUEST, "mode is null");
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        if (grave == null) return fail(GraveOperationResult.Status.NOT_FOUND, "grave not found");

        GraveSnapshot before = InternalApiEvents.snapshot(grave);
        // Conversion keeps the grave and fires the expiry event with true instead of a removal
        // event, then returns the new state.
        if (mode == GraveRemovalMode.CONVERT_TO_PUBLIC_COLLECTION) {
            grave.convertToCollection();
            InternalApiEvents.expired(before, true);
            return GraveOperationResult.success(InternalApiEvents.snapshot(grave));
        }

        // Any mode other than drop and convert deletes the contents without spawning them.
        if (mode == GraveRemovalMode.DROP_CONTENTS) grave.dropAllItems();
        else grave.clearAllContents();
        // Contents are emptied before the block is destroyed, and the removal event fires only if
        // destruction succeeded.
        if (!GraveRegistry.destroyGrave(server, graveId)) {
            return fail(GraveOperationResult.Status.FAILED, "grave block could not be removed safely");
        }
        InternalApiEvents.removed(before, GraveRemovalReason.API_REMOVED);
        return GraveOperationResult.success(before);
    }

    private static GraveReference toReference(UUID id, GraveRegistry.GraveLocation location) {
        // The dimension key is turned into its identifier string so references carry no level
        // object.
        return new GraveReference(id, location.ownerUuid(), location.pos(),
                location.dimension().identifier().toString(), location.expiresAtMs(),
                location.temporary(), location.collection());
    }

    private static void requireServerThread(MinecraftServer server) {
        // A null server is refused the same way as a wrong thread, and the result is an exception
        // rather than a failure status.
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("Better Revive API mutations must run on the logical server thread");
        }
    }

    private static GraveOperationResult fail(GraveOperationResult.Status status, String message) {
        // Failure messages are never null; a null message becomes an empty string.
        return GraveOperationResult.failure(status, message == null ? "" : message);
    }
}
