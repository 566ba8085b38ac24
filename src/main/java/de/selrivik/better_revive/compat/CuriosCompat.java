/*
 * Tells callers whether the Curios mod is present and offers player curio hooks; saving always
 * yields an empty tag.
 */
package de.selrivik.better_revive.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Curios integration stubs; saving, restoring and clearing currently do nothing.
 */
public class CuriosCompat {

    public static boolean isAvailable() {
        // Looks up the mod id "curios" in Forge's list of loaded mods.
        return ModList.get().isLoaded("curios");
    }

    public static net.minecraft.nbt.CompoundTag saveCurios(ServerPlayer player) {
        // A new empty tag on each call, so no instance is shared between callers.
        return new net.minecraft.nbt.CompoundTag();
    }

    public static void restoreCurios(ServerPlayer player, net.minecraft.nbt.CompoundTag nbt) {
    }

    public static void clearCurios(ServerPlayer player) {
    }
}
