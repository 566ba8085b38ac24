// Stand-in for net.minecraft.core.Position: only what the mod calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
