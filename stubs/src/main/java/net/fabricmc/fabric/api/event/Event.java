// Stand-in for the Fabric API's Event: callbacks registered in order, and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The invoker is built once over the live callback list, so it sees callbacks registered later.
 * The host fires an event through {@link #invoker()}.
 */
public final class Event<T> {

    private final List<T> callbacks = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(callbacks);
    }

    public void register(T callback) {
        callbacks.add(Objects.requireNonNull(callback, "callback"));
    }

    public T invoker() {
        return invoker;
    }
}
