// Stand-in for net.minecraft.world.entity.LivingEntity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float maxHealth = 20.0F;
    private float health = 20.0F;
    protected boolean dead;
    private List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isDead() {
        return dead;
    }

    /** Stand-in only: PlayerList.respawn keeps the player object, which the game replaces with a new, living one. */
    public void resetDeath() {
        dead = false;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return false;
    }

    /**
     * Posts LivingDamageEvent (listeners may change the amount), takes the damage off the health and, at zero
     * health, dies from the source unless a held totem saves it.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying() || isInvulnerableTo(level, source)) {
            return false;
        }
        LivingDamageEvent event = new LivingDamageEvent(this, source, amount);
        LivingDamageEvent.BUS.post(event);
        float damage = event.getAmount();
        if (damage <= 0.0F) {
            return false;
        }
        combatTracker.recordDamage(source, damage);
        setHealth(health - damage);
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) {
            die(source);
        }
        return true;
    }

    /** A totem of undying in either hand is used up and leaves 1 health, unless the damage bypasses invulnerability. */
    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.is(Items.TOTEM_OF_UNDYING)) {
                stack.shrink(1);
                setHealth(1.0F);
                return true;
            }
        }
        return false;
    }

    /**
     * Posts LivingDeathEvent; when no listener cancels it the entity is dead and its drops are collected and
     * posted in a LivingDropsEvent, then spawned unless that event is cancelled.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (LivingDeathEvent.BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            capturedDrops = new ArrayList<>();
            dropEquipment(serverLevel);
            List<ItemEntity> drops = capturedDrops;
            capturedDrops = null;
            boolean recentlyHit = source.getEntity() instanceof Player;
            if (!LivingDropsEvent.BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit))) {
                for (ItemEntity drop : drops) {
                    serverLevel.addFreshEntity(drop);
                }
            }
        }
    }

    /** Spawns an item entity in the level, or collects it while the death drops are being gathered. */
    protected void spawnDrop(ItemEntity drop) {
        if (capturedDrops != null) {
            capturedDrops.add(drop);
        } else if (level() != null) {
            level().addFreshEntity(drop);
        }
    }

    protected void dropEquipment(ServerLevel level) {
    }

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    @Override
    public void tick() {
        activeEffects.values().removeIf(effect -> !effect.tickDown());
    }
}
