/*
 * Builds and caches, per skin id, a double-width texture: the left half copies the skin, and the
 * right half holds PaletteColors.fadeColor of each pixel under a fresh workshop47mc id.
 * prepareTexture reuses the cached id while the texture manager still returns the same source
 * texture object and rebuilds it otherwise; on failure it caches and returns the original id.
 * clearTextures destroys every generated texture and empties the cache.
 */
package org.solneren.workshop47mc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inventory-only textures holding the original skin on the left and a palette-faded copy on the right.
 */
public final class ProgressionTextures {
    private static final Logger logger = LoggerFactory.getLogger("Workshop47MC");
    private record TextureEntry(class_1044 texture, class_2960 progressionId) {}

    /**
     * Keyed by original skin id. A fallback entry stores the original id as its progressionId, and
     * both cleanup paths skip it so the skin itself is never destroyed.
     */
    private static final Map<class_2960, TextureEntry> entries = new HashMap<>();
    private static int counter;

    private ProgressionTextures() {}

    public static class_2960 prepareTexture(class_2960 original) {
        class_310 client = class_310.method_1551();
        class_1060 textureManager = client.method_1531();
        class_1044 sourceTexture = textureManager.method_4619(original);

        TextureEntry entry = entries.get(original);
        // A cache hit needs the identical source texture object, so a replaced skin texture
        // triggers a rebuild.
        if (entry != null && entry.texture() == sourceTexture) return entry.progressionId();
        if (entry != null && !original.equals(entry.progressionId())) {
            textureManager.method_4615(entry.progressionId());
        }

        try {
            // Pixels come from the in-memory image when the source is a class_1043; otherwise the
            // resource is decoded, and that decoded image is closed after copying.
            class_1011 pixels = sourceTexture instanceof class_1043 dynamicTexture ? dynamicTexture.method_4525() : null;

            class_2960 id;
            if (pixels != null) {
                id = buildProgressionTexture(pixels);
            } else {
                try (
                    InputStream input = client.method_1478().getResourceOrThrow(original).method_14482();
                    class_1011 loadedPixels = class_1011.method_4309(input)
                ) {
                    id = buildProgressionTexture(loadedPixels);
                }
            }

            entries.put(original, new TextureEntry(sourceTexture, id));
            return id;
        } catch (IOException | RuntimeException exception) {
            // Failures are cached too, so the same source is not retried until the manager returns
            // a different texture object.
            entries.put(original, new TextureEntry(sourceTexture, original));
            logger.warn(
                "Could not prepare inventory avatar progression texture for {}: {}",
                original,
                exception.toString()
            );
            return original;
        }
    }

    private static class_2960 buildProgressionTexture(class_1011 source) {
        int width = source.method_4307();
        int height = source.method_4323();

        // A 64×64 skin becomes 128×64: pixel (10, 5) is copied to (10, 5), and its faded version
        // goes to (74, 5).
        class_1011 pixels = new class_1011(width * 2, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = source.method_61940(x, y);

                pixels.method_61941(x, y, argb);
                pixels.method_61941(x + width, y, PaletteColors.fadeColor(argb));
            }
        }

        // counter is never reset, so every build gets a distinct id.
        class_2960 id = class_2960.method_60655("workshop47mc", "inventory_avatar/progression_" + counter++);
        class_1043 texture = new class_1043(id::toString, pixels);
        try {
            class_310.method_1551().method_1531().method_4616(id, texture);
            texture.method_4524();
            return id;
        } catch (RuntimeException exception) {
            texture.close();
            throw exception;
        }
    }

    /**
     * Destroys generated textures only, skipping fallback entries whose id is the original skin.
     */
    public static void clearTextures() {
        class_1060 textureManager = class_310.method_1551().method_1531();
        for (java.util.Map.Entry<class_2960, TextureEntry> entry : entries.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().progressionId())) {
                textureManager.method_4615(entry.getValue().progressionId());
            }
        }
        entries.clear();
    }
}
