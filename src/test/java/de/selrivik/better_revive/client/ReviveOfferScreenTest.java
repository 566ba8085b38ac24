/*
 * Checks how a revive offer changes the downed player's death screen. offerRevive swaps "Respawn
 * (no revive)" for "Accept revive" and "Decline". The plain buttons return once the offer expires,
 * is declined, or is accepted while a cooldown blocks it. An accepted offer with no cooldown
 * closes the screen and ends the downed state, and each change shows only after a server tick.
 */
package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ReviveCooldown;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReviveOfferScreenTest {
    @TempDir
    static Path dir;

    @Test
    void anOfferAddsAcceptAndDeclineUntilItIsAnsweredRejectedOrExpired() throws Exception {
        try (LocalClient client = LocalClient.start(dir, "world", false)) {
            UUID alice = client.player.getUUID();
            client.die();
            UUID grave = GraveRegistry.findPreferredGraveId(alice);
            // These are the buttons of the downed death screen while no offer is pending.
            List<String> downedButtons = List.of("Respawn (no revive)", "deathScreen.titleScreen");

            ReviveConfig.reviveOfferDurationSeconds = 1;
            assertTrue(DownedPlayerManager.offerRevive(client.player, grave, 2, "bob"));
            client.tick(1);
            assertEquals(List.of("Accept revive", "Decline", "deathScreen.titleScreen"), client.labels());
            client.assertShows("bob offers a tier 2 revive (0:01 left)");
            // 1.1 s outlasts the 1 s offer, so the tick after it expires the offer.
            Thread.sleep(1100);
            client.tick(1);
            assertEquals(downedButtons, client.labels());

            // Long enough that this offer cannot lapse during the rest of the test.
            ReviveConfig.reviveOfferDurationSeconds = 30;
            DownedPlayerManager.offerRevive(client.player, grave, 2, "bob");
            client.tick(1);
            client.click("Decline");
            assertEquals(downedButtons, client.labels());
            client.tick(1);
            assertEquals("You declined the revive.", client.player.getSystemMessages().get(client.player.getSystemMessages().size() - 1).getString());

            Thread.sleep(150); // the server takes one answer per 100 ms
            DownedPlayerManager.offerRevive(client.player, grave, 2, "bob");
            client.tick(1);
            // A 60 s revive cooldown makes the server reject the accept, so the client gets a new
            // death screen with the plain downed buttons.
            ReviveCooldown.setCooldown(alice, 60);
            Screen offerScreen = client.screen();
            client.click("Accept revive");
            client.tick(1);
            assertNotSame(offerScreen, client.screen());
            assertInstanceOf(DeathScreen.class, client.screen());
            assertEquals(downedButtons, client.labels());

            Thread.sleep(150);
            // With the cooldown cleared, the same accept revives the player.
            ReviveCooldown.setCooldown(alice, 0);
            DownedPlayerManager.offerRevive(client.player, grave, 2, "bob");
            client.tick(1);
            client.click("Accept revive");
            client.tick(1);
            assertNull(client.screen());
            assertFalse(DownedPlayerManager.isDowned(alice));
        }
    }
}
