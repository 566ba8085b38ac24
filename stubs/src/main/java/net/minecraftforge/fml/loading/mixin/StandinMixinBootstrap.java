// Stand-in for net.minecraftforge.fml.loading.mixin.StandinMixinBootstrap: names the stand-in's Mixin service.
package net.minecraftforge.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Standin"; }
    @Override public String getServiceClassName() { return StandinMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
