/* Stand-in for the host game (Minecraft): class_4604, the view frustum used to cull what is off screen. Only members the mod uses. */
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
	private final FrustumIntersection frustumIntersection = new FrustumIntersection();
	private double x;
	private double y;
	private double z;

	public class_4604(Matrix4f positionMatrix, Matrix4f projectionMatrix) {
		this.frustumIntersection.set(new Matrix4f(projectionMatrix).mul(positionMatrix));
	}

	/** Whether any part of a box (in world coordinates) is inside the frustum. */
	public boolean method_23093(class_238 box) {
		int result = this.frustumIntersection.intersectAab(
				(float) (box.field_1323 - this.x), (float) (box.field_1322 - this.y), (float) (box.field_1321 - this.z),
				(float) (box.field_1320 - this.x), (float) (box.field_1325 - this.y), (float) (box.field_1324 - this.z));
		return result == FrustumIntersection.INTERSECT || result == FrustumIntersection.INSIDE;
	}
}
