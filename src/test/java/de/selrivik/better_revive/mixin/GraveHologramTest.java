/*
 * Kills alice with five diamonds and 40 XP and follows the two display entities her grave at the
 * origin gets. One is an item display with her player head; the other is a centred text display
 * with her name, time left, item count and XP. The text is then checked after a contents edit
 * through the API. A save-and-load of the block entity must add no displays, and a text display
 * away in the Nether when the grave is destroyed must still be removed once it comes back.
 */
package de.selrivik.better_revive.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveContents;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.util.GraveRegistry;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grave's head and text displays, set through the Display*Invoker mixins. */
class GraveHologramTest {
    @TempDir
    Path dir;

    @Test
    void aNewGraveShowsTheOwnersHeadAndATextLineKeptUpToDate() throws Exception {
        MinecraftServer server = Main.startServer(dir.resolve("world"), dir.resolve("config"), false);
        ServerLevel level = server.overworld();
        ServerPlayer alice = Main.join(server, "alice", 0);
        server.tick();
        alice.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        // This total is what the text line shows as "XP: §b40".
        alice.totalExperience = 40;
        alice.hurtServer(level, alice.damageSources().generic(), 1000.0F);

        // Alice joined at the spawn, so her grave stands at (0, 0, 0).
        GraveBlockEntity grave = assertInstanceOf(GraveBlockEntity.class, level.getBlockEntity(new BlockPos(0, 0, 0)));
        Display.ItemDisplay head = assertInstanceOf(Display.ItemDisplay.class, level.getEntity(grave.getHeadDisplayUuid()));
        assertTrue(head.getItemStack().is(Items.PLAYER_HEAD));
        assertEquals(alice.getGameProfile(), head.getItemStack().get(DataComponents.PROFILE).gameProfile());
        assertEquals(ItemDisplayContext.FIXED, head.getItemTransform());
        Display.TextDisplay text = assertInstanceOf(Display.TextDisplay.class, level.getEntity(grave.getTextDisplayUuid()));
        assertEquals(Display.BillboardConstraints.CENTER, text.getBillboardConstraints());
        String shown = text.getText().getString();
        // (?s) lets .* cross the line breaks, the § codes are colours, and the time may read 02:ss
        // or 03:ss.
        assertTrue(shown.matches("(?s)§e§l☠ alice\n§7Grave\n.*Time left: §c0[23]:\\d\\d\n.*Items: §a5\n.*XP: §b40"), shown);

        GraveSnapshot snapshot = BetterReviveApi.graves().find(server, grave.getGraveId()).orElseThrow();
        // A mutable copy of the snapshot's slots: slot 4 gets two emeralds, so the item total
        // becomes 5 + 2 = 7, and the edit sets XP to 12.
        List<ItemStack> slots = new ArrayList<>(snapshot.contents().inventory());
        slots.set(4, new ItemStack(Items.EMERALD, 2));
        // The edit passes the revision the snapshot was read at.
        BetterReviveApi.graves().edit(server, grave.getGraveId(), snapshot.revision(),
                editor -> editor.contents(new GraveContents(slots, List.of(), 12)));
        // The text is checked only after twenty ticks, so its refresh does not have to be
        // immediate.
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        shown = text.getText().getString();
        assertTrue(shown.matches("(?s).*Items: §a7\n.*XP: §b12"), shown);

        // a chunk reload reads the saved display ids back: the displays standing there are kept, not doubled
        grave.loadCustomOnly(grave.saveCustomOnly());
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        assertEquals(2, level.getAllEntities().stream().filter(Display.class::isInstance).count());

        // a display that is not loaded when its grave goes is still removed when it turns up two seconds later
        text = (Display.TextDisplay) level.getEntity(grave.getTextDisplayUuid());
        // Moved to the Nether so it is not in the overworld when the grave is destroyed.
        text.teleportTo(server.getLevel(Level.NETHER), 0.5, 0.8, 0.5, Set.of(), 0.0F, 0.0F, false);
        GraveRegistry.destroyGrave(server, grave.getGraveId());
        // Forty ticks are the two seconds named above.
        for (int tick = 0; tick < 40; tick++) {
            server.tick();
        }
        // Back in the overworld, high above the grave; one tick after being added, it must be
        // removed.
        text.teleportTo(level, 0.5, 40.0, 0.5, Set.of(), 0.0F, 0.0F, false);
        level.addFreshEntity(text);
        server.tick();
        assertTrue(text.isRemoved());
        server.stop();
    }
}
