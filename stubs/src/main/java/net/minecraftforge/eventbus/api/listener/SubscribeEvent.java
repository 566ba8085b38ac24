// Stand-in for net.minecraftforge.eventbus.api.listener.SubscribeEvent: only what the mod calls.
package net.minecraftforge.eventbus.api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static listener method; higher priority runs first. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    byte priority() default 0;
}
