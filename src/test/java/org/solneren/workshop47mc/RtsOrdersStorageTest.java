/*
 * Drives the client through a test host to check two RTS features: orders for the focused unit,
 * and the storage grid of a selected building. Server messages are fed in as JSON strings on the
 * state channel. The client's replies are read back from the command channel as parsed objects.
 * Each test records how many replies were already sent, acts through the client's RTS object or
 * through simulated clicks and keys, and then inspects only the replies sent after that mark. Both
 * tests open their session with startSession and end with a reconnect.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import net.minecraft.class_11908;
import net.minecraft.class_243;
import net.minecraft.class_332;

/** Orders for the selected units, and a building's storage opened from the RTS screen. */
class RtsOrdersStorageTest {
    /**
     * Server messages arrive on RTS, and everything the client sends is read back from REPLY.
     */
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";

    /** Hello and a one-part state with unit 7 loaded in region 1; the RTS screen is open. */
    private static void startSession(String session) {
        var host = TestHost.host();
        // The reconnect comes before the hello, so the session is built on a fresh connection.
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + session + "-c\"}");
        // The state is part 0 of 1, so this single message completes revision 1 and puts unit 7
        // into the client's unit table at once.
        host.recv(RTS, "{\"type\":\"state\",\"v\":1,\"active\":true,\"world\":\"minecraft:overworld\",\"session\":\"" + session + "\","
                + "\"part\":0,\"parts\":1,\"revision\":1,\"zone\":1,\"camera\":[0,80,0],\"resetCamera\":false,\"correctCamera\":false,"
                + "\"regionPolygons\":[],\"units\":[{\"id\":7,\"item\":\"minecraft:paper\",\"cmd\":1,\"x\":1,\"y\":64,\"z\":2,"
                + "\"hp\":20,\"maxHp\":20,\"spec\":\"WARRIOR\",\"task\":\"IDLE\",\"group\":0,\"movable\":true}]}");
        // The complete state alone must have opened the RTS screen; no click or key is involved.
        assertInstanceOf(RtsScreen.class, host.client.field_1755);
    }

    /**
     * Returns the replies sent after index mark with the camera reports removed, so a count of 1
     * means exactly one order went out. Every reply is expected to carry an op field.
     */
    private static List<JsonObject> sentSince(int mark) {
        List<JsonObject> all = TestHost.sent(REPLY);
        return all.subList(mark, all.size()).stream().filter(body -> !body.get("op").getAsString().equals("camera")).toList();
    }

    /**
     * Fakes the server's answer that puts the given unit in focus. The session string is fixed to
     * orders, so it matches only the session of the first test.
     */
    private static void focus(int id) {
        TestHost.host().recv(RTS, "{\"type\":\"unit_focus\",\"v\":1,\"session\":\"orders\",\"camera\":[0,80,0],\"yaw\":-135,"
                + "\"pitch\":45,\"id\":" + id + ",\"changed\":false}");
    }

    @Test
    void aSelectedUnitIsOrderedAndARosterOnlyUnitGetsTheRegionNote() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        startSession("orders");
        host.recv(RTS, "{\"type\":\"roster\",\"v\":1,\"session\":\"orders\",\"part\":0,\"parts\":1,\"units\":[{\"id\":9,"
                + "\"spec\":\"WARRIOR\",\"task\":\"IDLE\",\"hp\":20,\"maxHp\":20,\"cmd\":1,\"region\":2,\"available\":true}]}");

        focus(7);
        // The mark is the reply count before the order, so sentSince(mark) sees only what this
        // order produced.
        int mark = TestHost.sent(REPLY).size();
        rts.order("move", new class_243(5.5, 65.1, -3.5));
        List<JsonObject> sent = sentSince(mark);
        assertEquals(1, sent.size(), sent.toString());
        JsonObject move = sent.getFirst();
        assertEquals("move", move.get("op").getAsString());
        assertEquals("orders", move.get("session").getAsString());
        // The ids array holds only unit 7, which comes from the focus and is not passed to order.
        assertEquals(List.of(7), move.getAsJsonArray("ids").asList().stream().map(id -> id.getAsInt()).toList());
        // The coordinates go out unchanged, 65.1 included, so the order carries the exact point
        // and not a block position.
        assertEquals(5.5, move.get("x").getAsDouble());
        assertEquals(65.1, move.get("y").getAsDouble());
        assertEquals(-3.5, move.get("z").getAsDouble());

        // Unit 9 is only in the roster (region 2): a move may name it, a gather order may not.
        focus(9);
        mark = TestHost.sent(REPLY).size();
        rts.order("move", new class_243(1, 64, 1));
        // gatherAt sends nothing for the roster-only unit 9. The refusal shows only as the
        // feedback text checked below.
        rts.gatherAt(new class_243(1, 64, 1));
        sent = sentSince(mark);
        assertEquals(List.of("move"), sent.stream().map(body -> body.get("op").getAsString()).toList());
        assertEquals("Перейдите в регион выбранных юнитов.", rts.feedback);
        host.reconnect();
    }

    /**
     * Builds one part of a storage reply for session store and building key depot. Each part fills
     * a single slot with 3 items, so the filled slots show which parts were accepted.
     */
    private static String storagePart(String request, int part, int parts, String nonce, int slot) {
        return "{\"type\":\"storage\",\"v\":1,\"session\":\"store\",\"request\":\"" + request + "\",\"key\":\"depot\",\"part\":" + part
                + ",\"parts\":" + parts + ",\"nonce\":\"" + nonce + "\",\"slots\":[{\"slot\":" + slot
                + ",\"item\":\"minecraft:paper\",\"cmd\":0,\"count\":3,\"name\":\"\",\"lore\":[]}]}";
    }

    @Test
    void storageOpensFillsInOrderWithTheNonceAndDeletesOnShiftQ() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        var storage = rts.storage;
        // No tick runs in this test, so the minimap (drawn with the screen) stays unbuilt.
        startSession("store");
        // Selecting depot through the structure UI supplies the key that the storage request
        // carries.
        host.recv(RTS, "{\"type\":\"structure_ui\",\"v\":1,\"session\":\"store\",\"part\":0,\"parts\":1,\"revision\":1,"
                + "\"actions\":[],\"selected\":\"depot\",\"nonce\":\"m1\"}");

        // The storage button sits at the right edge above the minimap's place.
        int mark = TestHost.sent(REPLY).size();
        // The point (840, 370) sits near the right edge of the screen. The click must send
        // storage_open and nothing else.
        host.click(840, 370, 0);
        List<JsonObject> sent = sentSince(mark);
        assertEquals(1, sent.size(), sent.toString());
        JsonObject open = sent.getFirst();
        assertEquals("storage_open", open.get("op").getAsString());
        assertEquals("depot", open.get("key").getAsString());
        // The request id chosen by the client is echoed in every part built below, tying each part
        // to this request.
        String request = open.get("request").getAsString();

        // Parts count only in order and with the nonce of part 0; the grid changes at the last one.
        host.recv(RTS, storagePart(request, 0, 3, "A", 10));
        host.recv(RTS, storagePart(request, 2, 3, "A", 12));
        host.recv(RTS, storagePart(request, 1, 3, "B", 14));
        host.recv(RTS, storagePart(request, 1, 3, "A", 11));
        // Only two of the three parts are in, so the grid still shows slot 10 empty and the
        // storage is still waiting.
        assertTrue(storage.slots[10].method_7960() && storage.waiting);
        // This in-order part 2 completes the set, and the grid takes slots 10, 11 and 13 together.
        host.recv(RTS, storagePart(request, 2, 3, "A", 13));
        for (int slot : new int[] {10, 11, 13}) assertEquals(3, storage.slots[slot].method_7947(), "slot " + slot);
        // Slot 12 came from the out-of-order part and slot 14 from the wrong nonce, so neither was
        // kept.
        assertTrue(storage.slots[12].method_7960() && storage.slots[14].method_7960());
        assertEquals("A", storage.nonce);

        // Pointer over slot 10 (row 1, column 1), then Q without and with Shift.
        var screen = host.client.field_1755;
        class_332 frame = new class_332(screen.field_22789, screen.field_22790);
        // A frame is drawn with the pointer at (31, 359) so the screen knows which slot is hovered
        // before the keys are pressed.
        screen.method_25394(frame, 31, 359, 1.0F);
        // The storage title in the frame shows that the storage panel is open.
        assertTrue(frame.texts.contains("Склад"), frame.texts.toString());
        mark = TestHost.sent(REPLY).size();
        // A key event with code 81 and modifiers 0, meaning no Shift, sends nothing.
        screen.method_25404(new class_11908(81, 0, 0));
        assertEquals(List.of(), sentSince(mark));
        // The same key with modifiers 1 sends the delete.
        screen.method_25404(new class_11908(81, 0, 1));
        sent = sentSince(mark);
        assertEquals(1, sent.size(), sent.toString());
        JsonObject delete = sent.getFirst();
        assertEquals("storage_delete", delete.get("op").getAsString());
        assertEquals("depot", delete.get("key").getAsString());
        // The delete carries nonce A, taken from part 0, together with the hovered slot 10.
        assertEquals("A", delete.get("nonce").getAsString());
        assertEquals(10, delete.get("slot").getAsInt());
        host.reconnect();
    }
}
