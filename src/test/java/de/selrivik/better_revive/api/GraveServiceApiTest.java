/*
 * Runs the grave and permanent-death services against a started server. It checks finding,
 * extending, collecting and removing graves, refusing to create one at a bad spot, and reviving
 * permanently dead players either at once or when they next log in. Each test starts its own
 * server in a temporary directory and the AfterEach method stops it, so every test must assign
 * server before it ends.
 */
package de.selrivik.better_revive.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import de.selrivik.better_revive.api.GraveOperationResult.Status;
import de.selrivik.better_revive.block.GraveBlock;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveFixtures;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraveServiceApiTest {
    /**
     * Fetched once when the class loads and reused by every test; each call names its server or
     * player explicitly.
     */
    static final GraveService GRAVES = BetterReviveApi.graves();

    @TempDir
    Path dir;
    /**
     * Set by start or by Main.startServer; stop() dereferences it after each test.
     */
    MinecraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    private ServerPlayer start(boolean hardcore, String name) throws Exception {
        server = Main.startServer(dir.resolve("world"), dir.resolve("config"), hardcore);
        return Main.join(server, name, 0);
    }

    @Test
    void anAddonFindsCreatesEditsAndCollectsAGrave() throws Exception {
        ServerPlayer alice = start(false, "alice");
        ServerPlayer bob = Main.join(server, "bob", 0);
        // The separate diamond stack lands in slot 0 of the grave's inventory, as the next
        // assertion reads, and the emerald list is kept beside it.
        UUID id = GraveFixtures.grave(alice, new BlockPos(5, 0, 5), 600_000, List.of(new ItemStack(Items.EMERALD, 2)),
                new ItemStack(Items.DIAMOND, 3));
        GraveSnapshot found = GRAVES.find(server, id).orElseThrow();
        assertEquals(3, found.contents().inventory().get(0).getCount());
        // Extending by 60_000 moves expiresAtMs forward by exactly that amount, and the result
        // carries the updated grave.
        assertEquals(found.expiresAtMs() + 60_000, GRAVES.extend(server, id, found.revision(), 60_000).grave().expiresAtMs());
        // The extend above changed the revision, so an edit that still names the old revision is
        // refused instead of being applied over newer data.
        assertEquals(Status.REVISION_CONFLICT, GRAVES.extend(server, id, found.revision(), 1_000).status());
        // Bob does not own the grave, so he is denied and the grave stays intact for Alice.
        assertEquals(Status.ACCESS_DENIED, GRAVES.collect(bob, id).status());

        assertEquals(Status.SUCCESS, GRAVES.collect(alice, id).status());
        // Collection returns both parts of the grave: the 3 diamonds and the 2 emeralds.
        assertEquals(List.of(3, 2), List.of(alice.getInventory().countItem(Items.DIAMOND), alice.getInventory().countItem(Items.EMERALD)));
        assertTrue(GRAVES.find(server, id).isEmpty());
        // The collected grave is gone, so removing it reports NOT_FOUND rather than success.
        assertEquals(Status.NOT_FOUND, GRAVES.remove(server, id, GraveRemovalMode.DROP_CONTENTS).status());
    }

    @Test
    void createIsRefusedOnOccupiedOrUnloadedSpotsAndRemovalFollowsItsMode() throws Exception {
        ServerPlayer alice = start(false, "alice");
        ServerLevel level = alice.level();
        // A position at y = -1 is rejected as INVALID_REQUEST. A position at x = 4000 reports
        // CHUNK_UNAVAILABLE instead.
        assertEquals(Status.INVALID_REQUEST, GRAVES.create(GraveCreateRequest.builder(level, new BlockPos(2, -1, 2), alice.getUUID()).build()).status());
        assertEquals(Status.CHUNK_UNAVAILABLE, GRAVES.create(GraveCreateRequest.builder(level, new BlockPos(4000, 0, 0), alice.getUUID()).build()).status());

        // A box of ±20 around the origin covers every fixture grave in this test, so it is used to
        // count dropped item entities.
        AABB area = new AABB(-20, -5, -20, 20, 5, 20);
        UUID dropped = GraveFixtures.grave(alice, new BlockPos(1, 0, 6), 600_000, List.of(), new ItemStack(Items.DIAMOND, 4));
        UUID discarded = GraveFixtures.grave(alice, new BlockPos(6, 0, 1), 600_000, List.of(), new ItemStack(Items.DIRT, 4));
        // DISCARD_CONTENTS spawns no items. It runs first, so the later count sees only the
        // dropped diamonds.
        assertEquals(Status.SUCCESS, GRAVES.remove(server, discarded, GraveRemovalMode.DISCARD_CONTENTS).status());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, area).isEmpty());
        assertEquals(Status.SUCCESS, GRAVES.remove(server, dropped, GraveRemovalMode.DROP_CONTENTS).status());
        // The 4 diamonds drop as a single item entity.
        assertEquals(4, level.getEntitiesOfClass(ItemEntity.class, area).get(0).getItem().getCount());
        // After both removals the block is air and the service lists no grave references.
        assertTrue(level.getBlockState(new BlockPos(1, 0, 6)).isAir() && GRAVES.references().isEmpty());

        UUID opened = GraveFixtures.grave(alice, new BlockPos(-4, 0, 3), 600_000, List.of(), new ItemStack(Items.DIAMOND, 2));
        // CONVERT_TO_PUBLIC_COLLECTION keeps the block, with COLLECTION set, and lets a non-owner
        // collect, unlike the private grave earlier.
        GRAVES.remove(server, opened, GraveRemovalMode.CONVERT_TO_PUBLIC_COLLECTION);
        assertTrue(level.getBlockState(new BlockPos(-4, 0, 3)).getValue(GraveBlock.COLLECTION));
        ServerPlayer bob = Main.join(server, "bob", 0);
        assertEquals(Status.SUCCESS, GRAVES.collect(bob, opened).status());
        assertEquals(2, bob.getInventory().countItem(Items.DIAMOND));
    }

    @Test
    void aPermanentlyDeadPlayerIsRevivedAtOnceOrAtTheirNextLogin() throws Exception {
        // A hardcore world, so finalizeDeath turns each death into a permanent one.
        ServerPlayer alice = start(true, "alice");
        ServerPlayer bob = Main.join(server, "bob", 0);
        for (ServerPlayer player : List.of(alice, bob)) {
            // Lethal damage followed by finalizeDeath makes each player permanently dead instead
            // of leaving them downed.
            player.hurtServer(player.level(), player.damageSources().generic(), 100f);
            DownedPlayerManager.finalizeDeath(player);
        }
        PermanentDeathService deaths = BetterReviveApi.permanentDeaths();
        assertEquals(List.of("alice", "bob"), deaths.players(server).stream().map(PermanentDeathSnapshot::playerName).toList());
        BlockPos spot = new BlockPos(8, 0, -8);
        PermanentReviveRequest aliceAtSpot = PermanentReviveRequest.builder(server, alice.getUUID(), Level.OVERWORLD, spot)
                .methodId("test:altar").health(8f).build();
        assertEquals(PermanentReviveResult.Status.SUCCESS, deaths.revive(aliceAtSpot).status());
        // The player is placed at the block centre, so the spot (8, 0, -8) becomes (8.5, 0, -7.5).
        // Survival mode and the requested health of 8 are restored.
        assertEquals(List.of(GameType.SURVIVAL, new Vec3(8.5, 0, -7.5), 8f),
                List.of(alice.gameMode.getGameModeForPlayer(), alice.position(), alice.getHealth()));
        // A second revive of the same player reports NOT_PERMANENTLY_DEAD, and a null request
        // returns INVALID_REQUEST rather than throwing.
        assertEquals(PermanentReviveResult.Status.NOT_PERMANENTLY_DEAD, deaths.revive(aliceAtSpot).status());
        assertEquals(PermanentReviveResult.Status.INVALID_REQUEST, deaths.revive(null).status());

        // Removing Bob from the player list makes him offline for the requests that follow.
        server.getPlayerList().remove(bob);
        // A request aimed at the Nether spot reports NO_SAFE_DESTINATION.
        assertEquals(PermanentReviveResult.Status.NO_SAFE_DESTINATION, deaths.revive(PermanentReviveRequest
                .builder(server, bob.getUUID(), Level.NETHER, spot).methodId("test:altar").build()).status());
        PermanentReviveRequest bobAtSpot = PermanentReviveRequest.builder(server, bob.getUUID(), Level.OVERWORLD, spot)
                .methodId("test:altar").build();
        // An offline target is queued. Repeating the same request while it is queued reports
        // ALREADY_PENDING.
        assertEquals(PermanentReviveResult.Status.QUEUED_FOR_LOGIN, deaths.revive(bobAtSpot).status());
        assertEquals(PermanentReviveResult.Status.ALREADY_PENDING, deaths.revive(bobAtSpot).status());
        // Rejoining and one server tick apply the queued revive and clear the pending entry.
        bob = Main.join(server, "bob", 0);
        server.tick();
        assertEquals(GameType.SURVIVAL, bob.gameMode.getGameModeForPlayer());
        assertFalse(deaths.hasPendingRevive(bob.getUUID()));
    }
}
