package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The battle pass: bp_state opens it, a ready reward is claimed, levels are quoted and bought. */
class BattlePassScreenTest {
    // Free lane: levels 1-2 ready, 3 claimed, 4-5 not reached; the player is level 3.
    private static final String STATE = "{\"type\":\"bp_state\",\"stamp\":4242,\"max\":5,\"level\":3,\"free\":\"rrcll\","
            + "\"premium\":false,\"price\":100,\"coin\":\"C\",\"seasonNumber\":1,\"season\":3600}";

    @Test
    void stateLoadsRewardIsClaimedAndLevelsAreBought() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent("tn:command").size();
        host.recv("tn:state", STATE);
        assertInstanceOf(BattlePassScreen.class, host.client.field_1755);
        StringBuilder rows = new StringBuilder();
        for (int level = 1; level <= 5; level++) rows.append(level > 1 ? "," : "").append("{\"n\":\"R").append(level).append("\",\"l\":[],\"p\":false,\"lv\":").append(level).append('}');
        // Rows of another reward stamp are dropped.
        host.recv("tn:state", "{\"type\":\"bp_rewards\",\"stamp\":1,\"rows\":[" + rows + "]}");
        Thread.sleep(250);
        List<String> frame = host.render();
        assertTrue(frame.contains("text: Уровень 3") && frame.stream().anyMatch(line -> line.startsWith("text: Загрузка наград")), frame.toString());
        host.recv("tn:state", "{\"type\":\"bp_rewards\",\"stamp\":4242,\"rows\":[" + rows + "]}");
        host.render();
        // Free lane nodes: level L at x 96 + (L - 1) * 50, y 170, 44x44 (scroll 0 on a 5-level track).
        TestHost.clickCanvas(118, 192);
        assertEquals(List.of("claim f:1"), TestHost.menuOps(mark));
        // Until the next state every action waits: the ready level 2 sends nothing.
        Thread.sleep(160);
        host.render();
        TestHost.clickCanvas(168, 192);
        assertEquals(List.of("claim f:1"), TestHost.menuOps(mark));

        host.recv("tn:state", STATE);
        host.render();
        TestHost.clickCanvas(268, 192);
        assertEquals(List.of("claim f:1", "buyquote 4"), TestHost.menuOps(mark));
        // A quote for another level is not this dialog's.
        host.recv("tn:state", "{\"type\":\"bp_buy\",\"target\":5,\"from\":3,\"cost\":200,\"balance\":500,\"unit\":100,\"max\":5}");
        assertTrue(host.render().stream().anyMatch(line -> line.startsWith("text: Считаю цену")));
        host.recv("tn:state", "{\"type\":\"bp_buy\",\"target\":4,\"from\":3,\"cost\":100,\"balance\":500,\"unit\":100,\"max\":5}");
        frame = host.render();
        assertTrue(frame.contains("text: Купить за 100 C"), frame.toString());
        // Dialog 320x168 centred at (160, 96): the buy button at (170, 234, 145x20).
        TestHost.clickCanvas(242, 244);
        assertEquals(List.of("claim f:1", "buyquote 4", "buyconfirm 4"), TestHost.menuOps(mark));
        host.client.method_1507(null);
    }
}
