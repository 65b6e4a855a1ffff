/* Stand-in for Fabric API (host): client lifecycle events. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
	public static final Event<ClientStarted> CLIENT_STARTED = Event.create(list -> client -> list.forEach(l -> l.onClientStarted(client)));

	private ClientLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ClientStarted {
		void onClientStarted(class_310 client);
	}
}
