/*
 * Lays a fixed list of labels end to end, with 24-pixel gaps, into a repeating strip. For a given
 * elapsed time it returns which labels fall inside a view and at what x. Widths come from a
 * caller-supplied measure at construction, and Clock supplies elapsed seconds from an injectable
 * nanosecond source.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.ToIntFunction;

public final class Marquee {
    public record PlacedLabel(String text, float offset) {
    }

    /** Scroll speed in pixels per second. */
    private static final double pixelsPerSecond = 14;
    private static final int labelGap = 24;

    private final List<String> labels;

    /** Start x of each label inside one period, in ascending order. */
    private final int[] offsets;

    private final int[] widths;
    private final int period;

    public Marquee(List<String> labels, ToIntFunction<String> widthOf) {
        this.labels = List.copyOf(labels);
        this.offsets = new int[labels.size()];
        this.widths = new int[labels.size()];
        int cursor = 0;
        for (int i = 0; i < labels.size(); i++) {
            offsets[i] = cursor;
            // Each width is at least 1, so a non-empty list always has a positive period.
            widths[i] = Math.max(1, widthOf.applyAsInt(labels.get(i)));
            cursor += widths[i] + labelGap;
        }
        this.period = cursor;
    }

    /**
     * Labels visible in a view of the given width after the given time, with
     * their x offsets. The sequence repeats every period.
     */
    public List<PlacedLabel> visibleLabels(double elapsedSeconds, int viewWidth) {
        if (period == 0 || viewWidth <= 0) {
            return List.of();
        }
        // The offset grows by 14 pixels per second and wraps at the period, so labels drift right;
        // negative times count as 0.
        double scroll = Math.max(0, elapsedSeconds) * pixelsPerSecond % period;
        List<PlacedLabel> visible = new ArrayList<>();
        // Starting one cycle early catches labels wrapping in from the left; enough later cycles
        // follow to fill a view wider than one period.
        for (int cycle = -1; cycle <= viewWidth / period + 1; cycle++) {
            double cycleStart = scroll + cycle * (double) period;
            int first = Arrays.binarySearch(offsets, (int) Math.floor(-cycleStart));
            // The loop starts one label before the search hit because a label starting left of the
            // edge may still overlap. Example: widths 40 and 60 give offsets 0 and 64 and period
            // 148. At 2 s scroll is 28, cycle -1 starts at -120, the search for 120 misses with
            // insertion point 2, and the loop starts at label 1, placed at -56 and still visible.
            for (int i = first >= 0 ? Math.max(0, first - 1) : Math.max(0, -first - 2); i < labels.size(); i++) {
                double x = cycleStart + offsets[i];
                if (x >= viewWidth) {
                    break;
                }
                if (x + widths[i] > 0) {
                    visible.add(new PlacedLabel(labels.get(i), (float) x));
                }
            }
        }
        return visible;
    }

    /** Elapsed time since construction, read from an injectable nanosecond source. */
    public static final class Clock {
        private final LongSupplier source;
        private final long startNanos;

        public Clock(LongSupplier nanosSource) {
            this.source = Objects.requireNonNull(nanosSource);
            this.startNanos = nanosSource.getAsLong();
        }

        public double elapsedSeconds() {
            return Math.max(0, (source.getAsLong() - startNanos) / 1_000_000_000.0);
        }
    }
}
