/* Stand-in for the host game (Minecraft): class_12249, the factories of the built-in render layers. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class class_12249 {
	private static final Function<class_2960, class_1921> ENTITY_CUTOUT = textured("entity_cutout", "core/entity");
	private static final Function<class_2960, class_1921> ENTITY_SOLID = textured("entity_solid", "core/entity");
	private static final Function<class_2960, class_1921> ENTITY_CUTOUT_NO_CULL = textured("entity_cutout_no_cull", "core/entity");
	private static final Function<class_2960, class_1921> ENTITY_TRANSLUCENT = textured("entity_translucent", "core/entity");
	private static final Function<class_2960, class_1921> EYES = textured("eyes", "core/entity");
	private static final Function<class_2960, class_1921> TEXT = textured("text", "core/rendertype_text");
	private static final class_1921 LINES = plain("lines", "core/rendertype_lines");
	private static final class_1921 SECONDARY_BLOCK_OUTLINE = plain("secondary_block_outline", "core/rendertype_lines");
	private static final class_1921 DEBUG_QUADS = plain("debug_quads", "core/position_color");
	private static final class_1921 DEBUG_FILLED_BOX = plain("debug_filled_box", "core/position_color");

	private class_12249() {
	}

	public static class_1921 method_75990(class_2960 texture) {
		return ENTITY_CUTOUT.apply(texture);
	}

	public static class_1921 method_75994(class_2960 texture) {
		return ENTITY_SOLID.apply(texture);
	}

	public static class_1921 method_75998(class_2960 texture) {
		return ENTITY_CUTOUT_NO_CULL.apply(texture);
	}

	public static class_1921 method_76000(class_2960 texture) {
		return ENTITY_TRANSLUCENT.apply(texture);
	}

	public static class_1921 method_76014(class_2960 texture) {
		return EYES.apply(texture);
	}

	public static class_1921 method_76022(class_2960 texture) {
		return TEXT.apply(texture);
	}

	public static class_1921 method_76023() {
		return LINES;
	}

	public static class_1921 method_76015() {
		return SECONDARY_BLOCK_OUTLINE;
	}

	public static class_1921 method_76001() {
		return DEBUG_QUADS;
	}

	public static class_1921 method_76668() {
		return DEBUG_FILLED_BOX;
	}

	/** One layer per texture, created on first request and reused after that. */
	private static Function<class_2960, class_1921> textured(String name, String shader) {
		RenderPipeline pipeline = pipeline(name, shader, true);
		Map<class_2960, class_1921> cache = new ConcurrentHashMap<>();
		return texture -> cache.computeIfAbsent(texture, id -> class_1921.method_75940(name,
				class_12247.method_75927(pipeline)
						.method_76560("Sampler0", id, () -> RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST))
						.method_75928()
						.method_75937()
						.method_75938()));
	}

	private static class_1921 plain(String name, String shader) {
		return class_1921.method_75940(name, class_12247.method_75927(pipeline(name, shader, false)).method_75938());
	}

	/**
	 * Unlike the game's pipelines, these set no vertex format, blend function, depth test or
	 * culling, so the layers here differ only by name, shader and sampler.
	 */
	private static RenderPipeline pipeline(String name, String shader, boolean textured) {
		RenderPipeline.Builder builder = RenderPipeline.builder()
				.withLocation(class_2960.method_60656("pipeline/" + name))
				.withVertexShader(class_2960.method_60656(shader))
				.withFragmentShader(class_2960.method_60656(shader))
				.withUniform("DynamicTransforms", class_10789.field_60031)
				.withUniform("Projection", class_10789.field_60031);
		if (textured) {
			builder.withSampler("Sampler0");
		}
		return builder.build();
	}
}
