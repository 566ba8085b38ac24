/*
 * Mixin applies this interface to Display.TextDisplay, so a text display cast to it can have its
 * text, flag byte and background color set through these forwarding methods.
 */
package de.selrivik.better_revive.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.TextDisplay.class)
public interface DisplayTextDisplayInvoker {
    @Invoker("setText")
    void betterRevive$invokeSetText(Component text);

    @Invoker("setFlags")
    void betterRevive$invokeSetFlags(byte flags);

    @Invoker("setBackgroundColor")
    void betterRevive$invokeSetBackgroundColor(int backgroundColor);
}
