/* Stand-in for the host game (Minecraft): class_2248, a block type. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class class_2248 extends class_4970 implements class_1935 {
	/** Raw ids of every block state that exists. */
	public static final class_2361<class_2680> field_10651 = new class_2361<>();

	protected final class_2689<class_2248, class_2680> field_10647;
	private class_2680 field_10646;
	private boolean air;
	private boolean opaque = true;
	private boolean fullCube = true;
	private class_2680.class_3620 mapColor = new class_2680.class_3620(0);

	public class_2248(class_4970.class_2251 settings) {
		super(settings);
		class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
		this.method_9515(builder);
		this.field_10647 = builder.method_11668(class_2248::method_9564, new class_2689.Factory<>() {
			@Override
			public class_2680 create(class_2248 owner, Map<class_2769<?>, Comparable<?>> entries) {
				return new class_2680(owner, entries);
			}

			@Override
			public void link(class_2680 state, Map<Map<class_2769<?>, Comparable<?>>, class_2680> byEntries) {
				state.link(byEntries);
			}
		});
		for (class_2680 state : this.field_10647.method_11662()) {
			field_10651.add(state);
		}
		this.method_9590(this.field_10647.method_11664());
	}

	/** Adds the block's properties to its state manager; plain blocks have none. */
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
	}

	/** The block's state manager. */
	public class_2689<class_2248, class_2680> method_9595() {
		return this.field_10647;
	}

	/** The default state. */
	public final class_2680 method_9564() {
		return this.field_10646;
	}

	/** Replaces the default state. */
	protected final void method_9590(class_2680 state) {
		this.field_10646 = state;
	}

	/** State to place for a placement context; null refuses placement. */
	public class_2680 method_9605(class_1750 context) {
		return this.method_9564();
	}

	/** Registry entry of the block in the block registry. */
	@SuppressWarnings("unchecked")
	public class_6880.class_6883<class_2248> method_40142() {
		return (class_6880.class_6883<class_2248>) class_7923.field_41175.method_47983(this);
	}

	/** The block's item, or null when none is registered. */
	@Override
	public class_1792 method_8389() {
		return class_1792.field_8003.get(this);
	}

	/** The block's map colour. */
	public class_2680.class_3620 method_26403() {
		return this.mapColor;
	}

	/** Outline shape of a state: a full cube. */
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_259.method_1081(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
	}

	/** Collision shape of a state: the outline shape. */
	protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return this.method_9530(state, world, pos, context);
	}

	/** Culling shape of a state: the outline shape. */
	protected class_265 method_9571(class_2680 state) {
		return this.method_9530(state, null, null, class_3726.method_16194());
	}

	/** Whether light passes through a state. */
	protected boolean method_9579(class_2680 state) {
		return !this.opaque;
	}

	/** Light a state blocks, 0 to 15. */
	protected int method_9505(class_2680 state) {
		return this.opaque && this.fullCube ? 15 : 0;
	}

	/** How a state is rendered. */
	protected class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	boolean isAir() {
		return this.air;
	}

	boolean isOpaque() {
		return this.opaque;
	}

	boolean isFullCube() {
		return this.fullCube;
	}

	/** Sets the traits that the game reads from a block's settings. */
	class_2248 traits(boolean air, boolean opaque, boolean fullCube, int mapColor) {
		this.air = air;
		this.opaque = opaque;
		this.fullCube = fullCube;
		this.mapColor = new class_2680.class_3620(mapColor);
		return this;
	}

	@Override
	public String toString() {
		return "Block{" + class_7923.field_41175.method_10221(this) + "}";
	}

	/**
	 * Stands in for the game's top-level class_2361 (a list of raw ids), which the mod only reaches
	 * through field_10651.
	 */
	public static class class_2361<T> implements class_2359<T> {
		private final Map<T, Integer> idMap = new IdentityHashMap<>();
		private final List<T> list = new ArrayList<>();

		/** Adds a value under the next raw id. */
		void add(T value) {
			this.idMap.put(value, this.list.size());
			this.list.add(value);
		}

		/** Raw id of a value, or -1. */
		@Override
		public int method_10206(T value) {
			Integer id = this.idMap.get(value);
			return id == null ? -1 : id;
		}

		/** Value with a raw id, or null. */
		@Override
		public T method_10200(int id) {
			return id >= 0 && id < this.list.size() ? this.list.get(id) : null;
		}

		/** Number of values. */
		public int method_10204() {
			return this.list.size();
		}

		@Override
		public Iterator<T> iterator() {
			return Collections.unmodifiableList(this.list).iterator();
		}
	}
}
