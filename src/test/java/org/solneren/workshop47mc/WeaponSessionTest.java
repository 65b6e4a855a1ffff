/*
 * Drives the weapon session over the workshop47:weapon_state channel and checks its answers in
 * what TestHost records as sent on workshop47:weapon_command. Tests build JSON with message,
 * activate and sendAsset, then tick the client until a status with the expected op appears for
 * their session. Each session id is a random UUID, so statuses filters out answers left by earlier
 * tests on the same host. The helpers build a minimal Blockbench model with PNG textures, gzip it
 * and hash the gzip bytes with SHA-256, so the hash field matches the data sent;
 * WeaponSensitivityTest arms its weapon through armWeapon.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

/** The weapon session through workshop47:weapon_state; also holds the small weapon models the weapon tests share. */
class WeaponSessionTest {
    static final String STATE = "workshop47:weapon_state";
    static final String COMMAND = "workshop47:weapon_command";

    @Test
    void assetPartsLoadAWeaponThatAnswersReadyAndActivateArmsIt() {
        TestHost.host().reconnect();
        String session = UUID.randomUUID().toString();
        // The asset is the gzipped model JSON, and the hash is taken over the compressed bytes,
        // not over the JSON.
        byte[] asset = gzip(model("ready", png(4, 4)));
        String hash = sha256(asset);
        // Chunks of 40 bytes force more than one part, and the assertion below checks that the
        // split happened.
        List<String> parts = chunks(asset, 40);
        assertTrue(parts.size() > 1);
        for (int part = 0; part < parts.size(); part++) {
            // seq runs from 1 to the number of parts, and the activate afterwards uses parts + 1,
            // so the sequence keeps rising.
            JsonObject message = message("asset", session, part + 1);
            message.addProperty("model", "pistol");
            message.addProperty("hash", hash);
            message.addProperty("part", part);
            message.addProperty("parts", parts.size());
            message.addProperty("data", parts.get(part));
            TestHost.host().recv(STATE, message.toString());
            // No ready may be sent before the last part arrives.
            if (part < parts.size() - 1) assertTrue(statuses(session, "ready").isEmpty());
        }
        // Parsing finishes on later ticks, so the status is awaited rather than checked at once.
        JsonObject ready = awaitStatus(session, "ready");
        assertEquals(hash, ready.get("hash").getAsString());
        assertEquals(1, ready.get("controls").getAsInt());
        assertEquals(1, ready.get("recoil").getAsInt());
        // The model's only texture is registered under weapons/<hash>/0, with 0 as its index.
        assertNotNull(class_310.method_1551().method_1531().method_4619(class_2960.method_60655("workshop47mc", "weapons/" + hash + "/0")));

        assertFalse(WeaponSession.isControlActive());
        TestHost.host().recv(STATE, activate(session, parts.size() + 1, "pistol", hash, "pistol").toString());
        assertTrue(WeaponSession.isControlActive());
        // The server's model "pistol" shows up on the client as the weapon name stevepistol7.
        assertEquals("stevepistol7", WeaponSession.getWeaponName());
    }

    @Test
    void aliveEveryTwoSecondsThenEightSecondsOfSilenceDropTheSession() {
        TestHost.host().reconnect();
        String session = armWeapon("silent", "pistol");
        // No state message is sent after the activate, so the silence is measured from this
        // moment.
        long lastMessage = System.nanoTime();
        List<Long> alives = new ArrayList<>();
        int seen = statuses(session, "alive").size();
        // The loop ticks for 7.7 s, just under the 8 s limit, and notes when the count of alive
        // statuses rises.
        while (System.nanoTime() - lastMessage < 7_700_000_000L) {
            TestHost.host().tick(1);
            int now = statuses(session, "alive").size();
            // The time is taken on the tick where the count rises, so each gap can be off by up to
            // a tick; the 2.0 to 2.9 s window below allows for that.
            if (now > seen) alives.add(System.nanoTime());
            seen = now;
        }
        // Over 7.7 s at one alive every 2 s, at least three (near 2, 4 and 6 s) must appear.
        assertTrue(alives.size() >= 3, "alive count " + alives.size());
        for (int i = 1; i < alives.size(); i++) {
            long gap = alives.get(i) - alives.get(i - 1);
            assertTrue(gap >= 2_000_000_000L && gap < 2_900_000_000L, "alive gap " + gap);
        }
        assertTrue(WeaponSession.isControlActive());
        while (System.nanoTime() - lastMessage < 8_200_000_000L) TestHost.host().tick(1);
        assertFalse(WeaponSession.isControlActive());
        assertNull(WeaponSession.getPrepared());
    }

    @Test
    void deathDropsTheSession() {
        TestHost.host().reconnect();
        String session = armWeapon("death", "pistol");
        TestHost.host().tick(1);
        assertTrue(WeaponSession.isControlActive());
        // The finally block puts 20.0F back, so the player is restored for later tests even if an
        // assertion fails.
        class_310.method_1551().field_1724.method_6033(0.0F);
        try {
            TestHost.host().tick(1);
            assertNull(WeaponSession.getPrepared());
            // A later pose for the dropped session no longer arms anything.
            class_310.method_1551().field_1724.method_6033(20.0F);
            // The hash comes from the session's own ready status, so the pose names the model this
            // session loaded.
            String hash = statuses(session, "ready").getLast().get("hash").getAsString();
            JsonObject pose = activate(session, 100, "pistol", hash, "pistol");
            // The activate body is reused with its type changed to pose, so model, hash, slot and
            // base stay the same and only the type differs.
            pose.addProperty("type", "pose");
            TestHost.host().recv(STATE, pose.toString());
            assertFalse(WeaponSession.isControlActive());
        } finally {
            class_310.method_1551().field_1724.method_6033(20.0F);
        }
    }

    @Test
    void badAssetAnswersFail() {
        TestHost.host().reconnect();
        // A texture that is no PNG fails once the model is parsed.
        String session = UUID.randomUUID().toString();
        // Four ASCII bytes go in as the PNG data. The hash still matches, so only the image parse
        // can fail.
        byte[] asset = gzip(model("bad", "AAAA".getBytes(StandardCharsets.US_ASCII)));
        sendAsset(session, 1, "pistol", asset, sha256(asset));
        JsonObject fail = awaitStatus(session, "fail");
        assertEquals(sha256(asset), fail.get("hash").getAsString());
        assertTrue(statuses(session, "ready").isEmpty());

        // Parts whose bytes do not match the hash fail at once.
        String other = UUID.randomUUID().toString();
        byte[] good = gzip(model("mismatch", png(2, 2)));
        // The hash belongs to another model, so the bytes fail the check before any parse: one
        // fail, and no weapon is prepared.
        sendAsset(other, 1, "pistol", good, sha256(gzip(model("something else", png(2, 2)))));
        assertEquals(1, statuses(other, "fail").size());
        assertNull(WeaponSession.getPrepared());
    }

    @Test
    void recoilTurnsTheViewByTheKickAndTheKickSettles() throws InterruptedException {
        TestHost.host().reconnect();
        String session = armWeapon("recoil", "vector");
        var player = class_310.method_1551().field_1724;
        float yaw = player.method_5705(1.0F);
        float pitch = player.method_5695(1.0F);
        // seq 3 follows the asset (1) and the activate (2) that armWeapon sends.
        JsonObject recoil = message("recoil", session, 3);
        recoil.addProperty("yaw", 3.0);
        recoil.addProperty("pitch", -2.0);
        TestHost.host().recv(STATE, recoil.toString());
        // WeaponHandMixin applies the sway at the start of every frame.
        Thread.sleep(60);
        SwayController.applySway();
        float partial = player.method_5705(1.0F) - yaw;
        // After 60 ms only part of the 3 degree yaw kick may be applied, with up to 15% over 3
        // allowed.
        assertTrue(partial > 0.0F && partial < 3.0F * 1.15F, "partial kick " + partial);
        Thread.sleep(450);
        SwayController.applySway();
        // After another 450 ms the kick has settled exactly on +3 yaw and -2 pitch.
        assertEquals(3.0F, player.method_5705(1.0F) - yaw, 1e-3F);
        assertEquals(-2.0F, player.method_5695(1.0F) - pitch, 1e-3F);
        // Applying the sway again must not add the kick a second time.
        SwayController.applySway();
        assertEquals(3.0F, player.method_5705(1.0F) - yaw, 1e-3F);

        // A kick beyond 30 degrees is refused and ends the session.
        recoil = message("recoil", session, 4);
        recoil.addProperty("yaw", 45.0);
        recoil.addProperty("pitch", 0.0);
        TestHost.host().recv(STATE, recoil.toString());
        assertEquals(1, statuses(session, "fail").size());
        assertFalse(WeaponSession.isControlActive());
    }

    @Test
    void movingWithAWalkBaseOnAModelWithoutIdleKeepsTheWalk() {
        JsonObject json = JsonParser.parseString(model("walker", png(4, 4))).getAsJsonObject();
        // The model's only clip is renamed walk, so the model has neither the aiming clip nor an
        // idle clip.
        json.getAsJsonArray("animations").get(0).getAsJsonObject().addProperty("name", "walk");
        BlockbenchModelLoader walker = new BlockbenchModelLoader(json);
        WeaponAnimation animation = new WeaponAnimation();
        animation.setState(true, 0.0, false);
        animation.loadAnimations(walker, JsonParser.parseString(
                "{\"base\":{\"name\":\"walk\",\"loop\":\"LOOP\",\"duration\":1,\"elapsed\":0}}").getAsJsonObject(), 0.0);
        // Getting a pose back shows the walk base was kept even though the model has no idle clip.
        assertNotNull(animation.computePose(walker, 0.5));
    }

    // ---- shared by the weapon tests ----

    /** A new weapon session: its weapon sent as assets, "ready" awaited, then activated with controls on. */
    static String armWeapon(String tag, String weapon) {
        // The asset uses seq 1 and the activate seq 2, so callers go on from 3.
        String session = UUID.randomUUID().toString();
        byte[] asset = gzip(model(tag, png(4, 4)));
        String hash = sha256(asset);
        sendAsset(session, 1, weapon, asset, hash);
        awaitStatus(session, "ready");
        TestHost.host().recv(STATE, activate(session, 2, weapon, hash, weapon).toString());
        assertTrue(WeaponSession.isControlActive());
        return session;
    }

    static JsonObject message(String type, String session, long seq) {
        JsonObject message = new JsonObject();
        message.addProperty("v", 1);
        message.addProperty("type", type);
        message.addProperty("session", session);
        message.addProperty("seq", seq);
        return message;
    }

    /** An activate for the selected hotbar slot, with controls and the aiming clip as its base. */
    static JsonObject activate(String session, long seq, String model, String hash, String weapon) {
        JsonObject message = message("activate", session, seq);
        message.addProperty("model", model);
        message.addProperty("hash", hash);
        // The slot is read from the current player on each call, so the activate names whichever
        // slot is selected at that moment.
        message.addProperty("slot", class_310.method_1551().field_1724.method_31548().method_67532());
        message.addProperty("weapon", weapon);
        message.addProperty("controls", true);
        JsonObject base = new JsonObject();
        // prichel is the clip name that model puts on every test model, so the base always exists.
        base.addProperty("name", "prichel");
        base.addProperty("loop", "LOOP");
        base.addProperty("duration", 0);
        base.addProperty("elapsed", 0);
        message.add("base", base);
        return message;
    }

    /** Sends the gzip bytes as the one part of an asset. */
    static void sendAsset(String session, long seq, String model, byte[] asset, String hash) {
        JsonObject message = message("asset", session, seq);
        message.addProperty("model", model);
        message.addProperty("hash", hash);
        // The whole asset is sent as part 0 of 1.
        message.addProperty("part", 0);
        message.addProperty("parts", 1);
        message.addProperty("data", Base64.getEncoder().encodeToString(asset));
        TestHost.host().recv(STATE, message.toString());
    }

    static List<JsonObject> statuses(String session, String op) {
        // Bodies with no session are skipped, and every remaining body is expected to carry an op.
        return TestHost.sent(COMMAND).stream()
                .filter(body -> body.has("session") && body.get("session").getAsString().equals(session) && body.get("op").getAsString().equals(op))
                .toList();
    }

    /** Ticks (the parse runs off-thread and finishes on the client thread) until the status is sent. */
    static JsonObject awaitStatus(String session, String op) {
        // A status that hasn't appeared within 100 ticks fails the test.
        tickUntil(() -> !statuses(session, op).isEmpty(), 100);
        // If a session has several statuses with this op, the newest one is returned.
        return statuses(session, op).getLast();
    }

    static void tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) TestHost.host().tick(1);
        assertTrue(done.getAsBoolean(), "condition not reached in " + maxTicks + " ticks");
    }

    /** A Blockbench model: one bone with one cube face, the given textures and the aiming clip. */
    static String model(String tag, byte[]... textures) {
        JsonObject model = new JsonObject();
        JsonObject resolution = new JsonObject();
        resolution.addProperty("width", 16);
        resolution.addProperty("height", 16);
        model.add("resolution", resolution);
        JsonArray textureArray = new JsonArray();
        for (int i = 0; i < textures.length; i++) {
            JsonObject texture = new JsonObject();
            texture.addProperty("name", "t" + i);
            // Each texture is embedded as a base64 PNG data URI and referred to by its index in
            // this array.
            texture.addProperty("source", "data:image/png;base64," + Base64.getEncoder().encodeToString(textures[i]));
            textureArray.add(texture);
        }
        model.add("textures", textureArray);
        JsonObject cube = new JsonObject();
        // The bone's children list points at the cube by this uuid, e1.
        cube.addProperty("uuid", "e1");
        cube.addProperty("name", tag);
        cube.add("from", vector(0, 0, 0));
        cube.add("to", vector(2, 2, 2));
        JsonObject face = new JsonObject();
        face.add("uv", vector(0, 0, 1, 1));
        face.addProperty("texture", 0);
        JsonObject faces = new JsonObject();
        faces.add("north", face);
        cube.add("faces", faces);
        JsonArray elements = new JsonArray();
        elements.add(cube);
        model.add("elements", elements);
        JsonObject bone = new JsonObject();
        bone.addProperty("uuid", "g1");
        bone.addProperty("name", "gun");
        bone.add("origin", vector(0, 0, 0));
        JsonArray children = new JsonArray();
        children.add("e1");
        bone.add("children", children);
        JsonArray outliner = new JsonArray();
        outliner.add(bone);
        model.add("outliner", outliner);
        JsonObject aim = new JsonObject();
        aim.addProperty("name", "prichel");
        aim.addProperty("loop", "loop");
        aim.addProperty("length", 1);
        JsonArray animations = new JsonArray();
        animations.add(aim);
        model.add("animations", animations);
        return model.toString();
    }

    private static JsonArray vector(double... values) {
        JsonArray array = new JsonArray();
        for (double value : values) array.add(value);
        return array;
    }

    static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new binary image has every pixel 0, so the same width and height always give the
            // same bytes.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] gzip(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The gzip stream is closed before toByteArray, so its trailer is already in the
            // output.
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String sha256(byte[] bytes) {
        try {
            // The hash is lowercase hex, and the tests compare it as an exact string against what
            // the session echoes back.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each chunk is base64-encoded on its own, and the last one holds the remainder: 100 bytes at
     * size 40 give 40, 40 and 20.
     */
    static List<String> chunks(byte[] bytes, int size) {
        List<String> parts = new ArrayList<>();
        for (int at = 0; at < bytes.length; at += size) {
            parts.add(Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + size))));
        }
        return parts;
    }
}
