/*
 * Checks LayoutMath's static helpers against worked values: colour blending, a ping-pong gradient
 * across a strip of samples, digit grouping, first and last visible index of a list of
 * fixed-height items, scroll span, thumb size, the mapping between scroll offset and thumb
 * position, centring a row, and the relative update label. Every test only calls static methods
 * and compares results, so the tests share no state and can run in any order.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LayoutMathTest {
    @Test
    void blendColorMixesEachChannelAndIsOpaque() {
        // Each channel is interpolated and rounded: 255 * 0.5 = 127.5 becomes 0x80, and the result
        // carries alpha 0xFF even though neither input has an alpha byte set.
        assertEquals(0xFF808080, LayoutMath.blendColor(0x000000, 0xFFFFFF, 0.5));
        // At t = 0.25 red goes from 255 to 255 * 0.75 = 191.25, which becomes 0xBF, and blue to
        // 63.75, which becomes 0x40, so channels round to nearest rather than truncate.
        assertEquals(0xFFBF0040, LayoutMath.blendColor(0xFF0000, 0x0000FF, 0.25));
        // t is clamped to [0, 1]; the inputs' alpha bytes are ignored.
        assertEquals(0xFF405060, LayoutMath.blendColor(0x102030, 0x405060, 2));
        assertEquals(0xFF102030, LayoutMath.blendColor(0x102030, 0x405060, -1));
        assertEquals(0xFFFF0000, LayoutMath.blendColor(0x80FF0000, 0x000000FF, 0));
    }

    @Test
    void pingPongColorRunsAcrossSamplesAndFoldsBackWithPhase() {
        // 0xC8 is 200 per channel, so across five samples the strip runs from 0 to 200 in steps of
        // 50.
        int from = 0x000000;
        int to = 0xC8C8C8;
        assertEquals(0xFF000000, LayoutMath.pingPongColor(from, to, 0, 5, 0));
        // Sample 2 of 5 sits at 2 / 4 = 0.5 and gives 100 (0x64) per channel; sample 4 reaches 1.0
        // and the target colour.
        assertEquals(0xFF646464, LayoutMath.pingPongColor(from, to, 2, 5, 0));
        assertEquals(0xFFC8C8C8, LayoutMath.pingPongColor(from, to, 4, 5, 0));
        // With a single sample there is no span to divide over, and any index gives the start
        // colour.
        assertEquals(0xFF000000, LayoutMath.pingPongColor(from, to, 3, 1, 0));
        // pos 0.5 + 0.75 = 1.25 folds back to 0.75; phase 1 reverses the strip.
        assertEquals(0xFF969696, LayoutMath.pingPongColor(from, to, 2, 5, 0.75));
        assertEquals(0xFFC8C8C8, LayoutMath.pingPongColor(from, to, 0, 5, 1));
        assertEquals(0xFF000000, LayoutMath.pingPongColor(from, to, 4, 5, 1));
        // Negative phases wrap into [0, 2); a phase of 2 is a whole cycle.
        assertEquals(0xFF646464, LayoutMath.pingPongColor(from, to, 0, 5, -0.5));
        // Sample 4 at 1.0 plus phase 2 gives 3, which wraps back to 1.0 and the target colour.
        assertEquals(0xFFC8C8C8, LayoutMath.pingPongColor(from, to, 4, 5, 2));
    }

    @Test
    void groupDigitsPutsSpacesBetweenThousands() {
        assertEquals("0", LayoutMath.groupDigits(0));
        assertEquals("999", LayoutMath.groupDigits(999));
        assertEquals("1 000", LayoutMath.groupDigits(1000));
        assertEquals("100 000", LayoutMath.groupDigits(100000));
        assertEquals("1 234 567", LayoutMath.groupDigits(1234567));
        assertEquals("-1 234", LayoutMath.groupDigits(-1234));
        assertEquals("-999", LayoutMath.groupDigits(-999));
    }

    @Test
    void visibleIndexRange() {
        // The index is offset divided by item height, floored and kept at 0 or above: -10 / 20
        // gives 0 and 39.9 / 20 = 1.995 gives 1.
        assertEquals(0, LayoutMath.indexAt(-10, 20));
        assertEquals(1, LayoutMath.indexAt(39.9, 20));
        assertEquals(2, LayoutMath.indexAt(40, 20));
        // An item starting exactly at the far edge is not visible; the count caps the end.
        assertEquals(2, LayoutMath.lastIndexAt(0, 20, 60, 10));
        // At offset 5 the far edge is 65, so item 3, which starts at 60, shows 5 pixels and counts
        // as visible.
        assertEquals(3, LayoutMath.lastIndexAt(5, 20, 60, 10));
        assertEquals(1, LayoutMath.lastIndexAt(0, 20, 60, 2));
        // With no items the last index is -1, so a loop from the first to the last index runs no
        // times.
        assertEquals(-1, LayoutMath.lastIndexAt(0, 20, 60, 0));
    }

    @Test
    void scrollSpanClampAndThumb() {
        // Span is count * height - view: 10 * 20 - 50 = 150; when the content fits (2 * 20 = 40)
        // it is 0, never negative.
        assertEquals(150, LayoutMath.spanLength(10, 20, 50));
        assertEquals(0, LayoutMath.spanLength(2, 20, 50));
        assertEquals(0, LayoutMath.clampToSpan(-5, 10, 20, 50));
        assertEquals(150, LayoutMath.clampToSpan(500, 10, 20, 50));
        assertEquals(70, LayoutMath.clampToSpan(70, 10, 20, 50));

        // The thumb is view * view / content: 100 * 100 / 400 = 25. Content that fits gives a
        // thumb filling the view, and 1000 of content, proportionally 10, comes out as 16.
        assertEquals(100, LayoutMath.thumbSize(5, 20, 100));
        assertEquals(25, LayoutMath.thumbSize(20, 20, 100));
        assertEquals(16, LayoutMath.thumbSize(50, 20, 100));

        // 20 items of 20 in 100: span 300, thumb 25, travel 75.
        assertEquals(0, LayoutMath.scrollPosition(0, 20, 20, 100));
        // 150 / 300 * 75 = 37.5 rounds to 38; the reverse mapping below takes the exact 37.5 back
        // to 150.
        assertEquals(38, LayoutMath.scrollPosition(150, 20, 20, 100));
        assertEquals(75, LayoutMath.scrollPosition(300, 20, 20, 100));
        // When the content fits there is no travel, so both mappings give 0 whatever the input.
        assertEquals(0, LayoutMath.scrollPosition(50, 5, 20, 100));
        assertEquals(150, LayoutMath.scrollOffset(37.5, 20, 20, 100));
        assertEquals(300, LayoutMath.scrollOffset(1000, 20, 20, 100));
        assertEquals(0, LayoutMath.scrollOffset(-10, 20, 20, 100));
        assertEquals(0, LayoutMath.scrollOffset(40, 5, 20, 100));
    }

    @Test
    void centeredClampCentersTheRowWithinTheSpan() {
        // Row 5 of 20 (height 20, view 100): offset 60 puts its middle (110) at the view's middle.
        assertEquals(60, LayoutMath.centeredClamp(5, 20, 20, 100));
        // Row 1's middle at 30 would need offset -20, clamped to 0; row 19 would need 340, clamped
        // to the span of 300; with 5 rows the span is 0.
        assertEquals(0, LayoutMath.centeredClamp(1, 20, 20, 100));
        assertEquals(300, LayoutMath.centeredClamp(19, 20, 20, 100));
        assertEquals(0, LayoutMath.centeredClamp(3, 5, 20, 100));
    }

    @Test
    void updatedAgoLabel() {
        long now = 10_000_000;
        // A zero timestamp gives an empty label.
        assertEquals("", LayoutMath.formatUpdatedAgo(0, now));
        // Anything under a minute ago, and a time ahead of now, both give the just-now label.
        assertEquals("обновлено только что", LayoutMath.formatUpdatedAgo(now - 59_999, now));
        assertEquals("обновлено только что", LayoutMath.formatUpdatedAgo(now + 60_000, now));
        // Minutes are floored: 59 min 59.999 s still reads 59 minutes, and 125 minutes reads 2
        // hours.
        assertEquals("обновлено 59 мин назад", LayoutMath.formatUpdatedAgo(now - 59 * 60_000 - 59_999, now));
        assertEquals("обновлено 2 ч назад", LayoutMath.formatUpdatedAgo(now - 125 * 60_000, now));
    }
}
