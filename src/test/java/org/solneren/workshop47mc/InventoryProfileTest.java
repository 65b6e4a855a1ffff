package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The workshop inventory bound by hello: its profile, and the avatar preview closed with the screen. */
class InventoryProfileTest {
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";

    private static List<JsonObject> sentOps(int mark, String op) {
        List<JsonObject> all = TestHost.sent(REPLY);
        return all.subList(mark, all.size()).stream().filter(body -> op.equals(body.get("op").getAsString())).toList();
    }

    private static String profile(String challenge, String layout) {
        return "{\"type\":\"inventory_profile\",\"v\":1,\"challenge\":\"" + challenge + "\",\"layout\":\"" + layout + "\","
                + "\"body\":5,\"mind\":-2,\"will\":7,\"level\":3}";
    }

    @Test
    void helloBindsTheLayoutTheProfileLoadsAndClosingTheScreenClosesTheAvatar() {
        var host = TestHost.host();
        host.reconnect();

        // A layout that does not fit the mode does not bind: no avatar request, no profile.
        int mark = TestHost.sent(REPLY).size();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"inv-0\",\"inventoryLayout\":\"workshop_v2\"}");
        host.recv(RTS, profile("inv-0", "workshop_v2"));
        assertEquals(List.of(), sentOps(mark, "avatar_preview_open"));
        assertFalse(WorkshopState.active);

        mark = TestHost.sent(REPLY).size();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"inv-1\",\"inventoryLayout\":\"workshop\"}");
        List<JsonObject> open = sentOps(mark, "avatar_preview_open");
        assertEquals(1, open.size());
        assertEquals("inv-1", open.getFirst().get("challenge").getAsString());
        String request = open.getFirst().get("request").getAsString();

        // Another challenge or layout is ignored; the bound pair loads the profile.
        host.recv(RTS, profile("inv-2", "workshop"));
        host.recv(RTS, profile("inv-1", "workshop_v2"));
        assertFalse(WorkshopState.active);
        host.recv(RTS, profile("inv-1", "workshop"));
        assertTrue(WorkshopState.active);
        assertArrayEquals(new int[] {5, 0, 7}, WorkshopState.stats);
        assertEquals(3, WorkshopState.level);

        // The screen takes the open request; the game's removal callback tells the server it closed.
        mark = TestHost.sent(REPLY).size();
        host.client.method_1507(new WorkshopInventoryScreen(host.client.field_1724));
        assertEquals(List.of(), sentOps(mark, "avatar_preview_open"));
        host.client.method_1507(null);
        List<JsonObject> close = sentOps(mark, "avatar_preview_close");
        assertEquals(1, close.size());
        assertEquals("inv-1", close.getFirst().get("challenge").getAsString());
        assertEquals(request, close.getFirst().get("request").getAsString());
        host.reconnect();
    }
}
