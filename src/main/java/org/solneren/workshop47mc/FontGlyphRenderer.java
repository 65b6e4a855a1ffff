/*
 * Draws single glyphs from the loaded fonts scaled into an exact pixel box, using per-glyph
 * provider metrics. loadGlyphMetrics builds the metrics table lazily on the first draw and
 * rebuilds it whenever CognitionTextures.generation changes: fixed defaults first, then the height
 * and ascent read from every loaded uniform.json and default.json resource. drawGlyph measures the
 * glyph's rendered width with the client font, scales x by the requested width over that width and
 * y by the requested height over the provider height, then draws it offset by the ascent.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_5250;

import org.joml.Matrix3x2fStack;

/**
 * Renders a pack-font glyph at an exact pixel size, using the height and
 * ascent its font provider declares rather than the default em height
 * ({@code height=21}).
 */
final class FontGlyphRenderer {
    /**
     * Height is the provider's declared pixel height; ascent sets the vertical draw offset.
     */
    private record GlyphMetrics(int height, int ascent) {
    }

    private static final Map<Integer, GlyphMetrics> glyphMetrics = new HashMap<>();
    /**
     * Starting at -1 makes the first call load, provided generation is not -1.
     */
    private static int loadedGeneration = -1;

    /** Rebuilds the metrics table whenever {@code CognitionTextures.generation} changes. */
    private static void loadGlyphMetrics() {
        if (loadedGeneration == CognitionTextures.generation) {
            return;
        }
        loadedGeneration = CognitionTextures.generation;
        // Cleared on every rebuild so metrics from a previous resource load never linger.
        glyphMetrics.clear();
        // Default metrics of the known glyphs; the font files below override them.
        for (int cp : new int[]{
            0xE18C, 0xE18D, 0xE18E, 0xE18F, 0xE190, 0xE191, 0xE193, 0xE196, 0xE197,
            0xE198, 0xE199
        }) {
            glyphMetrics.put(cp, new GlyphMetrics(21, 0));
        }
        glyphMetrics.put(0xE192, new GlyphMetrics(61, 0));
        glyphMetrics.put(0xE194, new GlyphMetrics(61, 0));
        glyphMetrics.put(0xE19B, new GlyphMetrics(111, 0));
        glyphMetrics.put(0xE205, new GlyphMetrics(214, 0));
        glyphMetrics.put(0xE20D, new GlyphMetrics(214, 0));
        glyphMetrics.put(0xE206, new GlyphMetrics(32, 0));
        glyphMetrics.put(0xE20E, new GlyphMetrics(32, 0));
        for (int cp = 0xE207; cp <= 0xE20C; cp++) {
            glyphMetrics.put(cp, new GlyphMetrics(19, 0));
        }
        glyphMetrics.put(0xE1D4, new GlyphMetrics(3, 0));
        glyphMetrics.put(0xE1D5, new GlyphMetrics(42, 0));
        glyphMetrics.put(0xE1D8, new GlyphMetrics(42, 0));
        glyphMetrics.put(0xE1D6, new GlyphMetrics(160, 0));
        glyphMetrics.put(0xE1D7, new GlyphMetrics(160, 0));
        glyphMetrics.put(0xE16A, new GlyphMetrics(8, 8));
        glyphMetrics.put(0xE19A, new GlyphMetrics(10, 9));
        // Read the provider height/ascent of the known glyphs from the loaded font files,
        // accepting heights in 1..4096.
        class_3300 rm = class_310.method_1551().method_1478();
        // uniform.json is read before default.json, and within each path every returned resource
        // in order, so a later match overwrites an earlier one for the same glyph.
        for (String fontPath : List.of("font/uniform.json", "font/default.json")) {
            try {
                for (class_3298 res : rm.method_14489(
                    class_2960.method_60655("minecraft", fontPath))) {
                    try (InputStream in = res.method_14482()) {
                        JsonObject root = JsonParser
                            .parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                        if (!root.has("providers")) {
                            continue;
                        }
                        for (JsonElement pe : root.getAsJsonArray("providers")) {
                            JsonObject p = pe.getAsJsonObject();
                            // Providers without both chars and height are skipped.
                            if (!p.has("chars") || !p.has("height")) {
                                continue;
                            }
                            int h = p.get("height").getAsInt();
                            // A missing ascent falls back to the height.
                            int asc = p.has("ascent") ? p.get("ascent").getAsInt() : h;
                            // Heights outside 1..4096 are skipped, so a bad provider cannot set a
                            // zero divisor for the y scale in drawGlyph.
                            if (h < 1 || h > 4096) {
                                continue;
                            }
                            // Only code points already in the table are updated; the font files
                            // cannot add new glyphs.
                            for (JsonElement ce : p.getAsJsonArray("chars")) {
                                ce.getAsString().codePoints()
                                    .filter(glyphMetrics::containsKey)
                                    .forEach(cp -> glyphMetrics.put(cp, new GlyphMetrics(h, asc)));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // missing/malformed file → leave the metrics
            }
        }
    }

    /**
     * Draws glyph {@code codePoint} into the current matrix at ({@code px},
     * {@code py}), scaled to {@code width} × {@code height} pixels. Width and
     * height are scaled independently; the vertical offset follows the
     * glyph's ascent.
     */
    static void drawGlyph(class_332 ctx, int codePoint, int px, int py, int width, int height) {
        loadGlyphMetrics();
        class_310 client = class_310.method_1551();
        // Glyphs outside the table draw with height 21 and ascent 0.
        GlyphMetrics m = glyphMetrics.getOrDefault(codePoint, new GlyphMetrics(21, 0));
        class_5250 glyph = class_2561.method_43470(new String(Character.toChars(codePoint)));
        // Rendered width without the one-pixel glyph spacing
        float cw = Math.max(1, client.field_1772.method_27525(glyph) - 1);
        Matrix3x2fStack pose = ctx.method_51448();
        pose.pushMatrix();
        pose.translate(px, py);
        // For width 16 with cw 8 and height 42 with m.height 21, both axes scale by 2.
        pose.scale(width / cw, (float) height / m.height);
        // The y offset m.ascent - 7 is in glyph units and is scaled with the pose, so for a 2× y
        // scale and ascent 0 it lifts the glyph 14 pixels.
        ctx.method_51439(client.field_1772, glyph, 0, m.ascent - 7, -1, false);
        pose.popMatrix();
    }
}
