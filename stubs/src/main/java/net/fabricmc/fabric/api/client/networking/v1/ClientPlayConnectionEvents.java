/* Stand-in for Fabric API (host): play connection events. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Holds three play-connection events; each event's invoker passes its arguments to every listener
 * in the list it is built from.
 */
public final class ClientPlayConnectionEvents {
	public static final Event<Init> INIT = Event.create(list -> (handler, client) -> list.forEach(l -> l.onPlayInit(handler, client)));
	public static final Event<Join> JOIN = Event.create(list -> (handler, sender, client) -> list.forEach(l -> l.onPlayReady(handler, sender, client)));
	public static final Event<Disconnect> DISCONNECT = Event.create(list -> (handler, client) -> list.forEach(l -> l.onPlayDisconnect(handler, client)));

	private ClientPlayConnectionEvents() {
	}

	@FunctionalInterface
	public interface Init {
		void onPlayInit(class_634 handler, class_310 client);
	}

	@FunctionalInterface
	public interface Join {
		void onPlayReady(class_634 handler, PacketSender sender, class_310 client);
	}

	@FunctionalInterface
	public interface Disconnect {
		void onPlayDisconnect(class_634 handler, class_310 client);
	}
}
