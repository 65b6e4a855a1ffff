/*
 * Converts between world coordinates and screen pixels for an orthographic view whose yaw and
 * pitch are given in degrees. basis derives the forward, right and up vectors from those angles.
 * project takes dot products with right and up, scales them so that zoom world units span the
 * screen height, and maps the origin to the screen centre. unproject reverses this onto the plane
 * through the origin spanned by right and up. YAW and PITCH define the default view, and FORWARD,
 * RIGHT and UP hold its basis precomputed.
 */
package org.solneren.workshop47mc;

public final class IsometricProjection
{
    public static final float YAW = -135.0F;
    public static final float PITCH = 45.0F;
    public static final double SCALE = 30.0;
    private static final double YAW_RAD = Math.toRadians(YAW);
    private static final double PITCH_RAD = Math.toRadians(PITCH);
    /**
     * These repeat the formulas in basis and must stay in step with them.
     */
    public static final Vector3 FORWARD = new Vector3(-Math.sin(YAW_RAD) * Math.cos(PITCH_RAD), -Math.sin(PITCH_RAD), Math.cos(YAW_RAD) * Math.cos(PITCH_RAD));
    public static final Vector3 RIGHT = new Vector3(-Math.cos(YAW_RAD), 0.0, -Math.sin(YAW_RAD));
    public static final Vector3 UP = new Vector3(-Math.sin(YAW_RAD) * Math.sin(PITCH_RAD), Math.cos(PITCH_RAD), Math.cos(YAW_RAD) * Math.sin(PITCH_RAD));

    private IsometricProjection() { }

    public record Vector3(double x, double y, double z)
    {
    }

    public record ScreenPoint(double x, double y, double depth)
    {
    }

    public record Basis(Vector3 forward, Vector3 right, Vector3 up)
    {
    }

    public static Basis basis(float yaw, float pitch)
    {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        // Right has no y part, so it stays horizontal. At yaw -135 and pitch 45 this gives forward
        // ≈ (0.5, -0.707, -0.5), right ≈ (0.707, 0, 0.707) and up ≈ (0.5, 0.707, -0.5), all
        // mutually perpendicular.
        return new Basis(
                new Vector3(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad)),
                new Vector3(-Math.cos(yawRad), 0.0, -Math.sin(yawRad)),
                new Vector3(-Math.sin(yawRad) * Math.sin(pitchRad), Math.cos(pitchRad), Math.cos(yawRad) * Math.sin(pitchRad)));
    }

    public static ScreenPoint project(double x, double y, double z, int width, int height, double zoom)
    {
        return projectWithAngles(x, y, z, width, height, zoom, YAW, PITCH);
    }

    // Returns null when the point lies too far along the view direction.
    public static ScreenPoint projectWithAngles(double x, double y, double z, int width, int height, double zoom, float yaw, float pitch)
    {
        Basis basis = basis(yaw, pitch);
        Vector3 forward = basis.forward();
        Vector3 right = basis.right();
        Vector3 up = basis.up();
        double depth = x * forward.x() + y * forward.y() + z * forward.z();
        // Points beyond ±3000 along forward return null, which callers must handle.
        if (depth < -3000.0 || depth > 3000.0)
            return null;
        // The scale is pixels per world unit; height 600 and zoom 30 give 20, and because screen y
        // grows downward the up component is subtracted.
        double scale = height / zoom;
        return new ScreenPoint(
                width / 2.0 + (x * right.x() + y * right.y() + z * right.z()) * scale,
                height / 2.0 - (x * up.x() + y * up.y() + z * up.z()) * scale,
                depth);
    }

    public static Vector3 unproject(double pixelX, double pixelY, int width, int height, double zoom)
    {
        return unprojectWithAngles(pixelX, pixelY, width, height, zoom, YAW, PITCH);
    }

    public static Vector3 unprojectWithAngles(double pixelX, double pixelY, int width, int height, double zoom, float yaw, float pitch)
    {
        Basis basis = basis(yaw, pitch);
        Vector3 right = basis.right();
        Vector3 up = basis.up();
        // This is the inverse of project's scale, but depth is lost, so the result lies in the
        // plane through the origin perpendicular to forward. For example, with width 800, height
        // 600 and zoom 30, pixel (420, 300) gives wx = 1 and wz = 0, so the result is the right
        // vector.
        double wx = (pixelX - width / 2.0) * zoom / height;
        double wz = (height / 2.0 - pixelY) * zoom / height;
        return new Vector3(
                right.x() * wx + up.x() * wz,
                right.y() * wx + up.y() * wz,
                right.z() * wx + up.z() * wz);
    }
}
