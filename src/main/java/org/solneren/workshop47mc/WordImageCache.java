/*
 * Loads word images listed in an encoded index resource, decodes each one to pixels with
 * CognitionCodec, and uploads it as a dynamic texture under a random id. drawWord then draws the
 * image scaled into a GUI rectangle. The index is loaded once per cache generation. Images that
 * load are cached by path, and failures are recorded in missingImages, so each path is tried at
 * most once. clearCache releases the textures and resets all state, so the next lookup reads the
 * index again.
 */
package org.solneren.workshop47mc;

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

import org.joml.Matrix3x2fStack;

/**
 * Decodes custom word images and draws them in the GUI.
 */
public final class WordImageCache {

    /**
     * width and height are the source size in pixels, used both as the default draw region and as
     * the texture size for UV maths.
     */
    private record CachedImage(class_2960 textureId, int width, int height) {
    }

    /**
     * Keyed by "words/<word>.png", the same form as the keys in the index.
     */
    private static final Map<String, CachedImage> imageCache = new HashMap<>();

    private static final Set<String> missingImages = new HashSet<>();

    private static JsonObject wordsIndex;
    private static boolean indexLoaded;
    /**
     * Incremented by every clearCache call and readable from within the package.
     */
    static int generation;

    private WordImageCache() {
    }

    /**
     * Textures are released before the map is cleared, because afterwards their ids would be lost.
     * Resetting indexLoaded makes the next loadIndex read the resource again.
     */
    public static void clearCache() {
        class_1060 textureManager = class_310.method_1551().method_1531();
        for (var cachedImage : imageCache.values()) {
            textureManager.method_4615(cachedImage.textureId);
        }
        generation++;
        imageCache.clear();
        missingImages.clear();
        wordsIndex = null;
        indexLoaded = false;
    }

    /**
     * Only the first call after a reset does any work; later calls return the remembered result,
     * including a failure. At most 1,000,001 bytes are read before decoding.
     */
    public static boolean loadIndex() {
        if (indexLoaded) {
            return wordsIndex != null;
        }
        // Set before reading so that a broken index is not retried on every draw.
        indexLoaded = true;
        try (InputStream is = class_310.method_1551().method_1478()
                .getResourceOrThrow(class_2960.method_60655("lo", "words/index.dat"))
                .method_14482()) {
            JsonObject parsedIndex = JsonParser.parseString(new String(
                    CognitionCodec.decode(is.readNBytes(1000001)),
                    StandardCharsets.UTF_8
            )).getAsJsonObject();
            // A missing "version" or "images" field ends in an exception here, which the catch
            // treats the same as a failed check. More than 4096 images is rejected.
            if (parsedIndex.get("version").getAsInt() != 1
                    || parsedIndex.getAsJsonObject("images").size()
                    > 4096) {
                throw new IllegalArgumentException("Words index");
            }
            wordsIndex = parsedIndex.getAsJsonObject("images");
        } catch (Exception ignored) {
            wordsIndex = null;
        }
        return wordsIndex != null;
    }

    public static boolean hasWord(String word) {
        // Checks only membership in the index; the image itself may still fail to load later.
        return loadIndex() && wordsIndex.has("words/" + word + ".png");
    }

    /**
     * Returns null when the index is unavailable, the path is not listed, it failed before, or
     * decoding or upload fails; each of these except the index cases is recorded in missingImages.
     * A listed value must be a minecraft-namespace identifier under "textures/" with no "..".
     */
    private static CachedImage loadWordImage(String word) {
        String imagePath = "words/" + word + ".png";
        if (!loadIndex() || missingImages.contains(imagePath)) {
            return null;
        }
        CachedImage cached = imageCache.get(imagePath);
        if (cached != null) {
            return cached;
        }
        if (!wordsIndex.has(imagePath)) {
            missingImages.add(imagePath);
            return null;
        }
        // Declared outside the try so the catch block can close the image if something fails
        // before a texture takes it over.
        class_1011 nativeImage = null;
        try {
            class_2960 id = class_2960.method_60654(wordsIndex.get(imagePath).getAsString());
            if (!id.method_12836().equals("minecraft")
                    || !id.method_12832().startsWith("textures/")
                    || id.method_12832().contains("..")) {
                throw new IllegalArgumentException("Words path");
            }
            CognitionCodec.CognitionImage decodedImage;
            try (InputStream imageStream = class_310.method_1551().method_1478()
                    .getResourceOrThrow(id).method_14482()) {
                // Reads at most 100,000,001 bytes of the resource.
                decodedImage = CognitionCodec.readImage(imageStream.readNBytes(
                        100000001
                ));
            }
            nativeImage = new class_1011(
                    decodedImage.width(),
                    decodedImage.height(),
                    false
            );
            // Pixels are stored row by row: with width 4, pixel (1,2) is at index 2*4+1 = 9.
            for (int y = 0; y < decodedImage.height(); y++) {
                for (int x = 0; x < decodedImage.width(); x++) {
                    nativeImage.method_61941(
                            x,
                            y,
                            decodedImage.argbPixels()[y * decodedImage.width() + x]
                    );
                }
            }
            // A UUID without dashes is 32 lowercase hex characters, which is valid in an
            // identifier path and gives each upload its own id, even after a reload.
            class_2960 textureId = class_2960.method_60655(
                    "workshop47mc",
                    "words/" + UUID.randomUUID().toString().replace("-", "")
            );
            class_1043 texture = new class_1043(textureId::toString, nativeImage);
            // From here on the texture owns the image, so the catch block must not close it.
            nativeImage = null;
            class_310.method_1551().method_1531().method_4616(
                    textureId,
                    texture
            );
            var cachedImage = new CachedImage(
                    textureId,
                    decodedImage.width(),
                    decodedImage.height()
            );
            imageCache.put(imagePath, cachedImage);
            return cachedImage;
        } catch (Exception ignored) {
            if (nativeImage != null) {
                nativeImage.close();
            }
            missingImages.add(imagePath);
            return null;
        }
    }

    /**
     * Draws the whole image at full opacity; returns false and draws nothing when the image is
     * unavailable.
     */
    public static boolean drawWord(class_332 guiGraphics, String word,
                                   float x, float y, float width, float height) {
        return drawWord(guiGraphics, word, x, y, width, height, 1.0f);
    }

    public static boolean drawWord(class_332 guiGraphics, String word,
                                   float x, float y, float width, float height, float alpha) {
        CachedImage cachedImage = loadWordImage(word);
        if (cachedImage == null) {
            return false;
        }
        drawImage(
                guiGraphics,
                cachedImage,
                x,
                y,
                width,
                height,
                0,
                0,
                cachedImage.width,
                cachedImage.height,
                alpha
        );
        return true;
    }

    /**
     * u, v, regionWidth and regionHeight select a source rectangle in image pixels, which is
     * stretched to fill width by height.
     */
    public static boolean drawWord(class_332 guiGraphics, String word,
                                   float x, float y,
                                   float width, float height,
                                   float u, float v,
                                   float regionWidth, float regionHeight,
                                   float alpha) {
        CachedImage cachedImage = loadWordImage(word);
        if (cachedImage == null) {
            return false;
        }
        drawImage(
                guiGraphics,
                cachedImage,
                x,
                y,
                width,
                height,
                u,
                v,
                regionWidth,
                regionHeight,
                alpha
        );
        return true;
    }

    public static int getWordWidth(String word) {
        // May trigger loading; returns 0 when the image is unavailable.
        CachedImage cachedImage = loadWordImage(word);
        return cachedImage == null ? 0 : cachedImage.width;
    }

    public static int getWordHeight(String word) {
        CachedImage cachedImage = loadWordImage(word);
        return cachedImage == null ? 0 : cachedImage.height;
    }

    /**
     * The pose is translated and scaled so that a region drawn at its natural pixel size fills the
     * target: a 64x16 region drawn into 32x8 gives a scale of 0.5 on both axes. Non-positive sizes
     * return early, which also avoids dividing by zero.
     */
    private static void drawImage(class_332 guiGraphics,
                                  CachedImage cachedImage,
                                  float x, float y,
                                  float width, float height,
                                  float u, float v,
                                  float regionWidth, float regionHeight,
                                  float alpha) {
        if (width <= 0 || height <= 0 || regionWidth <= 0 || regionHeight <= 0) {
            return;
        }
        // At 0.004 or below, the computed alpha byte would be at most 1, so nothing visible would
        // be drawn.
        if (alpha <= 0.004F) {
            return;
        }
        float scaleX = width / regionWidth;
        float scaleY = height / regionHeight;
        Matrix3x2fStack pose = guiGraphics.method_51448();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scaleX, scaleY);
        // Alpha above 1 is capped. For example, 0.5 gives 127 and color 0x7FFFFFFF; the white RGB
        // leaves the texture colours unchanged.
        int alphaValue = (int) (Math.min(1.0F, alpha) * 255.0F);
        int color = (alphaValue << 24) | 0xFFFFFF;
        // Region sizes are rounded to whole pixels here, while the scale above uses the unrounded
        // values.
        guiGraphics.method_25293(
                class_10799.field_56883,
                cachedImage.textureId,
                0,
                0,
                u,
                v,
                Math.round(regionWidth),
                Math.round(regionHeight),
                Math.round(regionWidth),
                Math.round(regionHeight),
                cachedImage.width,
                cachedImage.height,
                color
        );
        // Must pair with the pushMatrix above so that the following GUI drawing is not scaled.
        pose.popMatrix();
    }
}
