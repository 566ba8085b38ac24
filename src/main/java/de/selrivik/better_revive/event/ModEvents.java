/*
 * Intercepts player deaths and turns most of them into a downed state with a grave instead of a
 * real death. A death is left alone when keepInventory is on, a totem is held, the player is
 * already downed, a final-death rule matches, or no safe spot exists nearby. Otherwise the
 * player's inventory, XP and addon items go into a grave block entity, which is registered and
 * announced. Deaths from explosions only take a snapshot at once, and a task queued here places
 * the grave one server tick later. While a snapshot is in progress, pendingDeathDrops routes the
 * player's extra drops into the grave. On any failure, the stripped items, XP and addon batch are
 * given back and any placed grave block is reverted.
 */
package de.selrivik.better_revive.event;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.GraveCreateRequest;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.block.ModBlocks;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.internal.InternalApiEvents;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.util.AddonInventoryManager;
import de.selrivik.better_revive.util.DisplayCleanupManager;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public class ModEvents {

    /**
     * A UUID has an entry here only while that player's snapshot is in progress. For the immediate
     * path, that is inside snapshotPlayerAndCreateGrave. For explosions, it lasts from capture
     * until the deferred task finishes. The lists are synchronizedList instances, which is why the
     * restore code iterates them inside a synchronized block.
     */
    private static final Map<UUID, List<ItemStack>> pendingDeathDrops = new ConcurrentHashMap<>();

    /**
     * These are parallel lists: delay i belongs to task i, so entries must always be added and
     * removed in pairs. Each delay is a one-element int array so the tick loop can decrement it in
     * place. Neither list is synchronized.
     */
    private static final List<Runnable> pendingDelayedTasks = new ArrayList<>();
    private static final List<int[]>    pendingTaskDelays = new ArrayList<>();

    // ── State queries ─────────────────────────────────────────────────────────

    public static boolean isPlayerDying(UUID uuid) { return pendingDeathDrops.containsKey(uuid); }

    /**
     * The stack is copied so later changes to the caller's stack do not alter the captured one. If
     * the player has no pending capture, this does nothing.
     */
    public static void captureDeathDrop(UUID uuid, ItemStack stack) {
        List<ItemStack> capture = pendingDeathDrops.get(uuid);
        if (capture != null) capture.add(stack.copy());
    }


    public static GraveBlockEntity findGrave(MinecraftServer server, UUID id) {
        return GraveRegistry.findGrave(server, id);
    }

    public static GraveBlockEntity findGraveByOwner(MinecraftServer server, UUID uuid) {
        return GraveRegistry.findGraveByOwner(server, uuid);
    }

    /**
     * The counter is decremented once per server tick, and the task runs on the first tick it
     * reaches zero or below. A delay of 3 therefore runs on the third tick, while a delay of 1, 0
     * or a negative value runs on the next tick.
     */
    public static void queueDelayedTask(int delayTicks, Runnable action) {
        pendingTaskDelays.add(new int[]{delayTicks});
        pendingDelayedTasks.add(action);
    }

    // ── Event handlers ────────────────────────────────────────────────────────

    /** Safety-net: re-protect grave blocks if an explosion's affected-block list contains them. */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // An empty list has nothing to protect, so the scan is skipped.
        if (event.getAffectedBlocks().isEmpty()) return;
        net.minecraft.world.level.Level world = event.getLevel();
        int count = 0;
        BlockPos lastRemoved = null;
        // Matching positions are removed through the iterator, because that is the only safe way
        // to edit the list while walking it. A removed grave position is no longer in this
        // explosion's affected list. count and lastRemoved only feed the debug message.
        Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            if (world.getBlockState(pos).is(ModBlocks.GRAVE_BLOCK.get())) {
                it.remove();
                count++;
                lastRemoved = pos;
            }
        }
        if (count > 0) {
            BetterRevive.debug("Protected {} grave block(s) from explosion's affected list (e.g. {}).",
                    count, lastRemoved);
        }
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent.Post event) {
        // The managers tick before the delayed tasks. A task queued on this tick therefore sees
        // the state those managers have just updated.
        MinecraftServer server = event.server();
        DownedPlayerManager.tick(server);
        GraveRegistry.tick(server);
        DisplayCleanupManager.tick(server);

        // Tick delayed tasks
        for (int i = pendingTaskDelays.size() - 1; i >= 0; i--) {
            if (--pendingTaskDelays.get(i)[0] <= 0) {
                // An exception from a task is swallowed, and the task is still removed. One
                // failing task therefore cannot repeat or block the others.
                try { pendingDelayedTasks.get(i).run(); } catch (Exception ignored) {}
                pendingDelayedTasks.remove(i);
                pendingTaskDelays.remove(i);
            }
        }

    }

    /**
     * Pending captures and queued tasks are discarded without running, so no deferred grave
     * placement or restore from before the clear will happen afterwards.
     */
    public static void clearTransientState() {
        pendingDeathDrops.clear();
        pendingDelayedTasks.clear();
        pendingTaskDelays.clear();
        DisplayCleanupManager.clear();
    }

    /** Moves the dying player's belongings into a grave and downs them instead of letting them die. */
    @SubscribeEvent(priority = 10)
    public static boolean onLivingDeath(LivingDeathEvent event) {
        // Returning false lets the death proceed, while returning true cancels it and leaves the
        // player downed. Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;

        // When the downed manager reports a finalizing flag for this player, the death goes
        // through untouched. This check comes first so such a death is never turned back into a
        // downed state.
        if (DownedPlayerManager.consumeFinalizingFlag(player.getUUID())) {
            return false;
        }
        ServerLevel world = player.level();

        // Respect vanilla keepInventory
        net.minecraft.world.level.gamerules.GameRules gameRules = world.getGameRules();
        // With keepInventory on, vanilla keeps the items anyway, so no grave is made and no
        // downing happens.
        if (gameRules.get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) return false;

        // A player who is already downed and dies again gets a real death, not a second grave.
        if (DownedPlayerManager.isDowned(player.getUUID())) return false;

        // Totem of Undying will save the player – don't intervene
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand  = player.getOffhandItem();
        // A totem in either hand lets vanilla revive the player, so intervening would waste the
        // totem's effect.
        if (mainHand.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING) ||
            offHand.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) return false;

        net.minecraft.world.damagesource.DamageSource damageSource = event.getSource();
        // The result only picks the immediate or the deferred placement path further down; it
        // plays no part in the rule checks.
        boolean explosionDeath = isExplosionDeath(damageSource);

        // Final-death rules come before the position search, so a final death never strips or
        // moves anything.
        if (isConfiguredFinalDeath(player, damageSource)) {
            BetterReviveDiagnosticTest.observe(player, BetterReviveDiagnosticTest.Feature.FINAL_DEATH_RULES, "configured final death");
            BetterRevive.debug("Player {} matched a configured final-death rule; no grave created.",
                    player.getName().getString());
            return false;
        }

        // A null position means no safe supported spot was found, and the player dies normally
        // with vanilla drops.
        BlockPos gravePos = findGravePosition(player);
        if (gravePos == null) {
            BetterRevive.LOGGER.warn("No safe grave position for {}; using vanilla death instead of overwriting blocks.",
                    player.getName().getString());
            return false;
        }

        MinecraftServer server = world.getServer();
        try {
            // The explosion path returns true once the snapshot is taken and the task is queued.
            // Placement then happens on the next tick, and a failure there is rolled back by the
            // task itself, not by this method.
            boolean graveReady = explosionDeath
                    ? snapshotPlayerAndScheduleExplosionGrave(player, gravePos)
                    : snapshotPlayerAndCreateGrave(player, gravePos);
            if (!graveReady) {
                BetterRevive.LOGGER.error("Grave creation failed for {} — falling back to vanilla death.",
                        player.getName().getString());
                return false; // Grave creation failed → let vanilla death proceed
            }

            // The player is downed only after the grave is ready or queued, so a failed snapshot
            // never leaves them downed without their items secured.
            DownedPlayerManager.enterDowned(player);

            // Broadcast the death message now, since the death itself is cancelled
            if (gameRules.get(net.minecraft.world.level.gamerules.GameRules.SHOW_DEATH_MESSAGES)) {
                try {
                    Component deathMsg =
                            player.getCombatTracker().getDeathMessage();
                    if (server != null) {
                        server.getPlayerList().broadcastSystemMessage(deathMsg, false);
                    }
                } catch (Exception e) {
                    BetterRevive.LOGGER.warn("Could not broadcast downed death message", e);
                }
            }

            return true; // Cancel death
        } catch (Exception e) {
            // An exception thrown after the grave step, for example from enterDowned, returns
            // false so the real death proceeds.
            BetterRevive.LOGGER.error("Error entering downed state – allowing real death", e);
            return false;
        }
    }

    @SubscribeEvent(priority = 10)
    public static boolean onLivingDrops(LivingDropsEvent event) {
        // Vanilla drop spawning is cancelled only while this player has a pending capture. Each
        // dropped item entity's stack is copied into that capture, which ends up in the grave or
        // is handed back on rollback.
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;
        UUID uuid = player.getUUID();
        List<ItemStack> capture = pendingDeathDrops.get(uuid);
        if (capture == null) return false; // not pending → let vanilla handle
        for (net.minecraft.world.entity.item.ItemEntity ie : event.getDrops()) {
            capture.add(ie.getItem().copy());
        }
        return true; // cancel vanilla drop spawning; items go into grave
    }

    @SubscribeEvent
    public static boolean onItemToss(ItemTossEvent event) {
        // A grave compass cannot be thrown: the tossed entity is removed and the stack is put back
        // into the inventory. If the inventory is full, a warning is logged. Returning true
        // cancels the toss.
        ItemStack stack = event.getEntity().getItem();
        if (stack.isEmpty() || !GraveCompassItem.isGraveCompass(stack)) return false;
        event.getEntity().discard();
        net.minecraft.world.entity.player.Player player = event.getPlayer();
        if (!player.getInventory().add(stack)) {
            BetterRevive.LOGGER.warn("Could not return grave compass to inventory of {}", player.getName().getString());
        }
        return true;
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
    }

    // ── Grave placement ───────────────────────────────────────────────────────

    /** Snapshots the dying player and schedules grave placement for the next tick. */
    private static boolean snapshotPlayerAndScheduleExplosionGrave(ServerPlayer player, BlockPos capturedPos) {
        // The capture list is registered before anything is stripped, so drops produced during
        // this death land in it instead of the world.
        UUID playerId = player.getUUID();
        ServerLevel world = player.level();
        List<ItemStack> capturedDrops = Collections.synchronizedList(new ArrayList<>());
        pendingDeathDrops.put(playerId, capturedDrops);

        net.minecraft.core.NonNullList<ItemStack> inventory = net.minecraft.core.NonNullList.withSize(
                player.getInventory().getContainerSize(), ItemStack.EMPTY);
        // These start as null and 0, so the catch block can restore a partial snapshot whichever
        // step failed.
        AddonInventoryManager.CaptureBatch addonBatch = null;
        int savedXp = 0;
        try {
            // Addon items are captured before the vanilla slots. If this throws, addonBatch stays
            // null and the restore skips its rollback.
            addonBatch = AddonInventoryManager.captureAndCommit(player);
            List<de.selrivik.better_revive.util.GraveAddonData> addonInventories = addonBatch.data();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                inventory.set(i, player.getInventory().getItem(i).copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
            // The total XP is saved, then level, progress and total are all zeroed, so the dead
            // player keeps none of it.
            savedXp = player.totalExperience;
            player.experienceLevel = 0;
            player.experienceProgress = 0.0f;
            player.totalExperience = 0;

            // Effectively-final copies are needed for the lambda to capture these values.
            int finalSavedXp = savedXp;
            de.selrivik.better_revive.util.AddonInventoryManager.CaptureBatch finalAddonBatch = addonBatch;
            String ownerName = player.getName().getString();

            // The one-tick delay lets the explosion finish changing terrain before a spot is
            // chosen. The lambda holds the player object itself so it can restore items if
            // placement fails.
            queueDelayedTask(1, () -> {
                boolean created = false;
                try {
                    // The search is rerun around the captured spot because the blast may have
                    // removed the support found earlier. If nothing is found, the old spot is
                    // used, and placeCapturedGrave still checks it with canPlaceGraveAt.
                    BlockPos settledPos = findGravePosition(world, capturedPos);
                    if (settledPos == null) {
                        settledPos = capturedPos;
                        BetterRevive.LOGGER.warn("Could not resolve post-explosion ground for {} at {}; using the captured fallback position.",
                                ownerName, capturedPos);
                    }
                    created = placeCapturedGrave(world, settledPos, playerId, ownerName,
                            inventory, finalSavedXp, addonInventories);
                    // The addon batch is completed only after a successful placement. Otherwise
                    // the finally block rolls it back.
                    if (created) finalAddonBatch.complete();
                } catch (Exception deferredException) {
                    BetterRevive.LOGGER.error("Deferred grave placement failed for {} after an explosion.",
                            ownerName, deferredException);
                } finally {
                    // Restore runs on every path where no grave was made, whether placement was
                    // rejected or an exception was thrown. Removing the pending entry afterwards
                    // closes the drop-capture window in all cases.
                    if (!created) {
                        restoreCapturedSnapshot(player, inventory, finalSavedXp, finalAddonBatch, capturedDrops);
                    }
                    pendingDeathDrops.remove(playerId);
                }
            });
            // True here means the snapshot was taken and the task queued, not that a grave exists
            // yet.
            return true;
        } catch (Exception exception) {
            BetterRevive.LOGGER.error("Could not capture explosion-death inventory for {}.",
                    player.getName().getString(), exception);
            restoreCapturedSnapshot(player, inventory, savedXp, addonBatch, capturedDrops);
            pendingDeathDrops.remove(playerId);
            return false;
        }
    }

    /** Places and registers a previously captured grave snapshot from the deferred task. */
    private static boolean placeCapturedGrave(ServerLevel world, BlockPos gravePos, UUID playerId,
            String ownerName, net.minecraft.core.NonNullList<ItemStack> inventory, int savedXp,
            List<de.selrivik.better_revive.util.GraveAddonData> addonInventories) {
        // An occupied spot returns false before any block change, so the caller restores the
        // snapshot with nothing to revert.
        if (!canPlaceGraveAt(world, gravePos)) return false;
        // The replaced state is remembered so the catch block can put the original block back.
        BlockState replacedState = world.getBlockState(gravePos);
        boolean blockPlaced = false;
        UUID registeredGraveId = null;
        try {
            // The grave is waterlogged exactly when the spot holds water, so placing it does not
            // drain the water there.
            boolean inWater = world.getFluidState(gravePos).is(FluidTags.WATER);
            BlockState graveState = ModBlocks.GRAVE_BLOCK.get().defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, inWater);
            blockPlaced = world.setBlock(gravePos, graveState, Block.UPDATE_ALL);
            // A rejected setBlock, or a block entity of the wrong type, throws so the catch block
            // reverts the placement.
            if (!blockPlaced || !(world.getBlockEntity(gravePos) instanceof GraveBlockEntity grave)) {
                throw new IllegalStateException("Minecraft rejected deferred grave placement at " + gravePos);
            }

            grave.setOwnerUuid(playerId);
            grave.setOwnerName(ownerName);
            // The end time is wall-clock milliseconds: with a duration of 300 seconds, it is now
            // plus 300000.
            grave.setEndTime(System.currentTimeMillis() + ReviveConfig.graveDurationSeconds * 1000L);
            // The XP is scaled by a percentage and truncated. For example, 150 saved XP at 50
            // percent gives 75, and 5 XP at 30 percent gives 1.
            grave.setTotalXp((int) (savedXp * (ReviveConfig.xpPercentage / 100.0)));
            grave.setInventory(inventory);
            grave.setAddonInventories(addonInventories);

            // The list is read without removing it, because the deferred task's finally block
            // removes the entry. It is copied so the grave does not share the synchronized capture
            // list.
            List<ItemStack> extraDrops = pendingDeathDrops.get(playerId);
            if (extraDrops != null && !extraDrops.isEmpty()) {
                grave.setExtraItems(new ArrayList<>(extraDrops));
            }

            MinecraftServer server = world.getServer();
            // This is checked before register, so the new grave does not count itself as an active
            // grave.
            grave.setTemporary(GraveRegistry.hasActiveGraves(playerId));
            GraveCreateRequest apiRequest = GraveCreateRequest.builder(world, gravePos, playerId)
                    .ownerName(ownerName).expiresAtMs(grave.getEndTime()).temporary(grave.isTemporary())
                    .contents(grave.getApiContents()).build();
            // A veto from an API listener throws, so the placed block is reverted in the catch
            // block.
            if (!InternalApiEvents.beforeCreate(apiRequest)) {
                throw new IllegalStateException("Grave creation cancelled by Better Revive API listener");
            }
            // The ID is recorded only once the veto has passed, so the catch block calls
            // unregister only for graves that reached registration.
            registeredGraveId = grave.getGraveId();
            GraveRegistry.register(registeredGraveId, gravePos, world.dimension(), playerId,
                    grave.isTemporary(), grave.getEndTime(), grave.isCollection());
            grave.spawnDisplaysImmediately();
            BetterReviveDiagnosticTest.observe(server, playerId, BetterReviveDiagnosticTest.Feature.GRAVE_CREATED,
                    registeredGraveId.toString());
            GraveRegistry.forceLoadGraveChunk(server, registeredGraveId);
            InternalApiEvents.created(grave);

            // The duration text is split into minutes and seconds. 150 gives 2 and 30, using the
            // minutes_seconds key. 120 gives 2 and 0, using the minutes key. 45 or 0 uses the
            // seconds key.
            int minutes = ReviveConfig.graveDurationSeconds / 60;
            int seconds = ReviveConfig.graveDurationSeconds % 60;
            Component timeText = minutes > 0 && seconds > 0
                    ? Component.translatable("time.better_revive.minutes_seconds", minutes, seconds)
                    : minutes > 0 ? Component.translatable("time.better_revive.minutes", minutes)
                        : Component.translatable("time.better_revive.seconds", seconds);
            // The player is looked up again by UUID because this runs a tick later; if they are
            // offline, no message is sent.
            ServerPlayer livePlayer = server == null ? null : server.getPlayerList().getPlayer(playerId);
            if (livePlayer != null) {
                livePlayer.sendSystemMessage(Component.translatable("message.better_revive.grave_created",
                        gravePos.getX(), gravePos.getY(), gravePos.getZ()));
                livePlayer.sendSystemMessage(Component.translatable("message.better_revive.grave_duration", timeText));
                // The camera is refocused only if the player is still downed when the grave
                // appears.
                if (DownedPlayerManager.isDowned(playerId)) {
                    DownedPlayerManager.focusDownedCameraOnLatestGrave(livePlayer);
                }
            }
            return true;
        } catch (Exception exception) {
            BetterRevive.LOGGER.error("Could not place captured grave at {}.", gravePos, exception);
            // Cleanup reverses the work done so far: it unregisters a recorded ID and restores the
            // original block, but only if a grave block is still there.
            if (registeredGraveId != null) GraveRegistry.unregister(registeredGraveId);
            if (blockPlaced && world.getBlockState(gravePos).is(ModBlocks.GRAVE_BLOCK.get())) {
                world.setBlock(gravePos, replacedState, Block.UPDATE_ALL);
            }
            return false;
        }
    }

    private static void restoreCapturedSnapshot(ServerPlayer player,
            net.minecraft.core.NonNullList<ItemStack> inventory, int savedXp,
            AddonInventoryManager.CaptureBatch addonBatch, List<ItemStack> capturedDrops) {
        // Slots within the container size are set straight back, overwriting whatever is there.
        // Any other slot goes through add, and an item that does not fit is dropped at the player.
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            if (stack.isEmpty()) continue;
            if (i < player.getInventory().getContainerSize()) {
                player.getInventory().setItem(i, stack);
            } else if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
        }
        // giveExperiencePoints works out level and progress again from the restored total.
        if (savedXp > 0) player.giveExperiencePoints(savedXp);
        if (addonBatch != null) addonBatch.rollback();
        // The lock is needed because a synchronizedList must be locked by hand while iterating it.
        synchronized (capturedDrops) {
            for (ItemStack stack : capturedDrops) {
                if (stack == null || stack.isEmpty()) continue;
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false, Prediction.SERVER_ONLY);
                }
            }
        }
    }

    /**
     * Strips the player's inventory, XP and addon items and moves them into a
     * newly placed grave. If anything goes wrong everything is restored so the
     * player is never silently looted.
     *
     * Returns whether the grave was created, so the caller ({@link #onLivingDeath})
     * knows whether to fall back to vanilla death.
     */
    private static boolean snapshotPlayerAndCreateGrave(ServerPlayer player, BlockPos gravePos) {
        UUID playerId = player.getUUID();
        ServerLevel world = player.level();
        // This is checked before anything is stripped, so false here leaves the player completely
        // untouched.
        if (!canPlaceGraveAt(world, gravePos)) return false;
        BlockState replacedState = world.getBlockState(gravePos);
        boolean[] graveBlockPlaced = {false};
        List<ItemStack> capturedDrops = Collections.synchronizedList(new ArrayList<>());

        // Registering the capture before stripping lets onLivingDrops and captureDeathDrop send
        // this death's items into the list.
        pendingDeathDrops.put(playerId, capturedDrops);

        // Copy inventory BEFORE placing the grave so we can restore on failure
        net.minecraft.core.NonNullList<ItemStack> invCopy =
                net.minecraft.core.NonNullList.withSize(player.getInventory().getContainerSize(), ItemStack.EMPTY);
        List<de.selrivik.better_revive.util.GraveAddonData> addonInventories = List.of();
        AddonInventoryManager.CaptureBatch addonBatch = null;
        int savedXp = 0;
        boolean graveCreated = false;

        try {
            // ── Capture & commit addon inventories ────────────────────────
            addonBatch = AddonInventoryManager.captureAndCommit(player);
            addonInventories = addonBatch.data();
            // ── Capture vanilla inventory ──────────────────────────────────
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                invCopy.set(i, player.getInventory().getItem(i).copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
            // Capture and clear XP
            savedXp = player.totalExperience;
            player.experienceLevel = 0;
            player.experienceProgress = 0f;
            player.totalExperience = 0;

            // ── Place grave block ──────────────────────────────────────────
            try {
                boolean inWater = world.getFluidState(gravePos).is(FluidTags.WATER);
                BlockState graveState = ModBlocks.GRAVE_BLOCK.get()
                        .defaultBlockState()
                        .setValue(BlockStateProperties.WATERLOGGED, inWater);
                // A rejected setBlock throws, so graveBlockPlaced stays false and the rollback
                // does not touch the block.
                graveBlockPlaced[0] = world.setBlock(gravePos, graveState, Block.UPDATE_ALL);
                if (!graveBlockPlaced[0]) {
                    throw new IllegalStateException("Minecraft rejected grave block placement at " + gravePos);
                }
                BetterRevive.debug("Grave placed at {} ({}) for {}", gravePos, world.dimension().identifier(), player.getName().getString());

                // If the block entity is not a GraveBlockEntity, nothing is filled and
                // graveCreated stays false. The rollback then returns the items and reverts the
                // block.
                if (world.getBlockEntity(gravePos) instanceof GraveBlockEntity grave) {
                    grave.setOwnerUuid(playerId);
                    grave.setOwnerName(player.getName().getString());
                    grave.setEndTime(System.currentTimeMillis()
                            + (ReviveConfig.graveDurationSeconds * 1000L));

                    int adjustedXp = (int)(savedXp * (ReviveConfig.xpPercentage / 100.0));
                    grave.setTotalXp(adjustedXp);

                    // Fill inventory only after successful placement.
                    grave.setInventory(invCopy);

                    // Addon inventory contents
                    grave.setAddonInventories(addonInventories);

                    // Removing the entry here ends the capture, so later captureDeathDrop calls do
                    // nothing. The grave takes the removed list itself.
                    List<ItemStack> extraDrops = pendingDeathDrops.remove(playerId);
                    if (extraDrops != null && !extraDrops.isEmpty()) {
                        grave.setExtraItems(extraDrops);
                    }

                    MinecraftServer server = world.getServer();

                    // Mark as temporary if the player already had an active grave
                    if (GraveRegistry.hasActiveGraves(playerId)) {
                        grave.setTemporary(true);
                        BetterRevive.debug("Temporary grave created for {}", player.getName().getString());
                    } else {
                        grave.setTemporary(false);
                    }

                    // Let API listeners veto, then register in central registry
                    GraveCreateRequest apiRequest = GraveCreateRequest.builder(world, gravePos, playerId)
                            .ownerName(player.getName().getString()).expiresAtMs(grave.getEndTime())
                            .temporary(grave.isTemporary()).contents(grave.getApiContents()).build();
                    if (!InternalApiEvents.beforeCreate(apiRequest)) {
                        throw new IllegalStateException("Grave creation cancelled by Better Revive API listener");
                    }
                    GraveRegistry.register(grave.getGraveId(), gravePos, world.dimension(),
                            playerId, grave.isTemporary(), grave.getEndTime(), grave.isCollection());
                    grave.spawnDisplaysImmediately();
                    BetterReviveDiagnosticTest.observe(player, BetterReviveDiagnosticTest.Feature.GRAVE_CREATED, grave.getGraveId().toString());
                    GraveRegistry.forceLoadGraveChunk(server, grave.getGraveId());
                    InternalApiEvents.created(grave);

                    // graveCreated is set before complete and the messages. An exception after
                    // this point is only logged, and no rollback happens because the grave already
                    // holds the items.
                    graveCreated = true;
                    // After the grave block is placed and owned, cancel any pending
                    // snapshot rollback for the collected addon entries.
                    addonBatch.complete();

                    // Same duration split as in placeCapturedGrave: for example, 90 seconds gives
                    // 1 and 30.
                    int minutes = ReviveConfig.graveDurationSeconds / 60;
                    int seconds = ReviveConfig.graveDurationSeconds % 60;
                    Component timeMessage;
                    if (minutes > 0 && seconds > 0) {
                        timeMessage = Component.translatable(
                                "time.better_revive.minutes_seconds",
                                minutes,
                                seconds
                        );
                    } else if (minutes > 0) {
                        timeMessage = Component.translatable(
                                "time.better_revive.minutes",
                                minutes
                        );
                    } else {
                        timeMessage = Component.translatable(
                                "time.better_revive.seconds",
                                seconds
                        );
                    }

                    player.sendSystemMessage(
                            Component.translatable(
                                    "message.better_revive.grave_created",
                                    gravePos.getX(), gravePos.getY(), gravePos.getZ()
                            )
                    );

                    player.sendSystemMessage(
                            Component.translatable(
                                    "message.better_revive.grave_duration",
                                    timeMessage
                            )
                    );
                }
            } catch (Exception e) {
                BetterRevive.LOGGER.error("Error creating grave: ", e);
                // graveCreated stays false → inventory rollback happens below
            } finally {
                // Removing an absent key does nothing, so this is harmless after the earlier
                // removal. It closes the capture window even when filling the grave failed.
                pendingDeathDrops.remove(playerId);
            }

        } catch (Exception e) {
            BetterRevive.LOGGER.error("Outer exception during snapshot — falling through to rollback", e);
        } finally {
            // This covers the path where the outer try failed before the inner one ran.
            pendingDeathDrops.remove(playerId);
        }

        // ── Rollback if grave creation failed ─────────────────────────────────
        if (!graveCreated) {
            // Restore the inventory items we stripped
            for (int i = 0; i < invCopy.size(); i++) {
                // Rollback returns every stripped slot, the saved XP, the addon batch and the
                // captured extra drops. Slots outside the container are added instead, and
                // anything that does not fit is dropped at the player.
                ItemStack stack = invCopy.get(i);
                if (!stack.isEmpty()) {
                    if (i < player.getInventory().getContainerSize()) {
                        player.getInventory().setItem(i, stack);
                    } else {
                        if (!player.getInventory().add(stack)) {
                            player.drop(stack, false, Prediction.SERVER_ONLY);
                        }
                    }
                }
            }
            if (savedXp > 0) {
                player.giveExperiencePoints(savedXp);
            }
            if (addonBatch != null) addonBatch.rollback();
            // The block is reverted only if this call placed it and a grave block is still there,
            // so a block changed since then is left alone.
            if (graveBlockPlaced[0]
                    && world.getBlockState(gravePos).is(ModBlocks.GRAVE_BLOCK.get())) {
                world.setBlock(gravePos, replacedState, Block.UPDATE_ALL);
            }
            // Captured extras are returned under the list's lock, because they live in a
            // synchronizedList that must be locked while iterating.
            synchronized (capturedDrops) {
                for (ItemStack extra : capturedDrops) {
                    if (extra != null && !extra.isEmpty()) {
                        if (!player.getInventory().add(extra)) {
                            player.drop(extra, false, Prediction.SERVER_ONLY);
                        }
                    }
                }
            }
        }

        return graveCreated;
    }

    /**
     * Searches for a supported air or water block to place the grave.
     * Starts 2 blocks above the player's foot level and checks a small
     * radius. Returns null if nothing is found.
     */
    private static BlockPos findGravePosition(ServerPlayer player) {
        // The player's coordinates are floored to the block containing their feet.
        return findGravePosition(player.level(), BlockPos.containing(player.getX(), player.getY(), player.getZ()));
    }

    private static BlockPos findGravePosition(net.minecraft.world.level.Level world, BlockPos center) {
        int minY = world.getMinY();
        int maxY = world.getMaxY() - 2;
        // The start height is clamped to the build limits. For example, with minY -64 and maxY
        // 320, the cap is 318. A player at y 70 starts at 72, and one at y 400 starts at 318.
        int startY = Math.max(minY + 1, Math.min(maxY, center.getY() + 2));
        // The search goes ring by ring: radius 0 is the centre column, and radius r covers only
        // the border of a (2r+1) square. Up to 81 columns, in a 9x9 area, are tried, closest rings
        // first.
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;

                    // Each column is scanned downward for at most 33 blocks, never below the world
                    // floor.
                    int minimumSearchY = Math.max(minY, startY - 32);
                    for (int y = startY; y >= minimumSearchY; y--) {
                        BlockPos supportPos = new BlockPos(center.getX() + dx, y, center.getZ() + dz);
                        // Lava ends the column's scan, so a grave is never set over or into lava.
                        if (world.getFluidState(supportPos).is(FluidTags.LAVA)) break;
                        BlockState support = world.getBlockState(supportPos);
                        // Blocks with an empty collision shape cannot support a grave, so the scan
                        // keeps descending past them.
                        if (support.getCollisionShape(world, supportPos).isEmpty()) continue;

                        // The first colliding block is the support. The spot above it must be
                        // placeable, with a non-colliding block above that. Either way the column
                        // stops, so only the topmost support is tried.
                        BlockPos candidate = supportPos.above();
                        if (canPlaceGraveAt(world, candidate)
                                && world.getBlockState(candidate.above()).getCollisionShape(world, candidate.above()).isEmpty()) {
                            return candidate;
                        }
                        break;
                    }

                    // Last-resort: cover flat terrain where no lower supported column was in the search range.
                    int surfaceFeetY = Math.max(minY + 1, Math.min(maxY,
                            world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX() + dx, center.getZ() + dz)));
                    BlockPos surfaceCandidate = new BlockPos(center.getX() + dx, surfaceFeetY, center.getZ() + dz);
                    if (canPlaceGraveAt(world, surfaceCandidate)
                            && world.getBlockState(surfaceCandidate.above()).getCollisionShape(world, surfaceCandidate.above()).isEmpty()) {
                        return surfaceCandidate;
                    }
                }
            }
        }
        // No safe supported position was found; the caller falls back to vanilla death
        // instead of overwriting blocks.
        return null;
    }

    private static boolean canPlaceGraveAt(net.minecraft.world.level.Level world, BlockPos pos) {
        // The Y range is half-open: maxY itself is rejected.
        if (pos.getY() < world.getMinY() || pos.getY() >= world.getMaxY()) return false;
        FluidState fluid = world.getFluidState(pos);
        if (fluid.is(FluidTags.LAVA)) return false;
        BlockState state = world.getBlockState(pos);
        // Any block whose fluid state is water counts as usable, as well as air. A spot that
        // already holds a block entity is refused so none is overwritten.
        boolean airOrWater = state.isAir() || fluid.is(FluidTags.WATER);
        return airOrWater && world.getBlockEntity(pos) == null;
    }

    private static boolean isExplosionDeath(net.minecraft.world.damagesource.DamageSource damageSource) {
        // An exception from the tag check counts as a non-explosion death, which sends it down the
        // immediate placement path.
        try { return damageSource.is(DamageTypeTags.IS_EXPLOSION); }
        catch (Exception ignored) { return false; }
    }

    private static boolean isConfiguredFinalDeath(
            ServerPlayer player,
            net.minecraft.world.damagesource.DamageSource damageSource) {
        // A death counts as final if the dimension ID is listed, or the damage type ID is listed,
        // or the death is below the world floor with that option on.
        String dim = player.level().dimension().identifier().toString();
        if (ReviveConfig.finalDimensions.contains(dim)) return true;
        // A damage type with no registry key maps to an empty ID here.
        String damageTypeId = damageSource.typeHolder().unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
        if (ReviveConfig.finalDamageTypes.contains(damageTypeId)) return true;
        return ReviveConfig.belowWorldDeathsAreFinal && player.getY() < player.level().getMinY();
    }
}
