/*
 * Holds one grave's stored death inventory, extra stacks, addon inventories, experience and
 * metadata, and drives the floating text and head displays above it. Items enter through
 * setInventory, setExtraItems, setAddonInventories or replaceContents. They leave through
 * restoreInventory, collectPublicLoot or the world-drop paths, which keep the cached item count
 * current and bump the API revision. The static serverTick runs on a staggered interval: it
 * reconciles the collection flag and deadline with GraveRegistry, re-registers the grave when the
 * registry lacks it, and refreshes the text display. saveAdditional and loadAdditional persist
 * everything, with load clamping sizes and rebuilding derived state.
 */
package de.selrivik.better_revive.block;

import com.mojang.math.Transformation;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.GraveAccessMode;
import de.selrivik.better_revive.api.GraveAppearance;
import de.selrivik.better_revive.api.GraveContents;
import de.selrivik.better_revive.api.GraveEditor;
import de.selrivik.better_revive.api.GraveRemovalReason;
import de.selrivik.better_revive.api.GraveSnapshot;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.internal.InternalApiEvents;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.mixin.DisplayInvoker;
import de.selrivik.better_revive.mixin.DisplayItemDisplayInvoker;
import de.selrivik.better_revive.mixin.DisplayTextDisplayInvoker;
import de.selrivik.better_revive.util.AddonInventoryManager;
import de.selrivik.better_revive.util.BetterReviveDataVersions;
import de.selrivik.better_revive.util.GraveAddonData;
import de.selrivik.better_revive.util.GraveCustomDataEntry;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ReviveCooldown;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GraveBlockEntity extends BlockEntity {

    /**
     * Default slot count, matching the slot layout read by getContentsAsString: 0-35 main, 36-39
     * armor, 40 offhand. Stored inventories are never allocated smaller than this.
     */
    private static final int DEFAULT_INVENTORY_SIZE = 41;
    /**
     * Upper bound on slots; setInventory and replaceContents throw above it, and loadAdditional
     * clamps a saved InventorySize down to it.
     */
    private static final int MAX_STORED_INVENTORY_SIZE = 4096;
    /**
     * Upper bound on extra stacks accepted by setExtraItems and replaceContents; larger lists
     * throw IllegalArgumentException.
     */
    private static final int MAX_EXTRA_ITEM_STACKS = 4096;

    private UUID ownerUuid;
    private UUID graveId;
    /**
     * Placeholder name used until an owner name is set, and also the load default when OwnerName
     * is absent.
     */
    private String ownerName = "???";
    /**
     * Expiry as epoch milliseconds; updateTextDisplay and serverTick compare it against
     * System.currentTimeMillis().
     */
    private long endTime;
    private int totalItemCount = 0;
    private int totalXp = 0;
    private boolean isTemporary = false;
    private boolean collection = false;
    private GraveAccessMode accessMode = GraveAccessMode.OWNER_ONLY;
    /**
     * Counter bumped by touchApiRevision on every API-visible change; it saturates at
     * Long.MAX_VALUE and is persisted as ApiRevision.
     */
    private long apiRevision;

    /**
     * Fixed-size list whose indexes map one-to-one onto player inventory slots, so
     * restoreInventory can put each stack back in the slot it came from.
     */
    private NonNullList<ItemStack> inventory = NonNullList.withSize(DEFAULT_INVENTORY_SIZE, ItemStack.EMPTY);
    private NonNullList<ItemStack> extraItems = NonNullList.create();
    private List<GraveAddonData> addonInventories = List.of();
    /** Custom data set through the API, kept separate from the addon inventories above. */
    private Map<String, CompoundTag> apiCustomData = Map.of();

    /**
     * UUIDs of the spawned display entities. They are saved so that a reloaded grave can find and
     * reuse its displays instead of spawning duplicates.
     */
    private UUID textDisplayUuid;
    private UUID headDisplayUuid;
    private boolean displaysSpawned = false;

    /**
     * Values last rendered into the text display. MIN_VALUE can never match a real value, so the
     * first updateTextDisplay call always renders, and resetting lastDisplayedSeconds to MIN_VALUE
     * forces a redraw on the next maintenance tick.
     */
    private int lastDisplayedSeconds = Integer.MIN_VALUE;
    private int lastDisplayedItems = Integer.MIN_VALUE;
    private int lastDisplayedXp = Integer.MIN_VALUE;
    private int lastDisplayedCooldown = Integer.MIN_VALUE;
    private boolean lastDisplayedCollection = false;
    /**
     * Server tick at which serverTick next does its work; MIN_VALUE marks that no schedule has
     * been computed yet.
     */
    private long nextMaintenanceTick = Long.MIN_VALUE;

    public GraveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GRAVE_BLOCK_ENTITY.get(), pos, state);
        // Every new block entity gets a fresh random id; loadAdditional replaces it only when the
        // saved data contains a GraveId string.
        this.graveId = UUID.randomUUID();
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public UUID getGraveId() { return graveId; }
    public String getOwnerName() { return ownerName; }
    public int getTotalXp() { return totalXp; }
    public boolean isTemporary() { return isTemporary; }
    public boolean isCollection() { return collection; }
    public long getEndTime() { return endTime; }
    /**
     * A collection grave reports PUBLIC no matter what accessMode holds, so an earlier OWNER_ONLY
     * setting is hidden but not overwritten.
     */
    public GraveAccessMode getAccessMode() { return collection ? GraveAccessMode.PUBLIC : accessMode; }
    public long getApiRevision() { return apiRevision; }
    public void setOwnerUuid(UUID uuid) { this.ownerUuid = uuid; touchApiRevision(); }

    /**
     * A null graveId makes serverTick remove the display entities and the block itself on its next
     * run.
     */
    public void clearGraveId() {
        this.graveId = null;
        touchApiRevision();
    }

    public void setOwnerName(String name) { this.ownerName = name; touchApiRevision(); }
    /**
     * Negative values are clamped to zero, e.g. setTotalXp(-5) stores 0.
     */
    public void setTotalXp(int xp) { this.totalXp = Math.max(0, xp); touchApiRevision(); }
    public void setTemporary(boolean temporary) { this.isTemporary = temporary; touchApiRevision(); }
    public UUID getTextDisplayUuid() { return textDisplayUuid; }
    public UUID getHeadDisplayUuid() { return headDisplayUuid; }
    public void setEndTime(long endTime) { this.endTime = endTime; touchApiRevision(); }
    public void setAccessMode(GraveAccessMode mode) {
        // A null mode falls back to OWNER_ONLY rather than storing null, so saveAdditional's
        // accessMode.name() has a value to write.
        this.accessMode = mode == null ? GraveAccessMode.OWNER_ONLY : mode;
        touchApiRevision();
    }
    /**
     * A null player id is always refused. Otherwise the owner, anyone at a collection grave, or
     * anyone when the mode is PUBLIC may collect.
     */
    public boolean canCollect(UUID playerId) {
        return playerId != null && (playerId.equals(this.ownerUuid)
                || this.collection || this.accessMode == GraveAccessMode.PUBLIC);
    }

    public GraveContents getApiContents() {
        // Builds new lists from the current inventory and extras, so callers cannot resize the
        // grave's own lists through the result.
        return new GraveContents(new ArrayList<>(inventory), new ArrayList<>(extraItems), totalXp);
    }

    /**
     * Each tag is deep-copied and the result is immutable, so callers cannot alter the stored
     * custom data through it.
     */
    public Map<String, CompoundTag> getApiCustomData() {
        Map<String, CompoundTag> copy = new LinkedHashMap<>();
        apiCustomData.forEach((id, data) -> copy.put(id, data.copy()));
        return Map.copyOf(copy);
    }

    /**
     * A null map clears all custom data. Entries with a null or blank id, or null data, are
     * dropped, and the kept tags are deep-copied.
     */
    public void setApiCustomData(Map<String, CompoundTag> values) {
        Map<String, CompoundTag> copy = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((id, data) -> {
                if (id != null && !id.isBlank() && data != null) copy.put(id, data.copy());
            });
        }
        this.apiCustomData = Map.copyOf(copy);
        touchApiRevision();
    }

    /**
     * validate is called before any field is assigned. The collection flag is not touched here, so
     * an edited collection grave still reports PUBLIC access. The revision is bumped once, after
     * contents and custom data are replaced.
     */
    public void applyApiEdit(GraveEditor editor) {
        editor.validate();
        GraveContents contents = editor.contents();
        this.ownerUuid = editor.ownerUuid();
        this.ownerName = editor.ownerName();
        this.endTime = editor.expiresAtMs();
        this.isTemporary = editor.temporary();
        this.accessMode = editor.accessMode();
        replaceContents(contents);
        Map<String, CompoundTag> copied = new LinkedHashMap<>();
        editor.customData().forEach((id, value) -> copied.put(id, value.copy()));
        this.apiCustomData = Map.copyOf(copied);
        touchApiRevision();
    }

    /**
     * The inventory is sized to at least the default, e.g. 10 supplied stacks give 41 slots with
     * slots 10-40 empty. Each stack is copied, xp is clamped to zero or more, and the item count
     * is recomputed. This method does not bump the revision itself.
     */
    public void replaceContents(GraveContents contents) {
        List<ItemStack> inventoryValues = contents.inventory();
        int size = Math.max(DEFAULT_INVENTORY_SIZE, inventoryValues.size());
        if (size > MAX_STORED_INVENTORY_SIZE) throw new IllegalArgumentException("Inventory is too large");
        inventory = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int index = 0; index < inventoryValues.size(); index++) {
            inventory.set(index, inventoryValues.get(index).copy());
        }
        List<ItemStack> extraValues = contents.extraItems();
        if (extraValues.size() > MAX_EXTRA_ITEM_STACKS) {
            throw new IllegalArgumentException("Extra item list is too large");
        }
        extraItems = NonNullList.create();
        extraValues.forEach(stack -> extraItems.add(stack.copy()));
        totalXp = Math.max(0, contents.experience());
        recalculateTotalItemCount();
    }

    public void clearAllContents() {
        // Resets to the default empty slot layout and zero totals without recomputing the count,
        // since nothing is left to count.
        inventory = NonNullList.withSize(DEFAULT_INVENTORY_SIZE, ItemStack.EMPTY);
        extraItems = NonNullList.create();
        addonInventories = List.of();
        totalXp = 0;
        totalItemCount = 0;
        touchApiRevision();
    }

    private void touchApiRevision() {
        // The guard keeps the counter from wrapping to a negative value. setChanged marks the
        // block entity dirty so the change is saved.
        if (apiRevision < Long.MAX_VALUE) apiRevision++;
        this.setChanged();
    }

    public void convertToCollection() {
        // Starts the deadline from the current wall clock time via GraveRegistry.
        convertToCollection(GraveRegistry.newCollectionDeadline(System.currentTimeMillis()));
    }

    public void convertToCollection(long expiresAtMs) {
        long deadline = GraveRegistry.normalizeCollectionDeadline(
                expiresAtMs,
                System.currentTimeMillis()
        );
        // An existing collection only has its deadline adjusted: it redraws the timer and updates
        // the registry, and skips the one-time conversion below.
        if (this.collection) {
            if (this.endTime != deadline) {
                this.endTime = deadline;
                this.lastDisplayedSeconds = Integer.MIN_VALUE;
                touchApiRevision();
                if (this.graveId != null) {
                    GraveRegistry.updateState(this.graveId, deadline, true);
                }
            }
            return;
        }
        // The conversion makes the grave public and permanent, because a collection grave ignores
        // the temporary flag.
        this.collection = true;
        this.accessMode = GraveAccessMode.PUBLIC;
        this.isTemporary = false;
        if (this.level instanceof ServerLevel diagnosticLevel && this.ownerUuid != null) {
            BetterReviveDiagnosticTest.observe(
                    diagnosticLevel.getServer(), this.ownerUuid,
                    BetterReviveDiagnosticTest.Feature.COLLECTION_CREATED,
                    this.graveId == null ? "collection" : this.graveId.toString()
            );
        }
        this.endTime = deadline;
        // Resetting the display cache forces updateTextDisplay to redraw with the collection label
        // on the next tick.
        this.lastDisplayedSeconds = Integer.MIN_VALUE;
        this.lastDisplayedCollection = false;
        touchApiRevision();
        if (this.level instanceof ServerLevel sLevel) {
            // Collection graves have no head display, so the existing one is discarded and its
            // UUID forgotten. This keeps ensureDisplayEntities from treating the grave as needing
            // a head.
            if (this.headDisplayUuid != null) {
                Entity head = sLevel.getEntity(this.headDisplayUuid);
                if (head != null) head.discard();
                this.headDisplayUuid = null;
            }
            if (this.textDisplayUuid != null
                    && sLevel.getEntity(this.textDisplayUuid) instanceof Display.TextDisplay textDisplay) {
                BlockPos pos = getBlockPos();
                // Moves the text to the 1.25 height that spawnDisplayEntities uses for collection
                // graves.
                textDisplay.setPos(pos.getX() + 0.5, pos.getY() + 1.25, pos.getZ() + 0.5);
            }
            BlockState state = sLevel.getBlockState(getBlockPos());
            // The block state is flipped only when it is this mod's grave block, has the property
            // and is not already set, which avoids a needless block update.
            if (state.is(ModBlocks.GRAVE_BLOCK.get())
                    && state.hasProperty(GraveBlock.COLLECTION)
                    && !state.getValue(GraveBlock.COLLECTION)) {
                sLevel.setBlock(getBlockPos(), state.setValue(GraveBlock.COLLECTION, true), Block.UPDATE_ALL);
            }
        }
        // Publishes the new deadline and collection state to the registry so that serverTick's
        // reconciliation sees matching values.
        if (this.graveId != null) GraveRegistry.updateState(this.graveId, this.endTime, true);
    }

    public void setInventory(NonNullList<ItemStack> inv) {
        if (inv.size() > MAX_STORED_INVENTORY_SIZE) {
            throw new IllegalArgumentException("Inventory has too many slots: " + inv.size());
        }
        // inv.size() is at most size here, so the copy loop covers every supplied stack and any
        // slots up to the default stay empty.
        int size = Math.max(DEFAULT_INVENTORY_SIZE, inv.size());
        this.inventory = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int index = 0; index < Math.min(size, inv.size()); index++) {
            this.inventory.set(index, inv.get(index).copy());
        }
        recalculateTotalItemCount();
        touchApiRevision();
    }
    public void setExtraItems(List<ItemStack> items) {
        if (items.size() > MAX_EXTRA_ITEM_STACKS) {
            throw new IllegalArgumentException("Death produced too many extra item stacks: "
                    + items.size());
        }
        // Replaces the extras wholesale with copies, so later changes to the caller's stacks do
        // not affect the grave.
        this.extraItems = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        for (int index = 0; index < items.size(); index++) {
            this.extraItems.set(index, items.get(index).copy());
        }
        recalculateTotalItemCount();
        touchApiRevision();
    }

    public void setAddonInventories(List<GraveAddonData> inventories) {
        // Copies through AddonInventoryManager before recounting, since addon fallback items count
        // toward the total.
        this.addonInventories = AddonInventoryManager.copy(inventories);
        recalculateTotalItemCount();
        touchApiRevision();
    }

    public List<String> getMissingAddonIds() {
        return AddonInventoryManager.missingAddonIds(addonInventories);
    }

    /**
     * Sums the stack counts of main-inventory stacks other than grave compasses, all extra stacks
     * and the addon item count. For example, 64 dirt, 1 compass and 3 extra arrows give 67.
     */
    public int calculateTotalItemCount() {
        int count = 0;
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty() && !GraveCompassItem.isGraveCompass(stack)) {
                count += stack.getCount();
            }
        }
        for (ItemStack stack : extraItems) {
            if (!stack.isEmpty()) count += stack.getCount();
        }
        count += AddonInventoryManager.countItems(addonInventories);
        return count;
    }

    private void recalculateTotalItemCount() {
        this.totalItemCount = calculateTotalItemCount();
    }

    /**
     * Restores each saved slot to the same player slot where possible. For a collection grave,
     * whatever does not fit is kept in the grave instead of being dropped. The method returns true
     * only when the core inventory, extras and addon data are all emptied.
     */
    public boolean restoreInventory(ServerPlayer player) {
        int droppedStacks = 0;
        boolean retainOverflow = this.collection;
        List<ItemStack> retainedDisplacedStacks = new ArrayList<>();

        for (int i = 0; i < inventory.size(); i++) {
            ItemStack savedStack = inventory.get(i);
            if (savedStack.isEmpty()) continue;
            // Grave compasses are discarded rather than returned to the player.
            if (GraveCompassItem.isGraveCompass(savedStack)) {
                inventory.set(i, ItemStack.EMPTY);
                continue;
            }

            // Slots beyond the player's container size cannot be placed by index, so they are
            // added anywhere. Inventory.add shrinks the copy by what it places, so what remains is
            // the leftover to keep or drop.
            if (i >= player.getInventory().getContainerSize()) {
                ItemStack copy = savedStack.copy();
                if (!player.getInventory().add(copy)) {
                    if (retainOverflow) {
                        inventory.set(i, copy.copy());
                        continue;
                    }
                    player.drop(copy, false, Prediction.SERVER_ONLY);
                    droppedStacks++;
                }
                inventory.set(i, ItemStack.EMPTY);
                continue;
            }

            // When the target slot is occupied, the saved stack takes the slot and the current
            // item is moved elsewhere. For example, a saved sword in slot 3 replaces a stone
            // there, and the stone is then added to any free space, or dropped or retained when
            // none fits.
            ItemStack currentStack = player.getInventory().getItem(i);
            if (!currentStack.isEmpty()) {
                ItemStack displaced = currentStack.copy();
                player.getInventory().setItem(i, savedStack.copy());
                inventory.set(i, ItemStack.EMPTY);
                if (!player.getInventory().add(displaced)) {
                    if (retainOverflow) {
                        // Displaced stacks are collected separately and appended after the
                        // remaining extras, so they survive in the grave for collection graves.
                        if (!displaced.isEmpty()) retainedDisplacedStacks.add(displaced.copy());
                    } else {
                        player.drop(displaced, false, Prediction.SERVER_ONLY);
                        droppedStacks++;
                    }
                }
            } else {
                player.getInventory().setItem(i, savedStack.copy());
                inventory.set(i, ItemStack.EMPTY);
            }
        }

        // The extras are rebuilt from whatever could not be given, so a fully restored grave ends
        // up with an empty extras list.
        NonNullList<ItemStack> remainingExtras = NonNullList.create();
        for (int i = 0; i < extraItems.size(); i++) {
            ItemStack extraStack = extraItems.get(i);
            if (!extraStack.isEmpty()) {
                ItemStack copy = extraStack.copy();
                if (!player.getInventory().add(copy)) {
                    if (retainOverflow) {
                        if (!copy.isEmpty()) remainingExtras.add(copy.copy());
                    } else {
                        player.drop(copy, false, Prediction.SERVER_ONLY);
                        droppedStacks++;
                    }
                }
            }
        }
        for (ItemStack displaced : retainedDisplacedStacks) {
            remainingExtras.add(displaced);
        }
        extraItems = remainingExtras;

        AddonInventoryManager.RestoreResult addonResult =
                AddonInventoryManager.restoreFromGrave(player, addonInventories,
                        !retainOverflow);
        droppedStacks += addonResult.droppedStacks();
        // Addon entries that could not be restored are kept for a later attempt.
        addonInventories = AddonInventoryManager.copy(addonResult.unresolved());

        // Tells the player how many stacks went on the ground instead of into their inventory.
        if (droppedStacks > 0) {
            player.sendSystemMessage(Component.translatable(
                "message.better_revive.items_dropped_on_restore", droppedStacks
            ));
        }

        recalculateTotalItemCount();
        touchApiRevision();
        if (!addonResult.complete()) {
            player.sendSystemMessage(Component.translatable(
                    "message.better_revive.addon_restore_retained",
                    addonResult.unresolved().size()));
        }
        // A grave counts as emptied only when no inventory slot holds anything and no extras
        // remain.
        boolean coreComplete = inventory.stream().allMatch(ItemStack::isEmpty) && extraItems.isEmpty();
        return coreComplete && addonResult.complete();
    }

    /**
     * Moves all remaining contents of a public collection grave directly into the collecting
     * player's normal inventory. Anything that does not fit stays in the grave.
     */
    public boolean collectPublicLoot(ServerPlayer player) {
        // Unlike restoreInventory, slots are not matched: every stack is added anywhere in the
        // player's inventory, and the unplaced remainder stays in the same grave slot.
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stored = inventory.get(i);
            if (stored.isEmpty()) continue;
            // Compasses are deleted rather than handed to the collecting player.
            if (GraveCompassItem.isGraveCompass(stored)) {
                inventory.set(i, ItemStack.EMPTY);
                continue;
            }

            ItemStack remaining = stored.copy();
            player.getInventory().add(remaining);
            inventory.set(i, remaining.isEmpty() ? ItemStack.EMPTY : remaining.copy());
        }

        NonNullList<ItemStack> remainingExtras = NonNullList.create();
        for (ItemStack stored : extraItems) {
            if (stored.isEmpty()) continue;
            ItemStack remaining = stored.copy();
            player.getInventory().add(remaining);
            if (!remaining.isEmpty()) remainingExtras.add(remaining.copy());
        }
        extraItems = remainingExtras;

        AddonInventoryManager.RestoreResult addonResult =
                AddonInventoryManager.collectFallbackItems(player, addonInventories);
        addonInventories = AddonInventoryManager.copy(addonResult.unresolved());
        recalculateTotalItemCount();
        touchApiRevision();
        boolean coreComplete = inventory.stream().allMatch(ItemStack::isEmpty) && extraItems.isEmpty();
        return coreComplete && addonResult.complete();
    }

    public void restoreXp(ServerPlayer player) {
        // The stored xp is cleared before it is granted, so a repeated call gives nothing.
        int restoredXp = totalXp;
        totalXp = 0;
        touchApiRevision();
        if (restoredXp > 0) player.giveExperiencePoints(restoredXp);
    }

    /**
     * Drops all stored items into the world and clears the inventory.
     */
    public void dropAllItems() {
        if (!(this.level instanceof ServerLevel serverWorld)) return;
        // Does nothing on a client level, where no item entities can be spawned.
        dropAllItemsInWorld(serverWorld);
    }

    public void dropAllItemsInWorld(ServerLevel serverWorld) {
        BlockPos pos = getBlockPos();
        List<ItemStack> mergedDrops = new ArrayList<>();
        // Merge all stored stacks into full stacks before spawning the item entities.
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty() && !GraveCompassItem.isGraveCompass(stack)) {
                addMerged(mergedDrops, stack);
            }
        }
        // A list built with NonNullList.withSize resets its slots to EMPTY on clear, so the
        // inventory keeps its slot count. Compasses skipped above are cleared with everything else
        // and never drop.
        inventory.clear();
        for (ItemStack stack : extraItems) {
            if (!stack.isEmpty()) addMerged(mergedDrops, stack);
        }
        extraItems.clear();
        for (GraveAddonData addonInventory : addonInventories) {
            for (ItemStack stack : addonInventory.fallbackItems()) {
                if (!stack.isEmpty()) addMerged(mergedDrops, stack);
            }
        }
        addonInventories = List.of();
        // All drops spawn at the block centre as separate item entities, one per merged stack.
        for (ItemStack stack : mergedDrops) {
            serverWorld.addFreshEntity(new ItemEntity(
                    serverWorld,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    stack
            ));
        }
        totalItemCount = 0;
        touchApiRevision();
    }

    /**
     * Pours a copy of source into matching stacks that are not yet full, then appends new stacks
     * no larger than the max stack size. For example, three 40-cobblestone stacks give 40, then 64
     * plus 16, then 64 plus 56, so 64 and 56 end up in the list.
     */
    private static void addMerged(List<ItemStack> merged, ItemStack source) {
        ItemStack remaining = source.copy();
        for (ItemStack existing : merged) {
            if (!ItemStack.isSameItemSameComponents(existing, remaining)) continue;
            int movable = Math.min(
                    remaining.getCount(),
                    existing.getMaxStackSize() - existing.getCount()
            );
            if (movable > 0) {
                existing.grow(movable);
                remaining.shrink(movable);
            }
            if (remaining.isEmpty()) return;
        }
        // The leftover may exceed one stack's maximum, so it is split into several full or partial
        // stacks.
        while (!remaining.isEmpty()) {
            int count = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            merged.add(remaining.copyWithCount(count));
            remaining.shrink(count);
        }
    }

    public void dissolveGrave() {
        if (!(this.level instanceof ServerLevel serverWorld)) return;
        // Like dropAllItems, dissolving only happens on a server level.
        dissolveGraveInWorld(serverWorld);
    }

    public void dissolveGraveInWorld(ServerLevel serverWorld) {
        // The snapshot is taken before the drop so that the dissolve and removal events carry the
        // contents as they were.
        GraveSnapshot apiSnapshot = this.graveId == null ? null
                : InternalApiEvents.snapshot(this);
        dropAllItemsInWorld(serverWorld);
        UUID id = this.graveId;
        // When the registry has no grave to destroy for this id, the empty grave is retired
        // instead.
        if (!GraveRegistry.destroyGrave(serverWorld.getServer(), id)) {
            GraveRegistry.retireEmptyGrave(serverWorld.getServer(), id, this);
        }
        if (apiSnapshot != null) {
            InternalApiEvents.dissolved(apiSnapshot);
            InternalApiEvents.removed(apiSnapshot, GraveRemovalReason.DISSOLVED);
        }
    }

    /**
     * Returns a formatted string representation of all stored items from
     * the internal inventory (including armor and offhand) and
     * addon-mod extra items. Items are merged by name.
     * Format: color-separated categories with translation keys (client-side resolved).
     */
    public String getContentsAsString() {
        // Items are merged by display name within each section. For example, two 32-arrow stacks
        // in the main inventory give one line, "64x {{item.minecraft.arrow}}".
        StringBuilder sb = new StringBuilder();

        // Collect equipment items (armor slots 36-39 in inventory, plus offhand slot 40)
        Map<String, Integer> equippedItems = new LinkedHashMap<>();
        // Slots 36-39 hold the armor pieces; slot 40 is handled separately below. The size bound
        // guards against inventories shorter than the layout.
        for (int i = 36; i < Math.min(40, inventory.size()); i++) {
            ItemStack stack = inventory.get(i);
            if (!stack.isEmpty() && !GraveCompassItem.isGraveCompass(stack)) {
                equippedItems.merge(contentName(stack), stack.getCount(), Integer::sum);
            }
        }
        if (inventory.size() > 40 && !inventory.get(40).isEmpty()
                && !GraveCompassItem.isGraveCompass(inventory.get(40))) {
            equippedItems.merge(contentName(inventory.get(40)), inventory.get(40).getCount(), Integer::sum);
        }

        // Collect inventory items (slots 0-35)
        Map<String, Integer> inventoryItems = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(36, inventory.size()); i++) {
            ItemStack stack = inventory.get(i);
            if (!stack.isEmpty() && !GraveCompassItem.isGraveCompass(stack)) {
                inventoryItems.merge(contentName(stack), stack.getCount(), Integer::sum);
            }
        }

        if (!equippedItems.isEmpty()) {
            sb.append("§6§l⚔ {{grave.better_revive.equipped}}");
            for (var entry : equippedItems.entrySet()) {
                sb.append("\n§7- §f").append(entry.getValue()).append("x ").append(entry.getKey());
            }
        }

        if (!inventoryItems.isEmpty()) {
            // A gray blank line separates a section from any earlier one; the first section starts
            // without it.
            if (sb.length() > 0) sb.append("\n§7");
            sb.append("\n§e§l✦ {{grave.better_revive.inventory}}");
            for (var entry : inventoryItems.entrySet()) {
                sb.append("\n§7- §f").append(entry.getValue()).append("x ").append(entry.getKey());
            }
        }

        // Collect extra items from addon mods
        Map<String, Integer> extraModItems = new LinkedHashMap<>();
        // Extras and addon fallback items share one section. Compasses are not filtered here,
        // unlike in the equipment and main-inventory sections.
        for (ItemStack stack : extraItems) {
            if (!stack.isEmpty()) {
                extraModItems.merge(contentName(stack), stack.getCount(), Integer::sum);
            }
        }
        for (GraveAddonData addonInventory : addonInventories) {
            for (ItemStack stack : addonInventory.fallbackItems()) {
                if (!stack.isEmpty()) extraModItems.merge(contentName(stack), stack.getCount(), Integer::sum);
            }
        }
        if (!extraModItems.isEmpty()) {
            if (sb.length() > 0) sb.append("\n§7");
            sb.append("\n§d§l✦ {{grave.better_revive.extra_items}}");
            for (var entry : extraModItems.entrySet()) {
                sb.append("\n§7- §f").append(entry.getValue()).append("x ").append(entry.getKey());
            }
        }

        if (totalXp > 0) {
            if (sb.length() > 0) sb.append("\n§7");
            sb.append("\n§b§l⭐ XP: §f").append(totalXp);
        }

        if (sb.length() == 0) return "";
        return sb.toString();
    }

    /**
     * Named stacks use their resolved name text. Others use their translation key in double
     * braces, to be translated client-side like the labels.
     */
    private static String contentName(ItemStack stack) {
        if (stack.has(DataComponents.CUSTOM_NAME) || stack.has(DataComponents.ITEM_NAME)) {
            return stack.getHoverName().getString();
        }
        return "{{" + stack.getItem().getDescriptionId() + "}}";
    }

    /**
     * Spawns the display entities for the grave text and player head.
     * The text display is filled in by updateTextDisplay.
     * The item display renders the owner's player head, or a custom appearance item, on the grave block.
     */
    private void spawnDisplayEntities(ServerLevel sLevel) {
        // The flag is set first so that a repeated call cannot spawn a second set of entities.
        if (displaysSpawned) return;
        displaysSpawned = true;

        BlockPos pos = getBlockPos();

        // Spawn player head display (floating slightly above the block). Collection
        // graves have no head display.
        if (!collection) {
            Display.ItemDisplay headDisplay = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, sLevel);
            Optional<GraveAppearance> customAppearance = InternalApiEvents.appearance(this);
            // A custom appearance may supply its own height offset; otherwise the head sits 0.25
            // above the block's base.
            double headY = pos.getY() + customAppearance
                    .map(GraveAppearance::verticalOffset)
                    .orElse(0.25);
            headDisplay.setPos(pos.getX() + 0.5, headY, pos.getZ() + 0.5);
            // The marker name is how removeDisplayEntitiesInWorld finds stray displays whose UUIDs
            // have been lost.
            headDisplay.setCustomName(Component.literal("__brv_display__"));
            sLevel.addFreshEntity(headDisplay);

            ItemStack headStack = customAppearance.map(GraveAppearance::displayItem)
                    .orElseGet(() -> new ItemStack(Items.PLAYER_HEAD));
            // The owner's skin is applied only when there is no custom appearance and the owner is
            // online, since the profile comes from the live player. Otherwise a plain player head
            // or the custom item is shown.
            if (customAppearance.isEmpty() && this.ownerUuid != null) {
                ServerPlayer owner = sLevel.getServer().getPlayerList().getPlayer(this.ownerUuid);
                if (owner != null) {
                    headStack.set(
                            DataComponents.PROFILE,
                            ResolvableProfile.createResolved(owner.getGameProfile())
                    );
                }
            }
            ((DisplayItemDisplayInvoker) headDisplay).betterRevive$invokeSetItemStack(headStack);
            ((DisplayItemDisplayInvoker) headDisplay).betterRevive$invokeSetItemTransform(ItemDisplayContext.FIXED);
            // Only a custom appearance gets a uniform scale; the default head keeps the standard
            // transformation.
            customAppearance.ifPresent(appearance -> ((DisplayInvoker) headDisplay).betterRevive$invokeSetTransformation(
                    new Transformation(
                            new Vector3f(),
                            new Quaternionf(),
                            new Vector3f(
                                    appearance.scale(),
                                    appearance.scale(),
                                    appearance.scale()
                            ),
                            new Quaternionf()
                    )
            ));
            headDisplayUuid = headDisplay.getUUID();
        }

        // Spawn text display above the block; collection graves use a different height.
        double textY = pos.getY() + (collection ? 1.25 : 0.8);
        Display.TextDisplay textDisplay = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, sLevel);
        textDisplay.setPos(pos.getX() + 0.5, textY, pos.getZ() + 0.5);
        textDisplay.setCustomName(Component.literal("__brv_display__"));

        sLevel.addFreshEntity(textDisplay);
        configureTextDisplay(textDisplay);

        // Set initial text
        ((DisplayTextDisplayInvoker) textDisplay).betterRevive$invokeSetText(Component.literal(""));
        textDisplayUuid = textDisplay.getUUID();

        // Marks the entity dirty so the new display UUIDs are saved.
        setChanged();
    }

    public void spawnDisplaysImmediately() {
        // Graves without an id are skipped, because serverTick removes such graves anyway.
        if (!(this.level instanceof ServerLevel serverWorld) || this.graveId == null) return;
        if (!displaysSpawned) {
            spawnDisplayEntities(serverWorld);
        }
        updateTextDisplay(serverWorld);
    }

    /**
     * Updates the text display with the owner's name, grave type, lock and remaining time,
     * item count and XP.
     */
    private void updateTextDisplay(ServerLevel sLevel) {
        // Returns early when valid displays could not be found or recreated, so the cast below
        // only runs when a text display exists.
        if (!ensureDisplayEntities(sLevel)) return;

        Display.TextDisplay textDisplay = (Display.TextDisplay) sLevel.getEntity(textDisplayUuid);

        long currentTime = System.currentTimeMillis();
        long timeLeftMillis = endTime - currentTime;
        // Whole seconds left, clamped to zero and int range. For example, 90,500 ms ahead gives 90
        // and shows "01:30", while a deadline already past shows "00:00". Minutes are not capped
        // at 59, so two hours shows "120:00".
        int secondsLeft = Math.max(0, (int) Math.min(Integer.MAX_VALUE, timeLeftMillis / 1000));

        int minutes = secondsLeft / 60;
        int seconds = secondsLeft % 60;
        String graveTime = String.format("%02d:%02d", minutes, seconds);

        int itemCount = totalItemCount;
        // The unlock cooldown is read only for regular graves with a known owner; collection
        // graves always show 0.
        int cooldownLeft = !collection && this.ownerUuid != null
                && ReviveCooldown.hasCooldown(this.ownerUuid)
                ? ReviveCooldown.getRemainingSeconds(this.ownerUuid) : 0;

        // Only update text if something shown has changed.
        if (secondsLeft == lastDisplayedSeconds
            && itemCount == lastDisplayedItems
            && totalXp == lastDisplayedXp
            && cooldownLeft == lastDisplayedCooldown
            && collection == lastDisplayedCollection) {
            return;
        }

        // Build display text with literal color codes; grave.* labels are
        // translatable and resolved client-side.
        Optional<GraveAppearance> appearance = InternalApiEvents.appearance(this);
        // The title override is copied because the appends below mutate the component, and the
        // appearance's own component must stay unchanged. Without an override, the owner name line
        // is used.
        MutableComponent text = appearance.map(GraveAppearance::titleOverride)
                .filter(Objects::nonNull)
                .map(Component::copy)
                .orElseGet(() -> Component.literal("§e§l☠ " + ownerName));

        // Line 2: type label
        if (collection) {
            text.append(Component.literal("\n§a")).append(Component.translatable("grave.better_revive.collection_label"));
        } else if (isTemporary) {
            text.append(Component.literal("\n§8")).append(Component.translatable("grave.better_revive.temporary_label"));
        } else {
            text.append(Component.literal("\n§7")).append(Component.translatable("grave.better_revive.grave_label"));
        }

        text.append(Component.literal("\n§7────────────────"));

        // Line 3: cooldown (only for regular graves with active cooldown)
        if (!collection && !isTemporary && cooldownLeft > 0) {
            int cdMin = cooldownLeft / 60;
            int cdSec = cooldownLeft % 60;
            String lockTime = String.format("%02d:%02d", cdMin, cdSec);
            text.append(Component.literal("\n§b☠ ")).append(Component.translatable("grave.better_revive.lock_label")).append(Component.literal(": §e" + lockTime));
        }
        text.append(Component.literal("\n§f⏱ ")).append(Component.translatable("grave.better_revive.time_left")).append(Component.literal(": §c" + graveTime));
        text.append(Component.literal("\n§f✦ ")).append(Component.translatable("grave.better_revive.items_label")).append(Component.literal(": §a" + itemCount));
        text.append(Component.literal("\n§f⭐ XP: §b" + totalXp));

        ((DisplayTextDisplayInvoker) textDisplay).betterRevive$invokeSetText(text);

        // Records exactly the values that the change check above compares, so an unchanged state
        // is not resent to clients.
        lastDisplayedSeconds = secondsLeft;
        lastDisplayedItems = itemCount;
        lastDisplayedXp = totalXp;
        lastDisplayedCooldown = cooldownLeft;
        lastDisplayedCollection = collection;
    }

    /**
     * Returns true when the displays this grave needs exist: a text display, plus an item display
     * unless it is a collection. A collection with a stray head has that head discarded. Any other
     * state discards whatever exists and respawns both displays.
     */
    private boolean ensureDisplayEntities(ServerLevel sLevel) {
        Entity text = textDisplayUuid == null ? null : sLevel.getEntity(textDisplayUuid);
        Entity head = headDisplayUuid == null ? null : sLevel.getEntity(headDisplayUuid);
        boolean validText = text instanceof Display.TextDisplay;
        boolean validHead = head instanceof Display.ItemDisplay;
        if (collection && validText) {
            if (head != null) head.discard();
            headDisplayUuid = null;
            displaysSpawned = true;
            return true;
        }
        if (!collection && validText && validHead) {
            displaysSpawned = true;
            return true;
        }
        if (text != null) text.discard();
        if (head != null) head.discard();
        textDisplayUuid = null;
        headDisplayUuid = null;
        displaysSpawned = false;
        spawnDisplayEntities(sLevel);
        // Reports whether the respawn produced the displays this grave type requires.
        return textDisplayUuid != null && (collection || headDisplayUuid != null);
    }

    /**
     * Shrinks the text to 0.6 scale, lifts it 0.1, turns it to face the viewer, and renders it at
     * full brightness with a zero background color value.
     */
    private static void configureTextDisplay(Display.TextDisplay textDisplay) {
        ((DisplayInvoker) textDisplay).betterRevive$invokeSetTransformation(new Transformation(
                new Vector3f(0.0f, 0.1f, 0.0f),
                new Quaternionf(), new Vector3f(0.6f, 0.6f, 0.6f), new Quaternionf()
        ));
        ((DisplayInvoker) textDisplay).betterRevive$invokeSetBillboardConstraints(
                Display.BillboardConstraints.CENTER
        );
        ((DisplayInvoker) textDisplay).betterRevive$invokeSetBrightnessOverride(
                new Brightness(15, 15)
        );
        ((DisplayInvoker) textDisplay).betterRevive$invokeSetViewRange(0.5f);
        ((DisplayTextDisplayInvoker) textDisplay).betterRevive$invokeSetBackgroundColor(0);
        ((DisplayTextDisplayInvoker) textDisplay).betterRevive$invokeSetFlags((byte) 1);
    }

    public void removeDisplayEntities() {
        // Client levels are ignored, since display entities live on the server.
        if (!(this.level instanceof ServerLevel serverWorld)) return;
        removeDisplayEntitiesInWorld(serverWorld);
    }

    public void removeDisplayEntitiesInWorld(ServerLevel serverWorld) {
        // Discards the displays known by UUID first, then sweeps for marked leftovers.
        if (textDisplayUuid != null) {
            Entity e = serverWorld.getEntity(textDisplayUuid);
            if (e != null) e.discard();
        }
        if (headDisplayUuid != null) {
            Entity e = serverWorld.getEntity(headDisplayUuid);
            if (e != null) e.discard();
        }

        BlockPos pos = getBlockPos();
        // The box spans from half a block around the grave horizontally to 2.5 above its base,
        // enclosing the 0.8 and 1.25 text heights and the head position.
        AABB searchBox = new AABB(
                pos.getX() - 0.5, pos.getY() - 0.5, pos.getZ() - 0.5,
                pos.getX() + 1.5, pos.getY() + 2.5, pos.getZ() + 1.5
        );

        serverWorld.getEntitiesOfClass(Display.class, searchBox,
            entity -> entity.getCustomName() != null && entity.getCustomName().getString().equals("__brv_display__")
        ).forEach(Entity::discard);
    }

    /**
     * Server tick — updates text display, checks for expiration or registry issues.
     */
    public static void serverTick(Level world, BlockPos pos, BlockState state, GraveBlockEntity grave) {
        // Client-side ticks do nothing; all grave logic runs on the server.
        if (!(world instanceof ServerLevel sLevel)) return;
        // A grave without an id is removed along with any displays near it.
        if (grave.graveId == null) {
            GraveRegistry.removeDisplayEntitiesNear(sLevel, pos);
            world.removeBlock(pos, false);
            return;
        }

        long currentTick = sLevel.getServer().getTickCount();
        // Collection graves are maintained every 100 ticks. Others use the configured interval,
        // raised to at least 20 ticks.
        int interval = grave.collection ? 100
                : Math.max(20, ReviveConfig.graveTextUpdateIntervalTicks);
        if (grave.nextMaintenanceTick == Long.MIN_VALUE) {
            // The first run is offset by the id hash so that graves spread their maintenance
            // across ticks. For example, with interval 20 and hash -7, floorMod gives 13, so work
            // starts 13 ticks later and then every 20 ticks.
            int offset = Math.floorMod(grave.graveId.hashCode(), interval);
            grave.nextMaintenanceTick = currentTick + offset;
        }
        if (currentTick < grave.nextMaintenanceTick) return;
        grave.nextMaintenanceTick = currentTick + interval;

        GraveRegistry.GraveLocation indexed =
                GraveRegistry.getGraveLocation(grave.graveId);
        // Reconciles with the registry entry. A registry collection converts this grave and fires
        // the expiry event. A local collection unknown to the registry republishes its deadline.
        // Differing collection deadlines adopt the registry's, and a regular grave whose registry
        // deadline is missing pushes its own.
        if (indexed != null) {
            if (indexed.collection() && !grave.collection) {
                GraveSnapshot apiSnapshot = InternalApiEvents.snapshot(grave);
                grave.convertToCollection(indexed.expiresAtMs());
                InternalApiEvents.expired(apiSnapshot, true);
            } else if (grave.collection && !indexed.collection()) {
                long deadline = GraveRegistry.normalizeCollectionDeadline(
                        grave.endTime, System.currentTimeMillis());
                grave.endTime = deadline;
                GraveRegistry.updateState(grave.graveId, deadline, true);
            } else if (grave.collection && indexed.collection()
                    && grave.endTime != indexed.expiresAtMs()) {
                grave.endTime = indexed.expiresAtMs();
                grave.lastDisplayedSeconds = Integer.MIN_VALUE;
                grave.setChanged();
            } else if (!grave.collection && indexed.expiresAtMs() <= 0L
                    && grave.endTime > 0L) {
                GraveRegistry.updateState(grave.graveId, grave.endTime, false);
            }
        }
        // Keeps the block state's collection property in step with the entity, whichever side
        // changed.
        if (state.hasProperty(GraveBlock.COLLECTION)
                && state.getValue(GraveBlock.COLLECTION) != grave.collection) {
            world.setBlock(pos, state.setValue(GraveBlock.COLLECTION, grave.collection), Block.UPDATE_ALL);
        }

        // A grave the registry does not know about, for example after its entry was lost, is
        // registered again from its own fields, and its chunk is force-loaded.
        if (!GraveRegistry.isRegistered(grave.graveId)) {
            GraveRegistry.register(grave.graveId, pos,
                world.dimension(), grave.ownerUuid,
                grave.isTemporary, grave.endTime, grave.collection);
            GraveRegistry.forceLoadGraveChunk(sLevel.getServer(), grave.graveId);
        }

        GraveRegistry.GraveLocation current =
                GraveRegistry.getGraveLocation(grave.graveId);
        // For collections the registry deadline is authoritative. Once it has passed, the registry
        // expires the collection and no display update follows.
        if (grave.collection && current != null) {
            if (grave.endTime != current.expiresAtMs()) {
                grave.endTime = current.expiresAtMs();
                grave.setChanged();
            }
            if (grave.endTime <= System.currentTimeMillis()) {
                GraveRegistry.expireLoadedCollection(
                        sLevel.getServer(), grave.graveId);
                return;
            }
        }

        // After a load the saved displays are reused when they still stand, and discarded before
        // a new set is spawned otherwise.
        if (!grave.displaysSpawned) {
            grave.ensureDisplayEntities(sLevel);
        }

        // Redraws only when a shown value has changed since the last render.
        grave.updateTextDisplay(sLevel);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A version stamp written with every save, so that loadAdditional can detect data from
        // newer formats.
        output.putInt("BetterReviveDataVersion", BetterReviveDataVersions.GRAVE_BLOCK_ENTITY);
        if (ownerUuid != null) output.putString("OwnerUuid", ownerUuid.toString());
        if (graveId != null) output.putString("GraveId", graveId.toString());
        // A null name is written as an empty string.
        output.putString("OwnerName", ownerName != null ? ownerName : "");
        output.putLong("EndTime", endTime);
        output.putInt("TotalItemCount", totalItemCount);
        output.putInt("TotalXp", totalXp);
        output.putBoolean("IsTemporary", isTemporary);
        output.putBoolean("IsCollection", collection);
        output.putString("ApiAccessMode", accessMode.name());
        output.putLong("ApiRevision", apiRevision);
        // The slot count is saved so that loading allocates enough slots before placing items by
        // index.
        output.putInt("InventorySize", inventory.size());

        ContainerHelper.saveAllItems(output, inventory);

        // Empty stacks are skipped and an empty list is not written at all; loading treats a
        // missing list as empty.
        if (!extraItems.isEmpty()) {
            ValueOutput.TypedOutputList<ItemStack> extraList = output.list("ExtraItems", ItemStack.CODEC);
            for (ItemStack stack : extraItems) {
                if (!stack.isEmpty()) extraList.add(stack);
            }
        }

        if (textDisplayUuid != null) output.putString("TextDisplayUuid", textDisplayUuid.toString());
        if (headDisplayUuid != null) output.putString("HeadDisplayUuid", headDisplayUuid.toString());

        if (!addonInventories.isEmpty()) {
            ValueOutput.TypedOutputList<GraveAddonData> addonList = output.list("AddonInventories", GraveAddonData.CODEC);
            for (GraveAddonData addonInventory : addonInventories) {
                addonList.add(addonInventory);
            }
        }

        if (!apiCustomData.isEmpty()) {
            ValueOutput.TypedOutputList<GraveCustomDataEntry> customList =
                    output.list("ApiCustomData", GraveCustomDataEntry.CODEC);
            apiCustomData.forEach((id, data) -> customList.add(
                    new GraveCustomDataEntry(id, data)
            ));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        int storedDataVersion = BetterReviveDataVersions.normalizeLegacyVersion(
                input.getIntOr("BetterReviveDataVersion", 1));
        // Newer data is loaded field by field with defaults rather than rejected, so unknown
        // fields are ignored.
        if (storedDataVersion > BetterReviveDataVersions.GRAVE_BLOCK_ENTITY) {
            BetterRevive.LOGGER.warn("Grave at {} uses newer data version {}; attempting a compatible load",
                    getBlockPos(), storedDataVersion);
        }
        // A malformed UUID string becomes null. A null GraveId makes serverTick remove the grave
        // on its next run.
        input.getString("OwnerUuid").ifPresent(s -> this.ownerUuid = parseUuid(s));
        input.getString("GraveId").ifPresent(s -> this.graveId = parseUuid(s));
        this.ownerName = input.getStringOr("OwnerName", "???");
        this.endTime = input.getLongOr("EndTime", 0L);
        this.totalItemCount = input.getIntOr("TotalItemCount", 0);
        this.totalXp = input.getIntOr("TotalXp", 0);
        this.isTemporary = input.getBooleanOr("IsTemporary", false);
        this.collection = input.getBooleanOr("IsCollection", false);
        try {
            // An unrecognized access mode name falls back to OWNER_ONLY instead of failing the
            // load.
            this.accessMode = GraveAccessMode.valueOf(input.getStringOr(
                    "ApiAccessMode", GraveAccessMode.OWNER_ONLY.name()));
        } catch (IllegalArgumentException ignored) {
            this.accessMode = GraveAccessMode.OWNER_ONLY;
        }
        // Collections are forced public on load, matching what convertToCollection sets.
        if (this.collection) this.accessMode = GraveAccessMode.PUBLIC;
        // A negative saved revision is raised to zero.
        this.apiRevision = Math.max(0L, input.getLongOr("ApiRevision", 0L));

        // Declared inventory size may exceed the default; it is clamped to the stored maximum.
        int inventorySize = Math.max(DEFAULT_INVENTORY_SIZE, Math.min(MAX_STORED_INVENTORY_SIZE,
                input.getIntOr("InventorySize", DEFAULT_INVENTORY_SIZE)));
        // For example, a saved size of 10 yields 41 slots and 5000 yields 4096, so items at slot
        // indexes within that range land in place.
        inventory = NonNullList.withSize(inventorySize, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, inventory);

        extraItems = NonNullList.create();
        for (ItemStack stack : input.listOrEmpty("ExtraItems", ItemStack.CODEC)) {
            extraItems.add(stack.copy());
        }

        input.getString("TextDisplayUuid").ifPresent(s -> this.textDisplayUuid = parseUuid(s));
        input.getString("HeadDisplayUuid").ifPresent(s -> this.headDisplayUuid = parseUuid(s));

        List<GraveAddonData> loadedAddons = new ArrayList<>();
        for (GraveAddonData addon : input.listOrEmpty("AddonInventories", GraveAddonData.CODEC)) {
            loadedAddons.add(addon);
        }
        addonInventories = AddonInventoryManager.copy(loadedAddons);

        // At most 64 entries; oversized entries are skipped.
        Map<String, CompoundTag> loadedCustomData = new LinkedHashMap<>();
        for (GraveCustomDataEntry entry : input.listOrEmpty("ApiCustomData", GraveCustomDataEntry.CODEC)) {
            // The entry limit is checked before each insert. A duplicate id overwrites the earlier
            // entry without growing the map.
            if (loadedCustomData.size() >= GraveEditor.MAX_CUSTOM_DATA_ENTRIES) {
                break;
            }
            // Oversized tags are skipped, and later entries are still read.
            if (entry.data().sizeInBytes() <= GraveEditor.MAX_CUSTOM_DATA_BYTES_PER_ENTRY) {
                loadedCustomData.put(entry.id(), entry.data());
            }
        }
        apiCustomData = Map.copyOf(loadedCustomData);

        // Always recalculate totalItemCount from actual contents
        recalculateTotalItemCount();

        // Forces serverTick to check the saved display UUIDs through ensureDisplayEntities before
        // the first redraw.
        displaysSpawned = false;
    }

    /**
     * Returns null for malformed input, so one bad field cannot abort the whole load.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
