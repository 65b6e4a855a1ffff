/*
 * Loads named images, each made of four horizontal texture strips, from a packed resource and
 * draws them scaled. ensureLoaded parses once per reset and checks everything before publishing
 * into the static map, so a bad file leaves the map empty. The drawing methods load on demand and
 * do nothing when loading failed or the name is unknown.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

public final class RadioImages {
    private record Piece(class_2960 texture, int y, int width, int height) {}

    private record Image(int width, int height, List<Piece> parts) {}

    /**
     * Shared by all callers; filled only after the whole file has passed validation.
     */
    private static final Map<String, Image> images = new HashMap<>();
    /**
     * Set before parsing, so a failed load is not retried until reset is called.
     */
    private static boolean loaded;

    private RadioImages() {}

    /**
     * Clears all state so the next ensureLoaded call parses the resource again.
     */
    public static void reset() {
        loaded = false;
        images.clear();
    }

    public static boolean ensureLoaded() {
        // Later calls reuse the first result; success means at least three images are loaded.
        if (loaded) return images.size() >= 3;
        loaded = true;
        class_3300 resources = class_310.method_1551().method_1478();
        try (InputStream stream = resources.getResourceOrThrow(class_2960.method_60655("lo", "workshop_radio.dat")).method_14482()) {
            // Reads at most 65537 bytes and decodes them through InventoryLayoutCodec before
            // parsing the JSON.
            JsonObject root = JsonParser.parseString(InventoryLayoutCodec.decode(stream.readNBytes(65537))).getAsJsonObject();
            // A wrong version, or an image count outside 3..16, returns false without filling the
            // map.
            if (root.get("version").getAsInt() != 1 || root.getAsJsonObject("images").size() < 3 || root.getAsJsonObject("images").size() > 16) return false;
            Map<String, Image> map = new HashMap<>();
            for (String name : root.getAsJsonObject("images").keySet()) {
                if (!name.matches("[a-z_]{1,24}")) throw new IllegalArgumentException("Radio image name");
                JsonObject image = root.getAsJsonObject("images").getAsJsonObject(name);
                int width = image.get("width").getAsInt();
                int height = image.get("height").getAsInt();
                if (width < 1 || height < 4 || width > 1024 || height > 1024) throw new IllegalArgumentException("Radio image bounds");
                JsonArray parts = image.getAsJsonArray("parts");
                if (parts.size() != 4) throw new IllegalArgumentException("Radio image pieces");
                List<Piece> pieces = new ArrayList<>();
                int nextY = 0;
                // Pieces are full-width horizontal strips stacked top to bottom
                for (JsonElement element : parts) {
                    JsonObject part = element.getAsJsonObject();
                    class_2960 texture = class_2960.method_60654(part.get("texture").getAsString());
                    int partY = part.get("y").getAsInt();
                    int partWidth = part.get("width").getAsInt();
                    int partHeight = part.get("height").getAsInt();
                    // Each strip must start where the previous one ended, span the full width, fit
                    // inside the height, use a lo textures/radio_ui/ or minecraft textures/ path,
                    // and exist as a resource; e.g. heights 10, 20, 30 and 40 need y values 0, 10,
                    // 30 and 60.
                    if (partY != nextY || partWidth != width || partHeight < 1 || partY + partHeight > height || !(texture.method_12836().equals("lo") && texture.method_12832().startsWith("textures/radio_ui/") || texture.method_12836().equals("minecraft") && texture.method_12832().startsWith("textures/")) || resources.method_14486(texture).isEmpty()) throw new IllegalArgumentException("Radio image piece");
                    pieces.add(new Piece(texture, partY, partWidth, partHeight));
                    nextY += partHeight;
                }
                // The strips must cover the height exactly; in the example above the height must
                // be 100.
                if (nextY != height) throw new IllegalArgumentException("Incomplete radio image");
                map.put(name, new Image(width, height, List.copyOf(pieces)));
            }
            // All three of these names must be present, or nothing is loaded.
            if (!map.keySet().containsAll(List.of("background", "radio", "signal"))) throw new IllegalArgumentException("Radio images");
            images.putAll(map);
        } catch (Exception e) {
            // Any parse or validation error leaves no images, so drawing calls do nothing.
            images.clear();
        }
        return images.size() >= 3;
    }

    public static boolean hasImage(String name) {
        return ensureLoaded() && images.containsKey(name);
    }

    /**
     * Clips horizontally to x + clipX0 through x + clipX1 over the full height, then draws the
     * whole image inside that clip.
     */
    public static void drawClipped(class_332 context, String name, int x, int y, int width, int height, int clipX0, int clipX1) {
        if (!ensureLoaded()) return;
        if (images.get(name) == null) return;
        context.method_44379(x + clipX0, y, x + clipX1, y + height);
        drawImage(context, name, x, y, width, height);
        context.method_44380();
    }

    public static void drawImage(class_332 context, String name, int x, int y, int width, int height) {
        if (!ensureLoaded()) return;
        Image image = images.get(name);
        if (image == null) return;
        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate(x, y);
        // Strips are laid out in image units and then scaled to the requested box; e.g. a 200x100
        // image drawn into 100x100 is halved along x only.
        matrices.scale((float) width / image.width(), (float) height / image.height());
        for (Piece piece : image.parts()) context.method_25302(class_10799.field_56883, piece.texture(), 0, piece.y(), 0.0F, 0.0F, image.width(), piece.height(), piece.width(), piece.height(), piece.width(), piece.height());
        matrices.popMatrix();
    }
}
