// Stand-in for net.minecraft.world.level.material.Fluids: only what the mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", Set.of(), 0);
    public static final FlowingFluid WATER = new FlowingFluid("water", Set.of(FluidTags.WATER), 5);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", Set.of(FluidTags.LAVA), 30);

    private Fluids() {
    }
}
