/* Stand-in for the host game (Minecraft): class_10799, the built-in render pipelines. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
	/**
	 * Unlike the game's GUI pipeline, this one sets no vertex format, draw mode or blend function,
	 * only its location, shaders and uniforms.
	 */
	public static final RenderPipeline field_56879 = RenderPipeline.builder()
			.withLocation(class_2960.method_60656("pipeline/gui"))
			.withVertexShader(class_2960.method_60656("core/position_color"))
			.withFragmentShader(class_2960.method_60656("core/position_color"))
			.withUniform("DynamicTransforms", class_10789.field_60031)
			.withUniform("Projection", class_10789.field_60031)
			.build();
	public static final RenderPipeline field_56883 = RenderPipeline.builder()
			.withLocation(class_2960.method_60656("pipeline/gui_textured"))
			.withVertexShader(class_2960.method_60656("core/position_tex_color"))
			.withFragmentShader(class_2960.method_60656("core/position_tex_color"))
			.withSampler("Sampler0")
			.withUniform("DynamicTransforms", class_10789.field_60031)
			.withUniform("Projection", class_10789.field_60031)
			.build();
	/** The shared part of the sprite animation pipelines. */
	public static final RenderPipeline.Snippet field_64219 = RenderPipeline.builder()
			.withVertexShader(class_2960.method_60656("core/animate_sprite"))
			.withUniform("SpriteAnimationInfo", class_10789.field_60031)
			.buildSnippet();
	public static final RenderPipeline field_64220 = RenderPipeline.builder(field_64219)
			.withLocation(class_2960.method_60656("pipeline/animate_sprite_blit"))
			.withFragmentShader(class_2960.method_60656("core/animate_sprite_blit"))
			.withSampler("Sprite")
			.build();
}
