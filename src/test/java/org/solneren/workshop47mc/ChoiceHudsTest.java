package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWNativeX11;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;

/**
 * The HUD choice sessions on workshop47:choice_state (through ChoiceMessenger); replies go out on
 * workshop47:choice_command as {"v":1, session, seq, op[, key]}.
 */
class ChoiceHudsTest {
    private static final String IN = "workshop47:choice_state";
    private static final String OUT = "workshop47:choice_command";

    @Test
    void etherHelloIsAnsweredAndTheAimedNodeIsTaken() {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent(OUT).size();
        host.recv(IN, "{\"session\":\"e1\",\"op\":\"ew_hello\"}");
        assertEquals(List.of("e1 1 ew_ready -"), replies(mark));
        // One node 2 blocks in front of the eye (the camera looks along -z); another session's list is ignored.
        host.recv(IN, "{\"session\":\"e1\",\"op\":\"ew_list\",\"w\":[[7,0.0,1.62,-2.0]]}");
        host.recv(IN, "{\"session\":\"zz\",\"op\":\"ew_list\",\"w\":[[8,0.0,1.62,-2.0]]}");
        worldFrame();
        // What the use-key mixin calls: the aimed node is asked for once while its take is pending.
        assertTrue(EtherEffects.tryTakeEther());
        assertTrue(EtherEffects.tryTakeEther());
        assertEquals(List.of("e1 1 ew_ready -", "e1 2 ew_take 7"), replies(mark));
        host.recv(IN, "{\"session\":\"e1\",\"op\":\"ew_got\",\"id\":7}");
        worldFrame();
        assertFalse(EtherEffects.tryTakeEther());
        host.recv(IN, "{\"session\":\"e1\",\"op\":\"ew_hello\"}");
    }

    @Test
    void compassHelloIsAnsweredOnItsSession() {
        int mark = TestHost.sent(OUT).size();
        TestHost.host().recv(IN, "{\"session\":\"c1\",\"op\":\"cmp_hello\"}");
        assertEquals(List.of("c1 1 cmp_ready -"), replies(mark));
    }

    @Test
    void interactPointIsShownAndTheInteractKeySendsUse() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent(OUT).size();
        host.recv(IN, "{\"session\":\"i1\",\"op\":\"ip_reset\"}");
        host.recv(IN, "{\"session\":\"i1\",\"op\":\"ip_sync\",\"add\":[{\"id\":12,\"x\":0,\"y\":1.62,\"z\":-2,\"n\":\"Door\",\"a\":\"Open\"}]}");
        List<String> hud = List.of();
        for (int i = 0; i < 6; i++) {
            worldFrame();
            hud = host.render();
            Thread.sleep(60);
        }
        assertTrue(hud.stream().anyMatch(line -> line.startsWith("hud: ") && line.contains("Open")), hud.toString());
        host.key(70);
        host.tick(1);
        assertEquals(List.of("i1 1 use 12"), replies(mark));

        // A point with options is picked from by the wheel (the scroll mixin's call); its key names the option.
        host.recv(IN, "{\"session\":\"i1\",\"op\":\"ip_sync\",\"del\":[12],\"add\":[{\"id\":13,\"x\":0,\"y\":1.62,\"z\":-2,\"a\":\"Pick\",\"o\":[\"A\",\"B\",\"C\"]}]}");
        // Messages of another session are ignored.
        host.recv(IN, "{\"session\":\"old\",\"op\":\"ip_sync\",\"add\":[{\"id\":14,\"x\":0,\"y\":1.62,\"z\":-1.5,\"a\":\"Other\"}]}");
        worldFrame();
        assertTrue(InteractHandler.onScroll(-1));
        Thread.sleep(160);
        host.key(70);
        host.tick(1);
        assertEquals(List.of("i1 1 use 12", "i1 2 use 13:1"), replies(mark));
        host.recv(IN, "{\"session\":\"i1\",\"op\":\"ip_reset\"}");
    }

    @Test
    void choiceGuideShowsItsSessionSavesOnEnterAndClosesOnlyFromIt() throws Exception {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent(OUT).size();
        host.recv(IN, "{\"session\":\"g1\",\"op\":\"cg_open\",\"name\":\"Guide\",\"text\":\"Pick one\",\"choices\":[\"Left\",\"Right\"]}");
        List<String> hud = host.render();
        assertTrue(hud.containsAll(List.of("hud: Guide", "hud: Pick one", "hud: Left", "hud: Right")), hud.toString());
        // The guide reads Enter straight from GLFW: one press on the host's real window is one cg_save.
        host.tick(1);
        pressOnWindow("Return");
        assertEquals(List.of("g1 1 cg_save "), replies(mark));
        host.recv(IN, "{\"session\":\"other\",\"op\":\"cg_close\"}");
        assertTrue(host.render().contains("hud: Guide"));
        host.recv(IN, "{\"session\":\"g1\",\"op\":\"cg_close\"}");
        assertFalse(host.render().contains("hud: Guide"));
    }

    /** Presses and releases a key on this JVM's own X11 window, as GLFW sees it on the ticks' event polls. */
    private static void pressOnWindow(String key) throws IOException, InterruptedException {
        var host = TestHost.host();
        String window = Long.toString(GLFWNativeX11.glfwGetX11Window(host.client.method_22683().method_4490()));
        for (String action : List.of("keydown", "keyup")) {
            Process process = new ProcessBuilder("xdotool", action, "--window", window, key).inheritIO().start();
            assertEquals(0, process.waitFor());
            Thread.sleep(50);
            host.tick(2);
        }
    }

    /** One world frame as the game renders it: END_MAIN with the camera at the player's eye, looking along -z. */
    private static void worldFrame() {
        WorldRenderEvents.END_MAIN.invoker().endMain(TestHost.worldContext(TestHost.host().client.field_1724.method_33571()));
    }

    /** "session seq op key" of the replies sent since mark ("-" for no key). */
    private static List<String> replies(int mark) {
        List<JsonObject> all = TestHost.sent(OUT);
        return all.subList(mark, all.size()).stream().map(reply -> {
            assertEquals(1, reply.get("v").getAsInt());
            return reply.get("session").getAsString() + " " + reply.get("seq").getAsLong() + " " + reply.get("op").getAsString()
                    + " " + (reply.has("key") ? reply.get("key").getAsString() : "-");
        }).toList();
    }
}
