/*
 * Finds supported inventory mods that are loaded without their Better Revive bridge registered,
 * logs a warning for each, and caches that list for chat warnings. refreshAndLog rebuilds the
 * cache; warnPlayer reads it, so until the first refresh it sends nothing.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.BetterReviveApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

public final class CompatibilityAddonWarnings {
    /**
     * Each entry pairs a base mod id and display name with the bridge id its add-on must register
     * and that add-on's display name.
     */
    private static final List<Integration> INTEGRATIONS = List.of(
            new Integration("accessories", "Accessories",
                    "better_revive_accessories:inventory", "Better Revive X Accessories"),
            new Integration("curios", "Curios",
                    "better_revive_curios:inventory", "Better Revive X Curios")
    );
    /**
     * Volatile and replaced as a whole immutable list, so warnPlayer on another thread sees either
     * the old or the new complete list.
     */
    private static volatile List<Integration> missingIntegrations = List.of();

    private CompatibilityAddonWarnings() {}

    public static void refreshAndLog() {
        Set<String> registeredBridges = new HashSet<>(BetterReviveApi.registeredGraveInventoryAddonIds());
        List<Integration> missing = new ArrayList<>();
        // An integration is missing only when its base mod is loaded and its bridge id is absent;
        // e.g. Curios loaded with only the Accessories bridge registered yields just the Curios
        // entry.
        for (Integration integration : INTEGRATIONS) {
            if (!ModList.get().isLoaded(integration.baseModId())
                    || registeredBridges.contains(integration.bridgeId())) {
                continue;
            }
            missing.add(integration);
            BetterRevive.LOGGER.warn(
                    "{} is loaded, but {} did not register bridge {}. Items in {} slots are not protected by Better Revive graves.",
                    integration.baseModName(),
                    integration.addonName(),
                    integration.bridgeId(),
                    integration.baseModName()
            );
        }
        missingIntegrations = List.copyOf(missing);
    }

    public static void warnPlayer(ServerPlayer player, boolean dedicatedServer) {
        // The message key depends on whether this is a dedicated server; each missing integration
        // produces one yellow message with the base mod and add-on names.
        String key = dedicatedServer
                ? "message.better_revive.compatibility_addon_missing.server"
                : "message.better_revive.compatibility_addon_missing.singleplayer";
        for (Integration integration : missingIntegrations) {
            player.sendSystemMessage(Component.translatable(key, integration.baseModName(), integration.addonName())
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    private record Integration(String baseModId, String baseModName, String bridgeId, String addonName) {}
}
