/*
 * Tests for the top-down camera, which is driven by top_camera messages on the models channel
 * after a fresh join. joinModels sets up that join, and each message after it must carry the
 * challenge it returns. Results are read back from CameraOverride. topDownInput rewrites the
 * pressed keys: while the override is active they become a yaw from CameraOverride.relativeYaw
 * plus a forward-only key set, and while RailGhostManager is running, steering takes every key.
 * Height checks made after the message wait 520 ms so the 500 ms lift has finished.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.class_10185;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

/** The top-down camera (top_camera on workshop47mc:models) and movement relative to it. */
class CameraTest {
    static final String MODELS = "workshop47mc:models";
    static final String MODEL_COMMAND = "workshop47mc:model_command";

    @Test
    void topCameraLiftsAndTurnsTheCameraAndWMovesRelativeToIt() throws InterruptedException {
        String challenge = joinModels();
        class_746 player = class_310.method_1551().field_1724;
        // The feet y of 64 is the base that the height checks below add to.
        player.method_5808(10.0, 64.0, -5.0, 0.0F, 0.0F);
        assertFalse(CameraOverride.isActive());
        TestHost.host().recv(MODELS, topCamera(challenge, true, 20, 90).toString());
        assertTrue(CameraOverride.isActive());
        // The lift eases in over 500 ms.
        assertTrue(cameraY() < 64.0 + 10.0);
        // 520 ms leaves 20 ms of margin over the 500 ms ease-in.
        Thread.sleep(520);
        assertEquals(64.0 + 20.0, cameraY(), 1e-6);
        assertEquals(90.0F, CameraOverride.getYaw());

        // W walks the way the camera faces, D to its right.
        topDownInput(keys(true, false, false, false));
        // Only W gives forward 1 and lateral 0, so the player takes the camera's own yaw of 90.
        assertEquals(90.0F, player.method_5705(1.0F));
        topDownInput(keys(false, false, false, true));
        // Only D gives lateral -1, which turns the player 90 degrees past the camera yaw, to 180.
        assertEquals(180.0F, player.method_5705(1.0F));

        TestHost.host().recv(MODELS, topCamera(challenge, false, 20, 90).toString());
        assertFalse(CameraOverride.isActive());
        // With the override off the keys pass through unchanged, and the yaw keeps its last value
        // of 180.
        assertEquals(keys(true, false, false, false), topDownInput(keys(true, false, false, false)));
        assertEquals(180.0F, player.method_5705(1.0F));
    }

    @Test
    void topCameraKeepsHeightAndYawInRangeAndIgnoresNonFiniteValues() throws InterruptedException {
        String challenge = joinModels();
        TestHost.host().recv(MODELS, topCamera(challenge, true, 100, 270).toString());
        Thread.sleep(520);
        // A height of 100 is held at 40, and a yaw of 270 wraps to -90.
        assertEquals(40.0, CameraOverride.getEyeHeight(), 1e-9);
        assertEquals(-90.0F, CameraOverride.getYaw());
        JsonObject bad = topCamera(challenge, true, 5, 10);
        bad.addProperty("height", "NaN");
        // Height is sent as the string "NaN", and the whole message is dropped: yaw 10 is not
        // applied either.
        TestHost.host().recv(MODELS, bad.toString());
        assertEquals(40.0, CameraOverride.getEyeHeight(), 1e-9);
        assertEquals(-90.0F, CameraOverride.getYaw());
        // A further "on" keeps the finished lift.
        TestHost.host().recv(MODELS, topCamera(challenge, true, 1, 10).toString());
        // A height of 1 is raised to 3, and no sleep is needed because the lift is already
        // finished.
        assertEquals(3.0, CameraOverride.getEyeHeight(), 1e-9);
        assertEquals(10.0F, CameraOverride.getYaw());
    }

    /** A fresh join with a Workshop session and a model-channel session; returns its challenge. */
    static String joinModels() {
        TestHost.host().reconnect();
        // Each join gets a new challenge, so one left over from an earlier test cannot match.
        String challenge = UUID.randomUUID().toString();
        // The world_state hello carries the challenge with an "rts-" prefix, while models_hello
        // carries it bare.
        TestHost.host().recv("workshop47:world_state",
                "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-" + challenge + "\",\"inventoryLayout\":\"workshop\"}");
        JsonObject hello = new JsonObject();
        hello.addProperty("v", 1);
        hello.addProperty("type", "models_hello");
        hello.addProperty("challenge", challenge);
        TestHost.host().recv(MODELS, hello.toString());
        // The latest model_command must echo the bare challenge, which shows the model session was
        // accepted.
        assertEquals(challenge, TestHost.sent(MODEL_COMMAND).getLast().get("challenge").getAsString());
        return challenge;
    }

    static JsonObject modelMessage(String challenge, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("v", 1);
        message.addProperty("type", type);
        message.addProperty("challenge", challenge);
        return message;
    }

    static JsonObject topCamera(String challenge, boolean on, double height, float yaw) {
        JsonObject message = modelMessage(challenge, "top_camera");
        message.addProperty("on", on);
        message.addProperty("height", height);
        message.addProperty("yaw", yaw);
        return message;
    }

    static class_10185 keys(boolean forward, boolean back, boolean left, boolean right) {
        // The last three flags are false; topDownInput copies them through unchanged at its final
        // return.
        return new class_10185(forward, back, left, right, false, false, false);
    }

    /** The camera height TopDownCameraMixin places the camera at for the player. */
    private static double cameraY() {
        // The position goes through RailGhostManager interpolation and then
        // CameraOverride.offsetCamera, and the eye height is added to its field_1351.
        class_243 eye = CameraOverride.offsetCamera(RailGhostManager.getInterpolatedPosition(class_310.method_1551().field_1724, 1.0F));
        return eye.field_1351 + CameraOverride.getEyeHeight();
    }

    /** What TopDownInputMixin does with the keys method_3129 read; returns the keys left for the player. */
    static class_10185 topDownInput(class_10185 base) {
        if (!CameraOverride.isActive()) return base;
        class_746 player = class_310.method_1551().field_1724;
        // While the rail ghost runs it steers with the keys, and the player gets no movement keys
        // at all.
        if (RailGhostManager.isRunning()) {
            RailGhostManager.steerPlayer(player, base);
            return keys(false, false, false, false);
        }
        // forward is W minus S and lateral is A minus D, so D alone gives (0, -1).
        float forward = (base.comp_3159() ? 1 : 0) - (base.comp_3160() ? 1 : 0);
        float lateral = (base.comp_3161() ? 1 : 0) - (base.comp_3162() ? 1 : 0);
        // When nothing is pressed, or opposite keys cancel out, the keys are left as they are.
        if (forward == 0.0F && lateral == 0.0F) return base;
        float yaw = CameraOverride.relativeYaw(forward, lateral);
        player.method_36456(yaw);
        player.method_5847(yaw);
        // The player moves straight ahead along the yaw just set, and the last three flags of base
        // are kept.
        return new class_10185(true, false, false, false, base.comp_3163(), base.comp_3164(), base.comp_3165());
    }
}
