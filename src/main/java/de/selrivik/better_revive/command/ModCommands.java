/*
 * Registers the admin command tree and gathers the registry lists that the client admin menu
 * needs. The bare command and its "menu" child both open the menu. The "test" branch starts the
 * diagnostic test and has "status" and "stop" children. Opening the menu first sends the current
 * config to the player. It then sends sorted, comma-joined lists of damage types, loaded
 * dimensions and harmful effects, each cut to stay within a fixed character cap.
 */
package de.selrivik.better_revive.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.network.ConfigSyncManager;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class ModCommands {
    private ModCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requirement on the root node also gates every child, so the "test" branch needs both
        // isAdmin and testCommandAvailable to pass.
        event.getDispatcher().register(Commands.literal("betterrevive")
                .requires(ModCommands::isAdmin)
                .executes(ModCommands::openMenu)
                .then(Commands.literal("menu").executes(ModCommands::openMenu))
                .then(Commands.literal("test")
                        .requires(ModCommands::testCommandAvailable)
                        .executes(context -> BetterReviveDiagnosticTest.start(context.getSource()))
                        .then(Commands.literal("status")
                                .executes(context -> BetterReviveDiagnosticTest.status(context.getSource())))
                        .then(Commands.literal("stop")
                                .executes(context -> BetterReviveDiagnosticTest.stop(context.getSource()))))
        );
    }

    public static boolean isAdmin(CommandSourceStack source) {
        PermissionSet permissions = source.permissions();
        // A level-based permission set passes at gamemaster level or above. Any other kind of set
        // passes only when it is the all-permissions instance itself, because the comparison is by
        // identity.
        if (permissions instanceof LevelBasedPermissionSet level) {
            return level.level().isEqualOrHigherThan(PermissionLevel.GAMEMASTERS);
        }
        return permissions == PermissionSet.ALL_PERMISSIONS;
    }

    public static boolean isTestAdmin(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_OWNER);
    }

    private static boolean testCommandAvailable(CommandSourceStack source) {
        // The isRunning alternative keeps the test branch reachable while a test runs, even after
        // diagnostic test mode is switched off in config, so status and stop still work.
        return isTestAdmin(source)
                && (ReviveConfig.isDiagnosticTestModeEnabled() || BetterReviveDiagnosticTest.isRunning(source.getServer()));
    }

    private static int openMenu(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getPlayerOrException throws for sources without a player, such as the server console, so
        // the command fails for them instead of opening anything.
        ServerPlayer player = context.getSource().getPlayerOrException();
        MinecraftServer server = context.getSource().getServer();
        List<String> damageTypes = server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).keySet().stream()
                .map(Identifier::toString)
                .sorted()
                .toList();
        List<String> dimensions = server.levelKeys().stream()
                .map(key -> key.identifier().toString())
                .sorted()
                .toList();
        List<String> effects = server.registryAccess().lookupOrThrow(Registries.MOB_EFFECT).listElements()
                .filter(effect -> effect.value().getCategory() == MobEffectCategory.HARMFUL)
                .map(effect -> effect.key().identifier().toString())
                .sorted()
                .toList();
        // The current config goes out before the menu payload is built and sent.
        ConfigSyncManager.sendTo(player);
        ModNetworking.sendToPlayer(player, new ModNetworking.OpenAdminMenuPayload(
                joinWithinPacketLimit(damageTypes),
                joinWithinPacketLimit(dimensions),
                joinWithinPacketLimit(effects)
        ));
        return 1;
    }

    private static String joinWithinPacketLimit(List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            // The comma separator is counted only once something is already in the builder, so the
            // first value adds just its own length.
            int addedLength = value.length() + (result.isEmpty() ? 0 : 1);
            // The loop stops at the first value that would push the total past 30,000 characters.
            // That value and all later ones are dropped, even shorter ones that might still fit.
            // For example, with 29,995 characters built, a five-character id needs 6 and is cut.
            // The cap counts chars, not encoded bytes.
            if (result.length() + addedLength > 30_000) {
                break;
            }
            if (!result.isEmpty()) {
                result.append(',');
            }
            result.append(value);
        }
        return result.toString();
    }
}
