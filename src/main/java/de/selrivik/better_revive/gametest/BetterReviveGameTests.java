/*
 * Registers eight NeoForge game tests for the mod's grave system. Each test body is a static
 * method wrapped as a Consumer<GameTestHelper> and added to TEST_FUNCTIONS during class
 * initialization. When register(event) runs, each function's key is paired with one shared
 * environment and the vanilla "empty" structure. Most tests place a grave block at relative
 * (1,1,1) and drive GraveBlockEntity, GraveRegistry or SafeTeleportHelper directly. They check
 * results with helper assertions, which throw on failure, and then call succeed(). Tests that add
 * a GraveRegistry entry remove it through destroyGrave or unregister, or check that the expiry
 * tick already removed it.
 */
package de.selrivik.better_revive.gametest;

import de.selrivik.better_revive.block.GraveBlock;
import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.block.ModBlocks;
import de.selrivik.better_revive.util.GraveAddonData;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.GraveRegistryPersistence;
import de.selrivik.better_revive.util.SafeTeleportHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BetterReviveGameTests {

    /**
     * Every test uses the vanilla "empty" structure, so each test builds the blocks it needs with
     * setBlock.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Holds the test bodies under the "better_revive" namespace. FunctionGameTestInstance refers
     * to them only by key, so the register has to be live for those keys to resolve.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "better_revive");

    /**
     * These holders are created by function() during static initialization, in field order. They
     * must stay declared below TEST_FUNCTIONS, or function() would run while TEST_FUNCTIONS is
     * still null.
     */
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> GRAVE_REGISTRY_ROUND_TRIP =
            function("grave_registry_round_trip", BetterReviveGameTests::graveRegistryRoundTrip);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> GRAVE_RESTORES_INVENTORY =
            function("grave_restores_inventory", BetterReviveGameTests::graveRestoresInventory);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> EXPIRED_GRAVE_BECOMES_COLLECTION =
            function("expired_grave_becomes_collection", BetterReviveGameTests::expiredGraveBecomesCollection);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> COLLECTION_RETAINS_OVERFLOW =
            function("collection_retains_overflow", BetterReviveGameTests::collectionRetainsOverflow);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> COLLECTION_EXPIRES_WITHOUT_DROPS =
            function("collection_expires_without_drops", BetterReviveGameTests::collectionExpiresWithoutDrops);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> MISSING_ADDON_DROPS_FALLBACK =
            function("missing_addon_drops_fallback", BetterReviveGameTests::missingAddonDropsFallback);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SAFE_TELEPORT_TARGET =
            function("safe_teleport_target", BetterReviveGameTests::safeTeleportTarget);
    private static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> TEST_REGISTRY_CODEC_ROUND_TRIP =
            function("test_registry_codec_round_trip", BetterReviveGameTests::testRegistryCodecRoundTrip);

    /**
     * Only static members; the class is never instantiated.
     */
    private BetterReviveGameTests() {}

    /**
     * Builds one environment from an empty AllOf list, so there are no setup conditions. All eight
     * tests share it, and register(event) adds them in the listed order.
     */
    public static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("environment"),
                new TestEnvironmentDefinition.AllOf(List.of()));
        register(event, environment, GRAVE_REGISTRY_ROUND_TRIP);
        register(event, environment, GRAVE_RESTORES_INVENTORY);
        register(event, environment, EXPIRED_GRAVE_BECOMES_COLLECTION);
        register(event, environment, COLLECTION_RETAINS_OVERFLOW);
        register(event, environment, COLLECTION_EXPIRES_WITHOUT_DROPS);
        register(event, environment, MISSING_ADDON_DROPS_FALLBACK);
        register(event, environment, SAFE_TELEPORT_TARGET);
        register(event, environment, TEST_REGISTRY_CODEC_ROUND_TRIP);
    }

    private static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function) {
        // Arguments are the shared environment, the empty structure, a 100-tick time limit, 0
        // setup ticks and required = true. Every body here calls succeed() without waiting, so 100
        // is only a ceiling.
        TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(environment, EMPTY_STRUCTURE, 100, 0, true);
        ResourceKey<Consumer<GameTestHelper>> functionKey = function.getKey();
        // The test id is the function key's id. For example, the first test is registered as
        // better_revive:grave_registry_round_trip.
        event.registerTest(functionKey.identifier(), new FunctionGameTestInstance(functionKey, data));
    }

    private static DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function(
            String name, Consumer<GameTestHelper> test) {
        // The supplier hands back the same consumer instance each time it is called.
        return TEST_FUNCTIONS.register(name, () -> test);
    }

    /**
     * Checks that GraveRegistry resolves a grave id back to the very same block entity object,
     * using == rather than equality. The end time is 60 000 ms ahead, so the grave is not expired
     * when it is looked up.
     */
    private static void graveRegistryRoundTrip(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.GRAVE_BLOCK.get());
        GraveBlockEntity grave = helper.getBlockEntity(relative, GraveBlockEntity.class);
        UUID owner = UUID.randomUUID();
        grave.setOwnerUuid(owner);
        grave.setOwnerName("GameTest");
        grave.setEndTime(System.currentTimeMillis() + 60_000L);
        // The registry is given the absolute world position, because helper positions are relative
        // to the test's origin.
        BlockPos absolute = helper.absolutePos(relative);
        GraveRegistry.register(grave.getGraveId(), absolute, helper.getLevel().dimension(), owner, false);
        helper.assertTrue(GraveRegistry.findGrave(helper.getLevel().getServer(), grave.getGraveId()) == grave,
                "Persistent registry did not resolve the matching grave block entity");
        // Removes the grave through the registry so the entry registered above is not left behind.
        // The other tests clear the block with setBlock instead.
        GraveRegistry.destroyGrave(helper.getLevel().getServer(), grave.getGraveId());
        helper.succeed();
    }

    private static void graveRestoresInventory(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.GRAVE_BLOCK.get());
        GraveBlockEntity grave = helper.getBlockEntity(relative, GraveBlockEntity.class);
        // 41 slots matches the vanilla player container size (36 main, 4 armor, 1 offhand). Slot 0
        // is the first hotbar slot.
        NonNullList<ItemStack> inventory = NonNullList.withSize(41, ItemStack.EMPTY);
        inventory.set(0, new ItemStack(Items.DIAMOND, 3));
        grave.setInventory(inventory);

        ServerPlayer player = helper.makeMockServerPlayer(GameType.SURVIVAL);
        // Puts 5 dirt in the slot the diamond must go to. The restore has to place the 3 diamonds
        // in slot 0 without destroying the dirt.
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 5));
        grave.restoreInventory(player);

        helper.assertTrue(player.getInventory().getItem(0).is(Items.DIAMOND)
                        && player.getInventory().getItem(0).getCount() == 3,
                "Grave did not restore the stored inventory slot");
        // Sums dirt across every slot, so the check passes wherever the dirt ends up in the
        // inventory. It fails if the dirt was lost or dropped, giving a count other than 5.
        int retainedDirt = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.DIRT)) {
                retainedDirt += stack.getCount();
            }
        }
        helper.assertTrue(retainedDirt == 5,
                "Inventory restore overwrote the stack displaced from the target slot");
        helper.setBlock(relative, Blocks.AIR);
        helper.succeed();
    }

    private static void expiredGraveBecomesCollection(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.GRAVE_BLOCK.get());
        GraveBlockEntity grave = helper.getBlockEntity(relative, GraveBlockEntity.class);
        UUID owner = UUID.randomUUID();
        // One millisecond in the past, so the grave counts as expired on the very next registry
        // tick.
        long expiredAt = System.currentTimeMillis() - 1L;
        grave.setOwnerUuid(owner);
        grave.setOwnerName("CollectionTest");
        grave.setEndTime(expiredAt);
        NonNullList<ItemStack> inventory = NonNullList.withSize(41, ItemStack.EMPTY);
        inventory.set(0, new ItemStack(Items.DIAMOND, 3));
        grave.setInventory(inventory);

        UUID graveId = grave.getGraveId();
        // This seven-argument overload also carries the end time and a trailing false. That flag
        // matches the collection flag passed in the other collection tests and in the Entry built
        // below, so this entry is not yet a collection.
        GraveRegistry.register(graveId, helper.absolutePos(relative), helper.getLevel().dimension(),
                owner, false, expiredAt, false);
        // A single tick is expected to convert the expired grave, with no further waiting.
        GraveRegistry.tick(helper.getLevel().getServer());

        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(graveId);
        // Conversion is checked in three places: the block entity flag, the COLLECTION block state
        // property and the registry's GraveLocation.
        helper.assertTrue(grave.isCollection(), "Expired grave did not become a collection crate");
        helper.assertTrue(helper.getBlockState(relative).getValue(GraveBlock.COLLECTION),
                "Collection crate block state was not enabled");
        helper.assertTrue(location != null && location.collection(),
                "Collection state was not written to the persistent grave registry");
        // Zero diamond item entities within 2 blocks means conversion kept the stored items
        // instead of dropping them.
        helper.assertItemEntityCountIs(Items.DIAMOND, relative, 2.0D, 0);
        // The converted grave stays indexed, so it is removed here by hand.
        GraveRegistry.unregister(graveId);
        helper.setBlock(relative, Blocks.AIR);
        helper.succeed();
    }

    /**
     * Checks that a collection crate gives loot only into free slots and keeps whatever does not
     * fit.
     */
    private static void collectionRetainsOverflow(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.GRAVE_BLOCK.get());
        GraveBlockEntity grave = helper.getBlockEntity(relative, GraveBlockEntity.class);
        NonNullList<ItemStack> stored = NonNullList.withSize(41, ItemStack.EMPTY);
        stored.set(0, new ItemStack(Items.DIAMOND, 1));
        grave.setInventory(stored);
        // Converted directly and never registered, so no GraveRegistry cleanup is needed here.
        grave.convertToCollection();

        ServerPlayer player = helper.makeMockServerPlayer(GameType.SURVIVAL);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Full 64-stacks of dirt in all slots leave no room, because the diamond cannot merge
            // with dirt.
            player.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        }
        // collectPublicLoot returns false while items remain in the crate, and true once it is
        // emptied.
        helper.assertTrue(!grave.collectPublicLoot(player),
                "A full inventory incorrectly emptied the collection crate");
        helper.assertTrue(player.getInventory().getItem(0).is(Items.DIRT),
                "Public collection loot overwrote an occupied inventory slot");
        // No dirt item entities should appear, meaning no occupied slot was emptied onto the
        // ground to make room.
        helper.assertItemEntityCountIs(Items.DIRT, relative, 2.0D, 0);
        // Freeing slot 1 gives the single diamond exactly one place to go, which the next two
        // assertions check.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        helper.assertTrue(grave.collectPublicLoot(player),
                "Collection crate did not finish after inventory space became available");
        helper.assertTrue(player.getInventory().getItem(1).is(Items.DIAMOND),
                "Public loot did not enter the available inventory slot");
        helper.setBlock(relative, Blocks.AIR);
        helper.succeed();
    }

    /**
     * Checks that an expired collection crate is deleted outright, without dropping its items.
     */
    private static void collectionExpiresWithoutDrops(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.GRAVE_BLOCK.get());
        GraveBlockEntity grave = helper.getBlockEntity(relative, GraveBlockEntity.class);
        UUID owner = UUID.randomUUID();
        grave.setOwnerUuid(owner);
        grave.setOwnerName("ExpiryTest");
        NonNullList<ItemStack> stored = NonNullList.withSize(41, ItemStack.EMPTY);
        stored.set(0, new ItemStack(Items.DIAMOND, 3));
        grave.setInventory(stored);
        grave.convertToCollection();
        long expiredAt = System.currentTimeMillis() - 1L;
        // Set after convertToCollection so this expired time is the one in effect, even if
        // conversion assigns its own deadline.
        grave.setEndTime(expiredAt);

        UUID graveId = grave.getGraveId();
        // The trailing true registers the entry as a collection, so the tick takes the collection
        // expiry path. No unregister follows because the test asserts the entry is already gone.
        GraveRegistry.register(graveId, helper.absolutePos(relative), helper.getLevel().dimension(),
                owner, false, expiredAt, true);
        GraveRegistry.tick(helper.getLevel().getServer());

        helper.assertTrue(helper.getBlockState(relative).isAir(), "Expired collection crate was not removed");
        helper.assertTrue(GraveRegistry.getGraveLocation(graveId) == null,
                "Expired collection crate remained in the persistent index");
        // The 3 stored diamonds must not appear as item entities near the removed crate.
        helper.assertItemEntityCountIs(Items.DIAMOND, relative, 2.0D, 0);
        helper.succeed();
    }

    private static void missingAddonDropsFallback(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.GRAVE_BLOCK.get());
        GraveBlockEntity grave = helper.getBlockEntity(relative, GraveBlockEntity.class);
        // Builds one addon entry whose id string is not handled by any addon in this test. Its
        // item list is 4 emeralds.
        grave.setAddonInventories(List.of(new GraveAddonData(
                "missing_reference:addon", 1, new CompoundTag(), List.of(new ItemStack(Items.EMERALD, 4)))));

        grave.dropAllItemsInWorld(helper.getLevel());

        // Even with the addon id unresolved, dropping must still put all 4 emeralds into the world
        // near the grave.
        helper.assertItemEntityCountIs(Items.EMERALD, relative, 2.0D, 4);
        helper.setBlock(relative, Blocks.AIR);
        helper.succeed();
    }

    /**
     * Checks that a stone floor with two air blocks above it counts as a safe place to stand.
     */
    private static void safeTeleportTarget(GameTestHelper helper) {
        BlockPos floor = new BlockPos(1, 1, 1);
        helper.setBlock(floor, Blocks.STONE);
        helper.setBlock(floor.above(), Blocks.AIR);
        helper.setBlock(floor.above(2), Blocks.AIR);
        // The query position is the feet block one above the floor, converted to absolute
        // coordinates. A non-null result means the spot was accepted.
        Vec3 destination = SafeTeleportHelper.findNearFeet(helper.getLevel(), helper.absolutePos(floor.above()));
        helper.assertTrue(destination != null, "Safe teleport helper rejected a valid two-block space");
        helper.succeed();
    }

    /**
     * Runs two codec checks. First, every registered game test instance must encode and decode
     * through DIRECT_CODEC. Second, a persistence entry for a collection grave must survive a
     * round trip unchanged.
     */
    private static void testRegistryCodecRoundTrip(GameTestHelper helper) {
        // Registry-aware ops are used because test instances refer to registry entries, such as
        // the environment holder, that plain NbtOps cannot encode.
        RegistryOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        List<Holder.Reference<GameTestInstance>> tests = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.TEST_INSTANCE)
                .listElements()
                .toList();
        // Without this guard, an empty registry would let the loop below pass without checking
        // anything.
        helper.assertTrue(!tests.isEmpty(), "No game tests were registered");
        for (Holder.Reference<GameTestInstance> holder : tests) {
            Optional<Tag> encoded = GameTestInstance.DIRECT_CODEC.encodeStart(ops, holder.value()).result();
            helper.assertTrue(encoded.isPresent(),
                    "Game test registry entry is not serializable: " + holder.key().identifier());
            // orElseThrow is only reached after the assertion above has confirmed a value, because
            // a failed assertTrue throws first.
            Optional<GameTestInstance> decoded = GameTestInstance.DIRECT_CODEC.parse(ops, encoded.orElseThrow()).result();
            helper.assertTrue(decoded.isPresent(),
                    "Game test registry entry cannot be decoded: " + holder.key().identifier());
        }

        // The deadline comes from GraveRegistry.newCollectionDeadline, and the last flag is true.
        // This exercises the collection form of an entry rather than a plain grave.
        GraveRegistryPersistence.Entry collectionEntry = new GraveRegistryPersistence.Entry(
                UUID.randomUUID(), new BlockPos(7, 64, -3), helper.getLevel().dimension(), UUID.randomUUID(), false, 42L,
                GraveRegistry.newCollectionDeadline(System.currentTimeMillis()), true);
        Optional<Tag> encodedCollection = GraveRegistryPersistence.Entry.CODEC.encodeStart(ops, collectionEntry).result();
        helper.assertTrue(encodedCollection.isPresent(), "Collection grave registry entry could not be encoded");
        Optional<GraveRegistryPersistence.Entry> decodedCollection = GraveRegistryPersistence.Entry.CODEC.parse(
                ops, encodedCollection.orElseThrow()).result();
        // The decoded entry must be equal to the original by equals, not just parse without error.
        helper.assertTrue(decodedCollection.isPresent() && decodedCollection.orElseThrow().equals(collectionEntry),
                "Collection grave registry entry did not survive a codec round trip");
        helper.succeed();
    }

    /**
     * Builds identifiers in the mod's namespace. Here it is used only for the environment id.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("better_revive", path);
    }
}
