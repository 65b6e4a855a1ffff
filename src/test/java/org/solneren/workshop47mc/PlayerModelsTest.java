package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11785;
import net.minecraft.class_1058;
import net.minecraft.class_1011;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5605;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.model.ModelTransferCache;

/** Tiered player models, marked legacy skins and the posed inventory avatar, called as their mixins call them. */
class PlayerModelsTest {
    private static final String RTS = "workshop47:world_state";
    private static final String MODELS = "workshop47mc:models";
    private static final String MODEL_REPLIES = "workshop47mc:model_command";

    private final HostRun host = TestHost.host();
    private final class_310 client = host.client;
    private String challenge;

    /** A fresh session on both channels: the workshop layout, then models_hello. */
    private void startSession() {
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-" + System.nanoTime() + "\",\"inventoryLayout\":\"workshop\"}");
        challenge = UUID.randomUUID().toString();
        models("models_hello", "\"x\":0");
    }

    private void models(String type, String fields) {
        host.recv(MODELS, "{\"v\":1,\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\"," + fields + "}");
    }

    /**
     * The tier-20 appearance: a head (pivot 20 px up) with eyes 2 px above it, a right arm with two
     * skin faces and a left arm with one, and the idle and walk clips it needs; sent as one model_asset.
     */
    private void loadTier20Model() throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String hash = ModelTransferCache.sha256Hex("tier 20".getBytes(StandardCharsets.UTF_8));
        String model = """
                {"resolution":{"width":64,"height":64},"textures":[{"source":"data:image/png;base64,%s"}],
                 "elements":[
                  {"uuid":"c1","name":"Head","from":[-4,20,-4],"to":[4,28,4],"faces":{"north":{"uv":[0,0,8,8],"texture":0}}},
                  {"uuid":"c2","name":"RightArm0","from":[4,8,-2],"to":[8,20,2],"faces":{"north":{"uv":[0,0,4,12],"texture":0},"south":{"uv":[0,0,4,12],"texture":0}}},
                  {"uuid":"c3","name":"LeftArm0","from":[-8,8,-2],"to":[-4,20,2],"faces":{"north":{"uv":[0,0,4,12],"texture":0}}}],
                 "outliner":[{"uuid":"g0","name":"model","origin":[0,0,0],"children":[
                  {"uuid":"g1","name":"Head","origin":[0,20,0],"children":["c1",{"uuid":"g2","name":"Eyes","origin":[0,22,0],"children":[]}]},
                  {"uuid":"g3","name":"RightArm","origin":[6,18,0],"children":["c2"]},
                  {"uuid":"g4","name":"LeftArm","origin":[-6,18,0],"children":["c3"]}]}],
                 "animations":[{"name":"idle","length":1},{"name":"walk","length":1}]}
                """.formatted(Base64.getEncoder().encodeToString(png.toByteArray()));
        String json = "{\"id\":\"player_model_20_lvl\",\"hash\":\"" + hash + "\",\"kind\":\"model\",\"model\":" + model + "}";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = gz.toByteArray();
        models("model_asset", "\"hash\":\"" + hash + "\",\"key\":\"player_model_20_lvl/1\",\"part\":0,\"parts\":1,\"digest\":\""
                + ModelTransferCache.sha256Hex(bytes) + "\",\"data\":\"" + Base64.getEncoder().encodeToString(bytes) + "\"");
        assertEquals("ready", TestHost.sent(MODEL_REPLIES).getLast().get("op").getAsString());
    }

    /** A command queue that runs custom geometry into a consumer counting the vertices. */
    private static class_11659 countingQueue(int[] vertices) {
        class_4588 consumer = new class_4588() {
            public class_4588 method_22912(float x, float y, float z) { vertices[0]++; return this; }
            public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
            public class_4588 method_22913(float u, float v) { return this; }
            public class_4588 method_60796(int u, int v) { return this; }
            public class_4588 method_22921(int u, int v) { return this; }
            public class_4588 method_22914(float x, float y, float z) { return this; }
            public class_4588 method_75298(float width) { return this; }
        };
        return new class_11659() {
            public class_11785 method_73529(int order) { return this; }
            public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                    int overlay, int tint, class_1058 sprite, int outline, class_11683.class_11792 crumbling) { }
            public void method_73483(class_4587 matrices, class_1921 layer, class_11785.class_11786 renderer) {
                renderer.method_73484(matrices.method_23760(), consumer);
            }
        };
    }

    @Test
    void aTieredPlayerGetsTheModelsEyeAnchorItsEyeDropAndItsOwnFirstPersonArm() throws IOException {
        startSession();
        loadTier20Model();
        class_746 player = client.field_1724;
        models("player_models", "\"tiers\":{\"" + player.method_5667() + "\":20}");

        // WorldPlayerCameraMixin: the vanilla eye (1.62 over the feet) moves to the model's eyes, head
        // pivot 1.25 plus eyes 0.165 at 15/16 scale; the gap goes out as the eye drop.
        class_243 eye = new class_243(0, 1.62, 0);
        PlayerTiers.Anchor anchor = PlayerTiers.computeAnchor(player, 1.0F, eye);
        assertEquals(1.415 * 0.9375, anchor.position().field_1351, 1e-5);
        assertEquals(1.0F, anchor.scale());
        PlayerTiers.updateVerticalOffset(player, eye.field_1351, anchor);
        host.tick(2);
        assertEquals(0.29, TestHost.sent(MODEL_REPLIES).getLast().get("drop").getAsDouble());
        // A lower camera (crouching) counts at least 0.6 of the eye height.
        assertEquals(1.415 * 0.9375 * 0.6, PlayerTiers.computeAnchor(player, 1.0F, new class_243(0, 0.81, 0)).position().field_1351, 1e-5);

        // WorldPlayerEyeMixin lowers the eye only inside the crosshair pass (WorldPlayerCrosshairMixin).
        assertEquals(eye, PlayerTiers.adjustPosition(player, eye));
        PlayerTiers.setOffsetEnabled(true);
        assertEquals(1.62 - 0.2934375, PlayerTiers.adjustPosition(player, eye).field_1351, 1e-5);
        PlayerTiers.setOffsetEnabled(false);

        // WeaponHeldItemMixin: the empty main hand is the model's right arm alone (two faces); an
        // item is left to the game, the off hand is hidden, third person draws no arm.
        int[] vertices = {0};
        assertTrue(PlayerTiers.renderFirstPersonArm(new class_759(), player, class_1268.field_5808, class_1799.field_8037,
                0.0F, 0.0F, 0.0F, new class_4587(), countingQueue(vertices), 0xF000F0));
        assertEquals(8, vertices[0]);
        assertFalse(PlayerTiers.renderFirstPersonArm(new class_759(), player, class_1268.field_5808, new class_1799(class_1802.field_8407),
                0.0F, 0.0F, 0.0F, new class_4587(), countingQueue(vertices), 0xF000F0));
        assertTrue(PlayerTiers.renderFirstPersonArm(new class_759(), player, class_1268.field_5810, class_1799.field_8037,
                0.0F, 0.0F, 0.0F, new class_4587(), countingQueue(vertices), 0xF000F0));
        assertEquals(8, vertices[0]);
        client.field_1690.method_31043(class_315.class_5498.field_26665);
        try {
            assertFalse(PlayerTiers.shouldRenderArm(player));
        } finally {
            client.field_1690.method_31043(class_315.class_5498.field_26664);
        }

        // Without a tier: no anchor, the vanilla eye, and a zero drop.
        models("player_models", "\"tiers\":{\"" + player.method_5667() + "\":-1}");
        assertNull(PlayerTiers.computeAnchor(player, 1.0F, eye));
        PlayerTiers.updateVerticalOffset(player, eye.field_1351, null);
        host.tick(2);
        assertEquals(0.0, TestHost.sent(MODEL_REPLIES).getLast().get("drop").getAsDouble());
    }

    private static byte[] png(class_1011 image) throws IOException {
        BufferedImage copy = new BufferedImage(image.method_4307(), image.method_4323(), BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < image.method_4307(); x++) for (int y = 0; y < image.method_4323(); y++) copy.setRGB(x, y, image.method_61940(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(copy, "png", out);
        return out.toByteArray();
    }

    private static class_1011 skin(int width, int height, int... top) {
        class_1011 image = new class_1011(width, height, false);
        for (int x = 0; x < top.length; x++) image.method_61941(x, 0, top[x]);
        return image;
    }

    /** Resources that have only the given textures. */
    private static class_3300 resources(Map<class_2960, byte[]> files) {
        return new class_3300() {
            public Optional<class_3298> method_14486(class_2960 id) {
                return Optional.ofNullable(files.get(id)).map(bytes -> new class_3298(null, () -> new ByteArrayInputStream(bytes)));
            }

            public List<class_3298> method_14489(class_2960 id) {
                return method_14486(id).stream().toList();
            }
        };
    }

    @Test
    void markedLegacySkinsAreClearedAndGetTheLegacyArmModel() throws IOException {
        int[] marker = {0xFFFF0000, 0xFF4C4253, 0xFF01004B};
        // ScubaTextureMixin: a loaded 64x32 texture with the three marker pixels has them cleared.
        class_1011 marked = skin(64, 32, marker);
        byte[] markedPng = png(marked);
        SkinMarker.clearMarker(marked);
        assertEquals(List.of(0, 0, 0), List.of(marked.method_61940(0, 0), marked.method_61940(1, 0), marked.method_61940(2, 0)));
        // A 64x64 skin or one wrong pixel is no marker and keeps its pixels.
        class_1011 square = skin(64, 64, marker);
        SkinMarker.clearMarker(square);
        assertEquals(marker[0], square.method_61940(0, 0));
        assertFalse(SkinMarker.isMarked(skin(64, 32, marker[0], marker[1], 0xFF01004C)));

        // ScubaEquipmentMixin: a marked texture in the resources takes the shared legacy arm model.
        class_2960 texture = class_2960.method_60655("workshop47mc", "textures/test/scuba.png");
        class_3300 saved = client.resourceManager;
        try {
            client.resourceManager = resources(Map.of(texture, markedPng));
            assertTrue(SkinMarker.isMarkedSkin(texture));
            assertFalse(SkinMarker.isMarkedSkin(class_2960.method_60655("workshop47mc", "textures/test/missing.png")));
            assertFalse(SkinMarker.isMarkedSkin(null));
            class_572<?> arms = SkinMarker.createLegacyArmModel();
            assertNotNull(arms.field_3401);
            assertSame(arms, SkinMarker.createLegacyArmModel());
            // New resources: the answer is read again, not taken from the old cache.
            client.resourceManager = resources(Map.of(texture, png(skin(64, 32))));
            assertFalse(SkinMarker.isMarkedSkin(texture));
        } finally {
            client.resourceManager = saved;
        }
    }

    @Test
    void theInventoryAvatarIsPosedByInventoryAvatarPose() {
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"avatar-" + System.nanoTime() + "\",\"inventoryLayout\":\"workshop\"}");
        var open = TestHost.sent("workshop47:world_command").getLast();
        assertEquals("avatar_preview_open", open.get("op").getAsString());
        String request = open.get("request").getAsString();
        String pose = "{\"type\":\"inventory_avatar_pose\",\"v\":1,\"request\":\"%s\",\"available\":true,\"bones\":[{\"name\":\"rightarm\","
                + "\"local\":[0,0,0,0,0,0],\"global\":[0.25,1.25,0,0.5,0.25,0.125]}]}";
        // A pose for another request is not taken.
        host.recv(RTS, pose.formatted("other"));
        assertFalse(AvatarPose.isAvailable());
        host.recv(RTS, pose.formatted(request));
        assertTrue(AvatarPose.isAvailable());

        // The avatar drawn for the inventory carries its model and texture (InventoryAvatarRendererMixin),
        // and posing it reads the pose: right arm at (4, 4, 0) px with its limb angles mirrored.
        BlockbenchPlayerModel model = new BlockbenchPlayerModel(JsonParser.parseString(
                "{\"groups\":[{\"name\":\"rightarm\",\"origin\":[5,22,0]},{\"name\":\"leftarm\",\"origin\":[-5,22,0]}],\"elements\":[]}").getAsJsonObject());
        class_332 context = new class_332(854, 480);
        AvatarRenderer.renderAvatarProgression(context, client.field_1724, model, 10, 10, 70, 100, 0);
        class_10055 state = (class_10055) context.entities.getLast();
        assertSame(model, AvatarRenderer.getPlayerModel(state));
        assertNotNull(AvatarRenderer.getTexture(state));
        model.method_62110(state);
        assertEquals(List.of(4.0F, 4.0F, 0.0F, 0.5F, -0.25F, -0.125F), List.of(model.field_3401.field_3657, model.field_3401.field_3656,
                model.field_3401.field_3655, model.field_3401.field_3654, model.field_3401.field_3675, model.field_3401.field_3674));
        // The left arm has no pose entry and keeps its group pivot.
        assertEquals(List.of(5.0F, 2.0F, -0.0F), List.of(model.field_27433.field_3657, model.field_27433.field_3656, model.field_27433.field_3655));

        // The profile avatar is tracked for ProfilePlayerPoseMixin, which poses it with PlayerPoseAnimator:
        // at 2.5 s the hip key moves body and head alike; at 1.375 s (and a loop later) the right arm
        // takes its key angles.
        AvatarRenderer.renderPlayer(context, client.field_1724, 10, 10, 70, 100, 30.0F, 0.0F, 0.0F);
        assertTrue(AvatarRenderer.isTracked((class_10055) context.entities.getLast()));
        assertFalse(AvatarRenderer.isTracked(state));
        class_591 profile = new class_591(class_591.method_32028(new class_5605(0.0F), false).method_32111().method_32112(64, 64), false);
        float bodyX = profile.field_3391.field_3657, headY = profile.field_3398.field_3656;
        PlayerPoseAnimator.animatePlayer(profile, 2.5F);
        assertEquals(bodyX + 0.125F, profile.field_3391.field_3657, 1e-6F);
        assertEquals(headY + 0.25F, profile.field_3398.field_3656, 1e-6F);
        for (float time : new float[] {1.375F, 6.375F}) {
            PlayerPoseAnimator.animatePlayer(profile, time);
            assertEquals((float) Math.toRadians(-1.0), profile.field_3401.field_3654, 1e-6F);
            assertEquals((float) Math.toRadians(2.5), profile.field_3401.field_3674, 1e-6F);
        }
    }
}
