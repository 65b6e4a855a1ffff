/*
 * Smooths yaw changes by moving linearly from the currently sampled yaw to a new target over a
 * fixed span of the caller's time units, always taking the shorter way round.
 */
package org.solneren.workshop47mc.model;

public final class YawInterpolator {
    private static final long INTERPOLATION_DURATION = 100_000_000L;

    private float startYaw;
    private float targetYaw;
    private long startTime;

    public YawInterpolator(float initialYaw, long now) {
        startYaw = targetYaw = normalizeYaw(initialYaw);
        startTime = now;
    }

    /**
     * Progress is clamped to [0, 1]; the result can leave [-180, 180).
     */
    public float sampleYaw(long now) {
        float progress = (float) Math.max(0, Math.min(1, (now - startTime) / (double) INTERPOLATION_DURATION));
        return startYaw + (targetYaw - startYaw) * progress;
    }

    public void setTargetYaw(float yaw, long now) {
        float normalized = normalizeYaw(yaw);
        if (Math.abs(normalizeYaw(normalized - targetYaw)) < 1.0E-4F) {
            return;
        }
        startYaw = sampleYaw(now);
        // Example: at rest on 170, a new target of -170 gives normalizeYaw(-340) = 20, so the
        // target becomes 190 and the turn takes 20 degrees instead of 340.
        targetYaw = startYaw + normalizeYaw(normalized - startYaw);
        startTime = now;
    }

    /**
     * Java's % keeps the sign, so values fold into [-180, 180): 190 gives -170, and 180 gives
     * -180.
     */
    public static float normalizeYaw(float yaw) {
        if (!Float.isFinite(yaw)) {
            throw new IllegalArgumentException("Model yaw");
        }
        float result = yaw % 360.0F;
        if (result >= 180.0F) {
            result -= 360.0F;
        } else if (result < -180.0F) {
            result += 360.0F;
        }
        return result;
    }
}
