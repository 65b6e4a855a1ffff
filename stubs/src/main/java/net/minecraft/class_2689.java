/* Stand-in for the host game (Minecraft): class_2689, the state manager of a block. Only members the mod uses. */
package net.minecraft;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class class_2689<O, S> {
	private final O owner;
	private final Map<String, class_2769<?>> properties;
	private final ImmutableList<S> states;

	/**
	 * defaultStateGetter is ignored in this stub; the game uses it to give the states' codec its
	 * default state.
	 */
	class_2689(Function<O, S> defaultStateGetter, O owner, Factory<O, S> factory, Map<String, class_2769<?>> properties) {
		this.owner = owner;
		this.properties = new TreeMap<>(properties);
		List<class_2769<?>> sorted = new ArrayList<>(this.properties.values());
		List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
		combinations.add(new LinkedHashMap<>());
		for (class_2769<?> property : sorted) {
			List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
				for (Comparable<?> value : property.method_11898()) {
					Map<class_2769<?>, Comparable<?>> entries = new LinkedHashMap<>(combination);
					entries.put(property, value);
					next.add(entries);
				}
			}
			combinations = next;
		}
		Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new HashMap<>();
		ImmutableList.Builder<S> list = ImmutableList.builder();
		for (Map<class_2769<?>, Comparable<?>> entries : combinations) {
			S state = factory.create(owner, entries);
			byEntries.put(entries, state);
			list.add(state);
		}
		this.states = list.build();
		for (S state : this.states) {
			factory.link(state, byEntries);
		}
	}

	/** Every state, one per combination of property values. */
	public ImmutableList<S> method_11662() {
		return this.states;
	}

	/** Properties by name. */
	Map<String, class_2769<?>> properties() {
		return this.properties;
	}

	/** The first state. */
	S method_11664() {
		return this.states.get(0);
	}

	/** Creates states and wires their transitions. */
	interface Factory<O, S> {
		S create(O owner, Map<class_2769<?>, Comparable<?>> entries);

		void link(S state, Map<Map<class_2769<?>, Comparable<?>>, S> byEntries);
	}

	/** Collects the properties of a state manager. */
	public static class class_2690<O, S> {
		private final O owner;
		private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

		public class_2690(O owner) {
			this.owner = owner;
		}

		/** Adds properties; a name may be added only once. */
		public class_2690<O, S> method_11667(class_2769<?>... properties) {
			for (class_2769<?> property : properties) {
				// Only duplicate names are rejected here; the game's builder also rejects invalid
				// names and any property with fewer than two values.
				if (this.properties.containsKey(property.method_11899())) {
					throw new IllegalArgumentException(this.owner + " has duplicate property: " + property.method_11899());
				}
				this.properties.put(property.method_11899(), property);
			}
			return this;
		}

		class_2689<O, S> method_11668(Function<O, S> defaultStateGetter, Factory<O, S> factory) {
			return new class_2689<>(defaultStateGetter, this.owner, factory, this.properties);
		}
	}
}
