/*
 * Revive operations for downed players. It offers status lookups by UUID, revive item
 * identification and a direct revive from a request. It also has offer, which takes a target,
 * grave, item definition and helper name and returns a boolean.
 */
package de.selrivik.better_revive.api;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface ReviveService {
    boolean isDowned(UUID playerId);
    Optional<DownedPlayerSnapshot> downedPlayer(UUID playerId);
    Optional<ReviveItemDefinition> identifyReviveItem(ItemStack stack);
    ReviveOperationResult revive(ReviveRequest request);
    boolean offer(ServerPlayer target, UUID graveId, ReviveItemDefinition definition, String helperName);
}
