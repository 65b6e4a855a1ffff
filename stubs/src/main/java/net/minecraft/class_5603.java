/* Stand-in for the host game (Minecraft): class_5603, the pivot/rotation transform of a model part. Only members the mod uses. */
package net.minecraft;

public final class class_5603 {
	final float x;
	final float y;
	final float z;
	final float pitch;
	final float yaw;
	final float roll;

	class_5603(float x, float y, float z, float pitch, float yaw, float roll) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
	}

	public static class_5603 method_32090(float x, float y, float z) {
		return new class_5603(x, y, z, 0.0F, 0.0F, 0.0F);
	}
}
