/* Stand-in for the host game (Minecraft): class_2338, a block position. Only members the mod uses. */
package net.minecraft;

public class class_2338 {
	private int x;
	private int y;
	private int z;

	public class_2338(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The block position containing a point. */
	public static class_2338 method_49638(class_243 pos) {
		return new class_2338((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));
	}

	/** X. */
	public int method_10263() {
		return this.x;
	}

	/** Y. */
	public int method_10264() {
		return this.y;
	}

	/** Z. */
	public int method_10260() {
		return this.z;
	}

	/** The position one block up. */
	public class_2338 method_10084() {
		return new class_2338(this.x, this.y + 1, this.z);
	}

	/** The neighbouring position in a direction. */
	public class_2338 method_10093(class_2350 direction) {
		return new class_2338(this.x + direction.method_10148(), this.y + direction.method_10164(), this.z + direction.method_10165());
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2338 pos && this.x == pos.x && this.y == pos.y && this.z == pos.z;
	}

	@Override
	public int hashCode() {
		return (this.y + this.z * 31) * 31 + this.x;
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
	}

	/** A block position that can be moved in place. */
	public static class class_2339 extends class_2338 {
		public class_2339() {
			super(0, 0, 0);
		}

		/** Moves to the given coordinates and returns this position. */
		public class_2339 method_10103(int x, int y, int z) {
			((class_2338) this).x = x;
			((class_2338) this).y = y;
			((class_2338) this).z = z;
			return this;
		}
	}
}
