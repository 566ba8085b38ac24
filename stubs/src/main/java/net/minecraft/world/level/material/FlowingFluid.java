// Stand-in for net.minecraft.world.level.material.FlowingFluid: only what the mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

/**
 * Concrete here, while Minecraft's FlowingFluid is abstract and each fluid subclasses it.
 */
public class FlowingFluid extends Fluid {
    private final FluidState source;
    private final FluidState fallingSource;

    protected FlowingFluid(String name, Set<TagKey<Fluid>> tags, int tickDelay) {
        super(name, tags, tickDelay);
        this.source = new FluidState(this, true, false);
        this.fallingSource = new FluidState(this, true, true);
    }

    public FluidState getSource(boolean falling) {
        return falling ? fallingSource : source;
    }
}
