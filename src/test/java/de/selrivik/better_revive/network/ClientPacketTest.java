/*
 * Sends mod payloads as though from a player's client and checks what the server does on its next
 * tick. The cases are a stale revive answer, the respawn request, consent, input and cancel of a
 * manual revive, and a grave dissolve. Before each test a fresh server starts with alice downed,
 * holding three diamonds, and bob joined at the same spot. An add-on listener registered once for
 * the class records dissolved graves.
 */
package de.selrivik.better_revive.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.GraveLifecycleListener;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.api.RegisterBetterReviveAddonsEvent;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ManualReviveManager;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client-to-server packets sent through SimpleChannel from a player's client, handled on the server tick. */
class ClientPacketTest {
    /**
     * Static, so one directory serves every test of the class; each world gets its own folder name
     * below while the config folder is shared.
     */
    @TempDir
    static Path dir;
    /**
     * Filled by the listener and never cleared, so it collects dissolves from every test in the
     * class.
     */
    private static final List<UUID> DISSOLVED = new ArrayList<>();
    private MinecraftServer server;
    private ServerPlayer alice;
    private ServerPlayer bob;

    @BeforeAll
    static void addOn() {
        // Registered before any server in this class starts; the listener only records grave ids.
        RegisterBetterReviveAddonsEvent.BUS.addListener(event -> event.register(new GraveLifecycleListener() {
            @Override public String id() { return "test:dissolve_watch"; }
            @Override public void onDissolved(GraveSnapshot grave) { DISSOLVED.add(grave.graveId()); }
        }));
    }

    @BeforeEach
    void start() throws Exception {
        // System.nanoTime() keeps the world folders apart inside the shared directory.
        server = Main.startServer(dir.resolve("world" + System.nanoTime()), dir.resolve("config"), false);
        alice = Main.join(server, "alice", 0);
        bob = Main.join(server, "bob", 0);
        server.tick();
        alice.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
        // The lethal hit leaves alice downed with her grave at the origin, which the tests rely
        // on.
        alice.hurtServer(alice.level(), alice.damageSources().generic(), 1000.0F);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** The player's client sends the payloads; the server handles them on its next tick. */
    private void fromClient(ServerPlayer sender, Object... payloads) {
        // The local client is bound to the sender for these sends and unbound afterwards, so each
        // payload counts as the sender's; the tick then handles them.
        SimpleChannel.connectLocalClient(server, sender.getUUID());
        for (Object payload : payloads) {
            ModNetworking.sendToServer(payload);
        }
        SimpleChannel.connectLocalClient(null, null);
        server.tick();
    }

    private static <T> List<T> sent(ServerPlayer to, Class<T> type) {
        return SimpleChannel.sentTo(to.getUUID()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static long chatCount(ServerPlayer player, String text) {
        return player.getSystemMessages().stream().map(Component::getString).filter(text::equals).count();
    }

    @Test
    void reviveAnswersAndGivingUpReachTheSendersState() {
        ModNetworking.ReviveAnswerPayload stale = new ModNetworking.ReviveAnswerPayload(true, UUID.randomUUID());
        // The same stale answer sent twice in one tick is rejected once, and bob receives nothing.
        fromClient(alice, stale, stale);
        assertEquals(1, sent(alice, ModNetworking.ReviveRejectedPayload.class).size());
        assertTrue(sent(bob, ModNetworking.ReviveRejectedPayload.class).isEmpty());
        assertTrue(DownedPlayerManager.isDowned(alice.getUUID()));

        fromClient(alice, ModNetworking.DownedRespawnRequestPayload.INSTANCE);
        assertFalse(DownedPlayerManager.isDowned(alice.getUUID()));
        assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
    }

    @Test
    void manualReviveConsentInputAndCancelReachTheirSession() throws Exception {
        // Bob stands one block from the grave at the origin, and the request goes through the
        // manager directly.
        bob.setPos(1.5, 0.0, 0.5);
        ManualReviveManager.request(bob, GraveRegistry.findGraveByOwner(server, alice.getUUID()));
        UUID requestId = sent(alice, ModNetworking.ManualReviveRequestPayload.class).get(0).requestId();
        // A consent value of 1 accepts, which starts the session bob is sent.
        fromClient(alice, new ModNetworking.ManualReviveConsentPayload(requestId, 1));
        UUID session = sent(bob, ModNetworking.ManualReviveStartPayload.class).get(0).sessionId();

        // Two inputs in one tick produce a single progress update.
        fromClient(bob, new ModNetworking.ManualReviveInputPayload(session, 99, 0.0),
                new ModNetworking.ManualReviveInputPayload(session, 99, 0.0));
        assertEquals(1, sent(bob, ModNetworking.ManualReviveProgressPayload.class).size());
        // Waits past the input's rate limit so the next input is judged; a NaN angle then produces
        // no progress update.
        Thread.sleep(260);
        fromClient(bob, new ModNetworking.ManualReviveInputPayload(session, 99, Double.NaN));
        assertEquals(1, sent(bob, ModNetworking.ManualReviveProgressPayload.class).size());
        // A cancel from the helper ends the session with exactly one end payload.
        fromClient(bob, new ModNetworking.ManualReviveCancelPayload(session, false));
        assertEquals(1, sent(bob, ModNetworking.ManualReviveEndPayload.class).size());
    }

    @Test
    void aGraveDissolveFromItsOwnerDropsTheItemsAndTellsAddOns() {
        // Alice gives up first, so she is no longer downed while her grave stays registered.
        fromClient(alice, ModNetworking.DownedRespawnRequestPayload.INSTANCE);
        UUID graveId = GraveRegistry.findFirstGraveId(alice.getUUID());
        ModNetworking.GraveDissolvePayload dissolve = new ModNetworking.GraveDissolvePayload(graveId);
        // Bob is not the owner, and his two requests produce only one chat line.
        fromClient(bob, dissolve, dissolve);
        assertEquals(1, chatCount(bob, "Grave not found."));

        // The owner's dissolve removes the block and its registry entry, drops the diamonds as an
        // item entity, takes the compass from her inventory and notifies the listener.
        fromClient(alice, dissolve);
        assertEquals(1, chatCount(alice, "Your grave was dissolved and its items dropped."));
        assertNull(alice.level().getBlockEntity(new BlockPos(0, 0, 0)));
        assertFalse(GraveRegistry.isRegistered(graveId));
        assertTrue(alice.level().getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(Items.DIAMOND)));
        assertEquals(0, alice.getInventory().countItem(ModItems.graveCompassItem()));
        assertEquals(List.of(graveId), DISSOLVED);
    }
}
