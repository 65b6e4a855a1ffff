/*
 * Keeps a keyed set of world-anchored riddle markers built from JSON entries, and draws each one
 * either as a question-mark icon or as an expanded speech bubble holding its text. upsertBubble
 * and removeBubble change the shared bubbles map. The end-of-tick handler marks which bubbles lie
 * within their radius of field_1724, and clears the map when field_1687 changes. The render
 * handler then eases each bubble's icon scale and bubble fade every frame: the icon shrinks to
 * zero before the bubble fades in, and the bubble fades out fully before the icon grows back.
 * Nothing runs until registerEvents has been called.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

public final class RiddleBubbles {
    /**
     * Full edge length of the question icon quad, and the starting scale, so a new bubble first
     * appears as a full-size icon.
     */
    private static final float ICON_FULL_SIZE = 1.5f;
    /** Высота пузыря над точкой привязки. */
    private static final float ANCHOR_Y_OFFSET = 0.9f;
    /**
     * Once a value is this close to its target, lerpSnap returns the exact target, so scale and
     * fade reach exactly 0 or 1. The checks against zero in renderBubbles depend on that.
     */
    private static final float SNAP_EPSILON = 0.01f;

    /**
     * Per-key state: upsertBubble sets the anchor, radius and lines, onClientTick sets visible,
     * and renderBubbles animates fade from 0 to 1 and scale between ICON_FULL_SIZE and 0.
     */
    private static final class Bubble {
        double anchorX;
        double anchorY;
        double anchorZ;
        double radius;
        String[] lines;
        boolean visible;
        float fade;
        float scale = ICON_FULL_SIZE;
    }

    /**
     * Plain HashMap with no locking; the disconnect handler hands its clear to client.execute
     * instead of clearing from the callback directly.
     */
    private static final Map<String, Bubble> bubbles = new HashMap<>();
    /**
     * Compared by identity with field_1687 each tick to detect a world change.
     */
    private static Object lastWorld;
    /**
     * Zero until the first frame, which therefore gets dt 0 and no animation step.
     */
    private static long lastFrameNanos;

    private RiddleBubbles() {
    }

    public static void registerEvents() {
        WorldRenderEvents.AFTER_ENTITIES.register(RiddleBubbles::renderBubbles);
        ClientTickEvents.END_CLIENT_TICK.register(RiddleBubbles::onClientTick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(bubbles::clear));
    }

    /**
     * Requires the members key, x, y, z, radius and text, since Gson's get returns null for a
     * missing member and the chained call then throws. Keys that are empty or longer than 128
     * chars are ignored. An existing bubble keeps its fade and scale, so an update does not
     * restart its animation.
     */
    public static void upsertBubble(JsonObject entry) {
        String key = entry.get("key").getAsString();
        if (key.isEmpty() || key.length() > 128) {
            return;
        }
        Bubble bubble = bubbles.getOrDefault(key, new Bubble());
        bubble.anchorX = entry.get("x").getAsDouble();
        bubble.anchorY = entry.get("y").getAsDouble();
        bubble.anchorZ = entry.get("z").getAsDouble();
        // Radius is clamped to [1, 32]: 0.2 becomes 1 and 50 becomes 32.
        bubble.radius = Math.max(1.0D, Math.min(32.0D, entry.get("radius").getAsDouble()));
        String text = entry.get("text").getAsString();
        // Text over 1000 chars becomes a single cut line and is not split on newlines. Otherwise
        // split drops trailing empty lines, so "a\n\nb" gives three lines but "a\n" gives one.
        bubble.lines = text.length() > 1_000 ? new String[]{text.substring(0, 1_000)} : text.split("\n");
        // A new bubble goes into the map only now that all its fields are read.
        bubbles.put(key, bubble);
        // Records the current world, so the next tick does not see it as new and clear the bubble
        // that was just added.
        lastWorld = class_310.method_1551().field_1687;
    }

    /**
     * Unknown keys are a no-op.
     */
    public static void removeBubble(JsonObject entry) {
        bubbles.remove(entry.get("key").getAsString());
    }

    /**
     * Clears all bubbles when field_1687 changes identity, including to or from null. The range
     * test compares squared distances, so no square root is taken: an offset of (3, 4, 0) with
     * radius 5 gives 25 <= 25, which counts as visible.
     */
    private static void onClientTick(class_310 client) {
        if (client.field_1687 != lastWorld) {
            bubbles.clear();
            lastWorld = client.field_1687;
        }
        if (client.field_1724 == null) {
            return;
        }
        for (Bubble bubble : bubbles.values()) {
            double dx = bubble.anchorX - client.field_1724.method_23317();
            double dy = bubble.anchorY - client.field_1724.method_23318();
            double dz = bubble.anchorZ - client.field_1724.method_23321();
            bubble.visible = dx * dx + dy * dy + dz * dz <= bubble.radius * bubble.radius;
        }
    }

    /**
     * Moves value a fraction factor of the way to target. For example, 1.5 toward 0 with factor
     * 0.25 gives 1.125, and 0.008 toward 0 snaps straight to 0.
     */
    private static float lerpSnap(float value, float target, float factor) {
        value += (target - value) * factor;
        return Math.abs(target - value) < SNAP_EPSILON ? target : value;
    }

    private static void renderBubbles(WorldRenderContext context) {
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.25 so a stall cannot jump an animation.
        float dt = lastFrameNanos == 0L ? 0.0f : Math.min(0.25f, (now - lastFrameNanos) / 1_000_000_000f);
        lastFrameNanos = now;
        // The timestamp is updated before this return, so dt is always measured from the previous
        // frame even while the map is empty.
        if (bubbles.isEmpty()) {
            return;
        }

        class_12075 cameraState = context.worldState().field_63082;
        if (cameraState == null || cameraState.field_63081 == null || context.consumers() == null) {
            return;
        }
        class_2960 questionTexture = CognitionTextures.getId("riddle/question.png");
        class_2960 leftTexture = CognitionTextures.getId("riddle/bubble_left.png");
        class_2960 middleTexture = CognitionTextures.getId("riddle/bubble_middle.png");
        class_2960 rightTexture = CognitionTextures.getId("riddle/bubble_right.png");
        // A missing texture skips the whole frame, so animations also stop advancing.
        if (questionTexture == null || leftTexture == null || middleTexture == null || rightTexture == null) {
            return;
        }

        // Доля сближения за кадр, не зависящая от FPS.
        float factor = 1.0f - (float) Math.pow(0.75, dt * 20.0f);
        class_243 camera = cameraState.field_63078;
        class_4587 matrices = context.matrices();
        class_327 textRenderer = class_310.method_1551().field_1772;

        // With factor = 1 - 0.75^(20·dt), one 0.05 s frame covers 25% of the gap, and two 0.025 s
        // frames cover the same total.
        for (Bubble bubble : bubbles.values()) {
            // Fade rises only after the icon has fully shrunk, and falls whenever the bubble is
            // out of range. While visible with the icon still shrinking, fade is left as it is.
            if (bubble.visible && bubble.scale <= 0.0f) {
                bubble.fade = lerpSnap(bubble.fade, 1.0f, factor);
            } else if (!bubble.visible) {
                bubble.fade = lerpSnap(bubble.fade, 0.0f, factor);
            }
            // Stays true during fade-out, so the icon only starts growing back once fade has
            // snapped to exactly 0.
            boolean expanded = bubble.visible || bubble.fade > 0.0f;
            bubble.scale = lerpSnap(bubble.scale, expanded ? 0.0f : ICON_FULL_SIZE, factor);

            matrices.method_22903();
            // Positions are made camera-relative and raised by ANCHOR_Y_OFFSET, then rotated by
            // field_63081 so every quad follows the camera's orientation.
            matrices.method_22904(bubble.anchorX - camera.field_1352, bubble.anchorY + ANCHOR_Y_OFFSET - camera.field_1351,
                    bubble.anchorZ - camera.field_1350);
            matrices.method_22907(cameraState.field_63081);
            class_4587.class_4665 entry = matrices.method_23760();

            // The icon is a square of side scale, drawn until scale reaches 0.
            if (bubble.scale > 0.0f) {
                drawQuad(context.consumers().method_73477(class_12249.method_76022(questionTexture)),
                        entry, 0.0f, 0.0f, bubble.scale, bubble.scale, 0.0f);
            }
            // The bubble and the icon are never drawn together, because the bubble needs scale to
            // be exactly 0.
            if (expanded && bubble.scale <= 0.0f && bubble.fade > 0.0f) {
                renderBubble(context, matrices, textRenderer, bubble,
                        leftTexture, middleTexture, rightTexture);
            }
            // Pops the pose pushed at the start of this iteration, keeping the stack balanced for
            // each bubble.
            matrices.method_22909();
        }
    }

    /**
     * Builds the bubble from a left cap, middle segments and a right cap, with every offset and
     * size multiplied by fade so it grows out of the anchor. For two lines at fade 1, lineHeight
     * is 0.18, bubbleHeight 0.86 and segmentWidth about 0.573. A widest line of 100 gives
     * textWidth 2.0, so middleCount is ceil(3.49) = 4 and bubbleWidth is 6 × 0.573 = 3.44.
     */
    private static void renderBubble(WorldRenderContext context, class_4587 matrices, class_327 textRenderer, Bubble bubble,
                                     class_2960 leftTexture, class_2960 middleTexture, class_2960 rightTexture) {
        float fade = bubble.fade;
        float textScale = 0.02f * fade;
        // 9 — высота строки шрифта.
        float lineHeight = 9.0f * textScale;
        float bubbleHeight = lineHeight * bubble.lines.length + 0.5f;
        float textWidth = 0.0f;
        for (String line : bubble.lines) {
            textWidth = Math.max(textWidth, textRenderer.method_1727(line) * 0.02f);
        }
        float segmentWidth = bubbleHeight / 1.5f;
        // At least one middle segment is drawn, even when every line is empty.
        int middleCount = Math.max(1, (int) Math.ceil(textWidth / segmentWidth));
        float bubbleWidth = (middleCount + 2) * segmentWidth;

        class_4587.class_4665 entry = matrices.method_23760();
        // The left cap is centred half a segment in from the left edge. The middle segments follow
        // it one segment apart, and the right cap mirrors the left.
        drawQuad(context.consumers().method_73477(class_12249.method_76022(leftTexture)),
                entry, (-bubbleWidth / 2.0f + segmentWidth / 2.0f) * fade, 0.0f,
                segmentWidth * fade, bubbleHeight * fade, 0.0f);
        class_4588 middle = context.consumers().method_73477(class_12249.method_76022(middleTexture));
        for (int i = 0; i < middleCount; i++) {
            drawQuad(middle, entry, (-bubbleWidth / 2.0f + segmentWidth * 1.5f + i * segmentWidth) * fade, 0.0f,
                    segmentWidth * fade, bubbleHeight * fade, 0.0f);
        }
        drawQuad(context.consumers().method_73477(class_12249.method_76022(rightTexture)),
                entry, (bubbleWidth / 2.0f - segmentWidth / 2.0f) * fade, 0.0f,
                segmentWidth * fade, bubbleHeight * fade, 0.0f);

        // Text is only drawn once fade reaches 0.6, so it never appears over a barely opened
        // bubble.
        if (fade < 0.6f) {
            return;
        }
        // Centres the block of lines vertically, lifted by 0.075. With two lines of 0.18, the
        // first sits at 0.165 and the second at -0.015.
        float firstLineY = (bubble.lines.length * lineHeight - lineHeight) / 2.0f + 0.075f;
        for (int i = 0; i < bubble.lines.length; i++) {
            String line = bubble.lines[i];
            matrices.method_22903();
            // The 0.01 z offset places the text just in front of the bubble quads.
            matrices.method_46416(0.0f, firstLineY - i * lineHeight, 0.01f);
            // The negative Y factor flips the vertical axis for the glyph coordinates.
            matrices.method_22905(textScale, -textScale, textScale);
            // Shifting x by half the line's width centres each line on the anchor; the light value
            // is the same constant drawQuad uses.
            textRenderer.method_27522(class_2561.method_43470(line), -textRenderer.method_1727(line) / 2.0f, 0.0f, -1,
                    false, matrices.method_23760().method_23761(), context.consumers(), class_327.class_6415.field_33993,
                    0, 15728880);
            matrices.method_22909();
        }
    }

    /**
     * Emits the rectangle twice, the second time in reversed vertex order, so it shows from both
     * sides. The texture's v coordinate is 1 on the top edge (smaller y) and 0 on the bottom.
     */
    private static void drawQuad(class_4588 consumer, class_4587.class_4665 entry,
                                 float centerX, float centerY, float width, float height, float centerZ) {
        int light = 15728880;
        int color = -1;
        float left = centerX - width / 2.0f;
        float right = centerX + width / 2.0f;
        float top = centerY - height / 2.0f;
        float bottom = centerY + height / 2.0f;
        consumer.method_56824(entry, left, top, centerZ).method_39415(color).method_22913(0.0f, 1.0f).method_60803(light);
        consumer.method_56824(entry, right, top, centerZ).method_39415(color).method_22913(1.0f, 1.0f).method_60803(light);
        consumer.method_56824(entry, right, bottom, centerZ).method_39415(color).method_22913(1.0f, 0.0f).method_60803(light);
        consumer.method_56824(entry, left, bottom, centerZ).method_39415(color).method_22913(0.0f, 0.0f).method_60803(light);
        consumer.method_56824(entry, left, bottom, centerZ).method_39415(color).method_22913(0.0f, 0.0f).method_60803(light);
        consumer.method_56824(entry, right, bottom, centerZ).method_39415(color).method_22913(1.0f, 0.0f).method_60803(light);
        consumer.method_56824(entry, right, top, centerZ).method_39415(color).method_22913(1.0f, 1.0f).method_60803(light);
        consumer.method_56824(entry, left, top, centerZ).method_39415(color).method_22913(0.0f, 1.0f).method_60803(light);
    }
}
