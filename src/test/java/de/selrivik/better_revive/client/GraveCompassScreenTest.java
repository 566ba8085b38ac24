/*
 * Drives a full client and local server through one death to check the grave compass screen. A
 * registered screen extension adds a line, the player dies with items and XP and respawns without
 * revive, and using the main-hand item opens the screen. The test then checks the drawn grave
 * details and that "Dissolve grave" only arms a confirmation. An armed press lapses after about
 * three seconds, and a press on the confirm button within that window closes the screen and
 * removes the grave on the next tick.
 */
package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.selrivik.better_revive.api.client.BetterReviveClientApi;
import de.selrivik.better_revive.api.client.GraveScreenContext;
import de.selrivik.better_revive.api.client.GraveScreenExtension;
import de.selrivik.better_revive.client.gui.GraveCompassScreen;
import de.selrivik.better_revive.util.GraveRegistry;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraveCompassScreenTest {
    @TempDir
    static Path dir;

    @Test
    void theCompassShowsTheGraveAndDissolvesItOnASecondPressWithinThreeSeconds() throws Exception {
        // The extension builds its line from the context's coordinates, so "Marker at 0/0" below
        // shows that the grave's context reached it with x and z of 0.
        BetterReviveClientApi.registerGraveScreenExtension(new GraveScreenExtension() {
            public String id() { return "test:marker"; }
            public List<Component> extraLines(GraveScreenContext context) {
                return List.of(Component.literal("Marker at " + context.x() + "/" + context.z()));
            }
        });
        try (LocalClient client = LocalClient.start(dir, "world", false)) {
            client.player.getInventory().add(new ItemStack(Items.DIAMOND, 2));
            client.player.giveExperiencePoints(30);
            // die adds 5 dirt, so the grave holds 5 dirt plus the 2 diamonds, drawn as "Grave
            // contents 7".
            client.die();
            client.click("Respawn (no revive)");
            client.tick(1);
            UUID grave = GraveRegistry.findPreferredGraveId(client.player.getUUID());
            // Using the main-hand item is what opens the compass screen, as the next assertion
            // checks.
            client.player.connection.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));

            assertInstanceOf(GraveCompassScreen.class, client.screen());
            client.assertShows("Grave in Overworld at 0, 0, 0", "Grave contents 7   XP: 30",
                    "⏱ Time left: 03:00", "- 5x item.minecraft.dirt", "- 2x item.minecraft.diamond", "Marker at 0/0");

            client.click("Dissolve grave");
            client.tick(1);
            // One press only arms the confirmation; the grave is still registered.
            assertNotNull(GraveRegistry.getGraveLocation(grave));
            // Waiting 3.1 s lets the armed press lapse, so the next press arms it again instead of
            // dissolving.
            Thread.sleep(3100);
            client.tick(1);
            client.click("Dissolve grave");
            client.tick(1);
            assertInstanceOf(GraveCompassScreen.class, client.screen());
            assertNotNull(GraveRegistry.getGraveLocation(grave));
            client.click("Click again to confirm");
            assertNull(client.screen());
            client.tick(1);
            assertNull(GraveRegistry.getGraveLocation(grave));
        }
    }
}
