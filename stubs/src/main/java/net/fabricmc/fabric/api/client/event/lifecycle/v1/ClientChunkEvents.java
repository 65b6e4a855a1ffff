/* Stand-in for Fabric API (host): client chunk events. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

public final class ClientChunkEvents {
	public static final Event<Load> CHUNK_LOAD = Event.create(list -> (world, chunk) -> list.forEach(l -> l.onChunkLoad(world, chunk)));

	private ClientChunkEvents() {
	}

	@FunctionalInterface
	public interface Load {
		void onChunkLoad(class_638 world, class_2818 chunk);
	}
}
