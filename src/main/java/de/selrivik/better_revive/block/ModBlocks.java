/*
 * Declares the deferred registries for blocks and block entity types in the better_revive
 * namespace and registers the grave block and its block entity type into them. The entity type's
 * supplier calls GRAVE_BLOCK.get(), so it relies on the block having been registered first.
 * registerBlocks only writes a log line.
 */
package de.selrivik.better_revive.block;

import de.selrivik.better_revive.BetterRevive;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "better_revive");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "better_revive");

    public static final RegistryObject<GraveBlock> GRAVE_BLOCK = BLOCKS.register("grave", () -> {
        Identifier registryName = Identifier.fromNamespaceAndPath("better_revive", "grave");
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, registryName);
        // setId attaches the registry key to the properties before the block is constructed.
        return new GraveBlock(BlockBehaviour.Properties.of()
                .setId(key)
                .strength(-1.0f, 3600000.0f)
                .noOcclusion()
                .noTerrainParticles()
                .noLootTable());
    });

    public static final RegistryObject<BlockEntityType<GraveBlockEntity>> GRAVE_BLOCK_ENTITY = BLOCK_ENTITIES.register("grave_block_entity",
            () -> new BlockEntityType<GraveBlockEntity>(GraveBlockEntity::new, Set.of(GRAVE_BLOCK.get())));

    /**
     * Only logs a message; it registers nothing by itself.
     */
    public static void registerBlocks() {
        BetterRevive.LOGGER.info("Registering blocks for better_revive");
    }
}
