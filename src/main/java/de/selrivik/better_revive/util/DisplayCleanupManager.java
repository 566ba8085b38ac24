/*
 * Removes grave display entities (text or item displays custom-named "__brv_display__") that sit
 * neither on nor directly above a grave block. The scan walks every level's entities across
 * several ticks so one tick never examines more than the per-tick cap. start creates or joins a
 * single shared job, tick advances it, and once every level is done finish sends the total removal
 * count to each requester still online. clear drops the job without sending any message.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.block.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

/**
 * Scans all server levels in limited slices per tick to remove
 * grave display entities that are no longer at a grave block.
 */
public final class DisplayCleanupManager {
    /**
     * Counts every entity examined, not only displays; e.g. a single level of 2500 entities
     * finishes on the third tick after 1000, 1000 and 500.
     */
    private static final int MAX_ENTITIES_PER_TICK = 1_000;
    private static CleanupJob activeJob;

    private DisplayCleanupManager() {}

    public static void start(MinecraftServer server, ServerPlayer requester) {
        if (server == null || requester == null) {
            return;
        }
        // A request while a job runs joins it instead of restarting; a job tied to another server
        // instance is replaced. The level list is a snapshot taken here.
        if (activeJob == null || activeJob.server != server) {
            List<ServerLevel> levels = new ArrayList<>();
            server.getAllLevels().forEach(levels::add);
            activeJob = new CleanupJob(server, levels);
        }
        // A set, so repeated requests from one player still produce a single result message.
        activeJob.requesters.add(requester.getUUID());
    }

    public static void tick(MinecraftServer server) {
        CleanupJob job = activeJob;
        if (job == null) {
            return;
        }
        // A job from a different server instance is discarded without finishing or messaging.
        if (job.server != server) {
            activeJob = null;
            return;
        }

        int examined = 0;
        while (examined < MAX_ENTITIES_PER_TICK && job.levelIndex < job.levels.size()) {
            ServerLevel level = job.levels.get(job.levelIndex);
            // The iterator is created lazily and kept in the job, so the next tick resumes where
            // this one stopped.
            if (job.entities == null) {
                job.entities = level.getAllEntities().iterator();
            }
            final Entity entity;
            try {
                if (!job.entities.hasNext()) {
                    job.levelIndex++;
                    job.entities = null;
                    continue;
                }
                entity = job.entities.next();
            } catch (RuntimeException changedDuringScan) {
                // The entity index changed during iteration; skip the rest of this level.
                BetterRevive.LOGGER.debug("Display cleanup skipped a changing entity index in {}",
                        level.dimension().identifier(), changedDuringScan);
                job.levelIndex++;
                job.entities = null;
                continue;
            }
            examined++;
            if (!(entity instanceof Display.TextDisplay || entity instanceof Display.ItemDisplay)) {
                continue;
            }
            var customName = entity.getCustomName();
            if (customName == null || !"__brv_display__".equals(customName.getString())) {
                continue;
            }

            BlockPos position = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
            // A display counts as attached when a grave block is at its own block position or one
            // below it; anything else is discarded and counted.
            boolean attachedToOwnBlock = level.getBlockState(position).is(ModBlocks.GRAVE_BLOCK.get())
                    // Displays may also sit one block above the grave block.
                    || level.getBlockState(position.below()).is(ModBlocks.GRAVE_BLOCK.get());
            if (!attachedToOwnBlock) {
                entity.discard();
                job.removed++;
            }
        }

        // Only when all levels are consumed does the job finish; otherwise it continues on the
        // next tick.
        if (job.levelIndex >= job.levels.size()) {
            finish(job);
        }
    }

    /**
     * The job is cleared before messaging, so a new start afterwards begins a fresh scan.
     * Requesters who went offline receive nothing.
     */
    private static void finish(CleanupJob job) {
        activeJob = null;
        for (UUID requesterId : job.requesters) {
            ServerPlayer requester = job.server.getPlayerList().getPlayer(requesterId);
            if (requester != null) {
                requester.sendSystemMessage(Component.translatable(
                        "command.better_revive.cleanup",
                        job.removed
                ));
            }
        }
    }

    public static void clear() {
        activeJob = null;
    }

    /**
     * Mutable scan state: levelIndex points at the current level, entities is its in-progress
     * iterator or null, and removed totals discards across all levels.
     */
    private static final class CleanupJob {
        private final MinecraftServer server;
        private final List<ServerLevel> levels;
        private final Set<UUID> requesters = new HashSet<>();
        private int levelIndex;
        private Iterator<Entity> entities;
        private int removed;

        private CleanupJob(MinecraftServer server, List<ServerLevel> levels) {
            this.server = server;
            this.levels = levels;
        }
    }
}
