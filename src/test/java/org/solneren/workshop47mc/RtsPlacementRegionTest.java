/*
 * Checks two ways the RTS screen hands work to the server: placing a building from the catalog,
 * and travelling to another region from the map screen. The placement test swaps in a world that
 * is solid below y 64, so the ray through the cursor lands on ground. It then lets ticks produce a
 * build_preview, answers that with a ticket, and expects a single build. The region test opens the
 * map through changeRegion, clicks a region icon and then its travel button, and expects one
 * region reply followed by every screen closing. Both tests count replies of one op sent after a
 * recorded mark.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7924;

/** Placing a building from the build catalog, and choosing a region on the in-game map. */
class RtsPlacementRegionTest {
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";

    /** The overworld with solid ground up to y 64, so the view ray through the cursor hits a block. */
    private static final class GroundWorld extends class_638 {
        GroundWorld() {
            super(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld")), true, -64, 384);
        }

        @Override
        public class_2680 method_8320(class_2338 pos) {
            // The block state depends only on height: any y below 64 gets one block, and y 64 and
            // above gets the other. A downward ray therefore first meets a block at y 63, whose
            // top face is at y 64.
            return pos.method_10264() < 64 ? class_2246.field_10038.method_9564() : class_2246.field_10124.method_9564();
        }
    }

    /**
     * extra is pasted into the state object just before its closing brace. It must therefore be
     * empty or begin with a comma, as the regionChoices text in the region test does.
     */
    private static void startSession(String session, String extra) {
        var host = TestHost.host();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + session + "-c\"}");
        // Unit 5 is a builder with canBuild set; it is the unit named in the preview's ids.
        host.recv(RTS, "{\"type\":\"state\",\"v\":1,\"active\":true,\"world\":\"minecraft:overworld\",\"session\":\"" + session + "\","
                + "\"part\":0,\"parts\":1,\"revision\":1,\"zone\":1,\"camera\":[0,80,0],\"resetCamera\":false,\"correctCamera\":false,"
                + "\"regionPolygons\":[],\"units\":[{\"id\":5,\"item\":\"minecraft:paper\",\"cmd\":1,\"x\":0,\"y\":64,\"z\":0,"
                + "\"hp\":20,\"maxHp\":20,\"spec\":\"BUILDER\",\"task\":\"IDLE\",\"group\":0,\"movable\":true,\"canBuild\":true}]"
                + extra + "}");
        assertInstanceOf(RtsScreen.class, host.client.field_1755);
    }

    /**
     * Keeps only the replies with the given op sent after mark, so camera and other reports sent
     * during ticks do not affect the counts.
     */
    private static List<JsonObject> sentOps(int mark, String op) {
        List<JsonObject> all = TestHost.sent(REPLY);
        return all.subList(mark, all.size()).stream().filter(body -> op.equals(body.get("op").getAsString())).toList();
    }

    @Test
    void aCatalogBlueprintIsPreviewedAtTheCursorAndPlacedOnce() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        host.reconnect();
        // The ground world is installed after the reconnect and before the session starts, so
        // every later ray test uses it.
        host.client.field_1687 = new GroundWorld();
        startSession("build", "");
        host.recv(RTS, "{\"type\":\"build_catalog\",\"v\":1,\"session\":\"build\",\"buildings\":[{\"id\":\"FARM\",\"name\":\"Ферма\","
                + "\"cmd\":5,\"enabled\":true,\"reason\":\"\",\"tooltip\":[],\"min\":[-2,0,-2],\"max\":[2,3,2],\"center\":[0,0,0]}]}");
        host.recv(RTS, "{\"type\":\"unit_focus\",\"v\":1,\"session\":\"build\",\"camera\":[0,80,0],\"yaw\":-135,\"pitch\":45,"
                + "\"id\":5,\"changed\":false}");
        // The build menu's step: nothing in the code sets placing from the catalog but this public field.
        rts.placing = rts.buildings.get("FARM").key();

        // One frame with the cursor in the middle (before any tick builds the minimap), then ticks.
        var screen = host.client.field_1755;
        // Drawing one frame with the pointer at (427, 240) records the cursor position. The later
        // clicks land on the same point.
        screen.method_25394(new class_332(screen.field_22789, screen.field_22790), 427, 240, 1.0F);
        int mark = TestHost.sent(REPLY).size();
        // Within three ticks the client must cast the ray from the cursor and send exactly one
        // build_preview for the spot.
        host.tick(3);
        class_243 origin = StructurePreview.previewOrigin;
        assertNotNull(origin);
        // The origin's height is 64, the top surface of the ground world.
        assertEquals(64.0, origin.field_1351, 1e-6);
        List<JsonObject> previews = sentOps(mark, "build_preview");
        assertEquals(1, previews.size(), previews.toString());
        JsonObject preview = previews.getFirst();
        assertEquals("FARM", preview.get("building").getAsString());
        assertEquals(5, preview.getAsJsonArray("ids").get(0).getAsInt());
        // The preview carries the origin's exact x and z.
        assertEquals(origin.field_1352, preview.get("x").getAsDouble());
        assertEquals(origin.field_1350, preview.get("z").getAsDouble());
        String key = preview.get("key").getAsString();
        // The preview key equals placementKey(origin), so the server's verdict can be matched back
        // to this origin.
        assertEquals(rts.placementKey(origin), key);

        // The server's verdict brings the ticket; two clicks send one build with it.
        host.recv(RTS, "{\"type\":\"build_preview\",\"v\":1,\"session\":\"build\",\"key\":\"" + key + "\",\"ticket\":\"t-1\","
                + "\"allowed\":true,\"reason\":\"\"}");
        // Both clicks land on the previewed spot, yet only one build goes out; placementPending is
        // still set afterwards.
        host.click(427, 240, 0);
        host.click(427, 240, 0);
        List<JsonObject> builds = sentOps(mark, "build");
        assertEquals(1, builds.size(), builds.toString());
        assertEquals("t-1", builds.getFirst().get("ticket").getAsString());
        assertEquals(key, builds.getFirst().get("key").getAsString());
        assertTrue(rts.placementPending);
        host.reconnect();
    }

    @Test
    void theInGameMapListsTheRegionChoicesAndAChoiceSendsRegion() throws InterruptedException {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        host.reconnect();
        // Region 1 is current and disabled, while region 3 is the only enabled choice and the one
        // travelled to below.
        startSession("regions", ",\"regionChoices\":["
                + "{\"id\":1,\"name\":\"Долина\",\"cmd\":1,\"enabled\":false,\"current\":true,\"reason\":\"Вы тут\"},"
                + "{\"id\":3,\"name\":\"Лес\",\"cmd\":1,\"enabled\":true,\"current\":false,\"reason\":\"Открыт\"}]");

        rts.changeRegion();
        // One tick runs after changeRegion before the map screen is expected.
        host.tick(1);
        assertInstanceOf(MapScreen.class, host.client.field_1755);
        // The current region's marker text is in the first frame of the map.
        assertTrue(host.render().contains("text: Вы здесь"));

        // Region 3's icon, then (once the panel has opened) its travel button.
        host.click(257, 194, 0);
        host.render();
        // The render before the wait and the 300 ms pause let the panel finish opening. The frame
        // after it must list region 3's name, its reason and the travel button.
        Thread.sleep(300);
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Лес", "text: Открыт", "text: Перейти в регион")), frame.toString());
        int mark = TestHost.sent(REPLY).size();
        // Clicking the travel button sends one region reply with zone 3, the id of the chosen
        // region, and afterwards no screen remains open.
        host.click(686, 416, 0);
        List<JsonObject> region = sentOps(mark, "region");
        assertEquals(1, region.size());
        assertEquals(3, region.getFirst().get("zone").getAsInt());
        assertNull(host.client.field_1755);
        host.reconnect();
    }
}
