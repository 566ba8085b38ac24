/*
 * Answers permanent-death queries and performs permanent revives for addons by delegating to
 * DownedPlayerManager. The two flag checks accept any thread and return false for a null id, the
 * snapshot reads throw when called off the server thread, and revive reports bad input as a
 * failure result instead of throwing. A revive request is checked for a null request, the calling
 * thread and the helper's server before the manager does the work.
 */
package de.selrivik.better_revive.internal;

import de.selrivik.better_revive.api.PermanentDeathService;
import de.selrivik.better_revive.api.PermanentDeathSnapshot;
import de.selrivik.better_revive.api.PermanentReviveRequest;
import de.selrivik.better_revive.api.PermanentReviveResult;
import de.selrivik.better_revive.util.DownedPlayerManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

@InternalBetterReviveApi
public final class InternalPermanentDeathService implements PermanentDeathService {

    @Override
    public boolean isPermanentlyDead(UUID id) {
        // A null id is reported as not permanently dead instead of raising an error.
        return id != null && DownedPlayerManager.isPermanentlyDead(id);
    }

    @Override
    public boolean hasPendingRevive(UUID id) {
        // A null id counts as having no pending revive.
        return id != null && DownedPlayerManager.hasPendingPermanentRevive(id);
    }

    @Override
    public List<PermanentDeathSnapshot> players(MinecraftServer server) {
        // Snapshots need the server, so this throws an IllegalStateException off the server thread
        // rather than returning an empty list.
        requireServerThread(server);
        return DownedPlayerManager.getPermanentDeathSnapshots(server);
    }

    @Override
    public Optional<PermanentDeathSnapshot> player(MinecraftServer server, UUID id) {
        requireServerThread(server);
        // The thread check runs first, so a null id on the wrong thread still throws.
        return id == null
                ? Optional.empty()
                : DownedPlayerManager.getPermanentDeathSnapshot(server, id);
    }

    @Override
    public PermanentReviveResult revive(PermanentReviveRequest request) {
        if (request == null) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.INVALID_REQUEST,
                    "request is null");
        }
        MinecraftServer server = request.server();
        // Unlike the read methods, a wrong thread here gives a failure result, so revive never
        // throws for these checks.
        if (server == null || !server.isSameThread()) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.INVALID_REQUEST,
                    "permanent revive must run on the logical server thread");
        }
        // A helper is optional, but when one is given its level must belong to the same server
        // instance as the request.
        if (request.helper() != null && request.helper().level().getServer() != server) {
            return PermanentReviveResult.failure(PermanentReviveResult.Status.INVALID_REQUEST,
                    "helper belongs to another server");
        }
        return DownedPlayerManager.revivePermanent(request);
    }

    private static void requireServerThread(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException(
                    "Better Revive API reads must run on the logical server thread");
        }
    }
}
