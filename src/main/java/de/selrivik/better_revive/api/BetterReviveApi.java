/*
 * Static entry point that owns one bounded registry per extension type and one instance of each
 * service. Each register method null-checks the extension, checks its ID (and, for inventory
 * add-ons, the data version), hands it to the matching registry, then logs it. Lookups and
 * listings read the registries directly. freezeRegistration closes all registries, after which
 * every register call throws. Of the public limits, only the per-type cap, the ID length and the
 * data-version range are checked in this class.
 */
package de.selrivik.better_revive.api;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.internal.InternalGraveService;
import de.selrivik.better_revive.internal.InternalPermanentDeathService;
import de.selrivik.better_revive.internal.InternalReviveService;
import de.selrivik.better_revive.item.GraveCompassItem;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Integration surface for Better Revive. */
public final class BetterReviveApi {
    public static final String API_VERSION = "1.0";
    /**
     * isCompatible compares against this number only; the API_VERSION string is never parsed.
     */
    public static final int API_MAJOR = 1;
    /**
     * Each registry gets its own cap, so up to 64 extensions of each of the five types may
     * register.
     */
    public static final int MAX_REGISTERED_EXTENSIONS_PER_TYPE = 64;
    public static final int MAX_ADDON_ID_LENGTH = 128;
    public static final int MAX_DATA_VERSION = 1_000_000;
    public static final int MAX_PAYLOAD_BYTES = 65_536;
    public static final int MAX_FALLBACK_STACKS_PER_ADDON = 64;
    public static final int MAX_TOTAL_FALLBACK_ITEMS_PER_ADDON = 4_096;
    public static final int MAX_TOTAL_FALLBACK_STACKS_PER_GRAVE = 256;
    /**
     * Equals four single-add-on payload maxima: 4 × 65,536 = 262,144 bytes.
     */
    public static final int MAX_TOTAL_PAYLOAD_BYTES_PER_GRAVE = 262_144;

    /**
     * Created once at class initialisation and shared by all callers for the life of the class.
     */
    private static final AddonRegistry<GraveInventoryAddon> INVENTORIES = new AddonRegistry<>(MAX_REGISTERED_EXTENSIONS_PER_TYPE);
    private static final AddonRegistry<GraveLifecycleListener> LIFECYCLE = new AddonRegistry<>(MAX_REGISTERED_EXTENSIONS_PER_TYPE);
    private static final AddonRegistry<GraveAppearanceProvider> APPEARANCES = new AddonRegistry<>(MAX_REGISTERED_EXTENSIONS_PER_TYPE);
    private static final AddonRegistry<ReviveExtension> REVIVE_EXTENSIONS = new AddonRegistry<>(MAX_REGISTERED_EXTENSIONS_PER_TYPE);
    private static final AddonRegistry<ReviveItemProvider> REVIVE_ITEMS = new AddonRegistry<>(MAX_REGISTERED_EXTENSIONS_PER_TYPE);
    /**
     * Created once at class load; the getters below return these same instances on every call.
     */
    private static final GraveService GRAVES = new InternalGraveService();
    private static final ReviveService REVIVES = new InternalReviveService();
    private static final PermanentDeathService PERMANENT_DEATHS = new InternalPermanentDeathService();

    private BetterReviveApi() {
    }

    public static GraveService graves() { return GRAVES; }
    public static ReviveService revives() { return REVIVES; }
    public static PermanentDeathService permanentDeaths() { return PERMANENT_DEATHS; }

    /** Returns whether add-ons compiled against {@code requestedMajor} can safely use this runtime. */
    public static boolean isCompatible(int requestedMajor) {
        // Only an exact major match passes. For example, requestedMajor 1 gives true, while 0 or 2
        // give false.
        return requestedMajor == API_MAJOR;
    }

    /** Returns whether an item is recognised by Better Revive's grave compass. */
    public static boolean isGraveCompass(ItemStack stack) {
        // A null stack short-circuits to false before the compass check runs.
        return stack != null && GraveCompassItem.isGraveCompass(stack);
    }

    public static void registerGraveInventoryAddon(GraveInventoryAddon addon) {
        Objects.requireNonNull(addon, "addon");
        // Inventory add-ons supply an Identifier. Its toString form becomes the registry key,
        // which validateId then checks for a colon and the length limit.
        Identifier id = Objects.requireNonNull(addon.id(), "addon.id()");
        // Checked before registering, so an add-on whose dataVersion is 0 or above 1,000,000 is
        // never stored.
        validateVersion(addon.dataVersion());
        register(INVENTORIES, id.toString(), addon, "grave inventory");
    }

    public static void registerGraveLifecycleListener(GraveLifecycleListener listener) {
        Objects.requireNonNull(listener, "listener");
        // The other extension types supply a plain String ID, which the shared register helper
        // validates.
        register(LIFECYCLE, listener.id(), listener, "grave lifecycle");
    }

    public static void registerGraveAppearanceProvider(GraveAppearanceProvider provider) {
        Objects.requireNonNull(provider, "provider");
        register(APPEARANCES, provider.id(), provider, "grave appearance");
    }

    public static void registerReviveExtension(ReviveExtension extension) {
        Objects.requireNonNull(extension, "extension");
        register(REVIVE_EXTENSIONS, extension.id(), extension, "revive");
    }

    public static void registerReviveItemProvider(ReviveItemProvider provider) {
        Objects.requireNonNull(provider, "provider");
        register(REVIVE_ITEMS, provider.id(), provider, "revive item");
    }

    public static Optional<GraveInventoryAddon> findGraveInventoryAddon(String addonId) {
        // A null or blank ID returns empty instead of reaching ConcurrentSkipListMap.get, which
        // throws on null.
        return validLookup(addonId) ? INVENTORIES.find(addonId) : Optional.empty();
    }

    public static List<GraveInventoryAddon> graveInventoryAddons() { return INVENTORIES.values(); }
    public static List<String> registeredGraveInventoryAddonIds() { return INVENTORIES.ids(); }
    public static List<GraveLifecycleListener> graveLifecycleListeners() { return LIFECYCLE.values(); }
    public static List<GraveAppearanceProvider> graveAppearanceProviders() { return APPEARANCES.values(); }
    public static List<ReviveExtension> reviveExtensions() { return REVIVE_EXTENSIONS.values(); }
    public static List<ReviveItemProvider> reviveItemProviders() { return REVIVE_ITEMS.values(); }
    /**
     * Reports the inventory flag only. Once freezeRegistration returns, all five flags are set, so
     * it also stands for the others.
     */
    public static boolean isRegistrationFrozen() { return INVENTORIES.isFrozen(); }

    /** Freezes all extension registries; runtime registration after this call is rejected. */
    public static void freezeRegistration() {
        // No unfreeze exists; once set, each flag stays set.
        INVENTORIES.freeze();
        LIFECYCLE.freeze();
        APPEARANCES.freeze();
        REVIVE_EXTENSIONS.freeze();
        REVIVE_ITEMS.freeze();
    }

    private static <T> void register(AddonRegistry<T> registry, String id, T value, String type) {
        // The ID format is checked before the registry's own checks, so a malformed ID throws
        // IllegalArgumentException even after freezing.
        validateId(id);
        registry.register(id, value);
        // Logged only after the registry accepted the value; any rejection throws before this
        // line.
        BetterRevive.LOGGER.info("Registered Better Revive API 1.0 {} extension {}", type, id);
    }

    private static void validateId(String id) {
        // Requires a colon somewhere and at most 128 characters. "mymod:backpack" passes and
        // "backpack" fails; the colon's position is not checked.
        if (id == null || id.isBlank() || !id.contains(":") || id.length() > MAX_ADDON_ID_LENGTH) {
            throw new IllegalArgumentException("Add-on ID must be namespaced and contain at most 128 characters");
        }
    }

    private static boolean validLookup(String id) {
        // Lookups skip the colon and length rules, so a malformed ID simply finds nothing.
        return id != null && !id.isBlank();
    }

    private static void validateVersion(int version) {
        // The accepted range is inclusive, from 1 to 1,000,000, matching MAX_DATA_VERSION.
        if (version < 1 || version > MAX_DATA_VERSION) {
            throw new IllegalArgumentException("Add-on data version must be between 1 and 1000000");
        }
    }
}
