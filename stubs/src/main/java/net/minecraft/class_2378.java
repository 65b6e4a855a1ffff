/* Stand-in for the host game (Minecraft): class_2378, a registry of values by id. Only members the mod uses. */
package net.minecraft;

import java.util.Optional;

public interface class_2378<T> extends class_2359<T> {
	/** Registers a value under an id of a registry and returns the value. */
	@SuppressWarnings("unchecked")
	static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
		((class_2370<V>) registry).add(class_5321.method_29179(registry.method_46765(), id), entry);
		return entry;
	}

	/** Registers a value under a key of a registry and returns the value. */
	@SuppressWarnings("unchecked")
	static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
		((class_2370<V>) registry).add(key, entry);
		return entry;
	}

	/** Key of this registry. */
	class_5321<? extends class_2378<T>> method_46765();

	/** Id of a value, or null when the value is not registered. */
	class_2960 method_10221(T value);

	/** Value registered under an id, or null. */
	T method_63535(class_2960 id);

	/** Value registered under an id, if any. */
	Optional<T> method_17966(class_2960 id);

	/** Whether a value is registered under the id. */
	boolean method_10250(class_2960 id);

	/** Registry entry of a registered value. */
	class_6880<T> method_47983(T value);
}
