/*
 * Checks the client death screen shown while a player is downed. The screen does not pause the
 * game and shows the grave and cooldown timers. Its buttons give up and respawn, leave to the
 * title screen after a confirmation (which also gives up), or, in hardcore, leave without giving
 * up.
 */
package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.entity.ModEntities;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.ReviveCooldown;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownedScreenTest {
    /**
     * Static and shared; each test passes its own world name.
     */
    @TempDir
    static Path dir;

    private static LocalClient downed(String world, boolean hardcore) throws Exception {
        LocalClient client = LocalClient.start(dir, world, hardcore);
        client.die();
        assertInstanceOf(DeathScreen.class, client.screen());
        return client;
    }

    @Test
    void downedScreenKeepsTheGameRunningShowsTheTimersAndGivesUp() throws Exception {
        try (LocalClient client = LocalClient.start(dir, "give-up", false)) {
            // A 90 s cooldown is shown as 1:30, in minutes and seconds.
            ReviveCooldown.setCooldown(client.player.getUUID(), 90);
            client.die();
            assertInstanceOf(DeathScreen.class, client.screen());
            // Not a pause screen, so the integrated server keeps ticking while the player is
            // downed.
            assertFalse(client.screen().isPauseScreen());
            client.assertShows("Wait for another player to revive you.");
            client.assertShows("Grave time left: 3:00", "Revive cooldown: 1:30");
            assertTrue(LocalClient.MC.getEntityRenderers().containsKey(ModEntities.REVIVE_POTION.get()));

            // Giving up closes the screen at once; one tick lets the server clear the downed
            // state.
            client.click("Respawn (no revive)");
            assertNull(client.screen());
            client.tick(1);
            assertFalse(DownedPlayerManager.isDowned(client.player.getUUID()));
        }
    }

    @Test
    void titleScreenButtonAsksFirstAndThenGivesUp() throws Exception {
        try (LocalClient client = downed("title", false)) {
            // The first click only opens a confirmation, and the player is still downed. The
            // confirm button has the same label, so the second click leaves to the title screen,
            // and a server tick then clears the downed state.
            client.click("deathScreen.titleScreen");
            assertInstanceOf(ConfirmScreen.class, client.screen());
            assertTrue(DownedPlayerManager.isDowned(client.player.getUUID()));
            client.click("deathScreen.titleScreen");
            assertInstanceOf(TitleScreen.class, client.screen());
            assertNull(LocalClient.MC.level);
            client.server.tick();
            assertFalse(DownedPlayerManager.isDowned(client.player.getUUID()));
        }
    }

    @Test
    void hardcoreOffersNoRespawnAndLeavesWithoutGivingUp() throws Exception {
        try (LocalClient client = downed("hardcore", true)) {
            // Hardcore offers only the title-screen button. Cancel returns to the death screen,
            // and leaving keeps the player downed even after a server tick.
            assertEquals(List.of("deathScreen.titleScreen"), client.labels());
            client.click("deathScreen.titleScreen");
            client.click("gui.cancel");
            assertInstanceOf(DeathScreen.class, client.screen());
            client.click("deathScreen.titleScreen");
            client.click("deathScreen.titleScreen");
            assertInstanceOf(TitleScreen.class, client.screen());
            client.server.tick();
            assertTrue(DownedPlayerManager.isDowned(client.player.getUUID()));
        }
    }
}
