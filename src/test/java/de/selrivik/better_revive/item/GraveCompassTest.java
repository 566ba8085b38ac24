/*
 * Tests the grave compass the mod keeps in its owner's inventory. After each second of ticks, the
 * owner holds exactly one grave compass, in hotbar slot 0. It carries the grave id, the
 * coordinates and dimension in custom data, and a lodestone target at the grave. Surplus copies
 * are taken away, an item already in slot 0 is moved aside rather than lost, and removing the
 * grave removes the compass.
 */
package de.selrivik.better_revive.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveRemovalMode;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.GraveFixtures;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraveCompassTest {
    /**
     * Not static, so each test gets its own folder.
     */
    @TempDir
    Path dir;

    /**
     * Runs 20 ticks, one second, then counts grave compasses across every inventory slot; a stack
     * counts once whatever its size.
     */
    private static int compassesAfterASecond(MinecraftServer server, Inventory inventory) {
        for (int tick = 0; tick < 20; tick++) server.tick();
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (GraveCompassItem.isGraveCompass(inventory.getItem(slot))) count++;
        }
        return count;
    }

    @Test
    void theOwnerKeepsOneCompassToTheGraveInHotbarSlotZero() throws Exception {
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        Inventory inventory = alice.getInventory();
        // Slot 0 is filled first, so the test can see that the compass displaces the dirt without
        // destroying it; four dirt remain afterwards.
        inventory.setItem(0, new ItemStack(Items.DIRT, 4));
        BlockPos pos = new BlockPos(6, 0, -2);
        UUID graveId = GraveFixtures.grave(alice, pos, 600_000, List.of(), new ItemStack(Items.DIAMOND));
        assertEquals(1, compassesAfterASecond(server, inventory));

        ItemStack compass = inventory.getItem(0);
        // The defaults 9 and "" make a missing key fail the check below instead of matching by
        // chance.
        CompoundTag data = compass.get(DataComponents.CUSTOM_DATA).copyTag();
        assertEquals(graveId, CompassHelper.readMarkerId(compass));
        assertEquals(List.of(6, 0, -2, "minecraft:overworld"), List.of(data.getIntOr("GraveX", 9), data.getIntOr("GraveY", 9),
                data.getIntOr("GraveZ", 9), data.getStringOr("GraveDim", "")));
        // The lodestone target points at the same block in the overworld.
        assertEquals(GlobalPos.of(server.overworld().dimension(), pos), compass.get(DataComponents.LODESTONE_TRACKER).target().orElseThrow());
        assertEquals(4, inventory.countItem(Items.DIRT));

        // Two compass copies sit in slots 7 and 5 while slot 0 holds cobblestone. A second later
        // only one compass remains, it is back in slot 0, and the cobblestone has moved to slot 5.
        inventory.setItem(7, compass.copy());
        inventory.setItem(5, compass);
        inventory.setItem(0, new ItemStack(Items.COBBLESTONE));
        assertEquals(1, compassesAfterASecond(server, inventory));
        assertEquals(graveId, CompassHelper.readMarkerId(inventory.getItem(0)));
        assertTrue(inventory.getItem(5).is(Items.COBBLESTONE));

        // Once the grave is removed, the compass goes too.
        BetterReviveApi.graves().remove(server, graveId, GraveRemovalMode.DISCARD_CONTENTS);
        assertEquals(0, compassesAfterASecond(server, inventory));
        server.stop();
    }
}
