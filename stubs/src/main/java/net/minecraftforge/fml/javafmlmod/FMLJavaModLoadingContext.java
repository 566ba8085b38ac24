// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: only what the mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** Handed to a mod's constructor: the mod's own bus group. */
public class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(String modId) {
        this.modBusGroup = BusGroup.create(modId);
    }

    public BusGroup getModBusGroup() { return modBusGroup; }
}
