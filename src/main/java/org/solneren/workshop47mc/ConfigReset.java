/*
 * Lazily loads a JSON description of inventory images and an avatar model from the "lo" resource
 * workshop_inventory.dat on first use, validates it, and caches it in static fields until reset()
 * clears everything. Each image is a stack of full-width horizontal texture strips, which
 * drawInventoryImage scales into place. The avatar model is reassembled from several resources,
 * checked for length and SHA-256, and handed out as deep copies. Every public accessor except
 * hasImage calls ensureLoaded first, and a failure leaves the caches empty rather than partly
 * filled.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads the inventory avatar images and models bundled with Workshop47MC. */
public final class ConfigReset {
    private static final Logger logger = LoggerFactory.getLogger("Workshop47MC");

    /**
     * One horizontal strip of an image in image pixels; validation only accepts x of 0 and a width
     * equal to the image width.
     */
    private record Piece(class_2960 texture, int x, int y, int width, int height) {}
    private record Image(int width, int height, List<Piece> pieces) {}

    /**
     * Filled only by a fully validated load; empty after reset or any load failure.
     */
    private static final Map<String, Image> images = new HashMap<>();
    private static JsonObject avatarModel;

    /**
     * Set at the start of loading, so a failed load is not retried until reset() clears it.
     */
    private static boolean loaded;

    private ConfigReset() {}

    /**
     * Drops all cached assets and clears the loaded flag so the next accessor rereads the
     * resources; RadioImages and HudModel are reset too.
     */
    public static void reset() {
        RadioImages.reset();
        loaded = false;
        images.clear();
        avatarModel = null;
        HudModel.clear();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;

        class_3300 resources = class_310.method_1551().method_1478();
        // At most 65537 bytes are read before decoding with InventoryLayoutCodec; the result must
        // be a JSON object with version 1 and at most 32 images, or loading stops with nothing
        // cached.
        try (InputStream input = resources.getResourceOrThrow(class_2960.method_60655("lo", "workshop_inventory.dat")).method_14482()) {
            JsonObject json = JsonParser.parseString(InventoryLayoutCodec.decode(input.readNBytes(65537))).getAsJsonObject();
            if (json.get("version").getAsInt() != 1) return;
            JsonObject sourceImages = json.getAsJsonObject("images");
            if (sourceImages.size() > 32) return;

            // Images go into a local map and are copied into images only after every one passes
            // and the required names are present, so a rejected file never leaves a partial set.
            Map<String, Image> loadedImages = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : sourceImages.entrySet()) {
                JsonObject imageJson = entry.getValue().getAsJsonObject();
                int width = imageJson.get("width").getAsInt();
                int height = imageJson.get("height").getAsInt();
                if (width < 1 || height < 1 || width > 1024 || height > 1024) {
                    throw new IOException("Inventory image bounds");
                }
                JsonArray partsJson = imageJson.getAsJsonArray("parts");
                if (partsJson.size() < 2 || partsJson.size() > 10) {
                    throw new IOException("Inventory image parts");
                }
                List<Piece> parts = new ArrayList<>();
                // Running sum of strip heights, so each strip must start where the previous one
                // ended: for a 64-high image with strips of 40 and 24, the second needs y = 40 and
                // the sum ends at 64.
                int expected = 0;
                for (JsonElement partElement : partsJson) {
                    JsonObject partJson = partElement.getAsJsonObject();
                    int x = partJson.get("x").getAsInt();
                    int y = partJson.get("y").getAsInt();
                    int partWidth = partJson.get("width").getAsInt();
                    int partHeight = partJson.get("height").getAsInt();
                    class_2960 texture = class_2960.method_60654(partJson.get("texture").getAsString());
                    // A strip is rejected unless it is full width at x 0, contiguous, at least 1
                    // high and inside the image, and its texture is in namespace "lo", or in
                    // "minecraft" under textures/, and the resource lookup finds it.
                    if (x != 0 || y != expected || partWidth != width || partHeight < 1 ||
                            y + partHeight > height ||
                            (!texture.method_12836().equals("lo") &&
                                (!texture.method_12836().equals("minecraft") ||
                                    !texture.method_12832().startsWith("textures/"))) ||
                            resources.method_14486(texture).isEmpty()) {
                        throw new IOException("Inventory image piece");
                    }
                    parts.add(new Piece(texture, x, y, partWidth, partHeight));
                    expected += partHeight;
                }
                // Catches strips that stop short of the bottom edge.
                if (expected != height) throw new IOException("Incomplete inventory image");
                loadedImages.put(entry.getKey(), new Image(width, height, List.copyOf(parts)));
            }
            // A file missing any of these nine names is ignored entirely; base_v2 is not required
            // here, but isAvailable checks for it in workshop V2.
            if (!loadedImages.keySet().containsAll(Set.of(
                "base", "slot", "offhand", "body_none", "body_full",
                "brain_none", "brain_full", "will_none", "will_full"))) {
                return;
            }
            images.putAll(loadedImages);
            // A rejected avatar model yields null without discarding the images.
            avatarModel = readAvatarModel(resources, json.getAsJsonObject("avatarModel"));
            // Eidos model failures are isolated: HudModel is cleared and the error logged, but
            // images and avatar model stay loaded.
            try {
                HudModel.load(json.getAsJsonObject("eidosModel"));
            } catch (RuntimeException exception) {
                HudModel.clear();
                logger.error("Could not load inventory eidos model: {}", exception.toString());
            }
        } catch (Exception exception) {
            images.clear();
            avatarModel = null;
            HudModel.clear();
            logger.error("Could not load inventory avatar assets: {}", exception.toString());
        }
    }

    /**
     * Rebuilds the model JSON by concatenating 2 to 10 part resources in order, then checks the
     * total length (2 bytes to 256 KiB), the hash and the array sizes. A mismatch returns null;
     * I/O and parse errors propagate to ensureLoaded.
     */
    private static JsonObject readAvatarModel(class_3300 resources, JsonObject container) throws Exception {
        if (container == null || container.get("format").getAsInt() != 1) return null;
        int expectedLength = container.get("length").getAsInt();
        if (expectedLength < 2 || expectedLength > 256 * 1024) return null;
        JsonArray partsJson = container.getAsJsonArray("parts");
        if (partsJson == null || partsJson.size() < 2 || partsJson.size() > 10) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream(expectedLength);
        for (JsonElement element : partsJson) {
            JsonObject part = element.getAsJsonObject();
            int size = part.get("size").getAsInt();
            class_2960 resource = class_2960.method_60654(part.get("resource").getAsString());
            // Each part needs a positive size that keeps the total within length, must come from
            // "lo" under workshop_avatar/ or "minecraft" under textures/, and must have no ".." or
            // backslash in its path.
            if (size < 1 || output.size() + size > expectedLength ||
                    !(resource.method_12836().equals("lo") &&
                        resource.method_12832().startsWith("workshop_avatar/")) &&
                    !(resource.method_12836().equals("minecraft") &&
                        resource.method_12832().startsWith("textures/")) ||
                    resource.method_12832().contains("..") || resource.method_12832().contains("\\")) {
                return null;
            }
            try (InputStream input = resources.getResourceOrThrow(resource).method_14482()) {
                // One extra byte is requested to catch oversized resources: with size 100, a
                // 101-byte read means the file is longer than declared; a short read is rejected
                // too.
                byte[] bytes = input.readNBytes(size + 1);
                if (bytes.length != size) return null;
                output.write(bytes);
            }
        }
        byte[] bytes = output.toByteArray();
        // Parts can sum to less than the declared length, so the total is checked here.
        if (bytes.length != expectedLength) return null;
        String expectedHash = container.get("sha256").getAsString();
        // HexFormat.of() produces lowercase hex, so the stored sha256 must be lowercase to match.
        String actualHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        if (!MessageDigest.isEqual(expectedHash.getBytes(StandardCharsets.US_ASCII), actualHash.getBytes(StandardCharsets.US_ASCII))) return null;
        JsonObject model = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // Requires an elements array of at most 256 entries and a groups array of at most 64.
        return model.getAsJsonArray("elements") == null || model.getAsJsonArray("elements").size() > 256 ||
            model.getAsJsonArray("groups") == null || model.getAsJsonArray("groups").size() > 64 ? null : model;
    }

    /**
     * Does not trigger loading, so it reports false until another accessor has loaded the assets.
     */
    public static boolean hasImage(String name) { return images.containsKey(name); }

    /**
     * In workshop V2 this also needs the otherwise optional base_v2 image.
     */
    public static boolean isAvailable() { ensureLoaded(); return !images.isEmpty() && (!WorkshopState.isWorkshopV2() || images.containsKey("base_v2")); }
    /**
     * Returns a deep copy so callers can modify it without changing the cached model.
     */
    public static JsonObject getAvatarModel() { ensureLoaded(); return avatarModel == null ? null : avatarModel.deepCopy(); }
    public static boolean hasAvatarModel() { ensureLoaded(); return avatarModel != null; }

    public static void drawInventoryImage(class_332 drawContext, String name, int x, int y, int width, int height) {
        ensureLoaded();
        Image image = images.get(name);
        if (image == null) return;
        for (Piece piece : image.pieces()) {
            // Each strip's top and bottom use the same integer scaling, so neighbouring strips
            // share an edge without gaps: a 64-high image with strips at 0 and 32, drawn 100 high,
            // fills y to y+50 and y+50 to y+100.
            int pieceY = y + piece.y() * height / image.height();
            int pieceEndY = y + (piece.y() + piece.height()) * height / image.height();
            // Each strip is stretched to the full target width and its scaled height.
            drawContext.method_25302(
                class_10799.field_56883, piece.texture(), x, pieceY, 0, 0,
                width, pieceEndY - pieceY, piece.width(), piece.height(), piece.width(), piece.height()
            );
        }
    }
}
