// Stand-in for net.minecraftforge.eventbus.api.bus.EventBus: only what the mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;

public interface EventBus<T> {
    static <T> EventBus<T> create(Class<T> eventType) {
        return new ListenerList<>(eventType, false);
    }

    void addListener(Consumer<T> listener);

    /** Runs the listeners, highest priority first; returns true when a listener cancelled the event. */
    boolean post(T event);
}
