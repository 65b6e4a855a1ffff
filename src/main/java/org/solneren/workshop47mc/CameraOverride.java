/*
 * Holds static camera-override state that server JSON payloads set and camera code reads.
 * applyConfig validates and stores on/off, height, yaw and an optional pull target. getEyeHeight
 * and offsetCamera ease in over 500 ms after the override switches on. reset switches the override
 * off and stops the RailGhostManager session.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;

import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * Server-controlled top-down camera: when `on`, the camera is lifted to
 * `height` and faces `yaw`. Optionally it is pulled towards a target point
 * `[cx, cz]`, limited by `slack`.
 */
public final class CameraOverride {
	// Duration of the ease-in when the override switches on:
	// `eye` = 1.6 + (height - 1.6) * ease(t).
	private static final long transitionMs = 500;

	private static boolean enabled;
	private static double height = 12;
	private static float yaw;
	private static long transitionStart;

	// Optional target point the camera is pulled towards.
	private static boolean hasTarget;
	private static double targetX;
	private static double targetZ;
	private static double slack;

	private CameraOverride() {
	}

	public static void applyConfig(JsonObject payload) {
		// Values are read before validation, but no state changes until the finite check passes,
		// so a rejected payload leaves the previous override intact.
		boolean newOn = payload.get("on").getAsBoolean();
		double newHeight = payload.get("height").getAsDouble();
		float newYaw = payload.get("yaw").getAsFloat();
		// Ignore payloads with non-finite values.
		if (!Double.isFinite(newHeight) || !Float.isFinite(newYaw)) {
			return;
		}
		// Switching on starts the transition; switching off is instant.
		if (newOn && !enabled) {
			// Only an off-to-on change restarts the ease, so repeated on payloads keep the current
			// progress.
			transitionStart = class_156.method_658();
		}
		enabled = newOn;
		// Keep server-provided values in a sane range.
		height = class_3532.method_15350(newHeight, 3, 40);
		yaw = class_3532.method_15393(newYaw);

		// `cx`/`cz` are optional; missing or non-finite values leave the camera without a target.
		hasTarget = false;
		if (payload.has("cx") && payload.has("cz")) {
			double cx = payload.get("cx").getAsDouble();
			double cz = payload.get("cz").getAsDouble();
			double newSlack = payload.has("slack") ? payload.get("slack").getAsDouble() : 0;
			if (Double.isFinite(cx) && Double.isFinite(cz) && Double.isFinite(newSlack)) {
				hasTarget = true;
				targetX = cx;
				targetZ = cz;
				// A missing slack means 0, which puts the camera exactly on the target once eased
				// in; the upper limit is 16.
				slack = class_3532.method_15350(newSlack, 0, 16);
			}
		}
	}

	public static void reset() {
		enabled = false;
		hasTarget = false;
		RailGhostManager.stopSession();
	}

	/** Whether the override applies: enabled, with a player and a world present. */
	public static boolean isActive() {
		class_310 client = class_310.method_1551();
		return enabled && client.field_1724 != null && client.field_1687 != null;
	}

	public static float getYaw() {
		return yaw;
	}

	public static double getEyeHeight() {
		// Example: height 12 halfway through the ease (0.5) gives 1.6 + 10.4 × 0.5 = 6.8.
		return 1.6 + (height - 1.6) * easeProgress();
	}

	/**
	 * Moves the camera horizontally towards the target point: the offset from
	 * the target is scaled by 0.12 and limited to `slack`. Y is unchanged.
	 * Without a target the position is returned as is.
	 */
	public static class_243 offsetCamera(class_243 pos) {
		if (!hasTarget) {
			return pos;
		}
		// Example: target x 0, slack 2, player x 30: 30 × 0.12 = 3.6 is limited to 2, so the
		// camera settles at x 2, on the player's side of the target.
		double dx = class_3532.method_15350((pos.field_1352 - targetX) * 0.12, -slack, slack);
		double dz = class_3532.method_15350((pos.field_1350 - targetZ) * 0.12, -slack, slack);
		double t = easeProgress();
		return new class_243(
			pos.field_1352 + (targetX + dx - pos.field_1352) * t,
			pos.field_1351,
			pos.field_1350 + (targetZ + dz - pos.field_1350) * t
		);
	}

	/**
	 * Angle of the direction (`dx`, `dz`) relative to the override yaw, in degrees.
	 */
	public static float relativeYaw(float dx, float dz) {
		// The difference is not wrapped, so it can fall outside -180..180; yaw 90 with direction
		// (0, 1) gives 0.
		return yaw - (float) Math.toDegrees(Math.atan2(dz, dx));
	}

	/** Smoothstep progress of the switch-on transition, from 0 to 1. */
	private static double easeProgress() {
		double rawProgress = class_3532.method_15350((class_156.method_658() - transitionStart) / (double) transitionMs, 0, 1);
		return rawProgress * rawProgress * (3 - 2 * rawProgress);
	}
}
