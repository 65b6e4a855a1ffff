package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWNativeX11;

import net.minecraft.class_408;

/**
 * F6, read by the RTS tick straight from GLFW: the host's window is a real GLFW window on the X
 * display, and the key is pressed there with xdotool, so GLFW receives it on the tick's
 * glfwPollEvents.
 */
class RtsBattleKeyTest {
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";

    /** Presses F6 on this JVM's own window (other test runs may have windows on the same display). */
    private static void pressF6() throws IOException, InterruptedException {
        var host = TestHost.host();
        long window = GLFWNativeX11.glfwGetX11Window(host.client.method_22683().method_4490());
        assertNotEquals(0L, window, "the host window is not an X11 window");
        xdotool("keydown", "--window", Long.toString(window), "F6");
        host.tick(2);
        xdotool("keyup", "--window", Long.toString(window), "F6");
        host.tick(2);
    }

    private static void xdotool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
        Thread.sleep(50);
    }

    private static List<JsonObject> sentOps(int mark, String op) {
        List<JsonObject> all = TestHost.sent(REPLY);
        return all.subList(mark, all.size()).stream().filter(body -> op.equals(body.get("op").getAsString())).toList();
    }

    @Test
    void f6EntersBattleLeavesItAndIsIgnoredWhileChatting() throws Exception {
        var host = TestHost.host();
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"f6-key\"}");

        // A challenge and no session: battle_enter carries the challenge.
        int mark = TestHost.sent(REPLY).size();
        pressF6();
        List<JsonObject> enter = sentOps(mark, "battle_enter");
        assertEquals(1, enter.size(), TestHost.sent(REPLY).subList(mark, TestHost.sent(REPLY).size()).toString());
        assertEquals("f6-key", enter.getFirst().get("challenge").getAsString());

        // With the chat screen open, F6 does nothing.
        host.client.method_1507(new class_408("", false));
        mark = TestHost.sent(REPLY).size();
        pressF6();
        assertEquals(List.of(), sentOps(mark, "battle_enter"));
        host.client.method_1507(null);

        // In battle mode, F6 leaves the session.
        host.recv(RTS, "{\"type\":\"state\",\"v\":1,\"active\":true,\"battle\":true,\"world\":\"minecraft:overworld\","
                + "\"session\":\"f6-s\",\"part\":0,\"parts\":1,\"revision\":1,\"zone\":1,\"camera\":[0,80,0],"
                + "\"resetCamera\":false,\"correctCamera\":false,\"regionPolygons\":[],\"units\":[]}");
        assertTrue(Workshop47Client.RTS.active() && Workshop47Client.RTS.battleMode);
        mark = TestHost.sent(REPLY).size();
        pressF6();
        List<JsonObject> exit = sentOps(mark, "exit");
        assertEquals(1, exit.size());
        assertEquals("f6-s", exit.getFirst().get("session").getAsString());
        assertEquals(List.of(), sentOps(mark, "battle_enter"));

        host.reconnect();
    }
}
