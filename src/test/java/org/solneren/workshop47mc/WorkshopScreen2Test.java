/*
 * Tests the "Я" profile screen, WorkshopScreen2, driven through workshop47:profile_state. A
 * profile message opens the screen, and its rendered frame shows level, health and eidos. Clicks
 * on its buttons send actions on workshop47:profile_command. Each test reconnects first and clears
 * the screen afterwards. Clicks are given in the screen's 640x360 layout and mapped to window
 * pixels by clickLayout.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.impl.HostRun;

/** The "Я" level-up and quest screen, opened and fed through the profile channel. */
class WorkshopScreen2Test {
    private static final String STATE = "workshop47:profile_state";
    private static final String COMMAND = "workshop47:profile_command";

    private final HostRun host = TestHost.host();

    @BeforeEach
    void closeScreen() {
        host.reconnect();
    }

    @AfterEach
    void leaveNoScreen() {
        host.client.method_1507(null);
    }

    /** Clicks the centre of a box given in the screen's 640x360 layout. */
    private void clickLayout(double left, double top, double width, double height) {
        int w = host.client.method_22683().method_4486();
        int h = host.client.method_22683().method_4502();
        // The layout is scaled uniformly to fit the window and centred, leaving bars on the longer
        // side. In an 854x480 window the scale is min(1.334, 1.333) = 1.333 with a 0.33 px side
        // bar, so the box at (592, 146, 26x27) is clicked at about (807, 212.7).
        double scale = Math.min(w / 640.0, h / 360.0);
        host.click((w - 640 * scale) / 2 + (left + width / 2) * scale, (h - 360 * scale) / 2 + (top + height / 2) * scale, 0);
    }

    private List<String> actions() {
        // Maps every command ever sent to its action, so tests compare only the part after a size
        // taken earlier.
        return TestHost.sent(COMMAND).stream().map(json -> json.get("action").getAsString()).toList();
    }

    @Test
    void profileIsShownAndPlusAndCommitAreSent() {
        host.recv(STATE, "{\"type\":\"profile\",\"level\":3,\"eidos\":50,\"costEidos\":10,\"nextEidos\":40,\"body\":2,\"mind\":1,\"will\":0,"
                + "\"health\":\"20.0\",\"projectedHealth\":\"22\",\"canAdd\":true,\"canCommit\":true}");
        assertInstanceOf(WorkshopScreen2.class, host.client.field_1755);
        List<String> frame = host.render();
        assertTrue(frame.contains("text: Уровень: 3"), frame::toString);
        assertTrue(frame.contains("text: 20 → 22"), frame::toString);
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("text: 40 / 40")), frame::toString);

        int before = actions().size();
        // The + next to body, then the commit button, each clicked at its centre. They must yield
        // exactly plus_body then commit.
        clickLayout(592, 146, 26, 27);
        clickLayout(486, 323, 132, 25);
        assertEquals(List.of("plus_body", "commit"), actions().subList(before, actions().size()));
    }

    @Test
    void questViewOpensAndTheInteractKeyClosesOnlyQuestMode() {
        String quests = ",\"activeQuests\":[{\"title\":\"Найти кота\",\"author\":\"Бабка\",\"objectives\":\"» Обыскать подвал\",\"description\":\"Кот пропал.\"}]";
        host.recv(STATE, "{\"type\":\"profile\",\"level\":1" + quests + "}");
        host.render();
        // The quest button on the main page opens the quest view without quest mode.
        clickLayout(18, 204, 132, 27);
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Найти кота", "text: Обыскать подвал")), frame::toString);
        // Opened from the main page, the quest view is not quest mode: the interact key leaves it open.
        host.key(GLFW.GLFW_KEY_F);
        assertInstanceOf(WorkshopScreen2.class, host.client.field_1755);

        // A profile with mode quests opens the quest view in quest mode, where F closes the screen
        // and sends close.
        host.recv(STATE, "{\"type\":\"profile\",\"mode\":\"quests\"" + quests + "}");
        assertTrue(host.render().contains("text: Кот пропал."));
        int before = actions().size();
        host.key(GLFW.GLFW_KEY_F);
        assertNull(host.client.field_1755);
        assertEquals(List.of("close"), actions().subList(before, actions().size()));
    }
}
