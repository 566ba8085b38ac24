// Stand-in for net.minecraftforge.common.MinecraftForge: only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class MinecraftForge {
    public static final BusGroup EVENT_BUS = BusGroup.DEFAULT;

    private MinecraftForge() {
    }
}
