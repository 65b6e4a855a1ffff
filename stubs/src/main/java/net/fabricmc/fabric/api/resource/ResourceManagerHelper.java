/* Stand-in for Fabric API (host): reload listener registration per resource type. Only the members the mod uses. */
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3264;
import net.minecraft.class_3300;

public final class ResourceManagerHelper {
	private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

	private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

	private ResourceManagerHelper() {
	}

	public static ResourceManagerHelper get(class_3264 type) {
		return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
	}

	public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
		for (SimpleSynchronousResourceReloadListener existing : listeners) {
			if (existing.getFabricId().equals(listener.getFabricId())) {
				throw new IllegalStateException("Tried to register resource reload listener " + listener.getFabricId() + " twice!");
			}
		}
		listeners.add(listener);
	}

	/** Runs every listener against the new resources (called by the game on a resource reload). */
	public void reload(class_3300 manager) {
		for (SimpleSynchronousResourceReloadListener listener : listeners) listener.method_14491(manager);
	}
}
