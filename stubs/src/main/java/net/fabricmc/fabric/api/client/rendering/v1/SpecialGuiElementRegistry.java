/* Stand-in for Fabric API (host): the registry of special GUI element renderers. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11239;
import net.minecraft.class_4597;

public final class SpecialGuiElementRegistry {
	private static final List<Factory> FACTORIES = new ArrayList<>();

	private SpecialGuiElementRegistry() {
	}

	public static void register(Factory factory) {
		FACTORIES.add(factory);
	}

	@FunctionalInterface
	public interface Factory {
		class_11239<?> createSpecialRenderer(Context context);
	}

	public interface Context {
		class_4597.class_4598 vertexConsumers();
	}
}
