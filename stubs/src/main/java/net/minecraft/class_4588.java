/* Stand-in for the host game (Minecraft): class_4588, a receiver of vertices. Only members the mod uses. */
package net.minecraft;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface class_4588 {
	/** Starts a vertex at a position. */
	class_4588 method_22912(float x, float y, float z);

	/** Colour from components 0-255. */
	class_4588 method_1336(int red, int green, int blue, int alpha);

	/** Texture coordinates. */
	class_4588 method_22913(float u, float v);

	/** Overlay coordinates. */
	class_4588 method_60796(int u, int v);

	/** Light coordinates. */
	class_4588 method_22921(int u, int v);

	/** Normal. */
	class_4588 method_22914(float x, float y, float z);

	/** Line width of the vertex. */
	class_4588 method_75298(float width);

	/** Colour from an ARGB int. */
	default class_4588 method_39415(int argb) {
		return this.method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
	}

	/** Overlay from a packed int. */
	default class_4588 method_22922(int overlay) {
		return this.method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
	}

	/** Light from a packed int. */
	default class_4588 method_60803(int light) {
		return this.method_22921(light & 0xFFFF, light >> 16 & 0xFFFF);
	}

	/** Starts a vertex at a position transformed by an entry's position matrix. */
	default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
		Vector3f position = entry.method_23761().transformPosition(x, y, z, new Vector3f());
		return this.method_22912(position.x(), position.y(), position.z());
	}

	/** Starts a vertex at a 2D position transformed by a matrix. */
	default class_4588 method_70815(Matrix3x2fc matrix, float x, float y) {
		Vector2f position = matrix.transformPosition(x, y, new Vector2f());
		return this.method_22912(position.x(), position.y(), 0.0F);
	}

	/** Normal transformed by an entry. */
	default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
		Vector3f normal = entry.method_56821(new Vector3f(x, y, z), new Vector3f());
		return this.method_22914(normal.x(), normal.y(), normal.z());
	}

	/** Normal transformed by an entry. */
	default class_4588 method_61959(class_4587.class_4665 entry, Vector3f normal) {
		return this.method_60831(entry, normal.x(), normal.y(), normal.z());
	}

	/** A whole vertex. */
	default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
			float normalX, float normalY, float normalZ) {
		this.method_22912(x, y, z);
		this.method_39415(color);
		this.method_22913(u, v);
		this.method_22922(overlay);
		this.method_60803(light);
		this.method_22914(normalX, normalY, normalZ);
	}

	/** The four vertices of a quad, tinted, transformed by an entry. */
	default void method_22919(class_4587.class_4665 entry, class_777 quad, float red, float green, float blue, float alpha,
			int light, int overlay) {
		Vector3fc faceNormal = quad.comp_3723().method_23955();
		Vector3f normal = entry.method_56821(faceNormal, new Vector3f());
		int color = (int) (alpha * 255.0F) << 24 | (int) (red * 255.0F) << 16 | (int) (green * 255.0F) << 8 | (int) (blue * 255.0F);
		for (int corner = 0; corner < 4; corner++) {
			Vector3fc position = quad.method_76648(corner);
			Vector3f transformed = entry.method_23761().transformPosition(position, new Vector3f());
			long uv = quad.method_76649(corner);
			this.method_23919(transformed.x(), transformed.y(), transformed.z(), color,
					Float.intBitsToFloat((int) (uv >>> 32)), Float.intBitsToFloat((int) uv), overlay, light,
					normal.x(), normal.y(), normal.z());
		}
	}
}
