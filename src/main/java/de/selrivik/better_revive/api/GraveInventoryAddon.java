/*
 * Add-on contract for carrying extra inventory through a grave. Capture returns a transaction that
 * holds a snapshot, stored data is migrated by version number, and restore runs through a
 * transaction. The defaults accept only the current data version, wrap restore() in a commit-only
 * transaction, and remove no items.
 */
package de.selrivik.better_revive.api;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface GraveInventoryAddon {
    Identifier id();
    /**
     * Defaults to 1; registration rejects any value outside 1 to 1,000,000.
     */
    default int dataVersion() { return 1; }

    AddonInventoryTransaction beginCapture(ServerPlayer player) throws Exception;

    /**
     * Migrates stored data written with {@code storedVersion}.
     * The default implementation accepts only the current data version.
     */
    default CompoundTag migrateData(CompoundTag data, int storedVersion) throws Exception {
        // Only an exact match passes. For example, stored version 1 with dataVersion 2 throws
        // instead of migrating.
        if (storedVersion != dataVersion()) {
            throw new IllegalStateException("Unsupported add-on data version " + storedVersion + "; expected " + dataVersion());
        }
        return data.copy();
    }

    default AddonInventoryRestoreTransaction beginRestore(ServerPlayer player, CompoundTag data) {
        // Copied when the transaction is created, so later edits to the caller's tag do not change
        // what commit restores; commit passes a further copy on each call.
        CompoundTag safeData = data.copy();
        return new AddonInventoryRestoreTransaction() {
            @Override public void commit() throws Exception { restore(player, safeData.copy()); }
            // Rollback always throws, so this default transaction can only be committed.
            @Override public void rollback() { throw new UnsupportedOperationException("Legacy restore adapter cannot roll back a partial restore"); }
        };
    }

    void restore(ServerPlayer player, CompoundTag data) throws Exception;

    /** The default implementation removes nothing and returns 0. */
    default int removeMatchingItems(ServerPlayer player, Predicate<ItemStack> predicate) throws Exception {
        return 0;
    }
}
