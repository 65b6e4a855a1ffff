/* Stand-in for Fabric API (host): world rendering events. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
	public static final Event<EndExtraction> END_EXTRACTION = Event.create(list -> context -> list.forEach(l -> l.endExtraction(context)));
	public static final Event<AfterEntities> AFTER_ENTITIES = Event.create(list -> context -> list.forEach(l -> l.afterEntities(context)));
	public static final Event<EndMain> END_MAIN = Event.create(list -> context -> list.forEach(l -> l.endMain(context)));

	private WorldRenderEvents() {
	}

	@FunctionalInterface
	public interface EndExtraction {
		void endExtraction(WorldExtractionContext context);
	}

	@FunctionalInterface
	public interface AfterEntities {
		void afterEntities(WorldRenderContext context);
	}

	@FunctionalInterface
	public interface EndMain {
		void endMain(WorldRenderContext context);
	}
}
