package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManualReviveScreenTest {
    @TempDir
    static Path dir;

    private static GraveBlockEntity downedWithGrave(LocalClient client, ServerPlayer who) {
        who.getInventory().add(new ItemStack(Items.DIRT, 5));
        who.hurtServer(who.level(), who.damageSources().generic(), 100);
        client.tick(1);
        return (GraveBlockEntity) who.level().getBlockEntity(
                GraveRegistry.getGraveLocation(GraveRegistry.findPreferredGraveId(who.getUUID())).pos());
    }

    /** The helper's right-click on the grave (past the server's click rate limit). */
    private static void ask(ServerPlayer helper, GraveBlockEntity grave) {
        ManualReviveManager.request(helper, grave);
    }

    private static String lastOverlay(ServerPlayer who) {
        return who.getOverlayMessages().get(who.getOverlayMessages().size() - 1).getString();
    }

    /** Waits for the button, watches the dial and presses Pulse! when the needle is over the lit arc, or far from it. */
    private static void pulse(LocalClient client, boolean onTarget) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            if (!client.widget("Pulse!").active) {
                client.tick(1);
                continue;
            }
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            client.screen().extractRenderState(graphics, 0, 0, 0);
            GuiGraphicsExtractor.Fill needle = graphics.fills().stream().filter(f -> f.color() == 0xFF8FD694).findFirst().orElseThrow();
            double nearest = graphics.fills().stream().filter(f -> f.color() == 0xFFFFC95B && f.x2() - f.x1() == 5)
                    .mapToDouble(f -> Math.hypot(f.x1() - needle.x1() - 3, f.y1() - needle.y1() - 3)).min().orElseThrow();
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
            ReviveConfig.manualRevive = ReviveConfig.manualRevive.withHelperRetryCooldownSeconds(0);
            ServerPlayer bob = net.minecraft.server.Main.join(client.server, "bob", 0);
            GraveBlockEntity grave = downedWithGrave(client, client.player);

            ask(bob, grave);
            assertTrue(client.shows("bob wants to revive you. Allow?"), client.texts().toString());
            client.click("gui.no");
            assertInstanceOf(DeathScreen.class, client.screen());
            client.tick(1);
            assertEquals("The player said no.", lastOverlay(bob));

            LocalClient.pause();
            ask(bob, grave);
            client.key(KeyEvent.KEY_ESCAPE);
            client.tick(1);
            assertEquals("The player said no.", lastOverlay(bob));

            LocalClient.pause();
            ask(bob, grave);
            client.click("gui.yes");
            client.tick(1);
            assertTrue(client.shows("bob is reviving you..."), client.texts().toString());
            client.click("Stop helper");
            assertFalse(client.labels().contains("Stop helper"));
            client.tick(1);
            List<Object> toBob = SimpleChannel.sentTo(bob.getUUID());
            assertInstanceOf(ModNetworking.ManualReviveEndPayload.class, toBob.get(toBob.size() - 1));

            LocalClient.pause();
            ask(bob, grave);
            client.click("Block this player");
            client.tick(1);
            ask(bob, grave);
            assertEquals("This player does not accept your help.", lastOverlay(bob));
        }
    }

    @Test
    void theHelperPulsesRoundByRoundAndClosingCancels() throws Exception {
        try (LocalClient client = LocalClient.start(dir, "helper", false)) {
            ServerPlayer bob = net.minecraft.server.Main.join(client.server, "bob", 0);
            GraveBlockEntity grave = downedWithGrave(client, bob);
            ask(client.player, grave);
            ModNetworking.ManualReviveRequestPayload request = SimpleChannel.sentTo(bob.getUUID()).stream()
                    .filter(ModNetworking.ManualReviveRequestPayload.class::isInstance)
                    .map(ModNetworking.ManualReviveRequestPayload.class::cast).findFirst().orElseThrow();
            ManualReviveManager.answerRequest(bob, request.requestId(), 1);

            assertTrue(client.shows("Reviving bob"), client.texts().toString());
            assertTrue(client.shows("Hits 0/6, misses 0/2, 30s left"), client.texts().toString());
            pulse(client, true);
            assertFalse(client.widget("Pulse!").active);
            client.tick(1);
            assertTrue(client.shows("Hits 1/6, misses 0/2"), client.texts().toString());
            pulse(client, false);
            client.tick(1);
            assertTrue(client.shows("Hits 1/6, misses 1/2"), client.texts().toString());

            client.key(KeyEvent.KEY_ESCAPE);
            assertNull(client.screen());
            client.tick(1);
            List<Object> toBob = SimpleChannel.sentTo(bob.getUUID());
            ModNetworking.ManualReviveActivePayload last = (ModNetworking.ManualReviveActivePayload) toBob.get(toBob.size() - 1);
            assertEquals(new UUID(0, 0), last.sessionId());
        }
    }
}
