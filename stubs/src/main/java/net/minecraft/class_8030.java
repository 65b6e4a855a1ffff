/* Stand-in for the host game (Minecraft): class_8030, an integer screen rectangle. Only members the mod uses. */
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * An integer screen rectangle whose one operation maps its four corners through a 2D affine matrix
 * and returns the smallest whole-pixel rectangle covering them.
 */
public final class class_8030 {
	final int x;
	final int y;
	final int width;
	final int height;

	public class_8030(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Transforms all four corners and returns the whole-pixel rectangle that covers them. */
	public class_8030 method_71523(Matrix3x2f transformation) {
		Vector2f a = transformation.transformPosition(this.x, this.y, new Vector2f());
		Vector2f b = transformation.transformPosition(this.x + this.width, this.y, new Vector2f());
		Vector2f c = transformation.transformPosition(this.x, this.y + this.height, new Vector2f());
		Vector2f d = transformation.transformPosition(this.x + this.width, this.y + this.height, new Vector2f());
		float minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
		float maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
		float minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
		float maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
		return new class_8030((int) Math.floor(minX), (int) Math.floor(minY),
				(int) Math.ceil(maxX - minX), (int) Math.ceil(maxY - minY));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_8030 other && this.x == other.x && this.y == other.y
				&& this.width == other.width && this.height == other.height;
	}

	@Override
	public int hashCode() {
		return ((this.x * 31 + this.y) * 31 + this.width) * 31 + this.height;
	}

	@Override
	public String toString() {
		return "ScreenRect[x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height + "]";
	}
}
