/*
 * Declares the mod's entity registry under the better_revive namespace and registers the revive
 * potion projectile type in it, built lazily from a supplier when the registry fires.
 */
package de.selrivik.better_revive.entity;

import de.selrivik.better_revive.BetterRevive;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "better_revive");

    /**
     * The key is rebuilt from the same namespace and path as the registration name, so renaming
     * one without the other gives a mismatched key. The type is a small 0.25 by 0.25 MISC entity
     * that is synced every tick.
     */
    public static final RegistryObject<EntityType<RevivePotionEntity>> REVIVE_POTION =
            ENTITIES.register("revive_potion",
                    () -> {
                        Identifier id = Identifier.fromNamespaceAndPath("better_revive", "revive_potion");
                        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
                        return EntityType.Builder
                                .<RevivePotionEntity>of(RevivePotionEntity::new, MobCategory.MISC)
                                .sized(0.25F, 0.25F)
                                .clientTrackingRange(4)
                                .updateInterval(1)
                                .build(key);
                    });

    /**
     * Only writes a log line; it does not itself register ENTITIES.
     */
    public static void registerEntities() {
        BetterRevive.LOGGER.info("Registering entities for better_revive");
    }
}
