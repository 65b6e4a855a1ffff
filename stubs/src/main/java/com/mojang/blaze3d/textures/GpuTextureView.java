/* Stand-in for the host game's renderer (com.mojang.blaze3d): a view of a GPU texture. Draws nothing. */
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) implements AutoCloseable {
	@Override
	public void close() {
	}
}
