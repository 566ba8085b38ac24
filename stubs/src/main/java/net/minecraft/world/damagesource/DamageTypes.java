// Stand-in for net.minecraft.world.damagesource.DamageTypes: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A few vanilla damage types, registered in BuiltInRegistries.DAMAGE_TYPE. */
public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");

    private DamageTypes() {
    }

    /**
     * Registers into a built-in registry when the class loads, whereas the game fills damage types
     * from data packs into a data-driven registry.
     */
    private static ResourceKey<DamageType> register(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, key, new DamageType(msgId));
        return key;
    }
}
