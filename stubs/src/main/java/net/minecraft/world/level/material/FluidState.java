// Stand-in for net.minecraft.world.level.material.FluidState: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean source;
    private final boolean falling;

    FluidState(Fluid type, boolean source, boolean falling) {
        this.type = type;
        this.source = source;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** The block this fluid stands for on its own: a water or lava source block, otherwise air. */
    public BlockState createLegacyBlock() {
        // In the game, a flowing water or lava state gives its fluid block with a level set, not
        // air as here.
        if (source && type == Fluids.WATER) {
            return Blocks.WATER.defaultBlockState();
        }
        if (source && type == Fluids.LAVA) {
            return Blocks.LAVA.defaultBlockState();
        }
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + (source ? ", source" : "") + (falling ? ", falling" : "") + "}";
    }
}
