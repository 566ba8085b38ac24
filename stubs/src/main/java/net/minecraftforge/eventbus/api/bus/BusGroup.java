// Stand-in for net.minecraftforge.eventbus.api.bus.BusGroup: only what the mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup("default");

    private final String name;

    private BusGroup(String name) {
        this.name = name;
    }

    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    public String name() { return name; }

    /**
     * Adds every static {@code @SubscribeEvent} method of {@code listenerClass} to the bus of its
     * single parameter type (the event class's static {@code BUS} field). A method returning boolean
     * cancels the event when it returns true, so its event must have a cancellable bus.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void register(MethodHandles.Lookup lookup, Class<?> listenerClass) {
        int found = 0;
        for (Method method : listenerClass.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                throw new IllegalArgumentException("@SubscribeEvent method must be static with one parameter: " + method);
            }
            boolean cancelling = method.getReturnType() == boolean.class;
            if (!cancelling && method.getReturnType() != void.class) {
                throw new IllegalArgumentException("@SubscribeEvent method must return void or boolean: " + method);
            }
            // The group is not consulted here: each listener joins the event class's one static
            // BUS whatever group register runs on, unlike Forge, where each BusGroup has its own
            // bus for an event type.
            ListenerList bus = busOf(method.getParameterTypes()[0]);
            if (cancelling && !bus.cancellable()) {
                throw new IllegalArgumentException("Event " + bus.eventType().getName() + " is not cancellable: " + method);
            }
            MethodHandle handle;
            try {
                handle = lookup.unreflect(method);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Lookup cannot access " + method, e);
            }
            bus.add(annotation.priority(), event -> {
                try {
                    if (cancelling) {
                        return (boolean) handle.invoke(event);
                    }
                    handle.invoke(event);
                    return false;
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            });
            found++;
        }
        // Nothing is returned in this stub, unlike Forge, whose register returns the added
        // listeners so they can be unregistered later.
        if (found == 0) {
            throw new IllegalArgumentException("No @SubscribeEvent methods in " + listenerClass.getName());
        }
    }

    private static ListenerList<?> busOf(Class<?> eventType) {
        try {
            Field field = eventType.getField("BUS");
            if (!Modifier.isStatic(field.getModifiers()) || field.getDeclaringClass() != eventType
                    || !(field.get(null) instanceof ListenerList<?> bus)) {
                throw new IllegalArgumentException("Event " + eventType.getName() + " declares no BUS");
            }
            return bus;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Event " + eventType.getName() + " has no public static BUS", e);
        }
    }
}
