/*
 * Deprecated alias that repeats the main API's limit constants and forwards grave-inventory
 * registration, lookup, listing and freezing to BetterReviveApi, with no logic of its own. Only
 * the inventory-add-on registry can be reached through these methods; the other extension types
 * need BetterReviveApi itself.
 */
package de.selrivik.better_revive.api;

import java.util.List;
import java.util.Optional;

/**
 * Compatibility alias for the public API.
 *
 * @deprecated Use {@link BetterReviveApi} directly.
 */
@Deprecated(forRemoval = false)
public final class BetterReviveAddonApi {
    /** Stable API version. */
    public static final String API_VERSION = BetterReviveApi.API_VERSION;
    /**
     * Taken from the per-type cap, so it equals the limit that every extension registry uses,
     * which is 64.
     */
    public static final int MAX_REGISTERED_INVENTORY_ADDONS = BetterReviveApi.MAX_REGISTERED_EXTENSIONS_PER_TYPE;
    public static final int MAX_ADDON_ID_LENGTH = BetterReviveApi.MAX_ADDON_ID_LENGTH;
    public static final int MAX_DATA_VERSION = BetterReviveApi.MAX_DATA_VERSION;
    public static final int MAX_PAYLOAD_BYTES = BetterReviveApi.MAX_PAYLOAD_BYTES;
    public static final int MAX_FALLBACK_STACKS_PER_ADDON = BetterReviveApi.MAX_FALLBACK_STACKS_PER_ADDON;
    public static final int MAX_TOTAL_FALLBACK_ITEMS_PER_ADDON = BetterReviveApi.MAX_TOTAL_FALLBACK_ITEMS_PER_ADDON;
    public static final int MAX_TOTAL_FALLBACK_STACKS_PER_GRAVE = BetterReviveApi.MAX_TOTAL_FALLBACK_STACKS_PER_GRAVE;
    public static final int MAX_TOTAL_PAYLOAD_BYTES_PER_GRAVE = BetterReviveApi.MAX_TOTAL_PAYLOAD_BYTES_PER_GRAVE;

    private BetterReviveAddonApi() {
    }

    public static void registerGraveInventoryAddon(GraveInventoryAddon addon) { BetterReviveApi.registerGraveInventoryAddon(addon); }

    public static Optional<GraveInventoryAddon> findGraveInventoryAddon(String addonId) {
        return BetterReviveApi.findGraveInventoryAddon(addonId);
    }

    public static List<GraveInventoryAddon> graveInventoryAddons() {
        return BetterReviveApi.graveInventoryAddons();
    }

    public static List<String> registeredGraveInventoryAddonIds() {
        return BetterReviveApi.registeredGraveInventoryAddonIds();
    }

    /**
     * Reads only the inventory registry's flag. That flag is set together with the other four
     * registries by freezeRegistration.
     */
    public static boolean isRegistrationFrozen() { return BetterReviveApi.isRegistrationFrozen(); }
    /**
     * Freezes all five extension registries, not just the inventory add-ons this class otherwise
     * covers.
     */
    public static void freezeRegistration() { BetterReviveApi.freezeRegistration(); }
}
