/*
 * Keeps a server-wide index of grave blocks keyed by grave id, with secondary indexes by owner and
 * by chunk, and saves it through GraveRegistryPersistence. Each owner's graves are kept oldest
 * first, using a registration sequence number. loadFromPersistence rebuilds the indexes at
 * startup. register, updateState and unregister keep them in step while the server runs, and tick
 * handles due deadlines, queued display-entity cleanup and a flush of changed state every 20
 * ticks. When enabled, one grave per owner keeps its chunk force-loaded; chunks are
 * reference-counted and the ones this class forced are recorded so they can be released. Lookup
 * methods only return a GraveBlockEntity after checking the live block and its stored id.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.GraveRemovalReason;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.block.ModBlocks;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.internal.InternalApiEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class GraveRegistry {

    /**
     * Caps how many due expiry entries processExpirations handles in one tick. Entries skipped as
     * stale (grave gone or deadline changed) do not count toward it.
     */
    private static final int MAX_GRAVE_EXPIRATIONS_PER_TICK = 4;
    /**
     * Upper bound on cleanup entries taken per tick by tickPendingCleanups. The queue size at the
     * start of the tick is a second bound.
     */
    private static final int MAX_PENDING_CLEANUPS_PER_TICK = 128;
    /**
     * Cap on distinct chunks in MANAGED_FORCED_CHUNKS. At the cap, forceLoadGraveChunk refuses
     * graves in new chunks, but a chunk already in the set can still take more graves.
     */
    private static final int MAX_FORCED_GRAVE_CHUNKS = 256;
    /**
     * forceLoadGraveChunk counts the owner's graves already in TICKETED_GRAVES. With a limit of 1,
     * an owner's second grave only gets a ticket once the first one's ticket is released.
     */
    private static final int MAX_FORCED_GRAVES_PER_PLAYER = 1;
    /**
     * tick flushes only when the server tick count is a multiple of this, and flushPersistence
     * then writes only if something is marked dirty.
     */
    private static final int PERSISTENCE_FLUSH_INTERVAL_TICKS = 20;
    /**
     * Delay before retrying an expiry whose dimension is unavailable, or whose chunk is unloaded
     * while the grave has no deadline.
     */
    private static final long EXPIRY_RETRY_DELAY_MS = 30_000L;

    /**
     * Immutable index value. sequence orders an owner's graves oldest first. expiresAtMs is epoch
     * milliseconds; 0 means no deadline for a non-collection grave. Collection entries always get
     * a positive deadline from normalizeCollectionDeadline when written through register,
     * updateState or loading.
     */
    public record GraveLocation(
            BlockPos pos,
            ResourceKey<Level> dimension,
            UUID ownerUuid,
            boolean temporary,
            long sequence,
            long expiresAtMs,
            boolean collection) {
    }

    public record GraveEntry(UUID graveId, GraveLocation location) {
    }

    /**
     * Chunk coordinates are block x and z shifted right by 4, so block -1 maps to chunk -1 and
     * block 16 to chunk 1.
     */
    public record ChunkKey(ResourceKey<Level> dimension, int x, int z) {
    }

    /**
     * Counters produced by inspect. indexed is the number of entries examined, and each entry is
     * counted in exactly one of the other five fields.
     */
    public record DiagnosticResult(
            int indexed,
            int healthy,
            int unavailableDimensions,
            int unavailableChunks,
            int missingBlocks,
            int mismatchedBlocks) {
    }

    /**
     * removedStaleEntries is 0 in diagnose mode. In repair mode it equals missingBlocks plus
     * mismatchedBlocks from the same pass.
     */
    public record RepairResult(DiagnosticResult diagnostic, int removedStaleEntries) {
    }

    /**
     * activeGraves counts non-collection entries. scheduledJobs adds expiry-queue entries to
     * pending entity cleanups, so superseded expiry entries still waiting in the queue are
     * included.
     */
    public record RuntimeStats(
            int activeGraves,
            int collectionCrates,
            int forcedChunks,
            int scheduledJobs) {
    }

    /**
     * attempts counts the ticks on which the display entity could not be found in the given
     * dimension.
     */
    private record PendingCleanup(ResourceKey<Level> dimension, int attempts) {
    }

    /**
     * graveExpiresAtMs records the grave's deadline at scheduling time. processExpirations
     * discards the entry if the grave's current deadline differs, so rescheduling with a new
     * deadline invalidates older entries without removing them from the queue.
     */
    private record ExpiryEntry(UUID graveId, long graveExpiresAtMs, long processAtMs) {
    }

    /**
     * Primary index. The owner and chunk indexes hold only ids and are kept in step through
     * registerInMemory, removeFromOwnerIndex and removeFromSpatialIndex.
     */
    private static final Map<UUID, GraveLocation> GRAVES = new ConcurrentHashMap<>();
    /**
     * Per-owner id lists sorted by sequence. The lists are synchronized, and compound updates and
     * copies also lock them explicitly.
     */
    private static final Map<UUID, List<UUID>> PLAYER_GRAVES = new ConcurrentHashMap<>();
    /**
     * Lets findNearestGrave scan only the chunks that overlap its search box instead of every
     * grave.
     */
    private static final Map<ChunkKey, Set<UUID>> GRAVES_BY_CHUNK = new ConcurrentHashMap<>();
    /**
     * The map decides whether a display id still needs removal, and the queue gives the processing
     * order. A queued id with no map entry is dropped when polled.
     */
    private static final Map<UUID, PendingCleanup> PENDING_ENTITY_CLEANUPS =
            new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<UUID> PENDING_CLEANUP_QUEUE =
            new ConcurrentLinkedQueue<>();
    /**
     * Min-heap on processAtMs. It may hold several entries for one grave; only an entry whose
     * deadline matches the grave's current one is acted on.
     */
    private static final PriorityQueue<ExpiryEntry> EXPIRY_QUEUE =
            new PriorityQueue<>(Comparator.comparingLong(ExpiryEntry::processAtMs));
    /**
     * Graves currently holding a force-load reference on their chunk.
     */
    private static final Set<UUID> TICKETED_GRAVES = ConcurrentHashMap.newKeySet();
    /**
     * Number of ticketed graves per chunk. The chunk is forced when the count goes from 0 to 1 and
     * unforced when its last reference is released.
     */
    private static final Map<ChunkKey, Integer> CHUNK_REFERENCES = new ConcurrentHashMap<>();
    /**
     * Chunks whose forced state this class owns. It is persisted, so chunks forced by an earlier
     * run can still be released after a restart with force-loading turned off.
     */
    private static final Set<ChunkKey> MANAGED_FORCED_CHUNKS = ConcurrentHashMap.newKeySet();
    /**
     * Server captured at load, for the paths that take no server parameter (register, unregister,
     * updateState, flush). While it is null, ticket, compass and flush steps do nothing.
     */
    private static volatile MinecraftServer activeServer;
    /**
     * Sequence handed to the next new grave. Loading raises it past every stored sequence.
     */
    private static long nextSequence = 1L;
    /**
     * Set by each mutation. It is cleared only by a completed flush or by clearMemory.
     */
    private static boolean persistenceDirty;

    private GraveRegistry() {

    }

    /**
     * Replaces the in-memory state with the saved data. Entries are replayed in stored sequence
     * order so owner lists come out sorted and the counter ends past the highest sequence. An
     * entry stored with a sequence of 0 or less takes the counter's current value.
     */
    public static void loadFromPersistence(MinecraftServer server) {
        // Also resets the sequence counter and dirty flag, so no state from a previous world
        // survives the reload.
        clearMemory();
        activeServer = server;
        GraveRegistryPersistence data = GraveRegistryPersistence.get(server);
        // With no saved data there is nothing to load, but activeServer stays set so later
        // registrations can still flush.
        if (data == null) {
            return;
        }
        data.migrateIfNeeded();
        List<GraveRegistryPersistence.Entry> entries =
                new ArrayList<>(data.entries());
        entries.sort(Comparator.comparingLong(
                GraveRegistryPersistence.Entry::sequence));

        boolean migratedCollectionDeadlines = false;
        long now = System.currentTimeMillis();
        for (GraveRegistryPersistence.Entry entry : entries) {
            long sequence = entry.sequence() > 0L
                    ? entry.sequence()
                    : nextSequence;
            nextSequence = Math.max(nextSequence, sequence + 1L);
            // A collection entry with a deadline of 0 or less, or Long.MAX_VALUE, gets a new
            // deadline of now plus the configured duration. The flag below then forces the
            // corrected values to be written on the next flush.
            long expiresAtMs = entry.collection()
                    ? normalizeCollectionDeadline(entry.expiresAtMs(), now)
                    : entry.expiresAtMs();
            migratedCollectionDeadlines |=
                    expiresAtMs != entry.expiresAtMs();
            GraveLocation location = new GraveLocation(
                    entry.pos(),
                    entry.dimension(),
                    entry.ownerId(),
                    entry.temporary(),
                    sequence,
                    expiresAtMs,
                    entry.collection());
            registerInMemory(entry.graveId(), location);
            // Every loaded grave is queued. Graves with no deadline are due immediately, so
            // processExpirations checks each of them against the world in the first ticks after
            // loading.
            scheduleExpiry(entry.graveId(), location);
        }
        if (migratedCollectionDeadlines) {
            markPersistenceDirty();
        }

        // Chunks forced by the previous run are restored before deciding whether to keep or
        // release them.
        for (GraveRegistryPersistence.ForcedChunk chunk
                : data.managedForcedChunks()) {
            MANAGED_FORCED_CHUNKS.add(
                    new ChunkKey(chunk.dimension(), chunk.x(), chunk.z()));
        }
        // When force-loading is enabled, every grave is offered a ticket, subject to the per-owner
        // and chunk limits. When it is disabled, chunks left forced by a previous run are unforced
        // and the reduced set is written back.
        if (ReviveConfig.forceLoadGraveChunks) {
            for (UUID graveId : new ArrayList<>(GRAVES.keySet())) {
                forceLoadGraveChunk(server, graveId);
            }
        } else if (!MANAGED_FORCED_CHUNKS.isEmpty()) {
            releaseAllManagedChunks(server);
            markPersistenceDirty();
        }
        BetterRevive.LOGGER.info(
                "Loaded {} grave location(s) from world persistence.",
                GRAVES.size());
    }

    /**
     * Unforces managed chunks, then writes the state one last time before dropping it.
     * releaseAllManagedChunks keeps only chunks it failed to unforce, so those are what gets
     * persisted for the next load. Marking dirty forces this write even with no pending change.
     * activeServer is cleared last because flushPersistence reads it.
     */
    public static void shutdown(MinecraftServer server) {
        releaseAllManagedChunks(server);
        TICKETED_GRAVES.clear();
        CHUNK_REFERENCES.clear();
        markPersistenceDirty();
        flushPersistence();
        clearMemory();
        activeServer = null;
    }

    /**
     * Overload for a grave with no deadline that is not a collection. Because the deadline is 0,
     * the expiry handler examines it on the next tick.
     */
    public static void register(
            UUID graveId,
            BlockPos pos,
            ResourceKey<Level> dimension,
            UUID ownerUuid,
            boolean temporary) {
        register(
                graveId,
                pos,
                dimension,
                ownerUuid,
                temporary,
                0L,
                false);
    }


    /**
     * Adds a grave or replaces its entry. An existing grave keeps its sequence, so its place in
     * the owner's order does not move; a new grave takes the next number. Incomplete arguments are
     * logged and ignored, and a replacement equal to the stored entry changes nothing and marks
     * nothing dirty.
     */
    public static void register(
            UUID graveId,
            BlockPos pos,
            ResourceKey<Level> dimension,
            UUID ownerUuid,
            boolean temporary,
            long expiresAtMs,
            boolean collection) {
        if (graveId == null || pos == null || dimension == null || ownerUuid == null) {
            BetterRevive.LOGGER.warn(
                    "Ignoring incomplete grave registration: id={}, pos={}, dimension={}, owner={}",
                    graveId,
                    pos,
                    dimension,
                    ownerUuid);
            return;
        }
        GraveLocation previous = GRAVES.get(graveId);
        long sequence = previous != null
                ? previous.sequence()
                : nextSequence++;
        // Collection deadlines are normalized; other deadlines are clamped at 0. Example: a
        // collection with expiresAtMs 0, a 300 s duration and now = 1_000_000 gets 1_300_000. A
        // non-collection deadline of -5 becomes 0.
        long deadline = collection
                ? normalizeCollectionDeadline(
                        expiresAtMs, System.currentTimeMillis())
                : Math.max(0L, expiresAtMs);
        GraveLocation replacement = new GraveLocation(
                pos.immutable(),
                dimension,
                ownerUuid,
                temporary,
                sequence,
                deadline,
                collection);
        // Record equality compares every field, including pos, sequence and deadline. An equal
        // replacement also skips queueing another expiry entry.
        if (replacement.equals(previous)) {
            return;
        }
        if (previous != null) {
            // When the owner changes, the id leaves the old owner's list; registerInMemory then
            // adds it to the new owner's list in sequence order.
            if (!ownerUuid.equals(previous.ownerUuid())) {
                removeFromOwnerIndex(previous.ownerUuid(), graveId);
            }
            // Position or dimension may have changed, so the old spatial entry is always removed;
            // registerInMemory adds the new one. A ticket held in another chunk is released.
            removeFromSpatialIndex(graveId, previous);
            if (!chunkKey(previous).equals(chunkKey(replacement))) {
                releaseGraveChunk(activeServer, graveId, previous);
            }
        }
        registerInMemory(graveId, replacement);
        // When the deadline changed, older queue entries for this grave no longer match and are
        // skipped.
        scheduleExpiry(graveId, replacement);
        // Collection crates are never ticketed (forceLoadGraveChunk refuses them). The ticket is
        // therefore dropped and offered to the owner's oldest non-collection grave.
        if (collection) {
            releaseGraveChunk(activeServer, graveId, replacement);
            forceLoadNextEligibleGrave(activeServer, ownerUuid);
        }
        markPersistenceDirty();
    }

    /**
     * Adds the entry to all three indexes without touching tickets, expiry or the dirty flag;
     * callers handle those. The owner list is re-sorted on every insert, so it stays oldest first
     * even when ids arrive out of order. Ids missing from GRAVES sort last.
     */
    private static void registerInMemory(
            UUID graveId,
            GraveLocation location) {
        GRAVES.put(graveId, location);
        GRAVES_BY_CHUNK.computeIfAbsent(
                chunkKey(location),
                ignored -> ConcurrentHashMap.newKeySet()).add(graveId);
        List<UUID> list = PLAYER_GRAVES.computeIfAbsent(
                location.ownerUuid(),
                ignored -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (list) {
            if (!list.contains(graveId)) {
                list.add(graveId);
            }
            list.sort(Comparator.comparingLong(id -> {
                GraveLocation loc = GRAVES.get(id);
                return loc != null ? loc.sequence() : Long.MAX_VALUE;
            }));
        }
    }

    /**
     * Never removes older entries. Example: a deadline of 5_000 is due at 5_000. A deadline of 0
     * is due at the current time, so the handler decides from the block's own end time.
     */
    private static void scheduleExpiry(UUID graveId, GraveLocation location) {
        long processAt =
                location.expiresAtMs() > 0L
                        ? location.expiresAtMs()
                        : System.currentTimeMillis();
        EXPIRY_QUEUE.add(new ExpiryEntry(
                graveId,
                location.expiresAtMs(),
                processAt));
    }

    /**
     * Returns now plus collectionDurationSeconds in milliseconds. If the sum would overflow, it
     * returns Long.MAX_VALUE - 1, because normalizeCollectionDeadline treats MAX_VALUE itself as
     * unset. Example: now 10_000 with a 60 s duration gives 70_000.
     */
    public static long newCollectionDeadline(long nowMs) {
        long durationMs = ReviveConfig.collectionDurationSeconds * 1000L;
        return nowMs > Long.MAX_VALUE - durationMs
                ? Long.MAX_VALUE - 1L
                : nowMs + durationMs;
    }

    /**
     * Keeps any positive deadline other than Long.MAX_VALUE. Zero, negative values and MAX_VALUE
     * are replaced by a new deadline computed from nowMs.
     */
    public static long normalizeCollectionDeadline(
            long candidate,
            long nowMs) {
        return candidate > 0L && candidate != Long.MAX_VALUE
                ? candidate
                : newCollectionDeadline(nowMs);
    }

    /**
     * Looks up the chunk from the location passed in, so callers must pass the location the id was
     * indexed under. The two-argument remove drops the set only if it is still the one mapped to
     * that chunk.
     */
    private static void removeFromSpatialIndex(
            UUID graveId,
            GraveLocation location) {
        ChunkKey key = chunkKey(location);
        Set<UUID> ids = GRAVES_BY_CHUNK.get(key);
        if (ids == null) {
            return;
        }
        ids.remove(graveId);
        if (ids.isEmpty()) {
            GRAVES_BY_CHUNK.remove(key, ids);
        }
    }

    /**
     * Gives the grave a force-load ticket when the setting is enabled. It does nothing for an
     * unknown, collection or already-ticketed grave, a missing dimension, a new chunk at the chunk
     * cap, or an owner at the per-owner limit. Only the first ticket in a chunk calls
     * setChunkForced; later tickets just raise the reference count.
     */
    public static void forceLoadGraveChunk(MinecraftServer server, UUID graveId) {
        if (!ReviveConfig.forceLoadGraveChunks || server == null || graveId == null) {
            return;
        }
        GraveLocation loc = GRAVES.get(graveId);
        if (loc == null || loc.collection() || TICKETED_GRAVES.contains(graveId)) {
            return;
        }

        ServerLevel level = server.getLevel(loc.dimension());
        if (level == null) {
            return;
        }
        ChunkKey key = chunkKey(loc);
        if (!MANAGED_FORCED_CHUNKS.contains(key)
                && MANAGED_FORCED_CHUNKS.size() >= MAX_FORCED_GRAVE_CHUNKS) {
            BetterRevive.LOGGER.warn(
                    "Grave chunk force-load limit ({}) reached; leaving grave {} unloaded",
                    MAX_FORCED_GRAVE_CHUNKS,
                    graveId);
            return;
        }
        // Only a limited number of graves per owner keep their chunk loaded.
        long ownerTickets = TICKETED_GRAVES.stream()
                .map(GRAVES::get)
                .filter(existing -> existing != null
                        && loc.ownerUuid().equals(existing.ownerUuid()))
                .count();
        if (ownerTickets >= MAX_FORCED_GRAVES_PER_PLAYER) {
            return;
        }
        // add returns false if the grave was ticketed between the earlier contains check and here,
        // which keeps the reference count from being raised twice.
        if (!TICKETED_GRAVES.add(graveId)) {
            return;
        }
        int references = CHUNK_REFERENCES.merge(key, 1, Integer::sum);
        if (references == 1) {
            try {
                boolean changed = level.setChunkForced(key.x(), key.z(), true);
                // setChunkForced returns false when the chunk was already forced. Such a chunk is
                // recorded only if it was already managed, so releasing it later never unforces a
                // chunk this class did not force.
                if (changed || MANAGED_FORCED_CHUNKS.contains(key)) {
                    MANAGED_FORCED_CHUNKS.add(key);
                }
            } catch (Exception e) {
                // Rolls back this grave's ticket so it can be retried later. The count entry is
                // removed outright because this was the chunk's first reference.
                TICKETED_GRAVES.remove(graveId);
                CHUNK_REFERENCES.remove(key);
                BetterRevive.LOGGER.warn(
                        "Could not force-load grave chunk {} in {}",
                        key.x() + "," + key.z(),
                        key.dimension().identifier(),
                        e);
                return;
            }
        }
        markPersistenceDirty();
    }

    /**
     * Reapplies the force-loading setting. When enabled, every grave is offered a ticket;
     * already-ticketed graves and limits are respected, and iteration follows the map's order
     * rather than sequence. When disabled, managed chunks are unforced and all tickets and counts
     * are dropped.
     */
    public static void refreshChunkLoading(MinecraftServer server) {
        if (server == null) {
            return;
        }
        if (ReviveConfig.forceLoadGraveChunks) {
            for (UUID graveId : new ArrayList<>(GRAVES.keySet())) {
                forceLoadGraveChunk(server, graveId);
            }
        } else {
            releaseAllManagedChunks(server);
            TICKETED_GRAVES.clear();
            CHUNK_REFERENCES.clear();
            markPersistenceDirty();
        }
    }

    /**
     * Drops the grave's ticket and one reference on its chunk; it does nothing for a grave without
     * a ticket. Example: a count of 2 becomes 1 and the chunk stays forced, while a count of 1
     * removes the entry and unforces the chunk, but only if it is managed here. If the dimension
     * is missing or unforcing throws, the chunk stays in the managed set for a later full release.
     */
    private static void releaseGraveChunk(
            MinecraftServer server,
            UUID graveId,
            GraveLocation loc) {
        if (server == null || loc == null) {
            return;
        }
        if (!TICKETED_GRAVES.remove(graveId)) {
            return;
        }
        ChunkKey key = chunkKey(loc);
        Integer current = CHUNK_REFERENCES.get(key);
        if (current != null && current > 1) {
            CHUNK_REFERENCES.put(key, current - 1);
            return;
        }
        CHUNK_REFERENCES.remove(key);
        if (!MANAGED_FORCED_CHUNKS.contains(key)) {
            return;
        }
        ServerLevel level = server.getLevel(key.dimension());
        if (level == null) {
            return;
        }
        try {
            level.setChunkForced(key.x(), key.z(), false);
            MANAGED_FORCED_CHUNKS.remove(key);
        } catch (Exception e) {
            BetterRevive.LOGGER.warn(
                    "Could not release grave chunk {} in {}",
                    key.x() + "," + key.z(),
                    key.dimension().identifier(),
                    e);
        }
    }

    /**
     * Removes the grave from every index. It takes back the online owner's compass for this grave,
     * releases its ticket and passes the ticket to the owner's next eligible grave; the block in
     * the world is not touched. Removal from the owner list comes before
     * forceLoadNextEligibleGrave, so the removed grave cannot be chosen.
     */
    public static void unregister(UUID graveId) {
        if (graveId == null) {
            return;
        }
        GraveLocation loc = GRAVES.get(graveId);
        if (loc == null) {
            return;
        }
        if (activeServer != null) {
            ServerPlayer owner =
                    activeServer.getPlayerList().getPlayer(loc.ownerUuid());
            if (owner != null) {
                CompassHelper.removeCompass(owner, graveId);
            }
        }
        releaseGraveChunk(activeServer, graveId, loc);
        // The two-argument remove leaves the entry alone if it was replaced after being read
        // above.
        GRAVES.remove(graveId, loc);
        removeFromOwnerIndex(loc.ownerUuid(), graveId);
        removeFromSpatialIndex(graveId, loc);
        forceLoadNextEligibleGrave(activeServer, loc.ownerUuid());
        markPersistenceDirty();
    }

    /**
     * Removes the id under the list lock and drops the owner's list once it is empty, so
     * ownerIdsSnapshot lists only owners with graves.
     */
    private static void removeFromOwnerIndex(UUID ownerId, UUID graveId) {
        List<UUID> list = PLAYER_GRAVES.get(ownerId);
        if (list == null) {
            return;
        }
        synchronized (list) {
            list.remove(graveId);
            if (list.isEmpty()) {
                PLAYER_GRAVES.remove(ownerId, list);
            }
        }
    }

    public static boolean isRegistered(UUID graveId) {
        return graveId != null && GRAVES.containsKey(graveId);
    }

    public static GraveLocation getGraveLocation(UUID graveId) {
        return graveId == null ? null : GRAVES.get(graveId);
    }

    /**
     * Copies every entry sorted oldest first into an unmodifiable list; later registry changes do
     * not show in it.
     */
    public static List<GraveEntry> entriesSnapshot() {
        return GRAVES.entrySet().stream()
                .map(entry -> new GraveEntry(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingLong(
                        entry -> entry.location().sequence()))
                .toList();
    }

    /**
     * Returns entries in the owner's sequence order. Ids whose grave vanished after the list was
     * copied are filtered out.
     */
    public static List<GraveEntry> entriesByOwner(UUID ownerUuid) {
        if (ownerUuid == null) {
            return List.of();
        }
        return ownerSnapshot(ownerUuid).stream()
                .map(id -> new GraveEntry(id, GRAVES.get(id)))
                .filter(entry -> entry.location() != null)
                .toList();
    }


    /**
     * Rewrites owner, temporary flag, deadline and collection flag, keeping position, dimension
     * and sequence. Unlike updateState, the deadline is stored as given without normalization, and
     * tickets and the chunk index are left alone. On an owner change, the new owner's list is
     * rebuilt as a copy with the id appended at the end rather than sorted by sequence.
     */
    public static synchronized void updateMetadata(
            UUID graveId,
            UUID ownerUuid,
            boolean temporary,
            long expiresAtMs,
            boolean collection) {
        GraveLocation old = GRAVES.get(graveId);
        if (old == null || ownerUuid == null) {
            return;
        }
        GraveLocation updated = new GraveLocation(
                old.pos(),
                old.dimension(),
                ownerUuid,
                temporary,
                old.sequence(),
                expiresAtMs,
                collection);
        GRAVES.put(graveId, updated);
        if (!ownerUuid.equals(old.ownerUuid())) {
            removeFromOwnerIndex(old.ownerUuid(), graveId);
            PLAYER_GRAVES.compute(ownerUuid, (ignored, existing) -> {
                List<UUID> ids = existing == null
                        ? new ArrayList<>()
                        : new ArrayList<>(existing);
                if (!ids.contains(graveId)) {
                    ids.add(graveId);
                }
                return Collections.synchronizedList(ids);
            });
        }
        scheduleExpiry(graveId, updated);
        markPersistenceDirty();
    }

    /**
     * Changes only the deadline and collection flag, normalized the same way as in register. The
     * conditional replace succeeds only if the entry is unchanged since it was read; otherwise
     * nothing happens and nothing is marked dirty. A collection result drops the grave's ticket
     * and offers it to the owner's next eligible grave.
     */
    public static void updateState(
            UUID graveId,
            long expiresAtMs,
            boolean collection) {
        GraveLocation current = GRAVES.get(graveId);
        if (current == null) {
            return;
        }
        long deadline = collection
                ? normalizeCollectionDeadline(
                        expiresAtMs, System.currentTimeMillis())
                : Math.max(0L, expiresAtMs);
        GraveLocation replacement = new GraveLocation(
                current.pos(),
                current.dimension(),
                current.ownerUuid(),
                current.temporary(),
                current.sequence(),
                deadline,
                collection);
        if (GRAVES.replace(graveId, current, replacement)) {
            if (collection) {
                // Position is unchanged, so the chunk of the current entry is also the ticketed
                // chunk.
                releaseGraveChunk(activeServer, graveId, current);
                forceLoadNextEligibleGrave(activeServer, current.ownerUuid());
            }
            scheduleExpiry(graveId, replacement);
            markPersistenceDirty();
        }
    }

    /**
     * Walks the owner's graves oldest first and offers a ticket to the first non-collection one.
     * It stops there even if that grave is refused, for example because it is already ticketed, so
     * later graves are not tried.
     */
    private static void forceLoadNextEligibleGrave(
            MinecraftServer server,
            UUID ownerId) {
        if (!ReviveConfig.forceLoadGraveChunks || server == null) {
            return;
        }
        for (UUID candidateId : ownerSnapshot(ownerId)) {
            GraveLocation candidate = GRAVES.get(candidateId);
            if (candidate != null && !candidate.collection()) {
                forceLoadGraveChunk(server, candidateId);
                return;
            }
        }
    }

    /**
     * Immutable copy of the owners that have at least one indexed grave, collections included.
     */
    public static Set<UUID> ownerIdsSnapshot() {
        return Set.copyOf(PLAYER_GRAVES.keySet());
    }

    /**
     * Loads the grave's chunk through getChunk; any exception gives null. It returns the block
     * entity only when the block, the block entity type and the stored grave id all match. A
     * mismatch returns null without changing the index.
     */
    public static GraveBlockEntity findGrave(MinecraftServer server, UUID graveId) {
        GraveLocation loc = GRAVES.get(graveId);
        if (server == null || loc == null) {
            return null;
        }

        ServerLevel level = server.getLevel(loc.dimension());
        if (level == null) {
            return null;
        }
        try {
            level.getChunk(loc.pos());
        } catch (Exception e) {
            BetterRevive.debug("Could not load grave chunk for {} at {}", graveId, loc.pos());
            return null;
        }

        if (level.getBlockState(loc.pos()).is(ModBlocks.GRAVE_BLOCK.get())
                && level.getBlockEntity(loc.pos()) instanceof GraveBlockEntity grave
                && graveId.equals(grave.getGraveId())) {
            return grave;
        }
        return null;
    }


    /**
     * Re-creates an index entry from a known position after checking the block entity there
     * carries the same grave and owner ids. The block's own temporary flag, end time and
     * collection flag are used. A missing argument, missing dimension, failed chunk load or
     * mismatch gives false with no change.
     */
    public static boolean recoverFromCompass(
            MinecraftServer server,
            UUID graveId,
            BlockPos pos,
            ResourceKey<Level> dimension,
            UUID ownerUuid) {
        if (server == null ||
                graveId == null ||
                pos == null ||
                dimension == null ||
                ownerUuid == null) {
            return false;
        }
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return false;
        }
        try {
            level.getChunk(pos);
        } catch (Exception e) {
            return false;
        }
        if (level.getBlockEntity(pos) instanceof GraveBlockEntity grave &&
                graveId.equals(grave.getGraveId()) &&
                ownerUuid.equals(grave.getOwnerUuid())) {
            register(
                    graveId,
                    pos,
                    dimension,
                    ownerUuid,
                    grave.isTemporary(),
                    grave.getEndTime(),
                    grave.isCollection());
            forceLoadGraveChunk(server, graveId);
            return true;
        }
        return false;
    }


    /**
     * Scans the 9 by 9 block columns with dx and dz from -4 to 4 around deathPos, from topY down
     * to the level's minimum Y. It registers every grave block whose entity has an id and belongs
     * to the owner. The count includes graves that were already indexed, since they are
     * re-registered. Example: a death at y 70 with a high build limit scans from y 134 downward.
     */
    public static int recoverNearLegacyDeath(
            MinecraftServer server,
            UUID ownerUuid,
            ResourceKey<Level> dimension,
            BlockPos deathPos) {
        if (server == null ||
                ownerUuid == null ||
                dimension == null ||
                deathPos == null) {
            return 0;
        }
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return 0;
        }
        int recovered = 0;
        int topY = Math.min(
                level.getMaxY() - 1,
                deathPos.getY() + 64);
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                int x = deathPos.getX() + dx;
                int z = deathPos.getZ() + dz;
                try {
                    // A column whose chunk fails to load is skipped instead of aborting the whole
                    // scan.
                    level.getChunk(new BlockPos(x, deathPos.getY(), z));
                } catch (Exception e) {
                    continue;
                }

                for (int y = topY;
                        y >= level.getMinY();
                        y--) {
                    BlockPos candidate =
                            new BlockPos(x, y, z);
                    if (!level.getBlockState(candidate)
                            .is(ModBlocks.GRAVE_BLOCK.get())) {
                        continue;
                    }
                    if (!(level.getBlockEntity(candidate)
                            instanceof GraveBlockEntity grave)) {
                        continue;
                    }
                    UUID recoveredId = grave.getGraveId();
                    if (recoveredId == null ||
                            !ownerUuid.equals(grave.getOwnerUuid())) {
                        continue;
                    }
                    register(
                            recoveredId,
                            candidate,
                            dimension,
                            ownerUuid,
                            grave.isTemporary(),
                            grave.getEndTime(),
                            grave.isCollection());
                    forceLoadGraveChunk(server, recoveredId);
                    recovered++;
                }
            }
        }
        return recovered;
    }


    /**
     * Removes the grave block and its index entry. If the grave block is already gone, only the
     * index is cleared and this counts as success. If the block is there but its entity does not
     * carry this id, nothing is removed and the result is false.
     */
    public static boolean destroyGrave(MinecraftServer server, UUID graveId) {
        GraveLocation loc = GRAVES.get(graveId);
        if (server == null || loc == null) {
            return false;
        }

        ServerLevel level = server.getLevel(loc.dimension());
        if (level == null) {
            return false;
        }
        try {
            level.getChunk(loc.pos());
        } catch (Exception e) {
            BetterRevive.LOGGER.warn(
                    "Could not load chunk while removing grave {} at {}",
                    graveId,
                    loc.pos(),
                    e);
            return false;
        }

        if (!level.getBlockState(loc.pos()).is(ModBlocks.GRAVE_BLOCK.get())) {
            unregister(graveId);
            return true;
        }
        if (!(level.getBlockEntity(loc.pos()) instanceof GraveBlockEntity grave)
                || !graveId.equals(grave.getGraveId())) {
            BetterRevive.LOGGER.warn(
                    "Refusing to remove unverified grave block at {} for id {}",
                    loc.pos(),
                    graveId);
            return false;
        }
        // The display ids are read before removeBlock because the block entity is gone afterwards.
        UUID textId = grave.getTextDisplayUuid();
        UUID headId = grave.getHeadDisplayUuid();
        boolean removed = level.removeBlock(loc.pos(), false);
        // A false result from removeBlock still counts as removed when the grave block is no
        // longer there.
        if (!removed && level.getBlockState(loc.pos()).is(ModBlocks.GRAVE_BLOCK.get())) {
            return false;
        }
        unregister(graveId);
        // These displays are removed by id through tickPendingCleanups, which keeps retrying while
        // they are not found.
        scheduleDisplayCleanup(textId, loc.dimension());
        scheduleDisplayCleanup(headId, loc.dimension());

        // The tagged-display sweep is queued on the server executor, and its first run queues a
        // second one, so the area is swept twice after this method returns.
        server.execute(() -> {
            removeDisplayEntitiesNear(level, loc.pos());
            server.execute(() -> removeDisplayEntitiesNear(
                    level, loc.pos()));
        });

        return true;
    }

    /**
     * Clears the block entity's displays and id so findGrave no longer matches it, then removes
     * the index entry; the block itself stays. With a null grave, only the index is cleared.
     */
    public static void retireEmptyGrave(
            MinecraftServer server,
            UUID graveId,
            GraveBlockEntity grave) {
        if (grave != null) {
            grave.removeDisplayEntities();
            grave.clearGraveId();
        }
        unregister(graveId);
    }

    /**
     * Runs expirations, then cleanups, then the periodic flush, so changes made earlier in a flush
     * tick are included in that write.
     */
    public static void tick(MinecraftServer server) {
        processExpirations(server);
        tickPendingCleanups(server);
        if (server.getTickCount() % PERSISTENCE_FLUSH_INTERVAL_TICKS == 0) {
            flushPersistence();
        }
    }

    /**
     * Pops due entries until MAX_GRAVE_EXPIRATIONS_PER_TICK have been handled or none are due. It
     * then reconciles each grave with its block: unregistering missing graves, syncing collection
     * state, turning overdue graves into collection crates and destroying expired crates. The
     * deadline is read once per call, so entries that fall due during processing wait for the next
     * tick.
     */
    private static void processExpirations(MinecraftServer server) {
        long now = System.currentTimeMillis();
        int processed = 0;
        while (processed < MAX_GRAVE_EXPIRATIONS_PER_TICK
                && !EXPIRY_QUEUE.isEmpty()
                && EXPIRY_QUEUE.peek().processAtMs() <= now) {
            ExpiryEntry expiry = EXPIRY_QUEUE.poll();
            GraveLocation location = GRAVES.get(expiry.graveId());
            // A stale entry (grave removed, or its deadline changed since scheduling) is discarded
            // without counting toward the per-tick cap.
            if (location == null
                    || location.expiresAtMs() != expiry.graveExpiresAtMs()) {
                continue;
            }

            ServerLevel level = server.getLevel(location.dimension());
            if (level == null) {
                // A non-collection grave in an unavailable dimension is retried 30 s later. For a
                // collection entry no new entry is queued here.
                if (!location.collection()) {
                    EXPIRY_QUEUE.add(new ExpiryEntry(
                            expiry.graveId(),
                            location.expiresAtMs(),
                            now + EXPIRY_RETRY_DELAY_MS));
                }
                processed++;
                continue;
            }
            int chunkX = location.pos().getX() >> 4;
            int chunkZ = location.pos().getZ() >> 4;
            // hasChunk reports only whether the chunk is currently loaded, so an unloaded grave is
            // never loaded just to expire it.
            if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                if (!location.collection()) {
                    if (location.expiresAtMs() <= 0L) {
                        EXPIRY_QUEUE.add(new ExpiryEntry(
                                expiry.graveId(),
                                0L,
                                now + EXPIRY_RETRY_DELAY_MS));
                    } else {
                        // An overdue grave in an unloaded chunk becomes a collection only in the
                        // index. The branch further down converts the block when its chunk is
                        // loaded later. Example: now 1_000 with a 60 s duration gives deadline
                        // 61_000, and updateState queues an entry due then.
                        updateState(
                                expiry.graveId(),
                                newCollectionDeadline(now),
                                true);
                        notifyCollectionOwner(
                                server,
                                location.ownerUuid());
                    }
                }
                processed++;
                continue;
            }
            // The grave block is gone, replaced, or carries another id, so the index entry is
            // dropped.
            if (!level.getBlockState(location.pos())
                    .is(ModBlocks.GRAVE_BLOCK.get())
                    || !(level.getBlockEntity(location.pos())
                    instanceof GraveBlockEntity grave)
                    || !expiry.graveId().equals(grave.getGraveId())) {
                unregister(expiry.graveId());
                processed++;
                continue;
            }

            // The block is brought in line with the index's collection state. A crate that is not
            // yet due is re-queued with its unchanged deadline; otherwise it is destroyed.
            if (location.collection()) {
                if (!grave.isCollection()) {
                    grave.convertToCollection(location.expiresAtMs());
                }
                if (location.expiresAtMs() > now) {
                    scheduleExpiry(expiry.graveId(), location);
                    processed++;
                    continue;
                }
                expireLoadedCollection(
                        server,
                        expiry.graveId());
                processed++;
                continue;
            }
            // The block is already a collection but the index is not, so the index adopts the
            // block's end time, normalized, and releases the grave's ticket.
            if (grave.isCollection()) {
                updateState(
                        expiry.graveId(),
                        normalizeCollectionDeadline(
                                grave.getEndTime(), now),
                        true);
                processed++;
                continue;
            }
            // When the index has no deadline, the block's own end time is used. A future time is
            // written into the index, which schedules the real expiry.
            long effectiveExpiry = location.expiresAtMs() > 0L
                    ? location.expiresAtMs()
                    : grave.getEndTime();
            if (effectiveExpiry > now) {
                updateState(expiry.graveId(), effectiveExpiry, false);
                processed++;
                continue;
            }
            // The snapshot is taken before conversion, so the expired event describes the grave as
            // it was.
            GraveSnapshot apiSnapshot =
                    InternalApiEvents.snapshot(grave);
            grave.convertToCollection(newCollectionDeadline(now));
            InternalApiEvents.expired(apiSnapshot, true);
            notifyCollectionOwner(server, location.ownerUuid());
            processed++;
        }
    }

    /**
     * Acts only on an indexed collection whose deadline has passed. The snapshot is taken before
     * destroyGrave removes the block entity. If the entity could not be found, the grave can still
     * be destroyed but no API events fire. The owner message and diagnostic observation happen
     * only after a successful destroy.
     */
    public static boolean expireLoadedCollection(
            MinecraftServer server,
            UUID graveId) {
        GraveLocation location = GRAVES.get(graveId);
        if (location == null ||
                !location.collection() ||
                location.expiresAtMs() > System.currentTimeMillis()) {
            return false;
        }
        UUID ownerId = location.ownerUuid();
        GraveBlockEntity grave = findGrave(server, graveId);
        GraveSnapshot apiSnapshot =
                grave == null
                        ? null
                        : InternalApiEvents.snapshot(grave);
        if (!destroyGrave(server, graveId)) {
            return false;
        }
        ServerPlayer owner =
                server.getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable(
                    "message.better_revive.collection_expired"));
        }
        BetterReviveDiagnosticTest.observe(
                server,
                ownerId,
                BetterReviveDiagnosticTest.Feature.COLLECTION_EXPIRED,
                graveId.toString());
        if (apiSnapshot != null) {
            InternalApiEvents.expired(apiSnapshot, false);
            InternalApiEvents.removed(
                    apiSnapshot, GraveRemovalReason.EXPIRED);
        }
        return true;
    }

    /**
     * Only an online owner is told; nothing is kept for an owner who is offline.
     */
    private static void notifyCollectionOwner(
            MinecraftServer server,
            UUID ownerId) {
        ServerPlayer owner =
                server.getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable(
                    "message.better_revive.grave_became_collection"));
        }
    }

    /**
     * Looks each queued display id up in its dimension. If found, the entity is discarded and
     * forgotten. If not, its attempt count rises and it is re-queued. An id is dropped once
     * attempts reach 1200, or at once if its dimension is unavailable. Example: an entity whose
     * chunk loads 50 ticks later is discarded on roughly the 50th attempt.
     */
    public static void tickPendingCleanups(MinecraftServer server) {
        // Only the entries queued before this tick are taken, so a re-queued id waits for the next
        // tick and each tick counts as one attempt.
        int queued = PENDING_CLEANUP_QUEUE.size();
        for (int processed = 0;
             processed < Math.min(MAX_PENDING_CLEANUPS_PER_TICK, queued);
             processed++) {
            UUID uuid =
                    PENDING_CLEANUP_QUEUE.poll();
            // The queue can be drained by another caller after its size was read.
            if (uuid == null) {
                return;
            }
            PendingCleanup cleanup =
                    PENDING_ENTITY_CLEANUPS.get(uuid);
            // A queued id with no map entry has already been handled or dropped.
            if (cleanup == null) {
                continue;
            }
            ServerLevel level =
                    server.getLevel(cleanup.dimension());
            if (level == null ||
                    cleanup.attempts() >= 1200) {
                PENDING_ENTITY_CLEANUPS.remove(
                        uuid, cleanup);
                continue;
            }
            Entity entity =
                    level.getEntity(uuid);
            if (entity != null) {
                entity.discard();
                PENDING_ENTITY_CLEANUPS.remove(
                        uuid, cleanup);
            } else {
                // The conditional replace skips the increment if the entry changed in the
                // meantime, but the id is still re-queued.
                PENDING_ENTITY_CLEANUPS.replace(
                        uuid,
                        cleanup,
                        new PendingCleanup(
                                cleanup.dimension(),
                                cleanup.attempts() + 1));
                PENDING_CLEANUP_QUEUE.offer(uuid);
            }
        }
    }

    /**
     * putIfAbsent keeps an id that is already pending from being queued twice; attempts start at
     * 0.
     */
    private static void scheduleDisplayCleanup(
            UUID entityId,
            ResourceKey<Level> dimension) {
        if (entityId == null) {
            return;
        }
        if (PENDING_ENTITY_CLEANUPS.putIfAbsent(
                entityId,
                new PendingCleanup(dimension, 0)) == null) {
            PENDING_CLEANUP_QUEUE.offer(entityId);
        }
    }


    /**
     * Discards only Display entities whose custom name text is exactly "__brv_display__", so other
     * displays nearby are left alone. Example: pos (10, 64, 10) gives a box from x 9.5 to 11.5, y
     * 63.5 to 66.5 and z 9.5 to 11.5.
     */
    public static void removeDisplayEntitiesNear(ServerLevel level, BlockPos pos) {
        AABB box = new AABB(
                pos.getX() - 0.5,
                pos.getY() - 0.5,
                pos.getZ() - 0.5,
                pos.getX() + 1.5,
                pos.getY() + 2.5,
                pos.getZ() + 1.5);

        level.getEntitiesOfClass(
                        Display.class,
                        box,
                        entity -> {
                            Component name = entity.getCustomName();
                            return name != null
                                    && "__brv_display__".equals(name.getString());
                        })
                .forEach(Entity::discard);
    }


    /**
     * Returns the owner's oldest grave that still checks out in the world, collection crates
     * included. Each candidate may load its chunk through findGrave.
     */
    public static GraveBlockEntity findGraveByOwner(MinecraftServer server, UUID ownerUuid) {
        for (UUID graveId : ownerSnapshot(ownerUuid)) {
            GraveBlockEntity grave = findGrave(server, graveId);
            if (grave != null) {
                return grave;
            }
        }
        return null;
    }

    /**
     * Prefers the owner's oldest permanent grave, meaning neither temporary nor a collection. If
     * none checks out in the world, it falls back to the newest temporary grave. Collection crates
     * are never returned.
     */
    public static GraveBlockEntity findActiveGrave(MinecraftServer server, UUID ownerUuid) {
        for (UUID id : ownerSnapshot(ownerUuid)) {
            GraveLocation loc = GRAVES.get(id);
            if (loc != null && !loc.collection() && !loc.temporary()) {
                GraveBlockEntity grave = findGrave(server, id);
                if (grave != null) {
                    return grave;
                }
            }
        }
        List<UUID> ids = ownerSnapshot(ownerUuid);
        for (int i = ids.size() - 1; i >= 0; i--) {
            GraveLocation loc = GRAVES.get(ids.get(i));
            if (loc != null && !loc.collection() && loc.temporary()) {
                GraveBlockEntity grave = findGrave(server, ids.get(i));
                if (grave != null) {
                    return grave;
                }
            }
        }
        return null;
    }

    /**
     * Scans newest first, so the most recently registered temporary, non-collection grave that
     * checks out in the world wins.
     */
    public static GraveBlockEntity findLatestTempGrave(MinecraftServer server, UUID ownerUuid) {
        List<UUID> ids = ownerSnapshot(ownerUuid);
        for (int i = ids.size() - 1; i >= 0; i--) {
            GraveLocation loc = GRAVES.get(ids.get(i));
            if (loc != null && !loc.collection() && loc.temporary()) {
                GraveBlockEntity grave = findGrave(server, ids.get(i));
                if (grave != null) {
                    return grave;
                }
            }
        }
        return null;
    }

    /**
     * Works from the index alone, with no world check. It returns the oldest permanent grave if
     * there is one, otherwise the newest temporary one, otherwise the newest collection, and null
     * if the owner has none. Example: list [C1, T1, T2] gives T2.
     */
    public static UUID findPreferredGraveId(UUID ownerUuid) {
        List<UUID> ids = ownerSnapshot(ownerUuid);
        UUID latestTemporary = null;
        UUID latestCollection = null;
        for (UUID id : ids) {
            GraveLocation loc = GRAVES.get(id);
            if (loc == null) {
                continue;
            }
            if (loc.collection()) {
                latestCollection = id;
            } else if (!loc.temporary()) {
                return id;
            } else {
                latestTemporary = id;
            }
        }
        return latestTemporary != null ? latestTemporary : latestCollection;
    }

    /**
     * Gives the same result as findPreferredGraveId, which need not be the oldest id. Example:
     * list [T1, P1] gives P1.
     */
    public static UUID findFirstGraveId(UUID ownerUuid) {
        return findPreferredGraveId(ownerUuid);
    }

    /**
     * Returns every temporary, non-collection grave that checks out in the world, oldest first.
     */
    public static List<GraveBlockEntity> findTempGraves(MinecraftServer server, UUID ownerUuid) {
        List<GraveBlockEntity> result = new ArrayList<>();
        for (UUID id : ownerSnapshot(ownerUuid)) {
            GraveLocation loc = GRAVES.get(id);
            if (loc == null || loc.collection() || !loc.temporary()) {
                continue;
            }
            GraveBlockEntity grave = findGrave(server, id);
            if (grave != null) {
                result.add(grave);
            }
        }
        return result;
    }

    /**
     * Gathers non-collection graves from the chunk index within the box where |dx| and |dz| are at
     * most horizontalRadius and dy runs from -below to above. Candidates are sorted by squared 3D
     * distance, and the first that checks out in the world is returned. Example: center x 5 with
     * radius 20 spans x -15 to 25, so chunk x runs from -1 to 1.
     */
    public static GraveBlockEntity findNearestGrave(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            BlockPos center,
            int horizontalRadius,
            int below,
            int above) {
        List<Map.Entry<UUID, GraveLocation>> candidates = new ArrayList<>();
        int minChunkX = (center.getX() - horizontalRadius) >> 4;
        int maxChunkX = (center.getX() + horizontalRadius) >> 4;
        int minChunkZ = (center.getZ() - horizontalRadius) >> 4;
        int maxChunkZ = (center.getZ() + horizontalRadius) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                Set<UUID> ids = GRAVES_BY_CHUNK.get(
                        new ChunkKey(dimension, chunkX, chunkZ));
                if (ids == null) {
                    continue;
                }
                for (UUID id : ids) {
                    GraveLocation loc = GRAVES.get(id);
                    if (loc == null || loc.collection()) {
                        continue;
                    }
                    int dx = loc.pos().getX() - center.getX();
                    int dy = loc.pos().getY() - center.getY();
                    int dz = loc.pos().getZ() - center.getZ();
                    if (Math.abs(dx) <= horizontalRadius
                            && Math.abs(dz) <= horizontalRadius
                            && dy >= -below
                            && dy <= above) {
                        candidates.add(Map.entry(id, loc));
                    }
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(entry ->
                entry.getValue().pos().distSqr(center)));
        for (Map.Entry<UUID, GraveLocation> entry : candidates) {
            GraveBlockEntity grave =
                    findGrave(server, entry.getKey());
            if (grave != null) {
                return grave;
            }
        }
        return null;
    }


    /**
     * Counts every indexed grave of the owner, collection crates included.
     */
    public static int getGraveCount(UUID ownerUuid) {
        return ownerSnapshot(ownerUuid).size();
    }


    public static int getTotalGraveCount() {
        return GRAVES.size();
    }


    /**
     * Counts collections in one pass; the active count is the rest of GRAVES.
     */
    public static RuntimeStats runtimeStats() {
        int collections = 0;
        for (GraveLocation location : GRAVES.values()) {
            if (location.collection()) {
                collections++;
            }
        }
        return new RuntimeStats(
                GRAVES.size() - collections,
                collections,
                MANAGED_FORCED_CHUNKS.size(),
                EXPIRY_QUEUE.size()
                        + PENDING_ENTITY_CLEANUPS.size());
    }

    public static DiagnosticResult diagnose(MinecraftServer server) {
        return inspect(server, false).diagnostic();
    }

    public static RepairResult repair(MinecraftServer server) {
        return inspect(server, true);
    }

    /**
     * Classifies each entry of a copy taken up front, checking only chunks that are already
     * loaded. Entries in unavailable dimensions or unloaded chunks are counted but never treated
     * as stale. Missing blocks and blocks whose entity or owner differs are stale, and repair
     * unregisters them after the scan finishes. With a null server, every entry counts as an
     * unavailable dimension.
     */
    private static RepairResult inspect(
            MinecraftServer server,
            boolean repair) {
        int healthy = 0;
        int unavailableDimensions = 0;
        int unavailableChunks = 0;
        int missingBlocks = 0;
        int mismatchedBlocks = 0;
        List<UUID> stale = new ArrayList<>();
        List<Map.Entry<UUID, GraveLocation>> snapshot =
                new ArrayList<>(GRAVES.entrySet());
        for (Map.Entry<UUID, GraveLocation> entry : snapshot) {
            UUID graveId = entry.getKey();
            GraveLocation location = entry.getValue();
            ServerLevel level = server == null
                    ? null
                    : server.getLevel(location.dimension());
            if (level == null) {
                unavailableDimensions++;
                continue;
            }
            if (!level.getChunkSource().hasChunk(
                    location.pos().getX() >> 4,
                    location.pos().getZ() >> 4)) {
                unavailableChunks++;
                continue;
            }
            if (!level.getBlockState(location.pos())
                    .is(ModBlocks.GRAVE_BLOCK.get())) {
                missingBlocks++;
                stale.add(graveId);
                continue;
            }
            if (level.getBlockEntity(location.pos())
                    instanceof GraveBlockEntity grave &&
                    graveId.equals(grave.getGraveId()) &&
                    location.ownerUuid().equals(grave.getOwnerUuid())) {
                healthy++;
            } else {
                mismatchedBlocks++;
                stale.add(graveId);
            }
        }
        if (repair) {
            for (UUID graveId : stale) {
                unregister(graveId);
            }
        }
        DiagnosticResult result = new DiagnosticResult(
                snapshot.size(),
                healthy,
                unavailableDimensions,
                unavailableChunks,
                missingBlocks,
                mismatchedBlocks);
        return new RepairResult(result, repair ? stale.size() : 0);
    }

    /**
     * Collection crates count as graves here.
     */
    public static boolean hasGraves(UUID ownerUuid) {
        return !ownerSnapshot(ownerUuid).isEmpty();
    }


    /**
     * True as soon as one indexed grave is not a collection crate.
     */
    public static boolean hasActiveGraves(UUID ownerUuid) {
        for (UUID id : ownerSnapshot(ownerUuid)) {
            GraveLocation location = GRAVES.get(id);
            if (location != null && !location.collection()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Clears only the in-memory state. It does not unforce chunks, write persistence or reset
     * activeServer.
     */
    public static void clear() {
        clearMemory();
    }

    /**
     * Copies the list under its lock, so callers can iterate the copy without holding the lock and
     * can call methods that change the list, such as unregister. It never returns null.
     */
    private static List<UUID> ownerSnapshot(UUID ownerUuid) {
        if (ownerUuid == null) {
            return List.of();
        }
        List<UUID> list = PLAYER_GRAVES.get(ownerUuid);
        if (list == null) {
            return List.of();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static ChunkKey chunkKey(GraveLocation loc) {
        return new ChunkKey(
                loc.dimension(),
                loc.pos().getX() >> 4,
                loc.pos().getZ() >> 4);
    }

    /**
     * Unforces every recorded chunk. Chunks whose dimension is missing or whose unforce throws
     * stay in the set. Tickets and reference counts are untouched; callers clear them.
     */
    private static void releaseAllManagedChunks(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ChunkKey key : new HashSet<>(MANAGED_FORCED_CHUNKS)) {
            ServerLevel level = server.getLevel(key.dimension());
            if (level == null) {
                continue;
            }
            try {
                level.setChunkForced(key.x(), key.z(), false);
                MANAGED_FORCED_CHUNKS.remove(key);
            } catch (Exception e) {
                BetterRevive.LOGGER.warn(
                        "Could not release managed grave chunk {} in {} during shutdown",
                        key.x() + "," + key.z(),
                        key.dimension().identifier(),
                        e);
            }
        }
    }

    private static void markPersistenceDirty() {
        persistenceDirty = true;
    }

    /**
     * Rewrites the whole saved index and managed-chunk set from memory, with entries ordered by
     * sequence to match load order. Without a server or data store, it returns with the dirty flag
     * still set, so a later flush tries again.
     */
    private static void flushPersistence() {
        if (!persistenceDirty) {
            return;
        }
        MinecraftServer server = activeServer;
        if (server == null) {
            return;
        }
        GraveRegistryPersistence data =
                GraveRegistryPersistence.get(server);
        if (data == null) {
            return;
        }
        List<GraveRegistryPersistence.Entry> entries =
                new ArrayList<>(GRAVES.size());
        GRAVES.forEach((id, loc) -> entries.add(
                new GraveRegistryPersistence.Entry(
                        id,
                        loc.pos(),
                        loc.dimension(),
                        loc.ownerUuid(),
                        loc.temporary(),
                        loc.sequence(),
                        loc.expiresAtMs(),
                        loc.collection())));
        entries.sort(Comparator.comparingLong(
                GraveRegistryPersistence.Entry::sequence));
        List<GraveRegistryPersistence.ForcedChunk> forced =
                new ArrayList<>(MANAGED_FORCED_CHUNKS.size());
        for (ChunkKey key : MANAGED_FORCED_CHUNKS) {
            forced.add(new GraveRegistryPersistence.ForcedChunk(
                    key.dimension(), key.x(), key.z()));
        }
        data.replaceAll(entries, forced);
        persistenceDirty = false;
    }

    /**
     * Resets every collection, the sequence counter and the dirty flag. It does not unforce chunks
     * in the world; shutdown releases them before calling this.
     */
    private static void clearMemory() {
        GRAVES.clear();
        PLAYER_GRAVES.clear();
        GRAVES_BY_CHUNK.clear();
        PENDING_ENTITY_CLEANUPS.clear();
        PENDING_CLEANUP_QUEUE.clear();
        EXPIRY_QUEUE.clear();
        TICKETED_GRAVES.clear();
        CHUNK_REFERENCES.clear();
        MANAGED_FORCED_CHUNKS.clear();
        nextSequence = 1L;
        persistenceDirty = false;
    }

}
