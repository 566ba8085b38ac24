// Stand-in for net.minecraft.world.entity.Relative: only what the mod calls.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
