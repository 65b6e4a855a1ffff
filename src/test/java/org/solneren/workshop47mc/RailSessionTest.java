/*
 * Drives a rail session through the models channel: a camera message and pac_start begin it, W key
 * input sent through CameraTest.topDownInput produces pac_move commands, and pac_stop ends both
 * the steering and any open exit confirmation. The escape and quit helpers replay the Esc handling
 * and the confirmation's quit click. Each check reads the commands recorded by TestHost and keeps
 * only those with the session's challenge and the op it wants.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** The rail session (pac_* on workshop47mc:models): steering, its end, and the exit confirmation on Esc. */
class RailSessionTest {
    @Test
    void steeringSendsPacMoveUntilPacStop() {
        // joinModels gives the challenge that every later message and every filtered command must
        // carry.
        String challenge = CameraTest.joinModels();
        TestHost.host().recv(CameraTest.MODELS, CameraTest.topCamera(challenge, true, 12, 0).toString());
        TestHost.host().recv(CameraTest.MODELS, pacStart(challenge).toString());
        assertTrue(RailGhostManager.isRunning());

        // W with the camera at yaw 0 runs along +z, one cell every two movement updates.
        for (int i = 0; i < 4; i++) CameraTest.topDownInput(CameraTest.keys(true, false, false, false));
        // Four updates at one cell per two updates give two moves.
        List<JsonObject> moves = sent(challenge, "pac_move");
        assertEquals(2, moves.size());
        // The 7 is the "e" value that pacStart puts into pac_start, echoed back in the move.
        assertEquals(7, moves.getLast().get("e").getAsInt());
        JsonArray cells = new JsonArray();
        cells.add(1);
        assertEquals(cells, moves.getFirst().get("cells"));
        // 20.5 + 2.0 is the start z of 20 offset by 0.5, then carried two cells along +z by the
        // two moves.
        assertEquals(20.5 + 2.0, RailGhostManager.getInterpolatedPosition(class_310.method_1551().field_1724, 1.0F).field_1350, 1e-9);

        TestHost.host().recv(CameraTest.MODELS, CameraTest.modelMessage(challenge, "pac_stop").toString());
        assertFalse(RailGhostManager.isRunning());
        for (int i = 0; i < 4; i++) CameraTest.topDownInput(CameraTest.keys(true, false, false, false));
        // sent counts every matching command since the test began, so a count still at 2 means the
        // four key presses after pac_stop sent nothing.
        assertEquals(2, sent(challenge, "pac_move").size());
    }

    @Test
    void escDuringTheSessionAsksBeforeQuitting() {
        String challenge = CameraTest.joinModels();
        try {
            TestHost.host().recv(CameraTest.MODELS, pacStart(challenge).toString());
            escape();
            assertInstanceOf(ExitConfirmScreen.class, class_310.method_1551().field_1755);
            // pac_stop takes the confirmation with it.
            TestHost.host().recv(CameraTest.MODELS, CameraTest.modelMessage(challenge, "pac_stop").toString());
            assertNull(class_310.method_1551().field_1755);
            escape();
            // After pac_stop the rail session is not running and mg_esc was never turned on, so
            // escape() opens nothing.
            assertNull(class_310.method_1551().field_1755);

            TestHost.host().recv(CameraTest.MODELS, pacStart(challenge).toString());
            escape();
            quit();
            assertEquals(1, sent(challenge, "pac_quit").size());
            // A quit during the rail session sends pac_quit only and no mg_quit.
            assertTrue(sent(challenge, "mg_quit").isEmpty());

            TestHost.host().recv(CameraTest.MODELS, CameraTest.modelMessage(challenge, "pac_stop").toString());
            JsonObject esc = CameraTest.modelMessage(challenge, "mg_esc");
            esc.addProperty("on", true);
            TestHost.host().recv(CameraTest.MODELS, esc.toString());
            escape();
            quit();
            // Here the rail session is stopped and mg_esc is on, so quitting sends mg_quit; the
            // pac_quit count stays at the 1 from the earlier quit.
            assertEquals(1, sent(challenge, "mg_quit").size());
            assertEquals(1, sent(challenge, "pac_quit").size());
        } finally {
            // Passing null to method_1507 in finally keeps a confirmation from staying open for
            // later tests if an assertion fails.
            class_310.method_1551().method_1507(null);
        }
    }

    private static JsonObject pacStart(String challenge) {
        JsonObject start = CameraTest.modelMessage(challenge, "pac_start");
        start.addProperty("w", 1);
        start.addProperty("h", 4);
        // Speed 0.5 fits the one cell per two movement updates that the steering test expects.
        start.addProperty("speed", 0.5);
        start.addProperty("y", 64.0);
        JsonArray rails = new JsonArray();
        JsonArray dots = new JsonArray();
        // Builds four rows for a grid 1 wide and 4 high, with each rails and dots row set to "1".
        for (int i = 0; i < 4; i++) {
            rails.add("1");
            dots.add("1");
        }
        start.add("rails", rails);
        start.add("dots", dots);
        start.addProperty("start", 0);
        start.addProperty("x", 10);
        start.addProperty("z", 20);
        start.addProperty("e", 7);
        return start;
    }

    /** Esc with no screen open, as PacmanEscapeMixin handles it at the head of method_20539(false). */
    private static void escape() {
        class_310 client = class_310.method_1551();
        // A confirmation opens only when no screen is open and either the rail session is running
        // or minigame Esc is on.
        if (client.field_1755 == null && (RailGhostManager.isRunning() || WorkshopModelClient.isMinigameEsc())) {
            client.method_1507(new ExitConfirmScreen());
        }
    }

    /** Clicks the confirmation's quit button. */
    private static void quit() {
        ExitConfirmScreen screen = assertInstanceOf(ExitConfirmScreen.class, class_310.method_1551().field_1755);
        TestHost.host().render();
        // After one render, clicks with button 0 at 54 left of and 25 below the screen's centre,
        // the point the tests treat as the quit button.
        TestHost.host().click(screen.field_22789 / 2.0 - 54, screen.field_22790 / 2.0 + 25, 0);
        assertNull(class_310.method_1551().field_1755);
    }

    private static List<JsonObject> sent(String challenge, String op) {
        // The list holds every recorded command on MODEL_COMMAND, so callers compare totals for
        // the whole test so far rather than since some mark.
        return TestHost.sent(CameraTest.MODEL_COMMAND).stream()
                .filter(body -> body.get("challenge").getAsString().equals(challenge) && body.get("op").getAsString().equals(op)).toList();
    }
}
