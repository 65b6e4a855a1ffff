/*
 * Client-side visual effects driven by JSON messages: "spit" and "heal" messages become arcs that
 * fly from one point to another, and "instinct" messages become markers that follow an entity.
 * handleEffect validates each message and queues it in static lists. tick moves each arc along a
 * lifted path, spawns particles along it, turns a finished arc into a burst (and, for spit, an
 * optional lingering spot), and advances every particle. render draws the particles and arc heads
 * as camera-facing quads, blending previous and current positions. All lists are cleared on
 * connect, disconnect, loss of field_1687 or field_1724, and when field_1687 changes identity.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static state shared by the tick, render and message paths; the private constructor
 * prevents instances.
 */
public final class SpitHealEffects {
    private SpitHealEffects() {
    }

    /**
     * Default colour pool: spawnParticle picks one of these for every new particle, and spit arc
     * heads use the first three for their orbiting dots.
     */
    private static final int[] spitColors = {0x7CFF2E, 0x5BEA22, 0x9DFF4A, 0x3FCB1C};
    /**
     * Indices 0 and 1 colour the two heal spiral strands, index 3 the spiral core, and the impact
     * ring uses i % 3, so index 3 there comes only from the random picks.
     */
    private static final int[] healColors = {0x6BFFB0, 0xA8FFD8, 0x3EE88A, 0xFFF1A0};
    private static final int[] instinctColors = {0xFF3B2A, 0xFF6A2A, 0xFFA43A, 0xE0202A};
    /**
     * At most one marker per entity id, because spawnMarker drops any earlier marker with the same
     * id before adding.
     */
    private static final List<Spot> instinctMarkers = new ArrayList<>();

    /**
     * Once reached, spawnParticle returns null and every spawn helper stops its loop early, so
     * effects thin out instead of growing the list.
     */
    private static final int MAX_PARTICLES = 1200;
    /**
     * Spit and heal messages that arrive while this many arcs are in flight are dropped, not
     * queued.
     */
    private static final int MAX_ARCS = 96;
    /**
     * Marker messages beyond this count are dropped.
     */
    private static final int MAX_MARKERS = 96;

    private static final List<Arc> arcs = new ArrayList<>();
    private static final List<Particle> particles = new ArrayList<>();
    /**
     * Filled only when a spit arc lands with lingerSeconds above zero.
     */
    private static final List<Spot> landedSpots = new ArrayList<>();
    private static final Random random = new Random();
    /**
     * Compared by identity against field_1687 each tick to detect a switch and clear old effects.
     */
    private static Object lastWorld;
    /**
     * Set when render catches a RuntimeException; rendering then stays off until reset runs.
     */
    private static boolean renderDisabled;

    /**
     * Call once; each extra call adds another listener, so arcs would advance and spawn more than
     * once per tick.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SpitHealEffects::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(SpitHealEffects::render);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    /**
     * Clears every list and re-enables rendering, but leaves lastWorld alone so the world-change
     * check still works.
     */
    private static void reset() {
        arcs.clear();
        particles.clear();
        landedSpots.clear();
        instinctMarkers.clear();
        renderDisabled = false;
    }

    /**
     * The message must carry a string "kind"; "instinct" goes to spawnMarker, "spit" and "heal"
     * build an arc, and any other kind is ignored.
     */
    static void handleEffect(JsonObject json) {
        String kind = json.get("kind").getAsString();
        if ("instinct".equals(kind)) {
            spawnMarker(json);
            return;
        }
        boolean heal = "heal".equals(kind);
        if (!heal && !"spit".equals(kind)) {
            return;
        }
        // Cap check comes before parsing, so excess messages cost little.
        if (arcs.size() >= MAX_ARCS) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        // Both points must be three-element arrays of finite numbers within ±3.0E7, or the whole
        // message is dropped.
        double[] from = parseVec3(json.getAsJsonArray("from"));
        double[] to = parseVec3(json.getAsJsonArray("to"));
        if (from == null || to == null) {
            return;
        }
        // Arcs spanning more than 64 blocks are rejected outright.
        double distance = Math.sqrt(lengthSquared(to[0] - from[0], to[1] - from[1], to[2] - from[2]));
        if (distance > 64) {
            return;
        }
        // Drops arcs whose start lies more than 96 blocks from the position given by
        // method_73189(); comparing with 96 * 96 skips a square root.
        if (client.field_1724.method_73189().method_1028(from[0], from[1], from[2]) > 96 * 96) {
            return;
        }
        // "h" defaults to 1 and must lie in 0..4 (NaN fails the isFinite test); "p" defaults to 0
        // and must lie in 0..10.
        double yOffset = json.has("h") ? json.get("h").getAsDouble() : 1;
        int lingerSeconds = json.has("p") ? json.get("p").getAsInt() : 0;
        if (!Double.isFinite(yOffset) || yOffset < 0 || yOffset > 4 || lingerSeconds < 0 || lingerSeconds > 10) {
            return;
        }
        Arc arc = new Arc();
        arc.prevX = arc.curX = arc.startX = from[0];
        arc.prevY = arc.curY = arc.startY = from[1];
        arc.prevZ = arc.curZ = arc.startZ = from[2];
        arc.endX = to[0];
        arc.endY = to[1];
        arc.endZ = to[2];
        // Integer.MIN_VALUE means no entity; findEntity returns null for it. While entity "t" can
        // be found, tick moves the arc's end point to that entity each tick, raised by yOffset.
        arc.targetEntityId = json.has("t") ? json.get("t").getAsInt() : Integer.MIN_VALUE;
        arc.yOffset = yOffset;
        arc.lingerSeconds = lingerSeconds;
        arc.heal = heal;
        // Only heal arcs read "s"; that entity's X and Z replace the start point once, on the
        // first tick.
        arc.sourceEntityId = heal && json.has("s") ? json.get("s").getAsInt() : Integer.MIN_VALUE;
        // Flight time in ticks grows with distance: a 12-block heal gives 12 / 0.6 = 20 ticks
        // (kept in 5..24), a 12-block spit gives round(12 / 0.95) = 13 ticks (kept in 3..30).
        arc.duration = heal ? Math.max(5, Math.min(24, (int) Math.round(distance / 0.6))) : Math.max(3, Math.min(30, (int) Math.round(distance / 0.95)));
        // Peak lift grows with distance: 12 blocks gives 0.6 for heal (kept in 0.15..0.8) and 0.84
        // for spit (kept in 0.25..1.8).
        arc.arcHeight = heal ? Math.max(0.15, Math.min(0.8, distance * 0.05)) : Math.max(0.25, Math.min(1.8, distance * 0.07));
        // "p" is still range-checked above, but heal arcs never leave a lingering spot.
        if (heal) {
            arc.lingerSeconds = 0;
        }
        arcs.add(arc);
    }

    /**
     * Needs "t" and a duration "d" of 1..60 seconds, stored as ticks: d = 3 gives 60 ticks. Height
     * starts at 1.2 until the entity is found and its own height is used.
     */
    private static void spawnMarker(JsonObject json) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || instinctMarkers.size() >= MAX_MARKERS) {
            return;
        }
        double[] from = parseVec3(json.getAsJsonArray("from"));
        int durationSeconds = json.has("d") ? json.get("d").getAsInt() : 0;
        if (from == null || durationSeconds <= 0 || durationSeconds > 60 || !json.has("t")) {
            return;
        }
        int entityId = json.get("t").getAsInt();
        // Re-sending a marker for the same entity restarts it instead of stacking a second one.
        instinctMarkers.removeIf(existing -> existing.entityId == entityId);
        Spot spot = new Spot();
        spot.entityId = entityId;
        spot.ticks = durationSeconds * 20;
        spot.height = 1.2;
        spot.x = from[0];
        spot.y = from[1];
        spot.z = from[2];
        instinctMarkers.add(spot);
    }

    /**
     * Returns null for a missing array, a wrong length, or any component that is NaN, infinite or
     * beyond ±3.0E7.
     */
    private static double[] parseVec3(JsonArray array) {
        if (array == null || array.size() != 3) {
            return null;
        }
        double[] result = {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
        for (double component : result) {
            if (!Double.isFinite(component) || Math.abs(component) > 3.0E7) {
                return null;
            }
        }
        return result;
    }

    private static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    /**
     * Returns null for the MIN_VALUE sentinel, when field_1687 is null, when the lookup finds
     * nothing, or when method_31481() reports true.
     */
    private static class_1297 findEntity(class_310 client, int id) {
        if (id == Integer.MIN_VALUE || client.field_1687 == null) {
            return null;
        }
        class_1297 entity = client.field_1687.method_8469(id);
        return entity == null || entity.method_31481() ? null : entity;
    }

    /**
     * Order matters: arcs and spots spawn particles first, and the particle loop at the end then
     * advances them in the same tick, so new particles already differ from their previous position
     * when first drawn.
     */
    private static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            // With no field_1687 or field_1724, all effects are dropped instead of being left to
            // resume later.
            if (!arcs.isEmpty() || !particles.isEmpty() || !landedSpots.isEmpty() || !instinctMarkers.isEmpty()) {
                reset();
            }
            return;
        }
        // The reset comes before any arc is stepped, so nothing from the old world is advanced or
        // drawn.
        if (lastWorld != client.field_1687) {
            lastWorld = client.field_1687;
            reset();
        }
        Iterator<Arc> arcIterator = arcs.iterator();
        while (arcIterator.hasNext()) {
            Arc arc = arcIterator.next();
            class_1297 targetEntity = findEntity(client, arc.targetEntityId);
            if (targetEntity != null) {
                class_243 position = targetEntity.method_30950(1);
                arc.endX = position.field_1352;
                arc.endY = position.field_1351 + arc.yOffset;
                arc.endZ = position.field_1350;
            }
            class_1297 sourceEntity = arc.heal ? findEntity(client, arc.sourceEntityId) : null;
            // Runs only before the first step; Y stays as sent, so only the horizontal start
            // follows entity "s".
            if (sourceEntity != null && arc.tick == 0) {
                class_243 position = sourceEntity.method_30950(1);
                arc.prevX = arc.curX = arc.startX = position.field_1352;
                arc.prevZ = arc.curZ = arc.startZ = position.field_1350;
            }
            // Saving the current position before stepping lets render interpolate between the two.
            arc.prevX = arc.curX;
            arc.prevY = arc.curY;
            arc.prevZ = arc.curZ;
            arc.tick++;
            // t is clamped to 1; for example, tick 5 of 20 gives t = 0.25 and a lift of 4 × 0.25 ×
            // 0.75 = 0.75 × arcHeight.
            double t = Math.min(1, (double) arc.tick / arc.duration);
            // Linear path with a parabolic lift peaking at arcHeight halfway
            arc.curX = arc.startX + (arc.endX - arc.startX) * t;
            arc.curY = arc.startY + (arc.endY - arc.startY) * t + 4 * arc.arcHeight * t * (1 - t);
            arc.curZ = arc.startZ + (arc.endZ - arc.startZ) * t;
            if (arc.heal) {
                spawnHealSpiral(arc, t);
            } else {
                // Spit arcs leave two falling sparks per tick.
                for (int i = 0; i < 2; i++) {
                    spawnTrailSparks(arc);
                }
            }
            // A heal arc ends with a burst at the end point lowered by yOffset; endEntity is looked
            // up with targetEntityId, and its method_17682() (at least 0.8) sets the burst height,
            // or yOffset + 0.6 when it is gone.
            if (arc.tick >= arc.duration && arc.heal) {
                class_1297 endEntity = findEntity(client, arc.targetEntityId);
                double height = endEntity != null ? Math.max(0.8, endEntity.method_17682()) : arc.yOffset + 0.6;
                spawnImpactBurst(arc.endX, arc.endY - arc.yOffset, arc.endZ, height);
                arcIterator.remove();
                continue;
            }
            // At this point t is 1, so the current position equals the end point.
            if (arc.tick >= arc.duration) {
                spawnSpitBurst(arc.curX, arc.curY, arc.curZ);
                if (arc.lingerSeconds > 0) {
                    // A lingering spot lasts lingerSeconds seconds: p = 3 gives 60 ticks.
                    Spot spot = new Spot();
                    spot.entityId = arc.targetEntityId;
                    spot.ticks = arc.lingerSeconds * 20;
                    spot.height = arc.yOffset;
                    spot.x = arc.endX;
                    spot.y = arc.endY - arc.yOffset;
                    spot.z = arc.endZ;
                    landedSpots.add(spot);
                }
                arcIterator.remove();
            }
        }
        // A spot follows its entity once found; if that entity later disappears the spot ends at
        // once, while a spot whose entity was never found stays put until its ticks run out.
        Iterator<Spot> spotIterator = landedSpots.iterator();
        while (spotIterator.hasNext()) {
            Spot spot = spotIterator.next();
            class_1297 entity = findEntity(client, spot.entityId);
            if (entity != null) {
                class_243 position = entity.method_30950(1);
                spot.x = position.field_1352;
                spot.y = position.field_1351;
                spot.z = position.field_1350;
                spot.tracked = true;
            } else if (spot.tracked) {
                spotIterator.remove();
                continue;
            }
            // Sparks fall on every fourth tick count: 60 ticks gives bursts at 60, 56, …, 4,
            // fifteen in all.
            if (spot.ticks % 4 == 0) {
                spawnSpotSparks(spot);
            }
            if (--spot.ticks <= 0) {
                spotIterator.remove();
            }
        }
        // Markers follow the same tracking rule as spots, but also take the entity's height (at
        // least 0.8) and drip on every second tick.
        Iterator<Spot> markerIterator = instinctMarkers.iterator();
        while (markerIterator.hasNext()) {
            Spot marker = markerIterator.next();
            class_1297 entity = findEntity(client, marker.entityId);
            if (entity != null) {
                class_243 position = entity.method_30950(1);
                marker.x = position.field_1352;
                marker.y = position.field_1351;
                marker.z = position.field_1350;
                marker.height = Math.max(0.8, entity.method_17682());
                marker.tracked = true;
            } else if (marker.tracked) {
                markerIterator.remove();
                continue;
            }
            if (marker.ticks % 2 == 0) {
                spawnSpotDrip(marker);
            }
            if (--marker.ticks <= 0) {
                markerIterator.remove();
            }
        }
        // Each step moves by the current velocity, then applies drag to all three axes and
        // subtracts gravity from Y after drag: velY 0.04 with drag 0.9 and gravity 0.025 becomes
        // 0.011.
        Iterator<Particle> particleIterator = particles.iterator();
        while (particleIterator.hasNext()) {
            Particle particle = particleIterator.next();
            // Negative age delays the particle's start
            if (particle.age < 0) {
                // A delayed particle neither moves nor ages toward its lifetime until age reaches
                // 0.
                particle.age++;
                continue;
            }
            particle.prevX = particle.x;
            particle.prevY = particle.y;
            particle.prevZ = particle.z;
            particle.x += particle.velX;
            particle.y += particle.velY;
            particle.z += particle.velZ;
            particle.velX *= particle.drag;
            particle.velY = particle.velY * particle.drag - particle.gravity;
            particle.velZ *= particle.drag;
            // Removed once age reaches lifetime; every spawner sets a lifetime, since the default
            // 0 would remove the particle after its first step.
            if (++particle.age >= particle.lifetime) {
                particleIterator.remove();
            }
        }
    }

    /**
     * Callers must check for null, which means the cap is reached. Defaults come from here and the
     * Particle field initialisers: a spit colour, drag 0.9, no gravity, and a random spin just
     * under 2π radians.
     */
    private static Particle spawnParticle(double x, double y, double z) {
        if (particles.size() >= MAX_PARTICLES) {
            return null;
        }
        Particle particle = new Particle();
        particle.prevX = particle.x = x;
        particle.prevY = particle.y = y;
        particle.prevZ = particle.z = z;
        particle.color = spitColors[random.nextInt(spitColors.length)];
        particle.rotation = random.nextFloat() * 6.3f;
        particles.add(particle);
        return particle;
    }

    private static void spawnTrailSparks(Arc arc) {
        // Jitter of ±0.06 on each axis keeps the trail from being a single line.
        Particle particle = spawnParticle(arc.curX + (random.nextDouble() - 0.5) * 0.12, arc.curY + (random.nextDouble() - 0.5) * 0.12, arc.curZ + (random.nextDouble() - 0.5) * 0.12);
        if (particle == null) {
            return;
        }
        particle.velX = (random.nextDouble() - 0.5) * 0.02;
        particle.velY = -0.01;
        particle.velZ = (random.nextDouble() - 0.5) * 0.02;
        particle.gravity = 0.012;
        particle.lifetime = 7 + random.nextInt(6);
        particle.size = 0.16f + random.nextFloat() * 0.14f;
        particle.alpha = 0.75f;
    }

    /**
     * (ux, uz) is the horizontal unit vector at right angles to start→end; paired with vertical
     * offsets, it puts the spiral in a plane across the direction of travel. The 0.001 floor
     * prevents division by zero when start and end share X and Z, leaving only vertical offsets.
     */
    private static void spawnHealSpiral(Arc arc, double t) {
        double dx = arc.endX - arc.startX;
        double dz = arc.endZ - arc.startZ;
        double horizontal = Math.max(0.001, Math.hypot(dx, dz));
        double ux = -dz / horizontal;
        double uz = dx / horizontal;
        for (int i = 0; i < 2; i++) {
            // Two strands half a turn apart, rotating 1.1 radians per tick.
            double angle = arc.tick * 1.1 + i * Math.PI;
            // Radius shrinks from 0.16 at launch to 0.08 on arrival.
            double radius = 0.16 * (1 - t * 0.5);
            double offsetX = ux * Math.cos(angle) * radius;
            double offsetUp = Math.sin(angle) * radius;
            double offsetZ = uz * Math.cos(angle) * radius;
            Particle particle = spawnParticle(
                arc.curX + offsetX,
                arc.curY + offsetUp,
                arc.curZ + offsetZ
            );
            if (particle == null) {
                return;
            }
            particle.color = healColors[i == 0 ? 0 : 1];
            particle.velX = 0;
            particle.velY = 0.008;
            particle.velZ = 0;
            particle.drag = 0.85;
            particle.lifetime = 8 + random.nextInt(5);
            particle.size = 0.13f + random.nextFloat() * 0.07f;
            particle.alpha = 0.85f;
        }
        // A short-lived core particle marks the arc's current point between the strands.
        Particle core = spawnParticle(arc.curX, arc.curY, arc.curZ);
        if (core != null) {
            core.color = healColors[3];
            core.velX = 0;
            core.velY = 0.01;
            core.velZ = 0;
            core.drag = 0.8;
            core.lifetime = 5;
            core.size = 0.09f;
            core.alpha = 0.9f;
        }
    }

    /**
     * Three phases: a flat ring of 16 particles 22.5° apart pushed outward, ten motes rising from
     * within 0.6 × height, then three large glints at 0.6, 0.78 and 0.96 of height. Hitting the
     * particle cap returns early and skips any later phases.
     */
    private static void spawnImpactBurst(double x, double y, double z, double height) {
        for (int i = 0; i < 16; i++) {
            double angle = i / 16.0 * Math.PI * 2;
            Particle particle = spawnParticle(x + Math.cos(angle) * 0.25, y + 0.08, z + Math.sin(angle) * 0.25);
            if (particle == null) {
                return;
            }
            particle.color = healColors[i % 3];
            particle.velX = Math.cos(angle) * 0.09;
            particle.velY = 0.004;
            particle.velZ = Math.sin(angle) * 0.09;
            particle.drag = 0.86;
            particle.lifetime = 12 + random.nextInt(4);
            particle.size = 0.16f;
            particle.alpha = 0.8f;
        }
        for (int i = 0; i < 10; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = 0.2 + random.nextDouble() * 0.35;
            Particle particle = spawnParticle(x + Math.cos(angle) * radius, y + random.nextDouble() * height * 0.6, z + Math.sin(angle) * radius);
            if (particle == null) {
                return;
            }
            particle.color = healColors[random.nextInt(healColors.length)];
            particle.velX = 0;
            particle.velY = 0.035 + random.nextDouble() * 0.03;
            particle.velZ = 0;
            particle.drag = 0.94;
            particle.lifetime = 14 + random.nextInt(10);
            particle.size = 0.09f + random.nextFloat() * 0.08f;
            particle.alpha = 0.85f;
        }
        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = 0.15 + random.nextDouble() * 0.3;
            Particle particle = spawnParticle(x + Math.cos(angle) * radius, y + height * (0.6 + i * 0.18), z + Math.sin(angle) * radius);
            if (particle == null) {
                return;
            }
            particle.glint = true;
            particle.color = (i == 1) ? 0xA8FFD8 : 0x55F59A;
            particle.velX = 0;
            particle.velY = 0.03 + random.nextDouble() * 0.015;
            particle.velZ = 0;
            particle.drag = 0.95;
            particle.lifetime = 22 + i * 4;
            particle.size = 0.3f + random.nextFloat() * 0.08f;
            particle.alpha = 0.95f;
            // Negative ages of 0, -3 and -6 make the glints appear three ticks apart.
            particle.age = -i * 3;
        }
    }

    /**
     * Fourteen particles from one point, each with a random horizontal direction at speed
     * 0.05–0.17 and upward speed 0.04–0.14, pulled back down by gravity 0.025.
     */
    private static void spawnSpitBurst(double x, double y, double z) {
        for (int i = 0; i < 14; i++) {
            Particle particle = spawnParticle(x, y, z);
            if (particle == null) {
                return;
            }
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 0.05 + random.nextDouble() * 0.12;
            particle.velX = Math.cos(angle) * speed;
            particle.velY = 0.04 + random.nextDouble() * 0.10;
            particle.velZ = Math.sin(angle) * speed;
            particle.gravity = 0.025;
            particle.lifetime = 9 + random.nextInt(9);
            particle.size = 0.14f + random.nextFloat() * 0.16f;
            particle.alpha = 0.85f;
        }
    }

    private static void spawnSpotSparks(Spot spot) {
        // One or two particles per call, spread ±0.4 horizontally and between 0.4 and 1.2 of the
        // spot height.
        int count = 1 + random.nextInt(2);
        for (int i = 0; i < count; i++) {
            Particle particle = spawnParticle(
                spot.x + (random.nextDouble() - 0.5) * 0.8,
                spot.y + spot.height * (0.4 + random.nextDouble() * 0.8),
                spot.z + (random.nextDouble() - 0.5) * 0.8
            );
            if (particle == null) {
                return;
            }
            particle.velX = 0;
            particle.velY = 0.025 + random.nextDouble() * 0.02;
            particle.velZ = 0;
            particle.drag = 0.96;
            particle.lifetime = 12 + random.nextInt(8);
            particle.size = 0.12f + random.nextFloat() * 0.12f;
            particle.alpha = 0.7f;
        }
    }

    /**
     * Spawns on a ring of radius 0.35–0.6 around the entity; the negated cosine and sine make each
     * drip drift inward while rising.
     */
    private static void spawnSpotDrip(Spot spot) {
        double angle = random.nextDouble() * Math.PI * 2;
        double radius = 0.35 + random.nextDouble() * 0.25;
        Particle particle = spawnParticle(spot.x + Math.cos(angle) * radius, spot.y + random.nextDouble() * spot.height, spot.z + Math.sin(angle) * radius);
        if (particle == null) {
            return;
        }
        particle.color = instinctColors[random.nextInt(instinctColors.length)];
        particle.velX = -Math.cos(angle) * 0.01;
        particle.velY = 0.04 + random.nextDouble() * 0.03;
        particle.velZ = -Math.sin(angle) * 0.01;
        particle.drag = 0.93;
        particle.lifetime = 10 + random.nextInt(8);
        particle.size = 0.1f + random.nextFloat() * 0.12f;
        particle.alpha = 0.85f;
    }

    private static void render(WorldRenderContext context) {
        // Spots and markers have no drawing of their own and appear only through their particles,
        // so empty arc and particle lists mean nothing to draw.
        if (renderDisabled || (arcs.isEmpty() && particles.isEmpty())) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_4597 consumers = context.consumers();
        class_4587 matrices = context.matrices();
        class_12075 state = context.worldState().field_63082;
        if (client.field_1687 == null || consumers == null || matrices == null || state == null || state.field_63078 == null || state.field_63081 == null) {
            return;
        }
        try {
            class_1921 layer = EtherEffects.getEtherLayer(false);
            if (layer == null) {
                return;
            }
            class_243 camera = state.field_63078;
            Quaternionf orientation = state.field_63081;
            // Rotating the unit X and Y axes by the camera orientation gives the screen's right
            // and up directions, so every quad faces the camera.
            Vector3f right = orientation.transform(new Vector3f(1, 0, 0));
            Vector3f up = orientation.transform(new Vector3f(0, 1, 0));
            // Used as the fraction between previous and current positions, so motion looks smooth
            // between ticks.
            float partial = client.method_61966().method_60637(true);
            // Flush pending geometry so the effect layer is drawn on its own
            if (consumers instanceof class_4597.class_4598 immediate) {
                immediate.method_22993();
            }
            class_4587.class_4665 entry = matrices.method_23760();
            // A single consumer for the effect layer receives every quad in this pass.
            class_4588 vc = consumers.method_73477(layer);
            for (Particle particle : particles) {
                // Positions are made relative to the camera before narrowing to float, which keeps
                // precision far from the origin.
                float px = (float) (particle.prevX + (particle.x - particle.prevX) * partial - camera.field_1352);
                float py = (float) (particle.prevY + (particle.y - particle.prevY) * partial - camera.field_1351);
                float pz = (float) (particle.prevZ + (particle.z - particle.prevZ) * partial - camera.field_1350);
                if (px * px + py * py + pz * pz > 96 * 96) {
                    continue;
                }
                // Glints still waiting out their delay are hidden.
                if (particle.age < 0) {
                    continue;
                }
                // Fraction of life left: age 5, partial 0.5 and lifetime 10 give 0.45; the 2.5
                // multiplier keeps alpha full until life drops below 0.4.
                float life = 1 - (particle.age + partial) / particle.lifetime;
                if (life <= 0) {
                    continue;
                }
                float alpha = particle.alpha * Math.min(1f, life * 2.5f);
                // Glints grow in: the size factor is (age + partial) / 4 + 0.4, reaching full size
                // at age 2.4.
                if (particle.glint) {
                    drawStreak(
                        vc,
                        entry,
                        px,
                        py,
                        pz,
                        right,
                        up,
                        particle.size * Math.min(1f, (particle.age + partial) / 4f + 0.4f),
                        alpha,
                        particle.color
                    );
                } else {
                    // Plain particles shrink to 60% of their size as life reaches zero.
                    drawBillboard(vc, entry, px, py, pz, right, up, particle.size * (0.6f + 0.4f * life), particle.rotation, alpha, particle.color);
                }
            }
            for (Arc arc : arcs) {
                float px = (float) (arc.prevX + (arc.curX - arc.prevX) * partial - camera.field_1352);
                float py = (float) (arc.prevY + (arc.curY - arc.prevY) * partial - camera.field_1351);
                float pz = (float) (arc.prevZ + (arc.curZ - arc.prevZ) * partial - camera.field_1350);
                if (px * px + py * py + pz * pz > 96 * 96) {
                    continue;
                }
                // Arc heads spin 0.7 radians per tick, and the inner layer turns the opposite way.
                float angle = (arc.tick + partial) * 0.7f;
                if (arc.heal) {
                    // Heal heads pulse ±15% in size at 1.4 radians per tick around a fixed white
                    // centre.
                    float pulse = 1 + 0.15f * (float) Math.sin((arc.tick + partial) * 1.4);
                    drawBillboard(vc, entry, px, py, pz, right, up, 0.46f * pulse, angle, 0.6f, 0x3EE88A);
                    drawBillboard(vc, entry, px, py, pz, right, up, 0.26f * pulse, -angle, 0.95f, 0xC8FFE4);
                    drawBillboard(vc, entry, px, py, pz, right, up, 0.12f, 0, 1, 0xFFFFFF);
                } else {
                    drawBillboard(vc, entry, px, py, pz, right, up, 0.42f, angle, 0.95f, 0x6BFF2A);
                    drawBillboard(vc, entry, px, py, pz, right, up, 0.26f, -angle, 1, 0xC8FF7A);
                    // Three small dots 2.1 radians apart wobble around the spit head in the screen
                    // plane.
                    for (int i = 0; i < 3; i++) {
                        double offsetAngle = angle * 1.3 + i * 2.1;
                        float ox = (float) Math.cos(offsetAngle) * 0.09f;
                        float oy = (float) Math.sin(offsetAngle * 1.7) * 0.07f;
                        drawBillboard(
                            vc,
                            entry,
                            px + right.x * ox + up.x * oy,
                            py + right.y * ox + up.y * oy,
                            pz + right.z * ox + up.z * oy,
                            right,
                            up,
                            0.2f,
                            offsetAngle,
                            0.9f,
                            spitColors[i]
                        );
                    }
                }
            }
            // Pairs with the flush before drawing, so this layer's quads are finished by
            // themselves.
            if (consumers instanceof class_4597.class_4598 immediate) {
                immediate.method_22994(layer);
            }
        } catch (RuntimeException exception) {
            renderDisabled = true;
        }
    }

    /**
     * Draws a plus-shaped sparkle: a faint halo at 35% alpha, five quads along the right axis with
     * a white centre, and four along the up axis, where the centre is skipped because it is
     * already drawn. Size 0.3 gives step 0.075, arms reaching ±0.15, and quads 0.1125 wide.
     */
    private static void drawStreak(
        class_4588 vc,
        class_4587.class_4665 entry,
        float px,
        float py,
        float pz,
        Vector3f right,
        Vector3f up,
        float size,
        float alpha,
        int color
    ) {
        float step = size / 4f;
        drawBillboard(vc, entry, px, py, pz, right, up, size * 0.95f, 0, alpha * 0.35f, color);
        for (int i = -2; i <= 2; i++) {
            float offset = step * i;
            drawBillboard(
                vc,
                entry,
                px + right.x * offset,
                py + right.y * offset,
                pz + right.z * offset,
                right,
                up,
                step * 1.5f,
                0,
                alpha,
                i == 0 ? 0xFFFFFF : color
            );
            if (i != 0) {
                drawBillboard(
                    vc,
                    entry,
                    px + up.x * offset,
                    py + up.y * offset,
                    pz + up.z * offset,
                    right,
                    up,
                    step * 1.5f,
                    0,
                    alpha,
                    color
                );
            }
        }
    }

    /**
     * Turns the right/up pair by rotation within the screen plane, clamps alpha to a 0–255 byte
     * (0.85 becomes 216), and packs it above the tint's RGB bits; EtherEffects.addQuad receives
     * half the size.
     */
    private static void drawBillboard(
        class_4588 vc,
        class_4587.class_4665 entry,
        float px,
        float py,
        float pz,
        Vector3f right,
        Vector3f up,
        float size,
        double rotation,
        float alpha,
        int tint
    ) {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        Vector3f rotatedRight = new Vector3f(right).mul(cos).add(new Vector3f(up).mul(sin));
        Vector3f rotatedUp = new Vector3f(up).mul(cos).sub(new Vector3f(right).mul(sin));
        int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
        EtherEffects.addQuad(vc, entry, px, py, pz, rotatedRight, rotatedUp, size / 2f, 0, 0, 0.5f, 1, (a << 24) | (tint & 0xFFFFFF));
    }

    /**
     * prev and cur positions feed interpolation; tick counts from 0 up to duration, when the arc
     * lands.
     */
    private static final class Arc {
        double startX;
        double startY;
        double startZ;
        double endX;
        double endY;
        double endZ;
        double curX;
        double curY;
        double curZ;
        double prevX;
        double prevY;
        double prevZ;
        double arcHeight;
        double yOffset;
        int targetEntityId;
        int sourceEntityId;
        int tick;
        int duration;
        int lingerSeconds;
        boolean heal;
    }

    /**
     * A negative age delays the particle; drag defaults to 0.9 and gravity to 0.
     */
    private static final class Particle {
        double x;
        double y;
        double z;
        double prevX;
        double prevY;
        double prevZ;
        double velX;
        double velY;
        double velZ;
        double drag = 0.9;
        double gravity;
        int age;
        int lifetime;
        int color;
        float size;
        float alpha;
        float rotation;
        boolean glint;
    }

    /**
     * Shared by landed spots and instinct markers; tracked becomes true once the entity has been
     * found, and after that losing the entity ends the spot.
     */
    private static final class Spot {
        int entityId;
        int ticks;
        double x;
        double y;
        double z;
        double height;
        boolean tracked;
    }
}
