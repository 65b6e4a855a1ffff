package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import net.minecraft.class_761;

/** An RTS session from hello through state snapshots, the camera reports, to the 5 s timeout. */
class RtsSessionTest {
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";

    private static String unit(int id, int group) {
        return "{\"id\":" + id + ",\"item\":\"minecraft:paper\",\"cmd\":" + (100 + id) + ",\"x\":" + id + ",\"y\":80,\"z\":0,"
                + "\"hp\":20,\"maxHp\":20,\"spec\":\"WARRIOR\",\"task\":\"IDLE\",\"group\":" + group + ",\"movable\":true}";
    }

    private static String state(int part, int parts, String units, String extra) {
        return "{\"type\":\"state\",\"v\":1,\"active\":true,\"world\":\"minecraft:overworld\",\"session\":\"sess-1\","
                + "\"part\":" + part + ",\"parts\":" + parts + ",\"revision\":7,\"zone\":1,\"camera\":[0,80,0],"
                + "\"resetCamera\":false,\"correctCamera\":false,\"regionPolygons\":[],\"units\":[" + units + "]" + extra + "}";
    }

    @Test
    void stateOpensTheScreenKeepsTheSnapshotReportsTheCameraAndTimesOut() {
        var host = TestHost.host();
        var client = host.client;
        var rts = Workshop47Client.RTS;
        host.reconnect();
        // The game always has a world renderer; the arena box asks it to reload.
        if (client.field_1769 == null) client.field_1769 = new class_761();
        client.field_1690.field_1842 = true;
        client.field_1730 = true;
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"sess-c\"}");

        // Nothing is shown until the last part of the revision.
        host.recv(RTS, state(0, 2, unit(1, 4) + "," + unit(2, 4), ""));
        assertFalse(rts.active());
        assertNull(client.field_1755);
        host.recv(RTS, state(1, 2, unit(3, 0), ",\"groups\":[{\"id\":4,\"number\":2,\"cmd\":9,\"count\":2,\"military\":true,"
                + "\"members\":[{\"cmd\":101,\"count\":2,\"label\":\"WARRIOR\"}]}]"));
        assertTrue(rts.active());
        assertInstanceOf(RtsScreen.class, client.field_1755);
        assertEquals(List.of(1, 2, 3), List.copyOf(rts.units.keySet()));
        assertEquals(20.0, rts.units.get(3).hp());
        assertEquals(4, rts.groupByNumber(2).id());
        assertEquals(2, rts.groups.get(4).count());
        // Activation hides nothing of the HUD and turns chunk culling off.
        assertFalse(client.field_1690.field_1842);
        assertFalse(client.field_1730);

        // The camera moves 140 blocks: reports at most every 200 ms, at most 56 blocks each.
        int mark = TestHost.sent(REPLY).size();
        rts.pan(140.0, 0.0, 0.0);
        host.tick(20);
        List<JsonObject> sent = TestHost.sent(REPLY);
        List<Double> reported = sent.subList(mark, sent.size()).stream()
                .filter(body -> body.get("op").getAsString().equals("camera"))
                .map(body -> body.get("x").getAsDouble()).toList();
        assertTrue(reported.size() >= 3 && reported.size() <= 5, reported.toString());
        assertEquals(List.of(56.0, 112.0, 140.0), reported.subList(0, 3));
        // With every screen closed, the next tick brings the RTS screen back.
        client.method_1507(null);
        host.tick(1);
        assertInstanceOf(RtsScreen.class, client.field_1755);

        // A battle state with both arena corners sets the arena box.
        host.recv(RTS, state(0, 1, unit(1, 0), ",\"battle\":true,\"arenaViewMin\":[-10,60,-10],\"arenaViewMax\":[10,100,10]"));
        assertTrue(rts.active());
        assertFalse(ActiveZone.isOutside(0, 80, 0));
        assertTrue(ActiveZone.isOutside(11, 80, 0));

        // 5 s without a state: the session resets, the screen closes, the settings come back.
        host.tick(103);
        assertFalse(rts.active());
        assertNull(client.field_1755);
        assertTrue(rts.units.isEmpty());
        assertFalse(ActiveZone.isOutside(11, 80, 0));
        assertTrue(client.field_1690.field_1842);
        assertTrue(client.field_1730);
        client.field_1690.field_1842 = false;
    }
}
