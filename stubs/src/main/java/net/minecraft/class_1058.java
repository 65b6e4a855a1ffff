/* Stand-in for the host game (Minecraft): class_1058, a sprite placed in a texture atlas. Only members the mod uses. */
package net.minecraft;

/**
 * UV bounds are pixel origin plus padding over atlas size, so x 16, width 16 and atlas 64 give U
 * 0.25 to 0.5.
 */
public class class_1058 {
	private final class_2960 atlasId;
	private final class_7764 contents;
	private final float minU;
	private final float maxU;
	private final float minV;
	private final float maxV;

	public class_1058(class_2960 atlasId, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y, int padding) {
		this.atlasId = atlasId;
		this.contents = contents;
		this.minU = (float) (x + padding) / atlasWidth;
		this.maxU = (float) (x + padding + contents.method_45807()) / atlasWidth;
		this.minV = (float) (y + padding) / atlasHeight;
		this.maxV = (float) (y + padding + contents.method_45815()) / atlasHeight;
	}

	public class_7764 method_45851() {
		return this.contents;
	}

	public class_2960 method_45852() {
		return this.atlasId;
	}

	public float method_4594() {
		return this.minU;
	}

	public float method_4577() {
		return this.maxU;
	}

	public float method_4593() {
		return this.minV;
	}

	public float method_4575() {
		return this.maxV;
	}
}
