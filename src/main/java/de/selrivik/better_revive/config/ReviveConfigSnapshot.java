package de.selrivik.better_revive.config;

import java.util.List;

/** Immutable copy of the active revive settings, as synced to clients and checked by the diagnostics. */
public record ReviveConfigSnapshot(
        int cooldownSeconds,
        int graveDurationSeconds,
        int collectionDurationSeconds,
        int xpPercentage,
        boolean forceLoadGraveChunks,
        int graveTextUpdateIntervalTicks,
        int reviveOfferDurationSeconds,
        List<String> finalDamageTypes,
        List<String> finalDimensions,
        boolean belowWorldDeathsAreFinal,
        ManualReviveConfig manualRevive
) {
    public ReviveConfigSnapshot {
        finalDamageTypes = finalDamageTypes == null ? List.of() : List.copyOf(finalDamageTypes);
        finalDimensions = finalDimensions == null ? List.of() : List.copyOf(finalDimensions);
    }

    /** Returns a copy clamped to the ranges the admin actions accept; a clean config stays equal. */
    public ReviveConfigSnapshot sanitized() {
        return new ReviveConfigSnapshot(
                ConfigValueSanitizer.clamp(cooldownSeconds, 0, 86_400),
                ConfigValueSanitizer.clamp(graveDurationSeconds, 30, 604_800),
                ConfigValueSanitizer.clamp(collectionDurationSeconds, 30, 604_800),
                ConfigValueSanitizer.clamp(xpPercentage, 0, 100),
                forceLoadGraveChunks,
                ConfigValueSanitizer.clamp(graveTextUpdateIntervalTicks, 1, 1_200),
                ConfigValueSanitizer.clamp(reviveOfferDurationSeconds, 5, 300),
                finalDamageTypes,
                finalDimensions,
                belowWorldDeathsAreFinal,
                (manualRevive == null ? ManualReviveConfig.DEFAULT : manualRevive).sanitized()
        );
    }
}
