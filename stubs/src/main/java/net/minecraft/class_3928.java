/* Stand-in for the host game (Minecraft): class_3928, the screen shown while a world loads. Only members the mod uses. */
package net.minecraft;

public class class_3928 extends class_437 {
	/** Loading progress from 0 to 1. */
	private float field_61632;

	public class_3928() {
		super(class_2561.method_43473());
	}
}
