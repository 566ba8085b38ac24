// Stand-in for net.minecraft.sounds.SoundEvents: only what the mod calls.
package net.minecraft.sounds;

public class SoundEvents {
    /**
     * Each holds a plain string here; the game's SoundEvent holds an identifier.
     */
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("minecraft:entity.experience_orb.pickup");
    public static final SoundEvent DISPENSER_FAIL = new SoundEvent("minecraft:block.dispenser.fail");
    public static final SoundEvent SPLASH_POTION_THROW = new SoundEvent("minecraft:entity.splash_potion.throw");
    public static final SoundEvent SPLASH_POTION_BREAK = new SoundEvent("minecraft:entity.splash_potion.break");
    public static final SoundEvent ENDERMAN_TELEPORT = new SoundEvent("minecraft:entity.enderman.teleport");
    public static final SoundEvent RESPAWN_ANCHOR_SET_SPAWN = new SoundEvent("minecraft:block.respawn_anchor.set_spawn");
}
