/*
 * Keeps a client-side copy of interact points that the server syncs within a session, draws a
 * camera-facing ring for each one, shows a prompt or option panel for the point the player aims
 * at, and sends a "use" action when the player presses the interact key. A sync message only
 * applies after an "ip_reset" message has set the session. Later messages must carry that same
 * session string. Each world frame, renderWorld picks the aimed-at point and stores it in
 * hoveredPoint. The client tick, the scroll hook and the HUD all act on that last rendered choice.
 * All state lives in static fields shared by these callbacks.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1109;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_9779;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side interact points sent by the server: draws their ring markers, shows a prompt or option
 * panel for the point the player aims at, and sends a {@code use} operation when the interact key is pressed.
 */
public final class InteractHandler {
    /**
     * Caps how many distinct ids the map can hold. Once the cap is reached, sync messages with new
     * ids are skipped, but points that already exist still get their updates.
     */
    private static final int maxPoints = 256;
    // Ring geometry in world units, per one unit of the marker's server-sent scale.
    private static final float ringMinRadius = 0.085f;
    /**
     * A fully hovered ring is 15% larger: outerRadius is multiplied by 1 + 0.15 * hoverLerp.
     */
    private static final float pulseScale = 0.15f;
    /**
     * Each ring is built from 64 quads. The tables hold 65 entries so the last segment can read
     * index 64, which is the angle TAU and closes the circle.
     */
    private static final int ringSegments = 64;
    // Ring colours: idle, and fully hovered.
    private static final int colorIdle = -1061241154;
    private static final int colorHovered = -335544321;
    // Radius growth with distance, so far markers keep a visible size on screen.
    private static final float perspectiveScale = 0.011f;
    // Width of the soft rim per unit of distance.
    private static final float rimWidthPerDistance = 0.0016f;

    /**
     * Mutable state for one server id. When a point is deleted it is only flagged as removed, and
     * it stays in the map until renderWorld has faded visibleAmount down to zero.
     */
    private static final class InteractPoint {
        final int id;
        /**
         * Both values are clamped when the point is synced: range to [1, 8] with a default of 4.5,
         * and scale to [0.3, 4] with a default of 1.
         */
        double posX, posY, posZ, range, scale = 1.0;
        String name = "", action = "", key = "";
        String[] options = new String[0];
        int selectedIndex;
        // Eased hover and visibility amounts, and the smoothed selection position of the option panel.
        float hoverAmount, visibleAmount, scrollIndex;
        boolean removed, visible;
        /**
         * Starts at 0, so the line-of-sight test runs on the first frame in which the point is
         * seen.
         */
        long lastVisCheckNanos;
        InteractPoint(int id) { this.id = id; }
    }

    /**
     * One layer is shared by every ring quad, and renderWorld draws it once after the loop.
     */
    private static final class_1921 ringLayer = class_12249.method_76001();
    // Precomputed unit circle for the ring segments.
    private static final float[] cosTable = new float[ringSegments + 1], sinTable = new float[ringSegments + 1];
    static {
        // The bound is inclusive, so entry 64 repeats angle 0 at TAU.
        for (int i = 0; i <= ringSegments; i++) {
            double angle = Math.TAU * i / ringSegments;
            cosTable[i] = (float) Math.cos(angle);
            sinTable[i] = (float) Math.sin(angle);
        }
    }

    /**
     * The map keeps insertion order. Because hover picking uses a strict "<", a tie in angle goes
     * to the point that was added first.
     */
    private static final Map<Integer, InteractPoint> points = new LinkedHashMap<>();
    /**
     * An empty session means no reset has arrived yet. While it is empty, sync messages are
     * ignored and the tick never sends.
     */
    private static String session = "";
    /**
     * sequence counts sent actions and goes back to 0 on reset. The world pass and the HUD pass
     * keep separate clocks because each one computes its own frame delta. A clock value of 0 makes
     * the first delta 0.
     */
    private static long sequence, lastSendMillis, lastRenderNanos, lastHudNanos;
    private static LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    private static class_304 interactKey;
    /**
     * renderWorld writes this field. The tick, scroll and HUD code read it, so they always act on
     * the previous rendered frame's target.
     */
    private static InteractPoint hoveredPoint;
    // Snapshot of the prompt's point and texts, kept while it fades out.
    private static InteractPoint shownPoint;
    private static float shownFade;
    private static String shownName = "", shownAction = "", shownKey = "";
    /**
     * These are the previous tick's states, used for edge detection: one arrow step per press, and
     * one interact press per hold of the use key.
     */
    private static boolean upHeld, downHeld, useKeyHeld;

    // Physical state of the use key, read directly from GLFW.
    private static boolean isUseKeyHeld(class_310 client) {
        // Resolves the key currently bound to the use action so its physical state can be polled
        // even after the binding's own pressed flag has been cleared.
        class_3675.class_306 key = class_3675.method_15981(client.field_1690.field_1904.method_1428());
        long window = client.method_22683().method_4490();
        // A mouse-type key is polled as a mouse button. Any other key is polled as a keyboard key,
        // and a negative key code always counts as not held.
        if (key.method_1442() == class_3675.class_307.field_1672)
            return GLFW.glfwGetMouseButton(window, key.method_1444()) == GLFW.GLFW_PRESS;
        return key.method_1444() >= 0 && GLFW.glfwGetKey(window, key.method_1444()) == GLFW.GLFW_PRESS;
    }

    private InteractHandler() {}

    /**
     * Must run once before any of the hooks fire. Until it has run, interactKey is null and
     * onClientTick does nothing.
     */
    public static void register() {
        interactKey = KeyBindingHelper.registerKeyBinding(new class_304("key.workshop47mc.interact", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F, WorkshopKeyCategory.getKeyCategory()));
        ClientTickEvents.START_CLIENT_TICK.register(InteractHandler::onClientTick);
        WorldRenderEvents.END_MAIN.register(InteractHandler::renderWorld);
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, class_2960.method_60655("workshop47mc", "interact_points"), InteractHandler::renderHud);
        // Resetting on both disconnect and join keeps points and the session from one server from
        // carrying over to the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    /**
     * Clears the session and all points but leaves the theme and the held-key flags untouched. The
     * theme only changes on the next "ip_reset".
     */
    private static void reset() {
        session = "";
        sequence = 0;
        points.clear();
        hoveredPoint = null;
        shownPoint = null;
        shownFade = 0;
    }

    static void onServerMessage(String messageSession, String type, JsonObject payload) {
        // The reset itself starts the session; every other message must then match it.
        if (type.equals("ip_reset")) {
            reset();
            session = messageSession;
            // Only the exact value "v1" selects the V1 theme. A missing or different value falls
            // back to the default theme.
            theme = payload.has("theme") && payload.get("theme").getAsString().equals("v1") ? LeaderboardScreen.V1_THEME : LeaderboardScreen.DEFAULT_THEME;
            return;
        }
        // Messages carrying an older or different session are dropped.
        if (!messageSession.equals(session)) return;
        if (!type.equals("ip_sync")) return;
        // Deletions are applied before additions. A payload that deletes and re-adds the same id
        // therefore leaves that point present and not removed.
        if (payload.has("del")) for (JsonElement element : payload.getAsJsonArray("del")) {
            InteractPoint point = points.get(element.getAsInt());
            if (point != null) point.removed = true;
        }
        if (payload.has("add")) for (JsonElement element : payload.getAsJsonArray("add")) {
            JsonObject data = element.getAsJsonObject();
            int id = data.get("id").getAsInt();
            InteractPoint point = points.get(id);
            if (point == null) {
                // New ids past the cap are skipped silently. Ids that are already known fall
                // through and get updated.
                if (points.size() >= maxPoints) continue;
                point = new InteractPoint(id);
                points.put(id, point);
            }
            // Re-adding a point that is fading out revives it, and its visibility eases back up
            // from its current value.
            point.removed = false;
            point.posX = data.get("x").getAsDouble();
            point.posY = data.get("y").getAsDouble();
            point.posZ = data.get("z").getAsDouble();
            // For example, s = 10 becomes 4 and s = 0.1 becomes 0.3. When "s" is absent the scale
            // goes back to 1.
            point.scale = data.has("s") ? Math.min(4, Math.max(0.3, data.get("s").getAsDouble())) : 1;
            point.range = data.has("r") ? Math.min(8, Math.max(1, data.get("r").getAsDouble())) : 4.5;
            point.name = data.has("n") ? clampText(data.get("n").getAsString()) : "";
            point.action = data.has("a") ? clampText(data.get("a").getAsString()) : "";
            point.key = data.has("k") ? clampText(data.get("k").getAsString()) : "";
            // At most five options; the selection resets only when the option list changes.
            String[] options = new String[0];
            if (data.has("o")) {
                JsonArray array = data.getAsJsonArray("o");
                // A list of 7 options keeps only the first 5. A missing "o" key gives an empty
                // list.
                options = new String[Math.min(5, array.size())];
                for (int i = 0; i < options.length; i++) options[i] = clampText(array.get(i).getAsString());
            }
            // The arrays are compared by content, so resending the same list keeps the player's
            // current selection and highlight position.
            if (!Arrays.equals(options, point.options)) {
                point.options = options;
                point.selectedIndex = 0;
                point.scrollIndex = 0;
            }
        }
    }

    private static String clampText(String text) {
        // Every server string is cut to its first 64 chars.
        return text.length() > 64 ? text.substring(0, 64) : text;
    }

    private static boolean isActive(InteractPoint point) {
        // A point with an empty action is never drawn as shown, never hovered and never sent.
        return point != null && !point.removed && !point.action.isEmpty();
    }

    // A point without its own key label and with several options shows a selectable option panel.
    private static boolean isCycleable(InteractPoint point) {
        // A point that has its own key label always gets the single-line prompt, and the tick
        // never sends an action for it.
        return isActive(point) && point.key.isEmpty() && point.options.length > 1;
    }

    private static void setSelected(InteractPoint point, int index) {
        // floorMod wraps both ways: with 3 options, index -1 becomes 2 and index 3 becomes 0. The
        // sound plays only when the selection actually changes.
        int selected = Math.floorMod(index, point.options.length);
        if (selected == point.selectedIndex) return;
        point.selectedIndex = selected;
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 1.2f, 0.35f));
    }

    /**
     * Takes the mouse wheel for an option panel on the point the player is looking at.
     *
     * @return whether the scroll was consumed
     */
    public static boolean onScroll(double vertical) {
        class_310 client = class_310.method_1551();
        // The scroll is not consumed when the wheel did not move vertically, a screen is open,
        // there is no player, or RTS mode is active. In those cases it passes on to normal
        // handling.
        if (vertical == 0 || client.field_1755 != null || client.field_1724 == null || Workshop47Client.RTS.active()) return false;
        InteractPoint point = hoveredPoint;
        if (!isCycleable(point)) return false;
        // A positive vertical value moves the selection one row up, to a lower index.
        setSelected(point, point.selectedIndex + (vertical > 0 ? -1 : 1));
        return true;
    }

    // Direct option choice while looking at a cycleable point: hotbar number keys pick an option,
    // the up/down arrows step through them.
    private static void handleOptionKeys(class_310 client) {
        InteractPoint point = hoveredPoint;
        // Only swallow the keys while an option menu is on screen; otherwise pressing the number
        // keys would silently do nothing and break hotbar switching everywhere else.
        if (!isCycleable(point) || client.field_1755 != null || client.field_1724 == null) {
            // Clearing these flags means an arrow key that is already held when a panel appears
            // counts as a fresh press and steps once.
            downHeld = upHeld = false;
            return;
        }
        class_304[] hotbar = client.field_1690.field_1852;
        // Only the hotbar keys up to the option count, at most 5, are drained. Higher hotbar keys
        // keep their normal function.
        for (int slot = 0; slot < Math.min(point.options.length, hotbar.length); slot++) {
            boolean pressed = false;
            while (hotbar[slot].method_1436()) pressed = true;
            if (pressed) setSelected(point, slot);
        }
        // The arrow keys are read as raw key state, so the edge detection below is needed to give
        // one step per press rather than one per tick.
        boolean upPressed = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_UP);
        boolean downPressed = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_DOWN);
        if (upPressed && !upHeld) setSelected(point, point.selectedIndex - 1);
        if (downPressed && !downHeld) setSelected(point, point.selectedIndex + 1);
        upHeld = upPressed;
        downHeld = downPressed;
    }

    private static void onClientTick(class_310 client) {
        // Nothing to do until the key binding has been registered.
        if (interactKey == null) return;
        // Option keys are handled first, so a number key pressed in the same tick changes the
        // option that the send below reports.
        handleOptionKeys(client);
        boolean pressed = false;
        while (interactKey.method_1436()) pressed = true;
        // While the player aims at an option panel, the use key stands in for the interact key.
        // This only applies when a session exists, no screen is open and RTS mode is off.
        if (client.field_1755 == null && client.field_1724 != null && !session.isEmpty() && isCycleable(hoveredPoint)
                && !Workshop47Client.RTS.active() && (client.field_1690.field_1904.method_1436() || client.field_1690.field_1904.method_1434())) {
            // While aiming at an option panel the use key acts as the interact key: its queued clicks
            // are swallowed and one press counts per hold.
            while (client.field_1690.field_1904.method_1436()) { }
            if (!useKeyHeld) pressed = true;
            useKeyHeld = true;
            // Clears the use binding's pressed state so that holding the key doesn't also carry
            // out its normal action.
            client.field_1690.field_1904.method_23481(false);
        }
        // Because the binding's state was cleared, release is detected from the physical key
        // instead. useKeyHeld stays true until the key is actually let go.
        if (useKeyHeld && !isUseKeyHeld(client)) useKeyHeld = false;
        if (!pressed || client.field_1755 != null || client.field_1724 == null || session.isEmpty()) return;
        InteractPoint point = hoveredPoint;
        // Inactive points and points with their own key label get no action from this handler.
        if (!isActive(point) || !point.key.isEmpty()) return;
        // Swallow clicks of keys bound to the same physical key as the interact key.
        drainSharedKeyClicks(client.field_1690.field_1831);
        drainSharedKeyClicks(class_304.method_65807("key.workshop47mc.inspect"));
        long now = System.currentTimeMillis();
        // Presses arriving within 150 ms of the last send are dropped, not queued. For example,
        // presses at 0 ms and 100 ms send only once.
        if (now - lastSendMillis < 150 || !ClientPlayNetworking.canSend(ActionSender.ChoicePayload.ID)) return;
        lastSendMillis = now;
        JsonObject action = new JsonObject();
        action.addProperty("v", 1);
        action.addProperty("session", session);
        // The counter is incremented before use, so the first action after a reset carries seq 1.
        action.addProperty("seq", ++sequence);
        action.addProperty("op", "use");
        // For a cycleable point 12 with option 2 selected, the key is "12:2". For any other point
        // it is just "12". The min keeps the index within the five-option cap.
        action.addProperty("key", isCycleable(point) ? point.id + ":" + Math.min(4, point.selectedIndex) : Integer.toString(point.id));
        // A failed send is ignored, but the sequence number and the send time have already
        // advanced.
        try { ChannelRegistry.sendPayload(new ActionSender.ChoicePayload(action.toString())); }
        catch (RuntimeException ignored) { }
    }

    // Consume queued clicks of the other action key sharing the interact key's physical key, so its
    // vanilla function never sees a press it meant to block.
    private static void drainSharedKeyClicks(class_304 key) {
        if (key == null || key == interactKey) return;
        // Presses are drained only when both bindings map to the same key. A null key or the
        // interact key itself is skipped.
        if (interactKey.method_1428().equals(key.method_1428())) while (key.method_1436()) { }
    }

    // Moves value towards target by at most step.
    private static float approach(float value, float target, float step) {
        // Never overshoots the target. For example, value 0.2, target 1 and step 0.05 give 0.25.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    // Cubic ease-out of a value clamped to [0, 1].
    private static float easeOutCubic(float value) {
        float clamped = Math.max(0, Math.min(1, value));
        // For example, 0.5 gives 1 - 0.125 = 0.875: the value rises fast at first and then slows
        // towards 1.
        return 1 - (1 - clamped) * (1 - clamped) * (1 - clamped);
    }

    private static void renderWorld(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        long nowNanos = System.nanoTime();
        // Capping the delta at 0.1 s stops a frame stall from jumping every animation to its end.
        // The very first frame uses 0.
        float delta = lastRenderNanos == 0 ? 0 : Math.min(0.1f, (nowNanos - lastRenderNanos) / 1_000_000_000f);
        lastRenderNanos = nowNanos;
        // This early return also skips the fade updates below, so the rings' animation amounts
        // freeze until drawing resumes.
        if (client.field_1724 == null || client.field_1687 == null || Workshop47Client.RTS.active() || points.isEmpty()) {
            // The hover target of a marker hidden by a view change must not keep driving the HUD prompt.
            hoveredPoint = null;
            return;
        }
        class_12075 cameraState = context.worldState().field_63082;
        class_243 cameraPos = cameraState.field_63078;
        class_243 eyePos = client.field_1724.method_33571();
        Quaternionf cameraRot = cameraState.field_63081;
        if (cameraPos == null || cameraRot == null) {
            hoveredPoint = null;
            return;
        }

        // Inverse camera rotation maps the world offset into camera space (-z forward, x right, y up).
        Quaternionf invCameraRot = new Quaternionf(cameraRot).conjugate();
        // The camera's right and up axes in world space let each ring be laid out facing the
        // camera.
        Vector3f rightAxis = cameraRot.transform(new Vector3f(1, 0, 0));
        Vector3f upAxis = cameraRot.transform(new Vector3f(0, 1, 0));
        Vector3f forwardAxis = cameraRot.transform(new Vector3f(0, 0, -1));

        // The marker aimed at: the visible point within range at the smallest angle from the view direction.
        InteractPoint hovered = null;
        double nearest = Double.MAX_VALUE;
        boolean paused = client.field_1755 != null;
        Vector3f toPoint = new Vector3f();
        for (InteractPoint point : points.values()) {
            // Line of sight is re-tested about every 80 ms, with a random offset per point.
            if (nowNanos - point.lastVisCheckNanos > 80_000_000L) {
                point.lastVisCheckNanos = nowNanos - (long) (Math.random() * 20_000_000L);
                point.visible = hasLineOfSight(client.field_1687, cameraPos, point);
            }
            // While a screen is open nothing counts as shown, so hoveredPoint becomes null, but
            // the rings keep their fade state.
            boolean shown = !point.removed && point.visible && !paused && !point.action.isEmpty();
            if (shown) {
                toPoint.set((float) (point.posX - cameraPos.field_1352), (float) (point.posY - cameraPos.field_1351), (float) (point.posZ - cameraPos.field_1350));
                invCameraRot.transform(toPoint);
                // Points less than 0.05 in front of the camera, or behind it, are never hovered.
                // The range is measured from the player's eye, not from the camera.
                double depth = -toPoint.z;
                if (depth > 0.05 && eyePos.method_1028(point.posX, point.posY, point.posZ) <= point.range * point.range) {
                    double lateral = Math.sqrt(toPoint.x * toPoint.x + toPoint.y * toPoint.y);
                    double angle = Math.toDegrees(Math.atan2(lateral, depth));
                    // Close to the line of sight, or else within 6 degrees of it.
                    if (!(lateral > 0.45 + depth * 0.03 && angle > 6) && angle < nearest) {
                        nearest = angle;
                        hovered = point;
                    }
                }
            }
        }
        hoveredPoint = hovered;

        class_4597 consumers = context.consumers();
        class_4587 matrices = context.matrices();
        if (consumers == null || matrices == null) return;
        if (consumers instanceof class_4597.class_4598 vanillaConsumers) vanillaConsumers.method_22993();
        class_4588 ringBuffer = consumers.method_73477(ringLayer);
        class_4587.class_4665 matrixEntry = matrices.method_23760();

        Iterator<InteractPoint> iterator = points.values().iterator();
        while (iterator.hasNext()) {
            InteractPoint point = iterator.next();
            // Visibility changes at 6 units per second and hover at 8, so a full fade takes about
            // 1/6 s and 1/8 s respectively.
            point.visibleAmount = approach(point.visibleAmount, point.removed || !point.visible ? 0 : 1, delta * 6);
            point.hoverAmount = approach(point.hoverAmount, point == hovered ? 1 : 0, delta * 8);
            // A removed point leaves the map only after it has fully faded out. It is removed
            // through the iterator while the loop is walking the map.
            if (point.removed && point.visibleAmount <= 0) {
                iterator.remove();
                continue;
            }
            if (point.visibleAmount <= 0) continue;

            float centerX = (float) (point.posX - cameraPos.field_1352);
            float centerY = (float) (point.posY - cameraPos.field_1351);
            float centerZ = (float) (point.posZ - cameraPos.field_1350);
            float hoverLerp = easeOutCubic(point.hoverAmount);
            float revealLerp = easeOutCubic(point.visibleAmount);
            float distance = (float) Math.sqrt(centerX * centerX + centerY * centerY + centerZ * centerZ);
            // The rim width grows with distance: at distance 10 it is 0.016, and it is never below
            // 0.002.
            float rimWidth = Math.max(0.002f, distance * rimWidthPerDistance);
            // Example: scale 1 at distance 20 gives max(0.085, 0.22) = 0.22. That becomes 0.253
            // when fully hovered and fully revealed, and is reduced to 70% at the start of a
            // reveal.
            float outerRadius = Math.max(ringMinRadius * (float) point.scale, distance * perspectiveScale) * (1 + pulseScale * hoverLerp) * (0.7f + 0.3f * revealLerp);
            // The ring band is the outer 20% of the radius.
            float innerRadius = outerRadius * 0.8f;
            // Skip markers entirely behind the camera.
            if (centerX * forwardAxis.x + centerY * forwardAxis.y + centerZ * forwardAxis.z < -outerRadius - rimWidth) continue;

            // The colour shifts towards the hover colour as hover grows, and its alpha is scaled
            // by the reveal amount.
            int baseColor = withAlpha(blendColor(colorIdle, colorHovered, hoverLerp), revealLerp);
            int rimColor = withAlpha(baseColor, 0.45f);
            drawRing(ringBuffer, matrixEntry, centerX, centerY, centerZ, rightAxis, upAxis, outerRadius, innerRadius, baseColor);
            // Anti-aliasing-style softened edges: a faded rim just outside each ring border.
            drawRing(ringBuffer, matrixEntry, centerX, centerY, centerZ, rightAxis, upAxis, outerRadius + rimWidth, outerRadius, rimColor);
            drawRing(ringBuffer, matrixEntry, centerX, centerY, centerZ, rightAxis, upAxis, innerRadius, Math.max(0, innerRadius - rimWidth), rimColor);
            // Hovered markers grow an inner disc.
            if (hoverLerp > 0.01f) {
                // At full hover the disc radius is 0.8 - 0.32 = 0.48 of the outer radius, leaving
                // a gap inside the ring.
                float discRadius = (innerRadius - outerRadius * 0.32f) * hoverLerp;
                drawRing(ringBuffer, matrixEntry, centerX, centerY, centerZ, rightAxis, upAxis, discRadius, 0, baseColor);
                drawRing(ringBuffer, matrixEntry, centerX, centerY, centerZ, rightAxis, upAxis, discRadius + rimWidth, discRadius, rimColor);
            }
        }
        if (consumers instanceof class_4597.class_4598 vanillaConsumers2) vanillaConsumers2.method_22994(ringLayer);
    }

    // Line of sight from the camera to the marker; hits within the marker's own radius don't count.
    private static boolean hasLineOfSight(class_638 world, class_243 from, InteractPoint point) {
        class_243 marker = new class_243(point.posX, point.posY, point.posZ);
        double directDistance = from.method_1022(marker);
        // The marker's own radius: a scale of 1 gives 0.95. A camera inside that radius always
        // sees the marker.
        double own = 0.5 + 0.45 * point.scale;
        if (directDistance <= own) return true;
        Double hit = class_1922.method_17744(from, marker, world, (view, pos) -> {
            class_2680 state = view.method_8320(pos);
            // Air, two exempt block types and blocks with an empty shape are ignored.
            if (state.method_26215() || state.method_27852(class_2246.field_10499) || state.method_27852(class_2246.field_31037)) return null;
            class_265 shape = state.method_26220(view, pos);
            if (shape.method_1110()) return null;
            class_3965 ray = shape.method_1092(from, marker, pos);
            // The value returned is the distance from the camera to the first hit on this block's
            // shape, or null to keep walking the segment.
            return ray == null ? null : ray.method_17784().method_1022(from);
        }, missing -> null);
        // Hits inside the marker's own radius don't count. Example: with distance 5 and own radius
        // 0.95, a hit at 4.2 keeps the point visible, while a hit at 3 hides it.
        return hit == null || hit >= directDistance - own;
    }

    private static void drawRing(class_4588 buffer, class_4587.class_4665 entry, float centerX, float centerY, float centerZ, Vector3f rightAxis, Vector3f upAxis, float outer, float inner, int color) {
        // Skip tiny or fully transparent rings.
        if (outer <= 0.001f || color >>> 24 == 0) return;
        // Each segment emits one quad, in the order inner, outer, next outer, next inner. When
        // inner is 0, every inner vertex lands on the centre and the ring becomes a filled disc.
        for (int i = 0; i < ringSegments; i++) {
            float cos0 = cosTable[i], sin0 = sinTable[i];
            float cos1 = cosTable[i + 1], sin1 = sinTable[i + 1];
            drawRingVertex(buffer, entry, centerX, centerY, centerZ, rightAxis, upAxis, cos0 * inner, sin0 * inner, color);
            drawRingVertex(buffer, entry, centerX, centerY, centerZ, rightAxis, upAxis, cos0 * outer, sin0 * outer, color);
            drawRingVertex(buffer, entry, centerX, centerY, centerZ, rightAxis, upAxis, cos1 * outer, sin1 * outer, color);
            drawRingVertex(buffer, entry, centerX, centerY, centerZ, rightAxis, upAxis, cos1 * inner, sin1 * inner, color);
        }
    }

    private static void drawRingVertex(class_4588 buffer, class_4587.class_4665 entry, float centerX, float centerY, float centerZ, Vector3f rightAxis, Vector3f upAxis, float right, float up, int color) {
        // Each vertex is the centre moved by right * right-axis plus up * up-axis, which keeps the
        // ring facing the camera.
        buffer.method_56824(entry, centerX + rightAxis.x * right + upAxis.x * up, centerY + rightAxis.y * right + upAxis.y * up, centerZ + rightAxis.z * right + upAxis.z * up)
                .method_39415(color)
                .method_60803(15_728_880);
    }

    private static void renderHud(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        long nowNanos = System.nanoTime();
        float delta = lastHudNanos == 0 ? 0 : Math.min(0.1f, (nowNanos - lastHudNanos) / 1_000_000_000f);
        lastHudNanos = nowNanos;
        // With no player, the HUD hidden or RTS mode active, the prompt and its snapshot are
        // dropped at once.
        if (client.field_1724 == null || client.field_1690.field_1842 || Workshop47Client.RTS.active()) {
            // F1 must clear the prompt immediately, not drift it out over a couple of frames.
            shownFade = 0;
            shownPoint = null;
            return;
        }
        // Only an active hovered point can start or hold a prompt. Anything else makes the current
        // prompt fade out.
        InteractPoint target = isActive(hoveredPoint) ? hoveredPoint : null;
        if (target != null) {
            // The snapshot is refreshed whenever the target or its texts change. When a point is
            // deleted, the prompt therefore fades out still showing its last texts.
            if (shownPoint != target || !shownName.equals(target.name) || !shownAction.equals(target.action) || !shownKey.equals(target.key)) {
                // Start the fade from zero when nothing was shown.
                if (shownPoint == null || shownFade <= 0) shownFade = 0;
                shownPoint = target;
                shownName = target.name;
                shownAction = target.action;
                shownKey = target.key;
            }
            // The prompt fades in at 5.5 per second, taking about 0.18 s, and fades out at 6 per
            // second.
            shownFade = Math.min(1, shownFade + delta * 5.5f);
        } else {
            shownFade = Math.max(0, shownFade - delta * 6);
            if (shownFade <= 0) shownPoint = null;
        }
        // The choice of panel uses the snapshot point's live key and options. The title bar uses
        // the snapshot strings, so it can still be drawn after shownPoint has been cleared.
        if (shownFade > 0 && shownPoint != null && shownPoint.key.isEmpty() && shownPoint.options.length > 1) drawPanel(context, client, shownPoint, easeOutCubic(shownFade), delta);
        else if (shownFade > 0 && !shownAction.isEmpty()) drawTitleBar(context, client, easeOutCubic(shownFade));
    }

    // Blends two ARGB colours channel by channel.
    private static int blendColor(int from, int to, float amount) {
        // Example: blending channel 0x00 towards 0xFF at 0.5 gives round(127.5) = 128, which is
        // 0x80. With amount in [0, 1], every channel stays in 0–255.
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
            result |= Math.round(a + (b - a) * amount) << shift;
        }
        return result;
    }

    // Draws text with shadow, but private-use glyphs without shadow and in their own colour.
    private static void drawSegmentedText(class_332 context, class_327 font, String text, int x, int y, int pixelColor, int emojiColor) {
        int segmentStart = 0;
        // The loop runs one step past the end so the final plain chunk is flushed.
        for (int i = 0; i <= text.length(); i++) {
            // Only chars in the Basic Multilingual Plane's private use area, U+E000 to U+F8FF, are
            // treated as glyphs.
            boolean emoji = i < text.length() && text.charAt(i) >= '\uE000' && text.charAt(i) <= '\uF8FF';
            if (i == text.length() || emoji) {
                if (i > segmentStart) {
                    String chunk = text.substring(segmentStart, i);
                    context.method_51433(font, chunk, x, y, pixelColor, true);
                    x += font.method_1727(chunk);
                }
                if (emoji) {
                    String glyph = String.valueOf(text.charAt(i));
                    context.method_51433(font, glyph, x, y, emojiColor, false);
                    x += font.method_1727(glyph);
                }
                segmentStart = i + 1;
            }
        }
    }

    private static int withAlpha(int argb, float alphaFactor) {
        // Scales only the top byte and keeps RGB. Example: alpha 0xFF with factor 0.5 gives
        // round(127.5) = 128. The factor is clamped to [0, 1].
        return (Math.round((argb >>> 24) * Math.max(0, Math.min(1, alphaFactor))) << 24) | (argb & 0xFFFFFF);
    }

    // Option panel in the bottom-left corner: an optional header with the point's name, one row per
    // option, and a sliding highlight on the selected one.
    private static void drawPanel(class_332 context, class_310 client, InteractPoint point, float visible, float delta) {
        class_327 font = client.field_1772;
        LeaderboardScreen.Theme palette = theme;
        // The interact key's display name, upper-cased, labels the selected row.
        String keyLabel = "[" + interactKey.method_16007().getString().toUpperCase(Locale.ROOT) + "]";
        int count = point.options.length, rowHeight = 20, headerHeight = point.name.isEmpty() ? 0 : 16, padding = 4;
        int keyWidth = font.method_1727(keyLabel), labelWidth = 0;
        for (String option : point.options) labelWidth = Math.max(labelWidth, font.method_1727(option));
        int screenWidth = context.method_51421();
        // Example: a screen 480 wide gives 240 - 109 = 131.
        int maxWidth = screenWidth / 2 - 91 - 12 - 6;
        // The width fits the key, the widest option and about 26 px of margins. It is never less
        // than 120, and it only goes past maxWidth when maxWidth is itself under 120.
        int width = Math.min(Math.max(120, 8 + keyWidth + 6 + labelWidth + 12), Math.max(120, maxWidth));
        if (headerHeight > 0) width = Math.max(width, Math.min(maxWidth, font.method_1727(point.name) + 16));
        // Example: 3 options with a name give 8 + 16 + 60 = 84 px.
        int fullHeight = padding * 2 + headerHeight + count * rowHeight;
        // Bottom-left corner of the screen.
        int left = 6, top = context.method_51443() - 6 - fullHeight;
        // The pane starts 12 px wide and unfolds to full width as visible goes from 0 to 1.
        int paneWidth = Math.max(12, Math.round(width * visible));
        // The frame reaches full opacity at visible ≈ 0.71, before the pane has finished opening.
        float fadeIn = Math.min(1, visible * 1.4f);
        // Text fades in only over the last part of the opening.
        float contentVisible = Math.max(0, (visible - 0.55f) / 0.45f);

        // The highlight glides towards the selected row.
        point.scrollIndex += (point.selectedIndex - point.scrollIndex) * Math.min(1, delta * 16);
        if (Math.abs(point.selectedIndex - point.scrollIndex) < 0.01f) point.scrollIndex = point.selectedIndex;
        // The pane unfolds horizontally; the scissor clips its content while it opens.
        context.method_44379(left, top, left + paneWidth, top + fullHeight);
        context.method_25294(left, top, left + paneWidth, top + fullHeight, withAlpha(palette.border(), fadeIn));
        // The fill's alpha is forced to 0xF0 before the fade is applied, whatever alpha the
        // theme's colour carries.
        context.method_25294(left + 1, top + 1, left + paneWidth - 1, top + fullHeight - 1, withAlpha(0xF0000000 | (palette.cardTop() & 0xFFFFFF), fadeIn));
        context.method_25294(left + 3, top + 3, left + paneWidth - 3, top + fullHeight - 3, withAlpha(palette.accent(), fadeIn));
        context.method_25294(left + 4, top + 4, left + paneWidth - 4, top + fullHeight - 4, withAlpha(0xF0000000 | (palette.panelTop() & 0xFFFFFF), fadeIn));

        int rowsTop = top + padding + headerHeight;
        if (headerHeight > 0 && contentVisible > 0) {
            context.method_51433(font, font.method_27523(point.name, width - 16), left + 8, top + padding + 4, withAlpha(palette.bodyText(), contentVisible), true);
            context.method_25294(left + 8, rowsTop - 2, left + width - 8, rowsTop - 1, withAlpha(palette.accent(), contentVisible));
        }
        // Selection highlight behind the selected row.
        int hoverTop = Math.round(rowsTop + point.scrollIndex * rowHeight);
        context.method_25294(left + 4, hoverTop + 1, left + paneWidth - 4, hoverTop + rowHeight - 1, withAlpha(0xF0000000 | (palette.highlight() & 0xFFFFFF), fadeIn));
        context.method_25294(left + 4, hoverTop + 1, left + 6, hoverTop + rowHeight - 1, withAlpha(palette.border(), fadeIn));
        if (contentVisible <= 0) {
            context.method_44380();
            return;
        }

        for (int i = 0; i < count; i++) {
            // The 8 px text is centred in a 20 px row, with an offset of 6.
            int rowTop = rowsTop + i * rowHeight, textY = rowTop + (rowHeight - 8) / 2;
            int keyX = left + 10;
            if (i > 0) context.method_25294(left + 10, rowTop, left + width - 10, rowTop + 1, withAlpha(palette.accent(), contentVisible * 0.8f));
            boolean current = i == point.selectedIndex;
            // The selected row shows the interact key label. The other rows show their 1-based
            // number, which matches the hotbar key that picks them.
            String key = current ? keyLabel : String.valueOf(i + 1);
            context.method_51433(font, key, keyX + (keyWidth - font.method_1727(key)) / 2, textY, withAlpha(current ? -1 : palette.bodyText(), contentVisible), true);
            // A label too wide for the row is cut to fit along with a trailing "…", with its end
            // whitespace stripped before the ellipsis.
            String label = font.method_1727(point.options[i]) > width - keyWidth - 26 ? font.method_27523(point.options[i], Math.max(0, width - keyWidth - 26 - font.method_1727("…"))).stripTrailing() + "…" : point.options[i];
            drawSegmentedText(context, font, label, keyX + keyWidth + 6, textY, withAlpha(current ? palette.selectedText() : palette.text(), contentVisible), withAlpha(-1, contentVisible));
        }
        context.method_44380();
    }

    // Single-line prompt with the key label and the point's name and action, in the same corner as the option panel.
    private static void drawTitleBar(class_332 context, class_310 client, float visible) {
        class_327 font = client.field_1772;
        // The point's own key label takes precedence. Without one, the interact key's name is
        // shown.
        String keyLabel = "[" + (shownKey.isEmpty() ? interactKey.method_16007().getString() : shownKey).toUpperCase(Locale.ROOT) + "]";
        int screenWidth = context.method_51421();
        int left = 6, height = 20, top = context.method_51443() - 6 - height;
        // The space left for the label shrinks with the key label's width and never goes below 30.
        int width = Math.max(30, screenWidth / 2 - 91 - 12 - left - 8 - font.method_1727(keyLabel) - 5 - 8);
        // Only the name is shortened, with "…", so that "name: action" fits. The action is always
        // shown in full. With no name, only the action is shown.
        String label = shownName.isEmpty() ? shownAction : ((font.method_1727(shownName) > width - font.method_1727(": " + shownAction) ? font.method_27523(shownName, Math.max(0, width - font.method_1727(": " + shownAction) - font.method_1727("…"))).stripTrailing() + "…" : shownName) + ": " + shownAction);
        // The pane is sized to its content rather than to a fixed width, and it grows with visible
        // from a minimum of 12 px.
        int paneWidth = Math.max(12, Math.round((8 + font.method_1727(keyLabel) + 5 + font.method_1727(label) + 8) * visible));
        LeaderboardScreen.Theme palette = theme;
        float fadeIn = Math.min(1, visible * 1.4f);
        context.method_44379(left, top, left + paneWidth, top + height);
        context.method_25294(left, top, left + paneWidth, top + height, withAlpha(palette.border(), fadeIn));
        context.method_25294(left + 1, top + 1, left + paneWidth - 1, top + height - 1, withAlpha(0xF0000000 | (palette.cardTop() & 0xFFFFFF), fadeIn));
        context.method_25294(left + 3, top + 3, left + paneWidth - 3, top + height - 3, withAlpha(palette.accent(), fadeIn));
        context.method_25294(left + 4, top + 4, left + paneWidth - 4, top + height - 4, withAlpha(0xF0000000 | (palette.panelTop() & 0xFFFFFF), fadeIn));
        // This uses the same timing as the panel: text appears from visible 0.55 onward.
        float contentVisible = Math.max(0, (visible - 0.55f) / 0.45f);
        if (contentVisible > 0) {
            int textY = top + (height - 8) / 2, keyX = left + 8;
            context.method_51433(font, keyLabel, keyX, textY, withAlpha(-1, contentVisible), true);
            drawSegmentedText(context, font, label, keyX + font.method_1727(keyLabel) + 5, textY, withAlpha(palette.text(), contentVisible), withAlpha(-1, contentVisible));
        }
        context.method_44380();
    }
}
