// Stand-in for net.minecraft.world.item.ItemStack: only what the mod calls.
package net.minecraft.world.item;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private static final Codec<Item> ITEM_CODEC = Codec.STRING.comapFlatMap(id -> {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        return item == null ? DataResult.error(() -> "Unknown item: " + id) : DataResult.success(item);
    }, item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item)));

    /** Item id, count and the custom data, names (as plain text) and profile components. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            CompoundTag.CODEC.optionalFieldOf("custom_data").forGetter(
                    s -> Optional.ofNullable(s.get(DataComponents.CUSTOM_DATA)).map(CustomData::copyTag)),
            Codec.STRING.optionalFieldOf("custom_name").forGetter(
                    s -> Optional.ofNullable(s.get(DataComponents.CUSTOM_NAME)).map(Component::getString)),
            Codec.STRING.optionalFieldOf("item_name").forGetter(
                    s -> Optional.ofNullable(s.get(DataComponents.ITEM_NAME)).map(Component::getString)),
            Codec.STRING.optionalFieldOf("profile").forGetter(
                    s -> Optional.ofNullable(s.get(DataComponents.PROFILE))
                            .map(p -> p.gameProfile().id() + "/" + p.gameProfile().name()))
    ).apply(instance, (item, count, customData, customName, itemName, profile) -> {
        // Any count is accepted, while the game's codec allows only 1 to 99.
        ItemStack stack = new ItemStack(item, count);
        customData.ifPresent(tag -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)));
        customName.ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
        itemName.ifPresent(name -> stack.set(DataComponents.ITEM_NAME, Component.literal(name)));
        profile.ifPresent(p -> {
            int slash = p.indexOf('/');
            stack.set(DataComponents.PROFILE, ResolvableProfile.createResolved(
                    new GameProfile(UUID.fromString(p.substring(0, slash)), p.substring(slash + 1))));
        });
        return stack;
    }));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // Reads only the item's default, so a max-stack-size component set on the stack is
        // ignored, unlike the game.
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack are returned; the game also falls back to the item's
        // default components.
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            name = get(DataComponents.ITEM_NAME);
        }
        return name != null ? name : getItem().getName(this);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
