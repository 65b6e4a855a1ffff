/* Stand-in for the host game (Minecraft): class_2680, a block state. Only members the mod uses. */
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class class_2680 extends class_4970.class_4971 {
	private final class_2248 owner;
	private final Map<class_2769<?>, Comparable<?>> entries;
	private Map<class_2769<?>, Map<Comparable<?>, class_2680>> withTable = Collections.emptyMap();

	class_2680(class_2248 owner, Map<class_2769<?>, Comparable<?>> entries) {
		this.owner = owner;
		this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
	}

	/** Fills the table of neighbouring states, one per other value of each property. */
	void link(Map<Map<class_2769<?>, Comparable<?>>, class_2680> byEntries) {
		Map<class_2769<?>, Map<Comparable<?>, class_2680>> table = new HashMap<>();
		for (class_2769<?> property : this.entries.keySet()) {
			Map<Comparable<?>, class_2680> byValue = new HashMap<>();
			for (Comparable<?> value : property.method_11898()) {
				Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(this.entries);
				changed.put(property, value);
				byValue.put(value, byEntries.get(changed));
			}
			table.put(property, byValue);
		}
		this.withTable = table;
	}

	/** The block this is a state of. */
	public class_2248 method_26204() {
		return this.owner;
	}

	/** Whether this is a state of the given block. */
	public boolean method_27852(class_2248 block) {
		return this.owner == block;
	}

	/** Whether the block is air. */
	public boolean method_26215() {
		return this.owner.isAir();
	}

	/** Whether the state has the property. */
	public boolean method_28498(class_2769<?> property) {
		return this.entries.containsKey(property);
	}

	/** Value of a property; throws when the state lacks it. */
	public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
		Comparable<?> value = this.entries.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
		}
		return cast(property, value);
	}

	/** The state with one property changed; throws when the state lacks it or the value is invalid. */
	public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
		Comparable<?> current = this.entries.get(property);
		if (current == null) {
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
		}
		return this.with(property, value);
	}

	/** The state with one property changed, or this state when it lacks the property. */
	public <T extends Comparable<T>, V extends T> class_2680 method_47968(class_2769<T> property, V value) {
		return this.entries.containsKey(property) ? this.with(property, value) : this;
	}

	private <T extends Comparable<T>> class_2680 with(class_2769<T> property, T value) {
		if (value.equals(this.entries.get(property))) {
			return this;
		}
		class_2680 state = this.withTable.get(property).get(value);
		if (state == null) {
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner + ", it is not an allowed value");
		}
		return state;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> T cast(class_2769<T> property, Comparable<?> value) {
		return (T) value;
	}

	/** The state turned by a rotation; facing properties turn along. */
	public class_2680 method_26186(class_2470 rotation) {
		class_2680 state = this;
		for (class_2769<?> property : this.entries.keySet()) {
			if (this.entries.get(property) instanceof class_2350 facing) {
				@SuppressWarnings("unchecked")
				class_2769<class_2350> directions = (class_2769<class_2350>) property;
				class_2350 turned = rotation.method_10503(facing);
				if (directions.method_11898().contains(turned)) {
					state = state.with(directions, turned);
				}
			}
		}
		return state;
	}

	/** Fluid held by the state. */
	public class_3610 method_26227() {
		return this.owner.method_9545(this);
	}

	/** How the state is rendered. */
	public class_2464 method_26217() {
		return this.owner.method_9604(this);
	}

	/** Outline shape at a position. */
	public class_265 method_26218(class_1922 world, class_2338 pos) {
		return this.owner.method_9530(this, world, pos, class_3726.method_16194());
	}

	/** Collision shape at a position. */
	public class_265 method_26220(class_1922 world, class_2338 pos) {
		return this.owner.method_9549(this, world, pos, class_3726.method_16194());
	}

	/** Whether the state is an opaque full cube. */
	public boolean method_26216() {
		return this.owner.isOpaque() && this.owner.isFullCube() && !this.owner.method_9579(this);
	}

	/** Whether the state fills its whole block space. */
	public boolean method_26212(class_1922 world, class_2338 pos) {
		return this.owner.isFullCube();
	}

	/** Whether the given side is a full solid square. */
	public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) {
		return this.owner.isFullCube();
	}

	/** Whether the face toward a neighbour state is hidden by it. */
	public boolean method_26187(class_2680 neighbor, class_2350 direction) {
		return false;
	}

	/** Map colour of the state. */
	public class_3620 method_26205(class_1922 world, class_2338 pos) {
		return this.owner.method_26403();
	}

	@Override
	public String toString() {
		String block = String.valueOf(class_7923.field_41175.method_10221(this.owner));
		if (this.entries.isEmpty()) {
			return "Block{" + block + "}";
		}
		return "Block{" + block + "}" + this.entries.entrySet().stream()
				.map(entry -> entry.getKey().method_11899() + "=" + entry.getValue())
				.collect(Collectors.joining(",", "[", "]"));
	}

	/**
	 * Stands in for the game's top-level class_3620 (map colour), which the mod only reaches
	 * through method_26205.
	 */
	public static final class class_3620 {
		/** RGB colour; 0 for the clear colour. */
		public final int field_16011;

		public class_3620(int color) {
			this.field_16011 = color;
		}
	}
}
