// Stand-in for net.minecraft.sounds.SoundEvent: only what the mod calls.
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
