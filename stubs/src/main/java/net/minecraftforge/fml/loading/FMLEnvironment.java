// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment: only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** From -Dstandin.dist=client|server (default server); the stand-in's Mixin service reads the same setting. */
    public static Dist dist = "client".equalsIgnoreCase(System.getProperty("standin.dist", "server").trim())
            ? Dist.CLIENT : Dist.DEDICATED_SERVER;
}
