/*
 * Checks both handshakes: an RTS hello is answered with the challenge and the client version
 * "0.9.2", and a matching requiredVersion with inventoryLayout "workshop" turns on the workshop
 * session. A models_hello gets a capabilities reply only when that session is on and its challenge
 * is a lowercase UUID string. Each test calls reconnect first, then takes a mark from the size of
 * the recorded sends and checks only what was sent after it.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The RTS hello on workshop47:world_state, and the model session it gates on workshop47mc:models. */
class RtsHandshakeTest {
    private static final String RTS = "workshop47:world_state";
    private static final String RTS_REPLY = "workshop47:world_command";
    private static final String MODELS = "workshop47mc:models";
    private static final String MODELS_REPLY = "workshop47mc:model_command";

    /** What the mod sent on a channel since the mark, oldest first. */
    private static List<JsonObject> sentSince(int mark, String channel) {
        List<JsonObject> all = TestHost.sent(channel);
        // Clamping the mark to the list size keeps subList from throwing when fewer bodies are
        // recorded than the mark, as can happen with the mark reused after a reconnect below.
        return all.subList(Math.min(mark, all.size()), all.size());
    }

    private static JsonObject onlyHello(List<JsonObject> sent) {
        List<JsonObject> hellos = sent.stream().filter(body -> "hello".equals(body.get("op").getAsString())).toList();
        // Exactly one hello must be among the sent bodies; the message lists all of them to help
        // when it fails.
        assertEquals(1, hellos.size(), sent.toString());
        return hellos.getFirst();
    }

    @Test
    void helloCarriesVersionAndAWrongRequiredVersionDisablesTheInventory() {
        var host = TestHost.host();
        host.reconnect();
        int mark = TestHost.sent(RTS_REPLY).size();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-a\",\"inventoryLayout\":\"workshop\",\"requiredVersion\":\"0.9.2\"}");
        JsonObject reply = onlyHello(sentSince(mark, RTS_REPLY));
        assertEquals("rts-a", reply.get("challenge").getAsString());
        // The reply's version is the client's own "0.9.2", and it equals the required version
        // here, so the workshop session turns on.
        assertEquals("0.9.2", reply.get("version").getAsString());
        assertTrue(Workshop47Client.RTS.isWorkshopSession());

        // Another required version: still answered with the client's version, but no inventory.
        mark = TestHost.sent(RTS_REPLY).size();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-b\",\"inventoryLayout\":\"workshop\",\"requiredVersion\":\"0.9.3\"}");
        reply = onlyHello(sentSince(mark, RTS_REPLY));
        assertEquals("rts-b", reply.get("challenge").getAsString());
        // With "0.9.3" required the reply still says "0.9.2", and the inventory layout is refused.
        assertEquals("0.9.2", reply.get("version").getAsString());
        assertFalse(Workshop47Client.RTS.isWorkshopSession());
    }

    @Test
    void helloOfAnotherFormatVersionIsIgnored() {
        var host = TestHost.host();
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-c\",\"inventoryLayout\":\"workshop\"}");
        assertTrue(Workshop47Client.RTS.isWorkshopSession());
        int mark = TestHost.sent(RTS_REPLY).size();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":2,\"challenge\":\"rts-d\",\"requiredVersion\":\"9.9.9\"}");
        // A hello with v 2 gets no reply and leaves the workshop session set by the v 1 hello
        // above.
        assertEquals(List.of(), sentSince(mark, RTS_REPLY));
        assertTrue(Workshop47Client.RTS.isWorkshopSession());
    }

    @Test
    void modelsHelloIsAnsweredWithTheCapabilities() {
        var host = TestHost.host();
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-m\",\"inventoryLayout\":\"workshop\"}");
        String challenge = UUID.randomUUID().toString();
        int mark = TestHost.sent(MODELS_REPLY).size();
        host.recv(MODELS, "{\"type\":\"models_hello\",\"v\":1,\"challenge\":\"" + challenge + "\"}");
        JsonObject hello = onlyHello(sentSince(mark, MODELS_REPLY));
        assertEquals(1, hello.get("v").getAsInt());
        assertEquals(challenge, hello.get("challenge").getAsString());
        assertEquals("0.9.2", hello.get("version").getAsString());
        // Every one of these eight capability flags must be present and true.
        for (String flag : List.of("playerModels", "stationaryBodies", "freeModels", "rtsBodies", "topCamera", "unitFx", "pacman", "minigameEsc")) {
            assertTrue(hello.get(flag).getAsBoolean(), flag);
        }
    }

    @Test
    void modelsHelloNeedsACanonicalChallengeAndAWorkshopSession() {
        var host = TestHost.host();
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-n\",\"inventoryLayout\":\"workshop\"}");
        int mark = TestHost.sent(MODELS_REPLY).size();
        // UUID.toString() is lowercase, so the uppercased form fails the canonical check just as
        // "not-a-uuid" does.
        host.recv(MODELS, "{\"type\":\"models_hello\",\"v\":1,\"challenge\":\"" + UUID.randomUUID().toString().toUpperCase() + "\"}");
        host.recv(MODELS, "{\"type\":\"models_hello\",\"v\":1,\"challenge\":\"not-a-uuid\"}");
        assertEquals(List.of(), sentSince(mark, MODELS_REPLY));

        // Without a workshop inventory binding the models side answers nothing.
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-o\"}");
        // The RTS hello here has no inventoryLayout, so even a canonical challenge gets no models
        // reply.
        host.recv(MODELS, "{\"type\":\"models_hello\",\"v\":1,\"challenge\":\"" + UUID.randomUUID() + "\"}");
        assertEquals(List.of(), sentSince(mark, MODELS_REPLY));
    }
}
