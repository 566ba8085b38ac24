// Stand-in for net.minecraft.world.level.material.Fluid: only what the mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final String name;
    private final Set<TagKey<Fluid>> tags;
    private final int tickDelay;
    private final FluidState defaultState;

    protected Fluid(String name, Set<TagKey<Fluid>> tags, int tickDelay) {
        this.name = name;
        this.tags = Set.copyOf(tags);
        this.tickDelay = tickDelay;
        this.defaultState = new FluidState(this, false, false);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    /**
     * The level is ignored here, whereas the game's lava uses a delay of 10 rather than 30 in
     * ultra-warm dimensions.
     */
    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    @Override
    public String toString() {
        return name;
    }
}
