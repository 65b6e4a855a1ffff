/* Stand-in for the host game (Minecraft): class_4608, the overlay texture. Only members the mod uses. */
package net.minecraft;

public class class_4608 {
	/** Packed overlay coordinates for no overlay (u 0, v 10). */
	public static final int field_21444 = 0 | 10 << 16;

	private class_4608() {
	}
}
