/*
 * Turns shapes in GUI coordinates into lists of vertices, four per quad, and submits each list to
 * the draw context's render state as one ShapeState element. Every public method builds its quads
 * through addQuad, which fixes the winding, and ends in submitPolygon, which derives a clip
 * rectangle from the vertex bounds and copies the list. Lines and segments get a solid core plus
 * two fringes one physical pixel wide that fade to alpha 0, sized from the client window scale.
 * Arcs are cut into steps of at most 3 degrees, and degenerate input returns without submitting
 * anything.
 */
package org.solneren.workshop47mc;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.solneren.workshop47mc.mixin.RtsDrawContextAccessor;

/** Filled shapes built from quads and submitted to the GUI render state,
 *  one element per call. */
public final class ShapeRenderer {
    private ShapeRenderer() {
    }

    public record Point(double x, double y) {
    }

    /**
     * Color is packed ARGB and is passed unchanged to method_39415.
     */
    private record Vertex(float x, float y, int color) {
    }

    /**
     * One element per public call; the transform and the vertex list are both copies, so later
     * changes by the caller do not reach it.
     */
    private record ShapeState(Matrix3x2f transform, List<Vertex> vertices, class_8030 bounds, class_8030 scissorArea) implements class_11244 {
        @Override
        public RenderPipeline comp_4055() {
            return class_10799.field_56879;
        }

        @Override
        public class_11231 comp_4056() {
            return class_11231.method_70899();
        }

        @Override
        public void method_70917(class_4588 consumer) {
            // Vertices go out in list order, each through the stored matrix; every group of four
            // is one quad as addQuad wrote it.
            for (Vertex vertex : vertices) {
                consumer.method_70815(transform, vertex.x, vertex.y).method_39415(vertex.color);
            }
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }

        @Override
        public class_8030 comp_4069() {
            return scissorArea;
        }
    }

    private static Vertex vertex(double x, double y, int color) {
        return new Vertex((float) x, (float) y, color);
    }

    /** Adds a quad, reordering the corners so the winding is the same whichever way they were given. */
    private static void addQuad(List<Vertex> out, Vertex a, Vertex b, Vertex c, Vertex d) {
        // Twice the signed area of a-b-c-d by the shoelace formula. Example: a(0,0), b(1,0),
        // c(1,1), d(0,1) gives 0 + 1 + 1 + 0 = 2.
        double cross = a.x * b.y - b.x * a.y + b.x * c.y - c.x * b.y
                + c.x * d.y - d.x * c.y + d.x * a.y - a.x * d.y;
        out.add(a);
        // Positive area is emitted as a, d, c, b, which reverses it, so every quad leaves with
        // non-positive signed area; the unit square above comes out as a, d, c, b.
        if (cross > 0) {
            out.add(d);
            out.add(c);
            out.add(b);
        } else {
            out.add(b);
            out.add(c);
            out.add(d);
        }
    }

    public record Segment(Point a, Point b) {
    }

    /** Many segments of the same color in one batch. No join caps or rounding at knots. */
    public static void strokeSegments(class_332 context, List<Segment> segments, int color, double thickness) {
        // An empty list returns before the window scale is read.
        if (segments.isEmpty()) {
            return;
        }
        double scale = class_310.method_1551().method_22683().method_4495();
        // Thickness is counted in physical pixels and divided by the scale into GUI units;
        // thickness 2 at scale 3 gives half = 1/3 and feather = 1/3.
        double half = thickness / (2.0 * scale);
        double feather = 1.0d / scale;
        int fillArgb = color;
        int edgeArgb = color & 0x00FFFFFF;
        List<Vertex> vertices = new ArrayList<>(segments.size() * 36);
        for (Segment segment : segments) {
            Point a = segment.a();
            Point b = segment.b();
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double length = Math.hypot(dx, dy);
            // Only the offending segment is skipped; the rest of the batch is still drawn.
            if (length < 1.0E-6 || length > 20000.0) {
                continue;
            }
            // Unit normal: the direction turned by 90 degrees and divided by length, so a segment
            // along +x gives (0, 1).
            double nx = -dy / length;
            double ny = dx / length;
            addQuad(vertices,
                    vertex(a.x + nx * half, a.y + ny * half, fillArgb),
                    vertex(a.x - nx * half, a.y - ny * half, fillArgb),
                    vertex(b.x - nx * half, b.y - ny * half, fillArgb),
                    vertex(b.x + nx * half, b.y + ny * half, fillArgb));
            addQuad(vertices,
                    vertex(a.x + nx * (half + feather), a.y + ny * (half + feather), edgeArgb),
                    vertex(a.x + nx * half, a.y + ny * half, fillArgb),
                    vertex(b.x + nx * half, b.y + ny * half, fillArgb),
                    vertex(b.x + nx * (half + feather), b.y + ny * (half + feather), edgeArgb));
            addQuad(vertices,
                    vertex(a.x - nx * half, a.y - ny * half, fillArgb),
                    vertex(a.x - nx * (half + feather), a.y - ny * (half + feather), edgeArgb),
                    vertex(b.x - nx * (half + feather), b.y - ny * (half + feather), edgeArgb),
                    vertex(b.x - nx * half, b.y - ny * half, fillArgb));
        }
        // The whole batch is one element, so all segments share one clip rectangle.
        submitPolygon(context, vertices);
    }

    public static void strokeLine(class_332 context, Point a, Point b, int color, double thickness) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double length = Math.hypot(dx, dy);
        // Same limits as strokeSegments, but here a rejected line submits nothing at all.
        if (length < 1.0E-6 || length > 20000.0) {
            return;
        }
        double scale = class_310.method_1551().method_22683().method_4495();
        double half = thickness / (2.0 * scale);
        // 1-physical-pixel transparent antialiasing fringe
        double feather = 1.0d / scale;
        double nx = -dy / length;
        double ny = dx / length;
        int fillArgb = color;
        int edgeArgb = color & 0x00FFFFFF; // same color, alpha 0 - the ramp width is constant in pixels
        // Exactly three quads of four vertices each.
        List<Vertex> vertices = new ArrayList<>(12);
        // core
        addQuad(vertices,
                vertex(a.x + nx * half, a.y + ny * half, fillArgb),
                vertex(a.x - nx * half, a.y - ny * half, fillArgb),
                vertex(b.x - nx * half, b.y - ny * half, fillArgb),
                vertex(b.x + nx * half, b.y + ny * half, fillArgb));
        // ramps on both sides
        addQuad(vertices,
                vertex(a.x + nx * (half + feather), a.y + ny * (half + feather), edgeArgb),
                vertex(a.x + nx * half, a.y + ny * half, fillArgb),
                vertex(b.x + nx * half, b.y + ny * half, fillArgb),
                vertex(b.x + nx * (half + feather), b.y + ny * (half + feather), edgeArgb));
        addQuad(vertices,
                vertex(a.x - nx * half, a.y - ny * half, fillArgb),
                vertex(a.x - nx * (half + feather), a.y - ny * (half + feather), edgeArgb),
                vertex(b.x - nx * (half + feather), b.y - ny * (half + feather), edgeArgb),
                vertex(b.x - nx * half, b.y - ny * half, fillArgb));
        submitPolygon(context, vertices);
    }

    /** Arc band between two radii, its ends pulled in by half the thickness on each radius. */
    public static void strokeArc(class_332 context, double cx, double cy, double innerRadius, double outerRadius,
                                 double start, double end, double thickness, int color) {
        // An inset of thickness/(2r) radians is an arc length of thickness/2 at radius r, so the
        // inner edge loses more angle; thickness 4, inner 10 and outer 20 give 0.2 and 0.1 radians
        // at each end.
        double startInner = start + thickness / (2.0 * innerRadius);
        double endInner = end - thickness / (2.0 * innerRadius);
        double startOuter = start + thickness / (2.0 * outerRadius);
        double endOuter = end - thickness / (2.0 * outerRadius);
        // Equal or reversed radii return, as do spans that vanish after the inset; the inner span
        // vanishes first because its inset is larger.
        if (outerRadius <= innerRadius || endInner <= startInner || endOuter <= startOuter) {
            return;
        }
        // Step count follows the outer span and is at least 2; a 90-degree span gives 30 steps,
        // and the inner edge uses the same count.
        int steps = Math.max(2, (int) Math.ceil((endOuter - startOuter) / Math.toRadians(3.0)));
        List<Vertex> vertices = new ArrayList<>(steps * 4);
        for (int i = 0; i < steps; i++) {
            // Inner and outer angles advance by the same fraction, so each quad joins matching
            // points of the two differently trimmed spans.
            double i0 = (double) i / steps;
            double i1 = (double) (i + 1) / steps;
            double aInner0 = startInner + (endInner - startInner) * i0;
            double aInner1 = startInner + (endInner - startInner) * i1;
            double aOuter0 = startOuter + (endOuter - startOuter) * i0;
            double aOuter1 = startOuter + (endOuter - startOuter) * i1;
            addQuad(vertices,
                    vertex(cx + Math.cos(aInner0) * innerRadius, cy + Math.sin(aInner0) * innerRadius, color),
                    vertex(cx + Math.cos(aOuter0) * outerRadius, cy + Math.sin(aOuter0) * outerRadius, color),
                    vertex(cx + Math.cos(aOuter1) * outerRadius, cy + Math.sin(aOuter1) * outerRadius, color),
                    vertex(cx + Math.cos(aInner1) * innerRadius, cy + Math.sin(aInner1) * innerRadius, color));
        }
        submitPolygon(context, vertices);
    }

    /** Annulus sector between two arc radii, for a pie slice. */
    public static void fillArc(class_332 context, double cx, double cy, double innerRadius, double outerRadius,
                               double start, double end, int color) {
        // No inset here, so the sector covers exactly start to end.
        if (outerRadius <= innerRadius || end <= start) {
            return;
        }
        int steps = Math.max(2, (int) Math.ceil((end - start) / Math.toRadians(3.0)));
        List<Vertex> vertices = new ArrayList<>(steps * 4);
        for (int i = 0; i < steps; i++) {
            double a0 = start + (end - start) * i / steps;
            double a1 = start + (end - start) * (i + 1) / steps;
            addQuad(vertices,
                    vertex(cx + Math.cos(a0) * innerRadius, cy + Math.sin(a0) * innerRadius, color),
                    vertex(cx + Math.cos(a0) * outerRadius, cy + Math.sin(a0) * outerRadius, color),
                    vertex(cx + Math.cos(a1) * outerRadius, cy + Math.sin(a1) * outerRadius, color),
                    vertex(cx + Math.cos(a1) * innerRadius, cy + Math.sin(a1) * innerRadius, color));
        }
        submitPolygon(context, vertices);
    }

    /** A thin arc outline drawn as segments. */
    public static void strokeArcLines(class_332 context, double cx, double cy, double radius, double start, double end, int color, double thickness) {
        // Each step becomes one segment; with radius 0 every segment is shorter than 1e-6, so
        // strokeSegments skips them all and nothing is drawn.
        if (end <= start) {
            return;
        }
        int steps = Math.max(2, (int) Math.ceil((end - start) / Math.toRadians(3.0)));
        List<Segment> segments = new ArrayList<>(steps);
        for (int i = 0; i < steps; i++) {
            double a0 = start + (end - start) * i / steps;
            double a1 = start + (end - start) * (i + 1) / steps;
            segments.add(new Segment(
                    new Point(cx + Math.cos(a0) * radius, cy + Math.sin(a0) * radius),
                    new Point(cx + Math.cos(a1) * radius, cy + Math.sin(a1) * radius)));
        }
        strokeSegments(context, segments, color, thickness);
    }

    /** Horizontal gradient from colorLeft to colorRight. */
    public static void fillRectSized(class_332 context, double x, double y, double width, double height, int colorLeft, int colorRight) {
        // Left corners carry colorLeft and right corners colorRight, so the color changes only
        // across the width.
        if (width <= 0 || height <= 0) {
            return;
        }
        List<Vertex> vertices = new ArrayList<>(4);
        addQuad(vertices,
                vertex(x, y, colorLeft),
                vertex(x, y + height, colorLeft),
                vertex(x + width, y + height, colorRight),
                vertex(x + width, y, colorRight));
        submitPolygon(context, vertices);
    }

    public static void fillRect(class_332 context, double x1, double y1, double x2, double y2, int color) {
        // Corners must come as top-left then bottom-right; reversed or equal coordinates draw
        // nothing.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        List<Vertex> vertices = new ArrayList<>(4);
        addQuad(vertices,
                vertex(x1, y1, color),
                vertex(x1, y2, color),
                vertex(x2, y2, color),
                vertex(x2, y1, color));
        submitPolygon(context, vertices);
    }

    public static void fillFan(class_332 context, List<Point> points, int color) {
        if (points.size() < 3) {
            return;
        }
        List<Vertex> vertices = new java.util.ArrayList<>();
        // The first point is the fan center and each following pair forms a triangle with it,
        // written as a quad that repeats b; five points give three triangles.
        Point center = points.getFirst();
        for (int i = 1; i + 1 < points.size(); i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            addQuad(vertices,
                    vertex(center.x, center.y, color),
                    vertex(a.x, a.y, color),
                    vertex(b.x, b.y, color),
                    vertex(b.x, b.y, color));
        }
        submitPolygon(context, vertices);
    }

    private static void submitPolygon(class_332 context, List<Vertex> vertices) {
        // An empty list, for example when every segment was skipped, submits nothing.
        if (vertices.isEmpty()) {
            return;
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Vertex vertex : vertices) {
            minX = Math.min(minX, vertex.x);
            minY = Math.min(minY, vertex.y);
            maxX = Math.max(maxX, vertex.x);
            maxY = Math.max(maxY, vertex.y);
        }
        // 1px margin around the vertex bounds
        int x0 = (int) Math.floor(minX) - 1;
        int y0 = (int) Math.floor(minY) - 1;
        // JOML's copy constructor snapshots the current matrix, so the element keeps the transform
        // active at this call even after the caller pops it.
        Matrix3x2f transform = new Matrix3x2f(context.method_51448());
        // The rectangle is built in local coordinates and then passed through method_71523 with
        // the same transform as the vertices.
        class_8030 bounds = new class_8030(x0, y0, (int) Math.ceil(maxX) - x0 + 2, (int) Math.ceil(maxY) - y0 + 2)
                .method_71523(transform);
        class_1041 window = class_310.method_1551().method_22683();
        class_8030 scissorArea = new class_8030(0, 0, window.method_4486(), window.method_4502());
        ((RtsDrawContextAccessor) context).workshop47mc$state().method_70919(
                new ShapeState(transform, List.copyOf(vertices), bounds, scissorArea));
    }
}
