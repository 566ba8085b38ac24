// Stand-in for net.minecraft.world.level.block.SimpleWaterloggedBlock: only what the mod calls.
package net.minecraft.world.level.block;

// Marks a block that can hold water through its WATERLOGGED property.
public interface SimpleWaterloggedBlock {
}
