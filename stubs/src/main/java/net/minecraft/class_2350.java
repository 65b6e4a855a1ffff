/* Stand-in for the host game (Minecraft): class_2350, a direction. Only members the mod uses. */
package net.minecraft;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public enum class_2350 {
	/** Down. */
	field_11033(0, 1, -1, "down", class_2351.field_11052, 0, -1, 0),
	/** Up. */
	field_11036(1, 0, -1, "up", class_2351.field_11052, 0, 1, 0),
	/** North. */
	field_11043(2, 3, 2, "north", class_2351.field_11051, 0, 0, -1),
	/** South. */
	field_11035(3, 2, 0, "south", class_2351.field_11051, 0, 0, 1),
	/** West. */
	field_11039(4, 5, 1, "west", class_2351.field_11048, -1, 0, 0),
	/** East. */
	field_11034(5, 4, 3, "east", class_2351.field_11048, 1, 0, 0);

	private final int id;
	private final int idOpposite;
	private final int idHorizontal;
	private final String name;
	private final class_2351 axis;
	private final int offsetX;
	private final int offsetY;
	private final int offsetZ;
	private final Vector3fc floatVector;

	class_2350(int id, int idOpposite, int idHorizontal, String name, class_2351 axis, int offsetX, int offsetY, int offsetZ) {
		this.id = id;
		this.idOpposite = idOpposite;
		this.idHorizontal = idHorizontal;
		this.name = name;
		this.axis = axis;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
		this.floatVector = new Vector3f(offsetX, offsetY, offsetZ);
	}

	/** Index 0-5 in the order down, up, north, south, west, east. */
	public int method_10146() {
		return this.id;
	}

	/** Horizontal index (south 0, west 1, north 2, east 3), -1 for up and down. */
	public int method_10161() {
		return this.idHorizontal;
	}

	/** The opposite direction. */
	public class_2350 method_10153() {
		return values()[this.idOpposite];
	}

	/** The next horizontal direction turning clockwise seen from above. */
	public class_2350 method_10170() {
		return switch (this) {
			case field_11043 -> field_11034;
			case field_11034 -> field_11035;
			case field_11035 -> field_11039;
			case field_11039 -> field_11043;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	/** The axis. */
	public class_2351 method_10166() {
		return this.axis;
	}

	/** X step. */
	public int method_10148() {
		return this.offsetX;
	}

	/** Y step. */
	public int method_10164() {
		return this.offsetY;
	}

	/** Z step. */
	public int method_10165() {
		return this.offsetZ;
	}

	/** Unit vector. */
	public Vector3fc method_23955() {
		return this.floatVector;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/** An axis. */
	public enum class_2351 {
		/** X. */
		field_11048("x"),
		/** Y. */
		field_11052("y"),
		/** Z. */
		field_11051("z");

		private final String name;

		class_2351(String name) {
			this.name = name;
		}

		/** Whether this is the X or Z axis. */
		public boolean method_10179() {
			return this != field_11052;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
}
