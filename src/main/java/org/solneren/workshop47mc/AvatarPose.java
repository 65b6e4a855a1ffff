/*
 * Holds the inventory avatar's bone transforms: either a static set of named 12-float transforms
 * or a 61-frame, 11-bone animation that getPose interpolates from elapsed time. load accepts a
 * payload only when it matches the request set by setRequest, and clear drops the request so any
 * payload is accepted. All methods synchronize on the class, and getPose always returns fresh
 * arrays, so callers cannot change the stored state.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Bone state of the inventory avatar, either static or an interpolated animation. */
public final class AvatarPose {
    /**
     * Static pose: bone name to 12 floats, with the local transform in 0–5 and the global
     * transform in 6–11.
     */
    private static final Map<String, float[]> bones = new HashMap<>();
    private static float[][][] animationFrames;
    private static String[] boneNames;
    private static long animationStartNanos;
    private static boolean available;
    private static String request = "";

    private AvatarPose() {}

    /**
     * Changing the request discards any pose already held, so a late payload for the old request
     * cannot be shown.
     */
    public static synchronized void setRequest(String request) {
        AvatarPose.request = request;
        animationFrames = null;
        boneNames = null;
        bones.clear();
        available = false;
    }

    public static synchronized void load(JsonObject json) {
        // With a non-empty request, payloads lacking a matching request field are ignored
        // silently.
        if (!request.isEmpty() && (!json.has("request") || !request.equals(json.get("request").getAsString()))) return;
        if (json.has("animation")) {
            try {
                byte[] compressed = java.util.Base64.getDecoder().decode(json.get("animation").getAsString());
                byte[] raw;
                // Reads at most 1,000,001 decompressed bytes, so anything over 1,000,000 is
                // detected without inflating it fully.
                try (java.util.zip.GZIPInputStream gzip = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(compressed))) {
                    raw = gzip.readNBytes(1000001);
                }
                if (raw.length > 1000000) throw new IllegalArgumentException("Animation bounds");
                JsonArray frames = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonArray();
                JsonArray names = json.getAsJsonArray("names");
                // Needs exactly 61 frames of 11 bones, each with 12 finite values within ±1000;
                // the stored animation is replaced only after every value passes, so a throw
                // leaves the previous state intact.
                if (frames.size() != 61 || names.size() != 11) throw new IllegalArgumentException("Animation dimensions");
                float[][][] values = new float[61][11][12];
                String[] name = new String[11];
                for (int bone = 0; bone < 11; bone++) name[bone] = names.get(bone).getAsString();
                for (int frame = 0; frame < 61; frame++) {
                    for (int bone = 0; bone < 11; bone++) {
                        JsonArray transform = frames.get(frame).getAsJsonArray().get(bone).getAsJsonArray();
                        if (transform.size() != 12) throw new IllegalArgumentException("Animation transform");
                        for (int component = 0; component < 12; component++) {
                            float value = transform.get(component).getAsFloat();
                            if (!Float.isFinite(value) || Math.abs(value) > 1000f) throw new IllegalArgumentException("Animation value");
                            values[frame][bone][component] = value;
                        }
                    }
                }
                animationFrames = values;
                boneNames = name;
                animationStartNanos = System.nanoTime();
                available = true;
                WorkshopInventoryScreen.ensureAvatarModel();
                return;
            } catch (java.io.IOException exception) {
                throw new IllegalArgumentException("Animation data", exception);
            }
        }
        // Without animation, the pose counts as available only when available is true; bones are
        // replaced wholesale and stay empty when unavailable or when no bones array is sent.
        available = json.has("available") && json.get("available").getAsBoolean();
        animationFrames = null;
        boneNames = null;
        bones.clear();
        if (!available || !json.has("bones")) return;

        for (JsonElement element : json.getAsJsonArray("bones")) {
            JsonObject object = element.getAsJsonObject();
            String name = object.get("name").getAsString();
            float[] transform = new float[12];
            readTransform(object.getAsJsonArray("local"), transform, 0);
            readTransform(object.getAsJsonArray("global"), transform, 6);
            bones.put(name, transform);
        }
    }

    private static String formatTransform(float[] values, int offset) {
        return values == null ? "missing" : "[" + values[offset] + ", " + values[offset + 1] +
            ", " + values[offset + 2] + "]";
    }

    /**
     * Expects exactly six finite values within ±1000, written to transform starting at offset.
     */
    private static void readTransform(JsonArray values, float[] transform, int offset) {
        if (values == null || values.size() != 6) throw new IllegalArgumentException("Avatar transform size");
        for (int index = 0; index < 6; index++) {
            double value = values.get(index).getAsDouble();
            if (!Double.isFinite(value) || Math.abs(value) > 1000) {
                throw new IllegalArgumentException("Avatar transform bounds");
            }
            transform[offset + index] = (float) value;
        }
    }

    public static synchronized String getRequest() { return request; }

    public static synchronized boolean isAvailable() { return available; }

    public static synchronized Map<String, float[]> getPose() {
        Map<String, float[]> copy = new HashMap<>();
        if (animationFrames == null) {
            bones.forEach((name, transform) -> copy.put(name, transform.clone()));
            return copy;
        }
        // Elapsed seconds wrap every 12 s and are split into 0.2 s steps, so 0 ≤ time < 60: frame
        // is 0–59 and frame + 1 never passes the last of the 61 frames. At 7.3 s, time is 36.5, so
        // frame 36 is blended halfway to frame 37.
        double time = ((System.nanoTime() - animationStartNanos) / 1_000_000_000D) % 12D / 0.2D;
        int frame = (int) time;
        float fraction = (float) (time - frame);
        for (int bone = 0; bone < boneNames.length; bone++) {
            float[] transform = new float[12];
            for (int index = 0; index < 12; index++) {
                float start = animationFrames[frame][bone][index];
                float end = animationFrames[frame + 1][bone][index];
                // The first three of each six components are interpolated linearly. The other
                // three use atan2 of the difference to take the shortest way round: from 3.0 to
                // -3.0, the difference -6.0 wraps to about 0.28, so the value moves forward across
                // π.
                transform[index] = index % 6 < 3 ? start + (end - start) * fraction :
                    start + (float) Math.atan2(Math.sin(end - start), Math.cos(end - start)) * fraction;
            }
            copy.put(boneNames[bone], transform);
        }
        return copy;
    }

    /**
     * Also resets the request to empty, so the next load accepts any payload.
     */
    public static synchronized void clear() {
        bones.clear();
        animationFrames = null;
        boneNames = null;
        available = false;
        request = "";
    }
}
