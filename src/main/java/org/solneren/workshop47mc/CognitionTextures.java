/*
 * Turns entries of a packed index resource into drawable textures registered with the client's
 * texture manager, using two separate caches. Sprite entries from getEntry and drawItemIcon are
 * keyed by lookup key and dropped wholesale by reset. Kept textures from getTexture survive reset,
 * and reload rebuilds them under the same identifiers. The index is decoded once by loadIndex and
 * gates every index lookup, while missingKeys remembers failures so a bad key is not retried until
 * reset. All state is static and has no synchronisation.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5819;
import net.minecraft.class_7764;
import net.minecraft.class_811;

import org.solneren.workshop47mc.mixin.CognitionSpriteContentsAccessor;
import org.slf4j.LoggerFactory;

public final class CognitionTextures {
    /**
     * Registered identifier plus the pixel size of the texture; draw calls pass this size as the
     * texture dimensions.
     */
    private record Entry(class_2960 id, int width, int height) {}

    private static final Map<String, Entry> spriteEntries = new HashMap<>();
    /**
     * Both paths share this negative cache. Sprite entries use plain keys and the kept-texture
     * path uses a "kept:" prefix, so a failure in one path does not block the other.
     */
    private static final Set<String> missingKeys = new HashSet<>();
    private static final Map<String, class_1043> textures = new HashMap<>();
    /**
     * This map never shrinks, so each key keeps its identifier across reload, and the size-based
     * naming in loadTexture never repeats a number.
     */
    private static final Map<String, class_2960> identifiers = new HashMap<>();
    private static JsonObject imageIndex;
    private static JsonObject positionIndex;
    private static boolean indexLoaded;
    static int generation;

    private CognitionTextures() {
    }

    public static void reset() {
        class_1060 manager = class_310.method_1551().method_1531();
        // Only sprite-entry identifiers are passed to method_4615 here; kept textures stay
        // registered, which is what separates reset from reload.
        for (Entry entry : spriteEntries.values()) {
            manager.method_4615(entry.id);
        }
        ++generation;
        spriteEntries.clear();
        missingKeys.clear();
        imageIndex = null;
        positionIndex = null;
        // Clearing indexLoaded makes the next lookup read and decode the index resource again.
        indexLoaded = false;
    }

    public static void reload() {
        reset();
        class_1060 manager = class_310.method_1551().method_1531();
        for (class_2960 identifier : identifiers.values()) {
            manager.method_4615(identifier);
        }
        textures.clear();
        // The loop iterates over a copy because loadTexture calls computeIfAbsent on identifiers.
        // An existing key keeps its identifier, and a key that now fails to load is left out of
        // textures until getTexture tries it again.
        for (String key : List.copyOf(identifiers.keySet())) {
            loadTexture(key);
        }
    }

    public static class_2960 getId(String key) {
        if (getTexture(key) == null) return null;
        return identifiers.get(key);
    }

    public static class_1011 getImage(String key) {
        class_1043 texture = getTexture(key);
        if (texture == null) return null;
        return texture.method_4525();
    }

    private static class_1043 getTexture(String key) {
        class_1043 texture = textures.get(key);
        // A remembered miss returns null without another decode attempt; the "kept:" marker is
        // cleared only by reset.
        if (texture != null || missingKeys.contains("kept:" + key)) return texture;
        texture = loadTexture(key);
        if (texture == null) missingKeys.add("kept:" + key);
        return texture;
    }

    private static class_1043 loadTexture(String key) {
        class_1011 image = loadImage(key);
        if (image == null) return null;
        // size() is read before the new key is inserted, so the first key gets kept/0, the second
        // kept/1, and so on.
        class_2960 identifier = identifiers.computeIfAbsent(key, ignored -> class_2960.method_60655("workshop47mc", "kept/" + identifiers.size()));
        class_1043 texture = new class_1043(identifier::toString, image);
        class_310.method_1551().method_1531().method_4616(identifier, texture);
        textures.put(key, texture);
        return texture;
    }

    private static class_1011 loadImage(String key) {
        if (!loadIndex() || !imageIndex.has(key)) return null;
        class_1011 image = null;
        try {
            CognitionCodec.CognitionImage source = readCognitionImage(key);
            image = new class_1011(source.width(), source.height(), false);
            for (int y = 0; y < source.height(); ++y) {
                for (int x = 0; x < source.width(); ++x) {
                    image.method_61941(x, y, source.argbPixels()[y * source.width() + x]);
                }
            }
            return image;
        } catch (Exception exception) {
            // The image is closed only on failure; on success the caller receives it.
            if (image != null) image.close();
            return null;
        }
    }

    private static CognitionCodec.CognitionImage readCognitionImage(String key) throws Exception {
        class_2960 resourceId = class_2960.method_60654(imageIndex.get(key).getAsString());
        // Only the lo namespace under cognition/ and the minecraft namespace under textures/ are
        // accepted, and in either case any path containing ".." is rejected.
        if (!(resourceId.method_12836().equals("lo") && resourceId.method_12832().startsWith("cognition/")
            || resourceId.method_12836().equals("minecraft") && resourceId.method_12832().startsWith("textures/"))
            || resourceId.method_12832().contains("..")) {
            throw new IllegalArgumentException("Cognition path");
        }
        try (InputStream input = class_310.method_1551().method_1478().getResourceOrThrow(resourceId).method_14482()) {
            // Reading one byte past CognitionCodec's limit lets decode reject an oversized
            // resource with its length check.
            return CognitionCodec.readImage(input.readNBytes(CognitionCodec.MAX_BYTES + 1));
        }
    }

    public static boolean loadIndex() {
        // The load is attempted once per reset; after a failure this keeps returning false without
        // touching the resource again.
        if (indexLoaded) return imageIndex != null;
        indexLoaded = true;
        try (InputStream input = class_310.method_1551().method_1478()
            .getResourceOrThrow(class_2960.method_60655("lo", "cognition/index.dat")).method_14482()) {
            // Reads up to 1,000,001 bytes. The decoded UTF-8 text must be a JSON object with
            // version 1 and at most 512 image entries.
            JsonObject result = JsonParser.parseString(new String(CognitionCodec.decode(input.readNBytes(1_000_001)), StandardCharsets.UTF_8)).getAsJsonObject();
            if (result.get("version").getAsInt() != 1 || result.getAsJsonObject("images").size() > 512) {
                throw new IllegalArgumentException("Cognition index");
            }
            imageIndex = result.getAsJsonObject("images");
            positionIndex = result.getAsJsonObject("positions");
        } catch (Exception exception) {
            imageIndex = null;
            positionIndex = null;
        }
        return imageIndex != null;
    }

    public static double[] getPosition(String key) {
        if (!loadIndex()) return null;
        // Position keys carry a fixed path prefix. The value must be an array whose first two
        // elements are finite numbers; anything else, including missing or non-numeric elements,
        // yields null.
        JsonElement element = positionIndex.get("storytelling:system/simulator/cognition/" + key);
        if (element == null) return null;
        try {
            JsonArray position = element.getAsJsonArray();
            double x = position.get(0).getAsDouble();
            double y = position.get(1).getAsDouble();
            return Double.isFinite(x) && Double.isFinite(y) ? new double[]{x, y} : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Entry getEntry(String key) {
        if (!loadIndex() || missingKeys.contains(key)) return null;
        // Both hits and misses are cached, so a key is decoded at most once between resets.
        if (spriteEntries.containsKey(key)) return spriteEntries.get(key);
        if (!imageIndex.has(key)) {
            missingKeys.add(key);
            return null;
        }
        class_1011 image = null;
        try {
            CognitionCodec.CognitionImage pixels = readCognitionImage(key);
            image = new class_1011(pixels.width(), pixels.height(), false);
            for (int y = 0; y < pixels.height(); ++y) {
                for (int x = 0; x < pixels.width(); ++x) {
                    image.method_61941(x, y, pixels.argbPixels()[y * pixels.width() + x]);
                }
            }
            // A random identifier per load keeps entries created after a reset distinct from the
            // ones that reset released.
            class_2960 identifier = class_2960.method_60655("workshop47mc", "cognition/" + UUID.randomUUID().toString().replace("-", ""));
            class_1043 texture = new class_1043(identifier::toString, image);
            // Clearing the local once the texture holds the image stops the catch block from
            // closing an image the texture now owns.
            image = null;
            class_310.method_1551().method_1531().method_4616(identifier, texture);
            Entry entry = new Entry(identifier, pixels.width(), pixels.height());
            spriteEntries.put(key, entry);
            return entry;
        } catch (Exception exception) {
            if (image != null) image.close();
            missingKeys.add(key);
            return null;
        }
    }

    public static boolean drawItemIcon(class_332 context, int item, int x, int y) {
        // Item icons share spriteEntries and missingKeys with getEntry under the "item/" prefix,
        // so reset drops them too, but they never consult the index.
        String key = "item/" + item;
        if (missingKeys.contains(key)) return false;
        Entry entry = spriteEntries.get(key);
        if (entry == null) {
            class_1011 image = null;
            try {
                class_310 client = class_310.method_1551();
                class_10444 state = new class_10444();
                // Fills a render state for the stack built from this item number, then picks its
                // sprite with a random source seeded 0, so the choice is the same on every call.
                client.method_65386().method_65598(state, RadioScreen.iconFor(item), class_811.field_4317, client.field_1687, null, 0);
                class_1058 sprite = state.method_65603(class_5819.method_43049(0L));
                if (sprite == null) throw new IllegalArgumentException("No sprite for item CMD " + item);
                class_7764 contents = sprite.method_45851();
                int width = contents.method_45807();
                int height = contents.method_45815();
                image = new class_1011(width, height, false);
                class_1011 source = ((CognitionSpriteContentsAccessor) contents).workshop47mc$image();
                // Turns the sprite into a light greyscale copy, keeping its alpha.
                for (int y0 = 0; y0 < height; ++y0) {
                    for (int x0 = 0; x0 < width; ++x0) {
                        int pixel = source.method_61940(x0, y0);
                        // A weighted luminance of the RGB channels, scaled to 0..1, is raised to
                        // 0.6 and mapped onto 100..255. Black gives 100 and white 255. A mid value
                        // of 127.5 gives 0.5^0.6 ≈ 0.66, so 100 + 102.3 rounds to 202.
                        int brightness = (int) Math.round(100.0 + 155.0 * Math.pow((((pixel >>> 16) & 255) * 0.2126
                            + ((pixel >>> 8) & 255) * 0.7152
                            + (pixel & 255) * 0.0722) / 255.0, 0.6));
                        image.method_61941(x0, y0, (pixel & 0xFF000000)
                            | (brightness << 16)
                            | (brightness << 8)
                            | brightness);
                    }
                }
                // Unlike getEntry, the identifier is fixed per item number, so an icon rebuilt
                // after reset reuses the same name.
                class_2960 identifier = class_2960.method_60655("workshop47mc", "cognition/item_" + item);
                class_1043 texture = new class_1043(identifier::toString, image);
                image = null;
                class_310.method_1551().method_1531().method_4616(identifier, texture);
                entry = new Entry(identifier, width, height);
                spriteEntries.put(key, entry);
            } catch (Exception exception) {
                if (image != null) image.close();
                missingKeys.add(key);
                // Each failing item is logged only once, because its key then stays in missingKeys
                // until reset.
                LoggerFactory.getLogger("Workshop47MC").warn("Cannot create white cognition item icon {}", item, exception);
                return false;
            }
        }
        // The full sprite size is passed as both the source region and the texture size, so the
        // whole sprite is drawn into a 16 by 16 area.
        context.method_25302(class_10799.field_56883, entry.id, x, y, 0, 0, 16, 16, entry.width, entry.height, entry.width, entry.height);
        return true;
    }

    /**
     * Reads the entire resource as UTF-8 and requires a JSON object at the top level.
     */
    private static JsonObject readJson(class_2960 id) throws IOException {
        try (InputStream input = class_310.method_1551().method_1478().getResourceOrThrow(id).method_14482()) {
            return JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static boolean drawTexture(class_332 context, String key, int x, int y, int width, int height) {
        Entry entry = getEntry(key);
        if (entry == null) return false;
        context.method_25302(class_10799.field_56883, entry.id, x, y, 0, 0, width, height, entry.width, entry.height, entry.width, entry.height);
        return true;
    }

    public static boolean drawTextureRegion(class_332 context, String key, int x, int y, int width, int height, int u, int v, int regionWidth, int regionHeight, int color) {
        Entry entry = getEntry(key);
        if (entry == null) return false;
        // All caller values are forwarded unchanged; only the texture size comes from the entry.
        context.method_25293(class_10799.field_56883, entry.id, x, y, u, v, width, height, regionWidth, regionHeight, entry.width, entry.height, color);
        return true;
    }

    // Draws the centre crop of the texture that matches the target aspect ratio.
    public static boolean drawTextureScaled(class_332 context, String key, int x, int y, int width, int height) {
        Entry entry = getEntry(key);
        if (entry == null || width <= 0 || height <= 0) return false;
        double targetRatio = (double) width / height;
        double sourceRatio = (double) entry.width / entry.height;
        int sourceWidth = entry.width;
        int sourceHeight = entry.height;
        int sourceX = 0;
        int sourceY = 0;
        // A relatively wider source is cropped left and right, and Math.max keeps at least one
        // source column. A 200 by 100 texture drawn into 50 by 50 keeps a region 100 wide starting
        // at x 50.
        if (sourceRatio > targetRatio) {
            sourceWidth = Math.max(1, (int) Math.round(entry.height * targetRatio));
            sourceX = (entry.width - sourceWidth) / 2;
        } else {
            sourceHeight = Math.max(1, (int) Math.round(entry.width / targetRatio));
            sourceY = (entry.height - sourceHeight) / 2;
        }
        context.method_25302(class_10799.field_56883, entry.id, x, y, sourceX, sourceY, width, height, sourceWidth, sourceHeight, entry.width, entry.height);
        return true;
    }
}
