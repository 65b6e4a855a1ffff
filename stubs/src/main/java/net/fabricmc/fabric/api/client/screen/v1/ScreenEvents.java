/* Stand-in for Fabric API (host): screen events, global and per screen. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
	public static final Event<AfterInit> AFTER_INIT = Event.create(list -> (client, screen, w, h) -> list.forEach(l -> l.afterInit(client, screen, w, h)));

	private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();
	private static final Map<class_437, Event<AfterTick>> AFTER_TICK = new WeakHashMap<>();

	private ScreenEvents() {
	}

	/** The screen's own after-render event; a new one each time the screen is initialised. */
	public static Event<AfterRender> afterRender(class_437 screen) {
		return AFTER_RENDER.computeIfAbsent(screen, s -> Event.create(list -> (owner, context, mouseX, mouseY, tickDelta) -> list.forEach(l -> l.afterRender(owner, context, mouseX, mouseY, tickDelta))));
	}

	/** The screen's own after-tick event; a new one each time the screen is initialised. */
	public static Event<AfterTick> afterTick(class_437 screen) {
		return AFTER_TICK.computeIfAbsent(screen, s -> Event.create(list -> owner -> list.forEach(l -> l.afterTick(owner))));
	}

	/** Called by the game's screen init: drops the screen's old events, then fires AFTER_INIT. */
	public static void fireInit(class_310 client, class_437 screen, int width, int height) {
		AFTER_RENDER.remove(screen);
		AFTER_TICK.remove(screen);
		AFTER_INIT.invoker().afterInit(client, screen, width, height);
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterRender {
		void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta);
	}

	@FunctionalInterface
	public interface AfterTick {
		void afterTick(class_437 screen);
	}
}
