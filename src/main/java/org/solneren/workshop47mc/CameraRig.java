/*
 * Holds one camera target, read from a JSON package's camera object, and works out where a locked
 * camera sits and which way it faces. loadCamera sets or clears the target, and isActive decides
 * whether the rig applies. smoothCameraPosition eases from the player's eye toward a point near
 * the target, and yawTo and pitchTo aim at the target from a given position. All state is static
 * and shared, and reset or a package without a camera object turns the rig off.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;

import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class CameraRig {
    private static final long SMOOTH_DURATION_MS = 1400L;

    private static class_243 cameraTarget;
    private static double distance;
    /**
     * Zero means the easing has not started; the first smoothCameraPosition call replaces it with
     * the current time.
     */
    private static long startTime;
    private static class_243 startPosition;

    private CameraRig() {}

    public static void loadCamera(JsonObject package_) {
        if (package_ == null || !package_.has("camera") || !package_.get("camera").isJsonObject()) {
            cameraTarget = null;
            return;
        }
        JsonObject camera = package_.getAsJsonObject("camera");
        class_243 target = new class_243(
                camera.get("x").getAsDouble(),
                camera.get("y").getAsDouble(),
                camera.get("z").getAsDouble());
        // x, y, z and distance are all read before any field is assigned, so a camera object
        // missing one of them throws and leaves the previous target in place.
        double configuredDistance = class_3532.method_15350(camera.get("distance").getAsDouble(), 2.0, 200.0);
        // The timer restarts only when no target was set; replacing an existing target keeps
        // startTime and startPosition, so the easing is not replayed.
        if (cameraTarget == null) {
            startTime = 0L;
        }
        cameraTarget = target;
        distance = configuredDistance;
    }

    public static boolean isActive() {
        class_310 client = class_310.method_1551();
        return cameraTarget != null
                && client.field_1724 != null
                && client.field_1755 instanceof ChoiceScreen screen
                && screen.hasCameraLock();
    }

    public static void reset() {
        cameraTarget = null;
        startTime = 0L;
    }

    public static class_243 smoothCameraPosition(float tickProgress) {
        class_310 client = class_310.method_1551();
        class_243 playerEye = client.field_1724.method_5836(tickProgress);
        class_243 fromTarget = cameraTarget.method_1020(playerEye);
        double actualDistance = fromTarget.method_1033();
        if (actualDistance < 0.0001D) {
            return playerEye;
        }

        // The factor min(distance, actualDistance) / actualDistance never exceeds 1: an eye 30
        // away with distance 10 gives 1/3, and an eye 5 away gives 1.
        class_243 targetCamera = cameraTarget.method_1020(
                fromTarget.method_1021(Math.min(distance, actualDistance) / actualDistance));
        long now = class_156.method_658();
        if (startTime == 0L) {
            startTime = now;
            startPosition = playerEye;
        }
        // Progress runs from 0 to 1 over SMOOTH_DURATION_MS; for example 350 elapsed gives raw
        // 0.25, which the smoothstep turns into 0.15625.
        double raw = class_3532.method_15350((double) (now - startTime) / SMOOTH_DURATION_MS, 0.0D, 1.0D);
        // Smoothstep easing between the start position and the target camera.
        double eased = raw * raw * (3.0D - 2.0D * raw);
        return startPosition.method_35590(targetCamera, eased);
    }

    public static float yawTo(class_243 cameraPosition) {
        class_243 toTarget = cameraTarget.method_1020(cameraPosition);
        // Subtracting 90 degrees gives a yaw of -90 for a vector with field_1350 of 0 and a
        // positive field_1352.
        return (float) (Math.toDegrees(Math.atan2(toTarget.field_1350, toTarget.field_1352)) - 90.0D);
    }

    public static float pitchTo(class_243 cameraPosition) {
        class_243 toTarget = cameraTarget.method_1020(cameraPosition);
        double horizontal = Math.sqrt(
                toTarget.field_1352 * toTarget.field_1352 + toTarget.field_1350 * toTarget.field_1350);
        // Negated, so a positive field_1351 gives a negative pitch; equal vertical and horizontal
        // parts give -45.
        return (float) -Math.toDegrees(Math.atan2(toTarget.field_1351, horizontal));
    }
}
