/*
 * Checks that a grave compass cannot leave its holder. While the compass is selected, every player
 * action and the pickup, throw and swap clicks go through the connection handlers. The compass
 * then sits in the offhand, a copy of it is dropped as an item entity, and finally its owner dies
 * for real. Each test starts its own server in the temporary directory, builds the scene with
 * aliceWithCompass and stops the server at the end.
 */
package de.selrivik.better_revive.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.util.GraveFixtures;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compass locks: player-action and container-click handlers, the item entity tick and Inventory.dropAll. */
class GraveCompassLockTest {
    /**
     * A fresh directory for each test method, so each server's world and config begin empty.
     */
    @TempDir
    Path dir;

    /** A server with alice holding the compass to her grave in hotbar slot 0 (selected) and dirt in slot 9. */
    private ServerPlayer aliceWithCompass(MinecraftServer server) {
        ServerPlayer alice = Main.join(server, "alice", 0);
        GraveFixtures.grave(alice, new BlockPos(6, 0, -2), 600_000, List.of(), new ItemStack(Items.DIAMOND));
        // Twenty ticks run before the check below, which expects the compass already in slot 0.
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        // Inventory slot 9 is also slot 9 of the player's inventory menu, which the later swap and
        // pickup clicks target.
        alice.getInventory().setItem(9, new ItemStack(Items.DIRT, 4));
        assertTrue(GraveCompassItem.isGraveCompass(alice.getInventory().getItem(0)));
        return alice;
    }

    private static void act(ServerPlayer player, ServerboundPlayerActionPacket.Action action) {
        player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(action));
    }

    private static void click(ServerPlayer player, int slot, int button, ContainerInput input) {
        // The id comes from the open menu because the handler matches the packet's menu id against
        // it.
        player.connection.handleContainerClick(new ServerboundContainerClickPacket(player.containerMenu.containerId, slot, button, input));
    }

    /**
     * Removed entities are skipped, so an item entity discarded on its tick no longer counts as
     * lying on the ground.
     */
    private static List<Item> itemsOnTheGround(ServerLevel level) {
        return level.getAllEntities().stream().filter(e -> e instanceof ItemEntity && !e.isRemoved())
                .map(e -> ((ItemEntity) e).getItem().getItem()).toList();
    }

    @Test
    void theCompassCannotBeDroppedSwappedOrMovedAndVanishesOnTheGround() throws Exception {
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = aliceWithCompass(server);
        Inventory inventory = alice.getInventory();
        ItemStack compass = inventory.getItem(0);
        // Baseline for full menu resends: after the refused actions below, the difference must be
        // exactly six.
        int syncs = alice.containerMenu.getFullSyncCount();

        // Every action the packet can carry is sent, block-breaking ones included.
        for (ServerboundPlayerActionPacket.Action action : ServerboundPlayerActionPacket.Action.values()) {
            act(alice, action);
        }
        click(alice, 36, 0, ContainerInput.PICKUP);  // inventory menu slot 36 = hotbar slot 0
        // Button 1 with THROW is the drop-whole-stack form of throwing.
        click(alice, 36, 1, ContainerInput.THROW);
        click(alice, 9, 0, ContainerInput.SWAP);     // number key 1 on the dirt swaps in hotbar slot 0
        // assertSame demands the very stack object, not an equal copy, and a count of 1 shows
        // nothing was split off.
        assertSame(compass, inventory.getItem(0));
        assertEquals(1, compass.getCount());
        assertEquals(6, alice.containerMenu.getFullSyncCount() - syncs, "each refused action resends the menu");

        // The same stack moves to the offhand and two cobblestone take slot 0. The offhand swap
        // must be refused, while dropping one cobblestone (2 becomes 1) and picking the dirt up
        // onto the cursor must still work.
        inventory.setItem(Inventory.SLOT_OFFHAND, compass);
        inventory.setItem(0, new ItemStack(Items.COBBLESTONE, 2));
        act(alice, ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND);
        act(alice, ServerboundPlayerActionPacket.Action.DROP_ITEM);
        click(alice, 9, 0, ContainerInput.PICKUP);
        assertSame(compass, inventory.getItem(Inventory.SLOT_OFFHAND));
        assertEquals(1, inventory.getItem(0).getCount());
        assertTrue(alice.containerMenu.getCarried().is(Items.DIRT));
        assertEquals(List.of(Items.COBBLESTONE), itemsOnTheGround(server.overworld()));

        // A copy of the compass is spawned as a loose item entity; one tick later it must be gone
        // while the cobblestone stays.
        server.overworld().addFreshEntity(new ItemEntity(server.overworld(), 0, 1, 0, compass.copy()));
        server.tick();
        assertEquals(List.of(Items.COBBLESTONE), itemsOnTheGround(server.overworld()));
        server.stop();
    }

    @Test
    void aRealDeathDropsEverythingButTheCompass() throws Exception {
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = aliceWithCompass(server);
        // Making generic damage a final damage type turns the lethal hit below into a real death.
        ReviveConfig.finalDamageTypes = List.of("minecraft:generic");
        alice.hurtServer(alice.level(), alice.damageSources().generic(), 1000.0F);

        assertTrue(alice.isDeadOrDying());
        // Only the dirt drops; the compass stays in slot 0 after the death.
        assertEquals(List.of(Items.DIRT), itemsOnTheGround(server.overworld()));
        assertTrue(GraveCompassItem.isGraveCompass(alice.getInventory().getItem(0)));
        server.stop();
    }
}
