/*
 * Checks that a mod_list_request is answered with a mod_report cut into parts, whether it comes
 * over the RTS world channel of the test host or to a mod loaded from a jar. Requests only queue
 * the report; each client tick then sends at most one part, and the tests count sent messages
 * after a mark taken before the request. Every part must echo the session challenge and request
 * id, carry its index and the part count, and hold a JSON array of records under 1400 characters
 * unless it is a single record. Requests under another challenge or with a request id that is not
 * a UUID draw no parts.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** mod_list_request answered by mod_report parts, on the RTS channel and on workshop47mc:state. */
class ModReportTest {
    /**
     * Reports sent on the channel after the mark, where the mark is the size of the channel's sent
     * log taken before the request.
     */
    private static List<JsonObject> reportsSince(int mark, String channel) {
        return reportsSince(mark, TestHost.sent(channel));
    }

    private static List<JsonObject> reportsSince(int mark, List<JsonObject> all) {
        // Math.min keeps subList valid when the log is shorter than the mark, which yields
        // nothing; only bodies whose op is mod_report are kept, in send order.
        return all.subList(Math.min(mark, all.size()), all.size()).stream()
                .filter(body -> "mod_report".equals(body.get("op").getAsString())).toList();
    }

    /** Ticks until the report is out, checking that each tick sends at most one part. */
    private static List<JsonObject> drain(String channel, int mark) {
        var host = TestHost.host();
        host.tick(1);
        List<JsonObject> parts = reportsSince(mark, channel);
        assertEquals(1, parts.size(), "the first tick sends the first part only");
        // The first part's parts field tells how many more ticks to run.
        int count = parts.getFirst().get("parts").getAsInt();
        for (int i = 1; i <= count; i++) {
            host.tick(1);
            // After tick i the expected size is i + 1 capped at count, so the last tick also
            // checks that nothing follows the final part; with count 3 the checks read 2, 3, 3.
            assertEquals(Math.min(i + 1, count), reportsSince(mark, channel).size(), "one part per tick");
        }
        return reportsSince(mark, channel);
    }

    private static void assertReport(List<JsonObject> parts, String challenge, String request) {
        int records = 0;
        for (int i = 0; i < parts.size(); i++) {
            JsonObject part = parts.get(i);
            assertEquals(1, part.get("v").getAsInt());
            assertEquals(challenge, part.get("challenge").getAsString());
            assertEquals(request, part.get("request").getAsString());
            // Parts must arrive in order, each naming its own index and the same total.
            assertEquals(i, part.get("part").getAsInt());
            assertEquals(parts.size(), part.get("parts").getAsInt());
            String data = part.get("data").getAsString();
            JsonArray chunk = JsonParser.parseString(data).getAsJsonArray();
            // A chunk may pass 1400 characters only when it holds a single record, which cannot be
            // split further.
            assertTrue(data.length() <= 1400 || chunk.size() == 1, "part " + i + " is " + data.length() + " characters");
            records += chunk.size();
        }
        // The count field on the first part must equal the records summed over all parts.
        assertEquals(parts.getFirst().get("count").getAsInt(), records);
        // The first record of the first part is this mod's own entry.
        JsonObject first = JsonParser.parseString(parts.getFirst().get("data").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("workshop47mc", first.get("id").getAsString());
        assertEquals("Workshop47MC", first.get("name").getAsString());
        assertEquals("0.9.2", first.get("version").getAsString());
    }

    @Test
    void rtsModListRequestIsAnsweredOnePartPerTick() {
        var host = TestHost.host();
        // reconnect starts a new session; the hello then sets the challenge that later requests
        // must echo.
        host.reconnect();
        host.recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"report-a\"}");
        String request = UUID.randomUUID().toString();
        int mark = TestHost.sent("workshop47:world_command").size();
        host.recv("workshop47:world_state", "{\"type\":\"mod_list_request\",\"v\":1,\"challenge\":\"report-a\",\"request\":\"" + request + "\"}");
        // Handling the request only queues the report; nothing leaves before a client tick.
        assertEquals(List.of(), reportsSince(mark, "workshop47:world_command"), "parts leave on the tick");
        assertReport(drain("workshop47:world_command", mark), "report-a", request);
    }

    @Test
    void rtsModListRequestNeedsTheChallengeAndARequestId() {
        var host = TestHost.host();
        host.reconnect();
        host.recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"report-b\"}");
        int mark = TestHost.sent("workshop47:world_command").size();
        // A valid request id under a challenge other than the hello's is ignored.
        host.recv("workshop47:world_state", "{\"type\":\"mod_list_request\",\"v\":1,\"challenge\":\"report-x\",\"request\":\"" + UUID.randomUUID() + "\"}");
        // The right challenge with a request id that is not a UUID is ignored too.
        host.recv("workshop47:world_state", "{\"type\":\"mod_list_request\",\"v\":1,\"challenge\":\"report-b\",\"request\":\"not-a-uuid\"}");
        // Two ticks would send any queued part, so an empty result shows nothing was queued.
        host.tick(2);
        assertEquals(List.of(), reportsSince(mark, "workshop47:world_command"));
    }

    @Test
    void aLongModListIsCutIntoPartsThatLeaveOneATick(@TempDir Path dir) throws Exception {
        // Forty ids of about 28 characters each make the report too long for a single
        // 1400-character part.
        List<String> extra = IntStream.range(10, 50).mapToObj(i -> "extra_mod_with_a_long_id_" + i).toList();
        // The second channel's receiver in a game with 40 more mods, one of them with an id the report skips.
        try (var mod = new WorkshopNetworkingTest.JarLoadedMod(dir.resolve("mods"), String.join(",", extra) + ",Not_A_Mod_Id")) {
            List<JsonObject> sent = new ArrayList<>();
            // Messages the jar-loaded mod sends land in this list, which starts empty, so marks
            // here are 0.
            mod.connect(sent);
            mod.call("org.solneren.workshop47mc.WorkshopNetworking", "register");
            String challenge = UUID.randomUUID().toString();
            String request = UUID.randomUUID().toString();
            mod.receive("{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\"}");
            // The request id is valid but the challenge is a fresh UUID, not the hello's.
            mod.receive("{\"type\":\"mod_list_request\",\"v\":1,\"challenge\":\"" + UUID.randomUUID() + "\",\"request\":\"" + request + "\"}");
            mod.fire("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents", "END_CLIENT_TICK", mod.client());
            assertEquals(List.of(), reportsSince(0, sent), "a request for another session is ignored");

            mod.receive("{\"type\":\"mod_list_request\",\"v\":1,\"challenge\":\"" + challenge + "\",\"request\":\"" + request + "\"}");
            assertEquals(List.of(), reportsSince(0, sent), "parts leave on the tick");
            for (int tick = 1; tick <= 4; tick++) {
                mod.fire("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents", "END_CLIENT_TICK", mod.client());
                // Four ticks with three parts give sizes 1, 2, 3, 3: one part per tick and none
                // after the last.
                assertEquals(Math.min(tick, 3), reportsSince(0, sent).size(), "one part per tick");
            }
            List<JsonObject> parts = reportsSince(0, sent);
            assertReport(parts, challenge, request);
            // total is 42 while the parts carry 41 records, this mod and the 40 extras.
            assertEquals(42, parts.getFirst().get("total").getAsInt());
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                JsonArray chunk = JsonParser.parseString(parts.get(i).get("data").getAsString()).getAsJsonArray();
                chunk.forEach(record -> ids.add(record.getAsJsonObject().get("id").getAsString()));
                if (i + 1 < parts.size()) {
                    String next = JsonParser.parseString(parts.get(i + 1).get("data").getAsString()).getAsJsonArray().get(0).toString();
                    // Parts are packed greedily: the next part's first record plus two characters
                    // must not have fit under 1400, so no part is cut earlier than needed.
                    assertTrue(chunk.toString().length() + 2 + next.length() > 1400, "part " + i + " had room for the next record");
                }
            }
            // Records keep this mod first, then the extras in order, and the skipped id never
            // appears.
            assertEquals(Stream.concat(Stream.of("workshop47mc"), extra.stream()).toList(), ids);
        }
    }
}
