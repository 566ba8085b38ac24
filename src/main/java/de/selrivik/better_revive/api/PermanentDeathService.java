/*
 * Queries and revives players marked permanently dead. Two cheap checks by UUID need no server,
 * while listing snapshots and reviving go through the server or a request that carries it.
 */
package de.selrivik.better_revive.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public interface PermanentDeathService {
    boolean isPermanentlyDead(UUID playerId);
    boolean hasPendingRevive(UUID playerId);
    List<PermanentDeathSnapshot> players(MinecraftServer server);
    Optional<PermanentDeathSnapshot> player(MinecraftServer server, UUID playerId);
    PermanentReviveResult revive(PermanentReviveRequest request);
}
