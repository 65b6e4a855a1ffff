/* Stand-in for the host game (Minecraft): class_241, an immutable 2D float vector. Only members the mod uses. */
package net.minecraft;

public class class_241 {
	public static final class_241 field_1340 = new class_241(0.0F, 0.0F);
	public final float field_1343;
	public final float field_1342;

	public class_241(float x, float y) {
		this.field_1343 = x;
		this.field_1342 = y;
	}
}
