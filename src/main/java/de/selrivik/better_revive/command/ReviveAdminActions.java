/*
 * Applies admin menu actions sent by a client to the live revive config and the grave state.
 * handle records each action with the diagnostic test and dispatches on the action type to a
 * validating setter or a report. Afterwards it always schedules a config sync to all players.
 * Numeric setters reject out-of-range values with a chat message and leave config untouched.
 * Accepted changes write the static ReviveConfig fields, or replace manualRevive with the value
 * returned by its with-methods, and then call save. Identifier actions parse the raw string first,
 * and additions are also checked against the server's registries.
 */
package de.selrivik.better_revive.command;

import de.selrivik.better_revive.config.ManualReviveConfig;
import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;
import de.selrivik.better_revive.config.ManualReviveEffectConfig;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.network.ConfigSyncManager;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.util.DisplayCleanupManager;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ReviveCooldown;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class ReviveAdminActions {
    private ReviveAdminActions() {
    }

    public static void handle(ServerPlayer player, ModNetworking.AdminMenuActionPayload payload) {
        MinecraftServer server = player.level().getServer();
        // The action is observed before any validation, so rejected or no-op actions are still
        // recorded by the diagnostic test.
        BetterReviveDiagnosticTest.observe(player,
                BetterReviveDiagnosticTest.Feature.ADMIN_ACTION,
                payload.action().name());
        switch (payload.action()) {
            case SET_XP -> setNumber(
                    player,
                    payload.numberValue(),
                    0,
                    100,
                    value -> ReviveConfig.xpPercentage = value
            );
            case SET_COOLDOWN -> setNumber(
                    player,
                    payload.numberValue(),
                    0,
                    86_400,
                    value -> ReviveConfig.cooldownSeconds = value
            );
            case SET_GRAVE_DURATION -> setNumber(
                    player,
                    payload.numberValue(),
                    30,
                    604_800,
                    value -> ReviveConfig.graveDurationSeconds = value
            );
            case SET_COLLECTION_DURATION -> setNumber(
                    player,
                    payload.numberValue(),
                    30,
                    604_800,
                    value -> ReviveConfig.collectionDurationSeconds = value
            );
            case SET_OFFER_DURATION -> setNumber(
                    player,
                    payload.numberValue(),
                    5,
                    300,
                    value -> ReviveConfig.reviveOfferDurationSeconds = value
            );
            case SET_TEXT_INTERVAL -> setNumber(
                    player,
                    payload.numberValue(),
                    1,
                    1_200,
                    value -> ReviveConfig.graveTextUpdateIntervalTicks = value
            );
            // Of the flag setters, only this one also calls refreshChunkLoading, and it does so
            // after the save.
            case SET_FORCE_LOAD -> {
                ReviveConfig.forceLoadGraveChunks = payload.booleanValue();
                ReviveConfig.save();
                GraveRegistry.refreshChunkLoading(server);
            }
            case SET_BELOW_WORLD_FINAL -> {
                ReviveConfig.belowWorldDeathsAreFinal = payload.booleanValue();
                ReviveConfig.save();
            }
            case SET_MANUAL_ENABLED -> {
                ReviveConfig.manualRevive = ReviveConfig.manualRevive.withEnabled(payload.booleanValue());
                ReviveConfig.save();
            }
            case SET_MANUAL_ALLOW_DURING_COOLDOWN -> {
                ReviveConfig.manualRevive = ReviveConfig.manualRevive
                        .withAllowDuringReviveCooldown(payload.booleanValue());
                ReviveConfig.save();
            }
            // Each manual lambda reads ReviveConfig.manualRevive when setManualNumber applies it.
            // The single changed value is therefore layered onto whatever manual settings are
            // current at that moment.
            case SET_MANUAL_DURATION -> setManualNumber(
                    player,
                    payload.numberValue(),
                    10,
                    120,
                    value -> ReviveConfig.manualRevive.withDurationSeconds(value)
            );
            case SET_MANUAL_HITS -> setManualNumber(
                    player,
                    payload.numberValue(),
                    1,
                    20,
                    value -> ReviveConfig.manualRevive.withRequiredHits(value)
            );
            case SET_MANUAL_MISSES -> setManualNumber(
                    player,
                    payload.numberValue(),
                    0,
                    20,
                    value -> ReviveConfig.manualRevive.withAllowedMisses(value)
            );
            case SET_MANUAL_RETRY_COOLDOWN -> setManualNumber(
                    player,
                    payload.numberValue(),
                    0,
                    600,
                    value -> ReviveConfig.manualRevive.withHelperRetryCooldownSeconds(value)
            );
            case SET_MANUAL_HEALTH -> setManualNumber(
                    player,
                    payload.numberValue(),
                    1,
                    40,
                    value -> ReviveConfig.manualRevive.withReviveHealthHalfHearts(value)
            );
            case SET_MANUAL_REVIVE_LOCK -> setManualNumber(
                    player,
                    payload.numberValue(),
                    0,
                    86_400,
                    value -> ReviveConfig.manualRevive.withReviveLockSeconds(value)
            );
            // The four numeric payload slots carry base speed, speed increase, maximum speed and
            // target variation in that order. The boolean slot carries alternating direction.
            case SET_MANUAL_DIFFICULTY -> setManualDifficulty(
                    player,
                    payload.numberValue(),
                    payload.secondaryNumberValue(),
                    payload.tertiaryNumberValue(),
                    payload.quaternaryNumberValue(),
                    payload.booleanValue()
            );
            // For effects, numberValue is the duration in seconds and secondaryNumberValue is the
            // amplifier.
            case UPSERT_MANUAL_EFFECT -> upsertManualEffect(
                    player,
                    payload.identifier(),
                    payload.numberValue(),
                    payload.secondaryNumberValue()
            );
            case REMOVE_MANUAL_EFFECT -> removeManualEffect(player, payload.identifier());
            // The first flag picks the list: true means final damage types, false means final
            // dimensions. The second flag chooses add (true) or remove (false).
            case ADD_DAMAGE_TYPE -> updateRule(player, payload.identifier(), true, true);
            case REMOVE_DAMAGE_TYPE -> updateRule(player, payload.identifier(), true, false);
            case ADD_DIMENSION -> updateRule(player, payload.identifier(), false, true);
            case REMOVE_DIMENSION -> updateRule(player, payload.identifier(), false, false);
            case SHOW_INFO -> showInfo(player);
            case DIAGNOSE -> showDiagnosis(player, GraveRegistry.diagnose(server));
            case REPAIR_GRAVES -> {
                // repair returns both the count of stale entries it removed and a fresh
                // diagnostic, whose healthy count is reported alongside it.
                GraveRegistry.RepairResult result = GraveRegistry.repair(server);
                player.sendSystemMessage(Component.translatable(
                        "command.better_revive.repair",
                        result.removedStaleEntries(),
                        result.diagnostic().healthy()
                ));
            }
            case CLEANUP_DISPLAYS -> cleanupDisplays(player, server);
            case RESET_CONFIG -> {
                // As after SET_FORCE_LOAD, chunk loading is refreshed once the reset has replaced
                // the world values.
                ReviveConfig.resetWorldToGlobalDefaults();
                GraveRegistry.refreshChunkLoading(server);
                player.sendSystemMessage(Component.translatable("command.better_revive.config_reset"));
            }
        }
        // This runs after every branch, including rejected input and the read-only reports such as
        // SHOW_INFO and DIAGNOSE, so every admin action triggers a sync to all players.
        ConfigSyncManager.scheduleToAll(server);
    }

    private static void setNumber(
            ServerPlayer player,
            int value,
            int minimum,
            int maximum,
            IntConsumer setter
    ) {
        // Both bounds are inclusive. For SET_OFFER_DURATION, 300 is accepted, while 4 is rejected
        // with a message naming the range 5 to 300.
        if (value < minimum || value > maximum) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    minimum,
                    maximum
            ));
            return;
        }

        // The setter writes the field before save runs, so the saved config already holds the new
        // value.
        setter.accept(value);
        ReviveConfig.save();
    }

    private static void setManualNumber(
            ServerPlayer player,
            int value,
            int minimum,
            int maximum,
            IntFunction<ManualReviveConfig> setter
    ) {
        if (value < minimum || value > maximum) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    minimum,
                    maximum
            ));
            return;
        }
        // The setter builds a new manual config from the current one, and that result replaces the
        // field before saving.
        ReviveConfig.manualRevive = setter.apply(value);
        ReviveConfig.save();
    }

    private static void updateRule(
            ServerPlayer player,
            String rawIdentifier,
            boolean damageType,
            boolean add
    ) {
        String identifier;
        try {
            // Parsing turns the raw text into a single canonical string form, so equal ids compare
            // equal in the config lists. A parse failure surfaces as a RuntimeException, which the
            // catch turns into a chat message naming the raw input.
            identifier = Identifier.parse(rawIdentifier).toString();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.translatable(
                    "command.better_revive.invalid_identifier",
                    rawIdentifier
            ));
            return;
        }
        // Only additions are checked against the server. Removal accepts any parseable id, so
        // entries whose damage type or dimension is no longer present can still be taken out.
        if (add && !isAvailable(player.level().getServer(), identifier, damageType)) {
            player.sendSystemMessage(Component.translatable(
                    "command.better_revive.invalid_identifier",
                    identifier
            ));
            return;
        }

        // The change is made on a mutable copy. The field is then replaced with a List.copyOf
        // result rather than being edited in place.
        List<String> values = new ArrayList<>(damageType ? ReviveConfig.finalDamageTypes : ReviveConfig.finalDimensions);
        // A duplicate add or the removal of an absent id leaves changed false, so nothing is
        // written or saved. Adding checks contains first, so a list built here never holds the
        // same id twice.
        boolean changed = add ? !values.contains(identifier) && values.add(identifier) : values.remove(identifier);
        if (!changed) {
            return;
        }

        if (damageType) {
            ReviveConfig.finalDamageTypes = List.copyOf(values);
        } else {
            ReviveConfig.finalDimensions = List.copyOf(values);
        }
        ReviveConfig.save();
    }

    private static void setManualDifficulty(
            ServerPlayer player,
            int speedPercent,
            int speedIncreasePercent,
            int maximumSpeedPercent,
            int targetVariationPercent,
            boolean alternatingDirection
    ) {
        // The checks run in order and stop at the first failure, so at most one error message is
        // sent and no partial difficulty is stored.
        if (speedPercent < ManualReviveDifficultyConfig.MIN_SPEED_PERCENT || speedPercent > ManualReviveDifficultyConfig.MAX_SPEED_PERCENT) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    ManualReviveDifficultyConfig.MIN_SPEED_PERCENT,
                    ManualReviveDifficultyConfig.MAX_SPEED_PERCENT
            ));
            return;
        }
        if (speedIncreasePercent < ManualReviveDifficultyConfig.MIN_SPEED_INCREASE_PERCENT || speedIncreasePercent > ManualReviveDifficultyConfig.MAX_SPEED_INCREASE_PERCENT) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    ManualReviveDifficultyConfig.MIN_SPEED_INCREASE_PERCENT,
                    ManualReviveDifficultyConfig.MAX_SPEED_INCREASE_PERCENT
            ));
            return;
        }
        // The maximum speed must lie between the chosen base speed and the global maximum, so the
        // message uses speedPercent as its lower bound. For example, speed 80 with a maximum of 60
        // is rejected, and the message shows the range 80 to MAX_SPEED_PERCENT.
        if (maximumSpeedPercent < speedPercent || maximumSpeedPercent > ManualReviveDifficultyConfig.MAX_SPEED_PERCENT) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    speedPercent,
                    ManualReviveDifficultyConfig.MAX_SPEED_PERCENT
            ));
            return;
        }
        if (targetVariationPercent < ManualReviveDifficultyConfig.MIN_VARIATION_PERCENT || targetVariationPercent > ManualReviveDifficultyConfig.MAX_VARIATION_PERCENT) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    ManualReviveDifficultyConfig.MIN_VARIATION_PERCENT,
                    ManualReviveDifficultyConfig.MAX_VARIATION_PERCENT
            ));
            return;
        }
        // All four values and the direction flag are replaced together as one new difficulty
        // record.
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withDifficulty(
                new ManualReviveDifficultyConfig(
                        speedPercent,
                        speedIncreasePercent,
                        maximumSpeedPercent,
                        targetVariationPercent,
                        alternatingDirection
                )
        );
        ReviveConfig.save();
    }

    private static void upsertManualEffect(
            ServerPlayer player,
            String rawIdentifier,
            int durationSeconds,
            int amplifier
    ) {
        // The numbers are validated before the identifier is parsed. If both are bad, only the
        // number error is reported.
        if (durationSeconds < ManualReviveEffectConfig.MIN_DURATION_SECONDS || durationSeconds > ManualReviveEffectConfig.MAX_DURATION_SECONDS) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    ManualReviveEffectConfig.MIN_DURATION_SECONDS,
                    ManualReviveEffectConfig.MAX_DURATION_SECONDS
            ));
            return;
        }
        if (amplifier < ManualReviveEffectConfig.MIN_AMPLIFIER || amplifier > ManualReviveEffectConfig.MAX_AMPLIFIER) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.invalid_number",
                    ManualReviveEffectConfig.MIN_AMPLIFIER,
                    ManualReviveEffectConfig.MAX_AMPLIFIER
            ));
            return;
        }
        String identifier;
        try {
            identifier = Identifier.parse(rawIdentifier).toString();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.translatable(
                    "command.better_revive.invalid_identifier",
                    rawIdentifier
            ));
            return;
        }
        // The effect must exist in the server's registry and be harmful. Unknown ids, beneficial
        // effects and neutral effects are all refused here.
        if (!isHarmfulEffect(player.level().getServer(), identifier)) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.manual.invalid_effect",
                    identifier
            ));
            return;
        }
        // The limit counts only new ids. An id already in the list passes even when the list is
        // full, so its duration and amplifier can still be changed at the cap.
        boolean alreadyConfigured = ReviveConfig.manualRevive.effects().stream()
                .anyMatch(effect -> effect.effectId().equals(identifier));
        if (!alreadyConfigured && ReviveConfig.manualRevive.effects().size() >= ManualReviveEffectConfig.MAX_EFFECTS) {
            player.sendSystemMessage(Component.translatable(
                    "screen.better_revive.admin.manual.effect_limit",
                    ManualReviveEffectConfig.MAX_EFFECTS
            ));
            return;
        }
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withEffect(
                new ManualReviveEffectConfig(identifier, durationSeconds, amplifier)
        );
        ReviveConfig.save();
    }

    private static void removeManualEffect(ServerPlayer player, String rawIdentifier) {
        String identifier;
        try {
            identifier = Identifier.parse(rawIdentifier).toString();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.translatable(
                    "command.better_revive.invalid_identifier",
                    rawIdentifier
            ));
            return;
        }
        // There is no registry or presence check, so ids no longer registered can still be
        // removed. save runs whether or not any entry matched.
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withoutEffect(identifier);
        ReviveConfig.save();
    }

    private static boolean isHarmfulEffect(MinecraftServer server, String identifier) {
        // The identifier was already parsed successfully by the caller, so parsing it again here
        // is expected to succeed.
        ResourceKey<MobEffect> key = ResourceKey.create(
                Registries.MOB_EFFECT,
                Identifier.parse(identifier)
        );
        // An id missing from the registry gives an empty Optional and yields false, the same
        // result as a non-harmful effect.
        return server.registryAccess().lookupOrThrow(Registries.MOB_EFFECT).get(key)
                .map(effect -> effect.value().getCategory() == MobEffectCategory.HARMFUL)
                .orElse(false);
    }

    private static boolean isAvailable(MinecraftServer server, String identifier, boolean damageType) {
        if (damageType) {
            // Matching compares the string form of each registered damage type key with the
            // already canonical identifier.
            return server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).keySet().stream()
                    .anyMatch(id -> id.toString().equals(identifier));
        }
        // Dimensions are checked against the levels the server currently has loaded, not against a
        // registry.
        return server.levelKeys().stream()
                .anyMatch(key -> key.identifier().toString().equals(identifier));
    }

    private static void showInfo(ServerPlayer player) {
        // The report spans three messages: basic timings, extended settings, then live counters
        // gathered from GraveRegistry, DownedPlayerManager and ReviveCooldown.
        player.sendSystemMessage(Component.translatable(
                "screen.better_revive.admin.info_summary",
                ReviveConfig.cooldownSeconds,
                ReviveConfig.graveDurationSeconds,
                ReviveConfig.xpPercentage
        ));
        player.sendSystemMessage(Component.translatable(
                "command.better_revive.info_extended",
                ReviveConfig.reviveOfferDurationSeconds,
                ReviveConfig.graveTextUpdateIntervalTicks,
                ReviveConfig.forceLoadGraveChunks
        ));
        GraveRegistry.RuntimeStats stats = GraveRegistry.runtimeStats();
        player.sendSystemMessage(Component.translatable(
                "command.better_revive.runtime_stats",
                stats.activeGraves(),
                stats.collectionCrates(),
                DownedPlayerManager.getDownedCount(),
                ReviveCooldown.size(),
                stats.forcedChunks(),
                stats.scheduledJobs()
        ));
    }

    /**
     * This only formats a result that has already been computed. The diagnose call itself runs in
     * handle.
     */
    private static void showDiagnosis(ServerPlayer player, GraveRegistry.DiagnosticResult result) {
        player.sendSystemMessage(Component.translatable(
                "command.better_revive.diagnose",
                result.indexed(),
                result.healthy(),
                result.unavailableDimensions(),
                result.unavailableChunks(),
                result.missingBlocks(),
                result.mismatchedBlocks()
        ));
    }

    private static void cleanupDisplays(ServerPlayer player, MinecraftServer server) {
        // The requesting player is passed along with the server. Whatever the cleanup does runs
        // inside DisplayCleanupManager.start.
        DisplayCleanupManager.start(server, player);
    }
}
