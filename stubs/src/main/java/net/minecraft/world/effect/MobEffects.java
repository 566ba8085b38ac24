// Stand-in for net.minecraft.world.effect.MobEffects: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A few vanilla effects, registered in BuiltInRegistries.MOB_EFFECT. */
public class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", MobEffectCategory.BENEFICIAL, 0x33ebff);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", MobEffectCategory.HARMFUL, 0x8bafe0);
    public static final Holder<MobEffect> HASTE = register("haste", MobEffectCategory.BENEFICIAL, 0xd9c043);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", MobEffectCategory.HARMFUL, 0x4a4217);
    public static final Holder<MobEffect> STRENGTH = register("strength", MobEffectCategory.BENEFICIAL, 0xffc700);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", MobEffectCategory.BENEFICIAL, 0xcd5cab);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, 0x9146f0);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 0x1f1f23);
    public static final Holder<MobEffect> HUNGER = register("hunger", MobEffectCategory.HARMFUL, 0x587653);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 0x484d48);
    public static final Holder<MobEffect> POISON = register("poison", MobEffectCategory.HARMFUL, 0x87a363);
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 0x94a061);

    /**
     * Each effect keeps only its category and drops its colour, whereas the game's effects also
     * keep their colour and some carry attribute modifiers; only twelve vanilla effects are
     * registered here.
     */
    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        ResourceKey<MobEffect> key = ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name));
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, key, new MobEffect(category, color));
    }
}
