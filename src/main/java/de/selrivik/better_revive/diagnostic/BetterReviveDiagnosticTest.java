/*
 * Runs an in-game diagnostic suite, paced by server ticks, that checks config sanitization, the
 * grave index, collection crates, expiry, runtime helpers and addon registration, then writes a
 * JSON report into the world folder. start checks the caller and settings, runs the preflight
 * checks at once and stores one Run per server in RUNS. After that, tick moves through the
 * remaining phases ten ticks apart. Every check goes through verify or check into record, which
 * removes duplicates and counts passes and failures. finish (or shutdown) removes the run,
 * destroys the temporary graves and writes the report, while observe adds production feature keys
 * to the active run.
 */
package de.selrivik.better_revive.diagnostic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.block.ModBlocks;
import de.selrivik.better_revive.command.ModCommands;
import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.config.ReviveConfigSnapshot;
import de.selrivik.better_revive.entity.RevivePotionEntity;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.network.ConfigSyncManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ManualRevivePattern;
import de.selrivik.better_revive.util.ReviveCooldown;
import de.selrivik.better_revive.util.ReviveEffectHelper;
import de.selrivik.better_revive.util.ReviveOfferTracker;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Diagnostic suite for grave indexing, item collections, API state,
 * manual-revive determinism and runtime helpers.
 *
 * Every generated grave has a temporary test-owner UUID and is cleaned up
 * when the suite completes or is stopped. Existing real graves are only read
 * for integrity checks.
 */
public final class BetterReviveDiagnosticTest {

    /**
     * Tags that production code passes to observe; during a run each distinct tag is kept and
     * written to the report as observedProductionEvents.
     */
    public enum Feature {
        CONFIG_FLAG,
        CONFIG_SANITIZATION,
        MANUAL_CONFIG,
        FINAL_DEATH_RULES,
        GRAVE_INDEX,
        RUNTIME_LIMITS,
        ADDON_API,
        CONFIG_SYNC,
        ADMIN_ACTION,
        GRAVE_CREATED,
        DOWNED_STATE,
        GRAVE_COMPASS,
        GRAVE_SCREEN,
        REVIVE_EFFECT,
        POTION_OFFER,
        POTION_REVIVE,
        MANUAL_REQUEST,
        MANUAL_STARTED,
        MANUAL_HIT,
        MANUAL_MISS,
        MANUAL_REVIVE,
        REVIVE_COOLDOWN,
        REVIVE_SCROLL,
        OWNER_LOOT,
        COLLECTION_CREATED,
        COLLECTION_LOOT,
        COLLECTION_EXPIRED;

        /**
         * Lowercases with Locale.ROOT so the key does not depend on the server's default locale;
         * for example MANUAL_HIT becomes "manual_hit".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Lets check bodies throw checked exceptions; verify catches every Throwable and turns it into
     * a failed result.
     */
    @FunctionalInterface
    private interface CheckedAction {
        void run() throws Exception;
    }

    /**
     * One row of the report's "checks" array; durationMicros is exactly 0 when record was given 0
     * as its start time, and close to 0 for results from check.
     */
    private record CheckResult(String category, String check, boolean passed, String expected, String actual,
            long durationMicros) {
    }

    /**
     * Holds copies of every inventory slot, so later changes to the player's inventory do not
     * alter the snapshot.
     */
    private record InventorySnapshot(List<ItemStack> slots) {
    }

    /**
     * Bundles a placed diagnostic grave with its level, position and id, so cleanup can find it in
     * the world and in the registry.
     */
    private record TestGrave(ServerLevel level, BlockPos pos, UUID graveId, GraveBlockEntity grave) {
    }

    /**
     * Mutable state of one run on one server, reached through RUNS and passed to every phase and
     * helper.
     */
    private static final class Run {
        private final MinecraftServer server;
        private final UUID controllerId;
        private final String controllerName;
        /**
         * A fresh random owner for all test graves, so generated graves are not tied to the
         * controller or any real player.
         */
        private final UUID testOwnerId = UUID.randomUUID();
        private final String startedAt = Instant.now().toString();
        private final List<CheckResult> checks = new ArrayList<>();
        /**
         * Keys of the form "category:name" already recorded; record keeps only the first result
         * for each key.
         */
        private final Set<String> recorded = new HashSet<>();
        /**
         * Insertion-ordered, so the report lists observed features in the order they were first
         * seen.
         */
        private final Set<String> observedEvents = new LinkedHashSet<>();
        /**
         * Live test graves by grave id; entries are removed by cleanupTestGrave, and the final
         * phase requires the map to be empty.
         */
        private final Map<UUID, TestGrave> testGraves = new LinkedHashMap<>();
        /**
         * Read by status to show the current phase; runPhase updates it before running a phase.
         */
        private String phaseKey = "preflight";
        /**
         * 0 during preflight, then 1 to 5 for the tick-driven phases; runPhase shows it plus one
         * as the phase number out of TOTAL_PHASES.
         */
        private int phaseIndex;
        /**
         * Tick count at which the next phase may run, compared against totalTicks.
         */
        private int nextPhaseTick;
        private int totalTicks;
        private int passes;
        private int failures;
        private boolean aborted;

        private Run(MinecraftServer server, UUID controllerId, String controllerName) {
            this.server = server;
            this.controllerId = controllerId;
            this.controllerName = controllerName;
        }
    }

    /**
     * Pretty-printed Gson used only to serialize the report map.
     */
    private static final Gson REPORT_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Ten ticks between phases; the code treats 20 ticks as one second, so this is half a second.
     */
    private static final int PHASE_DELAY_TICKS = 10;
    /**
     * 1200 ticks, which is the 60-second limit checked in tick and shown as "< 60 s" in the
     * timeout result.
     */
    private static final int MAX_TEST_TICKS = 20 * 60;
    /**
     * Preflight plus the five phases run by tick.
     */
    private static final int TOTAL_PHASES = 6;
    /**
     * Weak keys, so a run entry does not keep a discarded server instance reachable; at most one
     * run per server is allowed because start refuses a second one.
     */
    private static final Map<MinecraftServer, Run> RUNS = new WeakHashMap<>();

    private BetterReviveDiagnosticTest() {
    }

    /**
     * Null-safe, so callers may pass a server that is not yet available.
     */
    public static boolean isRunning(MinecraftServer server) {
        return server != null && RUNS.containsKey(server);
    }

    /**
     * Returns 1 on success and 0 on any refusal, as a command result. The guards run in order:
     * admin permission, player source, diagnostic mode enabled, no run already active.
     */
    public static int start(CommandSourceStack source) {
        if (!ModCommands.isTestAdmin(source)) {
            source.sendFailure(Component.translatable("test.better_revive.no_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerPlayer controller = source.getPlayer();
        if (controller == null) {
            source.sendFailure(Component.translatable("test.better_revive.players_only")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        if (!ReviveConfig.isDiagnosticTestModeEnabled()) {
            source.sendFailure(Component.translatable("test.better_revive.disabled")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        MinecraftServer server = source.getServer();
        if (isRunning(server)) {
            source.sendFailure(Component.translatable("test.better_revive.already_running")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        // The run is stored before the first message, so send and later ticks can find it through
        // RUNS.
        Run run = new Run(server, controller.getUUID(), controller.getName().getString());
        RUNS.put(server, run);
        send(run, Component.translatable("test.better_revive.started").withStyle(ChatFormatting.GOLD));
        send(run, Component.translatable("test.better_revive.instructions").withStyle(ChatFormatting.AQUA));
        // Preflight runs at once inside the command. phaseIndex is still 0 here, so it is shown as
        // phase 1 of 6.
        runPhase(run, "preflight", () -> runPreflight(run));
        // The first tick phase runs when totalTicks reaches 10, because tick increments totalTicks
        // before comparing it with nextPhaseTick.
        run.phaseIndex = 1;
        run.nextPhaseTick = PHASE_DELAY_TICKS;
        return 1;
    }

    /**
     * Shows progress without changing the run; it fails with "not_running" when no run exists on
     * the caller's server.
     */
    public static int status(CommandSourceStack source) {
        if (!ModCommands.isTestAdmin(source)) {
            source.sendFailure(Component.translatable("test.better_revive.no_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        Run run = RUNS.get(source.getServer());
        if (run == null) {
            source.sendFailure(Component.translatable("test.better_revive.not_running")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        sendStatus(source, run);
        return 1;
    }

    public static int stop(CommandSourceStack source) {
        if (!ModCommands.isTestAdmin(source)) {
            source.sendFailure(Component.translatable("test.better_revive.no_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        Run run = RUNS.get(source.getServer());
        if (run == null) {
            source.sendFailure(Component.translatable("test.better_revive.not_running")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        // Setting aborted before finish makes finish send the "stopped" message and report
        // successful=false.
        run.aborted = true;
        finish(run, false, "stopped");
        return 1;
    }

    /**
     * Called every server tick; it does nothing unless a run exists for this server.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Run run = RUNS.get(server);
        if (run == null) {
            return;
        }

        // Counted first, so every guard and the phase schedule see the current tick.
        run.totalTicks++;

        // Turning the diagnostic flag off during a run aborts it and cleans up on the next tick.
        if (!ReviveConfig.isDiagnosticTestModeEnabled()) {
            run.aborted = true;
            finish(run, false, "disabled");
            return;
        }
        // If the controller goes offline, the run fails, because many phases need the controller's
        // inventory and level.
        if (controller(run) == null) {
            run.aborted = true;
            record(run, "runtime", "controller_online", false, "online", "offline", 0L);
            finish(run, false, "controller_offline");
            return;
        }
        // A timeout does not set aborted, so finish sends the "complete" message in red; actual
        // shows whole seconds, for example 1200 / 20 = "60 s".
        if (run.totalTicks >= MAX_TEST_TICKS) {
            record(run, "runtime", "timeout", false, "< 60 s", (run.totalTicks / 20) + " s", 0L);
            finish(run, false, "timeout");
            return;
        }
        // With a 10-tick delay, phases 1 to 5 run at ticks 10, 20, 30, 40 and 50.
        if (run.totalTicks < run.nextPhaseTick) {
            return;
        }

        switch (run.phaseIndex) {
            case 1 -> runPhase(run, "grave_restore", () -> runGraveRestore(run));
            case 2 -> runPhase(run, "collection", () -> runCollection(run));
            case 3 -> runPhase(run, "expiration", () -> runExpiration(run));
            case 4 -> runPhase(run, "runtime", () -> runRuntime(run));
            // The last phase finishes the run and returns before the index is advanced; success
            // also requires that no earlier check failed.
            case 5 -> {
                runPhase(run, "final", () -> runFinalIntegrity(run));
                finish(run, run.failures == 0, "complete");
                return;
            }
            // Covers any index outside 1 to 5 by ending the run instead of leaving it idle until
            // the timeout.
            default -> {
                finish(run, run.failures == 0, "complete");
                return;
            }
        }

        run.phaseIndex++;
        run.nextPhaseTick = run.totalTicks + PHASE_DELAY_TICKS;
    }

    /**
     * Removes the run from RUNS before cleanup, so a later finish call for this run sees a
     * different or missing entry and does nothing. No message is sent; only the report records
     * "server_stopping".
     */
    public static void shutdown(MinecraftServer server) {
        Run run = RUNS.remove(server);
        if (run == null) {
            return;
        }
        run.aborted = true;
        cleanup(run);
        writeReport(run, false, "server_stopping");
    }

    /**
     * Resolves the server and id from the player and ignores a null player.
     */
    public static void observe(ServerPlayer actor, Feature feature, String detail) {
        if (actor == null) {
            return;
        }
        observe(actor.level().getServer(), actor.getUUID(), feature, detail);
    }

    /**
     * Only the feature key is kept; actorId and detail are not stored. Calls made while no run is
     * active are ignored.
     */
    public static void observe(MinecraftServer server, UUID actorId, Feature feature, String detail) {
        Run run = RUNS.get(server);
        if (run == null || feature == null) {
            return;
        }
        run.observedEvents.add(feature.key());
    }

    /**
     * Config, registry, API and helper checks that need no world changes; each uses check or
     * verify, so one failure does not stop the rest.
     */
    private static void runPreflight(Run run) {
        check(run, "config", "diagnostic_enabled", ReviveConfig.isDiagnosticTestModeEnabled(), "true",
                Boolean.toString(ReviveConfig.isDiagnosticTestModeEnabled()));

        ReviveConfigSnapshot snapshot = ReviveConfig.snapshot();
        // Passes when the loaded snapshot already equals its sanitized form, meaning sanitization
        // would change nothing; actual is "loaded" whether it passes or fails.
        check(run, "config", "world_snapshot_sanitized", snapshot.equals(snapshot.sanitized()), "sanitized",
                "loaded");
        // A missing manual-revive section fails here and shows "null".
        check(run, "config", "manual_revive_sanitized", snapshot.manualRevive() != null
                        && snapshot.manualRevive().equals(snapshot.manualRevive().sanitized()), "sanitized",
                snapshot.manualRevive() == null ? "null" : "loaded");

        GraveRegistry.DiagnosticResult graves = GraveRegistry.diagnose(run.server);
        // Reads the existing index; diagnose reports counts of missing and mismatched blocks, and
        // both must be zero.
        check(run, "graves", "existing_index_integrity", graves.missingBlocks() == 0
                && graves.mismatchedBlocks() == 0, "missing=0, mismatched=0",
                "missing=" + graves.missingBlocks() + ", mismatched=" + graves.mismatchedBlocks());

        GraveRegistry.RuntimeStats stats = GraveRegistry.runtimeStats();
        // The counters from runtimeStats must all be zero or more; actual lists all four values
        // for the report.
        check(run, "runtime", "bounded_counters", stats.activeGraves() >= 0
                        && stats.collectionCrates() >= 0
                        && stats.forcedChunks() >= 0
                        && stats.scheduledJobs() >= 0,
                "non-negative",
                "graves=" + stats.activeGraves() + ", collections=" + stats.collectionCrates()
                        + ", forced=" + stats.forcedChunks() + ", jobs=" + stats.scheduledJobs());

        List<String> addons = BetterReviveApi.registeredGraveInventoryAddonIds();
        // Passes only when registration is frozen, the count is within
        // MAX_REGISTERED_EXTENSIONS_PER_TYPE and distinct() removes nothing, meaning there are no
        // duplicate addon ids.
        check(run, "api", "addon_registry", BetterReviveApi.isRegistrationFrozen()
                        && addons.size() <= BetterReviveApi.MAX_REGISTERED_EXTENSIONS_PER_TYPE
                        && addons.stream().distinct().count() == addons.size(),
                "frozen, unique and bounded", "registered=" + addons.size());

        // item and graveBlock unwrap Supplier holders, so this works whether the ModItems and
        // ModBlocks fields are suppliers or plain instances.
        verify(run, "registries", "items_and_block", () -> {
            require(graveBlock() != null, "grave block missing");
            require(item(ModItems.REVIVE_POTION_1) != null, "tier-1 potion missing");
            require(item(ModItems.REVIVE_POTION_2) != null, "tier-2 potion missing");
            require(item(ModItems.REVIVE_POTION_3) != null, "tier-3 potion missing");
            require(item(ModItems.REVIVE_SCROLL) != null, "revive scroll missing");
        });

        // Looks the files up on the class loader's classpath; a null URL fails the check with the
        // missing path.
        verify(run, "resources", "critical_assets", () -> {
            requireResource("assets/better_revive/lang/en_us.json");
            requireResource("assets/better_revive/textures/item/revive_scroll.png");
            requireResource("assets/better_revive/textures/item/revive_potion_1.png");
        });

        // Uses a new tracker and random ids, so no offer for a real player is created or used.
        verify(run, "security", "revive_offer_tokens", () -> {
            ReviveOfferTracker tracker = new ReviveOfferTracker();
            UUID playerId = UUID.randomUUID();
            UUID graveId = UUID.randomUUID();
            long now = System.currentTimeMillis();
            // Tier 99 must come back as 3. Then a random token must be rejected, the real token
            // accepted at the same moment, and rejected again 1,000 ms later.
            ReviveOfferTracker.Offer offer = tracker.create(playerId, graveId, 99, now, 1_000L);
            require(offer.tier() == 3, "potion tier was not clamped");
            require(tracker.findValid(playerId, UUID.randomUUID(), now) == null,
                    "wrong token was accepted");
            require(tracker.findValid(playerId, offer.token(), now) != null,
                    "valid token was rejected");
            require(tracker.findValid(playerId, offer.token(), now + 1_000L) == null,
                    "expired token was accepted");
        });

        // If manualRevive() is null, the dereference throws and verify records this check as
        // failed as well.
        verify(run, "manual_revive", "deterministic_minigame", () -> {
            ManualReviveDifficultyConfig difficulty = snapshot.manualRevive().difficulty();
            // Two calls with the same seed and the same parameters must return equal rounds.
            ManualRevivePattern.Round first = ManualRevivePattern.round(
                    11761634L, 3,
                    2, difficulty.speedPercent(), difficulty.speedIncreasePercent(),
                    difficulty.maximumSpeedPercent(), difficulty.targetVariationPercent(),
                    difficulty.alternatingDirection());
            ManualRevivePattern.Round repeated = ManualRevivePattern.round(
                    11761634L, 3,
                    2, difficulty.speedPercent(), difficulty.speedIncreasePercent(),
                    difficulty.maximumSpeedPercent(), difficulty.targetVariationPercent(),
                    difficulty.alternatingDirection());
            require(first.equals(repeated), "same seed produced different rounds");
            // Distance from the target angle to itself must fall inside halfWidth (a hit), and the
            // angle 180 degrees away must fall outside it (a miss).
            require(ManualRevivePattern.distance(first.targetAngle(), first.targetAngle())
                    <= first.halfWidth(), "target angle did not count as hit");
            require(ManualRevivePattern.distance(first.targetAngle() + 180.0, first.targetAngle())
                    > first.halfWidth(), "opposite angle did not count as miss");
            // The check expects a first argument of 100 to give a result equal to
            // maximumSpeedPercent, so the speed stops at the cap.
            int accelerated = ManualRevivePattern.effectiveSpeedPercent(100,
                    difficulty.speedPercent(), difficulty.speedIncreasePercent(),
                    difficulty.maximumSpeedPercent());
            require(accelerated == difficulty.maximumSpeedPercent(),
                    "speed did not stop at configured maximum");
        });
    }

    /**
     * Tests the full path: register the grave, resolve it to its block entity, count its items,
     * restore them into the player, then destroy and unregister it.
     */
    private static void runGraveRestore(Run run) {
        verify(run, "grave", "register_restore_destroy", () -> {
            ServerPlayer player = requireController(run);
            // Slot 0 holds three diamonds in an otherwise empty 41-slot list; the grave is
            // temporary and expires one minute from now.
            NonNullList<ItemStack> contents = NonNullList.withSize(41, ItemStack.EMPTY);
            contents.set(0, new ItemStack(Items.DIAMOND, 3));
            TestGrave test = createTestGrave(run, contents, true,
                    System.currentTimeMillis() + 60_000L);
            // The snapshot is taken before clearing, so the finally block can give back the
            // controller's real items even if a require throws.
            InventorySnapshot inventory = captureInventory(player);
            try {
                clearInventory(player);
                require(GraveRegistry.isRegistered(test.graveId()), "grave was not indexed");
                // Uses reference equality: the index must resolve to this exact block entity
                // instance, not just an equal one.
                require(GraveRegistry.findGrave(run.server, test.graveId()) == test.grave(),
                        "indexed grave did not resolve to its block entity");
                require(test.grave().calculateTotalItemCount() == 3,
                        "grave item count was not three");
                require(test.grave().restoreInventory(player), "grave restore retained data");
                require(countItem(player, Items.DIAMOND) == 3, "restored diamond count was not three");
            } finally {
                restoreInventory(player, inventory);
                cleanupTestGrave(run, test);
            }
            // Runs after cleanupTestGrave, so it checks that destroying the grave also removed it
            // from the index.
            require(!GraveRegistry.isRegistered(test.graveId()), "destroyed grave remained registered");
        });
    }

    /**
     * A non-temporary grave becomes a public collection, which the controller (not the random test
     * owner) must be able to empty completely.
     */
    private static void runCollection(Run run) {
        verify(run, "collection", "public_loot", () -> {
            ServerPlayer player = requireController(run);
            NonNullList<ItemStack> contents = NonNullList.withSize(41, ItemStack.EMPTY);
            contents.set(4, new ItemStack(Items.DIAMOND, 2));
            TestGrave test = createTestGrave(run, contents, false,
                    System.currentTimeMillis() + 60_000L);
            InventorySnapshot inventory = captureInventory(player);
            try {
                // Conversion must also update the registry entry; both the block entity and the
                // registry location must report collection state.
                test.grave().convertToCollection(System.currentTimeMillis() + 60_000L);
                GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(
                        test.graveId());
                require(test.grave().isCollection(), "block entity was not a collection");
                require(location != null && location.collection(),
                        "registry was not updated to collection state");
                clearInventory(player);
                require(test.grave().collectPublicLoot(player),
                        "public loot was not completely collected");
                require(countItem(player, Items.DIAMOND) == 2,
                        "public collector did not receive both diamonds");
                require(test.grave().calculateTotalItemCount() == 0,
                        "collected crate retained core items");
            } finally {
                restoreInventory(player, inventory);
                cleanupTestGrave(run, test);
            }
        });
    }

    /**
     * The expiry time is 1 ms in the past, so expireLoadedCollection must remove both the index
     * entry and the block at once.
     */
    private static void runExpiration(Run run) {
        verify(run, "collection", "expiration_without_world_drops", () -> {
            NonNullList<ItemStack> contents = NonNullList.withSize(41, ItemStack.EMPTY);
            contents.set(2, new ItemStack(Items.COBBLESTONE, 4));
            long expired = System.currentTimeMillis() - 1L;
            TestGrave test = createTestGrave(run, contents, false, expired);
            try {
                test.grave().convertToCollection(expired);
                require(GraveRegistry.expireLoadedCollection(run.server, test.graveId()),
                        "expired loaded collection was not removed");
                require(!GraveRegistry.isRegistered(test.graveId()),
                        "expired collection remained indexed");
                // Only the block state is checked here (it must be air); dropped item entities are
                // not counted.
                require(test.level().getBlockState(test.pos()).isAir(),
                        "expired collection block remained in the world");
                // The grave is already gone, so it is dropped from tracking here; the finally
                // cleanup then finds nothing registered and no matching block.
                run.testGraves.remove(test.graveId());
            } finally {
                cleanupTestGrave(run, test);
            }
        });
    }

    private static void runRuntime(Run run) {
        // Uses a random player id, so no real player's cooldown is changed. A 5-second cooldown
        // must be active with time left, and setting 0 must clear it.
        verify(run, "runtime", "cooldown_lifecycle", () -> {
            UUID testPlayer = UUID.randomUUID();
            ReviveCooldown.setCooldown(testPlayer, 5);
            require(ReviveCooldown.hasCooldown(testPlayer), "new cooldown was not active");
            require(ReviveCooldown.getRemainingSeconds(testPlayer) > 0,
                    "active cooldown had no remaining time");
            ReviveCooldown.setCooldown(testPlayer, 0);
            require(!ReviveCooldown.hasCooldown(testPlayer),
                    "zero duration did not clear cooldown");
        });

        // Passes as long as sending the config to the controller does not throw.
        verify(run, "network", "config_sync", () -> ConfigSyncManager.sendTo(requireController(run)));

        verify(run, "entity", "revive_potion_spawn", () -> {
            ServerPlayer player = requireController(run);
            ServerLevel level = serverLevel(player);
            RevivePotionEntity potion = new RevivePotionEntity(level, player);
            try {
                // addFreshEntity returns false when the world refuses the entity; discard in
                // finally removes it whether or not the checks pass.
                require(level.addFreshEntity(potion), "world rejected revive potion entity");
                require(potion.isAlive(), "spawned revive potion was not alive");
            } finally {
                potion.discard();
            }
        });

        // Only checks that spawning the effect two blocks off on X and Z completes without
        // throwing.
        verify(run, "visual_effect", "spawn_and_scheduled_cleanup", () -> {
            ServerPlayer player = requireController(run);
            ReviveEffectHelper.spawnReviveEffect(serverLevel(player),
                    player.getX() + 2.0, player.getY(), player.getZ() + 2.0);
        });
    }

    /**
     * Cleanup runs first, so any test graves left by earlier phases are removed before the index
     * is checked.
     */
    private static void runFinalIntegrity(Run run) {
        cleanup(run);
        GraveRegistry.DiagnosticResult graves = GraveRegistry.diagnose(run.server);
        check(run, "final", "grave_index_clean", run.testGraves.isEmpty()
                        && graves.missingBlocks() == 0
                        && graves.mismatchedBlocks() == 0,
                "no test graves, missing=0, mismatched=0",
                "testGraves=" + run.testGraves.size()
                        + ", missing=" + graves.missingBlocks()
                        + ", mismatched=" + graves.mismatchedBlocks());
    }

    /**
     * Places a grave block near the controller, fills it, and registers it under the run's test
     * owner. It is tracked in testGraves only after every require has passed.
     */
    private static TestGrave createTestGrave(Run run, NonNullList<ItemStack> contents, boolean temporary,
                                             long expiresAtMs) {
        ServerPlayer player = requireController(run);
        ServerLevel level = serverLevel(player);
        BlockPos pos = findTestPosition(level, player.blockPosition());
        require(pos != null, "no free position for temporary diagnostic grave");
        // The require fails if the block could not be placed or the placed block has no
        // GraveBlockEntity.
        require(level.setBlockAndUpdate(pos, graveBlock().defaultBlockState()),
                "temporary grave block could not be placed");
        require(level.getBlockEntity(pos) instanceof GraveBlockEntity, "temporary grave block entity was not created");

        GraveBlockEntity grave = (GraveBlockEntity) level.getBlockEntity(pos);
        UUID owner = run.testOwnerId;
        grave.setOwnerUuid(owner);
        grave.setOwnerName("BetterReviveDiagnostic");
        grave.setTemporary(temporary);
        grave.setEndTime(expiresAtMs);
        grave.setInventory(contents);

        UUID graveId = grave.getGraveId();
        require(graveId != null, "temporary grave had no id");
        // Registered by hand so the registry entry matches the test grave's position, dimension,
        // owner, temporary flag and expiry.
        GraveRegistry.register(graveId, pos, level.dimension(), owner, temporary, expiresAtMs, false);
        TestGrave result = new TestGrave(level, pos, graveId, grave);
        run.testGraves.put(graveId, result);
        return result;
    }

    /**
     * Searches square rings of radius 4 to 12 around the origin, up to three
     * blocks above it, for an air block without a block entity.
     */
    private static BlockPos findTestPosition(ServerLevel level, BlockPos origin) {
        // For example, radius 4 covers 9×9 − 7×7 = 32 columns, each checked at heights 0 to 3
        // before moving on to radius 5.
        for (int radius = 4; radius <= 12; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Cells inside the ring are skipped because smaller radii have already checked
                    // them.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    for (int y = 0; y <= 3; y++) {
                        BlockPos candidate = origin.offset(x, y, z);
                        if (level.getBlockState(candidate).isAir()
                                && level.getBlockEntity(candidate) == null) {
                            // Returns an immutable copy so the position stored in TestGrave cannot
                            // change later.
                            return candidate.immutable();
                        }
                    }
                }
            }
        }
        // Null when no free spot exists up to radius 12; createTestGrave turns this into a failed
        // check.
        return null;
    }

    /**
     * Destroys through the registry first. It then removes the block only if its block entity
     * still carries this grave id, so a different grave at that position is left alone. Finally it
     * unregisters the id.
     */
    private static void cleanupTestGrave(Run run, TestGrave test) {
        if (test == null) {
            return;
        }
        try {
            if (GraveRegistry.isRegistered(test.graveId())) {
                GraveRegistry.destroyGrave(run.server, test.graveId());
            }
            if (test.level().getBlockEntity(test.pos()) instanceof GraveBlockEntity live
                    && test.graveId().equals(live.getGraveId())) {
                test.level().removeBlock(test.pos(), false);
            }
            GraveRegistry.unregister(test.graveId());
        } catch (RuntimeException error) {
            BetterRevive.LOGGER.error("Could not clean temporary diagnostic grave {}",
                    test.graveId(), error);
        } finally {
            // The entry is dropped even when cleanup threw, so the grave is not retried.
            run.testGraves.remove(test.graveId());
        }
    }

    private static void cleanup(Run run) {
        // Iterates over a copy because cleanupTestGrave removes entries from testGraves during the
        // loop.
        for (TestGrave test : List.copyOf(run.testGraves.values())) {
            cleanupTestGrave(run, test);
        }
    }

    private static InventorySnapshot captureInventory(ServerPlayer player) {
        List<ItemStack> slots = new ArrayList<>(player.getInventory().getContainerSize());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            // Each stack is copied, so changing the live inventory does not affect the snapshot.
            slots.add(player.getInventory().getItem(slot).copy());
        }
        return new InventorySnapshot(slots);
    }

    private static void clearInventory(ServerPlayer player) {
        player.getInventory().clearContent();
        player.getInventory().setChanged();
    }

    /**
     * Clears the inventory first, so items gained during the test (such as restored diamonds) are
     * removed. It copies again so the snapshot is never placed into the inventory itself.
     */
    private static void restoreInventory(ServerPlayer player, InventorySnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        player.getInventory().clearContent();
        // Limited to the smaller size, in case the snapshot and the inventory differ in slot
        // count.
        int limit = Math.min(snapshot.slots().size(), player.getInventory().getContainerSize());
        for (int slot = 0; slot < limit; slot++) {
            player.getInventory().setItem(slot, snapshot.slots().get(slot).copy());
        }
        player.getInventory().setChanged();
    }

    /**
     * Adds up stack sizes across all slots, so two stacks of one diamond and two diamonds count as
     * 3.
     */
    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Looks the controller up by UUID on every call; null means the controller is not online.
     */
    private static ServerPlayer controller(Run run) {
        return run.server.getPlayerList().getPlayer(run.controllerId);
    }

    private static ServerPlayer requireController(Run run) {
        ServerPlayer player = controller(run);
        require(player != null, "controller is offline");
        return player;
    }

    private static ServerLevel serverLevel(ServerPlayer player) {
        require(player.level() instanceof ServerLevel, "controller is not in a server level");
        return player.level();
    }

    /**
     * Returns supplier.get() for Supplier values and the value itself otherwise.
     */
    private static Object unwrap(Object value) {
        return value instanceof Supplier<?> supplier ? supplier.get() : value;
    }

    private static Block graveBlock() {
        return (Block) unwrap(ModBlocks.GRAVE_BLOCK);
    }

    private static Item item(Object holder) {
        return (Item) unwrap(holder);
    }

    private static void requireResource(String path) {
        URL resource = BetterReviveDiagnosticTest.class.getClassLoader().getResource(path);
        require(resource != null, "missing resource " + path);
    }

    /**
     * Sets phaseKey before the message so status shows the new phase. The phase is recorded as
     * "phase:<key>", which fails only when something throws outside the inner check and verify
     * calls.
     */
    private static void runPhase(Run run, String phaseKey, CheckedAction action) {
        run.phaseKey = phaseKey;
        // The phase number is kept between 1 and TOTAL_PHASES, so preflight (index 0) shows 1 and
        // the final phase (index 5) shows 6.
        send(run, Component.translatable("test.better_revive.phase",
                Component.translatable("test.better_revive.phase." + phaseKey),
                Math.min(TOTAL_PHASES, Math.max(1, run.phaseIndex + 1)), TOTAL_PHASES)
                .withStyle(ChatFormatting.AQUA));
        verify(run, "phase", phaseKey, action);
    }

    /**
     * Catches Throwable, so errors such as a NullPointerException also become failures; actual is
     * the exception's simple class name plus its trimmed message.
     */
    private static void verify(Run run, String category, String name, CheckedAction action) {
        long started = System.nanoTime();
        try {
            action.run();
            record(run, category, name, true, "valid", "valid", started);
        } catch (Throwable error) {
            record(run, category, name, false, "valid",
                    error.getClass().getSimpleName() + ": " + safeMessage(error), started);
        }
    }

    private static void check(Run run, String category, String name, boolean passed,
                              String expected, String actual) {
        // Passes the current time as start, so the recorded duration is close to zero.
        record(run, category, name, passed, expected, actual, System.nanoTime());
    }

    private static void record(Run run, String category, String name, boolean passed,
                               String expected, String actual, long startedNanos) {
        // If a key is recorded twice, the first result wins and later ones are silently dropped.
        String key = category + ":" + name;
        if (!run.recorded.add(key)) {
            return;
        }

        // 0 is used as "not timed" and gives a duration of 0; otherwise nanoseconds are divided
        // down to microseconds and never go below 0.
        long durationMicros = startedNanos == 0L ? 0L
                : Math.max(0L, (System.nanoTime() - startedNanos) / 1_000L);
        run.checks.add(new CheckResult(category, name, passed, safe(expected), safe(actual),
                durationMicros));

        if (passed) {
            run.passes++;
            BetterRevive.LOGGER.info("[Better Revive diagnostic] PASS {}/{} ({} us)",
                    category, name, durationMicros);
        } else {
            // Failures are also sent to the controller in red; the log line uses the untrimmed
            // expected and actual values.
            run.failures++;
            BetterRevive.LOGGER.error("[Better Revive diagnostic] FAIL {}/{} expected='{}' actual='{}'",
                    category, name, expected, actual);
            send(run, Component.literal("FAIL [" + category + "/" + name + "]: " + safe(actual))
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static void sendStatus(CommandSourceStack source, Run run) {
        // Integer division, so 39 ticks shows as 1 second.
        int seconds = Math.max(0, run.totalTicks / 20);
        source.sendSuccess(() -> Component.translatable("test.better_revive.status",
                run.passes, run.failures,
                Component.translatable("test.better_revive.phase." + run.phaseKey), seconds)
                .withStyle(ChatFormatting.AQUA), false);
    }

    private static void finish(Run run, boolean successful, String reason) {
        // Runs only while RUNS still maps the server to this run, so calling finish again after
        // stop, completion or shutdown does nothing.
        if (RUNS.get(run.server) != run) {
            return;
        }
        RUNS.remove(run.server);
        cleanup(run);

        // Any abort or any recorded failure makes the result unsuccessful, even when the caller
        // passed true.
        boolean finalSuccess = successful && !run.aborted && run.failures == 0;
        Path report = writeReport(run, finalSuccess, reason);
        // Green on success, yellow when aborted, red otherwise (which includes a timeout).
        send(run, Component.translatable(run.aborted ? "test.better_revive.stopped"
                        : "test.better_revive.complete",
                run.passes, run.failures, Math.max(0, run.totalTicks / 20))
                .withStyle(finalSuccess ? ChatFormatting.GREEN
                        : run.aborted ? ChatFormatting.YELLOW : ChatFormatting.RED));
        if (report != null) {
            send(run, Component.translatable("test.better_revive.report", report.toAbsolutePath().toString())
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Writes a timestamped JSON file under the world root. On any exception it logs and returns
     * null, so finish then skips the report-path message.
     */
    private static Path writeReport(Run run, boolean successful, String reason) {
        try {
            Path directory = run.server.getWorldPath(LevelResource.ROOT)
                    .resolve("better_revive-test-reports");
            Files.createDirectories(directory);
            Path report = directory.resolve("better-revive-auto-test-"
                    + System.currentTimeMillis() + ".json");

            // Insertion order sets the key order in the JSON; durationSeconds is a decimal, for
            // example 50 ticks gives 2.5.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("suite", "Better Revive automatic technical acceptance test");
            data.put("startedAt", run.startedAt);
            data.put("finishedAt", Instant.now().toString());
            data.put("durationSeconds", run.totalTicks / 20.0);
            data.put("controller", run.controllerName);
            data.put("controllerId", run.controllerId.toString());
            data.put("aborted", run.aborted);
            data.put("successful", successful);
            data.put("reason", reason);
            data.put("passed", run.passes);
            data.put("failed", run.failures);
            data.put("diagnosticEnabled", ReviveConfig.isDiagnosticTestModeEnabled());
            data.put("observedProductionEvents", List.copyOf(run.observedEvents));
            data.put("checks", run.checks);

            Files.writeString(report, REPORT_GSON.toJson(data), StandardCharsets.UTF_8);
            BetterRevive.LOGGER.info("[Better Revive diagnostic] Report written to {}", report);
            return report;
        } catch (Exception error) {
            BetterRevive.LOGGER.error("Could not write Better Revive diagnostic report", error);
            return null;
        }
    }

    /**
     * Sends the message to the controller only while they are online, but always logs its plain
     * text, so output is not lost when they are offline.
     */
    private static void send(Run run, Component message) {
        ServerPlayer player = controller(run);
        if (player != null) {
            player.sendSystemMessage(message);
        }
        BetterRevive.LOGGER.info("[Better Revive diagnostic] {}", message.getString());
    }

    /**
     * The IllegalStateException is caught by verify, and detail becomes the failed result's actual
     * value.
     */
    private static void require(boolean condition, String detail) {
        if (!condition) {
            throw new IllegalStateException(detail);
        }
    }

    /**
     * A null or blank message becomes "no details", so a failed result never has an empty
     * explanation.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? "no details" : safe(message);
    }

    /**
     * Null becomes "" and longer text is cut to 512 characters; for example, a 600-character
     * message keeps its first 512.
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        return value.substring(0, Math.min(value.length(), 512));
    }
}
