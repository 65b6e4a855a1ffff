/* Stand-in for the host game (Minecraft): class_11228, the renderer that draws the collected GUI state. Draws nothing. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class class_11228 {
	public void method_70890(GpuBufferSlice fogBuffer) {
	}
}
