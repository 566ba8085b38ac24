/*
 * Keeps the server-side state for downed players, permanently dead players and queued permanent
 * revives in static maps, and moves players between those states. enterDowned stores a DownedState
 * and pushes its deadline onto a min-heap. tick polls expired deadlines and calls finalizeDeath,
 * which kills the player while a flag tells the death hook not to down them again. The potion,
 * manual and add-on revive paths each check grave ownership and a safe destination, ask API
 * listeners, empty the grave into the player, and only then drop the downed entry and tell the
 * client. Most changes only set a dirty flag; tick writes the whole state through
 * DownedPlayerPersistence every flush interval, loadFromPersistence must run first, and clearAll
 * flushes and resets everything.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.GraveRemovalReason;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.api.PermanentDeathSnapshot;
import de.selrivik.better_revive.api.PermanentReviveRequest;
import de.selrivik.better_revive.api.PermanentReviveResult;
import de.selrivik.better_revive.api.ReviveContext;
import de.selrivik.better_revive.api.ReviveKind;
import de.selrivik.better_revive.api.ReviveOperationResult;
import de.selrivik.better_revive.api.ReviveOutcome;
import de.selrivik.better_revive.api.ReviveRequest;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.internal.InternalApiEvents;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks players who are in the "downed" state, permanently dead players and queued
 * permanent revives. Persists via {@link DownedPlayerPersistence} so all state survives
 * server restarts.
 *
 * <p>Thread safety: {@link #downed}, {@link #finalizingDeath}, {@link #permanentlyDead},
 * {@link #permanentDeathDetails} and {@link #pendingPermanentRevives} are all
 * {@link ConcurrentHashMap}-based.</p>
 */
public class DownedPlayerManager {

    // ── Internal state ───────────────────────────────────────────────────────

    private static final int MAX_FINAL_DEATHS_PER_TICK = 50;
    /**
     * tick flushes only when the server tick count is a multiple of this value, so many changes
     * inside one interval become a single write of the whole state.
     */
    private static final int PERSISTENCE_FLUSH_INTERVAL_TICKS = 20;

    /**
     * Server-side downed-player state.
     *
     * @param startTimeMs     time the player entered the downed state.
     * @param expiresAtMs     persisted deadline; data without one falls back to the current
     *                        grave-duration config while loading.
     * @param deathPos        position the player was downed at.
     * @param dimension       dimension the player was downed in.
     * @param previousGameMode the player's game-mode before the downed state was entered.
     */
    public record DownedState(
            long startTimeMs,
            long expiresAtMs,
            Vec3 deathPos,
            ResourceKey<Level> dimension,
            GameType previousGameMode
    ) {}

    /** Durable details for a permanently dead player. */
    public record PermanentDeathState(String playerName, long diedAtMs, Vec3 deathPos,
                                      ResourceKey<Level> dimension) {
        /**
         * Normalizes persisted input: a null name becomes "" and longer names keep their first 64
         * characters, so a 70-character name is cut to 64; a null position becomes Vec3.ZERO. The
         * dimension may stay null, and createPermanentDeathSnapshot turns that into an empty
         * string.
         */
        public PermanentDeathState {
            playerName = playerName == null ? "" : playerName.substring(0, Math.min(64, playerName.length()));
            deathPos = deathPos == null ? Vec3.ZERO : deathPos;
        }
    }

    /** Durable itemless permanent-death world action waiting for a connected player. */
    public record PendingPermanentRevive(long queuedAtMs,
                                         ResourceKey<Level> destinationDimension,
                                         BlockPos destination, String methodId, float health,
                                         int foodLevel, int cooldownSeconds) {
        /**
         * destination must be non-null, or immutable() throws. methodId is cut to 128 characters,
         * and a non-finite or non-positive health becomes 1, so NaN or -3 both give 1f. Food is
         * clamped to 0..20, so 25 becomes 20 and -2 becomes 0. A negative cooldown becomes 0.
         */
        public PendingPermanentRevive {
            destination = destination.immutable();
            methodId = methodId == null ? "" : methodId.substring(0, Math.min(128, methodId.length()));
            health = Float.isFinite(health) && health > 0f ? health : 1f;
            foodLevel = Math.max(0, Math.min(20, foodLevel));
            cooldownSeconds = Math.max(0, cooldownSeconds);
        }
    }

    /**
     * Expiry entry in the timer queue.
     * Compared by {@link #expiresAtMs} only.
     */
    private record DownedExpiry(UUID playerId, long expiresAtMs) {}

    /** Currently downed players. */
    private static final Map<UUID, DownedState> downed = new ConcurrentHashMap<>();

    /** Players currently processing a real death — used to suppress the timer race. */
    private static final Set<UUID> finalizingDeath = ConcurrentHashMap.newKeySet();

    /** UUIDs of permanently-dead players (hardcore). Managed entirely by this class. */
    private static final Set<UUID> permanentlyDead = ConcurrentHashMap.newKeySet();

    /** Diagnostic/operator details for known permanently dead players. */
    private static final Map<UUID, PermanentDeathState> permanentDeathDetails = new ConcurrentHashMap<>();

    /** Durable permanent-revive actions awaiting a successful online completion. */
    private static final Map<UUID, PendingPermanentRevive> pendingPermanentRevives = new ConcurrentHashMap<>();

    /**
     * Holds the revive-offer tokens. offerRevive creates them, acceptRevive checks and consumes
     * them, declineRevive removes them, and tick purges expired ones every 20 ticks. Entering or
     * leaving the downed state drops all tokens of that player.
     */
    private static final ReviveOfferTracker reviveOffers = new ReviveOfferTracker();


    /**
     * Min-heap ordered by expiry time so {@link #tick} only inspects entries
     * that have actually expired, rather than iterating the full downed map.
     * Entries become stale after {@link #acceptRevive}/{@link #acceptNormalRespawn} — those
     * are silently skipped by the staleness check in {@link #tick}.
     */
    private static final PriorityQueue<DownedExpiry> expiryQueue =
        new PriorityQueue<>(Comparator.comparingLong(DownedExpiry::expiresAtMs));

    /** Server used for the final flush in {@link #clearAll}; dirty state is written in one coalesced flush. */
    private static MinecraftServer activeServer;
    /**
     * Set by markPersistenceDirty. It is cleared only after flushPersistence has handed the full
     * state to persistence, or by clearAll.
     */
    private static boolean persistenceDirty;
    private static ServerLevel serverLevelOf(ServerPlayer player) { return player.level(); }
    /**
     * Some callers still null-check the returned server before they use it.
     */
    private static MinecraftServer serverOf(ServerPlayer player) { return player.level().getServer(); }

    public static boolean isDowned(UUID uuid) { return downed.containsKey(uuid); }

    /**
     * A player is in this set only from the moment finalizeDeath adds them until its finally block
     * or consumeFinalizingFlag removes them. A death hook that runs during the forced kill can
     * therefore tell it apart from an ordinary death.
     */
    public static boolean isFinalizingDeath(UUID uuid) { return finalizingDeath.contains(uuid); }

    public static boolean isPermanentlyDead(UUID uuid) { return permanentlyDead.contains(uuid); }

    /**
     * While a permanent revive is queued, the player is taken out of permanentlyDead, so
     * isPermanentlyDead returns false for them.
     */
    public static boolean hasPendingPermanentRevive(UUID uuid) { return pendingPermanentRevives.containsKey(uuid); }

    public static int getDownedCount() { return downed.size(); }

    /**
     * Returns a snapshot of permanently-dead UUIDs.
     *
     * @return defensive copy of permanently-dead UUIDs
     */
    public static Set<UUID> getPermanentlyDeadSnapshot() {
        return new HashSet<>(permanentlyDead);
    }

    /**
     * Builds one snapshot per permanently dead player. They are sorted case-insensitively by name
     * and then by UUID string, so blank or equal names still get a stable order, and the list is
     * returned unmodifiable. Players with a queued revive are not in the set and so are not
     * listed.
     */
    public static List<PermanentDeathSnapshot> getPermanentDeathSnapshots(MinecraftServer server) {
        List<PermanentDeathSnapshot> snapshots = new ArrayList<>(permanentlyDead.size());
        for (UUID playerId : permanentlyDead) snapshots.add(createPermanentDeathSnapshot(server, playerId));
        snapshots.sort(Comparator.comparing(PermanentDeathSnapshot::playerName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(snapshot -> snapshot.playerId().toString()));
        return List.copyOf(snapshots);
    }

    public static Optional<PermanentDeathSnapshot> getPermanentDeathSnapshot(MinecraftServer server,
                                                                             UUID playerId) {
        // A null id or a player who is not permanently dead gives an empty Optional. A player with
        // no stored details still gets a snapshot filled with defaults.
        return playerId != null && permanentlyDead.contains(playerId)
                ? Optional.of(createPermanentDeathSnapshot(server, playerId)) : Optional.empty();
    }

    private static PermanentDeathSnapshot createPermanentDeathSnapshot(MinecraftServer server,
                                                                       UUID playerId) {
        // Details can be missing, because markPermanentlyDead and loadPermanentlyDead never add
        // them. A blank stored name falls back to the online player's current name, and otherwise
        // stays "". Missing details give a time of 0, Vec3.ZERO and an empty dimension string. The
        // last field is true when the player is online.
        PermanentDeathState details = permanentDeathDetails.get(playerId);
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(playerId);
        String name = details == null ? "" : details.playerName();
        if (name.isBlank() && online != null) name = online.getName().getString();
        return new PermanentDeathSnapshot(playerId, name,
                details == null ? 0L : details.diedAtMs(),
                details == null ? Vec3.ZERO : details.deathPos(),
                details == null || details.dimension() == null ? ""
                        : details.dimension().identifier().toString(), online != null);
    }

    /**
     * Marks a player as permanently dead (hardcore death) in memory and schedules persistence.
     *
     * @param uuid player UUID
     */
    public static void markPermanentlyDead(UUID uuid) {
        // Any queued revive is dropped first, so a player is never both queued and dead.
        // Persistence is marked dirty only if either collection changed, so repeating the call for
        // the same UUID schedules no write. No death details are recorded here.
        boolean changed = pendingPermanentRevives.remove(uuid) != null;
        changed |= permanentlyDead.add(uuid);
        if (changed) markPersistenceDirty();
    }

    /**
     * Replaces the in-memory permanent-death state.
     *
     * @param uuids UUIDs of players who are permanently dead
     */
    public static void loadPermanentlyDead(Set<UUID> uuids) {
        // Replaces the whole set, keeps only the details of players still in it, and drops every
        // queued revive. Unlike most mutators, it does not mark persistence dirty.
        permanentlyDead.clear();
        permanentlyDead.addAll(uuids);
        permanentDeathDetails.keySet().retainAll(uuids);
        pendingPermanentRevives.clear();
    }

    public static DownedState getState(UUID uuid) { return downed.get(uuid); }

    /** Returns the downed-start timestamp for a player, or 0L if they are not downed. */
    public static long getStartTime(UUID uuid) {
        DownedState state = downed.get(uuid);
        return state != null ? state.startTimeMs() : 0L;
    }

    /**
     * Only raises the flag. The actual write happens in the next flush from tick or clearAll.
     */
    public static void markPersistenceDirty() {
        persistenceDirty = true;
    }

    private static void flushPersistence(MinecraftServer server) {
        // Does nothing when nothing changed or no server is known. If the persistence lookup
        // returns null, the flag stays set and the next interval tries again. Each flush hands
        // over the complete maps and the cooldown snapshot rather than single changes.
        if (!persistenceDirty || server == null) return;
        DownedPlayerPersistence persistence = DownedPlayerPersistence.get(server);
        if (persistence != null) {
            persistence.replaceAll(downed, permanentlyDead, permanentDeathDetails,
                    pendingPermanentRevives, ReviveCooldown.snapshot());
            persistenceDirty = false;
        }
    }

    // ── Persistence helpers ──────────────────────────────────────────────────

    /**
     * Loads all downed players from persistence into the in-memory runtime map.
     * Also rebuilds the expiry queue so {@link #tick} can find timed-out players without
     * iterating the full downed map each tick.
     */
    public static void loadFromPersistence(MinecraftServer server) {
        // The server is remembered for clearAll's final flush, even when the persistence lookup
        // below returns null.
        activeServer = server;
        DownedPlayerPersistence persistence = DownedPlayerPersistence.get(server);
        if (persistence == null) return;
        // Upgrade older save data before reading it.
        persistence.migrateIfNeeded();
        // The runtime map and the queue are cleared before loading so entries from an earlier load
        // cannot survive. The queue is rebuilt entry by entry alongside the map.
        downed.clear();
        expiryQueue.clear();
        // Entries without a positive deadline get start time plus the current configured duration;
        // a start of 1,000,000 ms with 300 s configured gives 1,300,000. The one-element array
        // lets the lambda record that such a fallback happened.
        long configuredDuration = ReviveConfig.graveDurationSeconds * 1000L;
        boolean[] normalizedLegacyDeadline = {false};
        persistence.getAll().forEach((uuid, loaded) -> {
            if (loaded.expiresAtMs() <= 0L) normalizedLegacyDeadline[0] = true;
            long expiresAt = loaded.expiresAtMs() > 0L
                ? loaded.expiresAtMs() : loaded.startTimeMs() + configuredDuration;
            DownedState normalized = new DownedState(
                loaded.startTimeMs(), expiresAt, loaded.deathPos(), loaded.dimension(),
                loaded.previousGameMode());
            downed.put(uuid, normalized);
            expiryQueue.add(new DownedExpiry(uuid, expiresAt));
        });
        permanentlyDead.clear();
        permanentlyDead.addAll(persistence.getPermanentlyDead());
        permanentDeathDetails.clear();
        permanentDeathDetails.putAll(persistence.getPermanentDeathDetails());
        // This first retain drops details for players not in the loaded dead set.
        permanentDeathDetails.keySet().retainAll(permanentlyDead);
        pendingPermanentRevives.clear();
        pendingPermanentRevives.putAll(persistence.getPendingPermanentRevives());
        // A queued revive wins over a permanent death: the player is taken out of the dead set,
        // and the second retain then removes their death details as well.
        pendingPermanentRevives.keySet().forEach(permanentlyDead::remove);
        permanentDeathDetails.keySet().retainAll(permanentlyDead);
        ReviveCooldown.load(persistence.getCooldowns());
        // Loaded state matches the disk except for computed fallback deadlines, so a write is
        // scheduled only when at least one was computed.
        persistenceDirty = normalizedLegacyDeadline[0];
        BetterRevive.LOGGER.info("Loaded {} downed player(s), {} permanently-dead player(s), "
                + "{} pending permanent revive(s), and {} cooldown(s) from persistence.",
                downed.size(), permanentlyDead.size(), pendingPermanentRevives.size(),
                ReviveCooldown.snapshot().size());
    }

    // ── Downed lifecycle ─────────────────────────────────────────────────────

    /**
     * Transitions the player into the downed state.
     * Idempotent via {@link #downed} check.
     */
    public static void enterDowned(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Returning early keeps the first deadline and the first previous game mode; otherwise a
        // second call would record SPECTATOR as the mode to restore.
        if (downed.containsKey(uuid)) return;
        // A new downed state supersedes any stale token from the previous one.
        reviveOffers.removePlayer(uuid);

        // Captured before switching to spectator. The revive paths restore this mode, turning
        // SPECTATOR into SURVIVAL.
        GameType prev = player.gameMode.getGameModeForPlayer();
        Vec3 pos = player.position();
        ResourceKey<Level> dim = serverLevelOf(player).dimension();

        long startTime = System.currentTimeMillis();
        // With a configured duration of 120 s the deadline is startTime + 120,000 ms.
        // restoreAfterLogin keeps this same value.
        long expiresAt = startTime + (ReviveConfig.graveDurationSeconds * 1000L);
        downed.put(uuid, new DownedState(startTime, expiresAt, pos, dim, prev));
        // Clears any manual-revive state held for this player.
        ManualReviveManager.clearDownedState(serverOf(player), uuid);
        // The queue entry carries the same deadline as the stored state. tick compares the two to
        // spot entries that belong to an earlier downed phase.
        expiryQueue.add(new DownedExpiry(uuid, expiresAt));

        if (prev != GameType.SPECTATOR) {
            player.setGameMode(GameType.SPECTATOR);
        }
        // Minimal health while downed
        player.setHealth(1.0f);
        player.getFoodData().setFoodLevel(6);

        // The client receives the remaining cooldown, or 0 when there is none.
        int cooldownRemaining = ReviveCooldown.hasCooldown(uuid) ? ReviveCooldown.getRemainingSeconds(uuid) : 0;
        ModNetworking.sendToPlayer(player, new ModNetworking.DownedEnterPayload(
            cooldownRemaining, ReviveConfig.graveDurationSeconds));
        // This has to come after downed.put, because the camera helper returns early for players
        // who are not downed.
        focusDownedCameraOnLatestGrave(player);

        markPersistenceDirty();
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.DOWNED_STATE, uuid.toString());
        BetterRevive.debug("Player {} entered downed state", player.getName().getString());
    }

    /**
     * Offers a revive potion to the player. The tier is forwarded to the client.
     *
     * @param player     target player
     * @param tier       potion tier (1, 2, or 3)
     * @param helperName name of the helping player (shown in the offer screen)
     */
    public static boolean offerRevive(ServerPlayer player, UUID graveId, int tier, String helperName) {
        // The three-tier overload uses "better_revive:potion" as the method id.
        return offerRevive(player, graveId, tier, helperName, "better_revive:potion");
    }

    /** Sends an offer bound to one potion tier and the intended grave. */
    public static boolean offerRevive(ServerPlayer player, UUID graveId, int tier,
                                      String helperName, String methodId) {
        UUID playerId = player.getUUID();
        // No token is created for players who are not downed or who are on revive cooldown.
        if (!downed.containsKey(playerId) || ReviveCooldown.hasCooldown(playerId)) return false;
        MinecraftServer server = serverOf(player);
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(graveId);
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        // The registry location and the loaded block entity must both exist, and both must name
        // this player as owner; otherwise the offer is refused.
        if (location == null || grave == null || !playerId.equals(location.ownerUuid())
                || !playerId.equals(grave.getOwnerUuid())) return false;
        // A potion offer takes priority, so any manual revive already running on this player is
        // cancelled first.
        ManualReviveManager.cancelForTarget(server, playerId,
            ManualReviveManager.EndReason.POTION_PRIORITY);
        int offerSeconds = ReviveConfig.reviveOfferDurationSeconds;
        // The token lasts offerSeconds from now; 30 configured seconds give 30,000 ms.
        // acceptRevive later checks it against the current time.
        ReviveOfferTracker.Offer offer = reviveOffers.create(
            playerId, graveId, tier, methodId, System.currentTimeMillis(), offerSeconds * 1000L);
        // A null helper name is sent as "", and a longer name keeps its first 64 characters.
        String safeHelperName = helperName == null ? "" : helperName.substring(0, Math.min(64, helperName.length()));
        ModNetworking.sendToPlayer(player, new ModNetworking.ReviveOfferPayload(
            offer.token(), offer.tier(), safeHelperName, offerSeconds));
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.POTION_OFFER, "tier=" + tier);
        return true;
    }

    /**
     * Moves the downed player's view to the grave so that the death screen has a
     * sensible background.
     */
    public static void focusDownedCameraOnLatestGrave(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!downed.containsKey(uuid)) return;
        MinecraftServer server = serverOf(player);
        if (server == null) return;
        // Prefer temp grave; fall back to any active grave
        GraveBlockEntity grave = GraveRegistry.findLatestTempGrave(server, uuid);
        if (grave == null) grave = GraveRegistry.findActiveGrave(server, uuid);
        if (grave == null) return;
        // The grave's level comes from its registry location. Without a location the player's
        // current level is used.
        GraveRegistry.GraveLocation loc = GraveRegistry.getGraveLocation(grave.getGraveId());
        ServerLevel world = loc != null ? server.getLevel(loc.dimension()) : serverLevelOf(player);
        if (world == null) return;
        positionSpectatorAtGrave(player, world, grave.getBlockPos());
    }

    /**
     * Teleports and aims the spectating player from a small side position so the
     * grave block is visible; slight elevation prevents horizontal clipping.
     */
    private static void positionSpectatorAtGrave(ServerPlayer player, ServerLevel world, BlockPos gravePos) {
        // Camera spots are tried in order: four sides three blocks out and two up, two diagonals,
        // then four blocks straight above. The first spot whose feet and head blocks are both air
        // or replaceable is used. If none fits, the player is not moved.
        int[][] offsets = {{3, 2, 0}, {-3, 2, 0}, {0, 2, 3}, {0, 2, -3}, {2, 2, 2}, {-2, 2, -2}, {0, 4, 0}};
        for (int[] off : offsets) {
            // Adding 0.5 centres the camera on the block column; the height is not offset.
            double camX = gravePos.getX() + 0.5 + off[0];
            double camY = gravePos.getY() + off[1];
            double camZ = gravePos.getZ() + 0.5 + off[2];
            BlockPos cam = BlockPos.containing(camX, camY, camZ);
            BlockPos head = cam.above();
            BlockState sCam = world.getBlockState(cam);
            BlockState sHead = world.getBlockState(head);
            boolean camFree = sCam.isAir() || sCam.canBeReplaced();
            boolean headFree = sHead.isAir() || sHead.canBeReplaced();
            if (!camFree || !headFree) continue;

            // The aim point is the middle of the grave block, 0.3 above its base.
            double tx = gravePos.getX() + 0.5;
            double ty = gravePos.getY() + 0.3;
            double tz = gravePos.getZ() + 0.5;
            double dx = tx - camX, dy = ty - camY, dz = tz - camZ;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skips a spot that is practically on the aim point, which would divide by zero inside
            // asin.
            if (dist < 0.001) continue;
            // Yaw 0 faces +Z in Minecraft. For offset {3,2,0}: dx = -3 and dz = 0, so atan2(3, 0)
            // gives a yaw of 90°, facing -X toward the grave. dy = -1.7 and dist ≈ 3.45, which
            // gives a pitch of about +29.5°, looking down.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) Math.toDegrees(-Math.asin(dy / dist));
            // An empty relative-movement set makes the coordinates and rotation absolute.
            player.teleportTo(world, camX, camY, camZ, Set.of(), yaw, pitch, true);
            return;
        }
    }

    /**
     * Re-applies server-side and client-side downed state after a login, when the
     * player had a {@link DownedState} entry before they disconnected.
     * The persisted deadline is kept; the client receives the remaining time.
     */
    public static void restoreAfterLogin(ServerPlayer player) {
        UUID uuid = player.getUUID();
        DownedState state = downed.get(uuid);
        BetterRevive.debug("[restoreAfterLogin] player={} state={}", player.getName().getString(), state != null);
        if (state == null) return;

        MinecraftServer server = serverOf(player);
        if (server == null) return;

        // Keep the persisted deadline so reconnecting does not extend the grave window.
        BetterRevive.debug("[restoreAfterLogin] player={} currentMode={} setting SPECTATOR",
            player.getName().getString(), player.gameMode.getGameModeForPlayer());
        // A reconnecting downed player may not be in spectator mode, so the mode is forced again.
        if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
            player.setGameMode(GameType.SPECTATOR);
        }

        // Setup spectator camera over the latest grave so death screen has a sensible background
        ServerLevel world = server.getLevel(state.dimension());
        if (world != null) {
            // The player is first placed at the stored death position and then moved to a camera
            // spot over the grave if one is found. If the stored dimension no longer resolves,
            // neither move happens.
            player.teleportTo(world, state.deathPos().x, state.deathPos().y, state.deathPos().z,
                Set.of(), player.getYRot(), player.getXRot(), true);
            GraveBlockEntity grave = GraveRegistry.findLatestTempGrave(server, uuid);
            if (grave == null) grave = GraveRegistry.findActiveGrave(server, uuid);
            if (grave != null) {
                GraveRegistry.GraveLocation graveLocation =
                    GraveRegistry.getGraveLocation(grave.getGraveId());
                ServerLevel graveWorld = graveLocation != null
                    ? server.getLevel(graveLocation.dimension())
                    : world;
                if (graveWorld != null) {
                    positionSpectatorAtGrave(player, graveWorld, grave.getBlockPos());
                }
            }
        }
        // Same health and food as enterDowned applies while downed.
        player.setHealth(1.0f);
        player.getFoodData().setFoodLevel(6);

        long now = System.currentTimeMillis();
        // Ceiling division: 1,500 ms left becomes (1500 + 999) / 1000 = 2 s, and a deadline
        // already past gives 0. The stored deadline does not change, so tick still finalizes when
        // it is reached.
        int remainingSec = (int) Math.max(0L, (state.expiresAtMs() - now + 999L) / 1000L);
        int cooldownRemaining = ReviveCooldown.hasCooldown(uuid) ? ReviveCooldown.getRemainingSeconds(uuid) : 0;
        BetterRevive.debug("[restoreAfterLogin] player={} sending DownedEnterPayload (cooldown={}s remaining={}s)",
            player.getName().getString(), cooldownRemaining, remainingSec);
        // Unlike enterDowned, which sends the full configured duration, this sends the seconds
        // that are still left.
        ModNetworking.sendToPlayer(player, new ModNetworking.DownedEnterPayload(cooldownRemaining, remainingSec));
        BetterRevive.debug("[restoreAfterLogin] player={} done", player.getName().getString());
    }

    // ── Revive actions ───────────────────────────────────────────────────────

    /**
     * Fully restores the player to life at a safe location near their grave.
     * Called after the player consents in the revive offer screen.
     * The dimension is taken from the grave's own {@link GraveRegistry.GraveLocation};
     * if it cannot be resolved the operation is aborted.
     *
     * @param player revive target
     */
    public static boolean acceptRevive(ServerPlayer player, UUID offerToken) {
        UUID uuid = player.getUUID();
        DownedState state = downed.get(uuid);
        if (state == null) return false;
        MinecraftServer server = serverOf(player);
        if (server == null) return false;
        // The token must match a live offer for this player. This is checked before the cooldown,
        // so a stale token always gets the expired message.
        ReviveOfferTracker.Offer offer = reviveOffers.findValid(
            uuid, offerToken, System.currentTimeMillis());
        if (offer == null) {
            player.sendSystemMessage(Component.translatable("message.better_revive.revive_offer_expired"));
            return false;
        }
        if (ReviveCooldown.hasCooldown(uuid)) {
            player.sendSystemMessage(Component.translatable(
                "message.better_revive.cooldown_active_self",
                ReviveCooldown.getRemainingSeconds(uuid)));
            return false;
        }
        // The token must still name the grave owned by this player. Main graves stay sealed while
        // temporary graves exist.
        GraveBlockEntity grave = GraveRegistry.findGrave(server, offer.graveId());
        GraveRegistry.GraveLocation graveLoc = GraveRegistry.getGraveLocation(offer.graveId());
        // The grave is checked again because it may have changed since the offer. Both owner
        // fields must match and collection graves are rejected.
        if (grave == null || graveLoc == null || !uuid.equals(grave.getOwnerUuid())
                || !uuid.equals(graveLoc.ownerUuid())
                || grave.isCollection() || graveLoc.collection()) {
            BetterRevive.LOGGER.warn("Rejected stale revive offer for player {} and grave {}",
                player.getName().getString(), offer.graveId());
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_not_found"));
            return false;
        }
        // While any temporary grave exists, only a temporary grave can be used; a main grave is
        // refused.
        boolean hasTempGraves = !GraveRegistry.findTempGraves(server, uuid).isEmpty();
        if (hasTempGraves && !grave.isTemporary()) {
            BetterRevive.LOGGER.warn("Rejected revive at main grave for {} while temporary grave exists",
                player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_not_found"));
            return false;
        }
        ServerLevel graveWorld = server.getLevel(graveLoc.dimension());
        if (graveWorld == null) {
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_not_found"));
            return false;
        }
        // The destination is found before anything changes, so a failure here leaves the player
        // downed and the grave untouched.
        Vec3 safeDestination = SafeTeleportHelper.findNearGrave(graveWorld, grave.getBlockPos());
        if (safeDestination == null) {
            player.sendSystemMessage(Component.translatable("message.better_revive.no_safe_teleport"));
            return false;
        }

        int tier = offer.tier();
        ReviveContext apiContext = new ReviveContext(player, null, offer.graveId(),
            offer.methodId(), ReviveKind.POTION, tier);
        // The outcome (health, food, effects, cooldown) depends only on the tier; see
        // potionOutcome.
        ReviveOutcome apiOutcome = potionOutcome(tier);
        // Ask listeners before changing the grave so a cancellation loses no items.
        if (!InternalApiEvents.prepareRevive(apiContext, apiOutcome)) {
            player.sendSystemMessage(Component.translatable("message.better_revive.revive_failed"));
            return false;
        }
        // Taken before the grave is emptied, so the collected and removed events describe its
        // contents before the revive.
        GraveSnapshot graveBeforeRevive = InternalApiEvents.snapshot(grave);

        // Phase 1: make every fallible world operation complete before acknowledging the token.
        // The downed state remains authoritative on failure.
        player.setGameMode(state.previousGameMode() == GameType.SPECTATOR
            ? GameType.SURVIVAL : state.previousGameMode());
        try {
            // restoreInventory reports whether everything fit. Only a complete restore removes the
            // grave, retiring it as empty if block removal fails, and fires the removal events. A
            // partial restore leaves the grave and the rest of its items in place.
            boolean completelyRestored = grave.restoreInventory(player);
            grave.restoreXp(player);
            if (completelyRestored && !GraveRegistry.destroyGrave(server, offer.graveId())) {
                BetterRevive.LOGGER.warn("Revived {} and retired the now-empty grave {} "
                    + "after block removal failed", player.getName().getString(), offer.graveId());
                GraveRegistry.retireEmptyGrave(server, offer.graveId(), grave);
            }
            if (completelyRestored) {
                InternalApiEvents.collected(graveBeforeRevive, player, GraveRemovalReason.REVIVED);
                InternalApiEvents.removed(graveBeforeRevive, GraveRemovalReason.REVIVED);
            }
        } catch (Exception e) {
            // The downed entry and the token are left alone, so the player stays downed and can
            // try the offer again while it lasts.
            BetterRevive.LOGGER.error("Revive failed for {}; player remains downed",
                player.getName().getString(), e);
            player.setGameMode(GameType.SPECTATOR);
            player.sendSystemMessage(Component.translatable("message.better_revive.revive_failed"));
            return false;
        }

        // Phase 2: accept consumes the token, clears server state, and sends the client reset.
        downed.remove(uuid);
        ManualReviveManager.clearDownedState(serverOf(player), uuid);
        // The token is consumed only after the world work has succeeded.
        reviveOffers.remove(uuid, offerToken);
        player.teleportTo(graveWorld, safeDestination.x, safeDestination.y,
            safeDestination.z, Set.of(), player.getYRot(), player.getXRot(), true);
        if (!grave.isCollection()) {
            // The compass for the used grave is replaced with one pointing to the player's
            // preferred remaining grave, without a chat notice.
            CompassHelper.removeCompass(player, offer.graveId());
            givePreferredCompass(player, server, uuid, false);
        }

        // Applied after the teleport. applyOutcome validates the outcome against the player's
        // maximum health first.
        applyOutcome(player, apiOutcome);
        serverLevelOf(player).playSound(null, player.blockPosition(),
            SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 1.0f, 1.0f);

        player.sendSystemMessage(Component.translatable("message.better_revive.revived"));
        // The cooldown is always stored, even when it is 0; the chat message appears only for a
        // positive value.
        ReviveCooldown.setCooldown(uuid, apiOutcome.cooldownSeconds());
        if (apiOutcome.cooldownSeconds() > 0) {
            player.sendSystemMessage(Component.translatable(
                "message.better_revive.cooldown_set", apiOutcome.cooldownSeconds()));
        }
        ModNetworking.sendToPlayer(player, ModNetworking.DownedExitPayload.INSTANCE);
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.POTION_REVIVE, "tier=" + tier);
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.REVIVE_COOLDOWN,
                Integer.toString(apiOutcome.cooldownSeconds()));
        // Listeners are told only after every state change is done.
        InternalApiEvents.revived(apiContext, apiOutcome);
        markPersistenceDirty();
        return true;
    }

    /** Restores one chosen grave through the manual revive path. */
    public static boolean acceptManualRevive(ServerPlayer player, UUID graveId) {
        UUID uuid = player.getUUID();
        DownedState state = downed.get(uuid);
        if (state == null) return false;
        MinecraftServer server = serverOf(player);
        if (server == null) return false;
        // Unlike potion revives, the cooldown only blocks a manual revive when the config forbids
        // manual revives during it.
        if (!ReviveConfig.manualRevive.allowDuringReviveCooldown()
                && ReviveCooldown.hasCooldown(uuid)) {
            return false;
        }
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        GraveRegistry.GraveLocation graveLoc = GraveRegistry.getGraveLocation(graveId);
        // Same ownership, collection and temporary-grave rules as acceptRevive, but failures
        // return false without a chat message.
        if (grave == null || graveLoc == null || !uuid.equals(grave.getOwnerUuid())
                || !uuid.equals(graveLoc.ownerUuid())
                || grave.isCollection() || graveLoc.collection()) return false;
        boolean hasTempGraves = !GraveRegistry.findTempGraves(server, uuid).isEmpty();
        if (hasTempGraves && !grave.isTemporary()) return false;
        ServerLevel graveWorld = server.getLevel(graveLoc.dimension());
        if (graveWorld == null) return false;
        Vec3 safeDestination = SafeTeleportHelper.findNearGrave(graveWorld, grave.getBlockPos());
        if (safeDestination == null) {
            player.sendSystemMessage(Component.translatable("message.better_revive.no_safe_teleport"));
            return false;
        }
        ReviveContext apiContext = new ReviveContext(player, null, graveId,
            "better_revive:manual", ReviveKind.MANUAL, 0);
        // Health, lock time and effects come from the manual-revive config; see manualOutcome.
        ReviveOutcome apiOutcome = manualOutcome(server);
        // Cancelled before the grave is touched, so nothing is lost.
        if (!InternalApiEvents.prepareRevive(apiContext, apiOutcome)) return false;
        GraveSnapshot graveBeforeRevive = InternalApiEvents.snapshot(grave);

        player.setGameMode(state.previousGameMode() == GameType.SPECTATOR
            ? GameType.SURVIVAL : state.previousGameMode());
        try {
            boolean completelyRestored = grave.restoreInventory(player);
            grave.restoreXp(player);
            // Only a complete restore removes the grave; if block removal fails, it is retired as
            // empty.
            if (completelyRestored && !GraveRegistry.destroyGrave(server, graveId)) {
                GraveRegistry.retireEmptyGrave(server, graveId, grave);
            }
            if (completelyRestored) {
                InternalApiEvents.collected(graveBeforeRevive, player, GraveRemovalReason.REVIVED);
                InternalApiEvents.removed(graveBeforeRevive, GraveRemovalReason.REVIVED);
            }
        } catch (Exception e) {
            BetterRevive.LOGGER.error("Manual revive failed for {}; player remains downed",
                player.getName().getString(), e);
            player.setGameMode(GameType.SPECTATOR);
            return false;
        }

        downed.remove(uuid);
        // No token is needed here, so every outstanding potion offer of this player is dropped.
        reviveOffers.removePlayer(uuid);
        ManualReviveManager.clearDownedState(serverOf(player), uuid);
        player.teleportTo(graveWorld, safeDestination.x, safeDestination.y,
            safeDestination.z, Set.of(), player.getYRot(), player.getXRot(), true);
        CompassHelper.removeCompass(player, graveId);
        givePreferredCompass(player, server, uuid, false);
        applyOutcome(player, apiOutcome);
        // The sound is played in the grave's level at a lower pitch than the potion revive.
        graveWorld.playSound(null, player.blockPosition(),
            SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 1.0f, 0.82f);
        player.sendSystemMessage(Component.translatable("message.better_revive.manual.revived"));
        ReviveCooldown.setCooldown(uuid, apiOutcome.cooldownSeconds());
        if (apiOutcome.cooldownSeconds() > 0) {
            player.sendSystemMessage(Component.translatable(
                "message.better_revive.cooldown_set", apiOutcome.cooldownSeconds()));
        }
        ModNetworking.sendToPlayer(player, ModNetworking.DownedExitPayload.INSTANCE);
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.MANUAL_REVIVE, graveId.toString());
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.REVIVE_COOLDOWN,
                Integer.toString(apiOutcome.cooldownSeconds()));
        InternalApiEvents.revived(apiContext, apiOutcome);
        markPersistenceDirty();
        return true;
    }

    public static ReviveOperationResult reviveFromApi(ReviveRequest request) {
        // Each failure returns a status and a reason without touching the player or the grave.
        if (request == null) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.INVALID_REQUEST, "request is null");
        }
        ServerPlayer player = request.target();
        // The request's target is assumed to be non-null.
        UUID uuid = player.getUUID();
        DownedState state = downed.get(uuid);
        if (state == null) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.NOT_DOWNED, "target is not downed");
        }
        MinecraftServer server = serverOf(player);
        if (server == null) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.FAILED, "server is unavailable");
        }
        // Add-on revives respect the revive cooldown as well.
        if (ReviveCooldown.hasCooldown(uuid)) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.COOLDOWN_ACTIVE, "revive cooldown is active");
        }
        GraveBlockEntity grave = GraveRegistry.findGrave(server, request.graveId());
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(request.graveId());
        if (grave == null || location == null || grave.isCollection()
                || location.collection() || !uuid.equals(grave.getOwnerUuid())
                || !uuid.equals(location.ownerUuid())) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.GRAVE_NOT_FOUND, "matching active grave not found");
        }
        // As with players, a main grave is refused while any temporary grave exists.
        if (!GraveRegistry.findTempGraves(server, uuid).isEmpty() && !grave.isTemporary()) {
            return ReviveOperationResult.failure(ReviveOperationResult.Status.GRAVE_NOT_FOUND,
                "a newer temporary grave must be revived first");
        }
        ServerLevel graveWorld = server.getLevel(location.dimension());
        // A level that is not loaded leaves the destination null, which is reported as
        // NO_SAFE_DESTINATION.
        Vec3 destination = graveWorld == null
            ? null : SafeTeleportHelper.findNearGrave(graveWorld, grave.getBlockPos());
        if (destination == null) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.NO_SAFE_DESTINATION, "no safe destination near grave");
        }

        ReviveContext context = new ReviveContext(
            player, request.helper(), request.graveId(), request.methodId(), ReviveKind.ADDON,
            request.tier());
        // The caller supplies the outcome; applyOutcome validates it later, after the grave has
        // been emptied.
        ReviveOutcome outcome = request.outcome();
        // A request cancelled before acceptance leaves the grave unchanged and may be retried later.
        if (!InternalApiEvents.prepareRevive(context, outcome)) {
            return ReviveOperationResult.failure(
                ReviveOperationResult.Status.CANCELLED_BY_ADDON, "cancelled by a revive extension");
        }
        GraveSnapshot graveSnapshot = InternalApiEvents.snapshot(grave);
        // On failure the player is put back into spectator mode and stays downed.
        player.setGameMode(state.previousGameMode() == GameType.SPECTATOR
            ? GameType.SURVIVAL : state.previousGameMode());
        try {
            boolean complete = grave.restoreInventory(player);
            grave.restoreXp(player);
            // Unlike the player paths, an incomplete restore is a failure here: the player goes
            // back to spectator, stays downed and keeps the grave.
            if (!complete) {
                player.setGameMode(GameType.SPECTATOR);
                return ReviveOperationResult.failure(ReviveOperationResult.Status.FAILED,
                    "grave contains unresolved add-on data");
            }
            if (!GraveRegistry.destroyGrave(server, request.graveId())) {
                GraveRegistry.retireEmptyGrave(server, request.graveId(), grave);
            }
        } catch (Throwable error) {
            BetterRevive.LOGGER.error("API revive failed for {}", player.getName().getString(), error);
            player.setGameMode(GameType.SPECTATOR);
            return ReviveOperationResult.failure(ReviveOperationResult.Status.FAILED, error.getMessage());
        }

        downed.remove(uuid);
        reviveOffers.removePlayer(uuid);
        ManualReviveManager.clearDownedState(serverOf(player), uuid);
        player.teleportTo(graveWorld, destination.x, destination.y, destination.z,
            Set.of(), player.getYRot(), player.getXRot(), true);
        CompassHelper.removeCompass(player, request.graveId());
        givePreferredCompass(player, server, uuid, false);
        applyOutcome(player, outcome);
        ReviveCooldown.setCooldown(uuid, outcome.cooldownSeconds());
        graveWorld.playSound(
            null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
            SoundSource.PLAYERS, 1.0f, 1.0f);
        ModNetworking.sendToPlayer(player, ModNetworking.DownedExitPayload.INSTANCE);
        // Here the collected and removed events fire after all state changes; the player paths
        // fire them inside the try block.
        InternalApiEvents.collected(graveSnapshot, player, GraveRemovalReason.REVIVED);
        InternalApiEvents.removed(graveSnapshot, GraveRemovalReason.REVIVED);
        InternalApiEvents.revived(context, outcome);
        markPersistenceDirty();
        return ReviveOperationResult.success();
    }

    /** Validates every fallible value, then queues/applies one itemless permanent revive action. */
    public static PermanentReviveResult revivePermanent(PermanentReviveRequest request) {
        MinecraftServer server = request.server();
        UUID targetId = request.targetId();
        // A queued revive is checked first. A queued player is no longer in permanentlyDead and
        // would otherwise be reported as NOT_PERMANENTLY_DEAD.
        if (pendingPermanentRevives.containsKey(targetId)) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.ALREADY_PENDING,
                    "a permanent revive is already queued for this player");
        }
        if (!permanentlyDead.contains(targetId)) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.NOT_PERMANENTLY_DEAD,
                    "target is not permanently dead");
        }
        ServerLevel destinationWorld = server.getLevel(request.destinationDimension());
        if (destinationWorld == null) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.NO_SAFE_DESTINATION,
                    "destination dimension is unavailable");
        }
        // The safe spot is searched now so a bad request fails at once. The stored block position
        // is the one that contains this spot, and completion searches again from there.
        Vec3 safeDestination = SafeTeleportHelper.findNearFeet(destinationWorld, request.destination());
        if (safeDestination == null) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.NO_SAFE_DESTINATION,
                    "no safe destination near the requested resurrection position");
        }

        PendingPermanentRevive revive = new PendingPermanentRevive(System.currentTimeMillis(),
                request.destinationDimension(), BlockPos.containing(safeDestination),
                request.methodId(), request.health(), request.foodLevel(), request.cooldownSeconds());

        ServerPlayer target = server.getPlayerList().getPlayer(targetId);
        // An online target is revived at once and nothing is queued. The caller gets that result
        // directly.
        if (target != null) return completePermanentRevive(target, revive);

        pendingPermanentRevives.put(targetId, revive);
        // While queued, the player counts as neither dead nor detailed; their death details are
        // dropped here, not restored if the revive later fails.
        permanentlyDead.remove(targetId);
        permanentDeathDetails.remove(targetId);
        markPersistenceDirty();
        BetterRevive.LOGGER.info("Queued itemless permanent revive {} for offline player {} at {} {}",
                request.methodId(), targetId, request.destinationDimension().identifier(),
                revive.destination());
        return PermanentReviveResult.queuedForLogin();
    }

    /** Completes a queued permanent revive for a connected player. */
    public static PermanentReviveResult completePendingPermanentRevive(ServerPlayer player) {
        if (player == null) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.INVALID_REQUEST,
                    "player is null");
        }
        PendingPermanentRevive revive = pendingPermanentRevives.get(player.getUUID());
        // With nothing queued, the status is NOT_PERMANENTLY_DEAD.
        return revive == null
                ? PermanentReviveResult.failure(PermanentReviveResult.Status.NOT_PERMANENTLY_DEAD,
                "no permanent revive is pending for this player")
                : completePermanentRevive(player, revive);
    }

    private static PermanentReviveResult completePermanentRevive(ServerPlayer originalPlayer,
                                                                 PendingPermanentRevive revive) {
        MinecraftServer server = serverOf(originalPlayer);
        if (server == null) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.FAILED,
                    "server is unavailable");
        }
        ServerLevel destinationWorld = server.getLevel(revive.destinationDimension());
        // The spot is searched again because the world may have changed since queueing. On failure
        // the player is put in spectator and the entry stays queued.
        Vec3 safeDestination = destinationWorld == null
                ? null : SafeTeleportHelper.findNearFeet(destinationWorld, revive.destination());
        if (safeDestination == null) {
            originalPlayer.setGameMode(GameType.SPECTATOR);
            return PermanentReviveResult.failure(PermanentReviveResult.Status.NO_SAFE_DESTINATION,
                    "no safe destination near the saved resurrection position");
        }

        UUID playerId = originalPlayer.getUUID();
        ServerPlayer player = originalPlayer;
        try {
            // A dead player is respawned through the same client command a respawn button sends.
            // Respawning creates a new ServerPlayer, so the player is looked up again by UUID, and
            // all later steps use that object.
            if (player.isDeadOrDying() || player.getHealth() <= 0.0f) {
                player.connection.handleClientCommand(new ServerboundClientCommandPacket(
                        ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
                player = server.getPlayerList().getPlayer(playerId);
                if (player == null || player.isDeadOrDying()) {
                    return PermanentReviveResult.failure(PermanentReviveResult.Status.FAILED,
                            "server could not respawn the connected player");
                }
            }

            // Replace rather than merge so no state from the lethal session survives resurrection.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            player.closeContainer();
            // closeContainer makes the inventory menu the active menu, so clearing the carried
            // stack again empties that menu's cursor as well.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            player.getInventory().clearContent();
            player.experienceLevel = 0;
            player.experienceProgress = 0.0f;
            player.totalExperience = 0;
            // Inventory, experience and effects are cleared before the teleport, so the player
            // arrives with nothing from before.
            player.removeAllEffects();

            // Move the player to the requested world position.
            player.setGameMode(GameType.SURVIVAL);
            player.teleportTo(destinationWorld, safeDestination.x, safeDestination.y,
                    safeDestination.z, Set.of(), player.getYRot(), player.getXRot(), true);
            // The queued health is already positive; here it is also capped at the player's
            // maximum health.
            player.setHealth(Math.min(revive.health(), player.getMaxHealth()));
            player.getFoodData().setFoodLevel(revive.foodLevel());
            player.getFoodData().setSaturation(0.0f);
            player.resetFallDistance();
            // Sends the cleared inventory to the client in full.
            player.inventoryMenu.broadcastFullState();

            // The cooldown is stored under the UUID, so it applies to the respawned player object.
            ReviveCooldown.setCooldown(playerId, revive.cooldownSeconds());
            ModNetworking.sendToPlayer(player, ModNetworking.DownedExitPayload.INSTANCE);
            player.sendSystemMessage(Component.translatable("message.better_revive.revived"));
        } catch (Throwable error) {
            BetterRevive.LOGGER.error("Permanent revive {} failed for {}",
                    revive.methodId(), playerId, error);
            // On failure the queued entry remains, so completePendingPermanentRevive can try
            // again.
            return PermanentReviveResult.failure(PermanentReviveResult.Status.FAILED,
                    error.getMessage());
        }
        // Bookkeeping changes only after the player has been restored. This clears the queue entry
        // and any dead mark or details.
        pendingPermanentRevives.remove(playerId);
        permanentlyDead.remove(playerId);
        permanentDeathDetails.remove(playerId);
        markPersistenceDirty();
        BetterRevive.LOGGER.info("Completed itemless permanent revive {} for {} at {} {}",
                revive.methodId(), playerId, revive.destinationDimension().identifier(),
                BlockPos.containing(safeDestination));
        return PermanentReviveResult.success();
    }

    /**
     * Tier 2 gives 6 health and 15 s (300 ticks) of slowness, hunger and weakness. Tier 3 gives 10
     * health with no effects. Every other value, 1 included, gives 2 health with the same effects
     * for 30 s (600 ticks). All tiers give 20 food and the configured cooldown.
     */
    private static ReviveOutcome potionOutcome(int tier) {
        ReviveOutcome outcome;
        if (tier == 2) {
            outcome = new ReviveOutcome(6f, 20, ReviveConfig.cooldownSeconds);
            // The flags make the effects non-ambient, hide the particles and keep the HUD icon.
            outcome.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 300, 0, false, false, true));
            outcome.addEffect(new MobEffectInstance(MobEffects.HUNGER, 300, 0, false, false, true));
            outcome.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 300, 0, false, false, true));
        } else if (tier == 3) {
            outcome = new ReviveOutcome(10f, 20, ReviveConfig.cooldownSeconds);
        } else {
            outcome = new ReviveOutcome(2f, 20, ReviveConfig.cooldownSeconds);
            outcome.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 600, 0, false, false, true));
            outcome.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 0, false, false, true));
            outcome.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0, false, false, true));
        }
        return outcome;
    }

    private static ReviveOutcome manualOutcome(MinecraftServer server) {
        var config = ReviveConfig.manualRevive;
        // Health comes from the config in half hearts, food is fixed at 6, and the config's lock
        // seconds become the revive cooldown.
        ReviveOutcome outcome = new ReviveOutcome(config.reviveHealthHalfHearts(), 6,
            config.reviveLockSeconds());
        Registry<MobEffect> effectRegistry = server.registryAccess().lookupOrThrow(Registries.MOB_EFFECT);
        for (var configuredEffect : config.effects()) {
            try {
                // Effect ids are parsed from config text. A well-formed but unknown id is skipped
                // silently through ifPresent, and a malformed id throws and is logged and skipped.
                ResourceKey<MobEffect> effectKey = ResourceKey.create(Registries.MOB_EFFECT,
                    Identifier.parse(configuredEffect.effectId()));
                // Seconds become ticks at 20 per second, so 10 configured seconds give 200 ticks.
                effectRegistry.get(effectKey).ifPresent(effect -> outcome.addEffect(new MobEffectInstance(
                    effect, configuredEffect.durationSeconds() * 20,
                    configuredEffect.amplifier(), false, false, true)));
            } catch (RuntimeException exception) {
                BetterRevive.LOGGER.warn("Skipping invalid manual-revive effect {}",
                    configuredEffect.effectId());
            }
        }
        return outcome;
    }

    private static void applyOutcome(ServerPlayer player, ReviveOutcome outcome) {
        // Validation runs before anything is applied, so a rejected outcome changes nothing on the
        // player.
        outcome.validate(player.getMaxHealth());
        player.setHealth(outcome.health());
        player.getFoodData().setFoodLevel(outcome.foodLevel());
        for (MobEffectInstance effect : outcome.effects()) player.addEffect(effect);
    }

    public static boolean declineRevive(ServerPlayer player, UUID offerToken) {
        // Only the offer matching this exact token is removed. The downed state is not touched,
        // and the message is sent only when something was removed.
        boolean removed = reviveOffers.remove(player.getUUID(), offerToken);
        if (removed) {
            player.sendSystemMessage(Component.translatable("message.better_revive.revive_declined"));
        }
        return removed;
    }

    /**
     * Converts the player's temporary grave(s) to collection graves and
     * restores them to their bed (or the overworld spawn point).
     *
     * @param player respawn target
     */
    public static void acceptNormalRespawn(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Removing the entry first makes repeated calls return early and makes the pending queue
        // entry stale.
        DownedState state = downed.remove(uuid);
        if (state == null) return;
        ManualReviveManager.cancelForTarget(serverOf(player), uuid,
            ManualReviveManager.EndReason.TARGET_CANCELLED);
        ManualReviveManager.clearDownedState(serverOf(player), uuid);
        reviveOffers.removePlayer(uuid);

        MinecraftServer server = serverOf(player);
        if (server == null) return;
        // In hardcore a respawn ends the session, so go through the death finalizer instead.
        if (serverLevelOf(player).getLevelData().isHardcore()) {
            downed.put(uuid, state);
            finalizeDeath(player);
            return;
        }

        // The overworld's shared spawn is the default; a respawn point is used instead when its
        // level is loaded and its position is set.
        ServerLevel respawnWorld = server.overworld();
        BlockPos respawnPos =
            respawnWorld.getLevelData().getRespawnData().pos();
        float respawnAngle = respawnWorld.getLevelData().getRespawnData().yaw();
        ServerPlayer.RespawnConfig respawnConfig = player.getRespawnConfig();
        if (respawnConfig != null && respawnConfig.respawnData() != null) {
            ServerLevel bedWorld = server.getLevel(respawnConfig.respawnData().dimension());
            if (bedWorld != null && respawnConfig.respawnData().pos() != null) {
                respawnWorld = bedWorld;
                respawnPos = respawnConfig.respawnData().pos();
                respawnAngle = respawnConfig.respawnData().yaw();
            }
        }
        Vec3 respawnDestination = SafeTeleportHelper.findNearFeet(respawnWorld, respawnPos);
        // A stale bed may exist; fall back to the overworld spawn.
        if (respawnDestination == null && respawnWorld != server.overworld()) {
            respawnWorld = server.overworld();
            respawnPos = respawnWorld.getLevelData().getRespawnData().pos();
            respawnAngle = respawnWorld.getLevelData().getRespawnData().yaw();
            respawnDestination = SafeTeleportHelper.findNearFeet(respawnWorld, respawnPos);
        }

        if (respawnDestination == null) {
            // Without a safe destination the downed mode is intentionally preserved.
            downed.put(uuid, state);
            player.setGameMode(GameType.SPECTATOR);
            player.sendSystemMessage(Component.translatable("message.better_revive.no_safe_teleport"));
            restoreAfterLogin(player);
            markPersistenceDirty();
            return;
        }

        // A normal respawn is counted as a death in the player's statistics.
        player.awardStat(Stats.DEATHS);
        // Turn every temporary grave into a collection grave.
        List<GraveBlockEntity> tempGraves = GraveRegistry.findTempGraves(server, uuid);
        // Once the player respawns, their temporary graves can no longer be revived and become
        // collection graves.
        for (GraveBlockEntity tempGrave : tempGraves) tempGrave.convertToCollection();

        player.setGameMode(state.previousGameMode() == GameType.SPECTATOR
            ? GameType.SURVIVAL : state.previousGameMode());

        player.teleportTo(respawnWorld, respawnDestination.x, respawnDestination.y,
            respawnDestination.z, Set.of(), respawnAngle, 0.0f, true);
        // A normal respawn gives full health, 20 food, no effects, and replaces every grave
        // compass with one to the preferred grave, with a chat notice.
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.resetFallDistance();
        player.removeAllEffects();
        CompassHelper.removeAllCompasses(player);
        givePreferredCompass(player, server, uuid, true);

        ModNetworking.sendToPlayer(player, ModNetworking.DownedExitPayload.INSTANCE);
        markPersistenceDirty();
    }

    /** Gives the restored player a compass to the preferred grave unless they already hold one. */
    private static void givePreferredCompass(ServerPlayer player, MinecraftServer server,
            UUID ownerId, boolean notify) {
        UUID graveId = GraveRegistry.findPreferredGraveId(ownerId);
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(graveId);
        // Nothing is given when there is no preferred grave or location, or when the player
        // already holds a compass for it.
        if (graveId == null || location == null || CompassHelper.hasCompass(player, graveId)) return;
        // The compass stores the grave's block coordinates, its dimension id as a string and the
        // grave id.
        ItemStack compass = GraveCompassItem.createCompass(location.pos().getX(), location.pos().getY(),
                location.pos().getZ(), location.dimension().identifier().toString(), graveId);
        CompassHelper.giveOrDropCompass(player, compass);
        if (notify) {
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_compass_received"));
        }
    }

    /**
     * Forces the player's death. Sets {@code finalizingDeath} before the lethal damage
     * so the death hook does not re-enter the downed state.
     *
     * <p>The "death messages" gamerule is disabled for the duration of the kill
     * and restored immediately after.</p>
     *
     * @param player player whose forced death was triggered by timer expiry or respawn
     */
    public static void finalizeDeath(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Removing the entry first makes the method idempotent and makes the pending queue entry
        // stale.
        DownedState state = downed.remove(uuid);
        if (state == null) return;
        ManualReviveManager.cancelForTarget(serverOf(player), uuid,
            ManualReviveManager.EndReason.EXPIRED);
        ManualReviveManager.clearDownedState(serverOf(player), uuid);
        reviveOffers.removePlayer(uuid);

        // Set before the kill so the death hook sees it
        finalizingDeath.add(uuid);
        ServerLevel world = serverLevelOf(player);
        MinecraftServer server = serverOf(player);
        // Suppress the death message during this forced death.
        GameRule<Boolean> deathMsgRule = GameRules.SHOW_DEATH_MESSAGES;
        // The rule is restored only if it was on, so a server with death messages off keeps them
        // off.
        boolean deathMsgWasOn = world.getGameRules().get(deathMsgRule);
        try {
            if (deathMsgWasOn) world.getGameRules().set(deathMsgRule, false, server);
        // The player leaves spectator mode before the lethal damage is applied.
        player.setGameMode(GameType.SURVIVAL);
        // Float.MAX_VALUE damage with the generic kill source kills the player.
        player.hurtServer(world, player.damageSources().genericKill(), Float.MAX_VALUE);
        } finally {
            if (deathMsgWasOn) world.getGameRules().set(deathMsgRule, true, server);
            // Removed in finally, so an exception during the kill does not leave the flag set.
            finalizingDeath.remove(uuid);
        }

        // In hardcore, record the player as permanently dead
        if (server != null && world.getLevelData().isHardcore()) {
            permanentlyDead.add(uuid);
            permanentDeathDetails.put(uuid, new PermanentDeathState(
                    player.getName().getString(), System.currentTimeMillis(),
                    state.deathPos(), state.dimension()));
            pendingPermanentRevives.remove(uuid);
        }
        markPersistenceDirty();
    }

    /**
     * Ends the finalizing-death phase for a player.
     *
     * @param uuid player whose finalizing-death suppression ends here
     * @return {@code true} if the player was in the finalizing-death phase (removes them)
     */
    public static boolean consumeFinalizingFlag(UUID uuid) {
        // finalizeDeath already removes the flag in its finally block, so this returns true only
        // when called while the kill is still running.
        return finalizingDeath.remove(uuid);
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    /**
     * Called once per server tick. Iterates a min-heap ordered by expiry time instead of
     * the full downed map, and periodically flushes persistence.
     */
    public static void tick(MinecraftServer server) {
        // Expired offers are purged once every 20 ticks.
        if (server.getTickCount() % 20 == 0) reviveOffers.purgeExpired(System.currentTimeMillis());
        // Periodic cleanup of finalizingDeath entries for players who disconnected mid-death
        if (server.getTickCount() % 1200 == 0 && !finalizingDeath.isEmpty()) {
            finalizingDeath.removeIf(uuid -> server.getPlayerList().getPlayer(uuid) == null);
        }

        long now = System.currentTimeMillis();
        int processed = 0;
        // Process expired players from the min-heap; stop as soon as we find a non-expired entry.
        // The number of forced deaths per server tick is capped.
        while (processed < MAX_FINAL_DEATHS_PER_TICK
                && !expiryQueue.isEmpty() && expiryQueue.peek().expiresAtMs() <= now) {
            DownedExpiry expiry = expiryQueue.poll();
            DownedState current = downed.get(expiry.playerId());
            // Skip stale entries: player no longer downed or downed again with a new deadline
            if (current == null || current.expiresAtMs() != expiry.expiresAtMs()) continue;
            processed++;
            ServerPlayer player = server.getPlayerList().getPlayer(expiry.playerId());
            // An expired entry for an offline player is used up without finalizing; their downed
            // state stays in the map.
            if (player != null) finalizeDeath(player);
        }
        // The flush runs after the expiry loop, so deaths finalized in this tick are written in
        // the same flush.
        if (server.getTickCount() % PERSISTENCE_FLUSH_INTERVAL_TICKS == 0) flushPersistence(server);
    }

    /** Flushes pending state and clears all in-memory state. */
    public static void clearAll() {
        // The flush runs before the maps are cleared, so the last changes reach disk.
        flushPersistence(activeServer);
        downed.clear();
        finalizingDeath.clear();
        permanentlyDead.clear();
        permanentDeathDetails.clear();
        pendingPermanentRevives.clear();
        reviveOffers.clear();
        expiryQueue.clear();
        // Resetting the flag and the server means a later flush writes nothing until new state is
        // loaded and changed.
        persistenceDirty = false;
        activeServer = null;
    }

}
