/*
 * Gives addons a view of downed players, identification of revive items through registered
 * providers, and entry points to revive a downed player or offer one a revive. State lives in
 * DownedPlayerManager, and this class only checks arguments and the server thread before
 * delegating. Wrong-thread or null input yields an empty result, false or a failure result instead
 * of an exception.
 */
package de.selrivik.better_revive.internal;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.DownedPlayerSnapshot;
import de.selrivik.better_revive.api.ReviveItemDefinition;
import de.selrivik.better_revive.api.ReviveItemProvider;
import de.selrivik.better_revive.api.ReviveOperationResult;
import de.selrivik.better_revive.api.ReviveRequest;
import de.selrivik.better_revive.api.ReviveService;
import de.selrivik.better_revive.util.DownedPlayerManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

@InternalBetterReviveApi
public final class InternalReviveService implements ReviveService {

    @Override
    public boolean isDowned(UUID playerId) {
        // A null id is reported as not downed.
        return playerId != null && DownedPlayerManager.isDowned(playerId);
    }

    @Override
    public Optional<DownedPlayerSnapshot> downedPlayer(UUID playerId) {
        if (playerId == null) return Optional.empty();
        // A null state means the player is not downed, so the result is empty.
        DownedPlayerManager.DownedState state = DownedPlayerManager.getState(playerId);
        if (state == null) return Optional.empty();
        // The dimension key is turned into its identifier string for the snapshot.
        return Optional.of(new DownedPlayerSnapshot(playerId, state.startTimeMs(), state.expiresAtMs(),
                state.deathPos(), state.dimension().identifier().toString()));
    }

    @Override
    public Optional<ReviveItemDefinition> identifyReviveItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        // Providers are asked in the order the API returns them, and the first one with a present
        // result wins.
        for (ReviveItemProvider provider : BetterReviveApi.reviveItemProviders()) {
            try {
                // Each provider gets its own copy, so no provider can change the caller's stack or
                // the stack seen by later providers. A null return is treated like no match.
                Optional<ReviveItemDefinition> result = provider.identify(stack.copy());
                if (result != null && result.isPresent()) return result;
            } catch (Throwable error) {
                // A failing provider is logged by its id and skipped, so one broken addon does not
                // stop the others from being asked.
                BetterRevive.LOGGER.error("Revive item provider {} failed", provider.id(), error);
            }
        }
        return Optional.empty();
    }

    @Override
    public ReviveOperationResult revive(ReviveRequest request) {
        // A null request or a target whose level has no server is refused along with wrong-thread
        // calls, all as an invalid request.
        if (request == null || request.target().level().getServer() == null
                || !request.target().level().getServer().isSameThread()) {
            return ReviveOperationResult.failure(ReviveOperationResult.Status.INVALID_REQUEST,
                    "revive must run on the logical server thread");
        }
        return DownedPlayerManager.reviveFromApi(request);
    }

    @Override
    public boolean offer(ServerPlayer target, UUID graveId,
                         ReviveItemDefinition definition, String helperName) {
        // Any missing argument or wrong thread returns false instead of a failure status; the
        // grave id and helper name are passed on unchecked.
        if (target == null || definition == null || target.level().getServer() == null
                || !target.level().getServer().isSameThread()) {
            return false;
        }
        // Only the tier and method id of the definition reach the manager.
        return DownedPlayerManager.offerRevive(target, graveId, definition.tier(), helperName,
                definition.methodId());
    }
}
