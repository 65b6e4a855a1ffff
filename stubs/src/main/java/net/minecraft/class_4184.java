/* Stand-in for the host game (Minecraft): class_4184, the camera. Only members the mod uses. */
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
	private class_243 pos = class_243.field_1353;
	private final Quaternionf rotation = new Quaternionf();
	private float yaw;
	private float pitch;

	public class_4184() {
	}

	/** Position of the camera. */
	public class_243 method_71156() {
		return this.pos;
	}

	/** Rotation of the camera (live, not a copy). */
	public Quaternionf method_23767() {
		return this.rotation;
	}

	/** Yaw in degrees. */
	public float method_19330() {
		return this.yaw;
	}

	/** Turns the camera. */
	protected void method_19325(float yaw, float pitch) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0F), -pitch * ((float) Math.PI / 180.0F), 0.0F);
	}

	/** Moves the camera. */
	protected void method_19327(double x, double y, double z) {
		this.pos = new class_243(x, y, z);
	}
}
