/* Stand-in for the host game (Minecraft): class_2470, a block rotation. Only members the mod uses. */
package net.minecraft;

public enum class_2470 {
	/** No rotation. */
	field_11467,
	/** A quarter turn clockwise. */
	field_11463,
	/** A half turn. */
	field_11464,
	/** A quarter turn counterclockwise. */
	field_11465;

	/** Turns a direction; up and down stay. */
	public class_2350 method_10503(class_2350 direction) {
		if (direction.method_10166() == class_2350.class_2351.field_11052) {
			return direction;
		}
		return switch (this) {
			case field_11463 -> direction.method_10170();
			case field_11464 -> direction.method_10153();
			case field_11465 -> direction.method_10170().method_10170().method_10170();
			default -> direction;
		};
	}
}
