/* Stand-in for the host game (Minecraft): class_5605, the inflation (dilation) added to model cuboids. Only members the mod uses. */
package net.minecraft;

public class class_5605 {
	public static final class_5605 field_27715 = new class_5605(0.0F);

	final float radiusX;
	final float radiusY;
	final float radiusZ;

	public class_5605(float radius) {
		this.radiusX = radius;
		this.radiusY = radius;
		this.radiusZ = radius;
	}
}
