/*
 * Wires the revive mod into the Forge lifecycle and runs its server-side event handlers. The
 * constructor loads config and registers content, networking and listeners. At each server start
 * it freezes add-on registration, then loads graves and downed players. At shutdown it clears the
 * static managers so the next server in the same process starts empty. Between these, login,
 * logout, respawn and damage handlers keep game modes and grave compasses consistent with
 * GraveRegistry and DownedPlayerManager. A per-tick handler drives the helper managers and, once
 * every 20 ticks, redraws the actionbar with cooldown time and the direction to the grave.
 */
package de.selrivik.better_revive;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.PermanentReviveResult;
import de.selrivik.better_revive.api.RegisterBetterReviveAddonsEvent;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.block.ModBlocks;
import de.selrivik.better_revive.client.BetterReviveClient;
import de.selrivik.better_revive.command.ModCommands;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.entity.ModEntities;
import de.selrivik.better_revive.event.ModEvents;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.item.ModItemGroups;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.network.ConfigSyncManager;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.CompatibilityAddonWarnings;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ManualReviveManager;
import de.selrivik.better_revive.util.ReviveCooldown;
import de.selrivik.better_revive.util.ReviveEffectHelper;
import de.selrivik.better_revive.util.ServerRateLimiter;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BetterRevive.MOD_ID)
public class BetterRevive {

    public static final String MOD_ID = "better_revive";
    /**
     * One shared logger under the mod id, used by every handler here and by debug().
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Log a debug message only when the config flag {@code debugLogging} is enabled. */
    public static void debug(String format, Object... args) {
        // The flag is read on every call, so toggling debugLogging takes effect at once. Messages
        // go out at info level so they show without changing logger levels.
        if (ReviveConfig.debugLogging) {
            LOGGER.info(format, args);
        }
    }

    public BetterRevive(FMLJavaModLoadingContext context) {
        LOGGER.info("Better Revive loading! Developed by ExampleDev.");
        // Config is loaded before any registration so later steps can read its values. It is
        // loaded again per world by bindToWorld when a server starts.
        ReviveConfig.load();

        BusGroup modBusGroup = context.getModBusGroup();
        ModBlocks.BLOCKS.register(modBusGroup);
        ModBlocks.BLOCK_ENTITIES.register(modBusGroup);
        ModItems.ITEMS.register(modBusGroup);
        ModEntities.ENTITIES.register(modBusGroup);
        ModItemGroups.CREATIVE_TABS.register(modBusGroup);
        ModNetworking.init();

        // Client-only setup is guarded by the physical side, so a dedicated server never runs
        // BetterReviveClient.init().
        if (FMLEnvironment.dist == Dist.CLIENT) {
            BetterReviveClient.init();
        }

        // ModEvents is registered with this class's lookup, which lets the bus reach its private
        // static listeners.
        MinecraftForge.EVENT_BUS.register(MethodHandles.lookup(), ModEvents.class);
        RegisterCommandsEvent.BUS.addListener(ModCommands::onRegisterCommands);

        // Register this class's lifecycle / interaction handlers
        MinecraftForge.EVENT_BUS.register(MethodHandles.lookup(), BetterRevive.class);
    }

    @SubscribeEvent
    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // The frozen flag outlives a single server, so a second server started in the same process
        // skips posting. Add-ons therefore register only once, and the freeze stops later changes.
        if (BetterReviveApi.isRegistrationFrozen()) {
            return;
        }
        RegisterBetterReviveAddonsEvent.BUS.post(new RegisterBetterReviveAddonsEvent());
        BetterReviveApi.freezeRegistration();
        // The count logged is the number of inventory bridge ids present after the freeze.
        LOGGER.info("BetterRevive add-on registration frozen with {} inventory bridge(s).",
                BetterReviveApi.registeredGraveInventoryAddonIds().size());
    }

    @SubscribeEvent
    private static void onServerStarted(ServerStartedEvent event) {
        // The config is bound to the world before the persistence loads so both registries see the
        // world's settings. The config is then synced to every connected client, and the
        // compatibility warnings are refreshed last.
        ReviveConfig.bindToWorld(event.getServer());
        GraveRegistry.loadFromPersistence(event.getServer());
        DownedPlayerManager.loadFromPersistence(event.getServer());
        ConfigSyncManager.sendToAll(event.getServer());
        CompatibilityAddonWarnings.refreshAndLog();
    }

    @SubscribeEvent
    private static void onServerStopping(ServerStoppingEvent event) {
        // Every static manager is reset here because its state would otherwise leak into the next
        // world opened in the same process. The world binding is released last, after the other
        // managers have shut down.
        BetterReviveDiagnosticTest.shutdown(event.getServer());
        GraveRegistry.shutdown(event.getServer());
        DownedPlayerManager.clearAll();
        ReviveCooldown.clear();
        ReviveEffectHelper.clear();
        ModEvents.clearTransientState();
        ConfigSyncManager.clear();
        ServerRateLimiter.clear();
        ManualReviveManager.clear();
        ReviveConfig.unbindWorld();
    }

    /**
     * Right-clicking the hitbox Display entity yields PASS as the interaction result.
     */
    @SubscribeEvent
    private static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        // All three checks must pass. The custom name is null-checked before getString() so
        // unnamed Display entities are skipped without error.
        if (event.getTarget() instanceof Display
                && event.getTarget().getCustomName() != null
                && "__brv_display__".equals(event.getTarget().getCustomName().getString())) {
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    @SubscribeEvent
    private static void onLivingIncomingDamage(LivingDamageEvent event) {
        // Zero or negative amounts do not count as real hits, so they never reach
        // ManualReviveManager.
        if (event.getAmount() <= 0.0F) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            ManualReviveManager.onPlayerDamaged(player);
        }
    }

    // ── Block Break Access Restriction ──────────────────────────────────────────────────

    @SubscribeEvent
    private static boolean onBlockBreak(BlockEvent.BreakEvent event) {
        // The state is matched against the registered grave block. For a grave the method returns
        // true, which the cancellable listener form uses to stop the break, and an overlay message
        // goes only to a server-side player.
        if (event.getState().is(ModBlocks.GRAVE_BLOCK.get())) {
            if (event.getPlayer() instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("message.better_revive.not_your_grave"));
            }
            return true;
        }

        // Any other block returns false and breaks normally.
        return false;
    }

    // ── Post-Respawn — Re-register Compass ───────────────────────────────────────────────────

    @SubscribeEvent
    private static void onPostRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only server players carry a grave compass. The server null check keeps the handler off a
        // level with no server.
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }
        if (newPlayer.level().getServer() == null) {
            return;
        }

        UUID uuid = newPlayer.getUUID();

        // Both the id and its location must be non-null before a compass is built, so a player
        // with no grave gets nothing.
        UUID graveId = GraveRegistry.findPreferredGraveId(uuid);
        GraveRegistry.GraveLocation loc = GraveRegistry.getGraveLocation(graveId);

        if (graveId != null && loc != null && !CompassHelper.hasCompass(newPlayer, graveId)) {
            // Old compasses are removed first so that the player does not keep one that points to
            // a grave that no longer exists.
            CompassHelper.removeStaleCompasses(newPlayer);
            ItemStack compass = GraveCompassItem.createCompass(
                    loc.pos().getX(), loc.pos().getY(), loc.pos().getZ(),
                    loc.dimension().identifier().toString(), graveId);
            CompassHelper.giveOrDropCompass(newPlayer, compass);
        }
    }

    // ── Player Disconnect handling ───────────────────────────────────────────────────

    @SubscribeEvent
    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Manual-revive and rate-limit state are dropped for every player who logs out, downed or
        // not.
        ManualReviveManager.onDisconnect(player);
        ServerRateLimiter.removePlayer(player.getUUID());

        boolean downed = DownedPlayerManager.isDowned(player.getUUID());
        GameType currentMode = player.gameMode.getGameModeForPlayer();

        debug("[onPlayerLoggedOut] player={} downed={} currentMode={}",
                player.getName().getString(), downed, currentMode);

        // Only a downed player who is in SPECTATOR has a game mode to restore. Everyone else keeps
        // whatever mode they had.
        if (!downed) {
            return;
        }
        if (currentMode != GameType.SPECTATOR) {
            return;
        }

        // Player is in SPECTATOR and in the downed set — restore their previous mode,
        // falling back to SURVIVAL.
        DownedPlayerManager.DownedState state = DownedPlayerManager.getState(player.getUUID());
        // A missing state or a recorded SPECTATOR both fall back to SURVIVAL. For example, a
        // previous mode of CREATIVE restores CREATIVE, and a previous mode of SPECTATOR restores
        // SURVIVAL.
        GameType fallback = (state != null && state.previousGameMode() != GameType.SPECTATOR)
                ? state.previousGameMode() : GameType.SURVIVAL;
        debug("[onPlayerLoggedOut] player={} setting gameMode={} (prevState={})",
                player.getName().getString(), fallback,
                state != null ? state.previousGameMode() : "null");
        // The mode is set during logout, so the non-spectator mode is the one in effect when the
        // player leaves.
        player.setGameMode(fallback);
        debug("[onPlayerLoggedOut] player={} after setGameMode, currentMode={}",
                player.getName().getString(), player.gameMode.getGameModeForPlayer());
    }

    // ── Player Login handling ────────────────────────────────────────────────────────

    @SubscribeEvent
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The handler returns early when there is no server, because the deferred work below is
        // queued on it.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        // The body runs as a task queued on the server, not inline in the login event. The player
        // object captured here is used for all of it, and the config is sent first.
        server.execute(() -> {
            UUID uuid = player.getUUID();
            ConfigSyncManager.sendTo(player);
            CompatibilityAddonWarnings.warnPlayer(player, server.isDedicatedServer());

            // A pending permanent revive is handled on its own, and the early return skips the
            // compass sync and the downed checks. The player stays in SPECTATOR only when the
            // revive fails.
            if (DownedPlayerManager.hasPendingPermanentRevive(uuid)) {
                PermanentReviveResult result = DownedPlayerManager.completePendingPermanentRevive(player);
                if (!result.successful()) {
                    // The pending revive could not be completed: keep the player in SPECTATOR.
                    player.setGameMode(GameType.SPECTATOR);
                    // A failure with no safe destination is reported to the player. Every other
                    // failure status is only logged with the result's message.
                    if (result.status() == PermanentReviveResult.Status.NO_SAFE_DESTINATION) {
                        player.sendSystemMessage(Component.translatable("message.better_revive.no_safe_teleport"));
                    } else {
                        LOGGER.error("Pending permanent revive failed for {}: {}", uuid, result.message());
                    }
                }
                return;
            }

            // Read before the loop below deletes the stale compasses the check further down needs.
            boolean staleCompass = hasStaleGraveCompass(player);
            // Check and synchronize grave compasses in the inventory with the registry
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (GraveCompassItem.isGraveCompass(stack)) {
                    // A compass without custom data has no MarkerId to check, so it stays
                    // untouched.
                    CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
                    if (customData == null) {
                        continue;
                    }
                    // copyTag gives a separate tag, which the lambda and the recovery call can
                    // read from freely.
                    CompoundTag nbt = customData.copyTag();
                    // The index is copied into a local because the lambda below needs an
                    // effectively final variable.
                    int slotIndex = i;
                    nbt.getString("MarkerId").ifPresent(s -> {
                        try {
                            UUID graveId = UUID.fromString(s);
                            // A compass for a registered grave is left alone. For an unknown id,
                            // recovery is tried from the compass data first, and only if that
                            // fails is the slot cleared and the player told.
                            if (!GraveRegistry.isRegistered(graveId)) {
                                if (!recoverGraveFromCompass(player, nbt, graveId)) {
                                    player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
                                    player.sendSystemMessage(Component.translatable("message.better_revive.grave_compass_expired"));
                                }
                            }
                        } catch (IllegalArgumentException ignored) {
                            // A MarkerId that is not a valid UUID clears the slot without a
                            // message.
                            player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
                        }
                    });
                }
            }

            // Both flags are read after the compass pass, and the later branches depend on them.
            boolean permaDead = DownedPlayerManager.isPermanentlyDead(uuid);
            boolean downed = DownedPlayerManager.isDowned(uuid);

            debug("[onPlayerLoggedIn] player={} permaDead={} downed={} currentMode={}",
                    player.getName().getString(), permaDead, downed,
                    player.gameMode.getGameModeForPlayer());

            // A permanently dead player is forced into SPECTATOR, and the return skips the compass
            // hand-out and the downed checks.
            if (permaDead) {
                player.setGameMode(GameType.SPECTATOR);
                return;
            }

            // Safety net: if the player is not downed but stuck in SPECTATOR while carrying
            // a stale grave compass, reset to SURVIVAL.
            if (!downed
                    && player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR
                    && staleCompass) {
                LOGGER.warn("[onPlayerLoggedIn] player={} stuck in SPECTATOR with stale grave compass — resetting to SURVIVAL",
                        player.getName().getString());
                // The reset applies only when all three conditions hold. staleCompass was captured
                // before any compass was removed.
                player.setGameMode(GameType.SURVIVAL);
            }

            if (!downed && !permaDead) {
                // A player who is neither downed nor permanently dead gets a compass for their
                // first grave if they do not already carry one for it. The location must resolve
                // too, or no compass is made.
                UUID activeGraveId = GraveRegistry.findFirstGraveId(uuid);
                if (activeGraveId != null && !CompassHelper.hasCompass(player, activeGraveId)) {
                    GraveRegistry.GraveLocation loc = GraveRegistry.getGraveLocation(activeGraveId);
                    if (loc != null) {
                        ItemStack compass = GraveCompassItem.createCompass(
                                loc.pos().getX(), loc.pos().getY(), loc.pos().getZ(),
                                loc.dimension().identifier().toString(), activeGraveId);
                        CompassHelper.giveOrDropCompass(player, compass);
                        player.sendSystemMessage(Component.translatable("message.better_revive.grave_compass_received"));
                        debug("[onPlayerLoggedIn] player={} received recovery compass for grave {}",
                                player.getName().getString(), activeGraveId);
                    }
                }
            }

            if (downed) {
                // Player was in downed state before disconnecting.
                // If their grave is still alive → restore the downed state.
                // If the grave is gone or the timer ran out → finalize death.
                DownedPlayerManager.DownedState downedState = DownedPlayerManager.getState(uuid);
                // With no active grave left, the grave is first recovered near the recorded death
                // position, so that the lookups below can find it.
                if (!GraveRegistry.hasActiveGraves(uuid) && downedState != null) {
                    GraveRegistry.recoverNearLegacyDeath(server, uuid, downedState.dimension(),
                            BlockPos.containing(downedState.deathPos()));
                }
                // A temp grave is preferred. Any active grave is used only when no temp grave is
                // found.
                GraveBlockEntity grave = GraveRegistry.findLatestTempGrave(server, uuid);
                // Fallback: if no temp grave, accept any active grave (ignoring the temp/perm flag)
                if (grave == null) {
                    grave = GraveRegistry.findActiveGrave(server, uuid);
                }
                // Expiry compares wall-clock milliseconds with the stored deadline, so the timer
                // keeps counting while the player is offline. A null state never counts as
                // expired.
                boolean expired = downedState != null
                        && System.currentTimeMillis() >= downedState.expiresAtMs();

                debug("[onPlayerLoggedIn] player={} grave={} expired={}",
                        player.getName().getString(), grave != null, expired);

                // Downed state is restored only when there is a grave and the time has not run
                // out. Either missing condition finalizes the death.
                if (grave != null && !expired) {
                    debug("[onPlayerLoggedIn] calling restoreAfterLogin for {}",
                            player.getName().getString());
                    DownedPlayerManager.restoreAfterLogin(player);
                    // Re-send the downed state after a short delay
                    ModEvents.queueDelayedTask(20, () -> {
                        if (DownedPlayerManager.isDowned(uuid)) {
                            ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(uuid);
                            if (onlinePlayer != null) {
                                debug("[onPlayerLoggedIn] delayed re-send DownedEnterPayload for {}",
                                        onlinePlayer.getName().getString());
                                DownedPlayerManager.restoreAfterLogin(onlinePlayer);
                            }
                        }
                    });
                } else {
                    debug("[onPlayerLoggedIn] calling finalizeDeath for {}",
                            player.getName().getString());
                    DownedPlayerManager.finalizeDeath(player);
                }
            }
        });
    }

    private static boolean recoverGraveFromCompass(ServerPlayer player, CompoundTag nbt, UUID graveId) {
        try {
            // A missing or blank GraveDim makes recovery impossible, so false tells the caller to
            // clear the slot.
            String dimensionId = nbt.getStringOr("GraveDim", "");
            if (dimensionId.isBlank()) {
                return false;
            }

            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimensionId));
            // Missing coordinate tags default to 0 each, so a compass that has a dimension but no
            // position recovers against position 0, 0, 0.
            BlockPos pos = new BlockPos(nbt.getIntOr("GraveX", 0), nbt.getIntOr("GraveY", 0), nbt.getIntOr("GraveZ", 0));
            return GraveRegistry.recoverFromCompass(player.level().getServer(), graveId, pos, dimension, player.getUUID());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns {@code true} if the player carries a grave compass whose grave
     * is not registered (stale). Used as a heuristic for SURVIVAL restoration.
     */
    private static boolean hasStaleGraveCompass(ServerPlayer player) {
        // Every inventory slot is scanned, and the first unregistered id makes the method return
        // true.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (GraveCompassItem.isGraveCompass(stack)) {
                CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
                if (customData != null) {
                    CompoundTag nbt = customData.copyTag();
                    Optional<String> markerStr = nbt.getString("MarkerId");
                    if (!markerStr.isEmpty()) {
                        try {
                            UUID markerId = UUID.fromString(markerStr.get());
                            if (!GraveRegistry.isRegistered(markerId)) {
                                return true; // Found a stale compass
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        }
        return false;
    }

    // ── Server Tick — Compass Actionbar ────────────────────────────────────────

    private static String formatDimName(String dimId) {
        // "minecraft:the_nether" → "The Nether"
        String name = dimId.contains(":") ? dimId.substring(dimId.indexOf(':') + 1) : dimId;
        // Empty pieces from leading, trailing or doubled underscores are skipped, so the output
        // never holds extra spaces. An id with no colon is formatted whole, and an empty id gives
        // an empty string.
        String[] words = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (!sb.isEmpty()) {
                    sb.append(" ");
                }
                // Only the first letter of each word is upper-cased and the rest stays as written,
                // so "overworld" becomes "Overworld".
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    @SubscribeEvent
    private static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = event.server();

        // These four helpers tick every server tick, before the once-per-second work below.
        BetterReviveDiagnosticTest.tick(server);
        ReviveEffectHelper.tick();
        ConfigSyncManager.tick(server);
        ManualReviveManager.tick(server);

        // Once every 20 ticks, each online grave owner who is not downed gets back a compass for
        // their preferred grave if they lack one, and the compass slot is then enforced.
        if (server.getTickCount() % 20 == 0) {
            // The loop walks a snapshot of the owner ids, so the registry is not iterated directly
            // while compasses are handed out.
            for (UUID playerId : GraveRegistry.ownerIdsSnapshot()) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player == null || DownedPlayerManager.isDowned(playerId)) {
                    continue;
                }
                UUID preferredId = GraveRegistry.findPreferredGraveId(playerId);
                GraveRegistry.GraveLocation preferred = GraveRegistry.getGraveLocation(preferredId);
                if (preferredId != null && preferred != null && !CompassHelper.hasCompass(player, preferredId)) {
                    ItemStack replacement = GraveCompassItem.createCompass(
                            preferred.pos().getX(), preferred.pos().getY(), preferred.pos().getZ(),
                            preferred.dimension().identifier().toString(), preferredId);
                    CompassHelper.giveOrDropCompass(player, replacement);
                }
                CompassHelper.enforceCompassSlot(player);
            }
        }

        // ── State sync ────────────────────────────────────────────────────────────────────
        // Cooldown timers and the actionbar are only refreshed once per second.
        if (server.getTickCount() % 20 != 0) {
            return;
        }

        // ── Cooldown timers ─────────────────────────────────────────────────────────────────
        List<UUID> expiredCooldowns = ReviveCooldown.removeExpired();
        if (!expiredCooldowns.isEmpty()) {
            DownedPlayerManager.markPersistenceDirty();
        }
        for (UUID playerId : expiredCooldowns) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                player.sendOverlayMessage(Component.translatable("message.better_revive.cooldown_lifted"));
            }
        }

        // ── Compass actionbar + cooldown overlay ─────────────────────────────────────────────
        Set<UUID> trackedPlayers = new HashSet<>(GraveRegistry.ownerIdsSnapshot());
        // A set merges grave owners and cooldown holders, so a player who is in both lists gets
        // one actionbar, not two.
        trackedPlayers.addAll(ReviveCooldown.playerIdsSnapshot());

        for (UUID trackedPlayerId : trackedPlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(trackedPlayerId);
            // Downed, dead and offline players are skipped, so the actionbar never overwrites
            // other overlays they may see.
            if (player == null || DownedPlayerManager.isDowned(player.getUUID())
                    || !player.isAlive() || player.getHealth() <= 0.0F) {
                continue;
            }

            MutableComponent actionbar = Component.empty();
            boolean hasActionbar = false;

            // Cooldown display
            boolean hasCooldown = ReviveCooldown.hasCooldown(player.getUUID());
            if (hasCooldown) {
                // The remaining seconds are passed as an argument to the translation, so the
                // language file controls how they are worded.
                int remaining = ReviveCooldown.getRemainingSeconds(player.getUUID());
                actionbar.append(Component.translatable("actionbar.better_revive.cooldown", remaining));
                hasActionbar = true;
            }

            // Grave compass direction display
            ItemStack mainHand = player.getMainHandItem();
            ItemStack offHand = player.getOffhandItem();
            ItemStack compass = null;

            // The main hand is checked before the off hand, so a compass in the main hand wins
            // when both hands hold one.
            if (GraveCompassItem.isGraveCompass(mainHand)) {
                compass = mainHand;
            } else if (GraveCompassItem.isGraveCompass(offHand)) {
                compass = offHand;
            }

            if (compass != null) {
                CustomData customData = compass.get(DataComponents.CUSTOM_DATA);
                if (customData != null) {
                    CompoundTag nbt = customData.copyTag();
                    // Only a compass with a MarkerId gets a direction. Missing coordinates default
                    // to 0.
                    if (nbt.getString("MarkerId").isPresent()) {
                        int graveX = nbt.getIntOr("GraveX", 0);
                        int graveY = nbt.getIntOr("GraveY", 0);
                        int graveZ = nbt.getIntOr("GraveZ", 0);

                        double dx = graveX - player.getX();
                        double dz = graveZ - player.getZ();
                        // The distance is horizontal only and is truncated to an int. For example,
                        // dx 3 and dz 4 give 5, and the Y value is shown separately.
                        int distance = (int) Math.sqrt(dx * dx + dz * dz);

                        // atan2(-dx, dz) gives the bearing to the grave on the same scale as
                        // player yaw, where 0 faces +Z and 90 faces -X. For example, a grave 10
                        // blocks toward -X (dx -10, dz 0) gives atan2(10, 0), which is 90.
                        double angle = Math.toDegrees(Math.atan2(-dx, dz));
                        // The float remainder keeps the sign of the yaw, so a negative yaw is
                        // shifted up. For example, -90 becomes 270.
                        double playerYaw = player.getYRot() % 360.0F;
                        if (playerYaw < 0) {
                            playerYaw += 360.0;
                        }
                        // The difference is taken modulo 360 and shifted by 360 before a second
                        // modulo, so every difference wraps into the 0–360 range. For example,
                        // angle 0 and yaw 270 give 90 (right arrow), and angle -170 and yaw 300
                        // give 250 (left arrow).
                        double relative = ((angle - playerYaw) % 360.0 + 360.0) % 360.0;

                        // Directional arrow relative to where the player is facing
                        String arrow;
                        // The circle is cut into eight 45-degree sectors, each centred on its
                        // arrow. Straight ahead covers 337.5 up to 22.5, wrapping past 0.
                        if (relative >= 337.5 || relative < 22.5) {
                            arrow = "⬆";
                        } else if (relative < 67.5) {
                            arrow = "⬈";
                        } else if (relative < 112.5) {
                            arrow = "➡";
                        } else if (relative < 157.5) {
                            arrow = "⬊";
                        } else if (relative < 202.5) {
                            arrow = "⬇";
                        } else if (relative < 247.5) {
                            arrow = "⬋";
                        } else if (relative < 292.5) {
                            arrow = "⬅";
                        } else {
                            arrow = "⬉";
                        }

                        // A missing GraveDim gives an empty string. In that case the parse and
                        // string comparisons below fail, and the other-dimension text is shown.
                        String dimName = nbt.getStringOr("GraveDim", "");
                        String currentDim = player.level().dimension().identifier().toString();

                        boolean sameDimension;
                        try {
                            // Both ids are parsed so that forms that differ only in how they are
                            // written still match as the same identifier. If either fails to
                            // parse, the raw strings are compared instead.
                            sameDimension = Identifier.parse(dimName)
                                    .equals(Identifier.parse(currentDim));
                        } catch (Exception ignored) {
                            sameDimension = currentDim.equals(dimName);
                        }

                        if (hasActionbar) {
                            // A gray separator is added only when the cooldown text already
                            // started the line. §7 is the legacy gray formatting code.
                            actionbar.append(Component.literal("  §7|  "));
                        }

                        if (sameDimension) {
                            actionbar.append(Component.translatable(
                                    "actionbar.better_revive.grave_same_dim", arrow, distance, graveY));
                        } else {
                            actionbar.append(Component.translatable(
                                    "actionbar.better_revive.grave_other_dim", formatDimName(dimName)));
                        }
                        hasActionbar = true;
                    }
                }
            }

            if (hasActionbar) {
                // Nothing is sent when there is neither a cooldown nor a held grave compass. This
                // leaves any other overlay message in place.
                player.sendOverlayMessage(actionbar);
            }
        }
    }
}
