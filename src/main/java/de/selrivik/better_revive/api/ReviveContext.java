/*
 * Read-only facts about one revive, passed to ReviveExtension hooks. The target, grave and
 * namespaced method ID are required.
 */
package de.selrivik.better_revive.api;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record ReviveContext(ServerPlayer target, ServerPlayer helper, UUID graveId, String methodId, ReviveKind kind, int tier) {
    public ReviveContext {
        if (target == null) throw new IllegalArgumentException("target must not be null");
        if (graveId == null) throw new IllegalArgumentException("graveId must not be null");
        if (methodId == null || methodId.isBlank() || !methodId.contains(":")) throw new IllegalArgumentException("methodId must be namespaced");
        kind = kind == null ? ReviveKind.ADDON : kind;
        // A negative tier is clamped, so -3 becomes 0, and a missing kind defaults to ADDON.
        tier = Math.max(0, tier);
    }
}
