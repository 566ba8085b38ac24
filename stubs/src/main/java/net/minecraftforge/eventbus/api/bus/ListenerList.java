// Stand-in for net.minecraftforge.eventbus.api.bus.ListenerList: only what the mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class ListenerList<T> implements CancellableEventBus<T> {
    private record Entry<T>(int priority, long order, Predicate<T> listener) {
    }

    private final Class<T> eventType;
    private final boolean cancellable;
    private final List<Entry<T>> listeners = new ArrayList<>();
    private long nextOrder;

    ListenerList(Class<T> eventType, boolean cancellable) {
        this.eventType = eventType;
        this.cancellable = cancellable;
    }

    Class<T> eventType() { return eventType; }
    boolean cancellable() { return cancellable; }

    synchronized void add(int priority, Predicate<T> listener) {
        listeners.add(new Entry<>(priority, nextOrder++, listener));
        listeners.sort(Comparator.comparingInt((Entry<T> e) -> -e.priority()).thenComparingLong(Entry::order));
    }

    @Override
    public void addListener(Consumer<T> listener) {
        add(0, event -> {
            listener.accept(event);
            return false;
        });
    }

    @Override
    public boolean post(T event) {
        List<Entry<T>> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Entry<T> entry : snapshot) {
            // Listeners added through addListener always return false, so only a Predicate given
            // to add on a cancellable bus can end the loop early.
            if (entry.listener().test(event) && cancellable) {
                return true;
            }
        }
        return false;
    }
}
