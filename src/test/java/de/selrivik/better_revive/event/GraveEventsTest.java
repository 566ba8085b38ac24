/*
 * Runs a real server through deaths, block breaking, explosions, item tosses, ticks and logins,
 * and checks what the mod does at each event. It checks where graves appear, who is downed or
 * becomes a spectator, what chat and overlay text players receive, and which payloads are sent to
 * them. Each test calls start() for a fresh world and is stopped by stop() afterwards. The helpers
 * join a player carrying five diamonds, deal lethal damage, advance to the next whole second, and
 * move a player out and back in.
 */
package de.selrivik.better_revive.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.PermanentReviveRequest;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ReviveCooldown;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deaths, breaking, blasts, tosses, ticks and logins as the stand-in server posts their Forge events. */
class GraveEventsTest {
    /**
     * Static, so the config folder is shared by all tests, while start() appends nanoTime to give
     * each test its own world folder.
     */
    @TempDir
    static Path dir;
    /**
     * Both fields are set by start(). stop() runs after every test, so each test must call start()
     * first or server is still null when stop() runs.
     */
    private MinecraftServer server;
    private ServerLevel level;

    /**
     * The hardcore flag goes straight to the server; only the permanent-death test passes true.
     */
    private void start(boolean hardcore) throws Exception {
        server = Main.startServer(dir.resolve("world" + System.nanoTime()), dir.resolve("config"), hardcore);
        level = server.overworld();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * The five diamonds in slot 3 are the only items the player carries. A grave that holds them
     * therefore reports 5 items, and an empty slot 3 shows they left the player.
     */
    private ServerPlayer joinWithDiamonds(String name) {
        ServerPlayer player = Main.join(server, name, 0);
        server.tick();
        player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        return player;
    }

    /**
     * 1000 damage is more than any player's health, so each call is lethal unless the mod steps
     * in.
     */
    private static void kill(ServerPlayer player, DamageSource source) {
        player.hurtServer(player.level(), source, 1000.0F);
    }

    /**
     * Plain text of every system message, so tests can look a line up with contains().
     */
    private static List<String> chat(ServerPlayer player) {
        return player.getSystemMessages().stream().map(Component::getString).toList();
    }

    /**
     * Returns an empty string when there are no messages, so an equality check fails cleanly
     * instead of throwing.
     */
    private static String last(List<Component> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    /**
     * Ticks at least once, then keeps ticking until the tick count is a multiple of 20. From tick
     * 7 this runs 13 ticks to reach 20, and from tick 20 it runs a full 20 to reach 40. The newest
     * overlay message is then the line written for that second.
     */
    private String nextSecond(ServerPlayer player) {
        do {
            server.tick();
        } while (server.getTickCount() % 20 != 0);
        return last(player.getOverlayMessages());
    }

    /** The same player object leaves and comes back, as its saved data would. */
    private void relog(ServerPlayer player) {
        server.getPlayerList().remove(player);
        server.getPlayerList().placeNewPlayer(player);
        // One tick after placing the player back, so work done on that tick has run before the
        // caller asserts.
        server.tick();
    }

    @Test
    void aSurvivalDeathLeavesAGraveAndDownsThePlayer() throws Exception {
        start(false);
        ServerPlayer alice = joinWithDiamonds("alice");
        kill(alice, alice.damageSources().generic());

        // The player died at the origin, so the grave block entity is placed at 0,0,0.
        GraveBlockEntity grave = assertInstanceOf(GraveBlockEntity.class, level.getBlockEntity(new BlockPos(0, 0, 0)));
        assertEquals(alice.getUUID(), grave.getOwnerUuid());
        // The grave holds all five diamonds, and slot 3 is emptied.
        assertEquals(5, grave.calculateTotalItemCount());
        assertTrue(alice.getInventory().getItem(3).isEmpty());
        // The player ends up downed rather than dead: still alive, in spectator mode, and sent the
        // enter payload.
        assertTrue(alice.isAlive() && DownedPlayerManager.isDowned(alice.getUUID()));
        assertEquals(GameType.SPECTATOR, alice.gameMode.getGameModeForPlayer());
        assertTrue(SimpleChannel.sentTo(alice.getUUID()).stream().anyMatch(ModNetworking.DownedEnterPayload.class::isInstance));
        // issue 8: what the player is sent reads as English, with the grave's coordinates filled in
        assertTrue(chat(alice).containsAll(List.of("Your grave is at 0, 0, 0.", "It lasts 3 min.")), chat(alice).toString());
    }

    /**
     * Six players die in six ways that must end in a normal death, not a downed state with a
     * grave.
     */
    @Test
    void keepInventoryTotemsDownedPlayersAndFinalDeathRulesLeaveANormalDeath() throws Exception {
        start(false);
        ServerPlayer totem = joinWithDiamonds("totem");
        totem.getInventory().setItem(40, new ItemStack(Items.TOTEM_OF_UNDYING));
        kill(totem, totem.damageSources().genericKill());  // /kill: no totem saves from it
        ServerPlayer downed = joinWithDiamonds("downed");
        kill(downed, downed.damageSources().generic());
        // A second lethal hit on a player who is already downed ends in a real death.
        kill(downed, downed.damageSources().genericKill());
        // With lava listed as a final damage type, a lava death is final.
        ReviveConfig.finalDamageTypes = List.of("minecraft:lava");
        ServerPlayer lava = joinWithDiamonds("lava");
        kill(lava, lava.damageSources().lava());
        ReviveConfig.belowWorldDeathsAreFinal = true;
        ServerPlayer fell = joinWithDiamonds("fell");
        fell.setPos(0.5, -100, 0.5);
        kill(fell, fell.damageSources().fellOutOfWorld());
        ReviveConfig.finalDimensions = List.of("minecraft:overworld");
        ServerPlayer dimension = joinWithDiamonds("dimension");
        kill(dimension, dimension.damageSources().generic());
        // keepInventory is turned on and the final dimension list is cleared, so only the gamerule
        // can explain the next player's normal death.
        level.getGameRules().set(GameRules.KEEP_INVENTORY, true, server);
        ReviveConfig.finalDimensions = List.of();
        ServerPlayer kept = joinWithDiamonds("kept");
        kill(kept, kept.damageSources().generic());

        for (ServerPlayer player : List.of(totem, downed, lava, fell, dimension, kept)) {
            assertTrue(player.isDeadOrDying() && player.isDead(), player.getName().getString());
        }
        // Exactly one grave exists. It comes from the first, generic death of the downed player,
        // the only death here that followed the normal path.
        assertEquals(1, level.blockEntities().values().stream().filter(GraveBlockEntity.class::isInstance).count());
        // keepInventory left all five diamonds with their owner.
        assertEquals(5, kept.getInventory().getItem(3).getCount());
        // At least one of the final deaths dropped its diamonds as item entities instead of
        // placing a grave.
        assertTrue(level.getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(Items.DIAMOND)));
        // Respawning the player who still has a grave hands them a grave compass in slot 0.
        downed.connection.handleClientCommand(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        assertTrue(downed.isAlive() && GraveCompassItem.isGraveCompass(downed.getInventory().getItem(0)));
    }

    @Test
    void anExplosionDeathPlacesTheGraveATickLater() throws Exception {
        start(false);
        ServerPlayer alice = joinWithDiamonds("alice");
        // At 1 health, the small blast next to the player is enough to kill them.
        alice.setHealth(1.0F);
        level.explode(null, 0.5, 1.0, 0.5, 1.0F);

        // Right after the blast, the player is downed and their items are gone, but the grave
        // block does not exist yet.
        assertTrue(DownedPlayerManager.isDowned(alice.getUUID()));
        assertNull(level.getBlockEntity(new BlockPos(0, 0, 0)));
        assertTrue(alice.getInventory().getItem(3).isEmpty());
        // The grave appears on the next tick, with all five items and the usual chat line.
        server.tick();
        GraveBlockEntity grave = assertInstanceOf(GraveBlockEntity.class, level.getBlockEntity(new BlockPos(0, 0, 0)));
        assertEquals(5, grave.calculateTotalItemCount());
        assertTrue(chat(alice).contains("Your grave is at 0, 0, 0."));
    }

    @Test
    void gravesResistBreakingAndExplosionsAndTheirCompassCannotBeTossed() throws Exception {
        start(false);
        ServerPlayer alice = joinWithDiamonds("alice");
        kill(alice, alice.damageSources().generic());
        BlockPos gravePos = new BlockPos(0, 0, 0);
        GraveBlockEntity grave = assertInstanceOf(GraveBlockEntity.class, level.getBlockEntity(gravePos));
        // The second player is made creative so that breaking is instant and the grave's own
        // refusal is what gets tested.
        ServerPlayer bob = Main.join(server, "bob", 4);
        bob.setGameMode(GameType.CREATIVE);
        assertFalse(bob.gameMode.destroyBlock(gravePos));
        assertEquals("You cannot break a grave.", last(bob.getOverlayMessages()));
        BlockPos stone = new BlockPos(1, 0, 0);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // Ordinary stone beside the grave breaks normally, so the refusal above is specific to
        // graves.
        assertTrue(bob.gameMode.destroyBlock(stone));

        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // The blast clears the stone next to the grave, but the grave keeps the same block entity
        // object.
        level.explode(null, 1.5, 0.5, 0.5, 1.5F);
        assertTrue(level.getBlockState(stone).isAir());
        assertEquals(grave, level.getBlockEntity(gravePos));

        // drop returns null, so no item entity is created; the compass stays in hotbar slot 0 and
        // the world holds no dropped items.
        assertNull(bob.drop(GraveCompassItem.createCompass(0, 0, 0, "minecraft:overworld", grave.getGraveId()), true));
        assertTrue(GraveCompassItem.isGraveCompass(bob.getInventory().getItem(0)));
        assertTrue(level.getAllEntities().stream().noneMatch(ItemEntity.class::isInstance));
    }

    @Test
    void theCompassHolderSeesTheWayToTheGraveAndCooldownsCountDown() throws Exception {
        start(false);
        ServerPlayer alice = joinWithDiamonds("alice");
        kill(alice, alice.damageSources().generic());
        // Accepting the respawn makes the player alive again, holding the grave compass in the
        // main hand.
        DownedPlayerManager.acceptNormalRespawn(alice);
        // The player stands 10 blocks south of the grave; yaw 180 faces north, so the arrow points
        // straight ahead.
        alice.setPos(0.5, 0.0, 10.5);
        alice.setYRot(180.0F);
        assertEquals("Grave ⬆ 10 blocks (Y 0)", nextSecond(alice));
        // Yaw 90 faces west, so the grave to the north lies on the right.
        alice.setYRot(90.0F);
        assertEquals("Grave ➡ 10 blocks (Y 0)", nextSecond(alice));
        alice.setPos(-1.5, 0.0, 10.5);
        alice.setYRot(280.0F); // facing east, the grave lies north: bearing -172, relative -92 before wrapping
        assertEquals("Grave ⬅ 10 blocks (Y 0)", nextSecond(alice));
        UUID graveId = CompassHelper.readMarkerId(alice.getMainHandItem());
        // A compass that targets another dimension shows only that dimension's name, with no arrow
        // or distance.
        alice.setItemInHand(InteractionHand.MAIN_HAND, GraveCompassItem.createCompass(0, 0, 0, "minecraft:the_nether", graveId));
        assertEquals("Grave is in The Nether", nextSecond(alice));

        // issue 14: bob's standing grave refreshes its text before the tick tells bob his cooldown ended
        ServerPlayer bob = joinWithDiamonds("bob");
        kill(bob, bob.damageSources().generic());
        DownedPlayerManager.acceptNormalRespawn(bob);
        // The cooldown is one second. The overlay shows it with an "s" suffix and may carry more
        // text after that, hence startsWith.
        ReviveCooldown.setCooldown(bob.getUUID(), 1);
        assertTrue(nextSecond(bob).startsWith("Revive cooldown: 1s"));
        // A real one-second sleep is needed because ticking alone does not end the cooldown.
        Thread.sleep(1000);
        nextSecond(bob);
        // anyMatch is used because other overlay lines may arrive after the end notice in the same
        // second.
        assertTrue(bob.getOverlayMessages().stream().anyMatch(m -> m.getString().equals("You can be revived again.")));
    }

    @Test
    void loginRestoresOrFinalisesDownedPlayersAndRepairsCompasses() throws Exception {
        start(false);
        ServerPlayer alice = joinWithDiamonds("alice");
        kill(alice, alice.damageSources().generic());
        // While the player is out of the player list, their game mode reads as survival.
        server.getPlayerList().remove(alice);
        assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
        // Counts the payloads sent so far, so the check below looks only at what was sent after
        // this login.
        int sent = SimpleChannel.sentTo(alice.getUUID()).size();
        server.getPlayerList().placeNewPlayer(alice);
        server.tick();
        assertEquals(GameType.SPECTATOR, alice.gameMode.getGameModeForPlayer());
        // The enter payload is the second payload sent after the login.
        assertInstanceOf(ModNetworking.DownedEnterPayload.class, SimpleChannel.sentTo(alice.getUUID()).get(sent + 1));

        ServerPlayer bob = joinWithDiamonds("bob");
        kill(bob, bob.damageSources().generic());
        // The downed player's grave is destroyed while they are online. Their next login finalises
        // the death instead of restoring the downed state.
        GraveRegistry.destroyGrave(server, GraveRegistry.findFirstGraveId(bob.getUUID()));
        relog(bob);
        assertTrue(bob.isDeadOrDying() && !DownedPlayerManager.isDowned(bob.getUUID()));

        ServerPlayer carol = Main.join(server, "carol", 0);
        carol.setGameMode(GameType.SPECTATOR);
        // This compass targets a random id that matches no grave, and the player is a spectator
        // without being downed.
        carol.getInventory().setItem(0, GraveCompassItem.createCompass(9, 0, 9, "minecraft:overworld", UUID.randomUUID()));
        relog(carol);
        // Login puts this player back into survival, removes the compass and tells them why in
        // chat.
        assertEquals(GameType.SURVIVAL, carol.gameMode.getGameModeForPlayer());
        assertTrue(carol.getInventory().getItem(0).isEmpty());
        assertTrue(chat(carol).contains("Your grave is gone. The grave compass was removed."));

        // The first player respawns normally and loses every item, so the compass seen after
        // relogging must be a new one.
        DownedPlayerManager.acceptNormalRespawn(alice);
        alice.getInventory().clearContent();
        relog(alice);
        assertTrue(GraveCompassItem.isGraveCompass(alice.getInventory().getItem(0)));
        assertTrue(chat(alice).contains("You received a grave compass."));
    }

    @Test
    void thePermanentlyDeadStaySpectatorsUntilAQueuedReviveCompletesAtLogin() throws Exception {
        // Hardcore world: accepting the respawn after death makes the player permanently dead
        // instead of reviving them.
        start(true);
        ServerPlayer alice = joinWithDiamonds("alice");
        kill(alice, alice.damageSources().generic());
        DownedPlayerManager.acceptNormalRespawn(alice);
        assertTrue(DownedPlayerManager.isPermanentlyDead(alice.getUUID()));
        relog(alice);
        assertEquals(GameType.SPECTATOR, alice.gameMode.getGameModeForPlayer());

        // The revive is requested while the player is offline; it completes at the next login and
        // places them at 3,0,3.
        server.getPlayerList().remove(alice);
        DownedPlayerManager.revivePermanent(PermanentReviveRequest.builder(server, alice.getUUID(), Level.OVERWORLD,
                new BlockPos(3, 0, 3)).methodId("test:altar").build());
        server.getPlayerList().placeNewPlayer(alice);
        server.tick();
        assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
        assertTrue(alice.isAlive() && alice.blockPosition().getX() == 3);
    }
}
