/* Stand-in for the host game's renderer (com.mojang.blaze3d): the GPU device. Draws nothing. */
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public class GpuDevice {
	/**
	 * No shaders are compiled, and the result always reports itself valid.
	 */
	public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
		return new CompiledRenderPipeline(pipeline);
	}

	public CommandEncoder createCommandEncoder() {
		return new CommandEncoder();
	}

	public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
		return new GpuBuffer(usage, size);
	}
}
