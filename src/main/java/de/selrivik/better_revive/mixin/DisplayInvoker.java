/*
 * Mixin applies this interface to Display, so code that casts a Display to it can call the named
 * setters for billboard, transformation, brightness and view range.
 */
package de.selrivik.better_revive.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayInvoker {
    /**
     * Each method forwards its argument to the Display method its annotation names.
     */
    @Invoker("setBillboardConstraints")
    void betterRevive$invokeSetBillboardConstraints(Display.BillboardConstraints billboard);

    @Invoker("setTransformation")
    void betterRevive$invokeSetTransformation(Transformation transformation);

    @Invoker("setBrightnessOverride")
    void betterRevive$invokeSetBrightnessOverride(Brightness brightnessOverride);

    @Invoker("setViewRange")
    void betterRevive$invokeSetViewRange(float viewRange);
}
