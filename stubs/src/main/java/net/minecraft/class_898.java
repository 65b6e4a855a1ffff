/* Stand-in for the host game (Minecraft): class_898, the dispatcher of entity renderers by entity type. Only members the mod uses. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_898 {
	private final Map<Class<?>, class_897<?, ?>> renderers = new LinkedHashMap<>();

	/** The game's dispatcher always has the player renderer. */
	public class_898() {
		this.register(class_742.class, new class_898.PlayerRenderer());
	}

	/** Registers the renderer used for entities of the class and its subclasses. */
	<E extends class_1297> void register(Class<E> entityClass, class_897<? super E, ?> renderer) {
		this.renderers.put(entityClass, renderer);
	}

	/** The renderer for the entity, or null when none is registered for its class. */
	@SuppressWarnings("unchecked")
	public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
		for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
			class_897<?, ?> renderer = this.renderers.get(type);
			if (renderer != null) {
				return (class_897<? super E, ?>) renderer;
			}
		}
		return null;
	}

	/** Builds the render state of the entity with its renderer, or null when it has none. */
	public <E extends class_1297> class_10017 method_72977(E entity, float tickProgress) {
		class_897<? super E, ?> renderer = this.method_3953(entity);
		return renderer == null ? null : renderer.method_62425(entity, tickProgress);
	}

	/** Stands in for the player renderer: the state carries the player's id and skin. */
	private static final class PlayerRenderer extends class_897<class_742, class_10055> {
		@Override
		public class_10055 method_55269() {
			return new class_10055();
		}

		@Override
		public void method_62354(class_742 player, class_10055 state, float tickProgress) {
			super.method_62354(player, state, tickProgress);
			state.field_53528 = player.method_5628();
			state.field_53520 = player.method_52814();
		}
	}
}
