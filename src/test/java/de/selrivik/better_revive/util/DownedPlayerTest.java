/*
 * Drives the downed state on a real server. It covers a grave deadline that becomes a real death,
 * giving up in hardcore, respawning beside a walled-in spawn and surviving a restart. It also
 * covers revive-potion offers with tiers, cooldown and expiry, and the manual revive minigame with
 * consent, server-checked hits and its ways of ending. kill places a player's grave and returns
 * its position, send plays a payload as the player's client and ticks once, and last reads the
 * newest payload of a type. The Thread.sleep calls wait out rate limits between requests of the
 * same kind.
 */
package de.selrivik.better_revive.util;

import static de.selrivik.better_revive.util.GraveFixtures.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.DownedPlayerSnapshot;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.network.ModNetworking.DownedExitPayload;
import de.selrivik.better_revive.network.ModNetworking.DownedRespawnRequestPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveCancelPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveConsentPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveEndPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveInputPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveProgressPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveRequestPayload;
import de.selrivik.better_revive.network.ModNetworking.ManualReviveStartPayload;
import de.selrivik.better_revive.network.ModNetworking.ReviveAnswerPayload;
import de.selrivik.better_revive.network.ModNetworking.ReviveOfferPayload;
import de.selrivik.better_revive.network.ModNetworking.ReviveRejectedPayload;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The downed state: its deadline, a normal respawn, a restart, revive-potion offers and the manual revive. */
class DownedPlayerTest {
    /**
     * Fresh for each test method; start resolves the same world folder every time, so a second
     * start within one test reopens the saved world.
     */
    @TempDir
    Path dir;

    private MinecraftServer start(boolean hardcore) throws Exception {
        return Main.startServer(dir.resolve("world"), dir.resolve("config"), hardcore);
    }

    /** Lethal damage (the player is downed when the mod places a grave); returns the active grave's position. */
    private static BlockPos kill(ServerPlayer player) {
        player.hurtServer(player.level(), player.damageSources().generic(), 100);
        // The active grave is looked up in the registry; the helpers below aim at its position.
        return GraveRegistry.findActiveGrave(player.level().getServer(), player.getUUID()).getBlockPos();
    }

    private static void moveTo(ServerPlayer player, double x, double y, double z, float pitch) {
        // Yaw is always 0; pitch 90 in throwAt looks straight down, and pitch 0 looks ahead.
        player.teleportTo(player.level(), x, y, z, Set.of(), 0, pitch, true);
    }

    /** The player's client sends the payload; the server handles it on its next tick. */
    private static void send(ServerPlayer player, Object payload) {
        // Binds the local client to this player for one send and unbinds it afterwards, so the
        // payload counts as the player's; the tick handles it.
        MinecraftServer server = player.level().getServer();
        SimpleChannel.connectLocalClient(server, player.getUUID());
        ModNetworking.sendToServer(payload);
        SimpleChannel.connectLocalClient(null, null);
        server.tick();
    }

    /** The latest payload of the type the player was sent, or null. */
    private static <T> T last(ServerPlayer player, Class<T> type) {
        // Searches from the newest entry back, so a repeated type yields its latest instance;
        // returns null when none was sent.
        List<Object> sent = SimpleChannel.sentTo(player.getUUID());
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (type.isInstance(sent.get(i))) {
                return type.cast(sent.get(i));
            }
        }
        return null;
    }

    private static String lastText(List<Component> messages) {
        // An empty list gives "" instead of throwing, so the comparison simply fails.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    @Test
    void theDeadlineEndsInARealDeath() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        // A one-second grave lets the 1100 ms sleep below outlast the deadline.
        ReviveConfig.graveDurationSeconds = 1;
        kill(alice);
        // One tick after the hit she must be downed but not dead.
        server.tick();
        assertTrue(DownedPlayerManager.isDowned(alice.getUUID()) && !alice.isDead());
        Thread.sleep(1100);
        server.tick();
        assertFalse(DownedPlayerManager.isDowned(alice.getUUID()));
        assertTrue(alice.isDead(), "the death went through");
        // Outside hardcore the expiry is an ordinary death, not a permanent one.
        assertFalse(BetterReviveApi.permanentDeaths().isPermanentlyDead(alice.getUUID()));
        server.stop();
    }

    @Test
    void givingUpInHardcoreIsPermanentDeath() throws Exception {
        MinecraftServer server = start(true);
        ServerPlayer bob = Main.join(server, "bob", 0);
        kill(bob);
        // In hardcore, giving up records a permanent death under the player's name.
        send(bob, new DownedRespawnRequestPayload());
        assertTrue(bob.isDead() && !DownedPlayerManager.isDowned(bob.getUUID()));
        assertEquals("bob", BetterReviveApi.permanentDeaths().player(server, bob.getUUID()).orElseThrow().playerName());
        server.stop();
    }

    @Test
    void normalRespawnGoesToASafeSpotAndRetiresTemporaryGraves() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer carol = Main.join(server, "carol", 0);
        server.overworld().setBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), 3); // the world spawn is walled in
        server.overworld().setBlock(BlockPos.ZERO.above(), Blocks.STONE.defaultBlockState(), 3);
        // Carol dies at (6.5, 0, 6.5), away from the spawn, so her grave does not take the spawn
        // spot.
        moveTo(carol, 6.5, 0, 6.5, 0);
        kill(carol);
        // Her first grave, kept to compare with the temporary one later.
        GraveBlockEntity main = GraveRegistry.findActiveGrave(server, carol.getUUID());
        send(carol, new DownedRespawnRequestPayload());
        assertEquals(GameType.SURVIVAL, carol.gameMode.getGameModeForPlayer());
        // The respawn restores full health, 20.
        assertEquals(20, carol.getHealth());
        BlockPos feet = carol.blockPosition();
        // A distSqr of at most 2 allows the direct and diagonal neighbours of the spawn on the
        // same level; for example, (1, 0, 1) gives 1 + 0 + 1 = 2.
        assertTrue(server.overworld().getBlockState(feet).isAir() && feet.distSqr(BlockPos.ZERO) <= 2, "beside the spawn: " + feet);

        // A second death elsewhere produces a temporary grave, read via findLatestTempGrave.
        moveTo(carol, -6.5, 0, -6.5, 0);
        kill(carol);
        GraveBlockEntity temporary = GraveRegistry.findLatestTempGrave(server, carol.getUUID());
        Thread.sleep(510); // the respawn request's rate limit
        send(carol, new DownedRespawnRequestPayload());
        // After that respawn the temporary grave is a collection and the main grave is not.
        assertTrue(temporary.isCollection() && !main.isCollection());
        server.stop();
    }

    @Test
    void aDownedPlayerStaysDownedAcrossARestart() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer dave = Main.join(server, "dave", 0);
        kill(dave);
        // Holds the deadline and place, compared for equality after the restart.
        DownedPlayerSnapshot before = BetterReviveApi.revives().downedPlayer(dave.getUUID()).orElseThrow();
        server.stop();

        // Same world folder, so the saved downed state is read back on rejoin.
        server = start(false);
        dave = Main.join(server, "dave", 0);
        server.tick();
        assertEquals(before, BetterReviveApi.revives().downedPlayer(dave.getUUID()).orElse(null), "same deadline and place");
        assertEquals(GameType.SPECTATOR, dave.gameMode.getGameModeForPlayer());
        server.stop();
    }

    // ---- revive potion ----

    /** Two blocks from the grave the helper looks at the ground and throws the potion; it flies and lands. */
    private static ReviveOfferPayload throwAt(ServerPlayer helper, BlockPos grave, Item potion, ServerPlayer owner) {
        // x + 2.5 puts the helper in the centre of the block two over, and pitch 90 aims the
        // potion at the ground.
        moveTo(helper, grave.getX() + 2.5, grave.getY(), grave.getZ() + 0.5, 90);
        helper.getInventory().setItem(helper.getInventory().getSelectedSlot(), new ItemStack(potion));
        helper.connection.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
        // An empty hand shows the potion left it through the use-item handler.
        assertTrue(helper.getMainHandItem().isEmpty(), "thrown");
        for (int i = 0; i < 20; i++) {
            helper.level().getServer().tick();
        }
        // May return an older offer when no new one arrived; the cooldown check relies on this.
        return last(owner, ReviveOfferPayload.class);
    }

    @Test
    void anAcceptedOfferRevivesWithTheTierAndStartsTheCooldown() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        ServerPlayer bob = Main.join(server, "bob", 0);
        // The diamonds in slot 5 later show that the revive gives the items back to the same slot.
        alice.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
        BlockPos grave = kill(alice);
        ReviveOfferPayload offer = throwAt(bob, grave, ModItems.REVIVE_POTION_2.get(), alice);
        // Tier 2 gives 6 health and weakness lasting more than 290 ticks.
        assertEquals(2, offer.tier());
        assertEquals("bob", offer.helperName());

        send(alice, new ReviveAnswerPayload(true, offer.offerId()));
        // The latest payload of any kind must be the exit from the downed state.
        assertInstanceOf(DownedExitPayload.class, last(alice, Object.class));
        assertEquals(6, alice.getHealth());
        assertTrue(alice.getEffect(MobEffects.WEAKNESS).getDuration() > 290);
        assertEquals(3, alice.getInventory().getItem(5).getCount());
        assertTrue(server.overworld().getBlockState(grave).isAir(), "the grave is emptied and removed");

        Thread.sleep(210); // the throw's rate limit
        // Alice is killed again and a tier 3 potion is thrown, yet the last offer is still the
        // earlier object because the cooldown suppresses a new one.
        assertSame(offer, throwAt(bob, kill(alice), ModItems.REVIVE_POTION_3.get(), alice), "no offer in the cooldown");
        assertEquals("That player can be revived again in 60 seconds.", lastText(bob.getOverlayMessages()));
        assertEquals("You can be revived again in 60 seconds.", lastText(alice.getSystemMessages()));
        server.stop();
    }

    @Test
    void wrongDeclinedOrExpiredTokensAreRefused() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer dave = Main.join(server, "dave", 0);
        ServerPlayer erin = Main.join(server, "erin", 0);
        BlockPos grave = kill(dave);
        ReviveOfferPayload offer = throwAt(erin, grave, ModItems.REVIVE_POTION_3.get(), dave);
        assertEquals(3, offer.tier());
        // An unknown offer id is rejected with the expired message.
        send(dave, new ReviveAnswerPayload(true, UUID.randomUUID()));
        assertInstanceOf(ReviveRejectedPayload.class, last(dave, Object.class));
        assertEquals("The revive offer expired.", lastText(dave.getSystemMessages()));
        Thread.sleep(110); // the answer's rate limit
        send(dave, new ReviveAnswerPayload(false, offer.offerId()));
        assertEquals("You declined the revive.", lastText(dave.getSystemMessages()));
        Thread.sleep(110);
        // Once declined, the same offer cannot be accepted; it reads as expired.
        send(dave, new ReviveAnswerPayload(true, offer.offerId()));
        assertEquals("The revive offer expired.", lastText(dave.getSystemMessages()));

        // Offers now last one second; the throw's 210 ms rate limit is waited out first.
        ReviveConfig.reviveOfferDurationSeconds = 1;
        Thread.sleep(210);
        offer = throwAt(erin, grave, ModItems.REVIVE_POTION_1.get(), dave);
        assertEquals(1, offer.tier());
        // One second plus the throw's ticks puts the answer past the offer's end, so dave stays
        // downed.
        Thread.sleep(1000);
        send(dave, new ReviveAnswerPayload(true, offer.offerId()));
        assertEquals("The revive offer expired.", lastText(dave.getSystemMessages()));
        assertTrue(DownedPlayerManager.isDowned(dave.getUUID()));
        server.stop();
    }

    // ---- manual revive ----

    /** The helper steps beside the grave and right-clicks it; the request the target was last sent. */
    private static ManualReviveRequestPayload ask(ServerPlayer helper, BlockPos grave, ServerPlayer target) {
        // The helper stands one block over from the grave's centre, facing ahead, before clicking
        // it. Like last, this returns an older request when no new one arrived.
        moveTo(helper, grave.getX() + 1.5, grave.getY(), grave.getZ() + 0.5, 0);
        click(helper, grave);
        return last(target, ManualReviveRequestPayload.class);
    }

    /** Asked and accepted: the minigame the helper was sent. */
    private static ManualReviveStartPayload session(ServerPlayer helper, BlockPos grave, ServerPlayer target) throws Exception {
        Thread.sleep(210); // the consent's rate limit
        // Consent 1 accepts, which sends the helper the start payload.
        send(target, new ManualReviveConsentPayload(ask(helper, grave, target).requestId(), 1));
        return last(helper, ManualReviveStartPayload.class);
    }

    /** The helper's client stops the needle the given degrees off the round's target (the screen's pattern). */
    private static void input(ServerPlayer helper, ManualReviveStartPayload game, int round, int hits, double off) throws Exception {
        Thread.sleep(260); // the input's rate limit
        // The round's target angle is recomputed from the session seed and the current difficulty
        // config, so off 0 stops on the target and 180 on the opposite side. hits is the count
        // scored before this round.
        ManualReviveDifficultyConfig d = ReviveConfig.manualRevive.difficulty();
        double target = ManualRevivePattern.round(game.seed(), round, hits, d.speedPercent(), d.speedIncreasePercent(),
                d.maximumSpeedPercent(), d.targetVariationPercent(), d.alternatingDirection()).targetAngle();
        send(helper, new ManualReviveInputPayload(game.sessionId(), round, target + off));
    }

    private static int endReason(ServerPlayer helper) {
        // The reason codes these tests expect are 0 revived, 1 failed, 2 helper cancel, 3 damaged,
        // 4 moved, 5 target cancel and 8 disconnected.
        return last(helper, ManualReviveEndPayload.class).reason();
    }

    @Test
    void theOwnerConsentsAndEnoughServerCheckedHitsRevive() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer alice = Main.join(server, "alice", 0);
        ServerPlayer bob = Main.join(server, "bob", 0);
        ServerPlayer dave = Main.join(server, "dave", 0);
        ServerPlayer erin = Main.join(server, "erin", 0);
        BlockPos grave = kill(alice);
        // Consent 0 refuses this one request, and dave is told no.
        send(alice, new ManualReviveConsentPayload(ask(dave, grave, alice).requestId(), 0));
        assertEquals("The player said no.", lastText(dave.getOverlayMessages()));
        Thread.sleep(210); // the consent's rate limit
        ManualReviveRequestPayload request = ask(erin, grave, alice);
        // Consent 2 blocks erin from asking again.
        send(alice, new ManualReviveConsentPayload(request.requestId(), 2));
        Thread.sleep(760); // the request's rate limit
        // No new request reaches alice, so last still returns erin's earlier one.
        assertSame(request, ask(erin, grave, alice), "erin is blocked");
        assertEquals("This player does not accept your help.", lastText(erin.getOverlayMessages()));

        // Two hits are required. Round 0 misses by 180 degrees, round 1 hits after 0 hits, and
        // round 2 hits after 1: one miss and one hit leave alice downed, and the second hit
        // revives her.
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withRequiredHits(2);
        ManualReviveStartPayload game = session(bob, grave, alice);
        assertEquals("bob", last(alice, ManualReviveRequestPayload.class).helperName());
        assertEquals("alice", game.targetName());
        input(bob, game, 0, 0, 180);
        input(bob, game, 1, 0, 0);
        ManualReviveProgressPayload progress = last(bob, ManualReviveProgressPayload.class);
        assertTrue(progress.hits() == 1 && progress.misses() == 1 && DownedPlayerManager.isDowned(alice.getUUID()));
        input(bob, game, 2, 1, 0);
        assertFalse(DownedPlayerManager.isDowned(alice.getUUID()));
        assertEquals(0, endReason(bob));
        // The manual revive leaves her on 1 health with weakness at amplifier 1.
        assertEquals(1, alice.getHealth());
        assertEquals(1, alice.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertTrue(server.overworld().getBlockState(grave).isAir());
        server.stop();
    }

    @Test
    void missesDamageMovingCancelAndDisconnectEndTheAttempt() throws Exception {
        MinecraftServer server = start(false);
        ServerPlayer fran = Main.join(server, "fran", 0);
        ServerPlayer gina = Main.join(server, "gina", 0);
        // Gina dies at x = 8.5 so her grave stands apart from fran's.
        moveTo(gina, 8.5, 0, 0.5, 0);
        BlockPos franGrave = kill(fran);
        BlockPos ginaGrave = kill(gina);
        // No misses are allowed, so the single miss below fails at once.
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withAllowedMisses(0);
        // Seven new helpers, one for each attempt below.
        ServerPlayer[] helpers = new ServerPlayer[7];
        for (int i = 0; i < helpers.length; i++) {
            helpers[i] = Main.join(server, "helper" + i, 0);
        }

        input(helpers[0], session(helpers[0], franGrave, fran), 0, 0, 180);
        assertEquals(1, endReason(helpers[0]), "failed");
        // A different helper asking right after the failure is told to wait 10 seconds.
        ask(helpers[1], franGrave, fran);
        assertEquals("Try again in 10 seconds.", lastText(helpers[1].getOverlayMessages()));

        // With the retry cooldown at 0, gina's grave hosts the remaining attempts one after
        // another.
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withHelperRetryCooldownSeconds(0);
        session(helpers[2], ginaGrave, gina);
        // Even 1 point of damage to the helper ends the session.
        helpers[2].hurtServer(server.overworld(), helpers[2].damageSources().generic(), 1);
        assertEquals(3, endReason(helpers[2]), "damaged");
        session(helpers[3], ginaGrave, gina);
        // One block of movement is enough; the tick lets the server notice it.
        moveTo(helpers[3], helpers[3].getX() + 1, 0, helpers[3].getZ(), 0);
        server.tick();
        assertEquals(4, endReason(helpers[3]), "moved");
        send(helpers[4], new ManualReviveCancelPayload(session(helpers[4], ginaGrave, gina).sessionId(), false));
        assertEquals(2, endReason(helpers[4]), "cancelled by the helper");
        send(gina, new ManualReviveCancelPayload(session(helpers[5], ginaGrave, gina).sessionId(), false));
        assertEquals(5, endReason(helpers[5]), "cancelled by the target");
        session(helpers[6], ginaGrave, gina);
        // Removing gina from the player list counts as her disconnecting.
        server.getPlayerList().remove(gina);
        assertEquals(8, endReason(helpers[6]), "disconnected");
        server.stop();
    }
}
