/*
 * Draws an animated block model inside a GUI panel. drawPanelModel turns a panel rectangle into
 * integer bounds and a fitted scale, then hands a PanelRenderState to the draw context's state.
 * PanelRenderer, created through register, later receives that state. It samples the animation
 * pose, poses the mesh and streams each textured group's vertices into the vertex consumers. The
 * static warnedKeys set is shared by rendering and pose sampling, so a failure is logged once and
 * a failing animation is then left out of every later frame for that entry.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_12249;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_8030;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.solneren.workshop47mc.mixin.RtsDrawContextAccessor;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.ModelMesh;
import org.slf4j.LoggerFactory;

final class PanelModelPreview {
    /**
     * Immutable snapshot of one panel draw. The overridden accessors expose bounds, scale and the
     * two rectangles to the class_11256 contract, while the entry, animation ids, start time and
     * rotations are read only by PanelRenderer.
     */
    record PanelRenderState(PanelCache.PanelEntry entry, List<String> animationIds, double startTimeSeconds,
                            float rotationZ, float rotationX, int left, int top, int right, int bottom,
                            float scale, class_8030 scissorRect, class_8030 bounds) implements class_11256 {
        @Override
        public int comp_4122() {
            return left;
        }

        @Override
        public int comp_4123() {
            return top;
        }

        @Override
        public int comp_4124() {
            return right;
        }

        @Override
        public int comp_4125() {
            return bottom;
        }

        @Override
        public float comp_4133() {
            return scale;
        }

        @Override
        public class_8030 comp_4128() {
            return scissorRect;
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }
    }

    /**
     * Bound to PanelRenderState through method_70903; method_70905 routes every state through
     * renderSafely, so an exception from a broken model never propagates out of method_70905.
     */
    private static final class PanelRenderer extends class_11239<PanelRenderState> {
        PanelRenderer(class_4597.class_4598 vertexConsumers) {
            super(vertexConsumers);
        }

        @Override
        public Class<PanelRenderState> method_70903() {
            return PanelRenderState.class;
        }

        @Override
        protected float method_70907(int width, int height) {
            return width / 2.0F;
        }

        @Override
        protected String method_70906() {
            return "workshop47 panel model";
        }

        /**
         * Any RuntimeException from renderModel is swallowed. The warning is logged only the first
         * time for a given entry object, keyed by its identity hash, while later frames still try
         * to draw it.
         */
        protected void renderSafely(PanelRenderState state, class_4587 poseStack) {
            try {
                renderModel(state, poseStack);
            } catch (RuntimeException exception) {
                String warningKey = "render|" + System.identityHashCode(state.entry());
                if (warnedKeys.add(warningKey)) {
                    LoggerFactory.getLogger("Workshop47MC")
                            .warn("Panel model preview failed: {}", exception.toString());
                }
            }
        }

        private void renderModel(PanelRenderState state, class_4587 poseStack) {
            var entry = state.entry();
            var model = entry.sheet();
            var mesh = entry.mesh();
            // Playback time is seconds since startTimeSeconds on the nanoTime clock, so it is only
            // meaningful if the caller's start time was taken from System.nanoTime() as well.
            double nowSeconds = System.nanoTime() / 1_000_000_000.0;
            double playbackSeconds = nowSeconds - state.startTimeSeconds();
            var channels = new ArrayList<BlockbenchModelLoader.Channel>();
            for (String animationId : state.animationIds()) {
                var animation = model.animations.get(animationId);
                // Unknown ids are ignored, and so are animations that samplePose already recorded
                // as failing for this entry, so a bad animation is dropped for good after its
                // first failure.
                if (animation == null
                        || warnedKeys.contains(System.identityHashCode(entry) + "|" + animationId)) {
                    continue;
                }
                // Animations marked loop, or with no positive length, get the raw playback time;
                // others wrap on length + 1, e.g. length 2 after 7.5 s gives 7.5 % 3 = 1.5 s.
                double animationTime = animation.loop.equals("loop") || animation.length <= 0.0
                        ? playbackSeconds
                        : (playbackSeconds % (animation.length + 1.0));
                channels.add(new BlockbenchModelLoader.Channel(animationId, animationTime, 0.0, nowSeconds));
            }
            // Null means even the reduced channel list could not be sampled, and nothing is drawn
            // this frame.
            var matrices = samplePose(entry, channels, nowSeconds);
            if (matrices == null) {
                return;
            }

            var pose = new ModelMesh.Pose(mesh);
            boolean[] visible = new boolean[mesh.getBoneCount()];
            Arrays.fill(visible, true);
            mesh.pose(pose, matrices, visible, 0, 0, 0, 0, 1, 1, 1);

            // The scale by (1, -1, -1) mirrors Y and Z. Because the translation is pushed last, it
            // acts on the vertices first, moving the model by half its vertical extent along Y
            // before rotation and flip.
            poseStack.method_22905(1.0f, -1.0f, -1.0f);
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(state.rotationX()));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(state.rotationZ()));
            poseStack.method_46416(0.0f, -entry.verticalExtent() / 2.0f, 0.0f);

            class_310.method_1551().field_1773.method_71114().method_71034(class_308.class_11274.field_60028);
            var matrixEntry = poseStack.method_23760();
            // Groups are drawn only while both a mesh part and a texture exist for the index. Each
            // group gets its own native scratch buffer, which the finally block frees even if
            // writing or emitting throws.
            for (int group = 0; group < mesh.getPartCount() && group < entry.textures().size(); group++) {
                int vertexCount = mesh.countVisibleVertices(group, pose.visible);
                if (vertexCount == 0) {
                    continue;
                }
                // 36 bytes per vertex: position at 0, UV at 16, packed signed normal at 32.
                long buffer = MemoryUtil.nmemAlloc(vertexCount * 36L);
                try {
                    int written = mesh.writeGroupVertices(
                            pose,
                            group,
                            0xffffffff,
                            class_4608.field_21444,
                            15728880,
                            buffer
                    );
                    var consumer = field_59933.method_73477(
                            class_12249.method_75994(entry.textures().get(group))
                    );
                    for (int vertex = 0; vertex < written; vertex++) {
                        long source = buffer + vertex * 36L;
                        // Each normal component is one signed byte: the byte cast sign-extends it
                        // and dividing by 127 maps it to about -1..1, e.g. 0x81 becomes -127 and
                        // -1.0, while 0x7f becomes 1.0.
                        int packedNormal = MemoryUtil.memGetInt(source + 32L);
                        consumer.method_56824(
                                        matrixEntry,
                                        MemoryUtil.memGetFloat(source),
                                        MemoryUtil.memGetFloat(source + 4L),
                                        MemoryUtil.memGetFloat(source + 8L)
                                )
                                .method_39415(0xffffffff)
                                .method_22913(
                                        MemoryUtil.memGetFloat(source + 16L),
                                        MemoryUtil.memGetFloat(source + 20L)
                                )
                                .method_22922(class_4608.field_21444)
                                .method_60803(15728880)
                                .method_60831(
                                        matrixEntry,
                                        (byte) (packedNormal & 0xff) / 127.0f,
                                        (byte) ((packedNormal >> 8) & 0xff) / 127.0f,
                                        (byte) ((packedNormal >> 16) & 0xff) / 127.0f
                                );
                    }
                } finally {
                    MemoryUtil.nmemFree(buffer);
                }
            }
            field_59933.method_22993();
        }

        @Override
        protected void method_70905(PanelRenderState state, class_4587 poseStack) {
            renderSafely(state, poseStack);
        }
    }

    /**
     * Failed animations are keyed as the entry identity hash, a bar, and the animation id; failed
     * renders as render| plus the hash. A key's presence also makes renderModel skip that
     * animation.
     */
    private static final Set<String> warnedKeys = new HashSet<>();

    private static Matrix4f[] samplePoseSafely(
            BlockbenchModelLoader model,
            List<BlockbenchModelLoader.Channel> channels,
            double nowSeconds
    ) {
        try {
            return model.computeTransforms(channels, nowSeconds);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Samples all requested channels together first. Only on failure is each channel sampled
     * alone; failing ones are warned about once and dropped, and the survivors are sampled
     * together again. That last attempt can still return null, which renderModel treats as no
     * frame.
     */
    private static Matrix4f[] samplePose(
            PanelCache.PanelEntry entry,
            List<BlockbenchModelLoader.Channel> requested,
            double nowSeconds
    ) {
        var pose = samplePoseSafely(entry.sheet(), requested, nowSeconds);
        if (pose != null) {
            return pose;
        }
        // Retry channel by channel and drop the ones that fail to sample.
        var usable = new ArrayList<BlockbenchModelLoader.Channel>();
        for (var channel : requested) {
            if (samplePoseSafely(entry.sheet(), List.of(channel), nowSeconds) != null) {
                usable.add(channel);
                continue;
            }
            String warningKey = System.identityHashCode(entry) + "|" + channel.animation();
            if (warnedKeys.add(warningKey)) {
                LoggerFactory.getLogger("Workshop47MC")
                        .warn("Panel model animation {} skipped: bad keyframe value", channel.animation());
            }
        }
        return samplePoseSafely(entry.sheet(), usable, nowSeconds);
    }

    private PanelModelPreview() {
    }

    static void register() {
        SpecialGuiElementRegistry.register(context -> new PanelRenderer(context.vertexConsumers()));
    }

    static void drawPanelModel(
            class_332 graphics,
            PanelCache.PanelEntry entry,
            List<String> animationIds,
            double startTimeSeconds,
            float rotationZ,
            float rotationX,
            float scale,
            double x,
            double y,
            double width,
            double height,
            class_8030 scissorRect
    ) {
        // Flooring the start and ceiling the end covers every partly covered pixel, e.g. x 10.4
        // and width 20.3 give left 10 and right 31. A rectangle that collapses to zero width or
        // height is not drawn.
        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);
        int right = (int) Math.ceil(x + width);
        int bottom = (int) Math.ceil(y + height);
        if (right <= left || bottom <= top) {
            return;
        }
        // The footprint is the larger of the model's vertical extent and twice its horizontal one,
        // plus a 15% margin, fitted to the panel's shorter side. For extents 2 and 1.5 and a 69 by
        // 100 panel, the footprint is 3.45 and the scale is 69 / 3.45 = 20 times scale. The 0.5
        // floor keeps a zero-size model from dividing by zero.
        float footprint = Math.max(entry.verticalExtent(), entry.horizontalExtent() * 2.0f) * 1.15f;
        float fittedScale = (float) (Math.min(width, height) / Math.max(0.5f, footprint)) * scale;
        class_8030 bounds = class_11256.method_71535(left, top, right, bottom, scissorRect);
        ((RtsDrawContextAccessor) graphics).workshop47mc$state().method_70922(
                new PanelRenderState(
                        entry,
                        List.copyOf(animationIds),
                        startTimeSeconds,
                        rotationZ,
                        rotationX,
                        left,
                        top,
                        right,
                        bottom,
                        fittedScale,
                        scissorRect,
                        bounds
                )
        );
    }
}
