/* Stand-in for the host game's renderer (com.mojang.blaze3d): the render system. Draws nothing. */
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fStack;

import net.minecraft.class_12184;

public final class RenderSystem {
	private static final GpuDevice DEVICE = new GpuDevice();
	private static final class_12184 SAMPLER_CACHE = new class_12184();
	private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);

	private RenderSystem() {
	}

	public static GpuDevice getDevice() {
		return DEVICE;
	}

	public static class_12184 getSamplerCache() {
		return SAMPLER_CACHE;
	}

	public static Matrix4fStack getModelViewStack() {
		return MODEL_VIEW_STACK;
	}

	/**
	 * Binds nothing; the game's version binds its shared default uniform buffers.
	 */
	public static void bindDefaultUniforms(RenderPass pass) {
	}
}
