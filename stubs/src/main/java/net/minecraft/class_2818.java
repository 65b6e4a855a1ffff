/* Stand-in for the host game (Minecraft): class_2818, a loaded chunk of a world. Only members the mod uses. */
package net.minecraft;

public class class_2818 implements class_1922 {
	private final class_1937 world;
	private final class_1923 pos;

	public class_2818(class_1937 world, class_1923 pos) {
		this.world = world;
		this.pos = pos;
	}

	/** Position of the chunk. */
	public class_1923 method_12004() {
		return this.pos;
	}

	/** Block state at a position inside the chunk: the world's state there. */
	@Override
	public class_2680 method_8320(class_2338 pos) {
		return this.world.method_8320(pos);
	}

	@Override
	public class_3610 method_8316(class_2338 pos) {
		return this.method_8320(pos).method_26227();
	}

	/**
	 * Y of the highest block that a height map counts in a column (x and z are taken modulo 16),
	 * found by scanning down from the build limit; one below the bottom when the column is empty.
	 */
	public int method_12005(class_2902.class_2903 type, int x, int z) {
		class_2338.class_2339 cursor = new class_2338.class_2339();
		int blockX = this.pos.method_8326() + (x & 15);
		int blockZ = this.pos.method_8328() + (z & 15);
		for (int y = 319; y >= -64; y--) {
			class_2680 state = this.method_8320(cursor.method_10103(blockX, y, blockZ));
			if (!state.method_26215() && (state.method_26216() || !state.method_26227().method_15769())) {
				return y;
			}
		}
		return -65;
	}

	/**
	 * Stands in for the game's top-level class_1923 (a chunk position), which the mod only reaches
	 * through method_12004.
	 */
	public static final class class_1923 {
		/** Chunk x. */
		public final int field_9181;
		/** Chunk z. */
		public final int field_9180;

		public class_1923(int x, int z) {
			this.field_9181 = x;
			this.field_9180 = z;
		}

		/** Smallest block x in the chunk. */
		public int method_8326() {
			return this.field_9181 << 4;
		}

		/** Smallest block z in the chunk. */
		public int method_8328() {
			return this.field_9180 << 4;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof class_1923 pos && this.field_9181 == pos.field_9181 && this.field_9180 == pos.field_9180;
		}

		@Override
		public int hashCode() {
			return 1664525 * this.field_9181 + 1013904223 ^ 1664525 * (this.field_9180 ^ -559038737) + 1013904223;
		}

		@Override
		public String toString() {
			return "[" + this.field_9181 + ", " + this.field_9180 + "]";
		}
	}
}
