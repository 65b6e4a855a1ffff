package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import net.minecraft.class_408;

/** The world menu's leaderboard, opened and fed through tn:state, clicked in its 640x360 layout. */
class LeaderboardScreenTest {
    private static final String STATE = "{\"type\":\"lb_state\",\"categories\":["
            + "{\"key\":\"kills\",\"title\":\"Kills\",\"heading\":\"Top kills\"},"
            + "{\"key\":\"wins\",\"title\":\"Wins\",\"heading\":\"Top wins\"}]}";

    @Test
    void boardOpensCategoryClickSendsAndRowOpensPlayerMenu() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent("tn:command").size();
        host.recv("tn:state", STATE);
        assertInstanceOf(LeaderboardScreen.class, host.client.field_1755);
        // Without cards the tops view opens at once and asks for the first category.
        assertEquals(List.of("category kills"), TestHost.menuOps(mark));
        Thread.sleep(250);
        host.render();
        // Second category row: x 20..190, y 56 + 31 = 87..115.
        TestHost.clickCanvas(105, 101);
        assertEquals(List.of("category kills", "category wins"), TestHost.menuOps(mark));

        host.recv("tn:state", "{\"type\":\"lb_board\",\"key\":\"wins\",\"rank\":2,"
                + "\"rows\":[{\"n\":\"Ann\",\"v\":1500,\"p\":\"Ann\"},{\"n\":\"Bob\",\"v\":900,\"p\":\"Bob\"}]}");
        List<String> frame = host.render();
        assertTrue(frame.contains("text: Ann") && frame.contains("text: Вы: #2"), frame.toString());
        // First row: x 208..600, y 84..103. The menu opens where the last frame's pointer (0, 0) was.
        TestHost.clickCanvas(300, 93);
        frame = host.render();
        assertTrue(frame.contains("text: Открыть профиль") && frame.contains("text: Написать в ЛС"), frame.toString());
        // Menu entry 1 ("Написать в ЛС"): x 0..132, y 0 + 17 + 18 = 35..53.
        TestHost.clickCanvas(66, 44);
        assertInstanceOf(class_408.class, host.client.field_1755);
        assertEquals(List.of("category kills", "category wins", "close "), TestHost.menuOps(mark));
        host.client.method_1507(null);
    }

    @Test
    void youFooterScrollsToTheViewersRow() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        host.recv("tn:state", STATE);
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 40; i++) rows.append(i > 1 ? "," : "").append("{\"n\":\"P").append(i).append("\",\"v\":").append(1000 - i).append('}');
        host.recv("tn:state", "{\"type\":\"lb_board\",\"key\":\"kills\",\"rank\":30,\"rows\":[" + rows + "]}");
        Thread.sleep(250);
        List<String> frame = host.render();
        assertTrue(frame.contains("text: #2") && !frame.contains("text: #25"), frame.toString());
        // Footer: x 208..614, y 298..324. Row 30 (index 29) is centred: 29 * 19 - (208 - 19) / 2 = 456.5,
        // so rows #25..#35 are in view once the scroll has eased there.
        TestHost.clickCanvas(400, 311);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            frame = host.render();
        }
        assertTrue(frame.contains("text: #25") && frame.contains("text: #35") && !frame.contains("text: #2"), frame.toString());
        host.client.method_1507(null);
    }

    @Test
    void openMessagesUpdateOrReplaceAndOtherMessagesAreDropped() {
        var host = TestHost.host();
        host.client.method_1507(null);
        host.recv("tn:state", STATE);
        var screen = host.client.field_1755;
        int mark = TestHost.sent("tn:command").size();
        // Updates for other screens, unknown types and messages missing a required array change nothing.
        host.recv("tn:state", "{\"type\":\"mp_reply\",\"text\":\"x\"}");
        host.recv("tn:state", "{\"type\":\"nope\"}");
        host.recv("tn:state", "{\"type\":\"lb_state\"}");
        host.recv("tn:state", "not json");
        assertTrue(host.client.field_1755 == screen);
        assertEquals(List.of(), TestHost.menuOps(mark));
        // The same kind of screen is fed in place (a reload asks for its first category again).
        host.recv("tn:state", STATE.replace("Top kills", "Best"));
        assertTrue(host.client.field_1755 == screen && host.render().contains("text: Best"));
        // Another screen's open message replaces it; the old one says "close".
        host.recv("tn:state", "{\"type\":\"map_state\",\"regions\":[]}");
        assertInstanceOf(MapScreen.class, host.client.field_1755);
        assertEquals(List.of("category kills", "close "), TestHost.menuOps(mark));
        // An opener that fails to load leaves the current screen open: nothing is replaced or closed.
        host.recv("tn:state", "{\"type\":\"lb_state\"}");
        assertInstanceOf(MapScreen.class, host.client.field_1755);
        assertEquals(List.of("category kills", "close "), TestHost.menuOps(mark));
        host.client.method_1507(null);
    }
}
