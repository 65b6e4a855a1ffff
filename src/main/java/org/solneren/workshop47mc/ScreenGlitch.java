/*
 * Overlays a shader distortion on the main render target, driven by static state that start or
 * startHold set and render reads on each call. During rise and hold, the shader samples a single
 * snapshot taken at the first drawn frame, while intensity climbs to 1. During the fall, it
 * samples a copy of the current frame as intensity eases back to 0. render stops the effect once
 * rise + hold + fall has passed. Render targets and the uniform buffer are created lazily and kept
 * until dispose.
 */
package org.solneren.workshop47mc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Full-screen glitch: rises and holds on a frozen snapshot of the screen, then fades out over the live frame.
public final class ScreenGlitch {
	private static final RenderPipeline pipeline = RenderPipeline.builder()
		.withLocation(class_2960.method_60655("workshop47mc", "pipeline/screen_glitch"))
		.withVertexShader(class_2960.method_60656("core/screenquad"))
		.withFragmentShader(class_2960.method_60655("workshop47mc", "core/screen_glitch"))
		.withSampler("InSampler")
		.withUniform("GlitchInfo", class_10789.field_60031)
		.withoutBlend()
		.withDepthWrite(false)
		.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
		.withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
		.build();
	/**
	 * One std140 vec4: intensity, elapsed seconds, seed and an unused zero.
	 */
	private static final int uniformSize = new Std140SizeCalculator().putVec4().get();

	private static final long MAX_DURATION_MS = 15_000;

	private static final Logger logger = LoggerFactory.getLogger("Workshop47MC");

	private static long startTime;
	private static long riseMs;
	private static long holdMs;
	private static long fallMs;
	private static float seed;
	private static boolean active;
	private static boolean snapshotCaptured;
	// Set once the pipeline is rejected or fails; the effect is then skipped for the rest of the session.
	private static boolean unsupported;

	private static class_6367 snapshotTarget;
	private static class_6367 frameTarget;
	private static GpuBuffer uniformBuffer;

	private ScreenGlitch() {
	}

	// Ramps up over riseTicks, holds for holdTicks and fades out over fallTicks; requests longer than 15 s in total are ignored.
	public static void start(int riseTicks, int holdTicks, int fallTicks) {
		// Each phase is clamped to 200 ticks at 50 ms per tick, and rise and fall to at least 1
		// tick. For example, 200, 100 and 50 ticks give 10000 + 5000 + 2500 = 17500 ms, which is
		// over the limit, so the call does nothing and any running glitch continues.
		long rise = Math.max(1, Math.min(200, riseTicks)) * 50L;
		long hold = Math.max(0, Math.min(200, holdTicks)) * 50L;
		long fall = Math.max(1, Math.min(200, fallTicks)) * 50L;
		if (rise + hold + fall > MAX_DURATION_MS) {
			return;
		}

		riseMs = rise;
		holdMs = hold;
		fallMs = fall;
		startTime = System.currentTimeMillis();
		// A new random seed per start is passed to the shader with each frame's uniforms.
		seed = (float) (Math.random() * 100.0);
		snapshotCaptured = false;
		active = true;
	}

	// Starts the glitch already at full strength and fades it out over fallTicks.
	public static void startHold(int fallTicks) {
		// With no rise or hold, the first frame already falls in the fall branch, so no snapshot
		// is taken and the live frame is distorted from full intensity. This path skips the
		// total-length check, since the fall alone is at most 10 s.
		riseMs = 0;
		holdMs = 0;
		fallMs = Math.max(1, Math.min(200, fallTicks)) * 50L;
		startTime = System.currentTimeMillis();
		seed = (float) (Math.random() * 100.0);
		snapshotCaptured = false;
		active = true;
	}

	public static void stop() {
		active = false;
		snapshotCaptured = false;
	}

	public static boolean isActive() {
		return active;
	}

	public static void render(class_310 client) {
		if (!active || unsupported) {
			return;
		}
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed >= riseMs + holdMs + fallMs) {
			stop();
			return;
		}

		class_276 main = client.method_1522();
		// Without a main target or its colour texture, the frame is skipped, but the timer keeps
		// running.
		if (main == null || main.method_30277() == null) {
			return;
		}

		try {
			// Pipeline validity is checked on every call before anything is drawn.
			if (!RenderSystem.getDevice().precompilePipeline(pipeline).isValid()) {
				unsupported = true;
				active = false;
				logger.warn("Screen glitch shader is not supported by this GPU driver, effect disabled");
				return;
			}
			drawGlitch(main, elapsed);
		} catch (RuntimeException exception) {
			unsupported = true;
			active = false;
			logger.warn("Screen glitch disabled", exception);
		}
	}

	private static void drawGlitch(class_276 main, long elapsed) {
		int width = main.field_1482;
		int height = main.field_1481;
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

		float progress;
		class_276 readTarget;
		if (elapsed < riseMs + holdMs) {
			// One snapshot is captured per glitch and reused for the whole rise and hold.
			snapshotTarget = ensureTarget(snapshotTarget, "Workshop47 glitch snapshot", width, height);
			if (!snapshotCaptured) {
				encoder.copyTextureToTexture(main.method_30277(), snapshotTarget.method_30277(), 0, 0, 0, 0, 0, width, height);
				snapshotCaptured = true;
			}
			// With riseMs 1000 and elapsed 250, progress is 0.25; throughout the hold it stays 1.
			progress = elapsed < riseMs ? (float) elapsed / (float) riseMs : 1.0F;
			readTarget = snapshotTarget;
		} else {
			// The fade-out reads a fresh copy of the current frame each time.
			frameTarget = ensureTarget(frameTarget, "Workshop47 glitch frame", width, height);
			// The render pass writes into main, so the shader reads from a separate copy rather
			// than from the target it draws to.
			encoder.copyTextureToTexture(main.method_30277(), frameTarget.method_30277(), 0, 0, 0, 0, 0, width, height);
			long fallElapsed = elapsed - riseMs - holdMs;
			// With fallMs 2000, progress is 0.75 at 500 ms into the fall; render stops the effect
			// before it reaches 0.
			progress = 1.0F - (float) fallElapsed / (float) fallMs;
			readTarget = frameTarget;
		}
		float intensity = Math.max(0.0F, Math.min(1.0F, progress));

		if (uniformBuffer == null) {
			// Created once with usage flags 136 and reused by every later glitch until dispose.
			uniformBuffer = RenderSystem.getDevice().createBuffer(() -> "Workshop47 glitch UBO", 136, uniformSize);
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			encoder.writeToBuffer(uniformBuffer.slice(),
				Std140Builder.onStack(stack, uniformSize).putVec4(intensity, elapsed / 1000.0F, seed, 0.0F).get());
		}

		// No clear colour is requested; with blending disabled, the pass output replaces the main
		// target's pixels.
		try (RenderPass pass = encoder.createRenderPass(() -> "Workshop47 screen glitch", main.method_71639(), OptionalInt.empty())) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("GlitchInfo", uniformBuffer);
			pass.bindTexture("InSampler", readTarget.method_71639(),
				RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
			pass.draw(0, 3);
		}
	}

	private static class_6367 ensureTarget(class_6367 target, String label, int width, int height) {
		if (target == null) {
			return new class_6367(label, width, height, false);
		}
		if (target.field_1482 != width || target.field_1481 != height) {
			target.method_1234(width, height);
			// The identity check works only because callers pass the static field itself.
			if (target == snapshotTarget) {
				// Recapture the snapshot after a resize.
				snapshotCaptured = false;
			}
		}
		return target;
	}

	/**
	 * Nulling the fields after freeing them makes the next draw recreate them at the current size.
	 */
	public static void dispose() {
		stop();
		if (snapshotTarget != null) {
			snapshotTarget.method_1238();
		}
		if (frameTarget != null) {
			frameTarget.method_1238();
		}
		if (uniformBuffer != null) {
			uniformBuffer.close();
		}
		snapshotTarget = null;
		frameTarget = null;
		uniformBuffer = null;
	}
}
