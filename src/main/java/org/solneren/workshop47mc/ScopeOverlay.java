/*
 * Finds the visible ocular bone's screen outline and uses it to decide when the player is looking
 * through the scope. updateScopeMask projects the ocular vertices with a perspective built from
 * fieldOfView, keeps their convex hull, builds one plane through the camera for each hull edge,
 * and sets a view axis from the inner lens toward the ocular. It also sets scopeActive when the
 * ocular center is near enough to the screen center. clipToScope then reads this shared static
 * state to split polygons against the ocular plane and the cone. That state keeps its last values
 * whenever no hull is built, so clipToScope uses the outline from the most recent frame that
 * produced one.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

public final class ScopeOverlay {
    private ScopeOverlay() {
    }

    /** Field of view in degrees used for the projection of the scope outline. */
    public static volatile float fieldOfView = 70.0f;

    /** True when the scope outline is centered enough on screen to count as looking through it. */
    public static boolean scopeActive;
    /**
     * Bone indices are cached per rig object and found again only when a different rig is passed
     * in.
     */
    private static BlockbenchModelLoader cachedRig;
    private static int ocularIndex = -1;
    private static int scopeInnerIndex = -1;
    private static int divisionIndex = -1;
    /** Convex screen-space hull of the ocular projection, (x, y) pairs in NDC. */
    private static float[] scopeOutline = new float[0];

    public static int getDivisionIndex() {
        return divisionIndex;
    }
    /**
     * Normals {@code (nx, ny, nz)} of the planes through the camera origin and each edge of the
     * outline, each flipped to face the ocular center.
     */
    private static float[][] conePlaneNormals = new float[0][];
    private static final Vector3f ocularCenter = new Vector3f();
    private static final Vector3f viewDirection = new Vector3f();

    private static void cacheRig(BlockbenchModelLoader rig) {
        if (rig == cachedRig) {
            return;
        }
        cachedRig = rig;
        ocularIndex = -1;
        scopeInnerIndex = -1;
        divisionIndex = -1;
        // Names must match exactly. If several bones share a name, the last one wins.
        for (int i = 0; i < rig.bones.size(); i++) {
            String name = rig.bones.get(i).name();
            if (name.equals("ocular")) {
                ocularIndex = i;
            } else if (name.equals("scope_inner")) {
                scopeInnerIndex = i;
            } else if (name.equals("division")) {
                divisionIndex = i;
            }
        }
    }

    /**
     * Projects the visible ocular to the screen, rebuilds the outline, cone planes and view axis,
     * and updates {@link #scopeActive}. Returns a mask with the ocular bone set while the scope is
     * active, or null when the rig has no ocular or division bone.
     */
    public static boolean[] updateScopeMask(BlockbenchModelLoader rig, Matrix4f[] worldTransforms, boolean[] visible, float adsProgress) {
        cacheRig(rig);
        if (ocularIndex < 0 || divisionIndex < 0) {
            scopeActive = false;
            return null;
        }
        boolean[] mask = new boolean[rig.bones.size()];
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        // The divisor is clamped to at least 1, so a zero-sized window measure cannot divide by
        // zero.
        float aspect = (float) window.method_4489() / Math.max(1, window.method_4506());
        // 0.017453292 converts degrees to radians. The bone coordinates go straight into this
        // projection, so the camera sits at the origin of their space.
        Matrix4f projection = new Matrix4f().perspective(fieldOfView * 0.017453292F, aspect, 0.05f, 1024.0f);

        List<float[]> points = new ArrayList<>();
        Vector3f ocularWorldCenter = new Vector3f();
        Vector3f innerWorldCenter = new Vector3f();
        Vector3f worldPoint = new Vector3f();
        int ocularVertexCount = 0;
        int innerVertexCount = 0;
        for (BlockbenchModelLoader.Quad quad : rig.quads) {
            int bone = quad.bone();
            // Only visible ocular and scope_inner quads are used. Each quad stores four vertices
            // as 12 consecutive floats.
            if ((bone != ocularIndex && bone != scopeInnerIndex) || !visible[bone]) {
                continue;
            }
            float[] vertices = quad.vertices();
            for (int k = 0; k < 4; k++) {
                worldTransforms[bone].transformPosition(vertices[k * 3], vertices[k * 3 + 1], vertices[k * 3 + 2], worldPoint);
                if (bone == ocularIndex) {
                    ocularWorldCenter.add(worldPoint);
                    // Incremented once per vertex, so the division below gives the mean ocular
                    // vertex.
                    ocularVertexCount++;
                    float[] projected = projectToScreen(projection, worldPoint);
                    // Vertices at or behind the camera are left out of the hull.
                    if (projected != null) {
                        points.add(projected);
                    }
                } else {
                    // "scope_inner" vertices, averaged for the view axis
                    innerWorldCenter.add(worldPoint);
                    innerVertexCount++;
                }
            }
        }
        boolean hasRing = false;
        float ringX = 0.0f;
        float ringY = 0.0f;
        if (ocularVertexCount > 0 && points.size() >= 3) {
            ocularWorldCenter.div(ocularVertexCount);
            float[] screen = projectToScreen(projection, ocularWorldCenter);
            if (screen != null) {
                scopeOutline = convexHull(points);
                ringX = screen[0];
                ringY = screen[1];
                // Three or more hull corners, i.e. six floats, are needed to form a ring.
                hasRing = scopeOutline.length >= 6;

                // One plane per hull edge through the camera origin; each normal is flipped to
                // face the ocular center.
                float halfTanY = (float) Math.tan(fieldOfView * 0.017453292F / 2.0f);
                float halfTanX = halfTanY * aspect;
                int count = scopeOutline.length / 2;
                conePlaneNormals = new float[count][];
                for (int i = 0; i < count; i++) {
                    // Lifts each NDC corner onto the z = -1 image plane. The cross product of two
                    // neighbouring corners is then normal to the plane through the camera origin
                    // and that edge.
                    Vector3f cornerA = new Vector3f(scopeOutline[i * 2] * halfTanX, scopeOutline[i * 2 + 1] * halfTanY, -1.0f);
                    Vector3f cornerB = new Vector3f(scopeOutline[((i + 1) % count) * 2] * halfTanX, scopeOutline[((i + 1) % count) * 2 + 1] * halfTanY, -1.0f);
                    Vector3f normal = cornerA.cross(cornerB, new Vector3f());
                    // After the flip, the ocular center has a non-negative distance from every
                    // plane, so "inside" means on the ocular's side of each edge.
                    if (normal.dot(ocularWorldCenter) < 0.0f) {
                        normal.negate();
                    }
                    conePlaneNormals[i] = new float[]{normal.x, normal.y, normal.z};
                }
                ocularCenter.set(ocularWorldCenter);
                // View axis: from the inner lens toward the ocular, oriented toward the camera;
                // falls back to the direction from the ocular to the camera.
                Vector3f inward = new Vector3f(ocularWorldCenter).negate().normalize();
                if (innerVertexCount > 0) {
                    Vector3f innerToOcular = new Vector3f(ocularWorldCenter).sub(innerWorldCenter.div(innerVertexCount));
                    // Below this length the two centers coincide and no axis can be taken from
                    // them, so the direction to the camera is kept.
                    if (innerToOcular.lengthSquared() > 0.0000000001) {
                        innerToOcular.normalize();
                        if (innerToOcular.dot(inward) < 0.0f) {
                            innerToOcular.negate();
                        }
                        inward = innerToOcular;
                    }
                }
                viewDirection.set(inward);
            }
        }

        // Centering factor: 1 with the ocular center at the screen center, 0 once it is as far
        // away as the nearest outline edge; smoothstepped.
        float gate = 0.0f;
        // The gate stays 0, and the scope inactive, until aiming progress passes 0.5.
        if (hasRing && adsProgress > 0.5f) {
            float w = window.method_4486();
            float h = window.method_4502();
            float[] ringCenter = toScreen(ringX, ringY, w, h);
            float innerRadius = minEdgeDistance(ringCenter, scaleOutline(w, h));
            float dist = (float) Math.hypot(ringCenter[0] - w / 2.0f, ringCenter[1] - h / 2.0f);
            if (innerRadius > 1.0f) {
                // For example, with an inner radius of 100 px and a distance of 20 px, the gate is
                // 0.8 before smoothing.
                gate = Math.max(0.0f, Math.min(1.0f, 1.0f - dist / innerRadius));
            }
            // Smoothstep: 0.8 becomes 0.896 and passes the 0.85 threshold, while 0.75 becomes
            // 0.844 and fails it.
            gate = gate * gate * (3.0f - 2.0f * gate);
        }

        scopeActive = hasRing && gate >= 0.85f;
        if (scopeActive) {
            mask[ocularIndex] = true;
        }
        // Only the ocular bone is ever marked, and only while the scope is active.
        return mask;
    }

    /**
     * Splits a convex polygon into the part on the camera side of the ocular plane, plus the
     * pieces behind that plane lying outside the scope cone. Each such piece is inside the
     * previous cone planes and outside the current one, so the pieces don't overlap. A corner on
     * a plane counts as inside (>= 0).
     */
    public static List<float[][]> clipToScope(float[][] polygon) {
        // Depends on viewDirection, ocularCenter and conePlaneNormals left by the last successful
        // updateScopeMask.
        List<float[][]> result = new ArrayList<>();
        // viewDirection points toward the camera, so the kept half-space is viewDirection·p -
        // viewDirection·ocularCenter >= 0, the camera side of the plane through the ocular center.
        float cameraDistance = -viewDirection.dot(ocularCenter);
        float[][] visible = clipPolygon(polygon, viewDirection.x, viewDirection.y, viewDirection.z, cameraDistance, true);
        if (visible.length >= 3) {
            result.add(visible);
        }
        float[][] cutOff = clipPolygon(polygon, viewDirection.x, viewDirection.y, viewDirection.z, cameraDistance, false);
        if (cutOff.length < 3) {
            return result;
        }
        // sutherland-hodgman against each cone plane: complementary cuts split the cut-off part
        // into "behind plane i" pieces that sum exactly to the part outside the cone
        for (int i = 0; i < conePlaneNormals.length; i++) {
            float[][] piece = cutOff;
            // Clipping to the inside of planes 0..i-1 first makes piece i disjoint from every
            // earlier piece. Their union is exactly the part of the cut-off polygon outside at
            // least one plane.
            for (int j = 0; j < i && piece.length >= 3; j++) {
                piece = clipPolygon(piece, conePlaneNormals[j][0], conePlaneNormals[j][1], conePlaneNormals[j][2], 0.0f, true);
            }
            if (piece.length >= 3) {
                piece = clipPolygon(piece, conePlaneNormals[i][0], conePlaneNormals[i][1], conePlaneNormals[i][2], 0.0f, false);
            }
            if (piece.length >= 3) {
                result.add(piece);
            }
        }
        return result;
    }

    /** One Sutherland-Hodgman pass against the half-space {@code n·p + offset >= 0} (keep it) or its flip. */
    private static float[][] clipPolygon(float[][] polygon, float nx, float ny, float nz, float offset, boolean keepInside) {
        // The output has at most one more vertex than the input. A fully clipped polygon comes
        // back with fewer than three vertices, and callers drop it.
        List<float[]> out = new ArrayList<>(polygon.length + 2);
        for (int i = 0; i < polygon.length; i++) {
            float[] current = polygon[i];
            float[] next = polygon[(i + 1) % polygon.length];
            float currentDistance = nx * current[0] + ny * current[1] + nz * current[2] + offset;
            float nextDistance = nx * next[0] + ny * next[1] + nz * next[2] + offset;
            if (!keepInside) {
                currentDistance = -currentDistance;
                nextDistance = -nextDistance;
            }
            if (currentDistance >= 0.0f) {
                out.add(current);
            }
            // An edge crossing the plane adds its intersection point. Every component of the
            // vertex is interpolated, so values stored after x, y and z are blended too.
            if ((currentDistance >= 0.0f) != (nextDistance >= 0.0f)) {
                float t = currentDistance / (currentDistance - nextDistance);
                float[] clipped = new float[current.length];
                for (int c = 0; c < current.length; c++) {
                    clipped[c] = current[c] + (next[c] - current[c]) * t;
                }
                out.add(clipped);
            }
        }
        return out.toArray(new float[0][]);
    }

    private static float[] projectToScreen(Matrix4f projection, Vector3f world) {
        Vector4f clip = projection.transform(new Vector4f(world, 1.0f));
        // A w at or near zero means the point is at or behind the camera, and dividing by it would
        // flip or blow up the result.
        if (clip.w <= 0.0001f) {
            return null;
        }
        return new float[]{clip.x / clip.w, clip.y / clip.w};
    }

    private static float[] toScreen(float ndcX, float ndcY, float width, float height) {
        // NDC y points up and screen y points down, so y is flipped. NDC (0, 0) maps to (width /
        // 2, height / 2).
        return new float[]{(ndcX * 0.5f + 0.5f) * width, (1.0f - (ndcY * 0.5f + 0.5f)) * height};
    }

    private static float[] scaleOutline(float width, float height) {
        float[] out = new float[scopeOutline.length];
        for (int i = 0; i < scopeOutline.length; i += 2) {
            float[] screen = toScreen(scopeOutline[i], scopeOutline[i + 1], width, height);
            out[i] = screen[0];
            out[i + 1] = screen[1];
        }
        return out;
    }

    /**
     * Monotone chain. Because turns that are not left (cross <= 0) are popped, collinear points
     * are dropped and the hull comes out counter-clockwise. The last entry repeats the first and
     * is left out of the output.
     */
    private static float[] convexHull(List<float[]> input) {
        float[][] points = input.toArray(new float[0][]);
        Arrays.sort(points, (a, b) -> a[0] != b[0] ? Float.compare(a[0], b[0]) : Float.compare(a[1], b[1]));
        float[][] hull = new float[points.length * 2][];
        int k = 0;
        for (float[] point : points) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], point) <= 0.0f) {
                k--;
            }
            hull[k++] = point;
        }
        for (int i = points.length - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(hull[k - 2], hull[k - 1], points[i]) <= 0.0f) {
                k--;
            }
            hull[k++] = points[i];
        }
        float[] out = new float[Math.max(0, k - 1) * 2];
        for (int i = 0; i < k - 1; i++) {
            out[i * 2] = hull[i][0];
            out[i * 2 + 1] = hull[i][1];
        }
        return out;
    }

    private static float cross(float[] o, float[] a, float[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /**
     * Measures the distance to each edge's infinite line, not to the segment, and skips
     * zero-length edges. With no usable edge it returns 0, which keeps the gate closed.
     */
    private static float minEdgeDistance(float[] center, float[] outline) {
        float min = Float.MAX_VALUE;
        int vertexCount = outline.length / 2;
        for (int i = 0; i < vertexCount; i++) {
            float ax = outline[i * 2];
            float ay = outline[i * 2 + 1];
            float bx = outline[((i + 1) % vertexCount) * 2];
            float by = outline[((i + 1) % vertexCount) * 2 + 1];
            float dx = bx - ax;
            float dy = by - ay;
            float length = (float) Math.hypot(dx, dy);
            if (length < 0.000001f) {
                continue;
            }
            min = Math.min(min, Math.abs((center[0] - ax) * dy - (center[1] - ay) * dx) / length);
        }
        return min == Float.MAX_VALUE ? 0.0f : min;
    }
}
