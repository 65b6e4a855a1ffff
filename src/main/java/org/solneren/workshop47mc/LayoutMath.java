/*
 * Static helpers for a scrolling panel. They cover span and visible-index math for a one-axis
 * list, the mapping between content offset and scrollbar thumb position, digit grouping, colour
 * blending and a relative-time label. The scroll functions all rebuild the span from count, item
 * size and view size, so callers must pass the same values to clampToSpan, scrollPosition and
 * scrollOffset for the thumb and the content to agree.
 */
package org.solneren.workshop47mc;

/**
 * Pure coordinate math for the panel — no Minecraft types.
 *
 * Coordinate model: a 1-D item list laid out along one axis (vertical list or
 * horizontal board strip). The scrollable range is
 * `spanLength(count, itemSize, viewSize)` units and the viewport shows
 * `viewSize` units of the content. All offsets are in the same unit system.
 */
public final class LayoutMath {
    private LayoutMath() {}

    /** Total content length along the axis minus `viewSize`; zero when everything fits. */
    public static double spanLength(int count, int itemSize, int viewSize) {
        // The product is taken in double so large counts cannot overflow int; e.g. 10 items of 20
        // with 50 as the third argument give 150, and 2 items of 20 give 0.
        return Math.max(0, count * (double) itemSize - viewSize);
    }

    /** Clamp a scroll offset into the valid [0, span] range. */
    public static double clampToSpan(double value, int count, int itemSize, int viewSize) {
        return Math.clamp(value, 0.0, spanLength(count, itemSize, viewSize));
    }

    /** First item index intersecting the visible strip. */
    public static int indexAt(double offset, int itemSize) {
        return Math.max(0, (int) Math.floor(offset / itemSize));
    }

    /** Last item index intersecting the visible strip, inclusive. */
    public static int lastIndexAt(double offset, int itemSize, int viewSize, int count) {
        // Subtracting 1 keeps an item that starts exactly at the far edge out of range; e.g.
        // offset 0, size 20, view 60 gives 2, not 3. With count 0 the result is -1, so a loop from
        // indexAt to it runs zero times.
        return Math.min(count - 1, (int) Math.floor((offset + viewSize - 1) / itemSize));
    }

    /** Size in whole pixels of the indicator thumb, at least 16 when the content does not fit. */
    public static int thumbSize(int count, int itemSize, int viewSize) {
        double span = count * (double) itemSize;
        if (span <= viewSize) return viewSize;
        // The thumb gets the view's share of the content: view 100 over 400 units gives 25; view
        // 100 over 1000 units would give 10 and is raised to 16.
        return Math.max(16, (int) Math.round(viewSize * viewSize / span));
    }

    /** Convert content offset to indicator thumb offset in whole pixels. */
    public static int scrollPosition(double offset, int count, int itemSize, int viewSize) {
        double span = spanLength(count, itemSize, viewSize);
        if (span <= 0) return 0;
        // Example: 20 items of 20 in a view of 100 give span 300 and thumb 25, so travel is 75,
        // and offset 150 maps to 37.5, rounded to 38.
        return (int) Math.round(offset / span * (viewSize - thumbSize(count, itemSize, viewSize)));
    }

    /** Convert mouse offset in the strip to content offset, with the inverse clamp. */
    public static double scrollOffset(double position, int count, int itemSize, int viewSize) {
        int travel = viewSize - thumbSize(count, itemSize, viewSize);
        // When the thumb fills the whole view there is no travel, so the offset is pinned to 0
        // instead of dividing by zero.
        if (travel <= 0) return 0;
        return clampToSpan(position / travel * spanLength(count, itemSize, viewSize), count, itemSize, viewSize);
    }

    /**
     * Scroll offset that puts the center of item `index` on the viewport
     * center, clamped to the valid range.
     */
    public static double centeredClamp(int index, int count, int itemSize, int viewSize) {
        // Example: index 5, size 20, view 100 gives 100 - 40 = 60, so the item's middle (110)
        // lands at 110 - 60 = 50 in the view.
        double offset = index * (double) itemSize - (viewSize - itemSize) / 2.0;
        return clampToSpan(offset, count, itemSize, viewSize);
    }

    /** Digit grouping for large numbers (1234567 -> 1 234 567). */
    public static String groupDigits(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before each digit whose count of following digits is a multiple of
            // three, so for 1234567 it goes before 2 and before 5; the sign is added afterwards so
            // no space follows it.
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        return value < 0 ? "-" + out : out.toString();
    }

    /** Linear interpolation of two 0xRRGGBB colors; the result is opaque. */
    public static int blendColor(int from, int to, double t) {
        double f = Math.clamp(t, 0.0, 1.0);
        // Each channel is masked out, moved toward the target by f and rounded; the input alpha
        // bytes are ignored and replaced by a full one.
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * f);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * f);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * One pixel of a ping-pong gradient: from -> to -> from across `count`
     * samples, shifted by `phase`.
     */
    public static int pingPongColor(int from, int to, int index, int count, double phase) {
        double pos = count <= 1 ? 0.0 : index / (double) (count - 1);
        if (phase != 0.0) {
            // pos runs 0..1 across the samples; adding phase and folding modulo 2 makes values
            // past 1 run back down, e.g. pos 0.75 with phase 0.5 gives 1.25, folded to 0.75.
            // Negative results are first wrapped into [0, 2).
            double shifted = (pos + phase) % 2.0;
            if (shifted < 0.0) shifted += 2.0;
            pos = shifted <= 1.0 ? shifted : 2.0 - shifted;
        }
        return blendColor(from, to, pos);
    }

    /**
     * Russian "updated N min/hours ago" line; empty when no timestamp is known.
     */
    public static String formatUpdatedAgo(long updatedMillis, long nowMillis) {
        if (updatedMillis <= 0) return "";
        // Minutes are truncated, and a negative difference counts as just now; 125 minutes shows
        // as 2 hours.
        long min = Math.max(0, (nowMillis - updatedMillis) / 60000L);
        if (min < 1) return "обновлено только что";
        if (min < 60) return "обновлено " + min + " мин назад";
        return "обновлено " + (min / 60) + " ч назад";
    }
}
