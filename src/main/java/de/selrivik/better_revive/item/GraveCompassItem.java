/*
 * Builds and recognizes grave compass stacks and answers a player's use of one. createCompass
 * stores the grave's coordinates, dimension and marker id in custom data and points the compass's
 * lodestone target at the grave. isGraveCompass also accepts plain compasses flagged in custom
 * data, and migrateLegacyCompass rebuilds those as the mod's item. handleUse rate-limits the
 * player, checks ownership through GraveRegistry and looks up the grave block entity, retrying
 * once after a delay if it is not found. It then sends the location, the time left and, for the
 * owner's loaded grave, its contents to the client.
 */
package de.selrivik.better_revive.item;

import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.event.ModEvents;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ServerRateLimiter;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;

public final class GraveCompassItem {
    private GraveCompassItem() {
    }

    /**
     * The custom data is written first and is what the other methods read back. The lodestone
     * tracker passes false as its tracked flag, so the target does not depend on a lodestone block
     * existing at that position.
     */
    public static ItemStack createCompass(int x, int y, int z, String dimension, UUID graveId) {
        ItemStack stack = new ItemStack(ModItems.graveCompassItem());

        CompoundTag nbt = new CompoundTag();
        nbt.putInt("GraveX", x);
        nbt.putInt("GraveY", y);
        nbt.putInt("GraveZ", z);
        nbt.putString("GraveDim", dimension);
        nbt.putString("MarkerId", graveId.toString());
        nbt.putBoolean("IsGraveCompass", true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        try {
            // Identifier.parse throws on a malformed dimension string, which the catch below
            // absorbs.
            ResourceKey<Level> worldKey = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension));
            stack.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(worldKey, new BlockPos(x, y, z))), false));
        } catch (RuntimeException ignored) {
            // The custom data carries the complete grave location; a malformed dimension only skips the lodestone target.
        }
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("compass.better_revive.name").withStyle(ChatFormatting.GOLD));
        return stack;
    }
    
    /**
     * Two forms count: the mod's own compass item, or a vanilla compass whose custom data has
     * IsGraveCompass set; a missing flag reads as false.
     */
    public static boolean isGraveCompass(ItemStack stack) {
        if (stack.is(ModItems.graveCompassItem())) {
            return true;
        }
        
        if (!stack.is(Items.COMPASS)) return false;
        
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.copyTag().getBooleanOr("IsGraveCompass", false);
    }

    /**
     * Returns the same stack unchanged unless it is a flagged vanilla compass with a readable
     * marker id. Missing coordinates default to 0 and a missing dimension to the overworld. On
     * success a new stack is returned, so the caller has to put it in place of the old one.
     */
    public static ItemStack migrateLegacyCompass(ItemStack stack) {
        if (!stack.is(Items.COMPASS) || !isGraveCompass(stack)) return stack;

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        UUID markerId = CompassHelper.readMarkerId(stack);
        if (customData == null || markerId == null) return stack;

        CompoundTag tag = customData.copyTag();
        return createCompass(
                tag.getIntOr("GraveX", 0),
                tag.getIntOr("GraveY", 0),
                tag.getIntOr("GraveZ", 0),
                tag.getStringOr("GraveDim", "minecraft:overworld"),
                markerId
        );
    }

    /**
     * Rate-limited per player under the key "grave_compass" with a limit value of 500; a refused
     * call returns silently.
     */
    public static void handleUse(ServerPlayer player, ItemStack stack) {
        if (!ServerRateLimiter.allow(player.getUUID(), "grave_compass", 500)) return;
        handleUse(player, stack, true);
    }

    /**
     * allowRetry is false on the delayed call, so a grave that is still missing leads to at most
     * one retry.
     */
    private static void handleUse(ServerPlayer player, ItemStack stack, boolean allowRetry) {

        UUID id = CompassHelper.readMarkerId(stack);
        if (id == null) {
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_not_found"));
            return;
        }
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(id);
        // A missing registry entry and someone else's grave both get the same not-found message.
        if (location == null || !player.getUUID().equals(location.ownerUuid())) {
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_not_found"));
            return;
        }

        MinecraftServer server = player.level().getServer();
        GraveBlockEntity grave = ModEvents.findGrave(server, id);
        if (grave == null && allowRetry) {
            // The grave may not be loaded yet; retry once after a short delay.
            UUID playerId = player.getUUID();
            // The stack is copied because the held one may change before the task runs. The player
            // is looked up again by UUID in case they logged out meanwhile.
            ItemStack compass = stack.copy();
            ModEvents.queueDelayedTask(4, () -> {
                ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
                if (onlinePlayer != null) handleUse(onlinePlayer, compass, false);
            });
            return;
        }
        // ownGrave needs a found block entity whose owner matches. After a failed retry grave is
        // null, so position and expiry come from the registry entry.
        boolean ownGrave = grave != null && player.getUUID().equals(grave.getOwnerUuid());
        String contents;
        String missingAddons;
        if (ownGrave) {
            contents = grave.getContentsAsString();
            missingAddons = String.join(", ", grave.getMissingAddonIds());
        } else {
            // Keep the exact grave location even when its chunk is unloaded. Contents are
            // only available while the server can load the block entity.
            contents = "";
            missingAddons = "";
        }

        // The second field is true when only registry data is sent. Contents are capped at 32000
        // characters and missing addon ids at 4000.
        ModNetworking.sendToPlayer(player, new ModNetworking.GraveContentsResponsePayload(
                truncateForNetwork(contents, 32000),
                !ownGrave,
                id,
                !ownGrave ? location.pos().getX() : grave.getBlockPos().getX(),
                !ownGrave ? location.pos().getY() : grave.getBlockPos().getY(),
                !ownGrave ? location.pos().getZ() : grave.getBlockPos().getZ(),
                location.dimension().identifier().toString(),
                !ownGrave ? remainingSeconds(location.expiresAtMs()) : remainingSeconds(grave.getEndTime()),
                truncateForNetwork(missingAddons, 4000)
        ));
        BetterReviveDiagnosticTest.observe(player, BetterReviveDiagnosticTest.Feature.GRAVE_SCREEN, id.toString());
    }

    /**
     * A non-positive expiry means none is set and yields -1. Otherwise the result rounds up: 1500
     * ms left gives (1500+999)/1000 = 2. A past time gives 0, and huge values clamp to
     * Integer.MAX_VALUE.
     */
    private static int remainingSeconds(long expiresAtMs) {
        if (expiresAtMs <= 0L) return -1;
        long remainingMillis = Math.max(0L, expiresAtMs - System.currentTimeMillis());
        return (int) Math.min(Integer.MAX_VALUE, (remainingMillis + 999L) / 1000L);
    }

    /**
     * Null or empty input gives "". Over the limit, keeps maximumCharacters-1 characters plus an
     * ellipsis, so with a limit of 4000 a 4005-character string becomes 3999 characters plus "…",
     * 4000 in total.
     */
    private static String truncateForNetwork(String value, int maximumCharacters) {
        if (value == null || value.isEmpty()) return "";
        if (value.length() <= maximumCharacters) return value;
        return value.substring(0, maximumCharacters - 1) + "…";
    }

}
