/*
 * Keeps a server-wide list of grave records and of the forced chunks it manages, saved as world
 * data in the overworld's storage. The codec reads and writes a version and two lists, and the
 * loading constructor copies them in. entries and managedForcedChunks hand out immutable
 * snapshots, while replaceAll swaps both lists at once and marks the data dirty. get loads or
 * creates the single instance, and migrateIfNeeded raises a stored version below the current one.
 */
package de.selrivik.better_revive.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class GraveRegistryPersistence extends SavedData
{
    /**
     * One grave's location, owner and flags. graveId, pos, dimension and ownerId are required;
     * when absent, temporary and collection default to false and sequence and expiresAtMs default
     * to 0.
     */
    public record Entry(
            UUID graveId,
            BlockPos pos,
            ResourceKey<Level> dimension,
            UUID ownerId,
            boolean temporary,
            long sequence,
            long expiresAtMs,
            boolean collection
    )
    {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("graveId").forGetter(Entry::graveId),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(Entry::dimension),
                UUIDUtil.STRING_CODEC.fieldOf("ownerId").forGetter(Entry::ownerId),
                Codec.BOOL.optionalFieldOf("temporary", false).forGetter(Entry::temporary),
                Codec.LONG.optionalFieldOf("sequence", 0L).forGetter(Entry::sequence),
                Codec.LONG.optionalFieldOf("expiresAtMs", 0L).forGetter(Entry::expiresAtMs),
                Codec.BOOL.optionalFieldOf("collection", false).forGetter(Entry::collection)
        ).apply(instance, Entry::new));
    }

    /**
     * A dimension with x and z values; all three fields are required.
     */
    public record ForcedChunk(ResourceKey<Level> dimension, int x, int z)
    {
        public static final Codec<ForcedChunk> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(ForcedChunk::dimension),
                Codec.INT.fieldOf("x").forGetter(ForcedChunk::x),
                Codec.INT.fieldOf("z").forGetter(ForcedChunk::z)
        ).apply(instance, ForcedChunk::new));
    }

    public static final Identifier FILE_ID = Identifier.fromNamespaceAndPath("better_revive", "graves");

    /**
     * The getters read the private lists directly, so encoding sees the current contents without
     * copying them; a file without dataVersion decodes as 1.
     */
    public static final Codec<GraveRegistryPersistence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("dataVersion", 1).forGetter(data -> data.dataVersion),
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(data -> data.entries),
            ForcedChunk.CODEC.listOf().optionalFieldOf("managedForcedChunks", List.of()).forGetter(data -> data.managedForcedChunks)
    ).apply(instance, (version, entries, forcedChunks) -> new GraveRegistryPersistence(version, entries, forcedChunks)));

    public static final SavedDataType<GraveRegistryPersistence> TYPE =
            new SavedDataType<>(FILE_ID, GraveRegistryPersistence::new, CODEC, DataFixTypes.LEVEL);

    /**
     * Kept in the order given; no lookup or deduplication by graveId happens in this class.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final List<ForcedChunk> managedForcedChunks = new ArrayList<>();
    private int dataVersion = BetterReviveDataVersions.GRAVE_REGISTRY;

    public GraveRegistryPersistence()
    {
    }

    private GraveRegistryPersistence(int dataVersion, List<Entry> entries, List<ForcedChunk> managedForcedChunks)
    {
        // The stored version passes through normalizeLegacyVersion before migrateIfNeeded compares
        // it.
        this.dataVersion = BetterReviveDataVersions.normalizeLegacyVersion(dataVersion);
        this.entries.addAll(entries);
        this.managedForcedChunks.addAll(managedForcedChunks);
    }

    /**
     * Raises a version below the current one and marks the data dirty so it is rewritten; equal or
     * higher versions are left unchanged.
     */
    public void migrateIfNeeded()
    {
        if (dataVersion < BetterReviveDataVersions.GRAVE_REGISTRY)
        {
            dataVersion = BetterReviveDataVersions.GRAVE_REGISTRY;
            setDirty();
        }
    }

    public List<Entry> entries()
    {
        // List.copyOf returns an unmodifiable snapshot, so a change to the stored list must go
        // through replaceAll; it throws if any element is null.
        return List.copyOf(entries);
    }

    public List<ForcedChunk> managedForcedChunks()
    {
        return List.copyOf(managedForcedChunks);
    }

    /**
     * Clears and refills both lists from the given collections and always marks the data dirty;
     * passing empty collections removes every grave and forced chunk.
     */
    public void replaceAll(Collection<Entry> newEntries, Collection<ForcedChunk> newForcedChunks)
    {
        entries.clear();
        entries.addAll(newEntries);
        managedForcedChunks.clear();
        managedForcedChunks.addAll(newForcedChunks);
        setDirty();
    }

    /**
     * Null without a server or an overworld; otherwise the single instance from the overworld's
     * data storage, created if absent.
     */
    public static GraveRegistryPersistence get(MinecraftServer server)
    {
        if (server == null)
        {
            return null;
        }
        ServerLevel overworld = server.overworld();
        return overworld == null ? null : overworld.getDataStorage().computeIfAbsent(TYPE);
    }
}
