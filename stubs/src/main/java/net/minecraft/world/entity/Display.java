// Stand-in for net.minecraft.world.entity.Display: only what the mod calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    /**
     * Stays null, whereas the game starts every display with the identity transformation.
     */
    private Transformation transformation;
    private Brightness brightnessOverride;
    private float viewRange = 1.0F;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing calls these private setters and no saved data is read, so each display keeps its
     * defaults, whereas the game sets these values from entity data.
     */
    private void setBillboardConstraints(BillboardConstraints billboardConstraints) {
        this.billboardConstraints = billboardConstraints;
    }

    private void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    private void setBrightnessOverride(Brightness brightnessOverride) {
        this.brightnessOverride = brightnessOverride;
    }

    private void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public BillboardConstraints getBillboardConstraints() {
        return billboardConstraints;
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setItemStack(ItemStack itemStack) {
            this.itemStack = itemStack;
        }

        private void setItemTransform(ItemDisplayContext itemTransform) {
            this.itemTransform = itemTransform;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public ItemDisplayContext getItemTransform() {
            return itemTransform;
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private byte flags;
        private int backgroundColor = 0x40000000;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setText(Component text) {
            this.text = text;
        }

        private void setFlags(byte flags) {
            this.flags = flags;
        }

        private void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public Component getText() {
            return text;
        }
    }
}
