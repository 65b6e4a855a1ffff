/* Stand-in for the host game's renderer (com.mojang.blaze3d): a render pipeline description and its builder. Draws nothing. */
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
	private final class_2960 location;
	private final class_2960 vertexShader;
	private final class_2960 fragmentShader;
	private final List<String> samplers;
	private final List<String> uniforms;

	RenderPipeline(Builder builder) {
		this.location = builder.location;
		this.vertexShader = builder.vertexShader;
		this.fragmentShader = builder.fragmentShader;
		this.samplers = List.copyOf(builder.samplers);
		this.uniforms = List.copyOf(builder.uniforms);
	}

	public static Builder builder(Snippet... snippets) {
		Builder builder = new Builder();
		for (Snippet snippet : snippets) snippet.applyTo(builder);
		return builder;
	}

	public class_2960 getLocation() {
		return location;
	}

	public class_2960 getVertexShader() {
		return vertexShader;
	}

	public class_2960 getFragmentShader() {
		return fragmentShader;
	}

	public List<String> getSamplers() {
		return samplers;
	}

	public List<String> getUniforms() {
		return uniforms;
	}

	/** A reusable part of a pipeline description. */
	public record Snippet(class_2960 vertexShader, class_2960 fragmentShader, List<String> samplers, List<String> uniforms) {
		void applyTo(Builder builder) {
			if (vertexShader != null) builder.vertexShader = vertexShader;
			if (fragmentShader != null) builder.fragmentShader = fragmentShader;
			builder.samplers.addAll(samplers);
			builder.uniforms.addAll(uniforms);
		}
	}

	public static class Builder {
		private class_2960 location;
		private class_2960 vertexShader;
		private class_2960 fragmentShader;
		private final List<String> samplers = new ArrayList<>();
		private final List<String> uniforms = new ArrayList<>();

		public Builder withLocation(class_2960 location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(class_2960 shader) {
			this.vertexShader = shader;
			return this;
		}

		public Builder withFragmentShader(class_2960 shader) {
			this.fragmentShader = shader;
			return this;
		}

		public Builder withSampler(String name) {
			samplers.add(name);
			return this;
		}

		/**
		 * Keeps only the name and drops the type, unlike the game's builder, which records both.
		 */
		public Builder withUniform(String name, class_10789 type) {
			uniforms.add(name);
			return this;
		}

		/**
		 * This and the setters after it ignore their arguments, so blend, depth, cull and vertex
		 * format never reach the pipeline, unlike the game's builder, which stores them.
		 */
		public Builder withoutBlend() {
			return this;
		}

		public Builder withBlend(BlendFunction blend) {
			return this;
		}

		public Builder withDepthWrite(boolean write) {
			return this;
		}

		public Builder withCull(boolean cull) {
			return this;
		}

		public Builder withDepthTestFunction(DepthTestFunction function) {
			return this;
		}

		public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
			return this;
		}

		public Snippet buildSnippet() {
			return new Snippet(vertexShader, fragmentShader, List.copyOf(samplers), List.copyOf(uniforms));
		}

		public RenderPipeline build() {
			if (location == null) throw new IllegalStateException("Missing location");
			if (vertexShader == null) throw new IllegalStateException("Missing vertex shader");
			if (fragmentShader == null) throw new IllegalStateException("Missing fragment shader");
			return new RenderPipeline(this);
		}
	}
}
