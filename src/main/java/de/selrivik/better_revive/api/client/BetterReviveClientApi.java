/*
 * Keeps two process-wide registries of client UI extensions, admin menu pages and grave screen
 * line providers, each keyed by the extension's ID. Every registration goes through one shared
 * check that validates the ID, caps the registry size and rejects duplicates. The query methods
 * return immutable snapshot lists ordered by ID.
 */
package de.selrivik.better_revive.api.client;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Client-safe registry for Better Revive's UI extension points.
 *
 * <p>The registry stores only simple metadata/factories and is safe to query without initializing
 * block or entity state.
 */
public final class BetterReviveClientApi {
    /**
     * Skip-list maps keep entries sorted by their ID strings, so the lists returned below come out
     * in lexicographic ID order. They also allow registration and reads from different threads
     * without external locking.
     */
    private static final ConcurrentSkipListMap<String, AdminMenuExtension> ADMIN_PAGES = new ConcurrentSkipListMap<>();
    private static final ConcurrentSkipListMap<String, GraveScreenExtension> GRAVE_SCREEN = new ConcurrentSkipListMap<>();

    private BetterReviveClientApi() {}

    public static void registerAdminMenuExtension(AdminMenuExtension extension) {
        Objects.requireNonNull(extension, "extension");
        register(ADMIN_PAGES, extension.id(), extension);
    }

    public static void registerGraveScreenExtension(GraveScreenExtension extension) {
        Objects.requireNonNull(extension, "extension");
        register(GRAVE_SCREEN, extension.id(), extension);
    }

    public static List<AdminMenuExtension> adminMenuExtensions() {
        // The copy is immutable and does not change when later registrations arrive.
        return List.copyOf(ADMIN_PAGES.values());
    }

    public static List<GraveScreenExtension> graveScreenExtensions() {
        return List.copyOf(GRAVE_SCREEN.values());
    }

    private static <T> void register(ConcurrentSkipListMap<String, T> registry, String id, T value) {
        // An ID passes when it is non-blank, contains a colon and has at most 128 characters:
        // "mymod:stats" passes, while "stats" or "" throw. Only the presence of a colon is
        // checked, not its position.
        if (id == null || id.isBlank() || !id.contains(":") || id.length() > 128) {
            throw new IllegalArgumentException("Extension ID must be a namespaced ID with at most 128 characters");
        }
        // The limit applies to each map separately, so 64 admin pages and 64 grave screen
        // extensions can coexist.
        if (registry.size() >= 64) {
            throw new IllegalStateException("At most 64 client extensions may be registered");
        }
        // putIfAbsent keeps the first registration for an ID and leaves the map unchanged before
        // throwing.
        if (registry.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("A Better Revive client extension is already registered for " + id);
        }
    }
}
