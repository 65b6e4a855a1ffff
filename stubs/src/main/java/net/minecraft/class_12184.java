/* Stand-in for the host game (Minecraft): the sampler cache. Only the members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class class_12184 {
	public GpuSampler method_75294(FilterMode filter) {
		return new GpuSampler(filter);
	}
}
