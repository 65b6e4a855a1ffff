/* Stand-in for Fabric API (host): a reload listener that reloads on the client thread. Only the members the mod uses. */
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3300;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
	void method_14491(class_3300 manager);
}
