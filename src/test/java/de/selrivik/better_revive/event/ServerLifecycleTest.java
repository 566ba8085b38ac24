/*
 * Tests what happens when a server starts and stops. Starting posts the add-on registration event
 * and freezes registration. It also binds the world's own config file, so the world's cooldown of
 * 77 applies. Stopping restores the global cooldown of 60 and clears graves and downed players
 * from memory. Starting the same world again brings them back from saved data without posting the
 * registration event a second time.
 */
package de.selrivik.better_revive.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveLifecycleListener;
import de.selrivik.better_revive.api.RegisterBetterReviveAddonsEvent;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lifecycle events the stand-in server posts: about to start, started, stopping. */
class ServerLifecycleTest {
    @TempDir
    static Path dir;

    /**
     * The lambda supplies only the listener's id string, which is enough to register it.
     */
    private static GraveLifecycleListener listener(String id) {
        return () -> id;
    }

    @Test
    void startRegistersAddOnsOnceBindsAndLoadsTheWorldAndStopSavesAndClears() throws Exception {
        // An array, so the listener lambda can increment the count it captures.
        int[] posted = {0};
        RegisterBetterReviveAddonsEvent.BUS.addListener(event -> {
            posted[0]++;
            event.register(listener("test:watch"));
        });
        Path world = dir.resolve("world");
        // The world's config file is written before the server starts, so the binding at startup
        // reads 77 instead of the global default.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/better_revive.json"), "{\"cooldownSeconds\": 77}");

        MinecraftServer server = Main.startServer(world, dir.resolve("config"), false);
        assertTrue(BetterReviveApi.isRegistrationFrozen());
        assertEquals(1, BetterReviveApi.graveLifecycleListeners().size());
        assertEquals(77, ReviveConfig.cooldownSeconds);
        ServerPlayer alice = Main.join(server, "alice", 0);
        server.tick();
        UUID id = alice.getUUID();
        alice.getInventory().setItem(1, new ItemStack(Items.DIAMOND));
        // Lethal damage with a diamond in the inventory leaves a grave and a downed player, which
        // the stop and restart below must handle.
        alice.hurtServer(alice.level(), alice.damageSources().generic(), 1000.0F);
        UUID graveId = GraveRegistry.findFirstGraveId(id);
        assertNotNull(graveId);

        // After stop, the cooldown is the global 60 again, and neither the grave nor the downed
        // state is held in memory.
        server.stop();
        assertEquals(60, ReviveConfig.cooldownSeconds);
        assertFalse(GraveRegistry.isRegistered(graveId));
        assertFalse(DownedPlayerManager.isDowned(id));

        // Second start: the count stays 1, so add-ons are not registered again. The world's
        // cooldown, the grave and the downed state are all loaded back.
        server = Main.startServer(world, dir.resolve("config"), false);
        assertEquals(1, posted[0]);
        assertEquals(77, ReviveConfig.cooldownSeconds);
        assertTrue(GraveRegistry.isRegistered(graveId));
        assertTrue(DownedPlayerManager.isDowned(id));
        server.stop();
        // After the second stop, no grave is found for the player any more.
        assertNull(GraveRegistry.findFirstGraveId(id));
    }
}
