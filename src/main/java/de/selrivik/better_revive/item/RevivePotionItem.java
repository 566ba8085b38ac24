/*
 * A throwable revive potion in three tiers, all sharing one class. On the server side, use plays a
 * throw sound, spawns a RevivePotionEntity carrying a one-item copy of the held stack, awards the
 * use stat and consumes one potion unless the player is in creative. The client side does nothing
 * but report success. Tooltips pick tier-specific lines by checking which registered potion item
 * the stack is.
 */
package de.selrivik.better_revive.item;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.entity.RevivePotionEntity;
import de.selrivik.better_revive.util.ServerRateLimiter;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SplashPotionItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Extends SplashPotionItem, but use is replaced entirely, so the custom entity is thrown instead
 * of the vanilla splash potion behavior.
 */
public class RevivePotionItem extends SplashPotionItem {
    public RevivePotionItem(Properties settings) {
        super(settings);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The stack is ignored, so every stack of one tier shows the same translated name
        // regardless of its data.
        return Component.translatable(getDescriptionId());
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack itemStack = user.getItemInHand(hand);

        BetterRevive.debug("RevivePotion use() called by {} on side isClient={}",
                user.getName().getString(), world.isClientSide());

        if (!world.isClientSide()) {
            // Rate-limited per player under "revive_potion" with a limit value of 200. A refusal
            // returns FAIL before anything is thrown or consumed.
            if (!ServerRateLimiter.allow(user.getUUID(), "revive_potion", 200)) {
                return InteractionResult.FAIL;
            }
            // The random denominator lies in [0.8, 1.2), so the pitch ranges from just above 0.33
            // up to 0.5.
            world.playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.SPLASH_POTION_THROW, SoundSource.PLAYERS,
                    0.5F, 0.4F / (world.getRandom().nextFloat() * 0.4F + 0.8F));

            RevivePotionEntity potionEntity = new RevivePotionEntity(world, user);
            // copyWithCount(1) gives the entity its own single item. The held stack can then
            // shrink without affecting what the entity carries.
            potionEntity.setItem(itemStack.copyWithCount(1));
            // A pitch offset of -20 tilts the throw upward, with velocity 0.5 and inaccuracy 1.0.
            potionEntity.shootFromRotation(user, user.getXRot(), user.getYRot(), -20.0F, 0.5F, 1.0F);
            world.addFreshEntity(potionEntity);

            user.awardStat(Stats.ITEM_USED.get(this));

            // instabuild is the creative-mode ability; creative players keep the potion.
            if (!user.getAbilities().instabuild) {
                itemStack.shrink(1);
            }
        }

        // Returned on both sides, including after the server-side throw.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag type) {
        tooltip.accept(Component.empty());
        tooltip.accept(Component.translatable("tooltip.better_revive.throw_on_grave")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.empty());
        
        // Tier is judged by item identity. Hearts are 1, 3 and 5 and negative-effect values 30 and
        // 15; tier 3 lists no effects. A stack matching no tier gets only the three generic lines.
        if (stack.is(ModItems.REVIVE_POTION_1.get())) {
            tooltip.accept(Component.translatable("tooltip.better_revive.tier", 1)
                    .withStyle(ChatFormatting.GREEN));
            tooltip.accept(Component.translatable("tooltip.better_revive.hearts", 1)
                    .withStyle(ChatFormatting.RED));
            tooltip.accept(Component.empty());
            tooltip.accept(Component.translatable("tooltip.better_revive.negative_effects", 30)
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("tooltip.better_revive.slowness")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.accept(Component.translatable("tooltip.better_revive.hunger")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.accept(Component.translatable("tooltip.better_revive.weakness")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (stack.is(ModItems.REVIVE_POTION_2.get())) {
            tooltip.accept(Component.translatable("tooltip.better_revive.tier", 2)
                    .withStyle(ChatFormatting.YELLOW));
            tooltip.accept(Component.translatable("tooltip.better_revive.hearts", 3)
                    .withStyle(ChatFormatting.RED));
            tooltip.accept(Component.empty());
            tooltip.accept(Component.translatable("tooltip.better_revive.negative_effects", 15)
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("tooltip.better_revive.slowness")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.accept(Component.translatable("tooltip.better_revive.hunger")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.accept(Component.translatable("tooltip.better_revive.weakness")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (stack.is(ModItems.REVIVE_POTION_3.get())) {
            tooltip.accept(Component.translatable("tooltip.better_revive.tier", 3)
                    .withStyle(ChatFormatting.GOLD));
            tooltip.accept(Component.translatable("tooltip.better_revive.hearts", 5)
                    .withStyle(ChatFormatting.RED));
            tooltip.accept(Component.empty());
            tooltip.accept(Component.translatable("tooltip.better_revive.no_effects")
                    .withStyle(ChatFormatting.GREEN));
        }
    }
}
