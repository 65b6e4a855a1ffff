/*
 * Drives client-side ether effects for collectible nodes and rings that the server announces over
 * a session channel. Server messages fill the node and ring collections. Each client tick spawns
 * and moves wisp and spark particles. Each world-render frame draws the particles as camera-facing
 * quads and picks the node the camera is aimed at, and tryTakeEther turns that pick into a take
 * request. All state is static and shared between the tick, render and message paths. An empty
 * session turns off all of these paths. The tick saves each particle's previous position, which
 * the render step uses to interpolate by partial tick.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10789;
import net.minecraft.class_12075;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_1922;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9974;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.solneren.workshop47mc.mixin.RtsRenderLayerInvoker;

public final class EtherEffects {

    private static final String TINT_TEXTURE = "fx/circle_tint.png";
    private static final String ETHER_TEXTURE = "fx/ether.png";

    /**
     * A node the player can take. Its position never changes. takenAtMillis is 0 while the node is
     * available and holds the request time while a take is pending. lastCheckNanos and lineOfSight
     * cache the most recent line-of-sight result for this node.
     */
    private static final class EtherTarget {
        final int id;
        final double x;
        final double y;
        final double z;
        long takenAtMillis;
        long lastCheckNanos;
        boolean lineOfSight = true;

        EtherTarget(int id, double x, double y, double z) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Builds a cube centred on the node, extending HALF_BOX_SIZE each way, so each side is
         * 0.375 long; this cube is the box the targeting ray is tested against and the box drawn
         * as the outline.
         */
        class_238 bounds() {
            return new class_238(
                    x - HALF_BOX_SIZE, y - HALF_BOX_SIZE, z - HALF_BOX_SIZE,
                    x + HALF_BOX_SIZE, y + HALF_BOX_SIZE, z + HALF_BOX_SIZE);
        }
    }

    /**
     * A ring emits sparks. tickAccumulator spaces out the steady sparks, and surgeCountdown counts
     * ticks until the next 46-spark surge.
     */
    private static final class EtherRing {
        final double x;
        final double y;
        final double z;
        int tickAccumulator;
        int surgeCountdown;

        EtherRing(double x, double y, double z, int surgeCountdown) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.surgeCountdown = surgeCountdown;
        }
    }

    /**
     * Wisps rise from nodes. halfSize is used as the quad half-size when drawing, while opacity
     * supplies the colour's alpha byte; peakSize and baseSize drive how halfSize changes over the
     * wisp's life.
     */
    private static final class Wisp {
        double x;
        double y;
        double z;
        double prevX;
        double prevY;
        double prevZ;
        double velX;
        double velY;
        double velZ;
        int age;
        int lifetime;
        int fadeInTicks;
        float peakSize;
        float baseSize;
        float halfSize;
        float red;
        float green;
        float blue;
        float opacity;
    }

    /**
     * Sparks come from rings. drag scales the velocity each tick and gravity is added to velY.
     * size grows by sizeGrowth each tick and, halved, becomes the quad half-size. rotation turns
     * the quad within the camera plane.
     */
    private static final class Spark {
        double x;
        double y;
        double z;
        double prevX;
        double prevY;
        double prevZ;
        double velX;
        double velY;
        double velZ;
        double drag = 1.0;
        double gravity;
        int age;
        int lifetime;
        int fadeInTicks;
        int fadeOutTicks;
        int color;
        float size;
        float sizeGrowth;
        float peakAlpha;
        float rotation;
    }

    private static final int[] WISP_COLORS = {6965982, 5991403, 4037087, 14367667, 9158911, 15510527, 13076991};
    private static final int[] SPARK_COLORS = {16449536, 2161659, 16457979, 15867, 16513792, 64256};
    private static final double HALF_BOX_SIZE = 0.1875;
    private static final double MAX_DISTANCE = 64.0;
    private static final double INTERACT_RANGE = 4.5;
    /**
     * The cap applies to each list separately, so wisps and sparks can each hold up to 6000
     * entries.
     */
    private static final int MAX_PARTICLES = 6000;

    /**
     * These render layers are created on first use and kept for the rest of the run; reset does
     * not clear them.
     */
    private static class_1921 etherCircleLayer;
    private static class_1921 etherSoftLayer;
    private static class_1921 pacmanGlowLayer;
    /**
     * Set when drawing throws. While set, onWorldRender draws nothing, until reset clears it on
     * join, disconnect or a new ew_hello.
     */
    private static boolean renderFailed;

    /**
     * Insertion order follows the server's list order, and findTarget only replaces its pick on a
     * strictly smaller distance, so when two nodes are equally close the earlier one wins.
     */
    private static final Map<Integer, EtherTarget> nodes = new LinkedHashMap<>();
    private static final List<EtherRing> rings = new ArrayList<>();
    private static final List<Wisp> wisps = new ArrayList<>();
    private static final List<Spark> sparks = new ArrayList<>();
    private static final Random random = new Random();

    /**
     * The channel that sent the last ew_hello. While it is empty, no messages are sent, no
     * particles are simulated and nothing is drawn.
     */
    private static String session = "";
    private static long sequence;
    private static long lastTakeMillis;
    private static long particleTick;
    /**
     * Rewritten every render frame by findTarget, or cleared to null when a frame is skipped;
     * tryTakeEther and isTargeting read it.
     */
    private static EtherTarget target;
    /**
     * Compared by identity against client.field_1687, so a new instance clears all particles even
     * when the session is unchanged.
     */
    private static Object lastWorld;

    private EtherEffects() {
    }

    /**
     * Registers every hook this class needs. Both join and disconnect call reset, so a session
     * from one connection is never carried into the next.
     */
    public static void registerEvents() {
        ClientTickEvents.END_CLIENT_TICK.register(EtherEffects::onClientTick);
        WorldRenderEvents.END_MAIN.register(EtherEffects::onWorldRender);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    /**
     * Clears session, protocol and particle state. lastTakeMillis, particleTick, lastWorld and the
     * cached layers survive the reset.
     */
    private static void reset() {
        session = "";
        renderFailed = false;
        sequence = 0;
        nodes.clear();
        rings.clear();
        wisps.clear();
        sparks.clear();
        target = null;
    }

    /**
     * Builds the requested layer lazily. If CognitionTextures has no id yet, this returns null and
     * leaves the field null, so the next call tries again. The circle variant uses the tint
     * texture with LIGHTNING blending and draws wisps. The soft variant uses the ether texture
     * with TRANSLUCENT blending and draws sparks.
     */
    static class_1921 getEtherLayer(boolean circle) {
        if (circle && etherCircleLayer == null) {
            class_2960 texture = CognitionTextures.getId(TINT_TEXTURE);
            if (texture == null) {
                return null;
            }
            etherCircleLayer = RtsRenderLayerInvoker.workshop47mc$create(
                    "workshop47mc_ether_circle",
                    class_12247.method_75927(createPipeline("ether_circle", BlendFunction.LIGHTNING))
                            .method_76560("Sampler0", texture,
                                    () -> RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR))
                            .method_75928()
                            .method_75937()
                            .method_75938());
        }
        if (!circle && etherSoftLayer == null) {
            class_2960 texture = CognitionTextures.getId(ETHER_TEXTURE);
            if (texture == null) {
                return null;
            }
            etherSoftLayer = RtsRenderLayerInvoker.workshop47mc$create(
                    "workshop47mc_ether_soft",
                    class_12247.method_75927(createPipeline("ether_soft", BlendFunction.TRANSLUCENT))
                            .method_76560("Sampler0", texture,
                                    () -> RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR))
                            .method_75928()
                            .method_75937()
                            .method_75938());
        }
        return circle ? etherCircleLayer : etherSoftLayer;
    }

    /**
     * Built in the same lazy way as the ether layers. The differences are NEAREST filtering on the
     * tint texture and the EMISSIVE_ENTITIES Iris program.
     */
    static class_1921 getGlowLayer() {
        if (pacmanGlowLayer == null) {
            class_2960 texture = CognitionTextures.getId(TINT_TEXTURE);
            if (texture == null) {
                return null;
            }
            pacmanGlowLayer = RtsRenderLayerInvoker.workshop47mc$create(
                    "workshop47mc_pacman_glow",
                    class_12247.method_75927(createPipeline("pacman_glow", BlendFunction.TRANSLUCENT, "EMISSIVE_ENTITIES"))
                            .method_76560("Sampler0", texture,
                                    () -> RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST))
                            .method_75928()
                            .method_75937()
                            .method_75938());
        }
        return pacmanGlowLayer;
    }

    private static RenderPipeline createPipeline(String name, BlendFunction blend) {
        return createPipeline(name, blend, "PARTICLES_TRANSLUCENT");
    }

    /**
     * Every pipeline shares the core/particle shaders. Depth writes and culling are off, so quads
     * can be seen from both sides and do not hide one another through the depth buffer.
     */
    private static RenderPipeline createPipeline(String name, BlendFunction blend, String irisProgram) {
        RenderPipeline pipeline = RenderPipeline.builder()
                .withUniform("DynamicTransforms", class_10789.field_60031)
                .withUniform("Projection", class_10789.field_60031)
                .withUniform("Fog", class_10789.field_60031)
                .withLocation(class_2960.method_60655("workshop47mc", "pipeline/" + name))
                .withVertexShader(class_2960.method_60656("core/particle"))
                .withFragmentShader(class_2960.method_60656("core/particle"))
                .withSampler("Sampler0")
                .withSampler("Sampler2")
                .withBlend(blend)
                .withDepthWrite(false)
                .withCull(false)
                .withVertexFormat(class_290.field_1584, VertexFormat.class_5596.field_27382)
                .build();
        // This assignment happens while the pipeline is created. Each pipeline is built only once
        // per cached layer, so it runs once per layer.
        applyIris(pipeline, irisProgram);
        return pipeline;
    }

    // Assigns the pipeline to an Iris program via reflection when Iris is installed.
    private static void applyIris(RenderPipeline pipeline, String program) {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return;
        }
        // Any failure is swallowed, including an unknown program name that makes valueOf throw;
        // the pipeline is then used without an Iris program.
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Class<?> programClass = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Object instance = apiClass.getMethod("getInstance").invoke(null);
            Object irisProgram = programClass.getMethod("valueOf", String.class).invoke(null, program);
            apiClass.getMethod("assignPipeline", RenderPipeline.class, programClass).invoke(instance, pipeline, irisProgram);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * ew_hello is accepted from any channel. It resets all state, adopts that channel as the
     * session and replies ew_ready. Every other type is ignored unless it arrives on the current
     * session channel.
     */
    static void onMessage(String channel, String type, JsonObject payload) {
        if (type.equals("ew_hello")) {
            reset();
            session = channel;
            sendMessage("ew_ready", "");
            return;
        }
        if (!channel.equals(session)) {
            return;
        }
        switch (type) {
            case "ew_list" -> applyNodeList(payload);
            // ew_got drops the node, so it can no longer spawn wisps or be targeted.
            case "ew_got" -> nodes.remove(payload.get("id").getAsInt());
            case "ew_fail" -> {
                EtherTarget node = nodes.get(payload.get("id").getAsInt());
                if (node != null) {
                    // ew_fail sets takenAtMillis back to 0, so the node is available again without
                    // waiting for the 1500 ms timeout in onClientTick.
                    node.takenAtMillis = 0;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Replaces the node and ring sets with the lists in the payload. Node rows in "w" are read as
     * id, x, y, z. Ring rows in the optional "g" are read as x, y, z. If "g" is missing, every
     * ring is removed.
     */
    private static void applyNodeList(JsonObject payload) {
        Map<Integer, EtherTarget> updated = new LinkedHashMap<>();
        for (JsonElement element : payload.getAsJsonArray("w")) {
            JsonArray row = element.getAsJsonArray();
            int id = row.get(0).getAsInt();
            EtherTarget node = nodes.get(id);
            // An id that is already known keeps its existing object, including its coordinates and
            // any pending take or cached line-of-sight state; the row's coordinates are read only
            // for new ids.
            updated.put(id, node != null ? node
                    : new EtherTarget(id, row.get(1).getAsDouble(), row.get(2).getAsDouble(), row.get(3).getAsDouble()));
            // At most 512 nodes are kept. Rows after the 512th are ignored.
            if (updated.size() >= 512) {
                break;
            }
        }
        nodes.clear();
        nodes.putAll(updated);

        List<EtherRing> updatedRings = new ArrayList<>();
        if (payload.has("g")) {
            for (JsonElement element : payload.getAsJsonArray("g")) {
                JsonArray row = element.getAsJsonArray();
                double x = row.get(0).getAsDouble();
                double y = row.get(1).getAsDouble();
                double z = row.get(2).getAsDouble();
                EtherRing ring = null;
                // Rings have no id, so an existing ring is matched by exact coordinate equality.
                // That keeps its spawn countdown and accumulator across list updates.
                for (EtherRing existing : rings) {
                    if (existing.x == x && existing.y == y && existing.z == z) {
                        ring = existing;
                    }
                }
                // A new ring's first surge comes after 200 to 799 ticks.
                updatedRings.add(ring != null ? ring : new EtherRing(x, y, z, 200 + random.nextInt(600)));
                // At most 32 rings are kept.
                if (updatedRings.size() >= 32) {
                    break;
                }
            }
        }
        rings.clear();
        rings.addAll(updatedRings);
    }

    /**
     * Sends one JSON message with fields v, session, seq, op and, when key is not empty, key. It
     * sends nothing when there is no session or the channel cannot send, and send errors are
     * dropped.
     */
    private static void sendMessage(String op, String key) {
        if (session.isEmpty() || !ClientPlayNetworking.canSend(ActionSender.ChoicePayload.ID)) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("v", 1);
        payload.addProperty("session", session);
        // The counter is incremented before use, so the first message after a reset carries seq 1.
        payload.addProperty("seq", ++sequence);
        payload.addProperty("op", op);
        if (!key.isEmpty()) {
            payload.addProperty("key", key);
        }
        try {
            ChannelRegistry.sendPayload(new ActionSender.ChoicePayload(payload.toString()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns false when nothing is locked, client.field_1755 is set, client.field_1724 is null or
     * there is no session. Whenever a target is locked, it returns true, even when the send is
     * throttled or a take is already pending.
     */
    public static boolean tryTakeEther() {
        class_310 client = class_310.method_1551();
        EtherTarget locked = target;
        if (locked == null || client.field_1755 != null || client.field_1724 == null || session.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // At most one request goes out every 150 ms across all nodes. A node with a pending take
        // is never requested again until ew_fail, ew_got or the timeout clears it.
        if (locked.takenAtMillis != 0 || now - lastTakeMillis < 150) {
            return true;
        }
        lastTakeMillis = now;
        // Marking the node as taken right away hides its wisps and keeps findTarget from choosing
        // it again.
        locked.takenAtMillis = now;
        sendMessage("ew_take", Integer.toString(locked.id));
        client.field_1724.method_6104(class_1268.field_5808);
        return true;
    }

    public static boolean isTargeting() {
        return target != null && class_310.method_1551().field_1755 == null;
    }

    /**
     * Advances the simulation by one tick. It spawns wisps at nearby nodes, spawns steady sparks
     * and surges at nearby rings, then moves and ages every particle.
     */
    private static void onClientTick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null || session.isEmpty()) {
            if (!wisps.isEmpty()) {
                wisps.clear();
            }
            if (!sparks.isEmpty()) {
                sparks.clear();
            }
            return;
        }
        // Particles from a previous world instance are discarded here.
        if (lastWorld != client.field_1687) {
            lastWorld = client.field_1687;
            wisps.clear();
            sparks.clear();
        }

        long now = System.currentTimeMillis();
        class_243 eye = client.field_1724.method_33571();
        // particleTick alternates, so wisps are spawned only every other tick, two per node each
        // time.
        boolean spawnParticles = (particleTick++ % 2L == 0L);

        for (EtherTarget node : nodes.values()) {
            // A pending take expires after 1500 ms with no reply; the node is then available
            // again.
            if (node.takenAtMillis != 0 && now - node.takenAtMillis > 1500) {
                node.takenAtMillis = 0;
            }
            // A node is skipped when it has a pending take, when eye.method_1028 to it exceeds
            // MAX_DISTANCE squared, or on an off tick.
            if (node.takenAtMillis != 0 || eye.method_1028(node.x, node.y, node.z) > MAX_DISTANCE * MAX_DISTANCE || !spawnParticles) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                spawnWisp(node);
            }
        }

        for (EtherRing ring : rings) {
            // Rings beyond that range are skipped entirely, so both their accumulator and their
            // countdown stay frozen until the player comes back in range.
            if (eye.method_1028(ring.x, ring.y, ring.z) > MAX_DISTANCE * MAX_DISTANCE) {
                continue;
            }
            // Each tick adds 90 to the accumulator and fires one steady spark per 80. Starting
            // from 0, the remainders are 10, 20 up to 70, and the eighth tick reaches 160 for two
            // sparks, so 9 sparks come out every 8 ticks.
            ring.tickAccumulator += 90;
            int steadySparks = ring.tickAccumulator / 80;
            ring.tickAccumulator %= 80;
            for (int i = 0; i < steadySparks; i++) {
                spawnRingSparks(ring, false);
            }
            // When the countdown runs out, a surge of 46 sparks fires and the next surge is set
            // 500 to 1399 ticks away.
            if (--ring.surgeCountdown <= 0) {
                ring.surgeCountdown = 500 + random.nextInt(900);
                for (int i = 0; i < 46; i++) {
                    spawnRingSparks(ring, true);
                }
            }
        }

        for (Iterator<Wisp> iterator = wisps.iterator(); iterator.hasNext(); ) {
            Wisp wisp = iterator.next();
            // The previous position is saved before the move; renderWisp interpolates between the
            // two positions.
            wisp.prevX = wisp.x;
            wisp.prevY = wisp.y;
            wisp.prevZ = wisp.z;
            // The age is tested before it is incremented, so a wisp still moves on its age-0 tick
            // and is removed on the tick after its age reaches lifetime.
            if (wisp.age++ >= wisp.lifetime) {
                iterator.remove();
                continue;
            }
            wisp.x += wisp.velX;
            wisp.y += wisp.velY;
            wisp.z += wisp.velZ;
            // During fade-in, halfSize climbs linearly: with a peakSize of 0.5, age 5 gives 0.5 * 5
            // / 11, about 0.23.
            if (wisp.age < wisp.fadeInTicks) {
                wisp.halfSize = wisp.peakSize * wisp.age / (wisp.fadeInTicks + 1.0F);
            } else {
                wisp.halfSize = wisp.peakSize;
                // After fade-in, halfSize takes the value peakSize held on the previous tick.
                // peakSize then falls linearly from baseSize to 0 at lifetime; with baseSize
                // 0.4, fadeInTicks 10 and lifetime 50, age 30 gives 0.4 * (1 - 20/40) = 0.2.
                wisp.peakSize = wisp.baseSize * (1.0F - (float) (wisp.age - wisp.fadeInTicks) / (wisp.lifetime - wisp.fadeInTicks));
            }
        }

        for (Iterator<Spark> iterator = sparks.iterator(); iterator.hasNext(); ) {
            Spark spark = iterator.next();
            spark.prevX = spark.x;
            spark.prevY = spark.y;
            spark.prevZ = spark.z;
            spark.x += spark.velX;
            spark.y += spark.velY;
            spark.z += spark.velZ;
            // Drag is applied after the move. With the defaults of drag 1.0 and gravity 0, steady
            // sparks keep a constant velocity; surge sparks slow and sink.
            spark.velX *= spark.drag;
            spark.velY = spark.velY * spark.drag + spark.gravity;
            spark.velZ *= spark.drag;
            spark.size += spark.sizeGrowth;
            // Sparks are aged after moving and removed once the new age reaches lifetime.
            if (++spark.age >= spark.lifetime) {
                iterator.remove();
            }
        }
    }

    /**
     * With scale 2, the wisp starts within ±0.06 horizontally and 0.05 to 0.15 above the node. It
     * rises at 0.005 to 0.02 per tick and drifts at most ±0.0025 horizontally.
     */
    private static void spawnWisp(EtherTarget node) {
        if (wisps.size() >= MAX_PARTICLES) {
            return;
        }
        int color = WISP_COLORS[random.nextInt(WISP_COLORS.length)];
        float tint = 0.75F + random.nextFloat() * 0.5F;
        float scale = 2.0F;
        Wisp wisp = new Wisp();
        // Each channel is scaled by a random tint from 0.75 to 1.25 and clamped to 1, so a channel
        // of 200 with tint 1.2 becomes about 0.94.
        wisp.red = Math.min(1.0F, Math.max(0.0F, ((color >> 16) & 0xFF) / 255.0F * tint));
        wisp.green = Math.min(1.0F, Math.max(0.0F, ((color >> 8) & 0xFF) / 255.0F * tint));
        wisp.blue = Math.min(1.0F, Math.max(0.0F, (color & 0xFF) / 255.0F * tint));
        wisp.x = wisp.prevX = node.x + (random.nextDouble() - 0.5) * 0.06 * scale;
        wisp.y = wisp.prevY = node.y + 0.05 + random.nextDouble() * 0.05 * scale;
        wisp.z = wisp.prevZ = node.z + (random.nextDouble() - 0.5) * 0.06 * scale;
        wisp.velX = (random.nextDouble() - 0.5) * 0.01 * scale * 0.25;
        wisp.velY = (0.02 + random.nextDouble() * 0.03 * scale) * 0.25;
        wisp.velZ = (random.nextDouble() - 0.5) * 0.01 * scale * 0.25;
        // baseSize ranges from 0.3 to 0.6. Because renderWisp uses halfSize as the half-size, this
        // is also the largest quad size the wisp reaches.
        wisp.peakSize = wisp.baseSize = 0.15F * scale + random.nextFloat() * (0.3F * scale - 0.15F * scale);
        wisp.fadeInTicks = 10;
        // lifetime is 40 to 79 ticks, and the fade-in covers the first 10 of them.
        wisp.lifetime = (int) (20.0F * scale + random.nextInt((int) (20.0F * scale)));
        wisp.opacity = 0.2F + random.nextFloat() * 0.3F;
        wisps.add(wisp);
    }

    /**
     * Steady sparks spawn in a low band around the ring and drift slowly upward. For surges, a
     * random lifeProgress from 0 to 1 places each spark along a rising column.
     */
    private static void spawnRingSparks(EtherRing ring, boolean surge) {
        if (sparks.size() >= MAX_PARTICLES) {
            return;
        }
        // A higher lifeProgress spawns a surge spark higher (0.1 up to about 1.6), at a wider
        // possible radius and with less upward speed. It also gives a longer lifetime and fade-out
        // and a smaller size.
        double lifeProgress = surge ? random.nextDouble() : 0;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double spawnRadius = surge ? 0.05 + lifeProgress * 0.35 * random.nextDouble() : 0.1 + random.nextDouble() * 0.4;
        double spawnX = Math.cos(angle) * spawnRadius;
        double spawnZ = Math.sin(angle) * spawnRadius;
        double spawnY = surge ? 0.1 + lifeProgress * (1.2 + random.nextDouble() * 0.3) : random.nextDouble() * 0.5 + 0.2;
        double velocityX;
        double velocityY;
        double velocityZ;
        if (surge) {
            velocityX = (random.nextDouble() - 0.5) * (0.03 + 0.02 * lifeProgress);
            velocityY = (0.25 + random.nextDouble() * 0.15) * (1.0 - lifeProgress * 0.6);
            velocityZ = (random.nextDouble() - 0.5) * (0.03 + 0.02 * lifeProgress);
            // Surge sparks in the top 30 percent of the column lose up to half of their upward
            // speed and get extra horizontal jitter.
            if (lifeProgress > 0.7) {
                velocityY *= 0.5 + random.nextDouble() * 0.5;
                velocityX += (random.nextDouble() - 0.5) * 0.02;
                velocityZ += (random.nextDouble() - 0.5) * 0.02;
            }
        } else {
            velocityX = (random.nextDouble() - 0.5) * 0.002;
            velocityY = (0.01 + random.nextDouble() * 0.01) * 0.55;
            velocityZ = (random.nextDouble() - 0.5) * 0.002;
        }
        // Steady sparks are also shifted by 0.1 along (sin angle, cos angle) on top of their
        // radial offset.
        if (!surge) {
            spawnX += Math.sin(angle) * 0.1;
            spawnZ += Math.cos(angle) * 0.1;
        }

        int sparkColor = SPARK_COLORS[random.nextInt(SPARK_COLORS.length)];
        // Brightness runs from 0.72 to 1.32 for surge sparks and to 1.32 for steady ones. Each
        // colour channel is capped at 255 after scaling.
        double brightness = (0.9 + random.nextDouble() * 0.2) * (0.8 + random.nextDouble() * (surge ? 0.3 : 0.4));
        int red = Math.min(255, (int) (((sparkColor >> 16) & 0xFF) * brightness));
        int green = Math.min(255, (int) (((sparkColor >> 8) & 0xFF) * brightness));
        int blue = Math.min(255, (int) ((sparkColor & 0xFF) * brightness));

        double scale = surge ? 3.0 - 1.2 * lifeProgress + random.nextDouble() * 0.4 : 0.15 + random.nextDouble() * 0.3;
        double size = surge ? 0.25 + random.nextDouble() * 0.15 * (1.0 - lifeProgress) : 0.05 + random.nextDouble() * 0.15;

        Spark spark = new Spark();
        spark.x = spark.prevX = ring.x + spawnX;
        spark.y = spark.prevY = ring.y - 0.15 + spawnY;
        spark.z = spark.prevZ = ring.z + spawnZ;
        spark.color = (red << 16) | (green << 8) | blue;
        // All velocities are tripled here, after the shape of the burst has been decided.
        spark.velX = velocityX * 3.0;
        spark.velY = velocityY * 3.0;
        spark.velZ = velocityZ * 3.0;
        if (surge) {
            spark.drag = 0.94;
            spark.gravity = -0.012;
        }
        // Steady sparks live 160 ticks with a 100 to 129 tick fade-out. Surge sparks live 20 to 89
        // ticks.
        spark.lifetime = surge ? (int) (20.0 + 40.0 * lifeProgress + random.nextInt(30)) : 160;
        spark.fadeOutTicks = surge ? (int) (30.0 + 40.0 * lifeProgress) : 100 + random.nextInt(30);
        // The fade-in is a tenth of the lifetime, clamped to 4 to 8 ticks: 160 gives 8, and 35
        // gives 3, which is raised to 4.
        spark.fadeInTicks = Math.min(8, Math.max(4, spark.lifetime / 10));
        // spark.size is the quad size. A steady spark with size 0.1 and scale 0.3 starts at 0.39,
        // so its half-size is 0.195, and it grows by 0.004 per tick.
        spark.size = (float) (size * scale * 2.0) * 6.5F;
        spark.sizeGrowth = surge ? 0.01F : 0.004F;
        spark.peakAlpha = surge ? 0.7F : (float) (0.25 + random.nextDouble() * 0.5) * 0.85F;
        spark.rotation = random.nextFloat() * 6.3F;
        sparks.add(spark);
    }

    /**
     * Clamps the input to 0 to 1 and returns 3t² - 2t³, so 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static float smoothStep(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Runs once per frame after the main world pass. It picks the target, then draws sparks, wisps
     * and, if a node is targeted, an outline around it. Each group is drawn in its own layer, and
     * that layer is passed to method_22994 right after its quads.
     */
    private static void onWorldRender(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (renderFailed || client.field_1687 == null || client.field_1724 == null || session.isEmpty()
                || (nodes.isEmpty() && wisps.isEmpty() && sparks.isEmpty())) {
            // Clearing target whenever a frame is skipped makes isTargeting and tryTakeEther
            // inactive whenever nothing is drawn.
            target = null;
            return;
        }
        class_4597 consumers = context.consumers();
        class_4587 matrices = context.matrices();
        class_12075 worldState = context.worldState().field_63082;
        if (consumers == null || matrices == null || worldState == null || worldState.field_63078 == null || worldState.field_63081 == null) {
            target = null;
            return;
        }

        class_243 cam = worldState.field_63078;
        Quaternionf rotation = worldState.field_63081;
        Vector3f right = rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f up = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        float partialTick = client.method_61966().method_60637(true);
        // Targeting runs here rather than on tick, so it uses the same camera position and
        // rotation as the frame.
        target = findTarget(client, cam, forward);

        try {
            if (consumers instanceof class_4597.class_4598 mainConsumers) {
                mainConsumers.method_22993();
            }
            class_4587.class_4665 entry = matrices.method_23760();

            if (!sparks.isEmpty()) {
                class_1921 layer = getEtherLayer(false);
                if (layer != null) {
                    class_4588 buffer = consumers.method_73477(layer);
                    for (Spark spark : sparks) {
                        renderSpark(buffer, entry, spark, cam, right, up, partialTick);
                    }
                    if (consumers instanceof class_4597.class_4598 mainConsumers) {
                        mainConsumers.method_22994(layer);
                    }
                }
            }

            if (!wisps.isEmpty()) {
                class_1921 layer = getEtherLayer(true);
                if (layer != null) {
                    class_4588 buffer = consumers.method_73477(layer);
                    for (Wisp wisp : wisps) {
                        renderWisp(buffer, entry, wisp, cam, right, up, partialTick);
                    }
                    if (consumers instanceof class_4597.class_4598 mainConsumers) {
                        mainConsumers.method_22994(layer);
                    }
                }
            }

            if (target != null) {
                class_1921 layer = class_12249.method_76015();
                class_4588 buffer = consumers.method_73477(layer);
                class_238 bounds = target.bounds();
                // The outline shape is built from the origin with the box's dimensions and then
                // offset to the box's minimum corner, relative to the camera.
                class_9974.method_62296(matrices, buffer,
                        class_259.method_1081(0.0, 0.0, 0.0, bounds.method_17939(), bounds.method_17940(), bounds.method_17941()),
                        bounds.field_1323 - cam.field_1352,
                        bounds.field_1322 - cam.field_1351,
                        bounds.field_1321 - cam.field_1350,
                        0x66000000,
                        client.method_22683().method_75291());
                if (consumers instanceof class_4597.class_4598 mainConsumers) {
                    mainConsumers.method_22994(layer);
                }
            }
        } catch (RuntimeException ignored) {
            // Any runtime error turns off drawing until the next reset, rather than throwing again
            // every frame.
            renderFailed = true;
        }
    }

    /**
     * Casts an 8-unit ray from the camera along forward and returns the nearest available node
     * whose box it hits. Candidates must pass a coarse pre-filter on eye.method_1028 and the
     * line-of-sight check. The hit point must also lie within INTERACT_RANGE of the eye.
     */
    private static EtherTarget findTarget(class_310 client, class_243 cam, Vector3f forward) {
        if (client.field_1755 != null || Workshop47Client.RTS.active() || client.field_1724.method_7325()) {
            return null;
        }
        class_243 eye = client.field_1724.method_33571();
        class_243 reachEnd = cam.method_1031(forward.x * 8.0F, forward.y * 8.0F, forward.z * 8.0F);
        double maxReach = Double.MAX_VALUE;
        // When field_1765 is a class_3965 of type field_1332, nodes whose hit point lies more than
        // 0.01 beyond it are rejected.
        if (client.field_1765 instanceof class_3965 blockHit && blockHit.method_17783() == class_239.class_240.field_1332) {
            maxReach = blockHit.method_17784().method_1022(cam);
        }

        long now = System.nanoTime();
        EtherTarget closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (EtherTarget node : nodes.values()) {
            if (node.takenAtMillis != 0 || eye.method_1028(node.x, node.y, node.z) > 21.97265625) {
                continue;
            }
            Optional<class_243> hit = node.bounds().method_992(cam, reachEnd);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = hit.get().method_1022(cam);
            // Distance to the camera decides which node wins, while distance to the eye decides
            // reach, so both limits must hold.
            if (distance > maxReach + 0.01 || eye.method_1022(hit.get()) > INTERACT_RANGE) {
                continue;
            }
            // Line of sight is rechecked at most every 100 ms per node.
            if (now - node.lastCheckNanos > 100_000_000L) {
                node.lastCheckNanos = now;
                // Between checks, the cached result is reused even if the camera has moved.
                node.lineOfSight = hasLineOfSight(client, cam, hit.get());
            }
            if (node.lineOfSight && distance < closestDistance) {
                closest = node;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Within 0.3 of the camera the point always counts as visible. Otherwise, the callback returns
     * the distance from cam to where the segment meets a block's shape, or null for blocks whose
     * method_26215 is true or whose shape is empty.
     */
    private static boolean hasLineOfSight(class_310 client, class_243 cam, class_243 point) {
        double distance = cam.method_1022(point);
        if (distance <= 0.3) {
            return true;
        }
        Double blocked = class_1922.method_17744(cam, point, client.field_1687, (world, pos) -> {
            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) {
                return null;
            }
            class_265 shape = state.method_26218(world, pos);
            if (shape.method_1110()) {
                return null;
            }
            class_3965 hit = shape.method_1092(cam, point, pos);
            return hit == null ? null : hit.method_17784().method_1022(cam);
        }, world -> null);
        // The node is visible when nothing was hit or the hit lies no more than 0.05 short of the
        // point, so a shape the node rests against does not hide it.
        return blocked == null || blocked >= distance - 0.05;
    }

    /**
     * Interpolates the wisp's position by partialTick relative to the camera. Wisps more than 96
     * units away are skipped.
     */
    private static void renderWisp(class_4588 buffer, class_4587.class_4665 entry, Wisp wisp, class_243 cam, Vector3f right, Vector3f up, float partialTick) {
        if (wisp.halfSize <= 0.0F || wisp.opacity <= 0.0F) {
            return;
        }
        float x = (float) (wisp.prevX + (wisp.x - wisp.prevX) * partialTick - cam.field_1352);
        float y = (float) (wisp.prevY + (wisp.y - wisp.prevY) * partialTick - cam.field_1351);
        float z = (float) (wisp.prevZ + (wisp.z - wisp.prevZ) * partialTick - cam.field_1350);
        if (x * x + y * y + z * z > 96.0F * 96.0F) {
            return;
        }
        int color = (Math.round(wisp.opacity * 255.0F) << 24)
                | (Math.round(wisp.red * 255.0F) << 16)
                | (Math.round(wisp.green * 255.0F) << 8)
                | Math.round(wisp.blue * 255.0F);
        // wisp.halfSize is passed as the quad half-size, and opacity goes in the colour's top byte,
        // so fading makes wisps shrink rather than turn transparent.
        addQuad(buffer, entry, x, y, z, right, up, wisp.halfSize, 0.0F, 0.0F, 1.0F, 1.0F, color);
    }

    /**
     * Sparks more than 80 units from the camera are skipped, since 6400 is 80 squared.
     */
    private static void renderSpark(class_4588 buffer, class_4587.class_4665 entry, Spark spark, class_243 cam, Vector3f right, Vector3f up, float partialTick) {
        double x = spark.prevX + (spark.x - spark.prevX) * partialTick;
        double y = spark.prevY + (spark.y - spark.prevY) * partialTick;
        double z = spark.prevZ + (spark.z - spark.prevZ) * partialTick;
        double dx = x - cam.field_1352;
        double dy = y - cam.field_1351;
        double dz = z - cam.field_1350;
        if (dx * dx + dy * dy + dz * dz > 6400.0) {
            return;
        }
        float age = spark.age + partialTick;
        // Alpha is the product of a smooth fade-in and a smooth fade-out. With fadeInTicks 8,
        // fadeOutTicks 100 and lifetime 160, age 4 gives peakAlpha * 0.5 * 1.
        float alpha = spark.peakAlpha
                * smoothStep(age / spark.fadeInTicks)
                * smoothStep((spark.lifetime - age) / spark.fadeOutTicks);
        if (alpha <= 0.004F) {
            return;
        }
        int opacity = Math.max(0, Math.min(255, (int) (alpha * 255.0F)));
        // The size growth is interpolated by partialTick, so the size changes smoothly between
        // ticks.
        float scale = (spark.size + spark.sizeGrowth * partialTick) / 2.0F;
        float cosine = (float) Math.cos(spark.rotation);
        float sine = (float) Math.sin(spark.rotation);
        // Rotates the camera's right and up axes by rotation within their own plane, so each
        // spark's quad has its own fixed tilt.
        Vector3f localRight = new Vector3f(right).mul(cosine).add(new Vector3f(up).mul(sine));
        Vector3f localUp = new Vector3f(up).mul(cosine).sub(new Vector3f(right).mul(sine));
        // u only runs from 0 to 0.5, so sparks sample the left half of the ether texture.
        addQuad(buffer, entry, (float) dx, (float) dy, (float) dz, localRight, localUp, scale, 0.0F, 0.0F, 0.5F, 1.0F,
                (opacity << 24) | (spark.color & 0xFFFFFF));
    }

    /**
     * Emits one quad centred at (x, y, z), extending scale along right and up in each direction.
     * Corners are emitted in a fixed winding with the same colour and the same method_60803 value.
     */
    static void addQuad(class_4588 buffer, class_4587.class_4665 entry, float x, float y, float z, Vector3f right, Vector3f up, float scale,
                        float u0, float v0, float u1, float v1, int color) {
        float rightX = right.x * scale;
        float rightY = right.y * scale;
        float rightZ = right.z * scale;
        float upX = up.x * scale;
        float upY = up.y * scale;
        float upZ = up.z * scale;
        // The u coordinates are swapped, so u1 goes with the -right side and u0 with the +right
        // side, which mirrors the texture horizontally.
        buffer.method_56824(entry, x - rightX - upX, y - rightY - upY, z - rightZ - upZ).method_22913(u1, v1).method_39415(color).method_60803(15728880);
        buffer.method_56824(entry, x - rightX + upX, y - rightY + upY, z - rightZ + upZ).method_22913(u1, v0).method_39415(color).method_60803(15728880);
        buffer.method_56824(entry, x + rightX + upX, y + rightY + upY, z + rightZ + upZ).method_22913(u0, v0).method_39415(color).method_60803(15728880);
        buffer.method_56824(entry, x + rightX - upX, y + rightY - upY, z + rightZ - upZ).method_22913(u0, v1).method_39415(color).method_60803(15728880);
    }
}
