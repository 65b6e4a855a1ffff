/* Stand-in for the host game's renderer (com.mojang.blaze3d): a render pass. Draws nothing. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
	public void setPipeline(RenderPipeline pipeline) {
	}

	public void setUniform(String name, GpuBuffer buffer) {
	}

	public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
	}

	/**
	 * Does nothing, unlike the game's pass, which issues a draw call.
	 */
	public void draw(int first, int count) {
	}

	@Override
	public void close() {
	}
}
