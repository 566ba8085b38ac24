// Stand-in for net.minecraft.world.level.block.LiquidBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

// A source block of a fluid (water, lava).
public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return fluid.getSource(false);
    }
}
