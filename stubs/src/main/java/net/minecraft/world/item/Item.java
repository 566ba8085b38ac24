// Stand-in for net.minecraft.world.item.Item: only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final ResourceKey<Item> key;
    private final String id;
    private final int maxStackSize;

    public Item(Properties properties) {
        this.key = properties.id;
        this.id = properties.id == null ? null : properties.id.identifier().toString();
        this.maxStackSize = properties.maxStackSize;
    }

    /** The registered item with this id ("namespace:path"), or null. */
    public static Item byId(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    /** "namespace:path" of this item, or null when it was built without an id. */
    public String getId() {
        return id;
    }

    public ResourceKey<Item> getKey() {
        return key;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        // An item without an id is allowed here and named item.unregistered, while the game throws
        // when Properties carry no id.
        if (id == null) {
            return "item.unregistered";
        }
        return "item." + id.replace(':', '.').replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return id == null ? "unregistered_item" : id;
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
