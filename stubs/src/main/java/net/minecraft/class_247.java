/* Stand-in for the host game (Minecraft): class_247, a boolean function of two booleans used to combine shapes. Only members the mod uses. */
package net.minecraft;

public interface class_247 {
	class_247 field_1366 = (a, b) -> a || b;

	boolean apply(boolean a, boolean b);
}
