/* Stand-in for Fabric API (host): the HUD element registry. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
	private static final List<class_2960> ORDER = new ArrayList<>(List.of(VanillaHudElements.ORDER));
	private static final Map<class_2960, HudElement> ELEMENTS = new java.util.HashMap<>();

	private HudElementRegistry() {
	}

	public static void attachElementBefore(class_2960 beforeThis, class_2960 identifier, HudElement element) {
		attach(ORDER.indexOf(beforeThis), identifier, element);
	}

	public static void attachElementAfter(class_2960 afterThis, class_2960 identifier, HudElement element) {
		attach(ORDER.indexOf(afterThis) + 1, identifier, element);
	}

	private static void attach(int index, class_2960 identifier, HudElement element) {
		if (ELEMENTS.containsKey(identifier) || ORDER.contains(identifier)) {
			throw new IllegalArgumentException("Hud element " + identifier + " is already registered");
		}
		if (index < 0) throw new IllegalArgumentException("Unknown hud layer to attach to");
		ORDER.add(index, identifier);
		ELEMENTS.put(identifier, element);
	}

	/** Draws every attached element in layer order (called by the game's HUD each frame). */
	public static void renderAll(class_332 context, class_9779 tickCounter) {
		for (class_2960 id : ORDER) {
			HudElement element = ELEMENTS.get(id);
			// Vanilla layer ids have no entry in ELEMENTS, so unlike the game this draws only the
			// attached mod elements, never the vanilla HUD layers.
			if (element != null) element.render(context, tickCounter);
		}
	}
}
