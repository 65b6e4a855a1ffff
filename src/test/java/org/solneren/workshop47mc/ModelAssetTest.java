/*
 * Checks the transfer of model assets on the models channel: a session opens with the RTS hello
 * using the workshop layout, then models_hello, which draws a hello reply. An asset is a gzipped
 * JSON record holding a Blockbench model with an embedded PNG texture, sliced into model_asset
 * parts that each carry the key, the version hash and a SHA-256 digest of the whole gzipped bytes.
 * Only the last part draws a reply: ready once the reassembled bytes match the digest and the
 * model loads, fail otherwise. A damaged update to a loaded model disables it and releases its
 * texture.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.model.ModelTransferCache;

/** Model assets arrive in chunks on workshop47mc:models; replies go out on workshop47mc:model_command. */
class ModelAssetTest {
    static final String REPLIES = "workshop47mc:model_command";

    /**
     * Set by startSession; every model_asset sent afterwards must carry it.
     */
    private String challenge;

    /** A fresh session: the RTS hello binds the workshop layout (world models allowed), then models_hello. */
    private void startSession() {
        TestHost.host().reconnect();
        // The RTS hello with the workshop layout comes first, since that layout allows world
        // models; models_hello then opens the model session.
        TestHost.host().recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-models\",\"inventoryLayout\":\"workshop\"}");
        challenge = UUID.randomUUID().toString();
        TestHost.host().recv("workshop47mc:models", "{\"v\":1,\"type\":\"models_hello\",\"challenge\":\"" + challenge + "\"}");
        // models_hello is answered at once with a hello reply echoing its challenge.
        JsonObject hello = TestHost.sent(REPLIES).getLast();
        assertEquals("hello", hello.get("op").getAsString());
        assertEquals(challenge, hello.get("challenge").getAsString());
    }

    private static String hash(String text) {
        // Version hashes here are SHA-256 hex of a label such as "box v1"; they are not digests of
        // the sent bytes.
        return ModelTransferCache.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A one-bone, one-cube model whose texture is a 4x4 opaque PNG, gzipped as the server sends it. */
    private static byte[] asset(String id, String hash) {
        try {
            BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, 0xFF336699);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            String model = """
                    {"resolution":{"width":16,"height":16},
                     "textures":[{"source":"data:image/png;base64,%s"}],
                     "elements":[{"uuid":"c1","name":"box","from":[-2,0,-2],"to":[2,4,2],"faces":{"north":{"uv":[0,0,4,4],"texture":0}}}],
                     "outliner":[{"uuid":"g1","name":"box","origin":[0,0,0],"children":["c1"]}]}
                    """.formatted(Base64.getEncoder().encodeToString(png.toByteArray()));
            // The outer record names the model id and version hash, marks the kind as model and
            // embeds the model JSON.
            String json = "{\"id\":\"" + id + "\",\"hash\":\"" + hash + "\",\"kind\":\"model\",\"model\":" + model + "}";
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, which is why the bytes are read only
            // after the try block.
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return gz.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends the bytes as model_asset parts under the key, each with the stated digest; returns the replies each part drew. */
    private List<Integer> send(String key, String hash, byte[] bytes, String digest, int parts) {
        Integer[] replies = new Integer[parts];
        for (int part = 0; part < parts; part++) {
            // Slices use bytes.length * part / parts, so each byte lands in exactly one part: 10
            // bytes in 3 parts give 0..3, 3..6 and 6..10.
            byte[] chunk = Arrays.copyOfRange(bytes, bytes.length * part / parts, bytes.length * (part + 1) / parts);
            int before = TestHost.sent(REPLIES).size();
            TestHost.host().recv("workshop47mc:models", "{\"v\":1,\"type\":\"model_asset\",\"challenge\":\"" + challenge
                    + "\",\"hash\":\"" + hash + "\",\"key\":\"" + key + "\",\"part\":" + part + ",\"parts\":" + parts
                    + ",\"digest\":\"" + digest + "\",\"data\":\"" + Base64.getEncoder().encodeToString(chunk) + "\"}");
            // Replies are counted per part so the caller sees which part drew one.
            replies[part] = TestHost.sent(REPLIES).size() - before;
        }
        return List.of(replies);
    }

    private static Object texture(String hash) {
        // Textures are looked up under remote_models/<hash>/0; the tests expect null once a model
        // is refused or released.
        return class_310.method_1551().method_1531().method_4619(class_2960.method_60655("workshop47mc", "remote_models/" + hash + "/0"));
    }

    @Test
    void chunkedAssetIsReassembledAndLoaded() {
        startSession();
        String hash = hash("box v1");
        byte[] bytes = asset("box", hash);
        // The digest is the true SHA-256 of the gzipped bytes, so the reassembled asset passes and
        // the third part draws ready.
        assertEquals(List.of(0, 0, 1), send("box/1", hash, bytes, ModelTransferCache.sha256Hex(bytes), 3), "only the last part is answered");
        JsonObject ready = TestHost.sent(REPLIES).getLast();
        assertEquals("ready", ready.get("op").getAsString());
        assertEquals(challenge, ready.get("challenge").getAsString());
        assertEquals("box", ready.get("model").getAsString());
        assertEquals(hash, ready.get("hash").getAsString());
        WorkshopModelClient.LoadedModel model = WorkshopModelClient.getModel("box");
        assertEquals(hash, model.hash);
        // Bone 1 is the box group, after the root bone at index 0.
        assertEquals("box", model.definition.bones.get(1).name());
        assertNotNull(texture(hash), "its texture is registered");
    }

    @Test
    void assetWithABadDigestIsRefusedWithFail() {
        startSession();
        // A new model: fail names the key's model and the packet's hash.
        String hash = hash("lamp v1");
        byte[] bytes = asset("lamp", hash);
        // The digest belongs to other bytes, so the check fails once both parts are in and the
        // second part draws fail.
        assertEquals(List.of(0, 1), send("lamp/1", hash, bytes, hash("other bytes"), 2));
        JsonObject fail = TestHost.sent(REPLIES).getLast();
        assertEquals("fail", fail.get("op").getAsString());
        assertEquals("lamp", fail.get("model").getAsString());
        assertEquals(hash, fail.get("hash").getAsString());
        assertNull(WorkshopModelClient.getModel("lamp"));

        // A loaded model whose update arrives damaged is disabled: fail carries the loaded hash.
        byte[] good = asset("lamp", hash);
        // The same lamp sent intact loads and draws ready, so the next step starts from a loaded
        // model.
        send("lamp/1", hash, good, ModelTransferCache.sha256Hex(good), 2);
        assertEquals("ready", TestHost.sent(REPLIES).getLast().get("op").getAsString());
        String newer = hash("lamp v2");
        byte[] update = asset("lamp", newer);
        // A new key and version hash with a wrong digest: the refused update takes down the
        // version already loaded.
        assertEquals(List.of(0, 1), send("lamp/2", newer, update, hash("other bytes"), 2));
        fail = TestHost.sent(REPLIES).getLast();
        assertEquals("fail", fail.get("op").getAsString());
        assertEquals("lamp", fail.get("model").getAsString());
        // fail names the loaded hash, not the hash carried by the update's packets.
        assertEquals(hash, fail.get("hash").getAsString());
        assertNull(WorkshopModelClient.getModel("lamp"), "the model is disabled");
        assertNull(texture(hash), "and its texture released");
    }
}
