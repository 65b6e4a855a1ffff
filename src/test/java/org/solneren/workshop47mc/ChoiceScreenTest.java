/*
 * Tests for the choice screen, driven by choice messages on the choice state channel. Each test
 * reconnects first and closes any screen afterwards. The session name includes nanoTime, so each
 * test instance gets its own session. recvChoices offers the indices 4 and 7, and clicks pick a
 * row. The resulting commands carry op, key as the index in string form, session and a seq
 * counting from 1. A locked scene with a camera keeps the screen open and CameraRig active until
 * an unlocked choice arrives.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.google.gson.JsonObject;

import net.fabricmc.loader.impl.HostRun;

/** The choice screen, opened and fed through the choice channel. */
class ChoiceScreenTest {
    private static final String STATE = "workshop47:choice_state";
    private static final String COMMAND = "workshop47:choice_command";

    private final HostRun host = TestHost.host();
    private final String session = "choice-" + System.nanoTime();

    @BeforeEach
    void join() {
        host.reconnect();
    }

    @AfterEach
    void leaveNoScreen() {
        host.client.method_1507(null);
    }

    /** Clicks the centre of the n-th shown choice (197x49 at x 5, rows 61 apart from y 10 on the 640x360 canvas). */
    private void clickChoice(int row) {
        int w = host.client.method_22683().method_4486();
        int h = host.client.method_22683().method_4502();
        // The 640x360 canvas is scaled by the smaller ratio and centred; at 1280x720 the scale is
        // 2 and row 1 lands on (206, 190).
        double scale = Math.min(w / 640.0, h / 360.0);
        host.click((w - 640 * scale) / 2 + (5 + 98) * scale, (h - 360 * scale) / 2 + (10 + row * 61 + 24) * scale, 0);
    }

    private void recvChoices(String extra) {
        // extra is spliced in before the closing brace, which adds fields such as locked and
        // camera.
        host.recv(STATE, "{\"session\":\"" + session + "\",\"op\":\"choice\",\"name\":\"Старик\",\"text\":\"Ну что?\",\"choices\":["
                + "{\"index\":4,\"text\":\"Да\",\"enabled\":true},{\"index\":7,\"text\":\"Нет\",\"enabled\":true}]" + extra + "}");
    }

    @Test
    void aChoiceSendsChooseWithItsIndexOnce() {
        recvChoices("");
        var screen = assertInstanceOf(ChoiceScreen.class, host.client.field_1755);
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Да", "text: Нет", "text: Старик", "text: Ну что?")), frame::toString);

        int before = TestHost.sent(COMMAND).size();
        // Row 1 is index 7; the click repeated after it and the click on row 0 send nothing more.
        clickChoice(1);
        clickChoice(1);
        clickChoice(0);
        List<JsonObject> sent = TestHost.sent(COMMAND).subList(before, TestHost.sent(COMMAND).size());
        assertEquals(1, sent.size(), sent::toString);
        assertEquals("choose", sent.getFirst().get("op").getAsString());
        assertEquals("7", sent.getFirst().get("key").getAsString());
        assertEquals(session, sent.getFirst().get("session").getAsString());
        // The first command of the session has seq 1.
        assertEquals(1, sent.getFirst().get("seq").getAsInt());

        // New choices of the same session feed the open screen and allow the next choice.
        recvChoices("");
        // The open screen is reused rather than replaced, and seq goes on to 2.
        assertSame(screen, host.client.field_1755);
        host.render();
        clickChoice(0);
        JsonObject next = TestHost.sent(COMMAND).getLast();
        assertEquals("4", next.get("key").getAsString());
        assertEquals(2, next.get("seq").getAsInt());
    }

    @Test
    void aLockedSceneIgnoresEscapeAndHoldsTheCamera() {
        recvChoices(",\"locked\":true,\"camera\":{\"x\":10,\"y\":70,\"z\":-4,\"distance\":6}");
        assertInstanceOf(ChoiceScreen.class, host.client.field_1755);
        assertTrue(CameraRig.isActive());
        int before = TestHost.sent(COMMAND).size();
        // Neither Escape nor E closes a locked screen, and neither sends a command.
        host.key(GLFW.GLFW_KEY_ESCAPE);
        host.key(GLFW.GLFW_KEY_E);
        assertInstanceOf(ChoiceScreen.class, host.client.field_1755);
        assertEquals(before, TestHost.sent(COMMAND).size());

        // Choices without locked unlock it, so Escape now closes it, releases the camera and sends
        // close.
        recvChoices("");
        host.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(host.client.field_1755);
        assertFalse(CameraRig.isActive());
        assertEquals("close", TestHost.sent(COMMAND).getLast().get("op").getAsString());
    }
}
