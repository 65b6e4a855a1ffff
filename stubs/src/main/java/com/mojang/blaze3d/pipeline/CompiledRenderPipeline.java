/* Stand-in for the host game's renderer (com.mojang.blaze3d): a compiled pipeline. Draws nothing. */
package com.mojang.blaze3d.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
	public boolean isValid() {
		return true;
	}
}
