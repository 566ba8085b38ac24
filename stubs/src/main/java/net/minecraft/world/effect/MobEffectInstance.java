// Stand-in for net.minecraft.world.effect.MobEffectInstance: only what the mod calls.
package net.minecraft.world.effect;

import java.util.Objects;
import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean showIcon() {
        return showIcon;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tickDown() {
        // A duration of -1 counts as already run out here, so the first call returns false,
        // whereas the game treats -1 as an infinite effect that never ends.
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MobEffectInstance o && effect.equals(o.effect) && duration == o.duration
                && amplifier == o.amplifier && ambient == o.ambient && visible == o.visible && showIcon == o.showIcon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(effect, duration, amplifier, ambient, visible, showIcon);
    }

    @Override
    public String toString() {
        return effect.unwrapKey().map(Object::toString).orElse("effect") + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
