/*
 * Names the revive method and power tier that an item stands for.
 */
package de.selrivik.better_revive.api;

public record ReviveItemDefinition(String methodId, int tier) {
    public ReviveItemDefinition {
        if (methodId == null || methodId.isBlank() || !methodId.contains(":")) throw new IllegalArgumentException("methodId must be namespaced");
        // The tier range is inclusive, so 100 passes and 101 throws.
        if (tier < 0 || tier > 100) throw new IllegalArgumentException("tier must be between 0 and 100");
    }
}
