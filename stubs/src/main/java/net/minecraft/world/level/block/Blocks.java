// Stand-in for net.minecraft.world.level.block.Blocks: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

// A few vanilla blocks, registered in BuiltInRegistries.BLOCK.
public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noCollision().air().replaceable());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block BEDROCK = register("bedrock", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            BlockBehaviour.Properties.of().noCollision().replaceable().strength(100.0F));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            BlockBehaviour.Properties.of().noCollision().replaceable().strength(100.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    /**
     * Both campfires are plain Blocks in this stub, with no block entity and no lit property,
     * unlike Minecraft's CampfireBlock.
     */
    public static final Block CAMPFIRE = register("campfire", Block::new, BlockBehaviour.Properties.of().strength(2.0F).noOcclusion());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block::new, BlockBehaviour.Properties.of().strength(2.0F).noOcclusion());
    /**
     * Both fires are plain Blocks in this stub, with none of the behaviour of Minecraft's
     * FireBlock and SoulFireBlock, such as burning out or needing a supporting block.
     */
    public static final Block FIRE = register("fire", Block::new, BlockBehaviour.Properties.of().noCollision().replaceable().instabreak());
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, BlockBehaviour.Properties.of().noCollision().replaceable().instabreak());
    // Powder snow lets entities sink in; with no entity context it has no collision.
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, BlockBehaviour.Properties.of().noCollision().strength(0.25F));
    public static final Block BREWING_STAND = register("brewing_stand", BrewingStandBlock::new, BlockBehaviour.Properties.of().strength(0.5F).noOcclusion());

    private Blocks() {
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
