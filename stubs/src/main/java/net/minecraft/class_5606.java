/* Stand-in for the host game (Minecraft): class_5606, the builder of model-part cuboids. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
	/** One cuboid: offset xyz, size xyz, dilation xyz, texture u v, mirror flag (1 or 0). */
	final List<float[]> cuboids = new ArrayList<>();
	private boolean mirror;
	private int textureX;
	private int textureY;

	public static class_5606 method_32108() {
		return new class_5606();
	}

	public class_5606 method_32101(int textureX, int textureY) {
		this.textureX = textureX;
		this.textureY = textureY;
		return this;
	}

	public class_5606 method_32096() {
		this.mirror = true;
		return this;
	}

	public class_5606 method_32098(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ,
			class_5605 extra) {
		this.cuboids.add(new float[] { offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ,
				extra.radiusX, extra.radiusY, extra.radiusZ, this.textureX, this.textureY, this.mirror ? 1.0F : 0.0F });
		return this;
	}
}
