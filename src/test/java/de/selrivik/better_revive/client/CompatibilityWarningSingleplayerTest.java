/*
 * Sets the standin.mods property to curios and accessories and captures System.err while a
 * singleplayer client starts. It then checks that each mod without its bridge gets one log line
 * and one chat message to the player.
 */
package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Curios and Accessories in the mods folder and no bridge: the log and the singleplayer world's player hear of both. */
class CompatibilityWarningSingleplayerTest {
    @Test
    void bothMissingBridgesAreLoggedAndToldInTheSingleplayerWording(@TempDir Path dir) throws Exception {
        // Set before the client starts so the listed mods are seen during start-up.
        System.setProperty("standin.mods", "curios,accessories");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Redirected before start so start-up log lines land in the buffer. It is restored as soon
        // as the client is up, before the assertions run.
        System.setErr(new PrintStream(log, true));
        try (LocalClient client = LocalClient.start(dir, "world", false)) {
            System.setErr(err);
            assertTrue(log.toString().contains("Accessories is loaded, but Better Revive X Accessories did not register bridge better_revive_accessories:inventory."), log.toString());
            assertTrue(log.toString().contains("Curios is loaded, but Better Revive X Curios did not register bridge better_revive_curios:inventory."));
            // Filtering on "installed" drops unrelated system messages; Accessories is expected
            // before Curios.
            assertEquals(List.of("Accessories is installed, but Better Revive X Accessories is missing. Those items are not kept in graves.",
                            "Curios is installed, but Better Revive X Curios is missing. Those items are not kept in graves."),
                    client.player.getSystemMessages().stream().map(Component::getString).filter(m -> m.contains("installed")).toList());
        }
    }
}
