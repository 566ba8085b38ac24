/*
 * Keeps grave compasses in a player's inventory consistent: pinned to hotbar slot 0, deduplicated
 * by marker id, and removed on request or once their grave is no longer registered. Each compass
 * is identified by the UUID string stored under "MarkerId" in its custom data, which readMarkerId
 * parses and every matching method relies on. Most removal paths clear main-inventory slots first
 * and then pass an equivalent predicate to each registered add-on inventory, so compasses kept in
 * other mods' slots are handled too. giveOrDropCompass removes any existing compass with the same
 * marker before writing the new one into slot 0.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;
import de.selrivik.better_revive.item.GraveCompassItem;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Utility class for managing grave compasses.
 * Handles removal, validation, and inventory management of compasses.
 */
public class CompassHelper {

    /**
     * The hotbar slot reserved for the Better Revive tracker.
     */
    public static final int COMPASS_HOTBAR_SLOT = 0;

    /**
     * Centralizes compass cleanup, migration, and hotbar placement.
     */
    public static void enforceCompassSlot(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        ItemStack hotbarItem = inventory.getItem(COMPASS_HOTBAR_SLOT);
        // A compass already in slot 0 is migrated in place and kept. Other compasses with the same
        // marker id are cleared; when it has no readable id, other id-less compasses are cleared
        // instead.
        if (GraveCompassItem.isGraveCompass(hotbarItem)) {
            ItemStack migrated = GraveCompassItem.migrateLegacyCompass(hotbarItem);
            inventory.setItem(COMPASS_HOTBAR_SLOT, migrated);
            removeDuplicateCompasses(inventory, COMPASS_HOTBAR_SLOT, readMarkerId(migrated));
            // Every grave compass in add-on inventories is removed, whatever its marker, because
            // the kept tracker now lives in slot 0.
            removeFromAddonInventories(player, GraveCompassItem::isGraveCompass);
            return;
        }

        // Otherwise the first compass found in slot order is moved into slot 0. If no compass
        // exists anywhere, the inventory is left unchanged.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (slot == COMPASS_HOTBAR_SLOT) {
                continue;
            }
            ItemStack candidate = inventory.getItem(slot);
            if (GraveCompassItem.isGraveCompass(candidate)) {
                ItemStack migrated = GraveCompassItem.migrateLegacyCompass(candidate);
                inventory.setItem(COMPASS_HOTBAR_SLOT, migrated);
                // The displaced hotbar item swaps into the compass's old slot, so nothing is lost;
                // e.g. a sword in slot 0 and a compass in slot 5 end up as compass in 0 and sword
                // in 5.
                inventory.setItem(slot, hotbarItem);
                removeDuplicateCompasses(inventory, COMPASS_HOTBAR_SLOT, readMarkerId(migrated));
                removeFromAddonInventories(player, GraveCompassItem::isGraveCompass);
                return;
            }
        }
    }

    private static void removeDuplicateCompasses(Inventory inventory, int keepSlot, UUID markerId) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (slot == keepSlot) {
                continue;
            }
            ItemStack stack = inventory.getItem(slot);
            if (GraveCompassItem.isGraveCompass(stack)) {
                UUID candidateId = readMarkerId(stack);
                // Null-safe match: a null markerId matches only compasses whose id is also
                // unreadable, and a non-null id matches only equal ids.
                if (markerId == null ? candidateId == null : markerId.equals(candidateId)) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    /**
     * Removes a specific grave compass from the player's inventory and from add-on inventories.
     */
    public static void removeCompass(ServerPlayer player, UUID markerId) {
        // Compasses with no readable marker id never match here, so they survive this removal.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (GraveCompassItem.isGraveCompass(stack)) {
                UUID stackMarkerId = readMarkerId(stack);
                if (stackMarkerId != null && stackMarkerId.equals(markerId)) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
        }
        removeFromAddonInventories(player, stack ->
                GraveCompassItem.isGraveCompass(stack)
                        && markerId.equals(readMarkerId(stack)));
    }

    /**
     * Removes all compasses from the player's inventory that do not have an associated grave.
     */
    public static void removeStaleCompasses(ServerPlayer player) {
        // A compass is stale when its marker id is missing or malformed, or when GraveRegistry no
        // longer has that id registered.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (GraveCompassItem.isGraveCompass(stack)) {
                UUID markerId = readMarkerId(stack);
                boolean invalid = markerId != null && !GraveRegistry.isRegistered(markerId);
                if (markerId == null || invalid) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
        }
        // Same staleness rule applied to add-on inventories.
        removeFromAddonInventories(player, stack -> {
            if (!GraveCompassItem.isGraveCompass(stack)) {
                return false;
            }
            UUID markerId = readMarkerId(stack);
            return markerId == null || !GraveRegistry.isRegistered(markerId);
        });
    }

    /**
     * Reads the marker ID from a grave compass.
     *
     * @param stack ItemStack to read from
     * @return UUID marker ID, or null if invalid
     */
    public static UUID readMarkerId(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }

        // getString yields an Optional here, empty when the key is absent or not a string.
        CompoundTag nbt = customData.copyTag();
        var markerIdStr = nbt.getString("MarkerId");
        if (markerIdStr.isEmpty()) {
            return null;
        }
        // A malformed id string gives null instead of throwing, so callers treat it like a compass
        // without an id.
        try {
            return UUID.fromString(markerIdStr.get());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Removes ALL grave compasses from the player's inventory.
     * Sets every compass slot to empty.
     */
    public static void removeAllCompasses(ServerPlayer player) {
        // No marker check at all: every grave compass in the main inventory and in add-on
        // inventories is cleared.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (GraveCompassItem.isGraveCompass(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        removeFromAddonInventories(player, GraveCompassItem::isGraveCompass);
    }

    /**
     * Checks if the player has a grave compass with the specified marker ID.
     */
    public static boolean hasCompass(ServerPlayer player, UUID markerId) {
        // Only the player's own inventory is searched; add-on inventories are not checked, and a
        // null markerId never matches.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (GraveCompassItem.isGraveCompass(stack)) {
                UUID stackMarkerId = readMarkerId(stack);
                if (stackMarkerId != null && stackMarkerId.equals(markerId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Places a grave compass in the reserved hotbar slot, moving or dropping the displaced item.
     */
    public static void giveOrDropCompass(ServerPlayer player, ItemStack compass) {
        // Empty stacks and stacks that are not grave compasses are ignored, so the hotbar slot is
        // never overwritten by them.
        if (compass.isEmpty() || !GraveCompassItem.isGraveCompass(compass)) {
            return;
        }

        // An existing compass with the same marker is removed first so the player never holds two
        // for one grave; an id-less compass skips this step.
        UUID markerId = readMarkerId(compass);
        if (markerId != null) {
            removeCompass(player, markerId);
        }

        Inventory inventory = player.getInventory();
        // The previous item is copied before slot 0 is overwritten, and the compass is stored as a
        // copy so the caller's stack is not placed into the inventory itself.
        ItemStack previousHotbarItem = inventory.getItem(COMPASS_HOTBAR_SLOT).copy();
        inventory.setItem(COMPASS_HOTBAR_SLOT, compass.copy());
        // Reports the placement to BetterReviveDiagnosticTest under the GRAVE_COMPASS feature,
        // labelled with the marker id or "compass" when there is none.
        de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest.observe(
                player,
                de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest.Feature.GRAVE_COMPASS,
                markerId == null ? "compass" : markerId.toString()
        );
        // A displaced compass is discarded, while any other displaced item is added back to the
        // inventory and dropped at the player only if it does not fit.
        if (!previousHotbarItem.isEmpty() && !GraveCompassItem.isGraveCompass(previousHotbarItem)
                && !inventory.add(previousHotbarItem)) {
            player.drop(previousHotbarItem, false, net.minecraft.util.Prediction.SERVER_ONLY);
        }
    }

    /**
     * Removes matching compasses hidden inside optional mod inventories.
     * Failures of a single add-on are logged and skipped.
     */
    private static void removeFromAddonInventories(ServerPlayer player, Predicate<ItemStack> predicate) {
        // One add-on throwing is logged with its id and the loop moves on, so the remaining
        // add-ons are still cleaned.
        for (GraveInventoryAddon addon : BetterReviveApi.graveInventoryAddons()) {
            try {
                addon.removeMatchingItems(player, predicate);
            } catch (Exception exception) {
                BetterRevive.LOGGER.warn("Could not clean Better Revive locator items from add-on inventory {}", addon.id(), exception);
            }
        }
    }
}
