// Stand-in for net.minecraft.util.Brightness: only what the mod calls.
package net.minecraft.util;

// Block and sky light, each 0..15.
public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

    public Brightness {
        if (block < 0 || block > 15 || sky < 0 || sky > 15) {
            throw new IllegalArgumentException("Light values must be 0..15: " + block + ", " + sky);
        }
    }
}
