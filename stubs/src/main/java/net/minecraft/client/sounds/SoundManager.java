// Stand-in for net.minecraft.client.sounds.SoundManager: only what the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Sounds are not played. */
    public void play(SoundInstance sound) {
    }
}
