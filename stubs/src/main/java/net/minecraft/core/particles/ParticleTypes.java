// Stand-in for net.minecraft.core.particles.ParticleTypes: only what the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType CRIT = new SimpleParticleType("minecraft:crit");
}
