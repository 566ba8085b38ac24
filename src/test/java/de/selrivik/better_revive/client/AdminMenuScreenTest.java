/*
 * Drives the admin menu opened by "/betterrevive menu" through LocalClient. It types into boxes,
 * saves them, flips toggles, uses the sub-screens for damage types, effects and difficulty, and
 * resets the config with a confirmation step. Each check compares both ReviveConfig on the server
 * and the menu as redrawn from the synced values. Every send is followed by client ticks so the
 * request can reach the server and the sync can come back, and LocalClient.pause separates
 * consecutive sends.
 */
package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.client.AdminMenuExtension;
import de.selrivik.better_revive.api.client.BetterReviveClientApi;
import de.selrivik.better_revive.client.gui.ReviveAdminScreen;
import de.selrivik.better_revive.config.ManualReviveEffectConfig;
import de.selrivik.better_revive.config.ReviveConfig;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminMenuScreenTest {
    /**
     * Static and shared by both tests; each test uses its own world name inside it.
     */
    @TempDir
    static Path dir;

    /**
     * Runs the command as the player and ticks once so the screen can open.
     */
    private static LocalClient menu(String world) throws Exception {
        LocalClient client = LocalClient.start(dir, world, false);
        client.server.getCommands().performPrefixedCommand(client.player.createCommandSourceStack(), "/betterrevive menu");
        client.tick(1);
        assertInstanceOf(ReviveAdminScreen.class, client.screen());
        return client;
    }

    /** Types into the box, presses the Save button beside it, and lets the server apply it and sync back. */
    private static void save(LocalClient client, String box, String value) throws InterruptedException {
        client.type(box, value);
        List<? extends Object> children = client.screen().children();
        client.click((AbstractWidget) children.get(children.indexOf(client.widget(box)) + 1));
        client.tick(6);
        LocalClient.pause();
    }

    @Test
    void boxesAndTogglesSendTheirSettingAndTheMenuFollowsTheServer() throws Exception {
        try (LocalClient client = menu("settings")) {
            assertEquals(List.of("Close", "General", "Graves", "Manual", "Rules", "Tools", "XP kept (%)"), client.labels().subList(0, 7));
            client.assertShows("Share of XP stored in the grave, 0 to 100.");

            // The out-of-range 150 is refused with a hint, and xpPercentage still reads 100
            // afterwards.
            save(client, "XP kept (%)", "150");
            client.assertShows("Enter a whole number from 0 to 100.");
            assertEquals(100, ReviveConfig.xpPercentage);
            // The cooldown box is edited but never saved. After another box saves, it shows the
            // synced 60 again, so the 999 was never sent.
            client.type("Revive cooldown (s)", "999");
            save(client, "XP kept (%)", "40");
            assertEquals(40, ReviveConfig.xpPercentage);
            assertEquals(40, ClientServerConfig.current().xpPercentage());
            assertEquals("60", ((EditBox) client.widget("Revive cooldown (s)")).getValue());

            client.click("Graves");
            // The toggle's label shows its state; after the round trip the setting is On and the
            // relabelled button can be found.
            client.click("Keep grave chunks loaded: Off");
            client.tick(6);
            assertTrue(ReviveConfig.forceLoadGraveChunks);
            client.widget("Keep grave chunks loaded: On");

            client.click("Manual");
            LocalClient.pause();
            save(client, "Hits needed", "3");
            assertEquals(3, ReviveConfig.manualRevive.requiredHits());
            // Removing the effect with × drops its "Weakness 2, 90s" entry from the page.
            client.click("×");
            client.tick(6);
            assertFalse(client.labels().contains("Weakness 2, 90s"), client.labels().toString());

            // Registered while the menu is open; the page appears under Tools > Add-ons and opens
            // its own screen.
            BetterReviveClientApi.registerAdminMenuExtension(new AdminMenuExtension() {
                public String id() { return "test:page"; }
                public Component title() { return Component.literal("Test page"); }
                public Screen createScreen(Screen parent) { return new GenericMessageScreen(Component.literal("page")); }
            });
            client.click("Tools");
            client.click("Add-ons");
            client.click("Test page");
            assertInstanceOf(GenericMessageScreen.class, client.screen());
        }
    }

    @Test
    void subScreensPickEditAndConfirmBeforeSending() throws Exception {
        try (LocalClient client = menu("subscreens")) {
            Screen menu = client.screen();
            client.click("Rules");
            client.click("Add damage type");
            // "la" is typed, then "va" is typed into the rebuilt search box, so the search becomes
            // "lava" and only Lava is listed between Search and Back.
            client.type("Search", "la");
            client.tick(1); // the list is rebuilt with a new search box, which keeps the typing
            "va".chars().forEach(c -> client.screen().charTyped(new CharacterEvent(c, 0)));
            client.tick(1);
            assertEquals(List.of("Search", "+ Lava  [minecraft:lava]", "Back"), client.labels());
            // Adding is done with the "+" entry; the added type is then listed as a "-" entry that
            // removes it.
            client.click("+ Lava");
            client.tick(6);
            assertEquals(List.of("minecraft:lava"), ReviveConfig.finalDamageTypes);
            LocalClient.pause();
            client.click("- Lava  [minecraft:lava]");
            client.tick(6);
            assertEquals(List.of(), ReviveConfig.finalDamageTypes);

            client.click("Manual");
            client.click("Add effect");
            client.click("+ Poison");
            // 5000 s is outside 1 to 3600, so the save is refused.
            client.type("Duration (s)", "5000");
            client.click("Save");
            client.assertShows("Duration 1-3600 s, level 1-10.");
            client.type("Duration (s)", "20");
            // The level typed as 2 is stored as 1 in the effect config, as the assertion below
            // shows.
            client.type("Level", "2");
            LocalClient.pause();
            client.click("Save");
            client.tick(6);
            assertTrue(ReviveConfig.manualRevive.effects().contains(new ManualReviveEffectConfig("minecraft:poison", 20, 1)));

            // The button shows the current 160 % speed. 40 is refused as below 50, while 200 is
            // saved.
            client.click("Difficulty (speed 160%)");
            client.type("Start speed (%)", "40");
            client.click("Save");
            client.assertShows("Speed 50-300, increase 0-100, variation 0-100.");
            client.type("Start speed (%)", "200");
            LocalClient.pause();
            client.click("Save");
            client.tick(6);
            assertEquals(200, ReviveConfig.manualRevive.difficulty().speedPercent());

            LocalClient.pause();
            client.click("Tools");
            // Cancel returns to the menu and keeps 200. Confirm resets the speed to 160 and also
            // returns to the menu.
            client.click("Reset config");
            client.click("Cancel");
            client.tick(6);
            assertEquals(menu, client.screen());
            assertEquals(200, ReviveConfig.manualRevive.difficulty().speedPercent());
            LocalClient.pause();
            client.click("Reset config");
            client.click("Confirm");
            client.tick(6);
            assertEquals(160, ReviveConfig.manualRevive.difficulty().speedPercent());
            assertEquals(menu, client.screen());
        }
    }
}
