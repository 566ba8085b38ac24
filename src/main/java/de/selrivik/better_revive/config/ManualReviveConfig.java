/*
 * Holds the manual revive settings, which are read and written through a Mojang serialization
 * codec and repaired by sanitized(). Decoding fills each missing key from DEFAULT. When the
 * effects key is absent, it builds the effect list from the six per-effect fields, and it
 * substitutes the default difficulty when none is given. Each with* method changes one value and
 * routes the new record through copy, which runs sanitized(), so a changed result is always
 * bounded. sanitized() hands the effect list to ManualReviveEffectConfig.sanitizeList and the
 * difficulty to ManualReviveDifficultyConfig.sanitized. Records are immutable, so a change yields
 * a new instance; the effect methods return the same instance when a request is rejected or
 * removes nothing.
 */
package de.selrivik.better_revive.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Durations are in seconds and health is in half hearts. The weakness, slowness and mining fatigue
 * duration/amplifier pairs are kept alongside effects, and they feed the effect list when effects
 * is missing on decode or null in sanitized().
 */
public record ManualReviveConfig(
        boolean enabled,
        boolean allowDuringReviveCooldown,
        int durationSeconds,
        int requiredHits,
        int allowedMisses,
        int helperRetryCooldownSeconds,
        int reviveHealthHalfHearts,
        int reviveLockSeconds,
        int weaknessSeconds,
        int weaknessAmplifier,
        int slownessSeconds,
        int slownessAmplifier,
        int miningFatigueSeconds,
        int miningFatigueAmplifier,
        List<ManualReviveEffectConfig> effects,
        ManualReviveDifficultyConfig difficulty
) {
    /**
     * DEFAULT is built directly, not through sanitized(), but all its numbers already sit inside
     * the sanitize bounds. Its three per-effect pairs (90/1, 45/0, 60/0) match
     * ManualReviveEffectConfig.DEFAULTS, so deriving a list from them gives the same three effects
     * in the same order.
     */
    public static final ManualReviveConfig DEFAULT = new ManualReviveConfig(
            true, false, 30,
            6, 2, 10,
            1, 180,
            90, 1,
            45, 0,
            60, 0,
            ManualReviveEffectConfig.DEFAULTS,
            ManualReviveDifficultyConfig.DEFAULT
    );

    /**
     * Every scalar key is optional and falls back to DEFAULT's value, and decoding does not call
     * sanitized(), so out-of-range numbers stay as written until someone sanitizes. Effects decode
     * as an Optional with no default, so a missing key is told apart from an explicit empty list:
     * "effects": [] gives an empty list, while no key at all derives effects from the per-effect
     * values. On encode, a null effects list is written as absent and a null difficulty as the
     * default.
     */
    public static final Codec<ManualReviveConfig> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.BOOL.optionalFieldOf("enabled", DEFAULT.enabled()).forGetter(ManualReviveConfig::enabled),
                    Codec.BOOL.optionalFieldOf("allowDuringReviveCooldown", DEFAULT.allowDuringReviveCooldown()).forGetter(ManualReviveConfig::allowDuringReviveCooldown),
                    Codec.INT.optionalFieldOf("durationSeconds", DEFAULT.durationSeconds()).forGetter(ManualReviveConfig::durationSeconds),
                    Codec.INT.optionalFieldOf("requiredHits", DEFAULT.requiredHits()).forGetter(ManualReviveConfig::requiredHits),
                    Codec.INT.optionalFieldOf("allowedMisses", DEFAULT.allowedMisses()).forGetter(ManualReviveConfig::allowedMisses),
                    Codec.INT.optionalFieldOf("helperRetryCooldownSeconds", DEFAULT.helperRetryCooldownSeconds()).forGetter(ManualReviveConfig::helperRetryCooldownSeconds),
                    Codec.INT.optionalFieldOf("reviveHealthHalfHearts", DEFAULT.reviveHealthHalfHearts()).forGetter(ManualReviveConfig::reviveHealthHalfHearts),
                    Codec.INT.optionalFieldOf("reviveLockSeconds", DEFAULT.reviveLockSeconds()).forGetter(ManualReviveConfig::reviveLockSeconds),
                    Codec.INT.optionalFieldOf("weaknessSeconds", DEFAULT.weaknessSeconds()).forGetter(ManualReviveConfig::weaknessSeconds),
                    Codec.INT.optionalFieldOf("weaknessAmplifier", DEFAULT.weaknessAmplifier()).forGetter(ManualReviveConfig::weaknessAmplifier),
                    Codec.INT.optionalFieldOf("slownessSeconds", DEFAULT.slownessSeconds()).forGetter(ManualReviveConfig::slownessSeconds),
                    Codec.INT.optionalFieldOf("slownessAmplifier", DEFAULT.slownessAmplifier()).forGetter(ManualReviveConfig::slownessAmplifier),
                    Codec.INT.optionalFieldOf("miningFatigueSeconds", DEFAULT.miningFatigueSeconds()).forGetter(ManualReviveConfig::miningFatigueSeconds),
                    Codec.INT.optionalFieldOf("miningFatigueAmplifier", DEFAULT.miningFatigueAmplifier()).forGetter(ManualReviveConfig::miningFatigueAmplifier),
                    ManualReviveEffectConfig.CODEC.listOf().optionalFieldOf("effects")
                            .forGetter(config -> Optional.ofNullable(config.effects())),
                    ManualReviveDifficultyConfig.CODEC.optionalFieldOf("difficulty", ManualReviveDifficultyConfig.DEFAULT)
                            .forGetter(config -> config.difficulty() == null
                                    ? ManualReviveDifficultyConfig.DEFAULT
                                    : config.difficulty())
            ).apply(instance, (enabled, allowDuringCooldown, duration, hits, misses, cooldown,
                               health, lock, weaknessSeconds, weaknessAmp,
                               slownessSeconds, slownessAmp, miningSeconds, miningAmp,
                               effects, difficulty) ->
                    new ManualReviveConfig(enabled, allowDuringCooldown, duration, hits, misses, cooldown,
                            health, lock, weaknessSeconds, weaknessAmp,
                            slownessSeconds, slownessAmp, miningSeconds, miningAmp,
                            // Configs without an effects list derive it from the legacy per-effect fields
                            effects.orElseGet(() -> legacyEffects(
                                    weaknessSeconds,
                                    weaknessAmp,
                                    slownessSeconds,
                                    slownessAmp,
                                    miningSeconds,
                                    miningAmp
                            )),
                            difficulty)));

    /**
     * Returns a bounded copy with each number clamped to the pair of limits beside it; for
     * example, durationSeconds 200 becomes 120 and requiredHits 0 becomes 1. Booleans pass through
     * unchanged. When effects is null, the list is derived from the unclamped per-effect fields
     * and then bounded by sanitizeList with the effect limits, so a weaknessAmplifier of 7 becomes
     * 4 in its own field but stays 7 in the derived weakness entry. A null difficulty is replaced
     * by the default before that record is sanitized.
     */
    public ManualReviveConfig sanitized() {
        return new ManualReviveConfig(
                enabled,
                allowDuringReviveCooldown,
                ConfigValueSanitizer.clamp(durationSeconds, 10, 120),
                ConfigValueSanitizer.clamp(requiredHits, 1, 20),
                ConfigValueSanitizer.clamp(allowedMisses, 0, 20),
                ConfigValueSanitizer.clamp(helperRetryCooldownSeconds, 0, 600),
                ConfigValueSanitizer.clamp(reviveHealthHalfHearts, 1, 40),
                ConfigValueSanitizer.clamp(reviveLockSeconds, 0, 86_400),
                ConfigValueSanitizer.clamp(weaknessSeconds, 0, 3_600),
                ConfigValueSanitizer.clamp(weaknessAmplifier, 0, 4),
                ConfigValueSanitizer.clamp(slownessSeconds, 0, 3_600),
                ConfigValueSanitizer.clamp(slownessAmplifier, 0, 4),
                ConfigValueSanitizer.clamp(miningFatigueSeconds, 0, 3_600),
                ConfigValueSanitizer.clamp(miningFatigueAmplifier, 0, 4),
                ManualReviveEffectConfig.sanitizeList(effects == null
                        ? legacyEffects(
                        weaknessSeconds,
                        weaknessAmplifier,
                        slownessSeconds,
                        slownessAmplifier,
                        miningFatigueSeconds,
                        miningFatigueAmplifier
                )
                        : effects),
                (difficulty == null ? ManualReviveDifficultyConfig.DEFAULT : difficulty).sanitized()
        );
    }

    /**
     * Changes enabled only. Like every setter below, it returns through copy, so the whole result,
     * including fields this call did not touch, comes back sanitized.
     */
    public ManualReviveConfig withEnabled(boolean value) {
        return copy(value,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Booleans are not clamped, so the value is stored as given.
     */
    public ManualReviveConfig withAllowDuringReviveCooldown(boolean value) {
        return copy(enabled,
                value,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * A value outside 10..120 is clamped by the sanitizing in copy; withDurationSeconds(5) yields
     * 10.
     */
    public ManualReviveConfig withDurationSeconds(int value) {
        return copy(enabled,
                allowDuringReviveCooldown,
                value,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Clamped to 1..20, so 0 or a negative count becomes 1.
     */
    public ManualReviveConfig withRequiredHits(int value) {
        return copy(enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                value,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Clamped to 0..20.
     */
    public ManualReviveConfig withAllowedMisses(int value) {
        return copy(enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                value,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Clamped to 0..600 seconds.
     */
    public ManualReviveConfig withHelperRetryCooldownSeconds(int value) {
        return copy(enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                value,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Clamped to 1..40 half hearts; for example, 50 becomes 40.
     */
    public ManualReviveConfig withReviveHealthHalfHearts(int value) {
        return copy(enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                value,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Clamped to 0..86 400 seconds, which is at most 24 hours.
     */
    public ManualReviveConfig withReviveLockSeconds(int value) {
        return copy(enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                value,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty
        );
    }

    /**
     * Adds an effect or replaces the entry with the same id, keyed by the normalized id.
     */
    public ManualReviveConfig withEffect(ManualReviveEffectConfig value) {
        // Normalizes the id first so lookup and storage both use the canonical form; for example,
        // " Speed " becomes "minecraft:speed". An id that fails validation comes back empty, and
        // the call then returns this unchanged.
        ManualReviveEffectConfig effect = value == null ? null : value.sanitized();
        if (effect == null || effect.effectId().isEmpty()) {
            return this;
        }
        // Works on a mutable copy because, once sanitized, the stored list is the unmodifiable
        // result of List.copyOf.
        List<ManualReviveEffectConfig> updated = new ArrayList<>(effects);
        int existing = -1;
        // Linear search by exact id. Stored ids are already normalized, so matching against the
        // normalized input finds the entry regardless of the caller's casing or spacing.
        for (int index = 0; index < updated.size(); index++) {
            if (updated.get(index).effectId().equals(effect.effectId())) {
                existing = index;
                break;
            }
        }
        // An existing id is replaced in place, so the list order is kept. A new id is appended
        // only while fewer than MAX_EFFECTS (32) entries are held; when the list is full, the
        // request is dropped and this is returned.
        if (existing >= 0) {
            updated.set(existing, effect);
        } else if (updated.size() < ManualReviveEffectConfig.MAX_EFFECTS) {
            updated.add(effect);
        } else {
            return this;
        }
        // copy runs sanitizeList over the updated list, which deduplicates by id and returns an
        // unmodifiable copy.
        return copy(
                enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                updated,
                difficulty
        );
    }

    /**
     * Removes every entry whose id equals effectId exactly. The input is not normalized, so the
     * caller must pass the stored form such as "minecraft:slowness"; "Slowness" matches nothing.
     */
    public ManualReviveConfig withoutEffect(String effectId) {
        if (effectId == null || effectId.isBlank()) {
            return this;
        }
        List<ManualReviveEffectConfig> updated = effects.stream()
                .filter(effect -> !effect.effectId().equals(effectId))
                .toList();
        // An unchanged size means no entry matched, and returning this lets a caller detect the
        // no-op by identity.
        if (updated.size() == effects.size()) {
            return this;
        }
        return copy(
                enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                updated,
                difficulty
        );
    }

    /**
     * A null difficulty becomes the default. The chosen value is then sanitized through copy, so,
     * for example, a maximum speed below the start speed is raised to the start speed.
     */
    public ManualReviveConfig withDifficulty(ManualReviveDifficultyConfig value) {
        return copy(
                enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                value == null ? ManualReviveDifficultyConfig.DEFAULT : value
        );
    }

    /**
     * Every with* method that changes something ends here. Building and sanitizing in one step is
     * what keeps every changed result within the bounds in sanitized().
     */
    private static ManualReviveConfig copy(
            boolean enabled,
            boolean allowDuringReviveCooldown,
            int durationSeconds,
            int requiredHits,
            int allowedMisses,
            int helperRetryCooldownSeconds,
            int reviveHealthHalfHearts,
            int reviveLockSeconds,
            int weaknessSeconds,
            int weaknessAmplifier,
            int slownessSeconds,
            int slownessAmplifier,
            int miningFatigueSeconds,
            int miningFatigueAmplifier,
            List<ManualReviveEffectConfig> effects,
            ManualReviveDifficultyConfig difficulty
    ) {
        return new ManualReviveConfig(enabled,
                allowDuringReviveCooldown,
                durationSeconds,
                requiredHits,
                allowedMisses,
                helperRetryCooldownSeconds,
                reviveHealthHalfHearts,
                reviveLockSeconds,
                weaknessSeconds,
                weaknessAmplifier,
                slownessSeconds,
                slownessAmplifier,
                miningFatigueSeconds,
                miningFatigueAmplifier,
                effects,
                difficulty).sanitized();
    }

    /**
     * Turns the three duration/amplifier pairs into effect entries in the fixed order weakness,
     * slowness, mining fatigue. A pair with zero or negative seconds is left out, rather than
     * being raised to the one-second minimum an effect entry would otherwise get. For example,
     * (90,1, 0,0, 60,0) yields weakness 90 s amplifier 1 and mining fatigue 60 s amplifier 0; all
     * zeros yield an empty list.
     */
    private static List<ManualReviveEffectConfig> legacyEffects(
            int weaknessSeconds,
            int weaknessAmplifier,
            int slownessSeconds,
            int slownessAmplifier,
            int miningFatigueSeconds,
            int miningFatigueAmplifier
    ) {
        List<ManualReviveEffectConfig> migrated = new ArrayList<>(3);
        if (weaknessSeconds > 0) {
            migrated.add(new ManualReviveEffectConfig("minecraft:weakness", weaknessSeconds, weaknessAmplifier));
        }
        if (slownessSeconds > 0) {
            migrated.add(new ManualReviveEffectConfig("minecraft:slowness", slownessSeconds, slownessAmplifier));
        }
        if (miningFatigueSeconds > 0) {
            migrated.add(new ManualReviveEffectConfig("minecraft:mining_fatigue", miningFatigueSeconds, miningFatigueAmplifier));
        }
        // sanitizeList clamps durations to at most 3600 and amplifiers to 0..9, and returns an
        // unmodifiable list.
        return ManualReviveEffectConfig.sanitizeList(migrated);
    }
}
