/*
 * Derives each revive round's start angle, target angle, target half-width, spin speed and
 * direction from a seed and a round number, so the same inputs always give the same round. The
 * full overload does the work; the shorter ones fill in defaults or a fixed speed. Angles are in
 * degrees, and normalize and distance compare them on a 0 to 360 circle.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;

import java.util.Random;

public final class ManualRevivePattern {
    private static final int DEFAULT_SPEED_PERCENT = 160;
    private static final int DEFAULT_SPEED_INCREASE_PERCENT = 12;
    private static final int DEFAULT_MAXIMUM_SPEED_PERCENT = 300;
    private static final int DEFAULT_TARGET_VARIATION_PERCENT = 80;
    private static final double BASE_ROTATIONS_PER_SECOND = 0.36;

    public record Round(double startAngle, double targetAngle, double halfWidth, double rotationsPerSecond, boolean clockwise) {
    }

    private ManualRevivePattern() {
    }

    public static Round round(long seed, int round) {
        return round(
                seed,
                round,
                0,
                DEFAULT_SPEED_PERCENT,
                DEFAULT_SPEED_INCREASE_PERCENT,
                DEFAULT_MAXIMUM_SPEED_PERCENT,
                DEFAULT_TARGET_VARIATION_PERCENT,
                true
        );
    }

    public static Round round(long seed, int round, int speedPercent, int targetVariationPercent) {
        return round(seed, round, 0, speedPercent, 0, speedPercent, targetVariationPercent, true);
    }

    public static Round round(long seed, int round, int speedPercent, int targetVariationPercent, boolean alternatingDirection) {
        return round(seed, round, 0, speedPercent, 0, speedPercent, targetVariationPercent, alternatingDirection);
    }

    public static Round round(long seed,
                              int round,
                              int successfulHits,
                              int startSpeedPercent,
                              int speedIncreasePercent,
                              int maximumSpeedPercent,
                              int targetVariationPercent,
                              boolean alternatingDirection) {
        // Mixing round + 1 into the seed gives every round its own reproducible Random, and round
        // 0 still differs from the bare seed.
        Random random = new Random(seed ^ (0x9E3779B97F4A7C15L * (round + 1L)));
        // Draw order is fixed: start, target, width, then direction, so moving any draw changes
        // every value after it.
        double start = random.nextDouble() * 360.0;
        double target = random.nextDouble() * 360.0;
        double variation = Math.max(ManualReviveDifficultyConfig.MIN_VARIATION_PERCENT, Math.min(ManualReviveDifficultyConfig.MAX_VARIATION_PERCENT, targetVariationPercent)) / 100.0;
        // Shrinks by 0.5 degrees per round down to 12 from round 12 on; round 4 gives 16.
        double baseHalfWidth = 18.0 - Math.min(6.0, round * 0.5);
        // Gives 1 plus or minus 0.6 times variation; with variation 0.8 the multiplier lies
        // between 0.52 and 1.48 before the 7 to 28 degree clamp.
        double widthMultiplier = 1.0 + ((random.nextDouble() * 2.0) - 1.0) * 0.60 * variation;
        double halfWidth = Math.max(7.0, Math.min(28.0, baseHalfWidth * widthMultiplier));
        int effectiveSpeedPercent = effectiveSpeedPercent(successfulHits, startSpeedPercent, speedIncreasePercent, maximumSpeedPercent);
        double speed = BASE_ROTATIONS_PER_SECOND * effectiveSpeedPercent / 100.0;
        // With alternation off no boolean is drawn and the round is always clockwise.
        return new Round(start, target, halfWidth, speed, !alternatingDirection || random.nextBoolean());
    }

    /**
     * Example with values inside the config bounds: start 160, increase 12, maximum 300 and 5 hits
     * give 220; 13 hits would give 316, capped at 300. The maximum is raised to at least start,
     * and the sum is taken in long so large hit counts cannot overflow.
     */
    public static int effectiveSpeedPercent(int successfulHits,
                                            int startSpeedPercent,
                                            int speedIncreasePercent,
                                            int maximumSpeedPercent) {
        int start = Math.max(ManualReviveDifficultyConfig.MIN_SPEED_PERCENT, Math.min(ManualReviveDifficultyConfig.MAX_SPEED_PERCENT, startSpeedPercent));
        int increase = Math.max(ManualReviveDifficultyConfig.MIN_SPEED_INCREASE_PERCENT, Math.min(ManualReviveDifficultyConfig.MAX_SPEED_INCREASE_PERCENT, speedIncreasePercent));
        int maximum = Math.max(start, Math.max(ManualReviveDifficultyConfig.MIN_SPEED_PERCENT, Math.min(ManualReviveDifficultyConfig.MAX_SPEED_PERCENT, maximumSpeedPercent)));
        long increased = start + (long) Math.max(0, successfulHits) * increase;
        return (int) Math.min(maximum, increased);
    }

    /**
     * Java's % keeps the sign, so -30 stays -30 and becomes 330.
     */
    public static double normalize(double angle) {
        double normalized = angle % 360.0;
        return normalized < 0.0 ? normalized + 360.0 : normalized;
    }

    /**
     * Shortest arc between two angles, always 0 to 180: 350 and 10 give 20.
     */
    public static double distance(double first, double second) {
        double difference = Math.abs(normalize(first) - normalize(second));
        return Math.min(difference, 360.0 - difference);
    }
}
