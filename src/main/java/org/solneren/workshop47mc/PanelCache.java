/*
 * Reassembles assets that arrive as numbered base64 chunks, gunzips the joined bytes and builds
 * one of three entries picked by the key's first letter. An "m" key becomes a model sheet with its
 * textures, an "x" key an item stack, and any other key a single image. request sends at most one
 * "p_need" per key, and receivePart accepts chunks only for keys it has sent. Each finished key
 * ends up in either cache or failed. All state lives in static collections shared by the getters,
 * the progress value and the eviction pass; clearAll and resetRequests drop it.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.ModelMesh;
import org.slf4j.LoggerFactory;

/**
 * Receives panel assets sent in parts, decodes them (models, images, item stacks), uploads their textures and keeps a
 * bounded cache of them.
 */
final class PanelCache {

    /**
     * Model sheet with the mesh from getMesh, the texture ids uploaded for it in source order, and
     * two extents copied from the sheet.
     */
    record PanelEntry(BlockbenchModelLoader sheet, ModelMesh mesh, List<class_2960> textures, float verticalExtent, float horizontalExtent) {
    }

    record ImageEntry(class_2960 texture, int width, int height) {
    }

    record StackEntry(class_1799 stack) {
    }

    /**
     * Access-ordered because the third constructor argument is true, so every get in the getters
     * moves that key to the tail; evict treats the tail as most recently used.
     */
    private static final Map<String, Object> cache = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Keys answered with "fail" or whose decoding threw; request ignores them until clearAll or
     * resetRequests.
     */
    private static final Set<String> failed = new HashSet<>();
    /**
     * Keys already asked for; blocks duplicate requests and filters incoming chunks. A key leaves
     * only through unload, clearAll or resetRequests.
     */
    private static final Set<String> requested = new HashSet<>();
    /**
     * Chunk slots per key, sized by the first chunk's "parts" value; a null slot is still missing.
     */
    private static final Map<String, String[]> pendingParts = new HashMap<>();
    /**
     * Whole percent of chunks received, rounded down; removed once the last chunk arrives, so
     * getProgress then falls back to 0.
     */
    private static final Map<String, Integer> progress = new HashMap<>();

    private PanelCache() {
    }

    static PanelEntry getPanel(String key) {
        return cache.get(key) instanceof PanelEntry entry ? entry : null;
    }

    static ImageEntry getImage(String key) {
        return cache.get(key) instanceof ImageEntry entry ? entry : null;
    }

    static StackEntry getStack(String key) {
        return cache.get(key) instanceof StackEntry entry ? entry : null;
    }

    static boolean isFailed(String key) {
        return failed.contains(key);
    }

    static int getProgress(String key) {
        return progress.getOrDefault(key, 0);
    }

    /**
     * Ensure a panel-asset is loaded or in-flight (sends one C2S request).
     */
    static void request(String key) {
        // Only 2 to 64 lowercase letters or digits pass; the key later becomes part of a texture
        // path.
        if (key == null || key.isEmpty() || !key.matches("[a-z0-9]{2,64}")) {
            return;
        }
        if (cache.containsKey(key) || failed.contains(key)) {
            return;
        }
        // add returns false for a key already in flight, so repeated calls send a single message.
        if (requested.add(key)) {
            ActionSender.send("p_need", key);
        }
    }

    static void receivePart(JsonObject obj) {
        String key = JsonNodeTree.getString(obj, "key");
        // Chunks for keys never requested, or unloaded since, are dropped.
        if (!requested.contains(key)) {
            return;
        }
        if (obj.has("fail")) {
            failed.add(key);
            pendingParts.remove(key);
            return;
        }
        int idx = JsonNodeTree.getInt(obj, "part");
        int total = JsonNodeTree.getInt(obj, "parts");
        // A count outside 1..2048 or an index outside 0..total-1 is rejected before it can size or
        // index the array.
        if (total < 1 || total > 2048 || idx < 0 || idx >= total) {
            return;
        }
        // The first chunk fixes the slot count; a later chunk with a different total discards
        // everything collected for that key.
        String[] parts = pendingParts.computeIfAbsent(key, ignored -> new String[total]);
        if (parts.length != total) {
            pendingParts.remove(key);
            return;
        }
        // A repeated index overwrites its own slot, so duplicates never raise the count.
        parts[idx] = JsonNodeTree.getString(obj, "data");
        int done = 0;
        for (String part : parts) {
            if (part != null) {
                done++;
            }
        }
        // For example, 3 of 8 chunks gives 300 / 8 = 37.
        progress.put(key, done * 100 / total);
        if (done < total) {
            return;
        }
        // Cleared before decoding, so a failure below leaves no stale slots or progress behind.
        pendingParts.remove(key);
        progress.remove(key);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (String part : parts) {
                // Each chunk is base64-decoded on its own, then the bytes are joined; gzip covers
                // the whole joined stream, not each chunk.
                bytes.write(Base64.getDecoder().decode(part));
            }
            byte[] payload;
            try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                // At most 16777216 bytes of decompressed data are read; anything beyond that is
                // never read.
                payload = input.readNBytes(16 * 1024 * 1024);
            }
            if (key.startsWith("m")) {
                cache.put(key, decodeSheet(key, payload));
            } else if (key.startsWith("x")) {
                cache.put(key, decodeStack(payload));
            } else {
                cache.put(key, loadImage(key, payload));
            }
            evict();
        } catch (Exception | LinkageError error) {
            failed.add(key);
            LoggerFactory.getLogger("Workshop47MC").warn("Panel asset {} failed: {}", key, error.toString());
        }
    }

    private static PanelEntry decodeSheet(String key, byte[] payload) throws Exception {
        JsonObject data = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        BlockbenchModelLoader sheet = new BlockbenchModelLoader(data);
        List<class_2960> textures = new ArrayList<>();
        try {
            for (int i = 0; i < sheet.textures.size(); i++) {
                String source = sheet.textures.get(i).get("source").getAsString();
                // Each texture must be an inline PNG data URL of at most 4194304 characters;
                // substring(22) strips the 22-character "data:image/png;base64," prefix.
                if (!source.startsWith("data:image/png;base64,") || source.length() > 4194304) {
                    throw new IllegalArgumentException("PNG source");
                }
                // Ids are the key plus the index, e.g. key "m7" gives "m7/0", "m7/1", which
                // decodePng registers under panel/m7/0 and onward.
                textures.add(decodePng(key + "/" + i, Base64.getDecoder().decode(source.substring(22))).texture());
            }
        } catch (Exception error) {
            // Textures registered before the failing one go through method_4615, the same call
            // unload uses, and the error then reaches receivePart.
            textures.forEach(texture -> class_310.method_1551().method_1531().method_4615(texture));
            throw error;
        }
        return new PanelEntry(sheet, sheet.getMesh(), List.copyOf(textures), sheet.verticalExtent, sheet.horizontalExtent);
    }

    private static ImageEntry loadImage(String key, byte[] payload) throws Exception {
        return decodePng(key, payload);
    }

    private static StackEntry decodeStack(byte[] payload) throws Exception {
        class_310 client = class_310.method_1551();
        // parse needs field_1687 for the lookup from method_30349; without it the key is marked
        // failed.
        if (client.field_1687 == null) {
            throw new IllegalStateException("no world");
        }
        class_2487 nbt = class_2507.method_10629(new ByteArrayInputStream(payload), class_2505.method_53899(1048576L));
        // An empty parse result makes orElseThrow throw, which receivePart records as a failure.
        class_1799 stack = class_1799.field_24671.parse(
                client.field_1687.method_30349().method_57093(class_2509.field_11560), nbt).result().orElseThrow();
        return new StackEntry(stack);
    }

    private static ImageEntry decodePng(String key, byte[] payload) throws Exception {
        // The first 8 bytes must be the PNG signature, and at least 24 bytes are needed so the
        // ints at offsets 16 and 20 exist.
        if (payload.length < 24 || ByteBuffer.wrap(payload).getLong() != 0x89504E470D0A1A0AL) {
            throw new IllegalArgumentException("PNG header");
        }
        // ByteBuffer reads big-endian by default, matching how PNG stores these ints.
        ByteBuffer bytes = ByteBuffer.wrap(payload);
        // IHDR width and height
        int width = bytes.getInt(16);
        int height = bytes.getInt(20);
        // Size is checked from the header alone, before method_49277 reads the whole payload.
        if (width < 1 || height < 1 || width > 2048 || height > 2048) {
            throw new IllegalArgumentException("PNG size");
        }
        class_1011 image = class_1011.method_49277(payload);
        // Single images use workshop47mc:panel/<key>; sheet textures append "/<index>" to their
        // key first.
        class_2960 id = class_2960.method_60655("workshop47mc", "panel/" + key);
        class_1043 texture = new class_1043(id::toString, image);
        class_310.method_1551().method_1531().method_4616(id, texture);
        texture.method_4524();
        return new ImageEntry(id, width, height);
    }

    /**
     * Keeps the 10 most recently used models and the 300 most recently used other assets.
     */
    private static void evict() {
        // Models are counted separately from all other entries; images and stacks share the 300
        // limit.
        int sheets = 0;
        int images = 0;
        // A copy is walked because unload removes from cache during the loop.
        List<Map.Entry<String, Object>> order = new ArrayList<>(cache.entrySet());
        while (!order.isEmpty()) {
            // Walking from the tail meets the most recent entry first, so the 11th model and the
            // 301st other entry seen, plus everything older of that kind, are unloaded.
            Map.Entry<String, Object> entry = order.removeLast();
            boolean expired = (entry.getValue() instanceof PanelEntry ? ++sheets > 10 : ++images > 300);
            if (expired) {
                unload(entry.getKey());
            }
        }
    }

    private static void unload(String key) {
        Object value = cache.remove(key);
        // Dropping the key from requested lets a later request fetch it again.
        requested.remove(key);
        var textures = class_310.method_1551().method_1531();
        if (value instanceof PanelEntry sheet) {
            // Stack entries hold no texture id, so only the two texture-bearing kinds go through
            // method_4615.
            sheet.textures().forEach(textures::method_4615);
        }
        if (value instanceof ImageEntry image) {
            textures.method_4615(image.texture());
        }
    }

    static void clearAll() {
        // A copy of the keys is iterated because unload removes from cache.
        for (String key : new ArrayList<>(cache.keySet())) {
            unload(key);
        }
        failed.clear();
        requested.clear();
        pendingParts.clear();
        progress.clear();
    }

    /**
     * Keeps every cached asset and its requested mark, but forgets in-flight and failed keys so
     * request will ask again. Unlike clearAll, it touches no textures.
     */
    static void resetRequests() {
        for (String key : new ArrayList<>(requested)) {
            if (!cache.containsKey(key)) {
                requested.remove(key);
            }
        }
        pendingParts.clear();
        progress.clear();
        failed.clear();
    }
}
