/*
 * Checks how loaded models are bound to entities over the models channel and how those bindings
 * become the bodies UnitRenderer picks up. Each test opens its own session with a fresh challenge
 * and loads a two-bone "unit" model, then sends model_bind, model_yaw, model_hp, model_park,
 * model_activate, model_unbind, free_sync or clip assets, and inspects WorkshopModelClient's
 * bodies, health table and loaded models along with the replies on model_command. A client tick
 * announces a bound entity that is present in the world with a bound reply; only an announced body
 * is activated, and only an activated body takes a park. A free bind or a bind naming bones
 * without geometry that is malformed disables the whole model and drops its bodies. The client and
 * WorkshopModelClient are shared, so replies are filtered by the session's challenge.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_7924;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.WorkshopModelClient.ModelBody;
import org.solneren.workshop47mc.model.ModelTransferCache;
import org.solneren.workshop47mc.model.YawInterpolator;

/** Loaded models bound to entities by the model channel (workshop47mc:models), and the bodies UnitRenderer picks up. */
class ModelBindingsTest {
    static final String MODELS = "workshop47mc:models";
    static final String REPLIES = "workshop47mc:model_command";
    /** Bone uuids of the test model: bone A holds the lower cube and is animated by "walk", bone B the upper cube. */
    static final String BONE_A = "00000000-0000-4000-8000-00000000000a", BONE_B = "00000000-0000-4000-8000-00000000000b";

    /**
     * Fresh per session; replies are filtered by it so earlier sessions' messages do not count.
     */
    private String challenge;
    /** Hash of the "unit" model loaded by startSession. */
    private String hash;

    /** A fresh join, the RTS hello with the workshop layout, models_hello, and the "unit" model loaded. */
    private void startSession() {
        TestHost.host().reconnect();
        challenge = UUID.randomUUID().toString();
        // The RTS hello carries its own challenge, distinct from the model challenge but unique
        // per session as well.
        TestHost.host().recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-" + challenge + "\",\"inventoryLayout\":\"workshop\"}");
        TestHost.host().recv(MODELS, "{\"v\":1,\"type\":\"models_hello\",\"challenge\":\"" + challenge + "\"}");
        // Hashing "unit " plus the challenge gives a different version hash in each session.
        hash = ModelTransferCache.sha256Hex(("unit " + challenge).getBytes(StandardCharsets.UTF_8));
        sendAsset("unit/1", hash, "{\"id\":\"unit\",\"hash\":\"" + hash + "\",\"kind\":\"model\",\"model\":" + model() + "}");
        // ready confirms the model is loaded before any bind refers to it.
        assertEquals("ready", last().get("op").getAsString());
    }

    /** Two bones, one 4x4x4 cube each, a 4x4 opaque PNG texture, and the looping clip "walk" on bone A. */
    private static String model() {
        try {
            BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, 0xFF336699);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // The cubes stack on y: cube a at 0..4 px under bone A, cube b at 4..8 px under bone B
            // with origin 4.
            return """
                    {"resolution":{"width":16,"height":16},
                     "textures":[{"source":"data:image/png;base64,%s"}],
                     "elements":[
                      {"uuid":"c1","name":"a","from":[-2,0,-2],"to":[2,4,2],"faces":{"north":{"uv":[0,0,4,4],"texture":0}}},
                      {"uuid":"c2","name":"b","from":[-2,4,-2],"to":[2,8,2],"faces":{"north":{"uv":[0,0,4,4],"texture":0}}}],
                     "outliner":[{"uuid":"%s","name":"a","origin":[0,0,0],"children":["c1"]},
                                 {"uuid":"%s","name":"b","origin":[0,4,0],"children":["c2"]}],
                     "animations":[%s]}
                    """.formatted(Base64.getEncoder().encodeToString(png.toByteArray()), BONE_A, BONE_B, clip("walk"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String clip(String name) {
        // The clip loops over 1 s and moves bone A from y 0 to y 4 px; no other bone is animated.
        return "{\"name\":\"" + name + "\",\"loop\":\"loop\",\"length\":1,\"animators\":{\"" + BONE_A
                + "\":{\"type\":\"bone\",\"keyframes\":[{\"channel\":\"position\",\"time\":0,\"data_points\":[{\"x\":0,\"y\":0,\"z\":0}]},"
                + "{\"channel\":\"position\",\"time\":1,\"data_points\":[{\"x\":0,\"y\":4,\"z\":0}]}]}}}";
    }

    /** The asset JSON gzipped and sent as one model_asset part with its true digest. */
    private void sendAsset(String key, String packetHash, String json) {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] bytes = gz.toByteArray();
        // The whole gzipped asset goes as part 0 of 1 with the digest of those bytes, so it is
        // accepted on receipt.
        recv("model_asset", "\"hash\":\"" + packetHash + "\",\"key\":\"" + key + "\",\"part\":0,\"parts\":1,\"digest\":\""
                + ModelTransferCache.sha256Hex(bytes) + "\",\"data\":\"" + Base64.getEncoder().encodeToString(bytes) + "\"");
    }

    /** A model-channel message of the type under the session's challenge, with the given fields. */
    private void recv(String type, String fields) {
        // fields is spliced in after the challenge, so it must be comma-separated pairs without
        // braces.
        TestHost.host().recv(MODELS, "{\"v\":1,\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\"," + fields + "}");
    }

    private static JsonObject last() {
        return TestHost.sent(REPLIES).getLast();
    }

    /** A model_bind of "unit" on bone A, tint 0x336699. */
    private String bind(UUID entity, int eid, String layers, float yaw) {
        // Only bone A is listed, so only it becomes active on the body; scale [1,2,1] stretches y,
        // and yaw is the facing at bind time.
        return "\"model\":\"unit\",\"hash\":\"" + hash + "\",\"entity\":\"" + entity + "\",\"eid\":" + eid
                + ",\"scale\":[1,2,1],\"layers\":" + layers + ",\"bones\":[\"" + BONE_A + "\"],\"tint\":" + 0x336699 + ",\"yaw\":" + yaw;
    }

    private String freeBind(UUID entity, double x, double z, double speed) {
        // eid -1 names no entity, as a free bind must; speed moves the body that far per tick, 0.5
        // in the walking test below.
        return bind(entity, -1, "[]", 0) + ",\"free\":true,\"x\":" + x + ",\"y\":64,\"z\":" + z + ",\"speed\":" + speed;
    }

    /** A living entity placed in the current world, as the server spawns one. */
    private static class_745 spawn(double x, double y, double z) {
        class_638 world = class_310.method_1551().field_1687;
        class_745 entity = new class_745(world, new GameProfile(UUID.randomUUID(), "Unit", new PropertyMap(ImmutableMultimap.of())));
        entity.method_5808(x, y, z, 0.0F, 0.0F);
        // Adding the entity to the world lets the client tick find it by id and announce its
        // binding.
        world.method_53875(entity);
        return entity;
    }

    private List<JsonObject> sent(String op) {
        // Filtering by challenge drops replies left in the shared log by earlier sessions.
        return TestHost.sent(REPLIES).stream()
                .filter(body -> body.get("challenge").getAsString().equals(challenge) && body.get("op").getAsString().equals(op)).toList();
    }

    @Test
    void bindSetsTheBodyAndTheBoundEntityIsAnnouncedOnce() {
        startSession();
        class_745 unit = spawn(2, 64, -10);
        UUID id = unit.method_5667();
        recv("model_bind", bind(id, unit.method_5628(), "[{\"name\":\"walk\",\"time\":0,\"speed\":1}]", 170));
        ModelBody body = WorkshopModelClient.getBody(id);
        assertArrayEquals(new float[]{1, 2, 1}, body.scale);
        assertEquals(List.of("walk"), body.clips.stream().map(clip -> clip.animation()).toList());
        // boneActive is indexed root, A, B; only the bones named in the bind are active.
        assertArrayEquals(new boolean[]{false, true, false}, body.boneActive, "root, A, B");
        assertEquals(0x336699, body.tint);
        // A fresh bind has no turn in progress, so sampling now gives the bound yaw.
        assertEquals(170.0F, body.yaw.sampleYaw(System.nanoTime()));

        // The entity is in the world: one bound message, not repeated within 5 s.
        TestHost.host().tick(3);
        List<JsonObject> bound = sent("bound");
        assertEquals(1, bound.size());
        assertEquals(id.toString(), bound.getFirst().get("entity").getAsString());
        assertEquals(hash, bound.getFirst().get("hash").getAsString());
        assertTrue(WorkshopModelClient.getBody(id).bound);
    }

    @Test
    void modelYawTurnsTheShortWayOver100MsAndARebindKeepsTheTurn() throws InterruptedException {
        startSession();
        UUID id = UUID.randomUUID();
        recv("model_bind", bind(id, 5, "[]", 170));
        ModelBody body = WorkshopModelClient.getBody(id);
        long before = System.nanoTime();
        recv("model_yaw", "\"entity\":\"" + id + "\",\"yaw\":-170");
        // From 170 to -170 through 180, not back through 0.
        assertEquals(180.0F, body.yaw.sampleYaw(before + 50_000_000L), 2.0F);
        // After the turn the yaw rests at 190, which is -170 left unnormalized.
        assertEquals(190.0F, body.yaw.sampleYaw(before + 200_000_000L), 1e-3F);

        // A rebind with the same model turns on from where the body faces instead of snapping.
        Thread.sleep(120);
        long rebind = System.nanoTime();
        // The rebind asks for yaw 0 while the body faces 190.
        recv("model_bind", bind(id, 5, "[]", 0));
        ModelBody rebound = WorkshopModelClient.getBody(id);
        // A rebind of the same model keeps the yaw state, so at the rebind moment it still reads
        // 190 and then turns to 0.
        assertEquals(190.0F, rebound.yaw.sampleYaw(rebind), 1e-3F);
        assertEquals(0.0F, YawInterpolator.normalizeYaw(rebound.yaw.sampleYaw(rebind + 200_000_000L)), 1e-3F);
    }

    @Test
    void modelHpStoresCheckedRowsAndUnbindDropsBodyAndHealth() {
        startSession();
        UUID id = UUID.randomUUID(), zeroMax = UUID.randomUUID(), negative = UUID.randomUUID();
        recv("model_bind", bind(id, 5, "[]", 0));
        assertFalse(WorkshopModelClient.isBodyReady(id.toString()), "no health yet");
        // Rows are [entity, hp, max, third value]: hp 30 over max 20 is capped, and a row with max
        // 0 or a negative hp is not stored.
        recv("model_hp", "\"h\":[[\"" + id + "\",30,20,1],[\"" + zeroMax + "\",5,0,1],[\"" + negative + "\",-1,10,1]]");
        assertArrayEquals(new float[]{20, 20, 1}, WorkshopModelClient.health.get(id), "hp capped to max");
        assertNull(WorkshopModelClient.health.get(zeroMax));
        assertNull(WorkshopModelClient.health.get(negative));
        assertTrue(WorkshopModelClient.isBodyReady(id.toString()));
        // A later row replaces the stored one, and hp 0 is accepted.
        recv("model_hp", "\"h\":[[\"" + id + "\",0,20,0]]");
        assertArrayEquals(new float[]{0, 20, 0}, WorkshopModelClient.health.get(id));

        // Unbinding removes the body and its health together.
        recv("model_unbind", "\"entity\":\"" + id + "\"");
        assertNull(WorkshopModelClient.getBody(id));
        assertNull(WorkshopModelClient.health.get(id));
        assertFalse(WorkshopModelClient.isBodyReady(id.toString()));
    }

    @Test
    void onlyABoundBodyIsActivatedAndOnlyAParkedBodyTakesAFinitePark() {
        startSession();
        class_745 unit = spawn(2, 64, -10);
        UUID id = unit.method_5667(), unbound = UUID.randomUUID();
        recv("model_bind", bind(id, unit.method_5628(), "[]", 0));
        recv("model_bind", bind(unbound, 123456, "[]", 0));
        // This park arrives before any tick announced the entity, so it is not applied.
        recv("model_park", "\"entity\":\"" + id + "\",\"x\":1,\"y\":2,\"z\":3");
        assertNull(WorkshopModelClient.getBody(id).position, "not parked yet");
        // This tick announces the spawned entity; the other body's eid 123456 matches no entity
        // and stays unannounced.
        TestHost.host().tick(1);
        recv("model_activate", "\"entity\":\"" + id + "\"");
        recv("model_activate", "\"entity\":\"" + unbound + "\"");
        assertTrue(WorkshopModelClient.getBody(id).parked);
        assertFalse(WorkshopModelClient.getBody(unbound).parked, "its entity was never announced");

        // Once the body is parked, a park sets its position.
        recv("model_park", "\"entity\":\"" + id + "\",\"x\":1,\"y\":2,\"z\":3");
        assertEquals(new class_243(1, 2, 3), WorkshopModelClient.getBody(id).position);
        // A NaN coordinate is refused and the last position stays.
        recv("model_park", "\"entity\":\"" + id + "\",\"x\":\"NaN\",\"y\":2,\"z\":3");
        assertEquals(new class_243(1, 2, 3), WorkshopModelClient.getBody(id).position);
    }

    @Test
    void freeBodyWalksToThePlayerAndFollowsFreeSync() {
        startSession();
        // Player at the origin; the free body bound at x 5 walks toward it.
        class_310.method_1551().field_1724.method_5808(0, 64, 0, 0, 0);
        UUID id = UUID.randomUUID();
        recv("model_bind", freeBind(id, 5, 0, 0.5));
        TestHost.host().tick(1);
        ModelBody body = WorkshopModelClient.getBody(id);
        // One tick at speed 0.5 moves x from 5 to 4.5 toward the player.
        assertEquals(new class_243(4.5, 64, 0), body.position);
        assertEquals(90.0F, body.yaw.sampleYaw(System.nanoTime() + 200_000_000L), 1e-3F, "faces -x, its way");

        // A small gap is made up a quarter per tick, on top of the walk.
        recv("free_sync", "\"entity\":\"" + id + "\",\"x\":4.5,\"y\":64,\"z\":1");
        TestHost.host().tick(1);
        // x is 4.5 less the 0.5 walk, 4.0; z closes a quarter of its 1-block gap, 0.25.
        assertEquals(4.0, body.position.field_1352, 1e-9);
        assertEquals(0.25, body.position.field_1350, 1e-9);
        // A jump beyond 2 blocks snaps.
        recv("free_sync", "\"entity\":\"" + id + "\",\"x\":20,\"y\":64,\"z\":0");
        // No tick is needed: the snap applies on receipt and clears the velocity.
        assertEquals(new class_243(20, 64, 0), body.position);
        assertNull(body.velocity);

        // A free bind that names an entity id is malformed: the model is disabled.
        recv("model_bind", bind(UUID.randomUUID(), 7, "[]", 0) + ",\"free\":true,\"x\":0,\"y\":64,\"z\":0,\"speed\":1");
        assertEquals("fail", last().get("op").getAsString());
        assertEquals("unit", last().get("model").getAsString());
        assertNull(WorkshopModelClient.getModel("unit"));
        assertNull(WorkshopModelClient.getBody(id), "its bodies go with it");
    }

    @Test
    void collectUnitsPicksUpTheBodiesInView() {
        startSession();
        class_745 unit = spawn(2, 64, -10);
        // Four bodies: parked is bound to a live entity and activated, unparked is bound but never
        // activated, near and aside are free at (5, 64, 5) and (60, 64, 0).
        UUID parked = unit.method_5667(), unparked = UUID.randomUUID(), near = UUID.randomUUID(), aside = UUID.randomUUID();
        class_745 other = spawn(-2, 64, -10);
        recv("model_bind", bind(parked, unit.method_5628(), "[{\"name\":\"walk\",\"time\":0,\"speed\":1}]", 0));
        recv("model_bind", bind(unparked, other.method_5628(), "[]", 0));
        TestHost.host().tick(1);
        recv("model_activate", "\"entity\":\"" + parked + "\"");
        // Speed 0: the free bodies do not walk.
        recv("model_bind", freeBind(near, 5, 5, 0));
        recv("model_bind", freeBind(aside, 60, 0, 0));

        // The frame: a camera at (0, 64, 0) that sees x and z within 20 and y from 40 to 100.
        class_4184 camera = new class_4184() {
            {
                method_19327(0, 64, 0);
            }
        };
        // An identity view with an orthographic projection, so the box is taken in world
        // coordinates.
        class_4604 frustum = new class_4604(new Matrix4f(), new Matrix4f().setOrtho(-20, 20, 40, 100, -20, 20));
        // The partial tick is fixed at 1.0.
        class_9779 tickCounter = ignoreFreeze -> 1.0F;
        // Firing END_EXTRACTION runs the collection pass as a rendered frame would.
        WorldRenderEvents.END_EXTRACTION.invoker().endExtraction(new WorldExtractionContext() {
            @Override
            public class_4184 camera() {
                return camera;
            }

            @Override
            public class_9779 tickCounter() {
                return tickCounter;
            }

            @Override
            public class_4604 frustum() {
                return frustum;
            }
        });
        // Builds may run on the mesh workers; reset waits for them (and frees the slots).
        UnitRenderer.reset();
        assertNotNull(WorkshopModelClient.getBody(parked).boneMatrices, "parked on its live entity, in view");
        assertNotNull(WorkshopModelClient.getBody(near).boneMatrices, "free, in view");
        // aside at x 60 lies beyond the frustum's x range of -20..20.
        assertNull(WorkshopModelClient.getBody(aside).boneMatrices, "outside the frustum");
        assertNull(WorkshopModelClient.getBody(unparked).boneMatrices, "bound but not activated");
    }

    @Test
    void worldChangeDropsBodiesAndAsksForResetBindings() {
        startSession();
        UUID id = UUID.randomUUID();
        recv("model_bind", bind(id, 5, "[]", 0));
        recv("model_hp", "\"h\":[[\"" + id + "\",10,20,1]]");
        class_310 client = class_310.method_1551();
        class_638 old = client.field_1687;
        try {
            // Setting a world with the nether dimension key makes the next tick see a world
            // change.
            client.field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("the_nether")), false, 0, 256);
            TestHost.host().tick(1);
            // That tick sends reset_bindings once and drops bodies and health, while loaded models
            // are kept.
            assertEquals(1, sent("reset_bindings").size());
            assertNull(WorkshopModelClient.getBody(id));
            assertNull(WorkshopModelClient.health.get(id));
            assertNotNull(WorkshopModelClient.getModel("unit"), "loaded models stay");
            TestHost.host().tick(1);
            assertEquals(1, sent("reset_bindings").size(), "once per change");
        } finally {
            // The original world is put back so later tests run against it.
            client.field_1687 = old;
        }
    }

    @Test
    void bindsThatDoNotMatchAreIgnoredAndBonesWithoutGeometryDisableTheModel() {
        startSession();
        UUID id = UUID.randomUUID();
        // Another hash, or another challenge: nothing is bound.
        recv("model_bind", bind(id, 5, "[]", 0).replace(hash, "0".repeat(64)));
        // Only the challenge differs here; the rest of the bind is valid.
        TestHost.host().recv(MODELS, "{\"v\":1,\"type\":\"model_bind\",\"challenge\":\"" + UUID.randomUUID() + "\"," + bind(id, 5, "[]", 0) + "}");
        assertNull(WorkshopModelClient.getBody(id));
        // An unknown clip leaves the binding there was.
        recv("model_bind", bind(id, 5, "[]", 0));
        ModelBody body = WorkshopModelClient.getBody(id);
        recv("model_bind", bind(id, 5, "[{\"name\":\"jump\",\"time\":0,\"speed\":1}]", 0));
        // Same object: the bind with the unknown clip neither replaced nor dropped the body.
        assertEquals(body, WorkshopModelClient.getBody(id));
        // Bones that hold no cube: the model is disabled and reported.
        recv("model_bind", bind(id, 5, "[]", 0).replace(BONE_A, UUID.randomUUID().toString()));
        assertEquals("fail", last().get("op").getAsString());
        // fail names the loaded hash of the disabled model.
        assertEquals(hash, last().get("hash").getAsString());
        assertNull(WorkshopModelClient.getModel("unit"));
        assertNull(WorkshopModelClient.getBody(id));
    }

    @Test
    void clipAssetAddsAnAnimationToTheLoadedModelAndAnswersClipReady() {
        startSession();
        UUID id = UUID.randomUUID();
        String jumpBind = bind(id, 5, "[{\"name\":\"jump\",\"time\":0,\"speed\":1}]", 0);
        recv("model_bind", jumpBind);
        // A bind naming a clip the model lacks creates no body.
        assertNull(WorkshopModelClient.getBody(id), "no clip jump yet");
        int replies = TestHost.sent(REPLIES).size();
        // A clip for another hash of the model is dropped without a reply.
        String other = ModelTransferCache.sha256Hex("other".getBytes(StandardCharsets.UTF_8));
        // Key and model id match, but the hash differs from the loaded one, so the clip is dropped
        // without a reply.
        sendAsset("unit/clip", other, "{\"id\":\"unit\",\"hash\":\"" + other + "\",\"kind\":\"clip\",\"clip\":" + clip("jump") + "}");
        assertEquals(replies, TestHost.sent(REPLIES).size());

        // With the loaded hash the clip is added to the model and answered with clip_ready.
        sendAsset("unit/clip", hash, "{\"id\":\"unit\",\"hash\":\"" + hash + "\",\"kind\":\"clip\",\"clip\":" + clip("jump") + "}");
        JsonObject ready = last();
        assertEquals("clip_ready", ready.get("op").getAsString());
        assertEquals("unit", ready.get("model").getAsString());
        assertEquals(hash, ready.get("hash").getAsString());
        assertEquals("jump", ready.get("name").getAsString());
        // The same bind sent again now succeeds, and the body's first clip is jump.
        recv("model_bind", jumpBind);
        assertEquals("jump", WorkshopModelClient.getBody(id).clips.getFirst().animation());
    }
}
