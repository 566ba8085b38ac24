/*
 * Keeps the revive mod's per-player state as world saved data: downed players, permanent deaths,
 * queued revives, cooldowns and manual-helper blocks. There is one instance per server, held in
 * the overworld's data storage. Loading goes through CODEC, which decodes flat lists of small
 * record entries and hands them to the private constructor that fills the maps and sets. Saving
 * calls the private list builders, which turn each map back into such a list. Callers reach the
 * data through get, read or edit it through the getters, swap most of it at once with replaceAll,
 * and change helper blocks through methods that mark the data dirty only on a real change.
 */
package de.selrivik.better_revive.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selrivik.better_revive.util.DownedPlayerManager.DownedState;
import de.selrivik.better_revive.util.DownedPlayerManager.PendingPermanentRevive;
import de.selrivik.better_revive.util.DownedPlayerManager.PermanentDeathState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

public class DownedPlayerPersistence extends SavedData
{
    /**
     * One downed player as stored: the UUID is written as a string and the DownedState is
     * flattened into its own fields. Only expiresAtMs may be absent, and then it reads as 0; every
     * other field is required.
     */
    public record Entry(UUID uuid, DownedState state)
    {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("uuid").forGetter(Entry::uuid),
                Codec.LONG.fieldOf("startMs").forGetter(e -> e.state().startTimeMs()),
                Codec.LONG.optionalFieldOf("expiresAtMs", 0L).forGetter(e -> e.state().expiresAtMs()),
                Vec3.CODEC.fieldOf("deathPos").forGetter(e -> e.state().deathPos()),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(e -> e.state().dimension()),
                GameType.CODEC.fieldOf("previousGameMode").forGetter(e -> e.state().previousGameMode())
        ).apply(instance, (uuid, start, expires, pos, dim, prev) ->
                new Entry(uuid, new DownedState(start, expires, pos, dim, prev))));
    }

    /**
     * A player's cooldown end time in milliseconds; both fields are required.
     */
    public record CooldownEntry(UUID uuid, long endTimeMs)
    {
        public static final Codec<CooldownEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("uuid").forGetter(CooldownEntry::uuid),
                Codec.LONG.fieldOf("endTimeMs").forGetter(CooldownEntry::endTimeMs)
        ).apply(instance, CooldownEntry::new));
    }

    /**
     * Only uuid is required here: a missing name reads as an empty string, missing diedAtMs as 0,
     * missing deathPos as Vec3.ZERO and missing dimension as the overworld, so sparse entries
     * still load.
     */
    public record PermanentDeathEntry(UUID uuid, PermanentDeathState state)
    {
        public static final Codec<PermanentDeathEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("uuid").forGetter(PermanentDeathEntry::uuid),
                Codec.STRING.optionalFieldOf("playerName", "").forGetter(entry -> entry.state().playerName()),
                Codec.LONG.optionalFieldOf("diedAtMs", 0L).forGetter(entry -> entry.state().diedAtMs()),
                Vec3.CODEC.optionalFieldOf("deathPos", Vec3.ZERO).forGetter(entry -> entry.state().deathPos()),
                ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension", Level.OVERWORLD).forGetter(entry -> entry.state().dimension())
        ).apply(instance, (uuid, name, diedAt, pos, dimension) ->
                new PermanentDeathEntry(uuid, new PermanentDeathState(name, diedAt, pos, dimension))));
    }

    /**
     * A queued revive keyed by player. uuid, destinationDimension, destination and methodId are
     * required; absent values default to queuedAtMs 0, health 1.0, foodLevel 6 and cooldownSeconds
     * 0.
     */
    public record PendingPermanentReviveEntry(UUID uuid, PendingPermanentRevive revive)
    {
        public static final Codec<PendingPermanentReviveEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("uuid").forGetter(PendingPermanentReviveEntry::uuid),
                Codec.LONG.optionalFieldOf("queuedAtMs", 0L).forGetter(entry -> entry.revive().queuedAtMs()),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("destinationDimension").forGetter(entry -> entry.revive().destinationDimension()),
                BlockPos.CODEC.fieldOf("destination").forGetter(entry -> entry.revive().destination()),
                Codec.STRING.fieldOf("methodId").forGetter(entry -> entry.revive().methodId()),
                Codec.FLOAT.optionalFieldOf("health", 1.0F).forGetter(entry -> entry.revive().health()),
                Codec.INT.optionalFieldOf("foodLevel", 6).forGetter(entry -> entry.revive().foodLevel()),
                Codec.INT.optionalFieldOf("cooldownSeconds", 0).forGetter(entry -> entry.revive().cooldownSeconds())
        ).apply(instance, (uuid, queuedAt, dimension, destination, methodId, health, food, cooldown) ->
                new PendingPermanentReviveEntry(uuid, new PendingPermanentRevive(queuedAt, dimension, destination, methodId, health, food, cooldown))));
    }

    /**
     * Helpers that may not manually revive the given target; a missing helper list decodes as
     * empty, and the loading constructor then drops such an entry.
     */
    public record ManualBlockEntry(UUID targetId, List<UUID> helperIds)
    {
        public static final Codec<ManualBlockEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("targetId").forGetter(ManualBlockEntry::targetId),
                UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("helperIds", List.of()).forGetter(ManualBlockEntry::helperIds)
        ).apply(instance, ManualBlockEntry::new));
    }

    /**
     * Name under which the data storage keeps this saved data.
     */
    public static final Identifier FILE_ID = Identifier.fromNamespaceAndPath("better_revive", "downed");

    /**
     * Top-level save format: a version number plus one list per collection, each optional and
     * empty when absent. A file without dataVersion decodes as version 1 before the constructor
     * applies normalizeLegacyVersion to it.
     */
    public static final Codec<DownedPlayerPersistence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("dataVersion", 1).forGetter(data -> data.dataVersion),
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(DownedPlayerPersistence::entries),
            UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("permanentlyDead", List.of()).forGetter(DownedPlayerPersistence::permanentlyDeadList),
            PermanentDeathEntry.CODEC.listOf().optionalFieldOf("permanentDeathDetails", List.of()).forGetter(DownedPlayerPersistence::permanentDeathEntries),
            PendingPermanentReviveEntry.CODEC.listOf().optionalFieldOf("pendingPermanentRevives", List.of()).forGetter(DownedPlayerPersistence::pendingPermanentReviveEntries),
            CooldownEntry.CODEC.listOf().optionalFieldOf("cooldowns", List.of()).forGetter(DownedPlayerPersistence::cooldownEntries),
            ManualBlockEntry.CODEC.listOf().optionalFieldOf("manualReviveBlocks", List.of()).forGetter(DownedPlayerPersistence::manualBlockEntries)
    ).apply(instance, (version, entries, dead, permanentDeathDetails, pendingPermanentRevives, cooldowns, manualBlocks) ->
            new DownedPlayerPersistence(version, entries, dead, permanentDeathDetails, pendingPermanentRevives, cooldowns, manualBlocks)));

    /**
     * Ties FILE_ID, the no-argument constructor for fresh data and CODEC for loading together,
     * with level data fixing, for the computeIfAbsent call in get.
     */
    public static final SavedDataType<DownedPlayerPersistence> TYPE =
            new SavedDataType<>(FILE_ID, DownedPlayerPersistence::new, CODEC, DataFixTypes.LEVEL);

    private final Map<UUID, DownedState> states = new HashMap<>();
    /**
     * Players counted as permanently dead; the loading constructor and replaceAll remove anyone
     * with a queued revive from it.
     */
    private final Set<UUID> permanentlyDead = new HashSet<>();
    /**
     * Extra details for permanently dead players; the loading constructor and replaceAll trim it
     * to keys still present in permanentlyDead.
     */
    private final Map<UUID, PermanentDeathState> permanentDeathDetails = new HashMap<>();
    private final Map<UUID, PendingPermanentRevive> pendingPermanentRevives = new HashMap<>();
    /**
     * Cooldown end times in milliseconds, keyed by player.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Maps a target UUID to the helpers blocked from manually reviving that target. Targets with
     * no helpers are not kept on load, and clearManualHelperBlocks removes a target's whole set.
     */
    private final Map<UUID, Set<UUID>> manualReviveBlocks = new HashMap<>();
    /**
     * Starts at the current version for newly created data; the loading constructor overwrites it
     * with the normalized stored value.
     */
    private int dataVersion = BetterReviveDataVersions.DOWNED_PLAYERS;

    public DownedPlayerPersistence()
    {
    }

    private DownedPlayerPersistence(int dataVersion,
                                    List<Entry> entries,
                                    List<UUID> dead,
                                    List<PermanentDeathEntry> permanentDeathEntries,
                                    List<PendingPermanentReviveEntry> pendingPermanentReviveEntries,
                                    List<CooldownEntry> cooldownEntries,
                                    List<ManualBlockEntry> manualBlockEntries)
    {
        // The normalized value is what migrateIfNeeded later compares against the current version.
        this.dataVersion = BetterReviveDataVersions.normalizeLegacyVersion(dataVersion);
        // Later entries with the same UUID overwrite earlier ones, so only the last one per player
        // survives; the same holds for the other lists below.
        for (Entry e : entries)
        {
            states.put(e.uuid(), e.state());
        }
        permanentlyDead.addAll(dead);
        for (PermanentDeathEntry entry : permanentDeathEntries)
        {
            permanentDeathDetails.put(entry.uuid(), entry.state());
        }
        // Details for players not in the dead set are dropped.
        permanentDeathDetails.keySet().retainAll(permanentlyDead);
        for (PendingPermanentReviveEntry entry : pendingPermanentReviveEntries)
        {
            pendingPermanentRevives.put(entry.uuid(), entry.revive());
        }
        // Players with a queued revive no longer count as permanently dead
        pendingPermanentRevives.keySet().forEach(permanentlyDead::remove);
        // Trims again after the removal above. For example, if player A is in permanentlyDead, has
        // details and has a queued revive, A leaves the dead set and A's details go too, leaving
        // only the pending revive.
        permanentDeathDetails.keySet().retainAll(permanentlyDead);
        for (CooldownEntry entry : cooldownEntries)
        {
            cooldowns.put(entry.uuid(), entry.endTimeMs());
        }
        for (ManualBlockEntry entry : manualBlockEntries)
        {
            // A target with no helpers is not stored, so isManualHelperBlocked treats it the same
            // as a target that was never blocked.
            if (!entry.helperIds().isEmpty())
            {
                // Copied into a mutable set so blockManualHelper can add to it later.
                manualReviveBlocks.put(entry.targetId(), new HashSet<>(entry.helperIds()));
            }
        }
    }

    private List<Entry> entries()
    {
        // Builds a fresh list on each save; the order follows HashMap iteration and is not fixed.
        List<Entry> list = new ArrayList<>(states.size());
        for (Map.Entry<UUID, DownedState> e : states.entrySet())
        {
            list.add(new Entry(e.getKey(), e.getValue()));
        }
        return list;
    }

    private List<UUID> permanentlyDeadList()
    {
        return new ArrayList<>(permanentlyDead);
    }

    private List<PermanentDeathEntry> permanentDeathEntries()
    {
        List<PermanentDeathEntry> list = new ArrayList<>(permanentDeathDetails.size());
        permanentDeathDetails.forEach((uuid, state) -> list.add(new PermanentDeathEntry(uuid, state)));
        return list;
    }

    private List<PendingPermanentReviveEntry> pendingPermanentReviveEntries()
    {
        List<PendingPermanentReviveEntry> list = new ArrayList<>(pendingPermanentRevives.size());
        pendingPermanentRevives.forEach((uuid, revive) -> list.add(new PendingPermanentReviveEntry(uuid, revive)));
        return list;
    }

    private List<CooldownEntry> cooldownEntries()
    {
        List<CooldownEntry> list = new ArrayList<>(cooldowns.size());
        cooldowns.forEach((uuid, endTime) -> list.add(new CooldownEntry(uuid, endTime)));
        return list;
    }

    private List<ManualBlockEntry> manualBlockEntries()
    {
        List<ManualBlockEntry> list = new ArrayList<>(manualReviveBlocks.size());
        // Each helper set is copied into a list, so the encoded entry does not share the live set.
        manualReviveBlocks.forEach((targetId, helperIds) ->
                list.add(new ManualBlockEntry(targetId, new ArrayList<>(helperIds))));
        return list;
    }

    /**
     * Returns the live map, not a copy: changes made through it alter this object's state
     * directly, and this class does not mark them dirty.
     */
    public Map<UUID, DownedState> getAll()
    {
        return states;
    }

    /**
     * Also the live set; the same applies to the three getters below.
     */
    public Set<UUID> getPermanentlyDead()
    {
        return permanentlyDead;
    }

    public Map<UUID, PermanentDeathState> getPermanentDeathDetails()
    {
        return permanentDeathDetails;
    }

    public Map<UUID, PendingPermanentRevive> getPendingPermanentRevives()
    {
        return pendingPermanentRevives;
    }

    public Map<UUID, Long> getCooldowns()
    {
        return cooldowns;
    }

    /**
     * False when the target has no blocks at all.
     */
    public boolean isManualHelperBlocked(UUID targetId, UUID helperId)
    {
        Set<UUID> blocked = manualReviveBlocks.get(targetId);
        return blocked != null && blocked.contains(helperId);
    }

    public void blockManualHelper(UUID targetId, UUID helperId)
    {
        // computeIfAbsent creates the target's set on first use. Set.add returns false for a
        // helper already blocked, so a repeated call does not mark the data dirty.
        if (manualReviveBlocks.computeIfAbsent(targetId, ignored -> new HashSet<>()).add(helperId))
        {
            setDirty();
        }
    }

    public void clearManualHelperBlocks(UUID targetId)
    {
        // Only a target that actually had blocks marks the data dirty.
        if (manualReviveBlocks.remove(targetId) != null)
        {
            setDirty();
        }
    }

    /**
     * Raises a stored version below the current one and marks the data dirty, so the new version
     * is written on the next save; equal or higher versions are left as they are.
     */
    public void migrateIfNeeded()
    {
        if (dataVersion < BetterReviveDataVersions.DOWNED_PLAYERS)
        {
            dataVersion = BetterReviveDataVersions.DOWNED_PLAYERS;
            setDirty();
        }
    }

    /**
     * Replaces downed states, permanent deaths, details, pending revives and cooldowns with the
     * given contents, applying the same pruning as the loading constructor. Manual helper blocks
     * are not touched. Always marks the data dirty, even when nothing changed.
     */
    public void replaceAll(Map<UUID, DownedState> states,
                           Set<UUID> permanentlyDead,
                           Map<UUID, PermanentDeathState> permanentDeathDetails,
                           Map<UUID, PendingPermanentRevive> pendingPermanentRevives,
                           Map<UUID, Long> cooldowns)
    {
        this.states.clear();
        this.states.putAll(states);
        this.permanentlyDead.clear();
        this.permanentlyDead.addAll(permanentlyDead);
        this.permanentDeathDetails.clear();
        this.permanentDeathDetails.putAll(permanentDeathDetails);
        this.permanentDeathDetails.keySet().retainAll(this.permanentlyDead);
        this.pendingPermanentRevives.clear();
        this.pendingPermanentRevives.putAll(pendingPermanentRevives);
        // Removes entries only from this object's set, which was just filled from the argument, so
        // the caller's set is not changed.
        this.pendingPermanentRevives.keySet().forEach(this.permanentlyDead::remove);
        this.permanentDeathDetails.keySet().retainAll(this.permanentlyDead);
        this.cooldowns.clear();
        this.cooldowns.putAll(cooldowns);
        setDirty();
    }

    /**
     * Returns null when there is no server or no overworld. Otherwise it loads the data from the
     * overworld's storage or creates it there, so every dimension shares one instance.
     */
    public static DownedPlayerPersistence get(MinecraftServer server)
    {
        if (server == null)
        {
            return null;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null)
        {
            return null;
        }
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }
}
