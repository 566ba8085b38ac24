// Stand-in for net.minecraftforge.eventbus.api.bus.CancellableEventBus: only what the mod calls.
package net.minecraftforge.eventbus.api.bus;

/** A bus whose boolean-returning listeners cancel the event: returning true stops the later listeners. */
public interface CancellableEventBus<T> extends EventBus<T> {
    static <T> CancellableEventBus<T> create(Class<T> eventType) {
        return new ListenerList<>(eventType, true);
    }
}
