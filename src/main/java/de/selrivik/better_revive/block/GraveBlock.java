/*
 * Defines the grave block: a waterloggable block whose entity holds a dead player's items and
 * experience, ticked only on the server and unaffected by explosions. Right-clicks are routed in a
 * fixed priority order: public collection graves first, then the owner, then graves in public
 * access mode. After that, other players holding a revive item throw it, and anyone else files a
 * manual revive request. Each looting branch wraps the block entity's restore calls in internal
 * API events: a before-open veto, then opened, and on completion collected and removed, followed
 * by grave registry cleanup.
 */
package de.selrivik.better_revive.block;

import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveAccessMode;
import de.selrivik.better_revive.api.GraveRemovalReason;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.entity.RevivePotionEntity;
import de.selrivik.better_revive.internal.InternalApiEvents;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ManualReviveManager;
import de.selrivik.better_revive.util.ServerRateLimiter;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class GraveBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {

    /**
     * Reuses the vanilla waterlogged property so the grave can hold a water source like other
     * waterloggable blocks.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * True for public collection graves; it switches the outline to a full cube and makes the
     * model render.
     */
    public static final BooleanProperty COLLECTION = BooleanProperty.create("collection");
    /**
     * Coordinates are in sixteenths of a block: an 8x8 footprint centred in the block and half a
     * block tall, used as the outline of ordinary graves.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 8, 12);

    public GraveBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // Both properties start false, so a new grave is a dry, ordinary grave until its state is
        // changed.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(WATERLOGGED, false)
                .setValue(COLLECTION, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED, COLLECTION);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // A waterlogged grave reports a still water source, which is what makes water render and
        // behave inside it.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    public BlockState updateShape(BlockState state, LevelReader world, ScheduledTickAccess tickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Scheduling a water tick on each neighbour change lets the contained water spread into
        // newly opened space.
        if (state.getValue(WATERLOGGED)) {
            tickAccess.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(world));
        }
        return super.updateShape(state, world, tickAccess, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The outline also decides where players can aim a right-click: a full block for
        // collection graves, the small box otherwise.
        return state.getValue(COLLECTION) ? Shapes.block() : SHAPE;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // There is no collision in either state, so entities walk through graves while players can
        // still target the outline.
        return Shapes.empty();
    }

    /** Public collection graves render normally; ordinary graves themselves stay invisible. */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return state.getValue(COLLECTION) ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    /**
     * Graves are immune to explosions so their items and experience stay accessible.
     */
    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GraveBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means grave logic ticks only on the server.
        if (world.isClientSide()) {
            return null;
        }
        // createTickerHelper yields a ticker only when the requested type is the grave entity
        // type, and null for any other type.
        return createTickerHelper(type, ModBlocks.GRAVE_BLOCK_ENTITY.get(),
                (level, pos, blockState, blockEntity) -> GraveBlockEntity.serverTick(level, pos, blockState, blockEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // All interaction logic is server-side; the client side falls through to the final SUCCESS
        // without acting.
        if (!world.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = world.getBlockEntity(pos);
            if (be instanceof GraveBlockEntity grave) {

                // Collection graves are handled first, so ownership and access mode are never
                // consulted for them and any player may loot.
                if (grave.isCollection()) {
                    // Clicks are throttled per player under the "collection_loot" key; a rejected
                    // click is still swallowed as SUCCESS.
                    if (!ServerRateLimiter.allow(serverPlayer.getUUID(), "collection_loot", 150L)) return InteractionResult.SUCCESS;
                    // A before-open listener can veto the interaction. The snapshot is taken after
                    // the veto but before anything moves, so later events describe the grave as it
                    // was when opened.
                    if (!InternalApiEvents.beforeOpen(grave, serverPlayer)) return InteractionResult.SUCCESS;
                    GraveSnapshot apiSnapshot = InternalApiEvents.snapshot(grave);
                    InternalApiEvents.opened(apiSnapshot, serverPlayer);
                    // The ID is read up front because it is still needed for registry cleanup and
                    // diagnostics after the grave has been emptied.
                    UUID graveId = grave.getGraveId();
                    boolean completelyCollected = grave.collectPublicLoot(serverPlayer);
                    // Experience is restored even when the items only partly fit, so a partial
                    // collection still hands over XP.
                    grave.restoreXp(serverPlayer);
                    // When the inventory could not take everything, the grave stays with the
                    // remainder. Only a partial message is shown, and no removal events fire.
                    if (!completelyCollected) {
                        serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.collection_partial"));
                        return InteractionResult.SUCCESS;
                    }
                    // When destroyGrave returns false, retireEmptyGrave is called with the block
                    // entity instead, so an emptied grave is still handled.
                    if (!GraveRegistry.destroyGrave(serverPlayer.level().getServer(), graveId)) {
                        GraveRegistry.retireEmptyGrave(serverPlayer.level().getServer(), graveId, grave);
                    }
                    serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.collection_retrieved"));
                    BetterReviveDiagnosticTest.observe(serverPlayer, BetterReviveDiagnosticTest.Feature.COLLECTION_LOOT, graveId.toString());
                    // collected fires before removed, and both use the snapshot taken before
                    // looting.
                    InternalApiEvents.collected(apiSnapshot, serverPlayer, GraveRemovalReason.PUBLIC_COLLECTED);
                    InternalApiEvents.removed(apiSnapshot, GraveRemovalReason.PUBLIC_COLLECTED);
                    return InteractionResult.SUCCESS;
                }

                // The owner gets the inventory back through restoreInventory instead of the public
                // collection path used by other players.
                if (serverPlayer.getUUID().equals(grave.getOwnerUuid())) {
                    if (!InternalApiEvents.beforeOpen(grave, serverPlayer)) return InteractionResult.SUCCESS;
                    GraveSnapshot apiSnapshot = InternalApiEvents.snapshot(grave);
                    InternalApiEvents.opened(apiSnapshot, serverPlayer);
                    UUID graveId = grave.getGraveId();
                    boolean completelyRestored = grave.restoreInventory(serverPlayer);
                    grave.restoreXp(serverPlayer);
                    // On a partial restore the owner gets no message and the grave is kept for a
                    // later attempt.
                    if (!completelyRestored) return InteractionResult.SUCCESS;
                    if (!GraveRegistry.destroyGrave(serverPlayer.level().getServer(), graveId)) {
                        GraveRegistry.retireEmptyGrave(serverPlayer.level().getServer(), graveId, grave);
                    }
                    // The compass is removed only after a complete owner restore; the collection
                    // and public branches never call this.
                    CompassHelper.removeCompass(serverPlayer, graveId);
                    serverPlayer.sendOverlayMessage(Component.translatable("message.better_revive.items_retrieved"));
                    BetterReviveDiagnosticTest.observe(serverPlayer, BetterReviveDiagnosticTest.Feature.OWNER_LOOT, graveId.toString());
                    InternalApiEvents.collected(apiSnapshot, serverPlayer, GraveRemovalReason.OWNER_COLLECTED);
                    InternalApiEvents.removed(apiSnapshot, GraveRemovalReason.OWNER_COLLECTED);
                    return InteractionResult.SUCCESS;
                }

                // Non-owners may loot directly only in PUBLIC access mode. Unlike the collection
                // branch, there is no rate limit and no overlay message here.
                if (grave.getAccessMode() == GraveAccessMode.PUBLIC) {
                    if (!InternalApiEvents.beforeOpen(grave, serverPlayer)) return InteractionResult.SUCCESS;
                    GraveSnapshot apiSnapshot = InternalApiEvents.snapshot(grave);
                    InternalApiEvents.opened(apiSnapshot, serverPlayer);
                    UUID graveId = grave.getGraveId();
                    boolean complete = grave.collectPublicLoot(serverPlayer);
                    grave.restoreXp(serverPlayer);
                    // Only a complete collection removes the grave and fires the collected and
                    // removed events.
                    if (complete) {
                        if (!GraveRegistry.destroyGrave(serverPlayer.level().getServer(), graveId)) {
                            GraveRegistry.retireEmptyGrave(serverPlayer.level().getServer(), graveId, grave);
                        }
                        InternalApiEvents.collected(apiSnapshot, serverPlayer, GraveRemovalReason.PUBLIC_COLLECTED);
                        InternalApiEvents.removed(apiSnapshot, GraveRemovalReason.PUBLIC_COLLECTED);
                    }
                    return InteractionResult.SUCCESS;
                }

                // Remaining case: a non-owner at a grave that is neither a collection grave nor
                // public.
                ItemStack mainHand = serverPlayer.getMainHandItem();
                ItemStack offHand = serverPlayer.getOffhandItem();
                boolean mainIsPotion = isRevivePotion(mainHand);
                boolean offIsPotion = isRevivePotion(offHand);

                // Holding a revive item in either hand throws it instead of sending a revive
                // request.
                if (mainIsPotion || offIsPotion) {
                    // When both hands hold revive items, the main-hand stack is thrown.
                    ItemStack stack = mainIsPotion ? mainHand : offHand;
                    throwRevivePotion(serverPlayer, stack, world);
                    return InteractionResult.SUCCESS;
                }

                // Manual revive requests use their own per-player throttle key, separate from
                // potion throws and collection looting.
                if (!ServerRateLimiter.allow(serverPlayer.getUUID(), "manual_revive_request", 750L)) {
                    return InteractionResult.SUCCESS;
                }
                ManualReviveManager.request(serverPlayer, grave);
                return InteractionResult.SUCCESS;
            }
        }
        // SUCCESS is returned on every path, including the client side and a missing or foreign
        // block entity.
        return InteractionResult.SUCCESS;
    }

    /**
     * Accepts the three built-in potion tiers plus any item the revive API's identifyReviveItem
     * recognises, so externally registered revive items also trigger a throw.
     */
    private static boolean isRevivePotion(ItemStack stack) {
        return stack.is(ModItems.REVIVE_POTION_1.get())
                || stack.is(ModItems.REVIVE_POTION_2.get())
                || stack.is(ModItems.REVIVE_POTION_3.get())
                || BetterReviveApi.revives().identifyReviveItem(stack).isPresent();
    }

    private static void throwRevivePotion(ServerPlayer user, ItemStack stack, Level world) {
        // A throttled throw returns without spawning anything or consuming the item, while the
        // caller still reports SUCCESS.
        if (!ServerRateLimiter.allow(user.getUUID(), "revive_potion", 200L)) {
            return;
        }
        // The pitch is 0.4 divided by a random value in [0.8, 1.2), so it lands between about 0.33
        // and 0.5. A null player sends the sound to everyone nearby, the thrower included.
        world.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.SPLASH_POTION_THROW, SoundSource.PLAYERS, 0.5F, 0.4F / (world.getRandom().nextFloat() * 0.4F + 0.8F));
        RevivePotionEntity potionEntity = new RevivePotionEntity(world, user);
        // The entity gets a one-item copy, so the flying potion keeps the stack's data while the
        // held stack is shrunk separately below.
        potionEntity.setItem(stack.copyWithCount(1));
        // Launched along the player's facing with a -20 degree pitch offset (tilted upward),
        // velocity 0.5 and inaccuracy 1.0.
        potionEntity.shootFromRotation(user, user.getXRot(), user.getYRot(), -20.0F, 0.5F, 1.0F);
        world.addFreshEntity(potionEntity);
        user.awardStat(Stats.ITEM_USED.get(stack.getItem()));
        // Players with instabuild (creative mode) keep the item; everyone else loses one from the
        // held stack.
        if (!user.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

}
