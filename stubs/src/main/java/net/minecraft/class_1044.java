/* Stand-in for the host game (Minecraft): class_1044, the base of all textures. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;

public abstract class class_1044 implements AutoCloseable {
	protected GpuSampler field_63613;

	@Override
	public void close() {
	}
}
