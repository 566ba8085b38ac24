/*
 * Exercises graves from death to removal. A death stores the inventory, half of the XP and an
 * add-on "belt" in a grave, and the owner's click restores all of it. A failing add-on restore
 * keeps the grave and its compass. An expired grave becomes a public collection, which then
 * expires in turn. The belt add-on is registered once through the add-on registration event and
 * keeps per-player emerald counts in BELT: capture copies the count, commit clears it, and restore
 * writes it back unless beltJammed is set. Each test starts its own server, and the AfterEach
 * method stops it.
 */
package de.selrivik.better_revive.block;

import static de.selrivik.better_revive.util.GraveFixtures.click;
import static de.selrivik.better_revive.util.GraveFixtures.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.selrivik.better_revive.api.AddonInventorySnapshot;
import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.GraveInventoryAddon;
import de.selrivik.better_revive.api.RegisterBetterReviveAddonsEvent;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveFixtures;
import de.selrivik.better_revive.util.GraveRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraveLifecycleTest {
    /**
     * A box of ±20 around the origin covers the graves; it is used to check that no items were
     * dropped as entities.
     */
    static final AABB AREA = new AABB(-20, -5, -20, 20, 5, 20);
    /** An add-on inventory (a "belt" of emeralds per player) whose restore can be made to fail. */
    static final Map<UUID, Integer> BELT = new HashMap<>();
    /**
     * Read inside restore; tests set it only around the click that should fail.
     */
    static boolean beltJammed;

    @TempDir
    Path dir;
    MinecraftServer server;

    @BeforeAll
    static void registerBelt() {
        // Registers through the add-on registration event rather than a direct call, once for the
        // whole class.
        RegisterBetterReviveAddonsEvent.BUS.addListener(event -> event.register(new GraveInventoryAddon() {
            public Identifier id() { return Identifier.fromNamespaceAndPath("test", "belt"); }

            // The count is copied into the tag at capture. Commit removes the live count, so the
            // emeralds exist only in the grave, while rollback writes the copied count back. The
            // snapshot holds no item stacks.
            public AddonInventoryTransaction beginCapture(ServerPlayer player) {
                CompoundTag data = new CompoundTag();
                data.putInt("emeralds", BELT.getOrDefault(player.getUUID(), 0));
                return new AddonInventoryTransaction() {
                    public AddonInventorySnapshot snapshot() { return new AddonInventorySnapshot(data, List.of()); }
                    public void rollback() { BELT.put(player.getUUID(), data.getIntOr("emeralds", 0)); }
                    public void commit() { BELT.remove(player.getUUID()); }
                };
            }

            // Reads the stored count, defaulting to 0. Throwing while jammed makes this add-on's
            // part fail on its own.
            public void restore(ServerPlayer player, CompoundTag data) {
                if (beltJammed) throw new IllegalStateException("belt is jammed");
                BELT.put(player.getUUID(), data.getIntOr("emeralds", 0));
            }
        }));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Alice dies with items, 100 XP (half goes into graves) and 4 emeralds on her belt, then respawns. */
    private GraveBlockEntity dieAndRespawn(ServerPlayer alice) {
        // With 100 XP and 50 %, the grave stores 50 XP, as asserted later.
        ReviveConfig.xpPercentage = 50;
        alice.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        alice.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 3));
        // Slot 40 is the offhand; the grave keeps the slot indices 0, 3 and 40.
        alice.getInventory().setItem(40, new ItemStack(Items.GOLDEN_APPLE, 2));
        BELT.put(alice.getUUID(), 4);
        alice.giveExperiencePoints(100);
        alice.hurtServer(alice.level(), alice.damageSources().generic(), 100f);
        GraveBlockEntity grave = GraveRegistry.findActiveGrave(server, alice.getUUID());
        // The grave is looked up before the player respawns normally, leaving the grave behind.
        DownedPlayerManager.acceptNormalRespawn(alice);
        return grave;
    }

    @Test
    void aGraveKeepsThePlayersBelongingsAndTheOwnersClickPutsThemBack() throws Exception {
        server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        Inventory inventory = alice.getInventory();
        GraveBlockEntity grave = dieAndRespawn(alice);
        List<ItemStack> kept = grave.getApiContents().inventory();
        assertEquals("[5 minecraft:cobblestone, 3 minecraft:diamond, 2 minecraft:golden_apple, 50]",
                List.of(kept.get(0), kept.get(3), kept.get(40), grave.getTotalXp()).toString());
        // Commit has cleared the belt, and the diamonds are no longer in the player's inventory.
        assertFalse(BELT.containsKey(alice.getUUID()) || inventory.contains(new ItemStack(Items.DIAMOND)));

        UUID graveId = grave.getGraveId();
        assertTrue(CompassHelper.hasCompass(alice, graveId));
        // Dirt now fills slot 3, which the diamonds need. After the click the diamonds are back in
        // slot 3, and all 7 dirt are still in the inventory, so the dirt is displaced, not lost.
        inventory.setItem(3, new ItemStack(Items.DIRT, 7));
        int xp = alice.totalExperience;
        click(alice, grave.getBlockPos());
        assertEquals("[5 minecraft:cobblestone, 3 minecraft:diamond, 2 minecraft:golden_apple, 7, 4, 50]", List.of(inventory.getItem(0),
                inventory.getItem(3), inventory.getItem(40), inventory.countItem(Items.DIRT), BELT.get(alice.getUUID()), alice.totalExperience - xp).toString());
        // After a full restore the block is air, the grave is unregistered, the compass is gone
        // and nothing was dropped.
        assertTrue(server.overworld().getBlockState(grave.getBlockPos()).isAir());
        assertFalse(GraveRegistry.isRegistered(graveId) || CompassHelper.hasCompass(alice, graveId));
        assertTrue(texts(alice.getOverlayMessages()).contains("You got your items back."));
        assertTrue(server.overworld().getEntitiesOfClass(ItemEntity.class, AREA).isEmpty());
    }

    @Test
    void anAddonInventoryThatCannotBeRestoredKeepsTheGraveAndItsCompass() throws Exception {
        server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        GraveBlockEntity grave = dieAndRespawn(alice);
        // Jammed only for the first click, so the second click can finish the restore.
        beltJammed = true;
        click(alice, grave.getBlockPos());
        beltJammed = false;
        // The items are restored even though the belt failed. The grave and compass remain, and
        // the message counts 1 failed part.
        assertEquals(3, alice.getInventory().countItem(Items.DIAMOND));
        assertTrue(GraveRegistry.isRegistered(grave.getGraveId()) && CompassHelper.hasCompass(alice, grave.getGraveId()));
        assertTrue(texts(alice.getSystemMessages()).contains("1 add-on inventory part(s) could not be restored and stay in the grave."));
        // With the belt working, the second click restores the 4 emeralds and removes the grave.
        click(alice, grave.getBlockPos());
        assertEquals(4, BELT.get(alice.getUUID()));
        assertFalse(GraveRegistry.isRegistered(grave.getGraveId()));
    }

    @Test
    void anExpiredGraveBecomesACrateAnyoneMayLootUntilItExpiresWithWhatIsLeft() throws Exception {
        server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        // A collection lasts 1 s, so the 1100 ms sleep below outlasts it.
        ReviveConfig.collectionDurationSeconds = 1;
        ServerPlayer alice = Main.join(server, "alice", 0);
        ServerPlayer bob = Main.join(server, "bob", 0);
        BlockPos pos = new BlockPos(3, 0, 3);
        // The short lifetime given here has run out by the tick after the 100 ms sleep.
        UUID id = GraveFixtures.grave(alice, pos, 50, List.of(new ItemStack(Items.EMERALD, 5)), new ItemStack(Items.DIAMOND, 5));
        // While the grave is private, a non-owner's click takes nothing.
        click(bob, pos);
        assertEquals(0, bob.getInventory().countItem(Items.DIAMOND));

        Thread.sleep(100);
        // This tick turns the expired grave into a collection block and tells the owner.
        server.tick();
        assertTrue(server.overworld().getBlockState(pos).getValue(GraveBlock.COLLECTION));
        assertTrue(texts(alice.getSystemMessages()).contains("Your grave expired. Its items are now free for anyone to take."));
        // Fills all 36 main slots with dirt except slot 5. The single free slot takes the 5
        // diamonds but not the emeralds, which produces the partial-take message.
        for (int slot = 0; slot < 36; slot++) {
            if (slot != 5) bob.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        click(bob, pos);
        assertEquals(5, bob.getInventory().countItem(Items.DIAMOND));
        assertTrue(texts(bob.getOverlayMessages()).contains("You took what fits. Some items are still here."));

        // Sleeps past the 1 s collection time. The tick then removes the block and the registry
        // entry, drops no items and tells the owner.
        Thread.sleep(1100);
        server.tick();
        assertTrue(server.overworld().getBlockState(pos).isAir() && !GraveRegistry.isRegistered(id));
        assertTrue(server.overworld().getEntitiesOfClass(ItemEntity.class, AREA).isEmpty());
        assertTrue(texts(alice.getSystemMessages()).contains("A collection of your items has expired."));
    }
}
