/* Stand-in for the host game (Minecraft): class_337, the boss bar HUD. Only members the mod uses. */
package net.minecraft;

public class class_337 {
	/** Draws the boss bars; the stand-in has none to draw. */
	public void method_1796(class_332 context) {
	}
}
