/*
 * Draws one zone as a rectangular border on the ground during the world pass, plus a player-count
 * label on screen, both read from static state that loadZone fills from a JSON object. loadZone
 * sets the box, color and counts and opens a visibility window of 2300 ms; both draw methods check
 * that window before drawing, and the connection events close it. The fields are volatile, so
 * writes from loadZone are seen by the render code, but each field is read on its own. World
 * points have the camera position subtracted before they go to the vertex consumer.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix3x2fStack;
import org.joml.Vector3f;

/**
 * Renders world-space zone borders in the 3D scene via Fabric render events.
 *
 * <p>Each zone is drawn as two glowing axis-aligned rectangle outlines with
 * corner accents, floating just above the floor, plus a player count label
 * in screen space.
 */
public final class ZoneBorderRenderer {
    /** Line render layer used for the border. */
    private static final class_1921 lineRenderLayer = class_12249.method_76668();

    // Zone box coordinates
    private static volatile double minX;
    private static volatile double maxX;
    private static volatile double minZ;
    private static volatile double maxZ;
    /**
     * Already includes the 0.06 lift from loadZone; every segment sits at this height and the
     * label is placed 3 blocks above it.
     */
    private static volatile double floorY;

    // Zone display metadata
    private static volatile int color;
    private static volatile int playerCount;
    private static volatile int maxCount;
    private static volatile boolean tournamentMode;
    /**
     * Epoch milliseconds after which nothing is drawn; 0 hides both the border and the label at
     * once.
     */
    private static volatile long visibleUntil;

    private ZoneBorderRenderer() {
    }

    /** Registers render and lifecycle events. */
    public static void registerEvents() {
        // Runs the border draw in the world pass after entities, once per rendered frame.
        WorldRenderEvents.AFTER_ENTITIES.register(ZoneBorderRenderer::renderZoneBorder);

        // Closing the window on both disconnect and join stops a zone from the previous connection
        // from showing again.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> visibleUntil = 0);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> visibleUntil = 0);
    }

    // ── Zone data loading ────────────────────────────────────────────────

    /**
     * Loads zone box coordinates and display data and schedules
     * auto-hide via {@link #visibleUntil}.
     *
     * @param zone the zone data
     */
    static void loadZone(JsonObject zone) {
        // Each key is required; per Gson, a missing key makes get return null and the call throws
        // before visibleUntil is set, so the zone is not shown.
        minX = zone.get("minX").getAsDouble();
        maxX = zone.get("maxX").getAsDouble();
        minZ = zone.get("minZ").getAsDouble();
        maxZ = zone.get("maxZ").getAsDouble();
        floorY = zone.get("y").getAsDouble() + 0.06;
        // Any mode string other than exactly "tournament" counts as a regular zone.
        tournamentMode = "tournament".equals(zone.get("mode").getAsString());

        // Tournament zones use cyan, regular zones use magenta
        color = tournamentMode ? 0x33DDFE : 0xE21EE6;
        playerCount = zone.get("count").getAsInt();
        maxCount = zone.get("max").getAsInt();
        // The border shows for 2300 ms after each load; a new load restarts the window.
        visibleUntil = System.currentTimeMillis() + 2300;
    }

    /** Hides the zone border if it's not a tournament zone. */
    static void hideUnlessTournament() {
        // Tournament zones are left visible until their window runs out.
        if (!tournamentMode) {
            visibleUntil = 0;
        }
    }

    /**
     * Draws the player count label in screen space above the zone border.
     *
     * @param ctx             the draw context
     * @param textRenderer    the text renderer
     * @param screenWidth     the current screen width in GUI-scaled pixels
     * @param screenHeight    the current screen height in GUI-scaled pixels
     */
    static void renderCountLabel(
        class_332 ctx,
        class_327 textRenderer,
        int screenWidth,
        int screenHeight
    ) {
        Workshop47Client c = Workshop47Client.RTS;

        // The label is only for regular zones, only while the RTS view is visible and only inside
        // the visibility window.
        if (tournamentMode
            || !c.worldRtsVisible()
            || System.currentTimeMillis() > visibleUntil) {
            return;
        }

        // Project the zone center 3 blocks above the floor
        double cx = (minX + maxX) / 2.0;
        double cz = (minZ + maxZ) / 2.0;
        class_243 worldPos = new class_243(cx, floorY + 3.0, cz);
        class_243 relativePos = worldPos.method_1020(c.renderCamera);

        IsometricProjection.ScreenPoint screenPoint = IsometricProjection.projectWithAngles(
            relativePos.field_1352, relativePos.field_1351, relativePos.field_1350,
            screenWidth, screenHeight, c.zoom, c.yaw, c.pitch);
        // A null result means the point could not be projected, so no label is drawn.
        if (screenPoint == null) {
            return;
        }
        // Points outside the screen are skipped rather than clamped to an edge.
        if (screenPoint.x() < 0
            || screenPoint.x() >= screenWidth
            || screenPoint.y() < 0
            || screenPoint.y() >= screenHeight) {
            return;
        }

        Matrix3x2fStack matrices = ctx.method_51448();
        matrices.pushMatrix();
        matrices.translate((float) screenPoint.x(), (float) screenPoint.y());
        // Translating before scaling keeps the projected point fixed and enlarges the text 1.5×
        // around it.
        matrices.scale(1.5f, 1.5f);

        // Formatting codes give the count one color and the slash and maximum white, e.g. 3/8.
        String label = "§d" + playerCount + "§f/" + maxCount;
        // The y argument -9 / 2 is integer division, so it is -4 in text units, 6 pixels after the
        // 1.5× scale.
        ctx.method_25300(
            textRenderer,
            label,
            0,
            -9 / 2, // half a text line
            0xFFFFFFFF
        );

        // Restores the pose so the translation and scale do not leak into later GUI drawing.
        matrices.popMatrix();
    }

    // ── World-space rendering ────────────────────────────────────────────

    /**
     * Renders the zone border after entities in the world pass.
     *
     * <p>Draws two offset rectangle outlines (inner + outer glow), corner L-marks,
     * and applies a sine-wave pulsing alpha.
     */
    private static void renderZoneBorder(WorldRenderContext ctx) {
        long now = System.currentTimeMillis();
        // Tournament zones draw regardless of the RTS view; regular zones need it visible.
        if (now > visibleUntil
            || (!tournamentMode && !Workshop47Client.RTS.worldRtsVisible())) {
            return;
        }

        // Pulsing alpha between 30 % and 100 %
        double pulse = 0.65 + 0.35 * Math.sin(now / 320.0);
        int baseColor = color;
        // Keeps the RGB and replaces the alpha byte: pulse 1.0 gives alpha 255 for the lines and
        // 110 for the glow, pulse 0.30 gives 76 and 33.
        int colorInt = baseColor
            & 0x00FFFFFF
            | ((int) (255 * pulse)) << 24;
        int glowColor = baseColor
            & 0x00FFFFFF
            | ((int) (110 * pulse)) << 24;

        class_243 camera = ctx.worldState().field_63082.field_63078;
        class_4588 consumer = ctx.consumers().method_73477(lineRenderLayer);
        class_4587.class_4665 entry = ctx.matrices().method_23760();

        // Outer rectangle
        drawBoxOutline(consumer, entry, camera, minX, minZ, maxX, maxZ, colorInt, 3.0f);

        // Inner glow rectangle (smaller)
        drawBoxOutline(
            consumer, entry, camera,
            minX + 0.35, minZ + 0.35, maxX - 0.35, maxZ - 0.35,
            glowColor, 2.0f
        );

        // Corner L-accents
        double accentLen = Math.min(1.6, Math.min(maxX - minX, maxZ - minZ) / 3);
        // Each row is {x, z, dirX, dirZ}, with the signs pointing the two accent arms along the
        // edges toward the inside.
        double[][] corners = {
            {minX, minZ, 1, 1},
            {maxX, minZ, -1, 1},
            {minX, maxZ, 1, -1},
            {maxX, maxZ, -1, -1},
        };
        for (double[] corner : corners) {
            drawEdge(consumer, entry, camera, corner[0], corner[1], corner[0] + corner[2] * accentLen, corner[1], colorInt, 5.0f);
            drawEdge(consumer, entry, camera, corner[0], corner[1], corner[0], corner[1] + corner[3] * accentLen, colorInt, 5.0f);
        }

        // Flush the overlay layer
        if (ctx.consumers() instanceof class_4597.class_4598 immediate) {
            immediate.method_22994(lineRenderLayer);
        }
    }

    /**
     * Draws an axis-aligned rectangle as four line segments.
     *
     * @param consumer     the vertex consumer
     * @param matrixEntry  the current matrix entry
     * @param camera       the world render camera position
     * @param x0           min corner x (world-space, before camera subtraction)
     * @param z0           min corner z
     * @param x1           max corner x
     * @param z1           max corner z
     * @param color        ARGB color
     * @param lineWidth    line width
     */
    private static void drawBoxOutline(
        class_4588 consumer,
        class_4587.class_4665 matrixEntry,
        class_243 camera,
        double x0, double z0, double x1, double z1,
        int color, float lineWidth
    ) {
        // Walks the four edges in order around the rectangle, each sharing a corner with the next.
        drawEdge(consumer, matrixEntry, camera, x0, z0, x1, z0, color, lineWidth);
        drawEdge(consumer, matrixEntry, camera, x1, z0, x1, z1, color, lineWidth);
        drawEdge(consumer, matrixEntry, camera, x1, z1, x0, z1, color, lineWidth);
        drawEdge(consumer, matrixEntry, camera, x0, z1, x0, z0, color, lineWidth);
    }

    /** Draws a single line segment from (x0, z0) to (x1, z1) at the floor level. */
    private static void drawEdge(
        class_4588 consumer,
        class_4587.class_4665 matrixEntry,
        class_243 camera,
        double x0, double z0, double x1, double z1,
        int color, float lineWidth
    ) {
        class_243 a = new class_243(x0, floorY, z0).method_1020(camera);
        class_243 b = new class_243(x1, floorY, z1).method_1020(camera);
        class_243 delta = b.method_1020(a);

        // A zero-length segment is skipped because normalizing a zero delta would give NaN
        // components.
        if (delta.method_1027() < 1.0E-12) {
            return;
        }

        // The unit direction of the segment is sent as the normal for both vertices, which the
        // line layer uses to orient the line.
        Vector3f lineNormal = new Vector3f(
            (float) delta.field_1352,
            (float) delta.field_1351,
            (float) delta.field_1350
        ).normalize();

        // Two vertices, one per end, form one line segment with the same color, normal and width.
        consumer.method_56824(matrixEntry, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350)
            .method_39415(color)
            .method_61959(matrixEntry, lineNormal)
            .method_75298(lineWidth);

        consumer.method_56824(matrixEntry, (float) b.field_1352, (float) b.field_1351, (float) b.field_1350)
            .method_39415(color)
            .method_61959(matrixEntry, lineNormal)
            .method_75298(lineWidth);
    }
}
