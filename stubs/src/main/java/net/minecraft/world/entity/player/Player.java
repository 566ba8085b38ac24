// Stand-in for net.minecraft.world.entity.player.Player: only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /**
     * Always false here, whatever the game mode; in the game these follow the player's actual game
     * mode.
     */
    public boolean isSpectator() {
        return false;
    }

    public boolean isCreative() {
        return false;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Spawns the stack as an item entity at the player's eyes; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        // throwRandomly and retainOwnership are ignored: no throw velocity and no thrower are set,
        // unlike the game.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        spawnDrop(entity);
        return entity;
    }

    /** The player tosses the stack (drop key, throw from a menu): Forge's ItemTossEvent first; a cancelled toss spawns nothing. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (ItemTossEvent.BUS.post(new ItemTossEvent(entity, this))) {
            return null;
        }
        level().addFreshEntity(entity);
        return entity;
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        return drop(stack, throwRandomly, false);
    }

    /** Without keepInventory the whole inventory drops. */
    @Override
    protected void dropEquipment(ServerLevel level) {
        // Curse-of-vanishing items are not destroyed first, unlike the game, which removes them
        // before dropping the rest.
        if (!level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            inventory.dropAll();
        }
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public void awardStat(Identifier customStat) {
        awardStat(Stats.CUSTOM.get(customStat));
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /**
     * The player's score is not raised here, unlike the game, which adds the points to it first.
     */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + points));
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // Going below zero only clamps the level; the game also zeroes progress and total
        // experience and can play a level-up sound.
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            totalExperience = Math.max(0, totalExperience);
        }
    }
}
