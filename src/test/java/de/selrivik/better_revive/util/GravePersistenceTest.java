/*
 * Starts a real server in a JUnit temporary folder, stops it, and starts it again on the same
 * world and config paths to check that graves survive on disk. The first test creates a grave
 * through the add-on API with empty and filled slots, extra items, experience and custom data.
 * After the restart it compares the stored location and snapshot fields, then has the owner
 * right-click the grave and checks that the contents come back. The second test deletes the graves
 * index file between runs and expects two graves to be registered again once their owners join and
 * the server ticks: one made through the API, whose owner holds its compass, and one left by a
 * player's death.
 */
package de.selrivik.better_revive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveContents;
import de.selrivik.better_revive.api.GraveCreateRequest;
import de.selrivik.better_revive.api.GraveSnapshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GravePersistenceTest {
    @TempDir
    Path dir;

    /**
     * Every call uses the same world and config folders under the per-test temporary directory, so
     * a second start reads what the previous run left on disk.
     */
    private MinecraftServer start() throws Exception {
        return Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
    }

    @Test
    void aGraveAndItsIndexSurviveARestart() throws Exception {
        MinecraftServer server = start();
        ServerPlayer alice = Main.join(server, "alice", 0);
        CompoundTag note = new CompoundTag();
        note.putInt("n", 7);
        // Slots 0 and 1 are empty, so the three diamonds sit in slot 2; the 30 is the experience
        // checked after the restart and again after collection.
        GraveContents contents = new GraveContents(List.of(ItemStack.EMPTY, ItemStack.EMPTY, new ItemStack(Items.DIAMOND, 3)),
                List.of(new ItemStack(Items.EMERALD, 2)), 30);
        GraveSnapshot before = BetterReviveApi.graves().create(GraveCreateRequest.builder(alice.level(), new BlockPos(4, 0, -5),
                alice.getUUID()).ownerName("alice").temporary(true).contents(contents).customData("test:note", note).build()).grave();
        // Read before stopping so that it can be compared with the location loaded after the
        // restart.
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(before.graveId());
        server.stop();

        server = start();
        assertEquals(location, GraveRegistry.getGraveLocation(before.graveId()));
        GraveSnapshot after = BetterReviveApi.graves().find(server, before.graveId()).orElseThrow();
        // Expiry must be the stored instant rather than recomputed at load, so it has to equal the
        // value from before the restart.
        assertEquals(List.of("alice", before.expiresAtMs(), true, note, 30), List.of(after.ownerName(), after.expiresAtMs(),
                after.temporary(), after.customData("test:note"), after.contents().experience()));
        alice = Main.join(server, "alice", 0);
        // Collecting should keep the slot layout, with 3 diamonds in slot 2. The extra emeralds
        // are only counted, so their slot is not checked, and the 30 experience is added to the
        // player's total.
        GraveFixtures.click(alice, before.position());
        assertEquals("[3 minecraft:diamond, 2, 30]",
                List.of(alice.getInventory().getItem(2), alice.getInventory().countItem(Items.EMERALD), alice.totalExperience).toString());
        server.stop();
    }

    @Test
    void aGraveLostFromTheIndexIsRecoveredFromItsCompassOrNearTheRecordedDeath() throws Exception {
        MinecraftServer server = start();
        ServerPlayer alice = Main.join(server, "alice", 0);
        ServerPlayer bob = Main.join(server, "bob", 0);
        UUID aliceGrave = GraveFixtures.grave(alice, new BlockPos(4, 0, 4), 600_000, List.of(), new ItemStack(Items.DIAMOND));
        // The compass is only asserted after twenty server ticks have run.
        for (int tick = 0; tick < 20; tick++) server.tick();
        assertTrue(CompassHelper.hasCompass(alice, aliceGrave));
        bob.setPos(-6.5, 0, -6.5);
        bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND));
        // 100 damage kills bob while he holds a diamond in slot 0, so his grave comes from a death
        // rather than from the API.
        bob.hurtServer(bob.level(), bob.damageSources().generic(), 100f);
        UUID bobGrave = GraveRegistry.findActiveGrave(server, bob.getUUID()).getGraveId();
        server.stop();
        // Removing the index file after the stop drops both registrations, which the first
        // assertion after the restart confirms.
        Files.delete(dir.resolve("world/data/better_revive/graves.dat"));

        server = start();
        assertFalse(GraveRegistry.isRegistered(aliceGrave) || GraveRegistry.isRegistered(bobGrave));
        alice = Main.join(server, "alice", 0);
        bob = Main.join(server, "bob", 0);
        // Re-registering both graves must happen within this one tick after both owners have
        // joined.
        server.tick();
        assertTrue(GraveRegistry.isRegistered(aliceGrave) && CompassHelper.hasCompass(alice, aliceGrave));
        assertEquals(bobGrave, GraveRegistry.findActiveGrave(server, bob.getUUID()).getGraveId());
        server.stop();
    }
}
