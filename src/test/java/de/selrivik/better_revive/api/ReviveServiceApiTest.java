/*
 * Drives ReviveService on a real server. A player is downed by damage, then revive requests are
 * checked for a target who is not downed, an unknown grave, an add-on veto, success and an active
 * cooldown. A static veto flag, read by a registered ReviveExtension, switches the add-on's
 * decision between calls.
 */
package de.selrivik.better_revive.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.ReviveOperationResult.Status;
import de.selrivik.better_revive.util.GraveRegistry;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReviveServiceApiTest {
    @TempDir
    Path dir;
    /**
     * Static so that the anonymous extension in the static registry can read it; it is set true
     * only around the vetoed revive.
     */
    private static boolean veto;

    /**
     * The reviver is null and the method id is "addon:code". The outcome's first value appears as
     * the revived health of 8 asserted below, and only the status is returned.
     */
    private static Status revive(ServerPlayer target, UUID graveId) {
        return BetterReviveApi.revives().revive(new ReviveRequest(target, null, graveId, "addon:code", 0,
                new ReviveOutcome(8, 15, 30))).status();
    }

    /**
     * Lethal damage leaves the player downed with an active grave, whose id is returned for the
     * revive requests.
     */
    private static UUID down(ServerPlayer player) {
        player.hurtServer(player.level(), player.damageSources().generic(), 100);
        return GraveRegistry.findActiveGrave(player.level().getServer(), player.getUUID()).getGraveId();
    }

    @Test
    void anAddonRevivesADownedPlayerAndGetsAResultCode() throws Exception {
        // Registered before the server is started, so the veto is in place for every revive in
        // this test.
        BetterReviveApi.registerReviveExtension(new ReviveExtension() {
            public String id() { return "addon:veto"; }
            public ReviveDecision beforeRevive(ReviveContext context) { return veto ? ReviveDecision.DENY : ReviveDecision.PASS; }
        });
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        ServerPlayer bob = Main.join(server, "bob", 0);
        alice.getInventory().setItem(4, new ItemStack(Items.DIAMOND));
        UUID graveId = down(alice);
        assertTrue(BetterReviveApi.revives().isDowned(alice.getUUID()));
        // Bob was never downed, so reviving him reports NOT_DOWNED.
        assertEquals(Status.NOT_DOWNED, revive(bob, graveId));
        assertEquals(Status.GRAVE_NOT_FOUND, revive(alice, UUID.randomUUID()));
        veto = true;
        // The veto cancels the revive. Alice stays downed, and slot 4 is still empty because her
        // items remain in the grave.
        assertEquals(Status.CANCELLED_BY_ADDON, revive(alice, graveId));
        assertTrue(BetterReviveApi.revives().isDowned(alice.getUUID()) && alice.getInventory().getItem(4).isEmpty());
        veto = false;

        // A successful revive puts the diamond back in slot 4, where it was before she died, and
        // unregisters the grave location.
        assertEquals(Status.SUCCESS, revive(alice, graveId));
        assertTrue(BetterReviveApi.revives().downedPlayer(alice.getUUID()).isEmpty());
        assertEquals(8, alice.getHealth());
        assertTrue(alice.getInventory().getItem(4).is(Items.DIAMOND));
        assertNull(GraveRegistry.getGraveLocation(graveId));
        // Downing Alice again right away and reviving her hits the cooldown started by the
        // successful revive.
        assertEquals(Status.COOLDOWN_ACTIVE, revive(alice, down(alice)));
        server.stop();
    }
}
