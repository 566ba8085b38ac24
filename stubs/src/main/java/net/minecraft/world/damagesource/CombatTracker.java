// Stand-in for net.minecraft.world.damagesource.CombatTracker: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastSource;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    /**
     * Keeps only the latest source, ignoring damage; vanilla keeps a list of combat entries.
     */
    public void recordDamage(DamageSource source, float damage) {
        this.lastSource = source;
    }

    public Component getDeathMessage() {
        String msgId = lastSource == null ? "generic" : lastSource.getMsgId();
        if (lastSource != null && lastSource.getEntity() != null && lastSource.getEntity() != mob) {
            return Component.translatable("death.attack." + msgId + ".player", mob.getName(), lastSource.getEntity().getName());
        }
        return Component.translatable("death.attack." + msgId, mob.getName());
    }
}
