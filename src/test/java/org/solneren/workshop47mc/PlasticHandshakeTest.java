/*
 * Checks how the client answers a plastic_hello received during configuration: which challenge and
 * version forms are accepted, what the ack carries, and that a repeated challenge is answered
 * once. The shared TestHost keeps lines from earlier tests, so each check reads only what was sent
 * after a mark taken just before its messages. Acks are parsed as JSON from the
 * workshop47mc:command line and compared field by field with ClientHooks' catalog hashes.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.plastic.ClientHooks;
import org.solneren.workshop47mc.plastic.PlasticNames;

/** The configuration-phase plastic_hello on workshop47mc:state, answered on workshop47mc:command. */
class PlasticHandshakeTest {
    /**
     * A catalog hash that differs from the local one, so the local catalog is not matched.
     */
    private static final String SERVER_HASH = "ab".repeat(32);

    /**
     * v goes in unquoted, so "1.0" becomes a JSON number with a fraction; extra is inserted raw
     * before the closing brace and must start with a comma.
     */
    private static String plasticHello(String v, String challenge, String extra) {
        return "{\"type\":\"plastic_hello\",\"v\":" + v + ",\"challenge\":\"" + challenge + "\",\"catalogHash\":\"" + SERVER_HASH + "\",\"stateCount\":0" + extra + "}";
    }

    /**
     * Copied so later sends do not change the returned list.
     */
    private static List<String> sentSince(int mark) {
        return List.copyOf(TestHost.host().sent.subList(mark, TestHost.host().sent.size()));
    }

    /**
     * Fails unless the line starts with the command prefix; Math.min keeps substring in range when
     * the line is shorter.
     */
    private static JsonObject ack(String line) {
        String prefix = "send workshop47mc:command ";
        assertEquals(prefix, line.substring(0, Math.min(prefix.length(), line.length())));
        return JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject();
    }

    @Test
    void plasticHelloGetsAnAckWithTheChallengeAndCatalogHashes() {
        var host = TestHost.host();
        String challenge = UUID.randomUUID().toString();
        int mark = host.sent.size();
        host.recvConfig("workshop47mc:state", plasticHello("1", challenge, ""));
        List<String> sent = sentSince(mark);
        // The channel registration comes first, then the ack.
        assertEquals(2, sent.size(), sent.toString());
        assertEquals("send minecraft:register [workshop47mc:state]", sent.get(0));
        JsonObject ack = ack(sent.get(1));
        assertEquals("plastic_hello_ack", ack.get("type").getAsString());
        assertEquals(1, ack.get("v").getAsInt());
        assertEquals(challenge, ack.get("challenge").getAsString());
        assertEquals(ClientHooks.catalogHash(), ack.get("catalogHash").getAsString());
        assertEquals(ClientHooks.catalogFileHash(), ack.get("catalogFile").getAsString());
        assertEquals("0.9.2", ack.get("modVersion").getAsString());
        assertEquals(0, ack.get("identityProtocol").getAsInt());
        // Without an identity protocol the ack carries no mod list.
        assertFalse(ack.has("modIds"));

        // Identity protocol 3 with an alias seed: the ack lists the mods (the catalogs differ, so no names load).
        challenge = UUID.randomUUID().toString();
        mark = host.sent.size();
        host.recvConfig("workshop47mc:state", plasticHello("1", challenge, ",\"identityProtocol\":3,\"aliasSeed\":\"" + "cd".repeat(32) + "\""));
        // The ack is the last line sent; any earlier line may be a registration.
        ack = ack(sentSince(mark).getLast());
        assertEquals(challenge, ack.get("challenge").getAsString());
        assertEquals(3, ack.get("identityProtocol").getAsInt());
        assertEquals("[\"workshop47mc\"]", ack.get("modIds").toString());

        // The server's catalog is the local one (here none: the empty list's hash, no file): the names load, then the ack.
        challenge = UUID.randomUUID().toString();
        mark = host.sent.size();
        host.recvConfig("workshop47mc:state", "{\"type\":\"plastic_hello\",\"v\":1,\"challenge\":\"" + challenge + "\",\"catalogHash\":\"" + ClientHooks.catalogHash()
                + "\",\"fileSha256\":\"" + ClientHooks.catalogFileHash() + "\",\"stateCount\":0,\"identityProtocol\":3,\"aliasSeed\":\"" + "cd".repeat(32) + "\"}");
        assertEquals(challenge, ack(sentSince(mark).getLast()).get("challenge").getAsString());
        // With matching hashes the names load, so an alias is now set.
        assertNotNull(PlasticNames.getAlias());
    }

    @Test
    void malformedChallengeOrVersionOneDotZeroGetsNothing() {
        var host = TestHost.host();
        int mark = host.sent.size();
        // A non-UUID, an upper-case UUID and version 1.0 each get no reply at all, not even a
        // registration.
        host.recvConfig("workshop47mc:state", plasticHello("1", "not-a-uuid", ""));
        host.recvConfig("workshop47mc:state", plasticHello("1", UUID.randomUUID().toString().toUpperCase(), ""));
        host.recvConfig("workshop47mc:state", plasticHello("1.0", UUID.randomUUID().toString(), ""));
        assertEquals(List.of(), sentSince(mark));

        // The same challenge again on the same connection is answered once.
        String challenge = UUID.randomUUID().toString();
        host.recvConfig("workshop47mc:state", plasticHello("1", challenge, ""));
        host.recvConfig("workshop47mc:state", plasticHello("1", challenge, ""));
        // Two lines in all since the mark: the first hello's registration and ack; the repeat adds
        // none.
        assertEquals(2, sentSince(mark).size());
    }
}
