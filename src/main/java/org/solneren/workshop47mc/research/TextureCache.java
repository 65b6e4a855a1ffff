/*
 * Resolves image names through a decoded index resource into registered textures and draws them
 * scaled inside a GUI. loadIndex reads the index once and remembers the outcome. loadTexture maps
 * a name to a source path through that index, decodes the file, copies its pixels into a new image
 * and registers it under a fresh id. The public draw and size methods all go through loadTexture.
 * All state is static and shared: cache holds successes, missing holds failures so they are not
 * retried, and reset releases the registered ids and clears everything so the next call reloads
 * the index.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.solneren.workshop47mc.CognitionCodec;

public final class TextureCache {
    /**
     * The width and height are the decoded pixel size, and they are passed as the full sheet size
     * when drawing.
     */
    private record CachedTexture(class_2960 id, int width, int height) {}

    /**
     * Keyed by the full "tn/<image>.png" name, the same form the index uses, not by the bare image
     * name.
     */
    private static final Map<String, CachedTexture> cache = new HashMap<>();
    /**
     * Holds names that were absent from the index or failed to load; it is checked before cache,
     * so a bad image costs one attempt until reset.
     */
    private static final Set<String> missing = new HashSet<>();
    private static JsonObject index;
    /**
     * Set on the first attempt even when loading fails, so a broken index is not re-read on every
     * call; index stays null in that case.
     */
    private static boolean indexLoaded;
    static int generation;

    private TextureCache() {
    }

    /**
     * Ids are released before the map is cleared, because after clear nothing refers to them any
     * more; generation is incremented on every reset.
     */
    public static void reset() {
        class_1060 textureManager = class_310.method_1551().method_1531();

        for (CachedTexture texture : cache.values()) {
            textureManager.method_4615(texture.id);
        }

        generation++;
        cache.clear();
        missing.clear();
        index = null;
        indexLoaded = false;
    }

    /**
     * Any exception while reading, decoding or parsing, a version other than 1, or more than 512
     * image entries leaves index null, and the result stays false until reset.
     */
    public static boolean loadIndex() {
        if (indexLoaded) {
            return index != null;
        }

        indexLoaded = true;

        try (InputStream stream = class_310.method_1551().method_1478()
                .getResourceOrThrow(class_2960.method_60655("lo", "tn/index.dat")).method_14482()) {
            JsonObject root = JsonParser.parseString(
                    new String(CognitionCodec.decode(stream.readNBytes(1_000_001)), StandardCharsets.UTF_8))
                    .getAsJsonObject();

            if (root.get("version").getAsInt() != 1 || root.getAsJsonObject("images").size() > 512) {
                throw new IllegalArgumentException("Tn index");
            }

            index = root.getAsJsonObject("images");
        } catch (Exception exception) {
            index = null;
        }

        return index != null;
    }

    public static boolean hasImage(String image) {
        // Only checks the index entry, so a listed image can still fail later in loadTexture and
        // draw nothing.
        return loadIndex() && index.has("tn/" + image + ".png");
    }

    private static CachedTexture loadTexture(String image) {
        String name = "tn/" + image + ".png";

        // Known failures return before the cache lookup, and an unloadable index returns null for
        // every name.
        if (!loadIndex() || missing.contains(name)) {
            return null;
        }

        CachedTexture existing = cache.get(name);
        if (existing != null) {
            return existing;
        }

        if (!index.has(name)) {
            missing.add(name);
            return null;
        }

        class_1011 nativeImage = null;

        try {
            // A non-string index value or an unparsable path throws here, so the catch below marks
            // the name missing.
            class_2960 source = class_2960.method_60654(index.get(name).getAsString());
            // Only vanilla texture paths without parent traversal are accepted
            if (!source.method_12836().equals("minecraft")
                    || !source.method_12832().startsWith("textures/")
                    || source.method_12832().contains("..")) {
                throw new IllegalArgumentException("Tn path");
            }

            CognitionCodec.CognitionImage decoded;
            try (InputStream stream = class_310.method_1551().method_1478()
                    .getResourceOrThrow(source).method_14482()) {
                decoded = CognitionCodec.readImage(stream.readNBytes(100_000_001));
            }

            // Pixels are copied row-major: pixel (x, y) comes from element y * width + x, so in a
            // 4-wide image (1, 2) reads element 9.
            nativeImage = new class_1011(decoded.width(), decoded.height(), false);
            for (int y = 0; y < decoded.height(); y++) {
                for (int x = 0; x < decoded.width(); x++) {
                    nativeImage.method_61941(x, y, decoded.argbPixels()[y * decoded.width() + x]);
                }
            }

            // Every load gets a fresh random path of 32 hex characters, so a reload after reset
            // never reuses an id that was released.
            class_2960 id = class_2960.method_60655("workshop47mc",
                    "tn/" + UUID.randomUUID().toString().replace("-", ""));
            class_1043 texture = new class_1043(() -> id.toString(), nativeImage);
            // Ownership of the image now belongs to the texture
            nativeImage = null;
            class_310.method_1551().method_1531().method_4616(id, texture);
            CachedTexture loaded = new CachedTexture(id, decoded.width(), decoded.height());
            cache.put(name, loaded);
            return loaded;
        } catch (Exception exception) {
            // nativeImage is non-null only when the failure happened before the texture took the
            // image over, so the image is closed at most once.
            if (nativeImage != null) {
                nativeImage.close();
            }

            missing.add(name);
            return null;
        }
    }

    public static boolean drawImage(class_332 graphics, String image, float x, float y, float width, float height) {
        return drawImage(graphics, image, x, y, width, height, 1);
    }

    /**
     * Uses the whole texture as the region, so the image is stretched to exactly width by height.
     */
    public static boolean drawImage(class_332 graphics, String image, float x, float y, float width, float height, float opacity) {
        CachedTexture texture = loadTexture(image);
        if (texture == null) {
            return false;
        }

        drawScaled(graphics, texture, x, y, width, height, 0, 0, texture.width, texture.height, opacity);
        return true;
    }

    public static boolean drawScaled(class_332 graphics, String image, float x, float y, float width, float height,
                                     float u, float v, float regionWidth, float regionHeight, float opacity) {
        CachedTexture texture = loadTexture(image);
        if (texture == null) {
            return false;
        }

        drawScaled(graphics, texture, x, y, width, height, u, v, regionWidth, regionHeight, opacity);
        return true;
    }

    public static int getWidth(String image) {
        CachedTexture texture = loadTexture(image);
        return texture == null ? 0 : texture.width;
    }

    public static int getHeight(String image) {
        CachedTexture texture = loadTexture(image);
        return texture == null ? 0 : texture.height;
    }

    private static void drawScaled(class_332 graphics, CachedTexture texture, float x, float y, float width,
                                   float height, float u, float v, float regionWidth, float regionHeight,
                                   float opacity) {
        // Empty sizes are skipped, which also avoids dividing by a zero region. An opacity of
        // 0.004 or less would give an alpha of at most 1 out of 255.
        if (width <= 0 || height <= 0 || regionWidth <= 0 || regionHeight <= 0 || opacity <= 0.004f) {
            return;
        }

        var matrices = graphics.method_51448();
        matrices.pushMatrix();
        matrices.translate(x, y);
        // Maps the source region onto the target box; for example, a 9-unit region drawn into a
        // width of 18 gives an x scale of 2.
        matrices.scale(width / regionWidth, height / regionHeight);
        // Alpha goes in the top byte and RGB stays white. Opacity is clamped to 1, so 0.5 gives
        // 127 and the color 0x7FFFFFFF.
        int color = ((int) (Math.min(1, opacity) * 255) << 24) | 0xFFFFFF;
        // Region sizes are rounded to whole units, and the full texture size is passed so that u
        // and v address the whole sheet.
        graphics.method_25293(class_10799.field_56883, texture.id, 0, 0, u, v,
                Math.round(regionWidth), Math.round(regionHeight), Math.round(regionWidth), Math.round(regionHeight),
                texture.width, texture.height, color);
        matrices.popMatrix();
    }
}
