/* Stand-in for the host game (Minecraft): class_10444, the resolved render state of an item stack (its model layers). Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.joml.Vector3fc;

public class class_10444 {
	/** Vertex positions of every layer's quads, as reported by method_67991. */
	private final List<Vector3fc> vertices = new ArrayList<>();
	private int layerCount;
	private boolean sideLit;
	private class_1058 particleSprite;
	private class_238 bounds;

	public boolean method_65606() {
		return this.layerCount == 0;
	}

	public void method_65605() {
		this.layerCount = 0;
		this.vertices.clear();
		this.sideLit = false;
		this.particleSprite = null;
		this.bounds = null;
	}

	public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
	}

	public void method_67991(Consumer<Vector3fc> posConsumer) {
		this.vertices.forEach(posConsumer);
	}

	public boolean method_65608() {
		return this.sideLit;
	}

	public class_1058 method_65603(class_5819 random) {
		return this.particleSprite;
	}

	public class_238 method_72173() {
		if (this.bounds != null) {
			return this.bounds;
		}
		if (this.vertices.isEmpty()) {
			return new class_238(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
		for (Vector3fc v : this.vertices) {
			minX = Math.min(minX, v.x());
			minY = Math.min(minY, v.y());
			minZ = Math.min(minZ, v.z());
			maxX = Math.max(maxX, v.x());
			maxY = Math.max(maxY, v.y());
			maxZ = Math.max(maxZ, v.z());
		}
		return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** The enchantment glint drawn over an item layer. */
	public enum class_10445 {
	}
}
