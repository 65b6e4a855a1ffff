/* Stand-in for the host game (Minecraft): class_761, the world renderer. Only members the mod uses. */
package net.minecraft;

public class class_761 {
	/**
	 * Packed lightmap coordinates (block light in the low, sky light in the high 16 bits) at the
	 * position. The stand-in worlds carry no light data, so every position is fully lit.
	 */
	public static int method_23794(class_1920 world, class_2338 pos) {
		int skyLight = 15;
		int blockLight = 15;
		return blockLight << 4 | skyLight << 20;
	}

	/** Marks the block range for rebuilding; the stand-in keeps no chunk meshes. */
	public void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	}

	/** Reloads all chunk meshes; the stand-in keeps none. */
	public void method_3279() {
	}
}
