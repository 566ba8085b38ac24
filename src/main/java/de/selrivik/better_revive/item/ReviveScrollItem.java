/*
 * A consumable scroll that teleports the player to a safe spot near their preferred grave. The
 * grave is chosen through GraveRegistry and its world is resolved from the registry entry, falling
 * back to the block entity's level. The scroll is used up only after a successful teleport.
 */
package de.selrivik.better_revive.item;

import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.SafeTeleportHelper;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ReviveScrollItem extends Item {
    public ReviveScrollItem(Properties settings) {
        super(settings);
    }

    /**
     * Returns SUCCESS after a teleport, FAIL when no safe spot exists near the grave, and PASS in
     * every other case, including the client side.
     */
    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);

        if (!world.isClientSide() && user instanceof ServerPlayer serverPlayer) {

            // A null preferred id skips the block entity lookup, which leads to the
            // no-active-grave message.
            UUID preferredGraveId = GraveRegistry.findPreferredGraveId(serverPlayer.getUUID());
            GraveBlockEntity activeGrave = preferredGraveId == null
                    ? null
                    : GraveRegistry.findGrave(serverPlayer.level().getServer(), preferredGraveId);

            if (activeGrave != null) {
                BlockPos gPos = activeGrave.getBlockPos();

                // The registry's dimension takes priority. The block entity's own level is used
                // only when the registry has no entry, and then only if it is a ServerLevel.
                GraveRegistry.GraveLocation loc = GraveRegistry.getGraveLocation(activeGrave.getGraveId());
                ServerLevel graveWorld = loc != null
                        ? serverPlayer.level().getServer().getLevel(loc.dimension())
                        : activeGrave.getLevel() instanceof ServerLevel serverLevel ? serverLevel : null;

                if (graveWorld != null) {
                    // The destination is searched around the block entity's position within the
                    // resolved world. A null result means no safe spot was found.
                    Vec3 destination = SafeTeleportHelper.findNearGrave(graveWorld, gPos);
                    if (destination == null) {
                        serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.no_safe_teleport"));
                        return InteractionResult.FAIL;
                    }
                    // An empty relative-flag set means the coordinates are absolute; the player's
                    // current rotation is kept.
                    serverPlayer.teleportTo(graveWorld,
                            destination.x, destination.y, destination.z,
                            Set.of(), serverPlayer.getYRot(), serverPlayer.getXRot(), true);
                    
                    // The sound plays at the grave itself, in the grave's world.
                    graveWorld.playSound(null, gPos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
                    serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.scroll_used"));
                    // Consumed only on this success path, and never for creative players.
                    if (!serverPlayer.getAbilities().instabuild) stack.shrink(1);
                    BetterReviveDiagnosticTest.observe(
                            serverPlayer,
                            BetterReviveDiagnosticTest.Feature.REVIVE_SCROLL,
                            preferredGraveId.toString()
                    );
                    return InteractionResult.SUCCESS;
                }
                // An unresolvable grave world gives the same message as having no grave at all.
                serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.no_active_grave"));
            } else {
                serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.no_active_grave"));
            }
        }

        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag type) {
        tooltip.accept(Component.translatable("tooltip.better_revive.scroll_1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.better_revive.scroll_2").withStyle(ChatFormatting.AQUA));
    }
}
