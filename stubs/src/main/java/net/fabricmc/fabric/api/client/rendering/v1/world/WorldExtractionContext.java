/* Stand-in for Fabric API (host): what world render extraction hands its listeners. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_9779;

public interface WorldExtractionContext {
	class_4184 camera();

	class_9779 tickCounter();

	class_4604 frustum();
}
