package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_6367;

/**
 * The HUD and world parts fed by the RTS channel: minimap, riddles, zone border, portal fade,
 * screen glitch and sponsor ticker, plus the challenge check and receive's error path.
 */
class RtsChannelHudsTest {
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";

    /** A HUD frame that also keeps the rectangles filled, as {x1, y1, x2, y2, color}. */
    private static final class Frame extends class_332 {
        final List<int[]> fills = new ArrayList<>();

        Frame() {
            super(TestHost.host().client.method_22683().method_4486(), TestHost.host().client.method_22683().method_4502());
        }

        @Override
        public void method_25294(int x1, int y1, int x2, int y2, int color) {
            fills.add(new int[] {x1, y1, x2, y2, color});
        }

        /** Alpha of the black fill over the whole frame, or -1 when there is none. */
        int fadeAlpha() {
            return fills.stream().filter(f -> f[0] == 0 && f[1] == 0 && f[2] == method_51421() && f[3] == method_51443()
                    && (f[4] & 0xFFFFFF) == 0).mapToInt(f -> f[4] >>> 24).reduce((a, b) -> b).orElse(-1);
        }
    }

    private static Frame hud() {
        Frame frame = new Frame();
        HudElementRegistry.renderAll(frame, ignoreFreeze -> 1.0F);
        return frame;
    }

    /** Reads a private field (the parts below keep what they draw in private state only). */
    @SuppressWarnings("unchecked")
    private static <T> T read(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private static void hello(String challenge, String extra) {
        TestHost.host().recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\"" + extra + "}");
    }

    /** A one-part state that opens an RTS session with the camera at (0, 80, 0). */
    private static void state(String session) {
        TestHost.host().recv(RTS, "{\"type\":\"state\",\"v\":1,\"active\":true,\"world\":\"minecraft:overworld\",\"session\":\""
                + session + "\",\"part\":0,\"parts\":1,\"revision\":1,\"zone\":1,\"camera\":[0,80,0],\"resetCamera\":false,"
                + "\"correctCamera\":false,\"regionPolygons\":[],\"units\":[]}");
        assertInstanceOf(RtsScreen.class, TestHost.host().client.field_1755);
    }

    private static String worldMap(String challenge, String points) {
        return "{\"type\":\"world_map\",\"v\":1,\"challenge\":\"" + challenge + "\",\"zone\":2,"
                + "\"polygons\":[[[-20,-20],[20,-20],[20,20],[-20,20]]],"
                + "\"lockedZones\":[{\"poly\":[[30,30],[40,30],[40,40],[30,40]],\"box\":[30,30,40,40]},"
                + "{\"poly\":[[0,0],[1,1]],\"box\":[0,0,1,1]}],\"points\":[" + points + "]}";
    }

    /** One world frame's entity pass as the game renders it: AFTER_ENTITIES with the camera at the origin. */
    private static void worldFrame() {
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(TestHost.worldContext(class_243.field_1353));
    }

    /** The chat screen's frame with the cursor on the minimap's middle, where a marker at the player sits. */
    private static List<String> chatTooltip(class_408 chat) {
        class_332 frame = new class_332(chat.field_22789, chat.field_22790);
        ScreenEvents.afterRender(chat).invoker().afterRender(chat, frame, 772, 64, 1.0F);
        return frame.texts;
    }

    @Test
    void worldMapKeepsZonesMarkersAndUnitsAndSurvivesABadPacket() throws ReflectiveOperationException {
        var host = TestHost.host();
        host.reconnect();
        hello("map-c", "");
        host.recv(RTS, worldMap("map-c", "{\"key\":\"r1\",\"kind\":\"riddle\",\"icon\":\"riddle\",\"x\":0,\"z\":0,"
                + "\"cd\":0,\"locked\":true}"));
        host.tick(1);
        // The locked zone with a two-point ring is dropped; the other one is kept for the fog.
        assertEquals(1, ((List<?>) read(MinimapOverlay.class, null, "zones")).size());
        class_408 chat = new class_408("", false);
        host.client.method_1507(chat);
        assertEquals(List.of("Загадка", "Регион ещё не изучен"), chatTooltip(chat));

        host.recv(RTS, worldMap("map-c", "{\"key\":\"r1\",\"kind\":\"game\",\"icon\":\"riddle\",\"x\":0,\"z\":0,"
                + "\"cd\":5000,\"locked\":false}"));
        assertEquals(List.of("Мини-игра", "Доступно через 0:05"), chatTooltip(chat));
        // A point without its kind: logged, and the markers stay as they were.
        host.recv(RTS, worldMap("map-c", "{\"key\":\"r1\",\"icon\":\"riddle\",\"x\":0,\"z\":0,\"cd\":0,\"locked\":true}"));
        assertEquals(List.of("Мини-игра", "Доступно через 0:05"), chatTooltip(chat));

        host.recv(RTS, "{\"type\":\"world_map_units\",\"v\":1,\"challenge\":\"map-c\",\"units\":[[1,5,5,1],[2,-6,3,0]]}");
        Map<Integer, ?> units = read(MinimapOverlay.class, null, "UNITS");
        assertEquals(Set.of(1, 2), units.keySet());
        host.recv(RTS, "{\"type\":\"world_map_units\",\"v\":1,\"challenge\":\"map-c\",\"units\":[[2,-5,3,0]]}");
        assertEquals(Set.of(2), units.keySet());

        // Zone 0 hides the map.
        host.recv(RTS, "{\"type\":\"world_map\",\"v\":1,\"challenge\":\"map-c\",\"zone\":0}");
        assertEquals(List.of(), chatTooltip(chat));
        assertTrue(units.isEmpty());
        host.client.method_1507(null);
    }

    @Test
    void riddleBubblesArePlacedUpdatedByKeyAndRemoved() throws ReflectiveOperationException, IOException, InterruptedException {
        var host = TestHost.host();
        host.reconnect();
        hello("riddle-c", "");
        Map<String, Object> bubbles = read(RiddleBubbles.class, null, "bubbles");
        String riddle = "{\"type\":\"riddle\",\"v\":1,\"challenge\":\"riddle-c\",\"key\":\"%s\",\"x\":3,\"y\":4,\"z\":0,"
                + "\"radius\":%s,\"text\":\"%s\"}";
        host.recv(RTS, riddle.formatted("q1", "5", "Кто там?\\nЧто там?"));
        host.recv(RTS, riddle.formatted("", "5", "no key"));
        assertEquals(Set.of("q1"), bubbles.keySet());
        Object bubble = bubbles.get("q1");
        assertArrayEquals(new String[] {"Кто там?", "Что там?"}, read(bubble.getClass(), bubble, "lines"));
        // The player stands at the origin, 5 blocks from the anchor: in range.
        host.tick(1);
        assertTrue((boolean) read(bubble.getClass(), bubble, "visible"));

        // The same key updates the bubble in place; a radius under 1 counts as 1, out of range.
        host.recv(RTS, riddle.formatted("q1", "0.2", "Где?"));
        assertEquals(1, bubbles.size());
        assertArrayEquals(new String[] {"Где?"}, read(bubble.getClass(), bubbles.get("q1"), "lines"));
        host.tick(1);
        assertFalse((boolean) read(bubble.getClass(), bubbles.get("q1"), "visible"));

        // A riddle without text is not kept: world frames near it open the whole riddle's bubble. Its
        // art, listed in the cognition textures' index, is a white 2x1 image: width, height, piece
        // count, then per piece x y w h key transform and pixel.
        byte[] art = ByteBuffer.allocate(62).putInt(2).putInt(1).putInt(2).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0).put((byte) 0)
                .putInt(-1).putInt(1).putInt(0).putInt(1).putInt(1).putInt(0).put((byte) 0).putInt(-1).array();
        String index = Stream.of("question", "bubble_left", "bubble_middle", "bubble_right")
                .map(name -> "\"riddle/" + name + ".png\":\"lo:cognition/art\"").collect(Collectors.joining(","));
        host.loadServerPack(Map.of(class_2960.method_60655("lo", "cognition/index.dat"),
                CognitionCodec.encode(("{\"version\":1,\"images\":{" + index + "}}").getBytes(StandardCharsets.UTF_8)),
                class_2960.method_60655("lo", "cognition/art"), CognitionCodec.encode(art)));
        host.recv(RTS, riddle.formatted("q1", "5", "Кто там?"));
        host.recv(RTS, riddle.formatted("q2", "5", "").replace(",\"text\":\"\"", ""));
        host.tick(1);
        for (int i = 0; i < 40 && (float) read(bubble.getClass(), bubbles.get("q1"), "fade") == 0; i++) {
            Thread.sleep(100);
            worldFrame();
        }
        assertTrue((float) read(bubble.getClass(), bubbles.get("q1"), "fade") > 0);
        host.loadServerPack(Map.of());

        host.recv(RTS, "{\"type\":\"riddle_hide\",\"v\":1,\"challenge\":\"riddle-c\",\"key\":\"q1\"}");
        assertTrue(bubbles.isEmpty());
    }

    @Test
    void portalZoneShowsTheZoneBorderFor2300Ms() throws InterruptedException {
        var host = TestHost.host();
        host.reconnect();
        hello("zone-c", "");
        state("zone-s");
        // The zone's middle, 3 blocks above its floor, is the camera's point: the label sits mid-screen.
        host.recv(RTS, "{\"type\":\"portal_zone\",\"v\":1,\"challenge\":\"zone-c\",\"minX\":-2,\"maxX\":2,\"minZ\":-2,\"maxZ\":2,"
                + "\"y\":76.94,\"mode\":\"arena\",\"count\":3,\"max\":8}");
        long shown = System.currentTimeMillis();
        assertTrue(hud().texts.contains("§d3§f/8"));
        Thread.sleep(Math.max(0, shown + 2000 - System.currentTimeMillis()));
        assertTrue(hud().texts.contains("§d3§f/8"));
        Thread.sleep(Math.max(0, shown + 2500 - System.currentTimeMillis()));
        assertFalse(hud().texts.contains("§d3§f/8"));
        host.reconnect();
    }

    @Test
    void portalFadeOutFadesInHandsOverToTheGlitchAndAnythingElseCancels() throws InterruptedException {
        var host = TestHost.host();
        host.reconnect();
        hello("fade-c", "");
        String fade = "{\"type\":\"portal_fade\",\"v\":1,\"challenge\":\"fade-c\",\"phase\":\"%s\",\"ms\":400,\"glitch\":%d}";

        host.recv(RTS, fade.formatted("out", 0));
        assertTrue(hud().fadeAlpha() < 255);
        Thread.sleep(450);
        assertEquals(255, hud().fadeAlpha());
        host.recv(RTS, fade.formatted("in", 4));
        assertEquals(-1, hud().fadeAlpha());
        assertTrue(ScreenGlitch.isActive());

        host.recv(RTS, fade.formatted("out", 0));
        host.recv(RTS, fade.formatted("stop", 0));
        assertEquals(-1, hud().fadeAlpha());
        host.reconnect();
    }

    @Test
    void screenGlitchRisesHoldsAndFallsThenStops() throws InterruptedException {
        var host = TestHost.host();
        var client = host.client;
        host.reconnect();
        hello("glitch-c", "");
        // The game's main render target, which the glitch copies and draws into.
        boolean ownTarget = client.framebuffer == null;
        if (ownTarget) client.framebuffer = new class_6367("main", 854, 480, true);
        try {
            // Over 15 s in total (10 + 5 + 2.5 s): ignored.
            host.recv(RTS, "{\"type\":\"screen_glitch\",\"v\":1,\"challenge\":\"glitch-c\",\"out\":200,\"hold\":100,\"in\":50}");
            assertFalse(ScreenGlitch.isActive());

            // 300 ms each for rise, hold and fall; a frame in each phase keeps it going, the end stops it.
            host.recv(RTS, "{\"type\":\"screen_glitch\",\"v\":1,\"challenge\":\"glitch-c\",\"out\":6,\"hold\":6,\"in\":6}");
            long start = System.currentTimeMillis();
            for (long at : new long[] {150, 450, 750}) {
                Thread.sleep(Math.max(0, start + at - System.currentTimeMillis()));
                ScreenGlitch.render(client);
                assertTrue(ScreenGlitch.isActive(), "at " + at + " ms");
            }
            Thread.sleep(Math.max(0, start + 950 - System.currentTimeMillis()));
            ScreenGlitch.render(client);
            assertFalse(ScreenGlitch.isActive());
        } finally {
            if (ownTarget) client.framebuffer = null;
        }
    }

    @Test
    void sponsorPartsFillTheTickerOnlyWhenCompleteAndOnlyInInventoryMode() {
        var host = TestHost.host();
        host.reconnect();
        String part = "{\"type\":\"inventory_sponsors\",\"v\":1,\"challenge\":\"%s\",\"revision\":%d,\"part\":%d,\"parts\":2,"
                + "\"names\":[%s]}";
        hello("spons-0", "");
        host.recv(RTS, part.formatted("spons-0", 1, 0, "\"Alice\""));
        host.recv(RTS, part.formatted("spons-0", 1, 1, "\"Bob\""));
        assertEquals(List.of(), NameRegistry.getNames());

        hello("spons-1", ",\"inventoryOnly\":true");
        host.recv(RTS, part.formatted("spons-1", 2, 0, "\"Alice\",\"Bob\""));
        host.recv(RTS, part.formatted("other", 2, 1, "\"Mallory\""));
        host.recv(RTS, part.formatted("spons-1", 2, 1, "\"bad name!\""));
        assertEquals(List.of(), NameRegistry.getNames());
        host.recv(RTS, part.formatted("spons-1", 2, 1, "\"Bob\",\"Carol\""));
        assertEquals(List.of("Alice", "Bob", "Carol"), NameRegistry.getNames());
        host.reconnect();
    }

    @Test
    void aWrongChallengeChangesNothingAndAMalformedMessageEndsTheSession() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        host.reconnect();
        hello("check-c", "");
        state("check-s");
        int mark = TestHost.sent(REPLY).size();

        host.recv(RTS, "{\"type\":\"screen_glitch\",\"v\":1,\"challenge\":\"other\",\"out\":1,\"hold\":1,\"in\":1}");
        host.recv(RTS, "{\"type\":\"portal_zone\",\"v\":1,\"challenge\":\"other\",\"minX\":-2,\"maxX\":2,\"minZ\":-2,\"maxZ\":2,"
                + "\"y\":76.94,\"mode\":\"arena\",\"count\":3,\"max\":8}");
        assertFalse(ScreenGlitch.isActive());
        assertFalse(hud().texts.contains("§d3§f/8"));
        // A bad map packet is only logged: the session goes on.
        host.recv(RTS, "{\"type\":\"world_map\",\"v\":1,\"challenge\":\"check-c\",\"zone\":2,\"points\":[{}]}");
        assertTrue(rts.active());
        assertInstanceOf(RtsScreen.class, host.client.field_1755);
        assertEquals(List.of(), TestHost.sent(REPLY).subList(mark, TestHost.sent(REPLY).size()));

        // Without its challenge, a checked message throws: exit is sent and everything is reset.
        host.recv(RTS, "{\"type\":\"portal_zone\",\"v\":1,\"minX\":0}");
        List<JsonObject> sent = TestHost.sent(REPLY).subList(mark, TestHost.sent(REPLY).size());
        assertEquals(1, sent.size());
        assertEquals("exit", sent.getFirst().get("op").getAsString());
        assertEquals("check-s", sent.getFirst().get("session").getAsString());
        assertFalse(rts.active());
        assertNull(host.client.field_1755);
    }
}
