/*
 * Client-only mixin interface that exposes a static invoker on class_5272 for method_27879, which
 * takes a class_1792, a class_2960 and a class_6395.
 */
package de.selrivik.better_revive.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_5272;
import net.minecraft.class_6395;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_5272.class)
public interface ItemPropertiesAccessor {
    @Invoker("method_27879")
    static void betterRevive$register(class_1792 item, class_2960 id, class_6395 function) {
        // Mixin replaces this body with the real call, so the throw is reached only if the mixin
        // was not applied.
        throw new AssertionError();
    }
}
