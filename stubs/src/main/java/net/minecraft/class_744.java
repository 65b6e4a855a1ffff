/* Stand-in for the host game (Minecraft): class_744, the player's movement input (pressed keys and movement vector). Only members the mod uses. */
package net.minecraft;

public class class_744 {
	public class_10185 field_54155 = new class_10185(false, false, false, false, false, false, false);
	protected class_241 field_55868 = class_241.field_1340;

	public void method_3129() {
	}
}
