/*
 * Tests the revive scroll, which a player uses from the main hand through the item-use packet.
 * With an active grave and free space above it, the scroll teleports the holder to the block above
 * the grave and is used up. Without a grave, or with no safe spot near it, the holder stays where
 * they are and keeps the scroll. Each case is identified by the overlay message it shows.
 */
package de.selrivik.better_revive.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import de.selrivik.better_revive.util.GraveFixtures;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReviveScrollTest {
    static final BlockPos GRAVE = new BlockPos(9, 0, 4);

    @TempDir
    Path dir;
    MinecraftServer server;
    ServerPlayer alice;

    /**
     * Runs before each test, so each one gets a fresh server with the scroll in the main hand.
     */
    @BeforeEach
    void holdScroll() throws Exception {
        server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        alice = Main.join(server, "alice", 0);
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REVIVE_SCROLL.get()));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Reads the scroll; true when the holder saw the message. */
    private boolean read(String message) {
        // Sends the same use-item packet a client would. The result is true if the message appears
        // anywhere in the overlay history, not only as the newest line.
        alice.connection.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
        return GraveFixtures.texts(alice.getOverlayMessages()).contains(message);
    }

    @Test
    void theScrollTakesItsHolderToTheirGraveAndIsUsedUp() {
        GraveFixtures.grave(alice, GRAVE, 600_000, List.of());
        assertTrue(read("You were teleported to your grave."));
        // The holder lands at the centre of the block above the grave, and the scroll is used up.
        assertEquals(new Vec3(9.5, 1, 4.5), alice.position());
        assertTrue(alice.getMainHandItem().isEmpty());
    }

    @Test
    void withoutAGraveOrASafeSpotTheScrollStaysAndTheHolderStaysPut() {
        // No grave exists yet, so the first read fails and the start position is the reference for
        // the checks below.
        Vec3 start = alice.position();
        assertTrue(read("You have no active grave."));
        GraveFixtures.grave(alice, GRAVE, 600_000, List.of());
        // Fills a 7 by 6 by 7 block of stone from one to six blocks above the grave, leaving no
        // open space near it.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = 1; dy <= 6; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    server.overworld().setBlock(GRAVE.offset(dx, dy, dz), Blocks.STONE.defaultBlockState(), 3);
                }
            }
        }
        assertTrue(read("No safe spot found near your grave."));
        // Neither the position nor the stack size changed.
        assertEquals(start, alice.position());
        assertEquals(1, alice.getMainHandItem().getCount());
    }
}
