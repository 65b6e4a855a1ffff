package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_2960;

/** The word menu, opened and fed through the words channel. */
class WordMenuScreenTest {
    private static final String STATE = "workshop47:words_state";
    private static final String COMMAND = "workshop47:words_command";
    /** Ring centre and ring radius of the 480x270 reference grid. */
    private static final double CENTER_X = 240, CENTER_Y = 135, RING_RADIUS = 120;

    private final HostRun host = TestHost.host();

    /**
     * The menu draws (and so makes clickable) nothing without the server pack's word index: a pack
     * with an empty index is put in place and the game reloads its resources, as on a pack change.
     */
    @BeforeEach
    void joinWithWordPack() throws IOException {
        host.reconnect();
        byte[] index = CognitionCodec.encode("{\"version\":1,\"images\":{}}".getBytes(StandardCharsets.UTF_8));
        host.loadServerPack(Map.of(class_2960.method_60655("lo", "words/index.dat"), index));
    }

    @AfterEach
    void restore() {
        host.client.method_1507(null);
        host.loadServerPack(Map.of());
    }

    /** Clicks a point of the 480x270 reference grid. */
    private void click(double x, double y) {
        int w = host.client.method_22683().method_4486();
        int h = host.client.method_22683().method_4502();
        double scale = Math.min(w / 480.0, h / 270.0);
        host.click((w - 480 * scale) / 2 + x * scale, (h - 270 * scale) / 2 + y * scale, 0);
    }

    private List<JsonObject> commands() {
        return TestHost.sent(COMMAND);
    }

    /** Opens the card of the only word on the ring, then clicks its choice button until it sends. */
    private JsonObject decide(String thought, double choiceLeft) {
        // One short word: an 80x55 button (radius 48) on the ring at angle 0.
        double wordX = CENTER_X + RING_RADIUS + 48, wordY = CENTER_Y;
        int before = commands().size();
        for (int frame = 0; frame < 80; frame++) {
            host.tick(1);
            List<String> lines = host.render();
            if (lines.contains("text: " + thought)) break;
            // Ignored while the word slides in; a release on it opens its card.
            click(wordX, wordY);
        }
        // The card (214x235) grows to the ring centre; its buttons (81x29 at y 189 in the card)
        // take clicks once they have faded in.
        for (int frame = 0; frame < 80 && commands().size() == before; frame++) {
            host.tick(1);
            host.render();
            click(CENTER_X - 107 + choiceLeft + 40, CENTER_Y - 117.5 + 189 + 14);
        }
        if (commands().size() != before + 1) fail("sent " + commands().subList(before, commands().size()));
        return commands().getLast();
    }

    private void openWord(int id, String thought) {
        host.recv(STATE, "{\"type\":\"words\",\"stats\":{\"level\":2},\"words\":[{\"id\":" + id + ",\"word\":\"мир\",\"icon\":2,\"total\":60000,"
                + "\"elapsed\":60000,\"ready\":true,\"accept\":[{\"type\":\"body\",\"amount\":1}],\"reject\":[],\"thought\":\"" + thought + "\"}],\"history\":[]}");
        assertInstanceOf(WordMenuScreen.class, host.client.field_1755);
    }

    @Test
    void acceptAndRejectSendTheWordId() {
        openWord(41, "Мир велик");
        assertTrue(host.render().contains("text: Ур: 2"));
        JsonObject accept = decide("Мир велик", 17);
        assertEquals("accept", accept.get("action").getAsString());
        assertEquals(41, accept.get("id").getAsInt());

        host.client.method_1507(null);
        openWord(42, "Мир тесен");
        JsonObject reject = decide("Мир тесен", 116);
        assertEquals("reject", reject.get("action").getAsString());
        assertEquals(42, reject.get("id").getAsInt());
    }

    @Test
    void aLockedLevelButtonAsksForRefreshAtMostEveryThreeSeconds() {
        host.recv(STATE, "{\"type\":\"words\",\"stats\":{\"levelReason\":\"cooldown\",\"cooldownLeft\":0}}");
        host.render();
        int before = commands().size();
        // The level button: 104x15 centred on the ring at y 51.5.
        click(CENTER_X, 59);
        click(CENTER_X, 59);
        assertEquals(List.of("refresh"), commands().subList(before, commands().size()).stream().map(json -> json.get("action").getAsString()).toList());
        assertEquals(-1, commands().getLast().get("id").getAsInt());
        assertTrue(host.render().contains("text: Обновление…"));

        // While the cooldown still runs, the click shows the time left and asks for nothing.
        host.recv(STATE, "{\"type\":\"words\",\"stats\":{\"levelReason\":\"cooldown\",\"cooldownLeft\":65500}}");
        host.render();
        click(CENTER_X, 59);
        assertEquals(before + 1, commands().size());
        assertTrue(host.render().contains("text: Доступно через: 1м 5с"));
    }
}
