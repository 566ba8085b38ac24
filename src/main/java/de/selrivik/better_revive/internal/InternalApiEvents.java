/*
 * Relays grave and revive events to the listeners, appearance providers and revive extensions
 * registered with BetterReviveApi. Each callback is wrapped in its own try/catch for Throwable, so
 * one failing add-on is logged and the loop continues with the rest. The before-style methods act
 * as vetoes: the first listener that refuses stops the loop and returns false, while a listener
 * that throws counts as allowing. Most notifications take an immutable-style GraveSnapshot built
 * by snapshot, so callers capture state before they change or remove a grave.
 */
package de.selrivik.better_revive.internal;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveAppearance;
import de.selrivik.better_revive.api.GraveAppearanceProvider;
import de.selrivik.better_revive.api.GraveCreateRequest;
import de.selrivik.better_revive.api.GraveLifecycleListener;
import de.selrivik.better_revive.api.GraveRemovalReason;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.api.ReviveContext;
import de.selrivik.better_revive.api.ReviveDecision;
import de.selrivik.better_revive.api.ReviveExtension;
import de.selrivik.better_revive.api.ReviveOutcome;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.util.GraveRegistry;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

@InternalBetterReviveApi
public final class InternalApiEvents {
    private InternalApiEvents() {}

    /**
     * The dimension is taken from the grave registry's recorded location first, then from the
     * block entity's level. It becomes an empty string when neither is known, such as a grave not
     * yet placed in a level.
     */
    public static GraveSnapshot snapshot(GraveBlockEntity grave) {
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(grave.getGraveId());
        String dimension = location != null
                ? location.dimension().identifier().toString()
                : grave.getLevel() == null ? "" : grave.getLevel().dimension().identifier().toString();
        return new GraveSnapshot(grave.getGraveId(), grave.getOwnerUuid(), grave.getOwnerName(),
                grave.getBlockPos(), dimension, grave.getEndTime(), grave.isTemporary(),
                grave.isCollection(), grave.getAccessMode(), grave.getApiRevision(),
                grave.getApiContents(), grave.getApiCustomData());
    }

    /**
     * Returns false as soon as one listener refuses, so later listeners are never asked. If every
     * listener allows or throws, creation proceeds.
     */
    public static boolean beforeCreate(GraveCreateRequest request) {
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try {
                if (!listener.beforeCreate(request)) return false;
            } catch (Throwable error) {
                log(listener.id(), "beforeCreate", error);
            }
        }
        return true;
    }

    /**
     * Builds one snapshot and hands that same object to every listener.
     */
    public static void created(GraveBlockEntity grave) {
        GraveSnapshot snapshot = snapshot(grave);
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onCreated(snapshot); }
            catch (Throwable error) { log(listener.id(), "onCreated", error); }
        }
    }

    /**
     * Same veto rule as beforeCreate, asked about a player opening the grave.
     */
    public static boolean beforeOpen(GraveBlockEntity grave, ServerPlayer player) {
        GraveSnapshot snapshot = snapshot(grave);
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try {
                if (!listener.beforeOpen(snapshot, player)) return false;
            } catch (Throwable error) {
                log(listener.id(), "beforeOpen", error);
            }
        }
        return true;
    }

    public static void opened(GraveSnapshot snapshot, ServerPlayer player) {
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onOpened(snapshot, player); }
            catch (Throwable error) { log(listener.id(), "onOpened", error); }
        }
    }

    /**
     * The caller supplies the earlier snapshot, and the later one is built here, so listeners see
     * both sides of the change.
     */
    public static void changed(GraveSnapshot before, GraveBlockEntity after) {
        GraveSnapshot afterSnapshot = snapshot(after);
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onChanged(before, afterSnapshot); }
            catch (Throwable error) { log(listener.id(), "onChanged", error); }
        }
    }

    public static void collected(GraveSnapshot snapshot, ServerPlayer player, GraveRemovalReason reason) {
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onCollected(snapshot, player, reason); }
            catch (Throwable error) { log(listener.id(), "onCollected", error); }
        }
    }

    public static void expired(GraveSnapshot snapshot, boolean becamePublicCollection) {
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onExpired(snapshot, becamePublicCollection); }
            catch (Throwable error) { log(listener.id(), "onExpired", error); }
        }
    }

    public static void dissolved(GraveSnapshot snapshot) {
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onDissolved(snapshot); }
            catch (Throwable error) { log(listener.id(), "onDissolved", error); }
        }
    }

    public static void removed(GraveSnapshot snapshot, GraveRemovalReason reason) {
        for (GraveLifecycleListener listener : BetterReviveApi.graveLifecycleListeners()) {
            try { listener.onRemoved(snapshot, reason); }
            catch (Throwable error) { log(listener.id(), "onRemoved", error); }
        }
    }

    /**
     * Providers are asked in registration order, and the first usable answer wins. Answers that
     * are null, empty or carry an empty display item are skipped. If none qualifies, or all throw,
     * the result is empty, meaning no custom appearance.
     */
    public static Optional<GraveAppearance> appearance(GraveBlockEntity grave) {
        GraveSnapshot snapshot = snapshot(grave);
        for (GraveAppearanceProvider provider : BetterReviveApi.graveAppearanceProviders()) {
            try {
                Optional<GraveAppearance> result = provider.appearance(snapshot);
                if (result != null && result.isPresent() && !result.get().displayItem().isEmpty()) {
                    return result;
                }
            } catch (Throwable error) {
                log(provider.id(), "appearance", error);
            }
        }
        return Optional.empty();
    }

    /**
     * Two passes in a fixed order. Every extension may veto first, and the first DENY returns
     * false before any outcome is configured. Only after all have allowed does each extension
     * configure the shared outcome in turn, so later extensions see earlier changes.
     */
    public static boolean prepareRevive(ReviveContext context, ReviveOutcome outcome) {
        for (ReviveExtension extension : BetterReviveApi.reviveExtensions()) {
            try {
                if (extension.beforeRevive(context) == ReviveDecision.DENY) return false;
            } catch (Throwable error) {
                log(extension.id(), "beforeRevive", error);
            }
        }
        for (ReviveExtension extension : BetterReviveApi.reviveExtensions()) {
            try { extension.configureOutcome(context, outcome); }
            catch (Throwable error) { log(extension.id(), "configureOutcome", error); }
        }
        // Validation runs after all extensions and uses the target's maximum health, so the
        // outcome is checked whatever values the extensions set.
        outcome.validate(context.target().getMaxHealth());
        return true;
    }

    /**
     * outcome.copy() is called once per extension, and each extension gets the result of its own
     * call.
     */
    public static void revived(ReviveContext context, ReviveOutcome outcome) {
        for (ReviveExtension extension : BetterReviveApi.reviveExtensions()) {
            try { extension.afterRevive(context, outcome.copy()); }
            catch (Throwable error) { log(extension.id(), "afterRevive", error); }
        }
    }

    /**
     * Logs one line naming the failing add-on's id and the callback name, with the Throwable
     * passed as the last argument.
     */
    private static void log(String id, String callback, Throwable error) {
        BetterRevive.LOGGER.error("Better Revive API extension {} failed in {}", id, callback, error);
    }
}
