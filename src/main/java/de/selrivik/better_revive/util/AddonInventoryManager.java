/*
 * Moves add-on inventories into grave data and back again. captureAndCommit asks every registered
 * GraveInventoryAddon for a transaction, checks each snapshot against per-add-on and per-grave
 * size limits, and commits them all. It returns a CaptureBatch that the caller later completes or
 * rolls back. restoreFromGrave migrates stored data and hands it to the matching add-on. Data it
 * cannot restore becomes fallback items, or entries marked fallback-only by a boolean tag. The
 * remaining helpers copy, count, drop or list stored entries.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.AddonInventoryRestoreTransaction;
import de.selrivik.better_revive.api.AddonInventorySnapshot;
import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;
import de.selrivik.better_revive.internal.InternalBetterReviveApi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

@InternalBetterReviveApi
public final class AddonInventoryManager {
    /**
     * Marks an entry whose add-on payload has been discarded so that only fallback items remain.
     * restoreFromGrave skips the add-on for such entries and goes straight to item fallbacks.
     */
    private static final String FALLBACK_ONLY_KEY = "better_revive_fallback_only";

    private AddonInventoryManager() {
    }

    /**
     * Captures and commits every add-on container as one logical operation. If any capture or commit
     * fails, the already captured add-ons are rolled back in reverse order; a committed add-on that
     * cannot roll back has its fallback items given to the player.
     */
    public static CaptureBatch captureAndCommit(ServerPlayer player) throws AddonInventoryException {
        List<CapturedInventory> captured = new ArrayList<>();
        int totalFallbackStacks = 0;
        int totalPayloadBytes = 0;
        try {
            for (GraveInventoryAddon addon : BetterReviveApi.graveInventoryAddons()) {
                AddonInventoryTransaction transaction = addon.beginCapture(player);
                if (transaction == null) {
                    throw new IllegalStateException("Add-on " + addon.id() + " returned a null transaction");
                }
                // The entry is recorded before the snapshot is read, so a null or oversized
                // snapshot still has its transaction rolled back.
                CapturedInventory inventory = new CapturedInventory(addon, transaction);
                captured.add(inventory);

                AddonInventorySnapshot snapshot = transaction.snapshot();
                if (snapshot == null) {
                    throw new IllegalStateException("Add-on " + addon.id() + " returned a null snapshot");
                }
                CompoundTag snapshotData = snapshot.data();
                List<ItemStack> fallbackItems = snapshot.fallbackItems();
                // Per-add-on limits are checked first; the running totals below then cap the whole
                // grave.
                int payloadBytes = validateSnapshot(addon, snapshotData, fallbackItems);
                totalFallbackStacks += fallbackItems.size();
                totalPayloadBytes += payloadBytes;
                // Totals accumulate across add-ons. Two add-ons that are each under their own
                // limit can still fail together, and that rolls back both.
                if (totalFallbackStacks > BetterReviveApi.MAX_TOTAL_FALLBACK_STACKS_PER_GRAVE
                        || totalPayloadBytes > BetterReviveApi.MAX_TOTAL_PAYLOAD_BYTES_PER_GRAVE) {
                    throw new IllegalArgumentException("Combined add-on grave data exceeds BetterRevive limits");
                }

                // An empty snapshot leaves data null. The transaction is still committed and can
                // still be rolled back, but CaptureBatch.data leaves it out.
                inventory.data = snapshot.isEmpty()
                        ? null
                        : new GraveAddonData(
                                addon.id().toString(),
                                addon.dataVersion(),
                                snapshotData,
                                fallbackItems
                        );
            }
        } catch (Exception captureFailure) {
            // Any capture failure, including a limit breach, rolls back every transaction begun so
            // far, newest first, before the exception is wrapped.
            rollbackTransactions(player, captured, "capture rollback");
            throw new AddonInventoryException("Could not capture an add-on inventory", captureFailure);
        }

        try {
            for (CapturedInventory inventory : captured) {
                // This is set before commit, so an add-on whose commit throws still counts as
                // attempted and gets the fallback-item treatment if its rollback then fails.
                inventory.commitAttempted = true;
                inventory.transaction().commit();
            }
        } catch (Exception commitFailure) {
            // A failed commit rolls back all captured add-ons, including those that already
            // committed.
            rollbackTransactions(player, captured, "commit rollback");
            throw new AddonInventoryException("Could not commit an add-on inventory transaction", commitFailure);
        }
        // Nothing is finished yet: the caller must call complete once the grave is stored, or
        // rollback to undo every add-on.
        return new CaptureBatch(player, captured);
    }

    /** Number of dropped overflow stacks and the add-on data that could not be fully restored. */
    public record RestoreResult(int droppedStacks, List<GraveAddonData> unresolved) {
        /**
         * True when every entry was either restored by its add-on or handed back in full as items.
         */
        public boolean complete() {
            return unresolved.isEmpty();
        }
    }

    /**
     * Restores each add-on through its own system. Data of a failed restore is retained; unavailable
     * or fallback-only entries are given back as items, and items that do not fit are retained as
     * fallback-only data.
     */
    public static RestoreResult restoreFromGrave(ServerPlayer player, List<GraveAddonData> inventories, boolean allowOverflowDrops) {
        int droppedStacks = 0;
        List<GraveAddonData> unresolved = new ArrayList<>();
        // Each entry ends one of three ways: restored by its add-on, kept unchanged after a
        // failure, or given back as items, with any leftover kept as fallback-only.
        for (GraveAddonData inventory : inventories) {
            CompoundTag storedData = inventory.data();
            GraveInventoryAddon addon = BetterReviveApi.findGraveInventoryAddon(inventory.addonId()).orElse(null);
            if (addon != null && !storedData.getBooleanOr(FALLBACK_ONLY_KEY, false)) {
                AddonInventoryRestoreTransaction restore = null;
                try {
                    // Data from a newer add-on version is not passed to migrateData. It goes to
                    // the failure branch and is kept.
                    if (inventory.dataVersion() > addon.dataVersion()) {
                        throw new IllegalStateException("Stored data version " + inventory.dataVersion()
                                + " is newer than supported version " + addon.dataVersion());
                    }
                    CompoundTag migrated = addon.migrateData(storedData, inventory.dataVersion());
                    if (migrated == null) throw new IllegalStateException("Migration returned null");
                    // The size limit is checked again because migration can change the payload
                    // size.
                    if (serializedSize(migrated) > BetterReviveApi.MAX_PAYLOAD_BYTES) {
                        throw new IllegalStateException("Migrated payload exceeds the size limit");
                    }

                    // The add-on receives a copy of the migrated tag, so its changes do not reach
                    // migrated.
                    restore = addon.beginRestore(player, migrated.copy());
                    if (restore == null) throw new IllegalStateException("Restore transaction is null");
                    restore.commit();
                    // Success skips the fallback step below, so the entry is neither kept nor
                    // given back as items.
                    continue;
                } catch (Exception e) {
                    if (restore != null) {
                        try {
                            restore.rollback();
                        } catch (Exception rollbackFailure) {
                            e.addSuppressed(rollbackFailure);
                        }
                    }
                    BetterRevive.LOGGER.error("Add-on {} failed during grave restore; retaining its data", inventory.addonId(), e);
                    // A copy of the original, unmigrated entry is kept, with its old data version,
                    // so a later restore starts from the same input.
                    unresolved.add(inventory.copy());
                    continue;
                }
            }

            // Reached when the add-on is not installed or the entry is already fallback-only; only
            // the first case is logged.
            if (addon == null) {
                BetterRevive.LOGGER.warn("Add-on {} is unavailable during grave restore; using item fallbacks", inventory.addonId());
            }
            FallbackResult fallback = giveFallbackItems(player, inventory.fallbackItems(), allowOverflowDrops);
            droppedStacks += fallback.droppedStacks();
            // Only the leftover items are kept. The add-on payload is replaced by a tag holding
            // just the fallback-only mark.
            if (!fallback.remaining().isEmpty()) {
                CompoundTag fallbackOnly = new CompoundTag();
                fallbackOnly.putBoolean(FALLBACK_ONLY_KEY, true);
                unresolved.add(new GraveAddonData(
                        inventory.addonId(),
                        inventory.dataVersion(),
                        fallbackOnly,
                        fallback.remaining()
                ));
            }
        }
        // List.copyOf returns an unmodifiable list to the caller.
        return new RestoreResult(droppedStacks, List.copyOf(unresolved));
    }

    /** Converts only persisted fallback items to normal inventory entries; live add-on state is untouched. */
    public static RestoreResult collectFallbackItems(ServerPlayer player, List<GraveAddonData> inventories) {
        List<GraveAddonData> unresolved = new ArrayList<>();
        for (GraveAddonData inventory : inventories) {
            // Overflow drops are off, so nothing is dropped and the result's droppedStacks is 0.
            // Anything that does not fit is kept as fallback-only.
            FallbackResult fallback = giveFallbackItems(player, inventory.fallbackItems(), false);
            if (!fallback.remaining().isEmpty()) {
                CompoundTag fallbackOnly = new CompoundTag();
                fallbackOnly.putBoolean(FALLBACK_ONLY_KEY, true);
                unresolved.add(new GraveAddonData(
                        inventory.addonId(),
                        inventory.dataVersion(),
                        fallbackOnly,
                        fallback.remaining()
                ));
            }
        }
        return new RestoreResult(0, List.copyOf(unresolved));
    }

    /** Add-ons which are absent from the current installation. */
    public static List<String> missingAddonIds(List<GraveAddonData> inventories) {
        List<String> missing = new ArrayList<>();
        for (GraveAddonData inventory : inventories) {
            // An id is missing when no registered add-on matches it. If several entries share an
            // id, it is listed once per entry.
            if (BetterReviveApi.findGraveInventoryAddon(inventory.addonId()).isEmpty()) {
                missing.add(inventory.addonId());
            }
        }
        return List.copyOf(missing);
    }

    /** Drops the stored fallback items at the given position. */
    public static void dropFallbackItems(ServerLevel world, BlockPos pos, List<GraveAddonData> inventories) {
        for (GraveAddonData inventory : inventories) {
            for (ItemStack stack : inventory.fallbackItems()) {
                if (stack.isEmpty()) continue;
                // Each non-empty stack becomes its own item entity at the block centre. A copy is
                // spawned, so the stored list stays unchanged.
                world.addFreshEntity(new ItemEntity(
                        world,
                        pos.getX() + 0.5,
                        pos.getY() + 0.5,
                        pos.getZ() + 0.5,
                        stack.copy()
                ));
            }
        }
    }

    /**
     * Counts individual items rather than stacks: a stack of 16 and a stack of 3 give 19.
     */
    public static int countItems(List<GraveAddonData> inventories) {
        int count = 0;
        for (GraveAddonData inventory : inventories) {
            for (ItemStack stack : inventory.fallbackItems()) {
                if (!stack.isEmpty()) count += stack.getCount();
            }
        }
        return count;
    }

    public static List<GraveAddonData> copy(List<GraveAddonData> inventories) {
        // Null and empty input both return an immutable empty list. Otherwise each entry is copied
        // through GraveAddonData.copy.
        if (inventories == null || inventories.isEmpty()) return List.of();
        return inventories.stream().map(GraveAddonData::copy).toList();
    }

    private static int validateSnapshot(GraveInventoryAddon addon, CompoundTag data, List<ItemStack> fallbackItems)
            throws Exception {
        int stackCount = fallbackItems.size();
        if (stackCount > BetterReviveApi.MAX_FALLBACK_STACKS_PER_ADDON) {
            throw new IllegalArgumentException(
                    "Add-on " + addon.id() + " captured " + stackCount
                            + " fallback stacks; maximum is 64"
            );
        }
        // The sum is a long, so many large stacks cannot overflow before the limit is compared.
        long itemCount = 0;
        for (ItemStack stack : fallbackItems) itemCount += stack.getCount();
        if (itemCount > BetterReviveApi.MAX_TOTAL_FALLBACK_ITEMS_PER_ADDON) {
            throw new IllegalArgumentException(
                    "Add-on " + addon.id() + " captured " + itemCount
                            + " fallback items; maximum is 4096"
            );
        }

        // The byte size is returned so captureAndCommit can add it to the grave-wide total.
        int payloadBytes = serializedSize(data);
        if (payloadBytes > BetterReviveApi.MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException(
                    "Add-on " + addon.id() + " payload is " + payloadBytes
                            + " bytes; maximum is 65536"
            );
        }
        return payloadBytes;
    }

    /**
     * Size of the tag as written by NbtIo.write into memory, without compression.
     */
    private static int serializedSize(CompoundTag data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.write(data, output);
        }
        return bytes.size();
    }

    private record FallbackResult(int droppedStacks, List<ItemStack> remaining) {
    }

    private static FallbackResult giveFallbackItems(ServerPlayer player, List<ItemStack> fallbackItems, boolean allowOverflowDrops) {
        int droppedStacks = 0;
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack stack : fallbackItems) {
            ItemStack copy = stack.copy();
            // Inventory.add shrinks copy by what it placed, so after a false return copy holds
            // only the leftover.
            if (player.getInventory().add(copy)) continue;
            if (allowOverflowDrops) {
                player.drop(copy, false, Prediction.SERVER_ONLY);
                droppedStacks++;
            } else if (!copy.isEmpty()) {
                remaining.add(copy.copy());
            }
        }
        return new FallbackResult(droppedStacks, List.copyOf(remaining));
    }

    private static void rollbackTransactions(ServerPlayer player, List<CapturedInventory> inventories, String operation) {
        // Works on a reversed copy, so the caller's list keeps its order while the newest
        // transaction is undone first.
        List<CapturedInventory> reversed = new ArrayList<>(inventories);
        Collections.reverse(reversed);
        for (CapturedInventory inventory : reversed) {
            // Each rollback is tried on its own; a failure is logged and does not stop the rest.
            try {
                inventory.transaction().rollback();
            } catch (Exception rollbackFailure) {
                BetterRevive.LOGGER.error("Add-on {} failed during {}; using item fallbacks",
                        inventory.addon().id(), operation, rollbackFailure);
                // Add-ons whose commit was never attempted, and those with empty snapshots, are
                // excluded. For the rest, overflow drops are on, so items that do not fit are
                // dropped at the player rather than kept.
                if (inventory.commitAttempted && inventory.data() != null) {
                    // A committed add-on that cannot roll back hands its fallback items to the player instead.
                    giveFallbackItems(player, inventory.data().fallbackItems(), true);
                }
            }
        }
    }

    /**
     * Pairs an add-on with its open transaction. data stays null for an empty snapshot, and
     * commitAttempted is set just before commit.
     */
    private static final class CapturedInventory {
        private final GraveInventoryAddon addon;
        private final AddonInventoryTransaction transaction;
        private GraveAddonData data;
        private boolean commitAttempted;

        private CapturedInventory(GraveInventoryAddon addon, AddonInventoryTransaction transaction) {
            this.addon = addon;
            this.transaction = transaction;
        }

        private GraveInventoryAddon addon() {
            return addon;
        }

        private AddonInventoryTransaction transaction() {
            return transaction;
        }

        private GraveAddonData data() {
            return data;
        }
    }

    public static final class CaptureBatch {
        private final ServerPlayer player;
        private final List<CapturedInventory> inventories;
        /**
         * True until complete or rollback runs; after either call, rollback does nothing.
         */
        private boolean active = true;

        private CaptureBatch(ServerPlayer player, List<CapturedInventory> inventories) {
            this.player = player;
            // The batch keeps its own unmodifiable list, so later changes to captureAndCommit's
            // list do not affect it.
            this.inventories = List.copyOf(inventories);
        }

        /**
         * Returns fresh copies on each call and leaves out add-ons with empty snapshots.
         */
        public List<GraveAddonData> data() {
            return inventories.stream()
                    .map(CapturedInventory::data)
                    .filter(Objects::nonNull)
                    .map(GraveAddonData::copy)
                    .toList();
        }

        /** Marks the batch as finished so that it can no longer be rolled back. */
        public void complete() {
            active = false;
        }

        /** Rolls back every captured add-on unless the batch was already completed or rolled back. */
        public void rollback() {
            if (!active) return;
            active = false;
            rollbackTransactions(player, inventories, "grave creation rollback");
        }
    }

    public static final class AddonInventoryException extends Exception {
        public AddonInventoryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
