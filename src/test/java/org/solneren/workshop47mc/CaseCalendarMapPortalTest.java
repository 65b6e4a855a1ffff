/*
 * Tests for four tn:state screens: cases, calendar, world map and portal. Each test clears the
 * open screen, marks how many tn:command messages have been sent, and pushes a state message that
 * opens its screen. It then clicks canvas points, given as the centres of laid-out rectangles, or
 * types keys. Finally TestHost.menuOps(mark) is compared with the ops expected since the mark.
 * Renders between the steps refresh what the next click hits.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Cases, the calendar, the world map and the portal, each opened and fed through tn:state. */
class CaseCalendarMapPortalTest {
    /**
     * gold is selected and holds 2 keys; iron holds none but has a price of 50 for an amount of 3,
     * which gives its button the buy role.
     */
    private static final String CASES = "{\"type\":\"case_state\",\"selected\":\"gold\",\"cases\":["
            + "{\"key\":\"gold\",\"title\":\"Gold\",\"keys\":2,\"bulk\":true},"
            + "{\"key\":\"iron\",\"title\":\"Iron\",\"keys\":0,\"price\":50,\"amount\":3}]}";

    @Test
    void caseIsOpenedAndKeysAreBought() {
        var host = TestHost.host();
        host.client.method_1507(null);
        // Only commands sent after this count are compared.
        int mark = TestHost.sent("tn:command").size();
        host.recv("tn:state", CASES);
        assertInstanceOf(CaseScreen.class, host.client.field_1755);
        host.render();
        // The active case's card: its first button at (30, 218, 150x22); opening leaves the screen.
        TestHost.clickCanvas(105, 229);
        assertNull(host.client.field_1755);
        assertEquals(List.of("open gold", "close "), TestHost.menuOps(mark));

        // Opening closed the screen, so the same state is sent again to reopen it.
        host.recv("tn:state", CASES);
        host.recv("tn:state", "{\"type\":\"case_coins\",\"coins\":1234}");
        host.render();
        // Second tab at (20, 96, 170x36); the keyless, priced case's button buys keys.
        TestHost.clickCanvas(105, 114);
        // 1234 coins are shown with a space grouping the thousands.
        assertTrue(host.render().contains("text: Баланс: 1 234 \uE15E"));
        TestHost.clickCanvas(105, 229);
        assertEquals(List.of("open gold", "close ", "buy iron", "close "), TestHost.menuOps(mark));
    }

    @Test
    void readyDayIsClaimedAndTheCooldownHoldsUntilTheNextState() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent("tn:command").size();
        String state = "{\"type\":\"cal_state\",\"today\":2,\"start\":20000,\"days\":[{\"st\":\"r\",\"n\":\"Apple\"},{\"st\":\"r\",\"n\":\"Pear\"}]}";
        host.recv("tn:state", state);
        assertInstanceOf(CalendarScreen.class, host.client.field_1755);
        Thread.sleep(250);
        host.render();
        // Week 1 cells: day N at x 42 + (N - 1) * 60, y 62, 52x56.
        TestHost.clickCanvas(68, 90);
        assertEquals(List.of("claim d1"), TestHost.menuOps(mark));
        assertTrue(host.render().stream().anyMatch(line -> line.startsWith("text: Открываем подарок")));
        // A second claim is refused while d1's claim waits for an answer, even after 300 ms more.
        TestHost.clickCanvas(128, 90);
        Thread.sleep(300);
        host.render();
        TestHost.clickCanvas(128, 90);
        assertEquals(List.of("claim d1"), TestHost.menuOps(mark));
        // The answer ends the lock.
        host.recv("tn:state", state);
        host.render();
        TestHost.clickCanvas(128, 90);
        assertEquals(List.of("claim d1", "claim d2"), TestHost.menuOps(mark));
        host.client.method_1507(null);
    }

    @Test
    void enabledRegionTeleportsAndADisabledOneDoesNot() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent("tn:command").size();
        // Region 2 has no reason text, and region 3 is open but not enabled.
        host.recv("tn:state", "{\"type\":\"map_state\",\"regions\":["
                + "{\"id\":1,\"name\":\"North\",\"open\":true,\"enabled\":true,\"reason\":\"Open\"},"
                + "{\"id\":3,\"name\":\"East\",\"open\":true,\"enabled\":false,\"reason\":\"Closed\"},"
                + "{\"id\":2,\"name\":\"Nowhere\",\"open\":true,\"enabled\":true}]}");
        assertInstanceOf(MapScreen.class, host.client.field_1755);
        host.render();
        // Icon centres are the layout centres times 4/3: region 3 at (192.7, 145.3), region 1 at (114.7, 109).
        TestHost.clickCanvas(192.7, 145.3);
        Thread.sleep(300);
        List<String> frame = host.render();
        // Choosing East shows its name and reason but not another region's name.
        assertTrue(frame.contains("text: East") && frame.contains("text: Closed") && !frame.contains("text: Nowhere"), frame.toString());
        // The panel's button at (404 + 12, 34 + 266, 196x24) is disabled for region 3.
        TestHost.clickCanvas(514, 312);
        // Nothing is sent for a disabled region.
        assertEquals(List.of(), TestHost.menuOps(mark));
        TestHost.clickCanvas(114.7, 109);
        Thread.sleep(150);
        host.render();
        TestHost.clickCanvas(514, 312);
        assertNull(host.client.field_1755);
        // A teleport to region 1 is sent and the screen closes.
        assertEquals(List.of("tp 1", "close "), TestHost.menuOps(mark));
    }

    @Test
    void portalSendsANameOrAQuestionAndWaitsForTheReply() {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent("tn:command").size();
        host.recv("tn:state", "{\"type\":\"mp_state\",\"names\":[\"bob\",\"Alice\"],\"moves\":2,\"max\":3}");
        assertInstanceOf(PortalScreen.class, host.client.field_1755);
        // With keys 258 and 257 (GLFW Tab, then Enter), "al" completes to "Alice" despite the case
        // difference and is sent.
        host.type("al");
        host.key(258);
        host.key(257);
        assertEquals(List.of("mp_tp Alice"), TestHost.menuOps(mark));
        // Until a reply (or the 32 s timeout) input is locked: nothing is typed or sent.
        assertTrue(host.render().contains("text: Открываем портал…"));
        host.type("x");
        host.key(257);
        assertEquals(List.of("mp_tp Alice"), TestHost.menuOps(mark));
        // The reply unlocks input and shows its text.
        host.recv("tn:state", "{\"type\":\"mp_reply\",\"moves\":1,\"max\":3,\"text\":\"Done\"}");
        List<String> frame = host.render();
        // Finding no "Alicex" shows the x typed during the lock was dropped.
        assertTrue(frame.contains("text: Done") && frame.contains("text: Alice") && !frame.contains("text: Alicex"), frame.toString());
        // "?" replaces the name; the button is at (203, 280, 234x43).
        host.type("?");
        // (320, 301) lies inside (203, 280, 234x43), near its centre (320, 301.5).
        TestHost.clickCanvas(320, 301);
        assertEquals(List.of("mp_tp Alice", "mp_tp ?"), TestHost.menuOps(mark));
        host.client.method_1507(null);
    }
}
