/*
 * Collects the units to draw during world extraction, builds their posed meshes into native
 * per-unit vertex buffers, and draws those buffers during the world render pass, grouped by
 * texture. collectUnits fills the shared units list up to unitCount, records cameraPos and may
 * hand mesh builds to a small daemon pool. render waits for those builds before reading any
 * buffer, so collectUnits must run before render each frame. Each buffer holds 36-byte vertices,
 * with the mesh groups first and the overlay ranges after them. render either hands these vertices
 * to Sodium as they are or re-emits them through the consumer, then draws health bars. A
 * per-entity line-of-sight cache and a per-frame ray budget limit occlusion tests.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryUtil;
import org.solneren.workshop47mc.model.ModelMesh;

/** Renders Workshop units into the world */
public final class UnitRenderer {

    /**
     * Holds the endpoints of an earlier ray test, so a cached result is reused while expiresAt (a
     * nanoTime value) has not passed and neither endpoint has moved 0.25 blocks or more.
     */
    private record LosCacheEntry(net.minecraft.class_243 from, net.minecraft.class_243 to, long expiresAt, boolean occluded) {
    }

    /**
     * Animation LOD is on unless the property is exactly "false"; with it off every unit counts as
     * near and refreshes its pose each frame.
     */
    private static final boolean animLodEnabled = !"false".equals(System.getProperty("workshop47mc.unitAnimLod"));
    /** Distance up to which the overlay is drawn at full strength */
    private static final int overlayFullRange = 48;
    /** Distance beyond which the overlay is no longer drawn */
    private static final int overlayFadeRange = 64;
    /**
     * Compared after squaring: units within this distance (default 64 blocks) are near and
     * recompute their pose every frame.
     */
    private static final double lodNearDistance = Double.parseDouble(System.getProperty("workshop47mc.unitAnimLodNear", "64"));
    /**
     * Between the near distance and this one (default 96) a unit is mid range; beyond it the unit
     * is far and refreshes on a timer.
     */
    private static final double lodFarDistance = Double.parseDouble(System.getProperty("workshop47mc.unitAnimLodFar", "96"));
    /**
     * Fixed at class load; render still disables the raw path for any frame with a camera shift or
     * non-identity matrices.
     */
    private static final boolean rawVerticesEnabled = !"false".equals(System.getProperty("workshop47mc.unitRawVertices"))
            && FabricLoader.getInstance().isModLoaded("sodium") && SodiumVertexBridge.isAvailable();
    /* Number of worker threads that build unit meshes; 0 builds them on the calling thread */
    private static final int workerThreads = Math.max(0, Math.min(4,
            Integer.getInteger("workshop47mc.unitThreads", Math.min(3, Runtime.getRuntime().availableProcessors() / 2))));
    /**
     * Null when there are no workers, which collectUnits checks before submitting; daemon threads
     * do not keep the JVM alive on exit.
     */
    private static final ExecutorService meshExecutor = workerThreads == 0 ? null : Executors.newFixedThreadPool(workerThreads, runnable -> {
        Thread thread = new Thread(runnable, "Workshop47 unit mesh");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One reusable slot per drawn unit; slots persist across frames and are reused by index, so
     * their native buffers are kept and only grow. collectUnits fills the fields on the calling
     * thread, buildMesh may read and write them on a worker, and render reads them after
     * awaitMeshJobs.
     */
    private static final class UnitInstance {
        WorkshopModelClient.ModelBody body;
        /** Model the buffers were sized for */
        WorkshopModelClient.LoadedModel model;
        /**
         * Mesh and pose are recreated only when the model changes, in update.
         */
        ModelMesh mesh;
        ModelMesh.Pose pose;
        /**
         * Set each frame by the LOD rules in collectUnits; when false buildMesh reuses the body's
         * cached bone matrices.
         */
        boolean needsPoseRefresh;
        /** Full-bright unit */
        boolean fullBright;
        /**
         * Seconds from System.nanoTime; drives the pose, the far refresh timer and the overlay
         * pulse.
         */
        double frameTime;
        /**
         * Base interval in seconds between pose refreshes for far units; 0 for near and mid units.
         */
        double farRefreshInterval;
        /**
         * Unit position minus the camera at extraction, kept as floats so vertex values stay
         * small.
         */
        float offsetX;
        float offsetY;
        float offsetZ;
        /**
         * Yaw sampled from the body at the extraction time; used by the non-billboard pose.
         */
        float yaw;
        float scaleX;
        float scaleY;
        float scaleZ;
        /**
         * Set for billboard units to billboardSize times |scaleY| and passed to
         * poseWithQuaternion.
         */
        float pivotY;
        /**
         * Body tint with the alpha byte forced to 0xFF.
         */
        int color;
        int lightmap;
        int overlayColor;
        /**
         * Non-null for billboard units, where it holds the camera rotation; the instance is reused
         * across frames.
         */
        Quaternionf orientation;
        /**
         * Native memory from MemoryUtil owned by this slot; 0 means none allocated, and release
         * frees it.
         */
        long bufferAddress;
        long bufferCapacity;
        /**
         * Per mesh group, in vertices, not bytes; multiply by 36 for a byte offset.
         */
        int[] vertexOffsets = new int[0];
        int[] vertexCounts = new int[0];
        /**
         * Captured by buildMesh so a worker never throws; render reports it and clears it.
         */
        RuntimeException error;
        /** Overlay vertex ranges in the buffer */
        int[] overlayOffsets = new int[0];
        int[] overlayCounts = new int[0];
        /**
         * 0 disables the overlay; otherwise it scales the overlay alpha from 0 to 1.
         */
        float overlayAlpha;
        /** Health: current and maximum */
        float[] health;
        /**
         * World height above the unit origin where the health bar sits.
         */
        float barHeight;
        float barScale;
        double distanceSq;

        /**
         * Rebuilds mesh state when the model changed, computes the overlay fade and grows the
         * native buffer to fit this frame's vertices. Throws when the buffer cannot be grown.
         */
        void update(WorkshopModelClient.ModelBody body, double distanceSq) {
            // A model change resizes the per-group and per-overlay arrays to the new model's
            // counts.
            if (model != body.model) {
                model = body.model;
                mesh = body.model.definition.getMesh();
                pose = new ModelMesh.Pose(mesh);
                this.vertexOffsets = new int[mesh.getPartCount()];
                this.vertexCounts = new int[mesh.getPartCount()];
                overlayOffsets = new int[model.boneLinks.size()];
                overlayCounts = new int[model.boneLinks.size()];
            }
            this.body = body;
            error = null;
            // Overlay fade: full strength up to 48 blocks, none from 64; at 56 blocks alpha is (64
            // - 56) / (64 - 48) = 0.5.
            overlayAlpha = 0.0f;
            if (!model.boneLinks.isEmpty() && distanceSq < (double) overlayFadeRange * overlayFadeRange) {
                overlayAlpha = distanceSq <= (double) overlayFullRange * overlayFullRange ? 1 : (float) ((overlayFadeRange - Math.sqrt(distanceSq)) / (overlayFadeRange - overlayFullRange));
            }
            // Counts only vertices visible with the body's current boneActive flags, so hidden
            // bones take no space.
            long required = 0;
            for (int group = 0; group < mesh.getPartCount(); group++) {
                required += (long) mesh.countVisibleVertices(group, body.boneActive);
            }
            // 36 bytes per vertex, e.g. 1000 visible vertices need 36000 bytes.
            required *= 36;
            // Overlay space is reserved only when the overlay will be drawn: 4 vertices per
            // selected face, 36 bytes each.
            if (overlayAlpha > 0) {
                for (ModelBones.BoneLink bone : model.boneLinks) {
                    required += (long) bone.quads().length * 4 * 36;
                }
            }
            // Grows by at least half the current size to avoid reallocating each frame; capacity
            // 40000 with 50000 required becomes 60000.
            if (required > bufferCapacity) {
                long grow = Math.max(required, bufferCapacity * 3 / 2);
                bufferAddress = MemoryUtil.nmemRealloc(bufferAddress, grow);
                // A failed reallocation leaves capacity 0, so the next update tries again from
                // scratch.
                if (bufferAddress == 0) {
                    bufferCapacity = 0;
                    throw new OutOfMemoryError("Unit mesh buffer");
                }
                bufferCapacity = grow;
            }
        }

        /** Builds the mesh, possibly on the builder threads */
        void buildMesh() {
            // Runs after update has sized the buffer; writes only into this slot's own fields and
            // buffer.
            try {
                WorkshopModelClient.ModelBody body = this.body;
                Matrix4f[] matrices = body.boneMatrices;
                // Without a refresh the matrices from an earlier frame are reused; after a refresh
                // a far unit with farRefreshInterval 0.05 schedules its next one 37.5 to 62.5 ms
                // later, and near or mid units store 0.
                if (needsPoseRefresh || matrices == null) {
                    matrices = model.definition.computeTransforms(body.clips, frameTime);
                    body.boneMatrices = matrices;
                    /* Next pose refresh for far units, slightly randomized so that the units are spread over time */
                    body.accumulated = farRefreshInterval <= 0 ? 0 : frameTime + farRefreshInterval * (0.75 + 0.5 * ThreadLocalRandom.current().nextDouble());
                }
                // Billboard units pose with the camera rotation; others pose with their sampled
                // yaw.
                if (orientation != null) {
                    mesh.poseWithQuaternion(pose, matrices, body.boneActive, offsetX, offsetY, offsetZ, orientation, pivotY, scaleX, scaleY, scaleZ);
                } else {
                    mesh.pose(pose, matrices, body.boneActive, offsetX, offsetY, offsetZ, yaw, scaleX, scaleY, scaleZ);
                }
                /* Smoothed model height for the health bar */
                if (health != null) {
                    // Top of the posed mesh minus offsetY gives the height above the unit origin.
                    float height = mesh.getMaxY(pose) - offsetY;
                    if (Float.isFinite(height) && height > 0) {
                        // Smooths the height by 15% per build: stored 2.0 and new 3.0 give 2.15;
                        // the first valid height is taken as is.
                        body.tilt = body.tilt <= 0 ? height : body.tilt + (height - body.tilt) * 0.15f;
                    }
                    // Keeps the previous bar height when no smoothed height exists yet.
                    barHeight = body.tilt > 0 ? body.tilt : barHeight;
                }
                // Counted in vertices; the byte address is bufferAddress + cursor * 36.
                int cursor = 0;
                for (int group = 0; group < vertexCounts.length; group++) {
                    vertexOffsets[group] = cursor;
                    // Groups are written back to back and each offset is recorded so render can
                    // find them.
                    vertexCounts[group] = mesh.writeGroupVertices(pose, group, color, class_4608.field_21444, lightmap, bufferAddress + cursor * 36L);
                    cursor += vertexCounts[group];
                }
                /* Overlay layers: pulsing alpha, full brightness, written behind the mesh */
                if (overlayAlpha > 0) {
                    // Alpha byte is (224 + 16 sin(...)) times overlayAlpha, 208 to 240 at full
                    // strength; entityId shifts the phase so units do not pulse together. With
                    // overlayAlpha 0.5 and sin 0 this gives 112 over white.
                    overlayColor = ((int) ((224 + 16 * Math.sin(frameTime * 2.4 + body.entityId)) * overlayAlpha) << 24) | 0xFFFFFF;
                    for (int range = 0; range < overlayCounts.length; range++) {
                        ModelBones.BoneLink bone = model.boneLinks.get(range);
                        overlayOffsets[range] = cursor;
                        // Overlay faces follow the mesh groups in the same buffer and use the
                        // fixed full-bright light value.
                        overlayCounts[range] = mesh.writeSelectedVertices(pose, bone.index(), overlayColor, class_4608.field_21444, 0xF000F0, bufferAddress + cursor * 36L, bone.quads());
                        cursor += overlayCounts[range];
                    }
                }
            } catch (RuntimeException exception) {
                /* The error is intercepted here, so that a builder thread cannot crash the render logic;
                 * the main thread deactivates the model, as soon as the pass is complete */
                error = exception;
                // Zero counts make render draw nothing from this buffer, and overlayAlpha 0 skips
                // the overlay ranges.
                Arrays.fill(vertexCounts, 0);
                overlayAlpha = 0;
            }
        }

        /**
         * Must not run while a worker may still write the buffer; reset waits for jobs first.
         * Clearing model forces update to rebuild the mesh when the slot is reused.
         */
        void release() {
            if (bufferAddress != 0) {
                MemoryUtil.nmemFree(bufferAddress);
            }
            bufferAddress = 0;
            bufferCapacity = 0;
            body = null;
            model = null;
        }
    }

    /**
     * Slot pool; only the first unitCount entries are valid this frame, and the list is not
     * changed while worker jobs run.
     */
    private static final List<UnitInstance> units = new ArrayList<>();
    private static int unitCount;
    /** Mesh builds running on the worker pool */
    private static final List<Future<?>> pendingMeshJobs = new ArrayList<>();

    /**
     * Camera position at extraction; render subtracts its own camera from it to find the shift
     * between the two passes.
     */
    private static net.minecraft.class_243 cameraPos = net.minecraft.class_243.field_1353;

    /** Line-of-sight results are reused for a short time per unit */
    private static final Map<UUID, LosCacheEntry> losCache = new HashMap<>();

    /**
     * Texture id to {unit index, group or overlay range} pairs; LinkedHashMap keeps draw order by
     * first appearance. Cleared and refilled in each render.
     */
    private static final Map<class_2960, List<long[]>> opaqueBatches = new LinkedHashMap<>();
    private static final Map<class_2960, List<long[]>> overlayBatches = new LinkedHashMap<>();
    /** Extra pass for full-bright units while a shader pack is active */
    private static final Map<class_2960, List<long[]>> translucentBatches = new LinkedHashMap<>();

    /**
     * Rays cast so far this frame, reset in collectUnits and capped in isOccluded.
     */
    private static int rayCastCount;
    /**
     * Its parity, combined with entityId, selects which mid-range units refresh their pose this
     * frame.
     */
    private static long frameCounter;

    /**
     * Occluded results live LOS_CACHE_FRAMES × 5 ms = 200 ms, versus 100 ms for visible results.
     */
    private static final int LOS_CACHE_FRAMES = 40;
    /**
     * U coordinate separating the bar texture's end caps from its stretchable middle.
     */
    private static final float UV_INSET = 0.012658228f;

    private UnitRenderer() {
    }

    /**
     * Waits for workers, frees every native buffer and drops all slots and cached line-of-sight
     * results.
     */
    public static void reset() {
        /* Background builders point to memory still to be released, so they must end before the units
         * are freed */
        awaitMeshJobs();
        unitCount = 0;
        for (UnitInstance unit : units) {
            unit.release();
        }
        units.clear();
        losCache.clear();
    }

    /** Waits for all pending mesh builds */
    private static void awaitMeshJobs() {
        // Blocks on each job in submission order; an interrupt restores the thread flag and moves
        // on to the next future.
        for (Future<?> future : pendingMeshJobs) {
            try {
                future.get();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException exception) {
                // buildMesh catches RuntimeException itself, so this sees failures outside that
                // catch, such as Errors.
                LoggerHolder.logger.warn("Unit mesh worker failed", exception.getCause());
            }
        }
        pendingMeshJobs.clear();
    }

    /**
     * Chooses the units to draw, refreshes their slots and starts mesh builds that render later
     * waits for.
     */
    public static void collectUnits(WorldExtractionContext context) {
        /* Finish any builds still running from the previous frame */
        awaitMeshJobs();
        // Slots are refilled from index 0; old content beyond the new count is ignored.
        unitCount = 0;
        frameCounter++;

        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // No world, or a mode that rejects world models: free everything so no buffers stay
        // allocated.
        if (client.field_1687 == null || !Workshop47Client.RTS.acceptsWorldModels()) {
            reset();
            return;
        }
        net.minecraft.class_243 camera = context.camera().method_71156();
        float tickProgress = context.tickCounter().method_60637(false);
        rayCastCount = 0;
        cameraPos = camera;
        Set<UUID> alive = new HashSet<>();
        // One time base for every unit this frame, in seconds.
        double frameTime = System.nanoTime() / 1_000_000_000.0;
        long yawTime = System.nanoTime();
        for (WorkshopModelClient.ModelBody body : WorkshopModelClient.getBodies()) {
            // Every body counts as alive, even when skipped below, so its line-of-sight cache
            // entry survives.
            alive.add(body.entity);
            if (!WorkshopModelClient.isCurrent(body.model)) {
                continue;
            }
            net.minecraft.class_243 position = body.position;
            // Free bodies use their own stored position, blended with the previous one by tick
            // progress.
            if (body.free) {
                if (position == null) {
                    continue;
                }
                /* Interpolated between the last two positions */
                if (body.lastPosition != null) {
                    position = body.lastPosition.method_35590(position, tickProgress);
                }
            } else if ((body.parked || position != null) && client.field_1687.method_8469(body.entityId) instanceof net.minecraft.class_1309 base
                    && base.method_5667().equals(body.anchor) && !base.method_31481()) {
                /* Follow the live entity while it is loaded */
                position = base.method_30950(tickProgress);
            }
            if (position == null) {
                continue;
            }
            // Largest absolute scale axis, so the bounds cover the model whatever its axis scales;
            // radius 1 with scale 2 gives reach 2.5.
            float scale = Math.max(Math.abs(body.scale[0]), Math.max(Math.abs(body.scale[1]), Math.abs(body.scale[2])));
            float reach = body.model.definition.horizontalExtent * scale + 0.5f;
            float top = body.model.definition.verticalExtent * scale + 0.5f;
            // Box from 0.5 below the position to the scaled height plus 0.5, and reach sideways on
            // x and z.
            net.minecraft.class_238 bounds = new net.minecraft.class_238(
                    position.field_1352 - reach,
                    position.field_1351 - 0.5,
                    position.field_1350 - reach,
                    position.field_1352 + reach,
                    position.field_1351 + top,
                    position.field_1350 + reach);
            /* Units beyond 256 blocks are skipped */
            double distanceSq = position.method_1025(camera);
            if (distanceSq > 256 * 256) {
                continue;
            }
            // Units whose box lies outside the view frustum get no slot and no mesh build.
            if (!context.frustum().method_23093(bounds)) {
                continue;
            }
            // The occlusion test is skipped while the RTS mode is active; otherwise occluded units
            // are not drawn.
            if (Workshop47Client.RTS.active() || !isOccluded(client, body.entity, position, camera, bounds)) {
                // A new slot is added only when every existing slot is in use.
                if (unitCount == units.size()) {
                    units.add(new UnitInstance());
                }
                UnitInstance unit = units.get(unitCount);
                /* A model that fails to prepare is disabled instead of breaking the whole pass */
                try {
                    // On failure the model is disabled and unitCount is not advanced, so the next
                    // body reuses this slot.
                    unit.update(body, distanceSq);
                } catch (RuntimeException exception) {
                    WorkshopModelClient.disableModel(body.model, exception);
                    continue;
                }
                unitCount++;
                // With defaults, 50 blocks is near, 80 is mid and 120 is far.
                boolean nearLod = !animLodEnabled || distanceSq <= lodNearDistance * lodNearDistance;
                /* Mid range refreshes the pose every other frame, far range on a timer */
                boolean midLod = !nearLod && distanceSq <= lodFarDistance * lodFarDistance;
                // Far units get a base refresh interval of 0.05 s.
                unit.farRefreshInterval = !nearLod && !midLod ? 0.05 : 0;
                unit.frameTime = frameTime;
                // Addition binds tighter than &, so the parity of frameCounter + entityId is
                // tested and about half the mid units refresh each frame; far units refresh once
                // frameTime reaches body.accumulated.
                unit.needsPoseRefresh = body.boneMatrices == null || nearLod
                        || midLod && (frameCounter + body.entityId & 1) == 0 || !midLod && frameTime >= body.accumulated;
                // Camera-relative offsets in floats avoid precision loss at large world
                // coordinates.
                unit.offsetX = (float) (position.field_1352 - camera.field_1352);
                unit.offsetY = (float) (position.field_1351 - camera.field_1351);
                unit.offsetZ = (float) (position.field_1350 - camera.field_1350);
                unit.yaw = body.yaw.sampleYaw(yawTime);
                unit.scaleX = body.scale[0];
                unit.scaleY = body.scale[1];
                unit.scaleZ = body.scale[2];
                if (body.billboard) {
                    if (unit.orientation == null) {
                        unit.orientation = new org.joml.Quaternionf();
                    }
                    // Billboards copy the camera rotation each frame so they face the camera.
                    unit.orientation.set(context.camera().method_23767());
                    unit.pivotY = body.billboardSize * Math.abs(body.scale[1]);
                } else {
                    unit.orientation = null;
                }
                unit.color = body.tint | 0xFF000000;
                // Dirty bodies are marked full-bright and take the fixed full-bright light value
                // instead of sampling the world light.
                unit.fullBright = body.dirty;
                unit.lightmap = body.dirty ? 0xF000F0 : net.minecraft.class_761.method_23794(client.field_1687, net.minecraft.class_2338.method_49638(position));
                // Free and billboard bodies never get a health bar.
                unit.health = body.free || body.billboard ? null : WorkshopModelClient.health.get(body.entity);
                unit.distanceSq = distanceSq;
                // Until a smoothed height exists, the bar sits at 80% of the model height scaled
                // by |scaleY|.
                unit.barHeight = body.tilt > 0 ? body.tilt : body.model.definition.verticalExtent * Math.abs(body.scale[1]) * 0.8f;
                // Bar size follows the geometric mean of the x and z scales, clamped to 0.6..1.6;
                // scales 2 and 2 give 2, clamped to 1.6.
                unit.barScale = Math.max(0.6f, Math.min(1.6f, (float) Math.sqrt(Math.abs(body.scale[0] * body.scale[2]))));
            }
        }
        losCache.keySet().retainAll(alive);
        if (unitCount == 0) {
            return;
        }
        /* Mesh building is split across the worker threads; with few units it is cheaper
         * to build the handful of meshes right away than to switch threads */
        if (meshExecutor == null || unitCount < 3) {
            for (int index = 0; index < unitCount; index++) {
                units.get(index).buildMesh();
            }
        } else {
            // Units are interleaved across jobs: 3 workers and 7 units give job 0 units 0, 3, 6,
            // job 1 units 1, 4 and job 2 units 2, 5, so no slot is built twice.
            int parts = Math.min(workerThreads, unitCount);
            for (int part = 0; part < parts; part++) {
                // Effectively final copies for the lambda.
                int start = part;
                int partCount = unitCount;
                pendingMeshJobs.add(meshExecutor.submit(() -> {
                    for (int index = start; index < partCount; index += parts) {
                        units.get(index).buildMesh();
                    }
                }));
            }
        }
    }

    /**
     * Here unitPos is the unit position and camera the camera position; returns true when the
     * unit should be hidden.
     */
    private static boolean isOccluded(net.minecraft.class_310 client, UUID entity, net.minecraft.class_243 unitPos, net.minecraft.class_243 camera, net.minecraft.class_238 bounds) {
        // A camera inside the bounds or within 3 blocks of the unit always counts as visible.
        if (bounds.method_1006(camera) || camera.method_1025(unitPos) < 3 * 3) {
            return false;
        }
        long now = System.nanoTime();
        LosCacheEntry cached = losCache.get(entity);
        // The entry stores the camera as from and the unit as to, so both comparisons check that
        // neither has moved 0.25 blocks.
        if (cached != null && now < cached.expiresAt && cached.from.method_1025(camera) < 0.25 * 0.25 && cached.to.method_1025(unitPos) < 0.25 * 0.25) {
            return cached.occluded;
        }
        // Each uncached test may cast 7 rays within a budget of 112, so at most 16 such tests run
        // per frame; beyond that units count as visible and nothing is cached.
        if (rayCastCount + 7 > 112) {
            return false;
        }
        // Probes: the box center, two points above the center at heights from the box bounds, and
        // four points offset by 45% of the box width along x and along z.
        net.minecraft.class_243 center = bounds.method_1005();
        double reachX = bounds.method_17939() * 0.45;
        double reachZ = bounds.method_17941() * 0.45;
        net.minecraft.class_243[] probes = new net.minecraft.class_243[]{
                center,
                new net.minecraft.class_243(center.field_1352, bounds.field_1325 - 0.1, center.field_1350),
                new net.minecraft.class_243(center.field_1352, bounds.field_1322 + 0.2, center.field_1350),
                center.method_1031(reachX, 0, 0),
                center.method_1031(-reachX, 0, 0),
                center.method_1031(0, 0, reachZ),
                center.method_1031(0, 0, -reachZ)
        };
        // The first probe whose result type differs from the compared type marks the unit hidden
        // and stops further casts.
        boolean occluded = true;
        for (net.minecraft.class_243 probe : probes) {
            rayCastCount++;
            net.minecraft.class_239 hit = client.field_1687.method_17742(new net.minecraft.class_3959(
                    camera, probe,
                    net.minecraft.class_3959.class_3960.field_17558,
                    net.minecraft.class_3959.class_242.field_1348,
                    client.field_1724) {
                // Blocks whose state fails the check return an empty shape, so they never stop the
                // ray.
                @Override
                public net.minecraft.class_265 method_17748(net.minecraft.class_2680 state, net.minecraft.class_1922 world, net.minecraft.class_2338 pos) {
                    return state.method_26216() ? super.method_17748(state, world, pos) : net.minecraft.class_259.method_1073();
                }
            });
            if (hit.method_17783() != net.minecraft.class_239.class_240.field_1332) {
                occluded = false;
                break;
            }
        }
        // Cached with the camera first and the unit second, matching the lookup above.
        losCache.put(entity, new LosCacheEntry(camera, unitPos, now + (occluded ? 100_000_000L : LOS_CACHE_FRAMES * 5_000_000L), occluded));
        return occluded;
    }

    /**
     * Turns the built buffers into batches by texture and draws them, then the health bars.
     */
    public static void render(WorldRenderContext context) {
        /* The pass always finishes the builds, before the first unit gets submitted */
        awaitMeshJobs();
        if (unitCount == 0) {
            return;
        }

        /* Report build failures so the affected models get disabled */
        for (int index = 0; index < unitCount; index++) {
            UnitInstance unit = units.get(index);
            if (unit.error != null) {
                WorkshopModelClient.disableModel(unit.model, unit.error);
                unit.error = null;
            }
        }
        net.minecraft.class_243 renderCamera = context.worldState().field_63082.field_63078;
        net.minecraft.class_4587.class_4665 entry = context.matrices().method_23760();

        /* Camera shift between extraction and rendering; raw vertices are only used
         * without a shift and with identity matrices */
        float offsetX = (float) (cameraPos.field_1352 - renderCamera.field_1352);
        float offsetY = (float) (cameraPos.field_1351 - renderCamera.field_1351);
        float offsetZ = (float) (cameraPos.field_1350 - renderCamera.field_1350);
        boolean rawOk = rawVerticesEnabled && offsetX == 0 && offsetY == 0 && offsetZ == 0
                && isIdentity(entry.method_23761()) && isIdentity(entry.method_23762());

        opaqueBatches.clear();
        overlayBatches.clear();
        translucentBatches.clear();
        /* Queried once per frame */
        boolean shaderPack = IrisCompat.isShaderPackActive();
        for (int index = 0; index < unitCount; index++) {
            UnitInstance unit = units.get(index);
            /* Skip units whose model is no longer current */
            if (!WorkshopModelClient.isCurrent(unit.model)) {
                continue;
            }
            for (int group = 0; group < unit.vertexCounts.length; group++) {
                if (unit.vertexCounts[group] > 0) {
                    /* Full-bright units use the bright texture variant */
                    opaqueBatches.computeIfAbsent(unit.fullBright ? WorkshopModelClient.brightVariant(unit.model.textures.get(group)) : unit.model.textures.get(group), texture -> new ArrayList<>())
                            .add(new long[]{index, group});
                }
            }
            if (shaderPack && unit.fullBright) {
                for (int group = 0; group < unit.vertexCounts.length; group++) {
                    if (unit.vertexCounts[group] > 0) {
                        translucentBatches.computeIfAbsent(WorkshopModelClient.brightVariant(unit.model.textures.get(group)), texture -> new ArrayList<>())
                                .add(new long[]{index, group});
                    }
                }
            }
            // Overlay pairs hold a range index into overlayCounts, not a mesh group.
            if (unit.overlayAlpha > 0) {
                for (int range = 0; range < unit.overlayCounts.length; range++) {
                    if (unit.overlayCounts[range] > 0) {
                        overlayBatches.computeIfAbsent(unit.model.boneLinks.get(range).texture(), texture -> new ArrayList<>())
                                .add(new long[]{index, range});
                    }
                }
            }
        }

        // Order: mesh groups, then overlay ranges with the translucent layer, then the extra
        // shader-pack pass, then the bars.
        renderBatches(context, entry, opaqueBatches, false, rawOk, offsetX, offsetY, offsetZ);
        renderBatches(context, entry, overlayBatches, true, rawOk, offsetX, offsetY, offsetZ);
        if (!translucentBatches.isEmpty()) {
            renderBatch(context, entry, translucentBatches, false, true, rawOk, offsetX, offsetY, offsetZ);
        }
        renderHealthBars(context, entry, offsetX, offsetY, offsetZ);
    }

    /** Health bars above damaged units, facing the camera */
    private static void renderHealthBars(WorldRenderContext context, net.minecraft.class_4587.class_4665 entry, float offsetX, float offsetY, float offsetZ) {
        // Bars need the camera rotation and a consumer provider; without either nothing is drawn.
        net.minecraft.class_12075 worldState = context.worldState().field_63082;
        if (worldState == null || worldState.field_63081 == null || context.consumers() == null) {
            return;
        }
        net.minecraft.class_4588 consumer = null;
        org.joml.Quaternionf orientation = worldState.field_63081;
        // Camera axes, so the bars always face the viewer.
        org.joml.Vector3f right = orientation.transform(new org.joml.Vector3f(1, 0, 0));
        org.joml.Vector3f up = orientation.transform(new org.joml.Vector3f(0, 1, 0));
        org.joml.Vector3f normal = orientation.transform(new org.joml.Vector3f(0, 0, 1));
        for (int index = 0; index < unitCount; index++) {
            UnitInstance unit = units.get(index);
            float[] health = unit.health;
            // Only units with a health value, alive but not at full health, and within 40 blocks.
            if (health == null || health[0] <= 0 || health[0] >= health[1] || unit.distanceSq > 40 * 40) {
                continue;
            }
            // The consumer is fetched once, at the first unit that needs a bar.
            if (consumer == null) {
                /* Without the texture the bars are skipped */
                class_2960 id = CognitionTextures.getId("mod/unit_hp.png");
                if (id == null) {
                    return;
                }
                consumer = context.consumers().method_73477(class_12249.method_76022(id));
            }
            float ratio = Math.max(0, Math.min(1, health[0] / health[1]));
            // Width grows with the square root of max health: 100 gives 0.6 + 10 × 0.09 = 1.5,
            // then times barScale, clamped to 0.9..1.7 before scaling.
            float width = Math.max(0.9f, Math.min(1.7f, 0.6f + (float) Math.sqrt(health[1]) * 0.09f)) * unit.barScale;
            float height = Math.max(0.085f, width * 0.06f);
            float px = unit.offsetX + offsetX;
            // Centered half a bar height above a point 0.1 over the bar height, so the bar's lower
            // edge sits 0.1 above it.
            float py = unit.offsetY + offsetY + unit.barHeight + 0.1f + height / 2;
            float pz = unit.offsetZ + offsetZ;
            /* Bars fade out between 32 and 40 blocks */
            int alpha = Math.round(255 * (unit.distanceSq < 32 * 32 ? 1.0f : (float) Math.max(0, (40 - Math.sqrt(unit.distanceSq)) / 8)));
            if (alpha < 8) {
                continue;
            }
            // Background uses V 0.5..1 of the texture, the fill uses V 0..0.5.
            drawBar(consumer, entry, px, py, pz, right, up, -width / 2, width, height, 0.5f, 1.0f, (alpha << 24) | 0xFFFFFF);
            if (ratio > 0) {
                /* green / yellow / red by remaining health */
                int fill = ratio > 0.6f ? 0x80F22A : ratio > 0.25f ? 0xF4D52A : 0xF44035;
                // Fill moved slightly along the camera normal so it does not fight with the
                // background in depth.
                float lift = 0.004f;
                drawBar(consumer, entry, px + normal.x * lift, py + normal.y * lift, pz + normal.z * lift,
                        right, up, -width / 2, width * ratio, height, 0.0f, 0.5f, (alpha << 24) | fill);
            }
        }
    }

    /** Draws a bar as three pieces: two end caps and a stretched middle */
    private static void drawBar(net.minecraft.class_4588 consumer, net.minecraft.class_4587.class_4665 entry, float px, float py, float pz,
                                org.joml.Vector3f right, org.joml.Vector3f up, float begin, float width, float height, float minV, float maxV, int color) {
        /* The end caps are not stretched; for very short bars they shrink so that they never exceed the width */
        float cap = Math.min(height * 0.4f, width / 2);
        drawBarSegment(consumer, entry, px, py, pz, right, up, begin, begin + cap, height, 0f, UV_INSET, minV, maxV, color);
        if (width > cap * 2) {
            drawBarSegment(consumer, entry, px, py, pz, right, up, begin + cap, begin + width - cap, height, UV_INSET, 1 - UV_INSET, minV, maxV, color);
        }
        drawBarSegment(consumer, entry, px, py, pz, right, up, begin + width - cap, begin + width, height, 1 - UV_INSET, 1f, minV, maxV, color);
    }

    private static void drawBarSegment(net.minecraft.class_4588 consumer, net.minecraft.class_4587.class_4665 entry, float px, float py, float pz,
                                       org.joml.Vector3f right, org.joml.Vector3f up,
                                       float begin, float end, float height, float minU, float maxU, float minV, float maxV, int color) {
        // Two quads with opposite windings keep the segment visible from either side.
        float half = height / 2;
        /* Quad between the starting and finishing edge, emitted in both windings */
        float ax = px + right.x * begin, ay = py + right.y * begin, az = pz + right.z * begin;
        float bx = px + right.x * end, by = py + right.y * end, bz = pz + right.z * end;
        float ux = up.x * half, uy = up.y * half, uz = up.z * half;
        int light = 0xF000F0;
        consumer.method_56824(entry, ax - ux, ay - uy, az - uz).method_39415(color).method_22913(minU, maxV).method_60803(light);
        consumer.method_56824(entry, bx - ux, by - uy, bz - uz).method_39415(color).method_22913(maxU, maxV).method_60803(light);
        consumer.method_56824(entry, bx + ux, by + uy, bz + uz).method_39415(color).method_22913(maxU, minV).method_60803(light);
        consumer.method_56824(entry, ax + ux, ay + uy, az + uz).method_39415(color).method_22913(minU, minV).method_60803(light);
        consumer.method_56824(entry, ax + ux, ay + uy, az + uz).method_39415(color).method_22913(minU, minV).method_60803(light);
        consumer.method_56824(entry, bx + ux, by + uy, bz + uz).method_39415(color).method_22913(maxU, minV).method_60803(light);
        consumer.method_56824(entry, bx - ux, by - uy, bz - uz).method_39415(color).method_22913(maxU, maxV).method_60803(light);
        consumer.method_56824(entry, ax - ux, ay - uy, az - uz).method_39415(color).method_22913(minU, maxV).method_60803(light);
    }

    /**
     * Passes overlay for both flags, so overlay batches use the translucent layer and read
     * overlay ranges.
     */
    private static void renderBatches(WorldRenderContext context, net.minecraft.class_4587.class_4665 entry,
                                      Map<class_2960, List<long[]>> batches, boolean overlay, boolean rawOk, float offsetX, float offsetY, float offsetZ) {
        renderBatch(context, entry, batches, overlay, overlay, rawOk, offsetX, offsetY, offsetZ);
    }

    /** Draws the buffered vertices of each texture batch
     *
     * @param overlay draws the overlay ranges instead of the mesh groups
     * @param translucentLayer uses the translucent render layer for the batch
     * @param rawOk vertices may be handed to Sodium raw, as the pose matrix is neutral */
    private static void renderBatch(WorldRenderContext context, net.minecraft.class_4587.class_4665 entry,
                                    Map<class_2960, List<long[]>> batches, boolean overlay, boolean translucentLayer, boolean rawOk, float offsetX, float offsetY, float offsetZ) {
        // Layer per batch: translucent when translucentLayer is set, else a no-cull layer for a
        // translucent texture or the normal layer.
        for (Map.Entry<class_2960, List<long[]>> batch : batches.entrySet()) {
            net.minecraft.class_4588 consumer = context.consumers().method_73477(translucentLayer
                    ? class_12249.method_76014(batch.getKey())
                    : WorkshopModelClient.isTranslucent(batch.getKey())
                    ? class_12249.method_75998(batch.getKey())
                    : class_12249.method_75990(batch.getKey()));
            for (long[] pair : batch.getValue()) {
                // Unit index and group or overlay range stored as longs in the batch pair.
                UnitInstance unit = units.get((int) pair[0]);
                int group = (int) pair[1];
                int count = overlay ? unit.overlayCounts[group] : unit.vertexCounts[group];
                int vertexStart = overlay ? unit.overlayOffsets[group] : unit.vertexOffsets[group];
                // Byte address from a vertex offset, 36 bytes per vertex.
                long address = unit.bufferAddress + vertexStart * 36L;
                /* Let Sodium take the vertices directly when possible */
                if (rawOk && SodiumVertexBridge.writeVertices(consumer, address, count)) {
                    continue;
                }
                // Fallback: re-emit each vertex with the unit's or the overlay's color and the
                // camera shift.
                emitVertices(consumer, entry, address, count, overlay ? unit.overlayColor : unit.color, offsetX, offsetY, offsetZ);
            }
        }
    }

    /** Writes buffered vertices (36 bytes each) to the consumer, shifted by the given offset */
    private static void emitVertices(net.minecraft.class_4588 consumer, net.minecraft.class_4587.class_4665 entry,
                                     long address, int count, int color, float offsetX, float offsetY, float offsetZ) {
        /* Layout: position, color slot, uv, overlay, light, packed normal */
        for (int index = 0; index < count; index++, address += 36L) {
            // Offsets 0, 4, 8 hold position, 12 is a color slot replaced by the color argument, 16
            // and 20 hold UV, 24 overlay, 28 light and 32 the normal as three signed bytes, each
            // divided by 127 so 127 gives 1.0.
            int normal = MemoryUtil.memGetInt(address + 32);
            consumer.method_56824(entry,
                            MemoryUtil.memGetFloat(address) + offsetX,
                            MemoryUtil.memGetFloat(address + 4) + offsetY,
                            MemoryUtil.memGetFloat(address + 8) + offsetZ)
                    .method_39415(color)
                    .method_22913(MemoryUtil.memGetFloat(address + 16), MemoryUtil.memGetFloat(address + 20))
                    .method_22922(MemoryUtil.memGetInt(address + 24))
                    .method_60803(MemoryUtil.memGetInt(address + 28))
                    .method_60831(entry, (byte) normal / 127.0f, (byte) (normal >> 8) / 127.0f, (byte) (normal >> 16) / 127.0f);
        }
    }

    private static boolean isIdentity(org.joml.Matrix4fc matrix) {
        // The identity property flag is the fast path; otherwise an exact comparison with zero
        // tolerance.
        return (matrix.properties() & org.joml.Matrix4fc.PROPERTY_IDENTITY) != 0
                || matrix.equals(new org.joml.Matrix4f(), 0);
    }

    private static boolean isIdentity(org.joml.Matrix3f matrix) {
        return matrix.equals(new org.joml.Matrix3f(), 0);
    }

    /** Holder for the lazily created logger */
    private static final class LoggerHolder {
        static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("Workshop47MC");
    }
}
