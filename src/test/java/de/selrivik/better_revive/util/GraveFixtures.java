package de.selrivik.better_revive.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveContents;
import de.selrivik.better_revive.api.GraveCreateRequest;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Shared steps of the grave tests: an add-on made grave, a right-click on a block, message texts. */
public final class GraveFixtures {
    private GraveFixtures() {
    }

    /** A grave for the owner made through the add-on service: the given stacks in slots 0.., lasting ttlMs. */
    public static UUID grave(ServerPlayer owner, BlockPos pos, long ttlMs, List<ItemStack> extra, ItemStack... slots) {
        GraveContents contents = new GraveContents(List.of(slots), extra, 0);
        return BetterReviveApi.graves().create(GraveCreateRequest.builder(owner.level(), pos, owner.getUUID())
                .ownerName(owner.getName().getString()).durationMillis(ttlMs).contents(contents).build())
                .graveOptional().orElseThrow().graveId();
    }

    /** The player right-clicks the block (the packet their client sends). */
    public static void click(ServerPlayer player, BlockPos pos) {
        player.connection.handleUseItemOn(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false), 0));
    }

    public static List<String> texts(List<Component> messages) {
        List<String> texts = new ArrayList<>();
        for (Component message : List.copyOf(messages)) {
            texts.add(message.getString());
        }
        return texts;
    }
}
