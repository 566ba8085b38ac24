/*
 * Tests a real brewing stand working with the revive potions. The test places items into the
 * stand's bottle slots and checks that an item that is not an ingredient is refused. It then feeds
 * the stand ingredients from a hopper and checks the bottles after each full brew. The chain runs
 * from a splash potion to the first revive potion, then to the second and third, and the last brew
 * shows an ingredient that has no recipe left unused.
 */
package de.selrivik.better_revive.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.util.GraveFixtures;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A brewing stand in the world: its menu's bottle slots, a hopper's push and its brewing tick, through the brewing mixins. */
class BrewingTest {
    @TempDir
    Path dir;

    /**
     * Sends one left-click pickup packet per slot for the open menu. Slots given in pairs
     * therefore pick up a stack and set it down again.
     */
    private static void click(ServerPlayer player, int... slots) {
        for (int slot : slots) {
            player.connection.handleContainerClick(new ServerboundContainerClickPacket(player.containerMenu.containerId, slot, 0, ContainerInput.PICKUP));
        }
    }

    /** A hopper above pushes the stack in, then one brew's worth of ticks runs; the stand's slots 0-3 after it. */
    private static List<Item> brewWith(MinecraftServer server, BrewingStandBlockEntity stand, Item ingredient) {
        // An empty remainder means the stand took the whole stack from above into its ingredient
        // slot. The loop then runs BREW_TIME plus one ticks, one brew's worth.
        assertTrue(HopperBlockEntity.addItem(null, stand, new ItemStack(ingredient), Direction.DOWN).isEmpty());
        for (int tick = 0; tick <= BrewingStandBlockEntity.BREW_TIME; tick++) {
            server.tick();
        }
        return List.of(stand.getItem(0).getItem(), stand.getItem(1).getItem(), stand.getItem(2).getItem(), stand.getItem(3).getItem());
    }

    @Test
    void theStandBrewsTheThreeRevivePotionsAndTakesThemInItsBottleSlots() throws Exception {
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        Item p1 = ModItems.REVIVE_POTION_1.get(), p2 = ModItems.REVIVE_POTION_2.get(), p3 = ModItems.REVIVE_POTION_3.get();
        BlockPos pos = new BlockPos(3, 0, 3);
        server.overworld().setBlock(pos, Blocks.BREWING_STAND.defaultBlockState(), 3);
        BrewingStandBlockEntity stand = assertInstanceOf(BrewingStandBlockEntity.class, server.overworld().getBlockEntity(pos));
        // Inventory slots 9 to 11 hold a splash potion, the first revive potion and dirt, to be
        // moved into the three bottle slots.
        alice.getInventory().setItem(9, new ItemStack(Items.SPLASH_POTION));
        alice.getInventory().setItem(10, new ItemStack(p1));
        alice.getInventory().setItem(11, new ItemStack(Items.DIRT));

        GraveFixtures.click(alice, pos);
        assertInstanceOf(BrewingStandMenu.class, alice.containerMenu);
        click(alice, 5, 0, 6, 1, 7, 2);  // menu slots 5-7 are inventory slots 9-11; 0-2 the bottles
        // The splash potion and the revive potion go into bottle slots 0 and 1. Bottle slot 2
        // refuses the dirt, which stays on the cursor.
        assertEquals(List.of(Items.SPLASH_POTION, p1, Items.AIR), List.of(stand.getItem(0).getItem(), stand.getItem(1).getItem(), stand.getItem(2).getItem()));
        assertTrue(alice.containerMenu.getCarried().is(Items.DIRT));
        click(alice, 3);  // issue 11: dirt is no brewing ingredient, the ingredient slot refuses it
        assertTrue(alice.containerMenu.getCarried().is(Items.DIRT) && stand.getItem(3).isEmpty());
        // Pushed from above, the second revive potion fills the empty bottle slot 2.
        assertTrue(HopperBlockEntity.addItem(null, stand, new ItemStack(p2), Direction.DOWN).isEmpty());

        // A golden apple turns the splash potion into potion 1, while potions 1 and 2 stay as they
        // are.
        assertEquals(List.of(p1, p1, p2, Items.AIR), brewWith(server, stand, Items.GOLDEN_APPLE));
        // Honeycomb turns both potion 1 bottles into potion 2.
        assertEquals(List.of(p2, p2, p2, Items.AIR), brewWith(server, stand, Items.HONEYCOMB));
        // A blaze rod turns all three bottles into potion 3.
        assertEquals(List.of(p3, p3, p3, Items.AIR), brewWith(server, stand, Items.BLAZE_ROD));
        // A golden apple with only potion 3 in the bottles brews nothing and stays in the
        // ingredient slot.
        assertEquals(List.of(p3, p3, p3, Items.GOLDEN_APPLE), brewWith(server, stand, Items.GOLDEN_APPLE));
        server.stop();
    }
}
