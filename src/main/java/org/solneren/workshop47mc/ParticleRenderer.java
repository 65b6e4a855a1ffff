/*
 * Draws a winter overlay in December and the first 14 days of January: a frosty gradient at the
 * bottom, drifting snowflakes and a garland of blinking lights across the top. Every flake and
 * bulb position is recomputed from the time in milliseconds and a per-index hash, so no particle
 * state is kept between frames. Only the season check is cached in statics.
 */
package org.solneren.workshop47mc;

import java.time.LocalDate;

import net.minecraft.class_332;

/** Draws a winter overlay (falling snow, a frosty bottom gradient and a light garland) in season. */
final class ParticleRenderer {
    private static final int[] PALETTE = {0xFF1A3C, 0xFFC000, 0x14F06A, 0x1E9BFF, 0xFF22D2};
    private static long lastTime;
    private static boolean winterActive;

    private ParticleRenderer() {}

    static boolean isWinterSeason(long time) {
        // The date is rechecked on the first call (lastTime 0) or once time moves more than 60 s
        // either way; it uses the system's local date, not the time argument.
        if (lastTime == 0 || Math.abs(time - lastTime) > 60_000) {
            lastTime = time;
            var date = LocalDate.now();
            winterActive =
                    date.getMonthValue() == 12 || (date.getMonthValue() == 1 && date.getDayOfMonth() <= 14);
        }
        return winterActive;
    }

    static void render(class_332 graphics, int width, int height, long time) {
        if (!isWinterSeason(time) || width <= 0 || height <= 0) {
            return;
        }
        // Gradient height is a seventh of the screen but at least 12 px, so a height of 480 gives
        // 68 px; alpha rises from 0 to 0x16.
        graphics.method_25296(0, height - Math.max(12, height / 7), width, height, 0x00DDE8FF, 0x16DDE8FF);
        drawSnow(graphics, width, height, time);
        drawGarland(graphics, width, time);
    }

    /**
     * Scrambles an index into a 64-bit hash; the callers take separate bit ranges from it for each
     * flake attribute, so a flake keeps the same traits every frame.
     */
    private static long mix(long seed) {
        var x = (seed + 1) * 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 31)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 29)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 32);
    }

    private static int withAlpha(int rgb, double alpha) {
        // Alpha is clamped to 0..1 and scaled to 0..255 in the top byte; 0.5 gives 128.
        return ((int) Math.round(255 * Math.clamp(alpha, 0, 1))) << 24 | (rgb & 0xFFFFFF);
    }

    private static void drawSnow(class_332 graphics, int width, int height, long time) {
        // About one flake per 7000 square pixels, clamped to 30..150; 1920 by 1080 gives 296, so
        // 150.
        var flakeCount = Math.clamp(width * height / 7_000, 30, 150);
        var seconds = time / 1_000.0;
        var span = height + 10;
        for (var i = 0; i < flakeCount; i++) {
            var hash = mix(i);
            var kind = Math.floorMod(hash, 3);
            var size = (kind == 0 ? 7 : kind == 1 ? 12 : 19) + Math.floorMod(hash >>> 8, 9);
            // Falls size px per second and wraps within height + 10, shifted up 5, so flakes enter
            // above the top and leave below the bottom.
            var y = (Math.floorMod(hash >>> 16, span) + seconds * size) % span - 5;
            var phase = Math.floorMod(hash >>> 24, 628) / 100.0;
            var amp = 1.5 + kind * 1.5 + Math.floorMod(hash >>> 34, 3);
            // Base column plus a sine sway plus a slow rightward drift, wrapped into 0..width-1 by
            // floorMod.
            var x =
                    Math.floorMod(
                            (long) Math.floor(
                                    Math.floorMod(hash >>> 40, width)
                                            + Math.sin(seconds * (0.5 + kind * 0.2) + phase) * amp
                                            + (seconds * (1 + kind)) % width),
                            width);
            var top = (int) Math.floor(y);
            // Fades a flake out over the last 30 px before the bottom edge.
            var alpha = Math.min(1.0, Math.max(0.0, (height - top) / 30.0));
            if (kind == 0) {
                graphics.method_25294(x, top, x + 1, top + 1, withAlpha(0x00C8D8FF, 0.28 * alpha));
            } else if (kind == 1) {
                graphics.method_25294(x, top, x + 1, top + 1, withAlpha(0x00EAF4FF, 0.55 * alpha));
            } else {
                var core = withAlpha(0x00F4F9FF, 0.80 * alpha);
                var edge = withAlpha(0x00F4F9FF, 0.35 * alpha);
                // One in four large flakes is drawn as a plus shape; the rest are 2x2 squares.
                if (Math.floorMod(hash >>> 50, 4) == 0) {
                    graphics.method_25294(x, top, x + 1, top + 1, core);
                    graphics.method_25294(x - 1, top, x, top + 1, edge);
                    graphics.method_25294(x + 1, top, x + 2, top + 1, edge);
                    graphics.method_25294(x, top - 1, x + 1, top, edge);
                    graphics.method_25294(x, top + 1, x + 1, top + 2, edge);
                } else {
                    graphics.method_25294(x, top, x + 2, top + 2, withAlpha(0x00F4F9FF, 0.60 * alpha));
                }
            }
        }
    }

    private static void drawGarland(class_332 graphics, int width, long time) {
        // The garland's period in pixels, width / 8 clamped to 48..90.
        var period = Math.clamp(width / 8, 48, 90);
        var sag = 6;
        var seconds = time / 1_000.0;
        for (var x = 0; x < width; x++) {
            var t = (double)(x % period) / period;
            // Each period is a parabola: with t running 0..1, y is 1 at both ends and 1 + 6 = 7 at
            // t = 0.5.
            var y = 1 + (int) Math.round(sag * (1 - (2 * t - 1) * (2 * t - 1)));
            graphics.method_25294(x, y, x + 1, y + 1, 0x9A1E3A26);
        }
        // Bulbs are at least 14 px apart and start half a step in.
        var step = Math.max(14, period / 4);
        var index = 0;
        for (var x = step / 2; x < width; x += step, index++) {
            var t = (double)(x % period) / period;
            var y = 2 + (int) Math.round(sag * (1 - (2 * t - 1) * (2 * t - 1)));
            var color = PALETTE[index % PALETTE.length];
            // Glow ranges from 0.35 to 1.0, and its phase shifts by index so the bulbs light up
            // one after another.
            var glow = 0.35 + 0.65 * Math.max(0, Math.sin(seconds * 2.1 - index * 0.85));
            graphics.method_25294(x - 3, y - 1, x + 4, y + 6, withAlpha(color, 0.16 * glow));
            graphics.method_25294(x - 2, y, x + 3, y + 5, withAlpha(color, 0.26 * glow));
            graphics.method_25294(x, y, x + 1, y + 1, 0xFF3A4A3E);
            graphics.method_25294(x - 1, y + 1, x + 2, y + 4, withAlpha(color, 0.8 + 0.2 * glow));
            graphics.method_25294(x, y + 4, x + 1, y + 5, withAlpha(color, 0.65 + 0.35 * glow));
            graphics.method_25294(x - 1, y + 1, x, y + 2, withAlpha(0xFFFFFF, 0.25 * glow));
        }
    }
}
