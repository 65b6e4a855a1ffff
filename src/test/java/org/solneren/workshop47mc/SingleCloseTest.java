/*
 * Feeds a state message that opens each of four server-driven screens, presses Escape, and checks
 * two things: that the screen is gone, and that exactly one message whose given field reads
 * "close" went out on the matching command channel after the key press.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Leaving a server-opened screen by Esc tells the server "close" exactly once. */
class SingleCloseTest {
    @Test
    void escSendsCloseOnceFromEachScreen() {
        escCloses(CognitionScreen.class, "lolobans:client_state", "{\"type\":\"tree\",\"nodes\":[],\"stats\":{}}",
                "lolobans:client_command", "action");
        escCloses(ChoiceScreen.class, "workshop47:choice_state",
                "{\"session\":\"s9\",\"op\":\"choice\",\"choices\":[{\"index\":0,\"text\":\"Yes\",\"enabled\":true}]}",
                "workshop47:choice_command", "op");
        escCloses(WordMenuScreen.class, "workshop47:words_state", "{\"type\":\"words\"}", "workshop47:words_command", "action");
        escCloses(WorkshopScreen2.class, "workshop47:profile_state", "{\"type\":\"profile\",\"level\":1}",
                "workshop47:profile_command", "action");
    }

    /**
     * field names the key that must hold "close", which is action on some channels and op on
     * others.
     */
    private static void escCloses(Class<?> screen, String in, String json, String out, String field) {
        var host = TestHost.host();
        host.client.method_1507(null);
        host.recv(in, json);
        assertInstanceOf(screen, host.client.field_1755);
        // Counting from the messages already sent keeps closes from earlier screens or tests out
        // of the tally.
        int mark = TestHost.sent(out).size();
        // Key code 256 is GLFW's Escape.
        host.key(256);
        assertNull(host.client.field_1755, screen.getSimpleName());
        var sent = TestHost.sent(out);
        assertEquals(1, sent.subList(mark, sent.size()).stream().filter(m -> m.get(field).getAsString().equals("close")).count(),
                screen.getSimpleName() + " " + sent.subList(mark, sent.size()));
    }
}
