/* Stand-in for the host game (Minecraft): class_12247, the setup of a render layer (pipeline, textures, lightmap/overlay use) and its builder. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class class_12247 {
	final RenderPipeline pipeline;
	final Map<String, class_2960> textures;
	final boolean useLightmap;
	final boolean useOverlay;

	private class_12247(RenderPipeline pipeline, Map<String, class_2960> textures, boolean useLightmap, boolean useOverlay) {
		this.pipeline = pipeline;
		this.textures = textures;
		this.useLightmap = useLightmap;
		this.useOverlay = useOverlay;
	}

	public static class_12248 method_75927(RenderPipeline pipeline) {
		return new class_12248(pipeline);
	}

	public static final class class_12248 {
		private final RenderPipeline pipeline;
		private final Map<String, class_2960> textures = new LinkedHashMap<>();
		private final Map<String, Supplier<GpuSampler>> samplers = new LinkedHashMap<>();
		private boolean useLightmap;
		private boolean useOverlay;

		class_12248(RenderPipeline pipeline) {
			this.pipeline = pipeline;
		}

		public class_12248 method_76560(String name, class_2960 texture, Supplier<GpuSampler> sampler) {
			this.textures.put(name, texture);
			this.samplers.put(name, sampler);
			return this;
		}

		public class_12248 method_75928() {
			this.useLightmap = true;
			return this;
		}

		public class_12248 method_75937() {
			this.useOverlay = true;
			return this;
		}

		/**
		 * The sampler suppliers gathered by method_76560 are dropped here, so the built setup
		 * keeps only texture ids, unlike the game's, which keeps each texture's sampler.
		 */
		public class_12247 method_75938() {
			return new class_12247(this.pipeline, Map.copyOf(this.textures), this.useLightmap, this.useOverlay);
		}
	}
}
