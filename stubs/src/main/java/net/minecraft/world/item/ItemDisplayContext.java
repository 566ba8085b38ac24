// Stand-in for net.minecraft.world.item.ItemDisplayContext: only what the mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, HEAD, GUI, GROUND, FIXED
}
