/* Stand-in for the host game (Minecraft): class_5611, a texture u/v pair and its packing into a long. Only members the mod uses. */
package net.minecraft;

public final class class_5611 {
	private class_5611() {
	}

	public static float method_76641(long packed) {
		return Float.intBitsToFloat((int) (packed >>> 32));
	}

	public static float method_76642(long packed) {
		return Float.intBitsToFloat((int) packed);
	}
}
