package de.selrivik.better_revive.compat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Provides optional Trinkets API integration.
 * Reports whether Trinkets is loaded; the save, restore and clear methods are no-ops / return empty data.
 */
public class TrinketCompat {

    public static boolean isAvailable() {
        // Only checks the loader for the mod id; no Trinkets class is referenced.
        return ModList.get().isLoaded("trinkets");
    }

    public static CompoundTag saveTrinkets(ServerPlayer player) {
        // Returns a new empty tag on every call, never null.
        return new CompoundTag();
    }

    public static void restoreTrinkets(ServerPlayer player, CompoundTag nbt) {}

    public static void clearTrinkets(ServerPlayer player) {}
}
