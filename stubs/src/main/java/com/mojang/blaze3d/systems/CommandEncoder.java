/* Stand-in for the host game's renderer (com.mojang.blaze3d): a GPU command encoder. Draws nothing. */
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class CommandEncoder {
	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
		return new RenderPass();
	}

	/**
	 * Empty, as are the copy and clear below: no data reaches any buffer or texture.
	 */
	public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
	}

	public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY, int width, int height) {
	}

	public void clearColorAndDepthTextures(GpuTexture colorTexture, int clearColor, GpuTexture depthTexture, double clearDepth) {
	}
}
