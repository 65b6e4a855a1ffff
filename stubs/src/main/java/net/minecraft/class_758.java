/* Stand-in for the host game (Minecraft): class_758, the fog renderer (fog parameters per fog type). Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.util.EnumMap;
import java.util.Map;

public class class_758 implements AutoCloseable {
	private static final int FOG_UBO_SIZE = 48;
	private final Map<class_758.class_4596, GpuBufferSlice> buffers = new EnumMap<>(class_758.class_4596.class);

	/** The uniform buffer slice holding the fog parameters for the fog type. */
	public GpuBufferSlice method_71109(class_758.class_4596 fogType) {
		return this.buffers.computeIfAbsent(fogType, type -> new GpuBuffer(0, FOG_UBO_SIZE).slice());
	}

	@Override
	public void close() {
	}

	public static enum class_4596 {
		field_60101;
	}
}
