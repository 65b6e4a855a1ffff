/* Stand-in for Fabric API (host): configuration connection events. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_8674;

public final class ClientConfigurationConnectionEvents {
	public static final Event<Start> START = Event.create(list -> (handler, client) -> list.forEach(l -> l.onConfigurationStart(handler, client)));

	private ClientConfigurationConnectionEvents() {
	}

	@FunctionalInterface
	public interface Start {
		void onConfigurationStart(class_8674 handler, class_310 client);
	}
}
