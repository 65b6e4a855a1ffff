/* Stand-in for the host game (Minecraft): class_630, a model part (pivot, rotation, visibility, cuboids, children). Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Holds a part's pivot, rotation, visibility flag, boxes and named children. Pivot and rotation
 * change as the model is posed, and method_41923 snaps them back to the stored default. Box
 * corners are in 1/16 block units and are divided by 16 before the entry's matrix applies when
 * drawn.
 */
public final class class_630 {
	public float field_3657;
	public float field_3656;
	public float field_3655;
	public float field_3654;
	public float field_3675;
	public float field_3674;
	public boolean field_3665 = true;
	private class_5603 defaultTransform = class_5603.method_32090(0.0F, 0.0F, 0.0F);
	private final List<class_630.class_628> cuboids;
	private final Map<String, class_630> children;

	public class_630(List<class_630.class_628> cuboids, Map<String, class_630> children) {
		this.cuboids = cuboids;
		this.children = children;
	}

	/** Sets the pivot point (in 1/16 block units). */
	public void method_2851(float x, float y, float z) {
		this.field_3657 = x;
		this.field_3656 = y;
		this.field_3655 = z;
	}

	/** Sets the rotation angles (radians) around x, y and z. */
	public void method_33425(float pitch, float yaw, float roll) {
		this.field_3654 = pitch;
		this.field_3675 = yaw;
		this.field_3674 = roll;
	}

	/** Puts pivot and rotation back to the part's default transform. */
	public void method_41923() {
		this.field_3657 = this.defaultTransform.x;
		this.field_3656 = this.defaultTransform.y;
		this.field_3655 = this.defaultTransform.z;
		this.field_3654 = this.defaultTransform.pitch;
		this.field_3675 = this.defaultTransform.yaw;
		this.field_3674 = this.defaultTransform.roll;
	}

	/** The part's current pivot and rotation. */
	public class_5603 method_32084() {
		return new class_5603(this.field_3657, this.field_3656, this.field_3655, this.field_3654, this.field_3675, this.field_3674);
	}

	/** Makes the given pivot and rotation the default that method_41923 returns to. */
	public void method_41924(class_5603 transform) {
		this.defaultTransform = transform;
	}

	/** This part and all parts below it. */
	List<class_630> allParts() {
		List<class_630> parts = new ArrayList<>();
		parts.add(this);
		for (class_630 child : this.children.values()) {
			parts.addAll(child.allParts());
		}
		return parts;
	}

	public boolean method_32087() {
		return this.cuboids.isEmpty();
	}

	public class_630 method_32086(String name) {
		class_630 child = this.children.get(name);
		if (child == null) {
			throw new NoSuchElementException("Can't find part " + name);
		}
		return child;
	}

	/** Applies this part's pivot and rotation to the matrix stack. */
	public void method_22703(class_4587 matrices) {
		// Translates by the pivot over 16, then rotates only when some angle is nonzero. The
		// game's model part also scales by its per-axis scale after rotating, a step this stub
		// leaves out.
		matrices.method_46416(this.field_3657 / 16.0F, this.field_3656 / 16.0F, this.field_3655 / 16.0F);
		if (this.field_3654 != 0.0F || this.field_3675 != 0.0F || this.field_3674 != 0.0F) {
			matrices.method_22907(new Quaternionf().rotationZYX(this.field_3674, this.field_3675, this.field_3654));
		}
	}

	/** One textured face: four vertices and the face normal. */
	public static record class_593(class_630.class_618[] comp_3184, Vector3fc comp_3185) {
		public class_593(class_630.class_618[] vertices, float u1, float v1, float u2, float v2, float squaredTextureWidth,
				float squaredTextureHeight, boolean flip, class_2350 direction) {
			this(vertices, (flip ? mirror(direction) : direction).method_23955());
			vertices[0] = vertices[0].withUv(u2 / squaredTextureWidth, v1 / squaredTextureHeight);
			vertices[1] = vertices[1].withUv(u1 / squaredTextureWidth, v1 / squaredTextureHeight);
			vertices[2] = vertices[2].withUv(u1 / squaredTextureWidth, v2 / squaredTextureHeight);
			vertices[3] = vertices[3].withUv(u2 / squaredTextureWidth, v2 / squaredTextureHeight);
			if (flip) {
				for (int i = 0, j = vertices.length - 1; i < j; i++, j--) {
					class_630.class_618 vertex = vertices[i];
					vertices[i] = vertices[j];
					vertices[j] = vertex;
				}
			}
		}

		private static class_2350 mirror(class_2350 direction) {
			return direction.method_10166() == class_2350.class_2351.field_11048 ? direction.method_10153() : direction;
		}
	}

	/** One corner: position in 1/16 block units and texture u, v. */
	public static record class_618(float comp_4804, float comp_4805, float comp_4806, float comp_3187, float comp_3188) {
		public float method_74250() {
			return this.comp_4804 / 16.0F;
		}

		public float method_74251() {
			return this.comp_4805 / 16.0F;
		}

		public float method_74252() {
			return this.comp_4806 / 16.0F;
		}

		class_630.class_618 withUv(float u, float v) {
			return new class_630.class_618(this.comp_4804, this.comp_4805, this.comp_4806, u, v);
		}
	}

	/** A box with up to six textured faces. */
	public static class class_628 {
		public final class_630.class_593[] field_3649;
		public final float field_3645;
		public final float field_3644;
		public final float field_3643;
		public final float field_3648;
		public final float field_3647;
		public final float field_3646;

		public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float extraX, float extraY,
				float extraZ, boolean mirror, float textureWidth, float textureHeight, Set<class_2350> sides) {
			this.field_3645 = x;
			this.field_3644 = y;
			this.field_3643 = z;
			this.field_3648 = x + sizeX;
			this.field_3647 = y + sizeY;
			this.field_3646 = z + sizeZ;
			this.field_3649 = new class_630.class_593[sides.size()];
			float maxX = x + sizeX + extraX;
			float maxY = y + sizeY + extraY;
			float maxZ = z + sizeZ + extraZ;
			float minX = x - extraX;
			float minY = y - extraY;
			float minZ = z - extraZ;
			if (mirror) {
				float swap = maxX;
				maxX = minX;
				minX = swap;
			}
			class_630.class_618 v1 = new class_630.class_618(minX, minY, minZ, 0.0F, 0.0F);
			class_630.class_618 v2 = new class_630.class_618(maxX, minY, minZ, 0.0F, 8.0F);
			class_630.class_618 v3 = new class_630.class_618(maxX, maxY, minZ, 8.0F, 8.0F);
			class_630.class_618 v4 = new class_630.class_618(minX, maxY, minZ, 8.0F, 0.0F);
			class_630.class_618 v5 = new class_630.class_618(minX, minY, maxZ, 0.0F, 0.0F);
			class_630.class_618 v6 = new class_630.class_618(maxX, minY, maxZ, 0.0F, 8.0F);
			class_630.class_618 v7 = new class_630.class_618(maxX, maxY, maxZ, 8.0F, 8.0F);
			class_630.class_618 v8 = new class_630.class_618(minX, maxY, maxZ, 8.0F, 0.0F);
			float u0 = u;
			float u1 = u + sizeZ;
			float u2 = u + sizeZ + sizeX;
			float u3 = u + sizeZ + sizeX + sizeX;
			float u4 = u + sizeZ + sizeX + sizeZ;
			float u5 = u + sizeZ + sizeX + sizeZ + sizeX;
			float v0 = v;
			float vMid = v + sizeZ;
			float vEnd = v + sizeZ + sizeY;
			int index = 0;
			if (sides.contains(class_2350.field_11033)) {
				this.field_3649[index++] = new class_630.class_593(new class_630.class_618[] {v6, v5, v1, v2}, u1, v0, u2, vMid, textureWidth, textureHeight, mirror, class_2350.field_11033);
			}
			if (sides.contains(class_2350.field_11036)) {
				this.field_3649[index++] = new class_630.class_593(new class_630.class_618[] {v3, v4, v8, v7}, u2, vMid, u3, v0, textureWidth, textureHeight, mirror, class_2350.field_11036);
			}
			if (sides.contains(class_2350.field_11039)) {
				this.field_3649[index++] = new class_630.class_593(new class_630.class_618[] {v1, v5, v8, v4}, u0, vMid, u1, vEnd, textureWidth, textureHeight, mirror, class_2350.field_11039);
			}
			if (sides.contains(class_2350.field_11043)) {
				this.field_3649[index++] = new class_630.class_593(new class_630.class_618[] {v2, v1, v4, v3}, u1, vMid, u2, vEnd, textureWidth, textureHeight, mirror, class_2350.field_11043);
			}
			if (sides.contains(class_2350.field_11034)) {
				this.field_3649[index++] = new class_630.class_593(new class_630.class_618[] {v6, v2, v3, v7}, u2, vMid, u4, vEnd, textureWidth, textureHeight, mirror, class_2350.field_11034);
			}
			if (sides.contains(class_2350.field_11035)) {
				this.field_3649[index] = new class_630.class_593(new class_630.class_618[] {v5, v6, v7, v8}, u4, vMid, u5, vEnd, textureWidth, textureHeight, mirror, class_2350.field_11035);
			}
		}

		/** Sends the box's faces to the vertex consumer under the entry's transform. */
		public void method_32089(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, int color) {
			Vector3f scratch = new Vector3f();
			for (class_630.class_593 quad : this.field_3649) {
				Vector3f normal = entry.method_56821(quad.comp_3185(), new Vector3f());
				for (class_630.class_618 vertex : quad.comp_3184()) {
					Vector3f position = entry.method_23761().transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), scratch);
					consumer.method_23919(position.x(), position.y(), position.z(), color, vertex.comp_3187(), vertex.comp_3188(), overlay, light,
						normal.x(), normal.y(), normal.z());
				}
			}
		}
	}
}
