/*
 * Tests the manual revive dialogs with two players on one local server: the downed player's
 * yes/no/block prompt and "Stop helper", and the helper's timed pulse screen. Requests go straight
 * through ManualReviveManager, and answers come from clicks or keys on the client screen. The
 * outcome is read on the server side from bob's overlay messages or from the packets queued to
 * bob. LocalClient.pause between requests keeps each answer outside the server's rate limit.
 */
package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ManualReviveManager;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManualReviveScreenTest {
    /**
     * Shared by both tests; each one starts its own world folder, "target" or "helper".
     */
    @TempDir
    static Path dir;

    /** The grave the helper right-clicks to ask (ManualReviveManager.request is what that click runs). */
    private static GraveBlockEntity downedWithGrave(LocalClient client, ServerPlayer who) {
        client.die(who);
        return (GraveBlockEntity) who.level().getBlockEntity(
                GraveRegistry.getGraveLocation(GraveRegistry.findPreferredGraveId(who.getUUID())).pos());
    }

    /**
     * Returns the latest action-bar text sent to the player, and fails with an index error if none
     * was sent.
     */
    private static String lastOverlay(ServerPlayer who) {
        return who.getOverlayMessages().get(who.getOverlayMessages().size() - 1).getString();
    }

    /** Waits for the button, watches the dial and presses Pulse! when the needle is over the lit arc, or far from it. */
    private static void pulse(LocalClient client, boolean onTarget) throws InterruptedException {
        // Polls for up to 5 s with 2 ms between looks; it ticks only while the button is inactive,
        // which lets the server start the next round.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            if (!client.widget("Pulse!").active) {
                client.tick(1);
                continue;
            }
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            client.screen().extractRenderState(graphics, 0, 0, 0);
            GuiGraphicsExtractor.Fill needle = graphics.fills().stream().filter(f -> f.color() == 0xFF8FD694).findFirst().orElseThrow();
            // Measures from each 5-wide lit-arc fill's corner to the needle fill's corner, offset
            // by 3 on each axis. For example, an arc at (103,50) and a needle at (100,47) give
            // hypot(0,0) = 0, a hit.
            double nearest = graphics.fills().stream().filter(f -> f.color() == 0xFFFFC95B && f.x2() - f.x1() == 5)
                    .mapToDouble(f -> Math.hypot(f.x1() - needle.x1() - 3, f.y1() - needle.y1() - 3)).min().orElseThrow();
            // A hit needs the needle within 2 units of an arc piece, while a miss waits for 40 or
            // more, so neither case lands near the border.
            if (onTarget ? nearest <= 2 : nearest >= 40) {
                client.click("Pulse!");
                return;
            }
        }
        throw new AssertionError("the needle never got there");
    }

    @Test
    void theDownedPlayerAnswersYesNoOrBlockAndCanStopTheHelper() throws Exception {
        try (LocalClient client = LocalClient.start(dir, "target", false)) {
            // With no helper retry cooldown bob can ask again after each refusal; only the answer
            // rate limit remains.
            ReviveConfig.manualRevive = ReviveConfig.manualRevive.withHelperRetryCooldownSeconds(0);
            ServerPlayer bob = net.minecraft.server.Main.join(client.server, "bob", 0);
            GraveBlockEntity grave = downedWithGrave(client, client.player);

            ManualReviveManager.request(bob, grave);
            client.assertShows("bob wants to revive you. Allow?");
            // The prompt closes back to the death screen at once, but bob's overlay arrives only
            // after a tick.
            client.click("gui.no");
            assertInstanceOf(DeathScreen.class, client.screen());
            client.tick(1);
            assertEquals("The player said no.", lastOverlay(bob));

            LocalClient.pause();
            ManualReviveManager.request(bob, grave);
            // Escape answers no, just as the button does.
            client.key(KeyEvent.KEY_ESCAPE);
            client.tick(1);
            assertEquals("The player said no.", lastOverlay(bob));

            LocalClient.pause();
            ManualReviveManager.request(bob, grave);
            client.click("gui.yes");
            client.tick(1);
            client.assertShows("bob is reviving you...");
            // The button disappears without a tick; after one tick, bob's latest packet ends the
            // session.
            client.click("Stop helper");
            assertFalse(client.labels().contains("Stop helper"));
            client.tick(1);
            List<Object> toBob = SimpleChannel.sentTo(bob.getUUID());
            assertInstanceOf(ModNetworking.ManualReviveEndPayload.class, toBob.get(toBob.size() - 1));

            LocalClient.pause();
            ManualReviveManager.request(bob, grave);
            client.click("Block this player");
            client.tick(1);
            // Asked again with no pause, because the block refuses the request itself.
            ManualReviveManager.request(bob, grave);
            assertEquals("This player does not accept your help.", lastOverlay(bob));
        }
    }

    @Test
    void theHelperPulsesRoundByRoundAndClosingCancels() throws Exception {
        try (LocalClient client = LocalClient.start(dir, "helper", false)) {
            ServerPlayer bob = net.minecraft.server.Main.join(client.server, "bob", 0);
            GraveBlockEntity grave = downedWithGrave(client, bob);
            ManualReviveManager.request(client.player, grave);
            ModNetworking.ManualReviveRequestPayload request = SimpleChannel.sentTo(bob.getUUID()).stream()
                    .filter(ModNetworking.ManualReviveRequestPayload.class::isInstance)
                    .map(ModNetworking.ManualReviveRequestPayload.class::cast).findFirst().orElseThrow();
            // Answer 1 is the one that opens the helper screen checked below.
            ManualReviveManager.answerRequest(bob, request.requestId(), 1);

            client.assertShows("Reviving bob");
            client.assertShows("Hits 0/6, misses 0/2");
            pulse(client, true);
            // After a press the button stays inactive until the server starts the next round.
            assertFalse(client.widget("Pulse!").active);
            client.tick(1);
            client.assertShows("Hits 1/6, misses 0/2");
            pulse(client, false);
            client.tick(1);
            client.assertShows("Hits 1/6, misses 1/2");

            // Escape closes the screen right away; the cancel reaches bob only after the tick.
            client.key(KeyEvent.KEY_ESCAPE);
            assertNull(client.screen());
            client.tick(1);
            List<Object> toBob = SimpleChannel.sentTo(bob.getUUID());
            ModNetworking.ManualReviveActivePayload last = (ModNetworking.ManualReviveActivePayload) toBob.get(toBob.size() - 1);
            assertEquals(new UUID(0, 0), last.sessionId());
        }
    }
}
