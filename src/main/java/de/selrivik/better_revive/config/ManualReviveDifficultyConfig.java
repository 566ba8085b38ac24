/*
 * Holds percentage settings for start speed, speed increase and maximum speed, plus a target
 * variation and a direction flag. Its codec fills each missing key from DEFAULT without range
 * checks. sanitized() bounds every number and keeps the maximum speed at or above the start speed,
 * and ManualReviveConfig calls it whenever that config sanitizes itself.
 */
package de.selrivik.better_revive.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record ManualReviveDifficultyConfig(
        int speedPercent,
        int speedIncreasePercent,
        int maximumSpeedPercent,
        int targetVariationPercent,
        boolean alternatingDirection
) {
    /**
     * The same 50..300 bounds apply to both speedPercent and maximumSpeedPercent.
     */
    public static final int MIN_SPEED_PERCENT = 50;
    public static final int MAX_SPEED_PERCENT = 300;
    public static final int MIN_SPEED_INCREASE_PERCENT = 0;
    public static final int MAX_SPEED_INCREASE_PERCENT = 100;
    public static final int MIN_VARIATION_PERCENT = 0;
    public static final int MAX_VARIATION_PERCENT = 100;

    public static final ManualReviveDifficultyConfig DEFAULT = new ManualReviveDifficultyConfig(
            160,
            12,
            300,
            80,
            true
    );

    /**
     * Every key is optional, so an empty object decodes to DEFAULT's values. Decoded numbers are
     * not range-checked here.
     */
    public static final Codec<ManualReviveDifficultyConfig> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.INT.optionalFieldOf("speedPercent", DEFAULT.speedPercent())
                            .forGetter(ManualReviveDifficultyConfig::speedPercent),
                    Codec.INT.optionalFieldOf("speedIncreasePercent", DEFAULT.speedIncreasePercent())
                            .forGetter(ManualReviveDifficultyConfig::speedIncreasePercent),
                    Codec.INT.optionalFieldOf("maximumSpeedPercent", DEFAULT.maximumSpeedPercent())
                            .forGetter(ManualReviveDifficultyConfig::maximumSpeedPercent),
                    Codec.INT.optionalFieldOf("targetVariationPercent", DEFAULT.targetVariationPercent())
                            .forGetter(ManualReviveDifficultyConfig::targetVariationPercent),
                    Codec.BOOL.optionalFieldOf("alternatingDirection", DEFAULT.alternatingDirection())
                            .forGetter(ManualReviveDifficultyConfig::alternatingDirection)
            ).apply(instance, ManualReviveDifficultyConfig::new));

    /**
     * The start speed is clamped first so the maximum can be raised to at least that value. For
     * example, speedPercent 200 with maximumSpeedPercent 100 gives a maximum of 200, and
     * speedPercent 20 becomes 50.
     */
    public ManualReviveDifficultyConfig sanitized() {
        int sanitizedStart = ConfigValueSanitizer.clamp(speedPercent, MIN_SPEED_PERCENT, MAX_SPEED_PERCENT);
        int sanitizedMaximum = Math.max(
                sanitizedStart,
                ConfigValueSanitizer.clamp(maximumSpeedPercent, MIN_SPEED_PERCENT, MAX_SPEED_PERCENT)
        );
        return new ManualReviveDifficultyConfig(
                sanitizedStart,
                ConfigValueSanitizer.clamp(
                        speedIncreasePercent,
                        MIN_SPEED_INCREASE_PERCENT,
                        MAX_SPEED_INCREASE_PERCENT
                ),
                sanitizedMaximum,
                ConfigValueSanitizer.clamp(
                        targetVariationPercent,
                        MIN_VARIATION_PERCENT,
                        MAX_VARIATION_PERCENT
                ),
                alternatingDirection
        );
    }
}
