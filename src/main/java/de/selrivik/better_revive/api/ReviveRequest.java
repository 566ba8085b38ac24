/*
 * Arguments for ReviveService.revive: target, optional helper, grave, namespaced method, tier and
 * a private outcome.
 */
package de.selrivik.better_revive.api;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record ReviveRequest(ServerPlayer target, ServerPlayer helper, UUID graveId, String methodId, int tier, ReviveOutcome outcome) {
    public ReviveRequest {
        if (target == null || graveId == null) throw new IllegalArgumentException("target and graveId are required");
        if (methodId == null || methodId.isBlank() || !methodId.contains(":")) throw new IllegalArgumentException("methodId must be namespaced");
        tier = Math.max(0, tier);
        // With no outcome given, the default is 1 health, 6 food and no cooldown. A given outcome
        // is copied, so later edits by the caller do not leak in.
        outcome = outcome == null ? new ReviveOutcome(1.0F, 6, 0) : outcome.copy();
    }

    /**
     * Returns a copy each time, so changes made to it do not alter the request.
     */
    @Override public ReviveOutcome outcome() { return outcome.copy(); }
}
