package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void helloOnTheRtsChannelIsAnswered() {
        TestHost.host().recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"c1\"}");
        var reply = TestHost.sent("workshop47:world_command").getLast();
        assertEquals("hello", reply.get("op").getAsString());
        assertEquals("c1", reply.get("challenge").getAsString());
    }
}
