/*
 * Keeps a time-cycling rainbow color for a set of registered portal objects and swaps the stock
 * portal pipeline for a tint pipeline at draw time. updateTint is expected to run before drawing:
 * it checks the gates, validates the pipeline, computes the color and writes it into one shared
 * uniform buffer, and sets tintActive only when all of that succeeds. selectPipeline then decides
 * for each draw and sets portalPending, which applyUniform consumes on the following render pass
 * to bind the buffer. Any failure sets tintDisabled for good, and releaseBuffer frees the buffer
 * and clears the active flag.
 */
package org.solneren.workshop47mc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rainbow color tint for registered portals, drawn through a custom
 * {@link RenderPipeline} whose color is passed in a uniform buffer.
 *
 * <p>The tint applies only to objects registered with {@link #registerPortal}
 * and only while the RTS stage-one flag is on. If the GPU driver cannot
 * compile the pipeline, or a runtime error occurs, the tint is disabled and
 * vanilla portals are drawn.
 */
public final class PortalTintRenderer {
    /** Nether portal block sprite. */
    public static final class_2960 netherPortalSprite =
        class_2960.method_60656("block/nether_portal");

    /**
     * The portal rainbow, hue order red → yellow → green → cyan → violet → pink,
     * cycled in order with a smoothstep blend between neighbouring colors.
     */
    private static final float[][] tintColors = new float[][]{
        {1.00f, 0.16f, 0.16f},   // red
        {1.00f, 0.90f, 0.16f},   // yellow
        {0.49f, 1.00f, 0.16f},   // green
        {0.16f, 0.85f, 1.00f},   // cyan
        {0.54f, 0.16f, 1.00f},   // violet
        {1.00f, 0.24f, 0.82f},   // pink
    };
    /** How long the blend from one rainbow color to the next takes. */
    private static final long stepMillis = 1_500L;

    /**
     * Written as the fourth component of the uniform vec4 for every tint color.
     */
    private static final float tintAlpha = 0.95f;

    /** Pipeline with the portal tint fragment shader and the PortalTint uniform. */
    public static final RenderPipeline portalTintPipeline = RenderPipeline.builder(class_10799.field_64219)
        .withLocation(class_2960.method_60655("workshop47mc", "pipeline/portal_tint"))
        .withFragmentShader(class_2960.method_60655("workshop47mc", "core/portal_tint"))
        .withSampler("Sprite")
        .withUniform("PortalTint", class_10789.field_60031)
        .build();

    /**
     * Byte size of one std140 vec4, the whole PortalTint uniform; it sizes both the buffer
     * allocation and every write into it.
     */
    private static final int uboSize = new Std140SizeCalculator().putVec4().get();
    private static final Logger logger = LoggerFactory.getLogger("Workshop47MC");

    /** Registered tint sources (weak, so dead portals don't leak). */
    private static final Set<Object> registeredPortals =
        Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    /**
     * Created lazily on the first successful update and reused every frame until releaseBuffer
     * closes it.
     */
    private static GpuBuffer tintBuffer;
    /**
     * True only after this frame's color was uploaded; every updateTint call resets it, so a
     * skipped or failed update turns tinting off for that frame.
     */
    private static boolean tintActive;
    /**
     * Nothing in this class clears it, so once set the tint stays off for the rest of the session.
     */
    private static boolean tintDisabled;
    /**
     * Handoff between selectPipeline and applyUniform; each selectPipeline call overwrites it, so
     * the two must be called in pairs for the same draw.
     */
    private static boolean portalPending;

    private PortalTintRenderer() {
    }

    /** Registers {@code portal} as a tint source. */
    public static void registerPortal(Object portal) {
        registeredPortals.add(portal);
    }

    /** Whether {@code portal} should render with the rainbow portal pipeline. */
    public static boolean isTinted(Object portal) {
        // All four gates must hold; set membership goes through WeakHashMap key lookup, so it uses
        // the portal's equals and hashCode.
        return tintActive
            && !tintDisabled
            // Only while the RTS stage-one flag is on.
            && Workshop47Client.RTS.stageOne
            && registeredPortals.contains(portal);
    }

    /** Recomputes the rainbow tint color and uploads it, only while a source is registered. */
    public static void updateTint(class_310 client) {
        // Cleared first so that every early return below leaves tinting off for this frame.
        tintActive = false;
        if (tintDisabled || !Workshop47Client.RTS.stageOne || registeredPortals.isEmpty()) {
            return;
        }
        try {
            // Checked on every update; an invalid compile disables the tint permanently instead of
            // being retried each frame.
            if (!RenderSystem.getDevice().precompilePipeline(portalTintPipeline).isValid()) {
                tintDisabled = true;
                logger.warn("Portal tint shader is not supported by this GPU driver, using vanilla portals");
                return;
            }
            float[] tint = interpolateTint(System.currentTimeMillis());
            if (tintBuffer == null) {
                tintBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "Workshop47 portal tint UBO", 136,
                    uboSize);
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The vec4 is built in stack memory that is freed when the try block ends, so the
                // write must happen inside it.
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                    tintBuffer.slice(),
                    Std140Builder.onStack(stack, uboSize)
                        .putVec4(tint[0], tint[1], tint[2], tintAlpha)
                        .get());
            }
            // Reached only when validation, allocation and upload all succeeded.
            tintActive = true;
        } catch (RuntimeException e) {
            // Any runtime failure from the device calls turns the tint off permanently and falls
            // back to vanilla portals.
            tintDisabled = true;
            logger.warn("Portal tint disabled", e);
        }
    }

    /**
     * Returns the tint pipeline in place of {@code pipeline} when it is the
     * stock portal pipeline and {@code portal} is tinted, and remembers that
     * the next render pass needs the tint uniform.
     */
    public static RenderPipeline selectPipeline(RenderPipeline pipeline, Object portal) {
        // Reference comparison with the stock portal pipeline; any other pipeline passes through
        // unchanged and clears the pending flag.
        portalPending = pipeline == class_10799.field_64220 && isTinted(portal);
        return portalPending ? portalTintPipeline : pipeline;
    }

    /** Binds the tint color uniform buffer for a pending tint draw. */
    public static void applyUniform(RenderPass renderPass) {
        if (!portalPending) {
            return;
        }
        // Cleared before binding, so one selection binds the uniform for at most one pass; without
        // a buffer the pass goes ahead unbound.
        portalPending = false;
        if (tintBuffer != null) {
            renderPass.setUniform("PortalTint", tintBuffer);
        }
    }

    /**
     * Continuously interpolates between rainbow swatches using C1 smoothstep blend.
     * {@code time} is in milliseconds; the cycle loops seamlessly.
     */
    static float[] interpolateTint(long time) {
        // The full loop is 1500 × 6 = 9000 ms. For time 2250: floorMod gives 2250, phase 1.5,
        // index 1 (yellow), t 0.5, so the result is midway to green. floorMod keeps negative times
        // inside the loop.
        double phase = Math.floorMod(time, stepMillis * tintColors.length) / (double) stepMillis;
        int index = (int) phase;
        float t = (float) (phase - index);
        // Smoothstep 3t² − 2t³ has zero slope at both ends, so the color eases into and out of
        // each swatch; t 0.25 becomes 0.15625.
        t = t * t * (3.0f - 2.0f * t);
        float[] a = tintColors[index];
        // The modulo pairs pink with red, closing the loop.
        float[] b = tintColors[(index + 1) % tintColors.length];
        return new float[]{
            a[0] + (b[0] - a[0]) * t,
            a[1] + (b[1] - a[1]) * t,
            a[2] + (b[2] - a[2]) * t,
        };
    }

    /** Releases the GPU buffer and clears the active tint. */
    public static void releaseBuffer() {
        // After a release, the next successful updateTint allocates a fresh buffer.
        tintActive = false;
        if (tintBuffer != null) {
            tintBuffer.close();
        }
        tintBuffer = null;
    }
}
