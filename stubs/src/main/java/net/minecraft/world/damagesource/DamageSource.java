// Stand-in for net.minecraft.world.damagesource.DamageSource: only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Set<TagKey<DamageType>> tags;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Set<TagKey<DamageType>> tags, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.tags = Set.copyOf(tags);
        this.causingEntity = causingEntity;
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public DamageType type() {
        return type.value();
    }

    /**
     * Reads only the tag set passed to the constructor, whereas the game's is(tag) checks the tags
     * of the damage type itself.
     */
    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public String getMsgId() {
        return type().msgId();
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
