/* Stand-in for the host game (Minecraft): class_9974, helpers that write shape outlines into a vertex consumer. Draws nothing. Only members the mod uses. */
package net.minecraft;

public final class class_9974 {
	private class_9974() {
	}

	public static void method_62296(class_4587 matrices, class_4588 vertexConsumer, class_265 shape, double offsetX,
			double offsetY, double offsetZ, int color, float lineWidth) {
	}
}
