/*
 * Pretends that Curios and Accessories are installed through a system property and registers an
 * inventory add-on carrying the Curios bridge's namespace. After joining, alice must get a warning
 * for Accessories alone.
 */
package de.selrivik.better_revive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.GraveInventoryAddon;
import de.selrivik.better_revive.api.RegisterBetterReviveAddonsEvent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Curios and Accessories in the mods folder, and only the Curios bridge registered: a joining player hears of Accessories alone. */
class CompatibilityAddonWarningsTest {
    @Test
    void onlyTheBaseModWhoseBridgeIsMissingIsWarnedOf(@TempDir Path dir) throws Exception {
        // A system property holds for the rest of the JVM, as does the listener added to the bus.
        System.setProperty("standin.mods", "curios,accessories");
        RegisterBetterReviveAddonsEvent.BUS.addListener(event -> event.register(new GraveInventoryAddon() {
            // The namespace better_revive_curios is what marks this add-on as the Curios bridge
            // here.
            @Override public Identifier id() { return Identifier.fromNamespaceAndPath("better_revive_curios", "inventory"); }
            @Override public AddonInventoryTransaction beginCapture(ServerPlayer player) { return null; }
            @Override public void restore(ServerPlayer player, CompoundTag data) { }
        }));
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        server.tick();
        // Only messages containing "installed" are compared, and exactly one must be there.
        assertEquals(List.of("Accessories is installed, but Better Revive X Accessories is missing on the server. Those items are not kept in graves."),
                alice.getSystemMessages().stream().map(Component::getString).filter(m -> m.contains("installed")).toList());
        server.stop();
    }
}
