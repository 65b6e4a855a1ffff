/* Stand-in for Fabric API (host): a reload listener with an id. Only the members the mod uses. */
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

public interface IdentifiableResourceReloadListener {
	class_2960 getFabricId();
}
