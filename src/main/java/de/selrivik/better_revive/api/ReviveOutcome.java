/*
 * Mutable settings for a revive: health, food level, cooldown seconds and up to MAX_EFFECTS potion
 * effects, set through chained setters. Effects are copied both when added and when read, so
 * callers never hold the stored instances. validate() rejects bad health and clamps the other
 * values in place.
 */
package de.selrivik.better_revive.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public final class ReviveOutcome {
    /**
     * Upper limit on stored effects. addEffect enforces it when an effect is added, and validate
     * checks it again.
     */
    public static final int MAX_EFFECTS = 32;
    private float health;
    private int foodLevel;
    private int cooldownSeconds;
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public ReviveOutcome(float health, int foodLevel, int cooldownSeconds) {
        this.health = health;
        this.foodLevel = foodLevel;
        this.cooldownSeconds = cooldownSeconds;
    }

    public float health() { return health; }
    public int foodLevel() { return foodLevel; }
    public int cooldownSeconds() { return cooldownSeconds; }
    /**
     * Each call returns new copies in an unmodifiable list, so editing them does not affect this
     * outcome.
     */
    public List<MobEffectInstance> effects() { return effects.stream().map(MobEffectInstance::new).toList(); }
    public ReviveOutcome health(float value) { health = value; return this; }
    public ReviveOutcome foodLevel(int value) { foodLevel = value; return this; }
    public ReviveOutcome cooldownSeconds(int value) { cooldownSeconds = value; return this; }
    public ReviveOutcome addEffect(MobEffectInstance value) {
        if (value == null) return this;
        // Adding a 33rd effect throws instead of being silently dropped, while a null effect is
        // ignored.
        if (effects.size() >= MAX_EFFECTS) throw new IllegalStateException("Too many revive effects");
        effects.add(new MobEffectInstance(value));
        return this;
    }
    public ReviveOutcome clearEffects() { effects.clear(); return this; }
    /**
     * Copies go through addEffect, which copies each effect again and cannot exceed the limit,
     * because this list is already within it.
     */
    public ReviveOutcome copy() { ReviveOutcome result = new ReviveOutcome(health, foodLevel, cooldownSeconds); effects.forEach(result::addEffect); return result; }

    public void validate(float maximumHealth) {
        if (!Float.isFinite(health) || health <= 0.0F) throw new IllegalArgumentException("health must be positive");
        // Health is capped at the maximum, but never below 1. With a maximum of 20, a health of 25
        // becomes 20. With a maximum of 0.5, the cap becomes 1.0.
        health = Math.min(health, Math.max(1.0F, maximumHealth));
        foodLevel = Math.max(0, Math.min(20, foodLevel));
        // The cooldown is clamped to between 0 and 86,400 seconds, one day, so -5 becomes 0 and
        // 100,000 becomes 86,400.
        cooldownSeconds = Math.max(0, Math.min(86_400, cooldownSeconds));
        if (effects.size() > MAX_EFFECTS) throw new IllegalStateException("Too many revive effects");
    }
}
