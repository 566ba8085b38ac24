/*
 * Thrown revive potion that ends on impact with a block, with an entity or with water or lava. On
 * the server it finds the nearest grave to the impact, looks up the grave owner and routes to one
 * of several outcomes. If the owner is online, downed and off cooldown, it offers a revive at the
 * potion's tier. Otherwise the thrower and owner get a message, or no-grave particles appear. The
 * entity is always discarded after a server-side hit.
 */
package de.selrivik.better_revive.entity;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.ReviveItemDefinition;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ReviveCooldown;
import de.selrivik.better_revive.util.ReviveEffectHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class RevivePotionEntity extends ThrowableItemProjectile {

    /**
     * Used as the factory passed to the entity type builder in ModEntities.
     */
    public RevivePotionEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * The carried stack starts as a tier 1 potion, which is the tier onHit derives unless the item
     * is changed.
     */
    public RevivePotionEntity(Level world, LivingEntity owner) {
        super(ModEntities.REVIVE_POTION.get(), owner, world, new ItemStack(ModItems.REVIVE_POTION_1.get()));
    }

    public RevivePotionEntity(Level world, double x, double y, double z) {
        super(ModEntities.REVIVE_POTION.get(), x, y, z, world, new ItemStack(ModItems.REVIVE_POTION_1.get()));
    }

    protected Item getDefaultItem() {
        return ModItems.REVIVE_POTION_1.get();
    }

    @Override
    public void tick() {
        // Touching water or lava counts as an impact: a synthetic downward block hit at the
        // current position is fed to onHit. Returning skips super.tick, so the potion moves no
        // further. The isRemoved check stops a second trigger after onHit has discarded it.
        if (!this.level().isClientSide() && !this.isRemoved() && (this.isInWater() || this.isInLava())) {
            this.onHit(new BlockHitResult(this.position(), Direction.DOWN, this.blockPosition(), false));
            return;
        }
        super.tick();
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // The base handling runs first on both sides; everything below is server-only, so client
        // copies never search for graves or discard themselves here.
        super.onHit(hitResult);

        if (!this.level().isClientSide()) {
            ServerLevel serverWorld = (ServerLevel) this.level();
            // Splash potion break sound
            serverWorld.playSound(null, this.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);

            BlockPos impactPos = this.blockPosition();
            // Searches the server-wide grave registry within the current dimension around the
            // impact block. A null result means no grave was close enough.
            GraveBlockEntity grave = GraveRegistry.findNearestGrave(
                    serverWorld.getServer(), serverWorld.dimension(), impactPos,
                    3,
                    64,
                    3
            );

            BetterRevive.debug("Revive potion hit at {} {} {}", impactPos.getX(), impactPos.getY(), impactPos.getZ());

            if (grave != null) {
                UUID deadPlayerId = grave.getOwnerUuid();
                ServerPlayer deadPlayer = serverWorld.getServer().getPlayerList().getPlayer(deadPlayerId);

                // Being online is not enough: the owner must still be downed. An online owner who
                // is not downed falls to the already-respawned branch below.
                if (deadPlayer != null && DownedPlayerManager.isDowned(deadPlayerId)) {
                    // While a cooldown runs, no revive is offered. The thrower gets the remaining
                    // seconds as an overlay, and the downed player gets them as a chat message.
                    if (ReviveCooldown.hasCooldown(deadPlayerId)) {
                        int remaining = ReviveCooldown.getRemainingSeconds(deadPlayerId);
                        if (this.getOwner() instanceof ServerPlayer sp) {
                            sp.sendOverlayMessage(Component.translatable("message.better_revive.cooldown_active", remaining));
                        }
                        deadPlayer.sendSystemMessage(Component.translatable("message.better_revive.cooldown_active_self", remaining));
                    } else {
                        // Tier comes from the thrown stack: 1 by default, 2 or 3 for the matching
                        // potion items. A definition from the revive API overrides both tier and
                        // method id. For example, a tier 3 potion with no such definition gives
                        // tier 3 and "better_revive:potion".
                        int tier = 1;
                        if (this.getItem().is(ModItems.REVIVE_POTION_2.get())) tier = 2;
                        if (this.getItem().is(ModItems.REVIVE_POTION_3.get())) tier = 3;
                        String methodId = "better_revive:potion";
                        Optional<ReviveItemDefinition> addonItem = BetterReviveApi.revives()
                                .identifyReviveItem(this.getItem());
                        if (addonItem.isPresent()) {
                            tier = addonItem.get().tier();
                            methodId = addonItem.get().methodId();
                        }
                        
                        UUID graveId = grave.getGraveId();
                        // With no player owner, for example a potion spawned from coordinates, the
                        // helper name is an empty string.
                        String helperName = this.getOwner() instanceof ServerPlayer sp ? sp.getName().getString() : "";
                        // The effect and the confirmation to the thrower appear only when
                        // offerRevive accepts the offer. A refused offer is silent here.
                        if (DownedPlayerManager.offerRevive(deadPlayer, graveId, tier, helperName, methodId)) {
                            ReviveEffectHelper.spawnReviveEffect(serverWorld, this.getX(), this.getY(), this.getZ());
                            if (this.getOwner() instanceof ServerPlayer sp) {
                                sp.sendOverlayMessage(Component.translatable("message.better_revive.revive_offer_sent"));
                            }
                        }
                    }
                } else if (deadPlayer != null) {
                    if (this.getOwner() instanceof ServerPlayer sp) {
                        sp.sendOverlayMessage(Component.translatable("message.better_revive.player_already_respawned"));
                    }
                } else {
                    if (this.getOwner() instanceof ServerPlayer sp) {
                        sp.sendOverlayMessage(Component.translatable("message.better_revive.player_offline"));
                    }
                }
            } else {
                // No grave in range: only particles are shown, and no player is messaged.
                ReviveEffectHelper.spawnNoGraveParticles(serverWorld, this.getX(), this.getY(), this.getZ());
            }
            // Discarding in every server branch makes each potion resolve exactly once, whatever
            // the outcome.
            this.discard();
        }
    }
}
