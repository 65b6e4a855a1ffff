/* Stand-in for Fabric API (host): what world rendering hands its listeners. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_12003;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public interface WorldRenderContext {
	class_4597 consumers();

	class_4587 matrices();

	class_12003 worldState();
}
