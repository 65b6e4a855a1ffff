/* Stand-in for the host game's renderer (com.mojang.blaze3d): a GPU texture. Draws nothing. */
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
	private final int width;
	private final int height;

	public GpuTexture(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth(int mipLevel) {
		return width >> mipLevel;
	}

	public int getHeight(int mipLevel) {
		return height >> mipLevel;
	}

	@Override
	public void close() {
	}
}
