package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    /** The state channels the README lists, play phase; the configuration one is workshop47mc:state. */
    private static final List<String> STATE_CHANNELS = List.of("workshop47:world_state", "workshop47:weapon_state",
            "workshop47mc:state", "workshop47mc:models", "tn:state", "workshop47:choice_state", "workshop47:profile_state",
            "workshop47:words_state", "workshop47:research_state", "lolobans:client_state");

    @Test
    void everyStateChannelHasAReceiverAndAnRtsHelloIsAnswered() {
        var host = TestHost.host();
        // recv throws when a channel has no registered type or receiver; "{}" is dropped by each.
        for (String channel : STATE_CHANNELS) assertDoesNotThrow(() -> host.recv(channel, "{}"), channel);
        assertDoesNotThrow(() -> host.recvConfig("workshop47mc:state", "{}"));

        host.recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"c1\"}");
        var reply = TestHost.sent("workshop47:world_command").getLast();
        assertEquals("hello", reply.get("op").getAsString());
        assertEquals("c1", reply.get("challenge").getAsString());
    }
}
