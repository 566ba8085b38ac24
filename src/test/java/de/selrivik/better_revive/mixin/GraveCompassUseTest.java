/*
 * Sends grave-compass right-clicks as use-item packets straight to the connection handler and
 * checks the replies. The owner gets a GraveContentsResponsePayload with the grave's id, position,
 * remaining time, dimension and contents text. A use handled off the server thread is answered
 * only on the next server tick. A non-owner holding a copy, and the owner of a removed grave, get
 * the chat line "Grave not found." and no payload.
 */
package de.selrivik.better_revive.mixin;

import static de.selrivik.better_revive.util.GraveFixtures.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveRemovalMode;
import de.selrivik.better_revive.network.ModNetworking.GraveContentsResponsePayload;
import de.selrivik.better_revive.util.GraveFixtures;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A right-click with the grave compass reaches the mod only through ServerItemUseMixin on the use-item packet handler. */
class GraveCompassUseTest {
    @TempDir
    Path dir;

    private static void use(ServerPlayer player, InteractionHand hand) {
        // The handler runs on whichever thread calls this method, which the network-thread case
        // below relies on.
        player.connection.handleUseItem(new ServerboundUseItemPacket(hand));
    }

    private static long replies(ServerPlayer player) {
        // Counts every contents response recorded for the player, so a before-and-after difference
        // gives the replies to one use.
        return SimpleChannel.sentTo(player.getUUID()).stream().filter(GraveContentsResponsePayload.class::isInstance).count();
    }

    @Test
    void theOwnerIsSentTheGraveOthersAndGoneGravesAreNotFound() throws Exception {
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0), bob = Main.join(server, "bob", 0), carol = Main.join(server, "carol", 0);
        UUID graveId = GraveFixtures.grave(alice, new BlockPos(6, 0, -2), 600_000, List.of(), new ItemStack(Items.DIAMOND, 3));
        UUID carolsGrave = GraveFixtures.grave(carol, new BlockPos(-6, 0, 2), 600_000, List.of());
        // Twenty ticks run before any use; carol's compass is then read from her slot 0.
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }

        use(alice, InteractionHand.MAIN_HAND);
        List<Object> sent = SimpleChannel.sentTo(alice.getUUID());
        // The reply must be the last payload sent to alice.
        GraveContentsResponsePayload reply = assertInstanceOf(GraveContentsResponsePayload.class, sent.get(sent.size() - 1));
        assertFalse(reply.locationOnly());
        assertEquals(graveId, reply.markerId());
        assertEquals(List.of(6, 0, -2), List.of(reply.x(), reply.y(), reply.z()));
        // The check allows a range of 590 to 600 seconds rather than an exact value, since time
        // passes between creating the grave and the use.
        assertTrue(reply.remainingSeconds() > 590 && reply.remainingSeconds() <= 600, "" + reply.remainingSeconds());
        assertEquals("minecraft:overworld", reply.dimension());
        // Item names arrive as translation keys in double braces, after a count prefix, here "3x".
        assertTrue(reply.contents().contains("3x {{item.minecraft.diamond}}"), reply.contents());

        // a use read on the network thread is answered once, from the server thread
        Thread.sleep(510);
        long replies = replies(alice);
        // A second thread stands in for the network thread; join ensures its use has returned
        // before counting.
        Thread network = new Thread(() -> use(alice, InteractionHand.MAIN_HAND));
        network.start();
        network.join();
        assertEquals(replies, replies(alice));
        server.tick();
        assertEquals(replies + 1, replies(alice));

        // Bob holds a copy of alice's compass, so he uses a compass for a grave he does not own.
        bob.getInventory().setItem(0, alice.getInventory().getItem(0).copy());
        use(bob, InteractionHand.MAIN_HAND);
        // Carol's compass is copied before the removal and put back into her offhand afterwards,
        // which also covers the off-hand path.
        ItemStack carolsCompass = carol.getInventory().getItem(0).copy();
        BetterReviveApi.graves().remove(server, carolsGrave, GraveRemovalMode.DISCARD_CONTENTS);
        carol.getInventory().setItem(Inventory.SLOT_OFFHAND, carolsCompass);
        use(carol, InteractionHand.OFF_HAND);
        for (ServerPlayer other : List.of(bob, carol)) {
            assertTrue(texts(other.getSystemMessages()).contains("Grave not found."), texts(other.getSystemMessages()).toString());
            assertFalse(SimpleChannel.sentTo(other.getUUID()).stream().anyMatch(GraveContentsResponsePayload.class::isInstance));
        }
        server.stop();
    }
}
