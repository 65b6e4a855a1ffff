/* Stand-in for Fabric API (host): an event that listeners register with and the host fires. Only the members the mod uses. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();
	private final T invoker;

	private Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(listeners);
	}

	/** Makes an event whose invoker calls every listener registered so far, in order. */
	public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
		return new Event<>(invokerFactory);
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public T invoker() {
		return invoker;
	}
}
