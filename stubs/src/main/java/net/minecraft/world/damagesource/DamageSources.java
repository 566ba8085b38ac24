// Stand-in for net.minecraft.world.damagesource.DamageSources: only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final DamageSource generic = source(DamageTypes.GENERIC, Set.of(), null, null);
    /**
     * Only this one tag is set here, whereas the game reads damage type tags from data, which give
     * these types more tags and give lava the fire tag.
     */
    private final DamageSource genericKill = source(DamageTypes.GENERIC_KILL, Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY), null, null);
    private final DamageSource fellOutOfWorld = source(DamageTypes.FELL_OUT_OF_WORLD, Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY), null, null);
    private final DamageSource lava = source(DamageTypes.LAVA, Set.of(), null, null);

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource fellOutOfWorld() {
        return fellOutOfWorld;
    }

    public DamageSource lava() {
        return lava;
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        ResourceKey<DamageType> type = causing != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION;
        return source(type, Set.of(DamageTypeTags.IS_EXPLOSION), direct, causing);
    }

    public DamageSource source(ResourceKey<DamageType> type, Set<TagKey<DamageType>> tags, Entity direct, Entity causing) {
        Holder<DamageType> holder = BuiltInRegistries.DAMAGE_TYPE.get(type).orElseThrow();
        return new DamageSource(holder, tags, direct, causing);
    }
}
