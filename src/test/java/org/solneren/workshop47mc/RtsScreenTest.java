/*
 * Drives the RTS screen with simulated clicks, key presses and ticks against a fixed scene, and
 * checks which command each input sends or what the panel draws. start opens a session with four
 * units, one farm and a two-entry build catalog. The pixel positions in the constants belong to
 * that scene and camera, so changing either moves them. click and row turn a target into a screen
 * point, with modifiers set for that one click only. sentSince and ops read back the replies after
 * a mark, leaving out the periodic reports. Panel rows are addressed by index, and their order
 * depends on what is selected, as each test's row comments trace.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The RTS screen's own input, clicks in the world and on the panel's rows and keys, reaches each
 * group of RTS commands, and its panel shows what the session tells the player.
 */
class RtsScreenTest {
    private static final String RTS = "workshop47:world_state";
    private static final String REPLY = "workshop47:world_command";
    /** Where the units, the farm and bare ground are drawn: 854x480, camera at (0, 65, 0), yaw -135, pitch 45. */
    private static final int[] SPEARMAN = {427, 193}, JACKAL = {427, 145}, BUILDER = {495, 193}, LIZARD = {529, 193},
            FARM = {484, 122}, GROUND = {640, 330};

    /**
     * Every unit is at y 64 with 18 of 20 hp, which is where the panel's 18/20 comes from. extra
     * is pasted before the closing brace and must start with a comma when it is not empty.
     */
    private static String unit(int id, double x, double z, String spec, int group, String extra) {
        return "{\"id\":" + id + ",\"item\":\"minecraft:paper\",\"cmd\":1,\"x\":" + x + ",\"y\":64,\"z\":" + z + ",\"hp\":18,"
                + "\"maxHp\":20,\"spec\":\"" + spec + "\",\"task\":\"IDLE\",\"group\":" + group + ",\"movable\":true" + extra + "}";
    }

    /**
     * Group 1 reports a count of 2, matching units 7 and 10, whose group field is 1; units 8 and 9
     * have group 0. Unit 9 is hostile with entity id foe-9, unit 8 can build, and unit 7 has a
     * profession action. The revision argument lets a later test send a newer snapshot.
     */
    private static void state(int revision, String extra) {
        TestHost.host().recv(RTS, "{\"type\":\"state\",\"v\":1,\"active\":true,\"world\":\"minecraft:overworld\",\"session\":\"s\","
                + "\"part\":0,\"parts\":1,\"revision\":" + revision + ",\"zone\":1,\"camera\":[0,65,0],\"resetCamera\":false,"
                + "\"correctCamera\":false,\"regionPolygons\":[],\"features\":6,\"groups\":[{\"id\":1,\"number\":1,\"cmd\":9,\"count\":2,\"military\":true}],"
                + "\"units\":[" + unit(7, 3, -3, "SPEARMAN", 1, ",\"actions\":[{\"task\":\"PROFESSION\",\"cmd\":2,\"enabled\":true}]") + ","
                + unit(8, 6, 0, "BUILDER", 0, ",\"canBuild\":true") + "," + unit(9, 6, -6, "JACKAL", 0, ",\"hostile\":true,\"entityUuid\":\"foe-9\"") + ","
                + unit(10, 7.5, 1.5, "YASHER", 1, "") + "]" + extra + "}");
    }

    /** Hello, a state with the units above, the farm and the build catalog; the RTS screen is open. */
    private static void start(String extra) {
        var host = TestHost.host();
        host.reconnect();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"screen-c\"}");
        state(1, extra);
        // The farm spans x 8 to 11 and z -6 to -3. Its key, farm1, is what a click on FARM
        // selects.
        host.recv(RTS, "{\"type\":\"structures\",\"v\":1,\"session\":\"s\",\"part\":0,\"parts\":1,\"revision\":1,\"structures\":[{\"key\":\"farm1\","
                + "\"name\":\"RF\",\"title\":\"Рисовое поле\",\"level\":2,\"min\":[8,64,-6],\"max\":[11,67,-3],\"hp\":40,\"maxHp\":50,\"cmd\":3}]}");
        // HOUSE is enabled and TOWER is disabled with a reason, so the catalog rows show the house
        // first and the tower after it.
        host.recv(RTS, "{\"type\":\"build_catalog\",\"v\":1,\"session\":\"s\",\"buildings\":["
                + "{\"id\":\"HOUSE\",\"name\":\"Жилой дом\",\"cmd\":5,\"enabled\":true,\"reason\":\"\",\"tooltip\":[],\"min\":[-2,0,-2],\"max\":[2,3,2],\"center\":[0,0,0]},"
                + "{\"id\":\"TOWER\",\"name\":\"Башня\",\"cmd\":6,\"enabled\":false,\"reason\":\"Нужна ратуша\",\"tooltip\":[],\"min\":[-1,0,-1],\"max\":[1,6,1],\"center\":[0,0,0]}]}");
        assertInstanceOf(RtsScreen.class, host.client.field_1755);
    }

    private static void click(int[] at, int button, int modifiers) {
        // The modifiers apply only to this click and are reset to 0 afterwards. In these tests a
        // value of 1 adds to the selection or queues the order.
        TestHost.host().modifiers = modifiers;
        TestHost.host().click(at[0], at[1], button);
        TestHost.host().modifiers = 0;
    }

    /** A click on the panel's row with this index (rows run down from y 30, 22 pixels apart). */
    private static void row(int index, int button, int modifiers) {
        // Clicks at x 210 and y 40 + 22 × index, 10 pixels into the row. For index 4 that is y
        // 128, inside the row that spans 118 to 140.
        click(new int[] {210, 40 + 22 * index}, button, modifiers);
    }

    /** What was sent since the mark, without the camera reports, HUD info requests and context queries. */
    private static List<JsonObject> sentSince(int mark) {
        List<JsonObject> all = TestHost.sent(REPLY);
        // Every reply must have an op field, because the filter reads it from each body.
        return all.subList(mark, all.size()).stream()
                .filter(body -> !Set.of("camera", "hud_info", "context_hover").contains(body.get("op").getAsString())).toList();
    }

    /**
     * Gives the ops of the filtered replies in sending order, so whole command sequences can be
     * compared.
     */
    private static List<String> ops(int mark) {
        return sentSince(mark).stream().map(body -> body.get("op").getAsString()).toList();
    }

    @Test
    void clicksAndNumberKeysSelectUnitsGroupsBuildingsAndRosterUnits() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        start("");
        // A plain click on the spearman selects unit 7, and a shift-click on the lizard adds unit
        // 10. A plain click on the hostile jackal leaves the selection as it was.
        click(SPEARMAN, 0, 0);
        click(LIZARD, 0, 1);
        click(JACKAL, 0, 0);
        assertEquals(List.of(7, 10), List.copyOf(rts.selected));
        // The key with code 256 empties the selection. The key with code 49 then selects the
        // members of group number 1, units 7 and 10 again.
        host.key(256);
        assertTrue(rts.selected.isEmpty());
        host.key(49);
        assertEquals(List.of(7, 10), List.copyOf(rts.selected));

        int mark = TestHost.sent(REPLY).size();
        // Clicking the farm sends select_structure and drops the unit selection. The click on bare
        // ground then sends clear_structure.
        click(FARM, 0, 0);
        assertEquals("farm1", rts.selectedStructure);
        assertTrue(rts.selected.isEmpty());
        click(GROUND, 0, 0);
        assertEquals(List.of("select_structure", "clear_structure"), ops(mark));

        // Rows: region, exit, group 1, the free workers (the builder), the roster's two farmers.
        host.recv(RTS, "{\"type\":\"roster\",\"v\":1,\"session\":\"s\",\"part\":0,\"parts\":1,\"units\":["
                + "{\"id\":21,\"spec\":\"FARMER\",\"task\":\"FARM\",\"hp\":5,\"maxHp\":5,\"cmd\":1,\"region\":2,\"available\":true,\"distance\":9},"
                + "{\"id\":22,\"spec\":\"FARMER\",\"task\":\"FARM\",\"hp\":5,\"maxHp\":5,\"cmd\":1,\"region\":2,\"available\":true,\"distance\":4}]}");
        mark = TestHost.sent(REPLY).size();
        // Nothing is selected, so there is no stop row and index 4 is the roster entry. The focus
        // goes to unit 22, the farmer at distance 4 rather than 9.
        row(4, 0, 0);
        List<JsonObject> focus = sentSince(mark);
        assertEquals("focus_unit", focus.getFirst().get("op").getAsString());
        assertEquals(22, focus.getFirst().getAsJsonArray("ids").get(0).getAsInt());
        // Index 3 is the free workers row, which selects the builder, unit 8.
        row(3, 0, 0);
        assertEquals(List.of(8), List.copyOf(rts.selected));
    }

    @Test
    void rightClicksAttackMoveQueuedGatherAndPutToWork() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        start("");
        click(SPEARMAN, 0, 0);
        int mark = TestHost.sent(REPLY).size();
        // A right click on the jackal sends an ATTACK order aimed at its entity id foe-9. A shift
        // right click on ground sends a MOVE with queued set to true at the ground height of 64.
        click(JACKAL, 1, 0);
        click(GROUND, 1, 1);
        List<JsonObject> sent = sentSince(mark);
        assertEquals(2, sent.size(), sent.toString());
        assertEquals("ATTACK", sent.get(0).get("mode").getAsString());
        assertEquals("foe-9", sent.get(0).get("target").getAsString());
        JsonObject move = sent.get(1);
        assertEquals("MOVE", move.get("mode").getAsString());
        assertTrue(move.get("queued").getAsBoolean());
        assertEquals(64.0, move.get("y").getAsDouble());

        // The context of the pointed spot names gathering: the right click there gathers.
        host.tick(1);
        String key = "|" + move.get("x").getAsInt() + ",64," + move.get("z").getAsInt() + "|[7]";
        host.recv(RTS, "{\"type\":\"context\",\"v\":1,\"session\":\"s\",\"key\":\"" + key + "\",\"kind\":\"gather\",\"cmd\":4}");
        mark = TestHost.sent(REPLY).size();
        // Once the context names gathering, the same right click on ground sends resource_order. A
        // right click on the farm then sends building_work.
        click(GROUND, 1, 0);
        click(FARM, 1, 0);
        // While a unit is selected, row 2 is stop, and it sends a combat_order with mode AUTO.
        row(2, 0, 0);
        assertEquals(List.of("resource_order", "building_work", "combat_order"), ops(mark));
        assertEquals("AUTO", sentSince(mark).get(2).get("mode").getAsString());
    }

    @Test
    void aBuildingsActionAndABuildingFromTheCatalog() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        start("");
        click(FARM, 0, 0);
        host.recv(RTS, "{\"type\":\"structure_ui\",\"v\":1,\"session\":\"s\",\"part\":0,\"parts\":1,\"revision\":1,\"selected\":\"farm1\","
                + "\"nonce\":\"n1\",\"actions\":[{\"slot\":4,\"name\":\"Собрать урожай\",\"item\":\"minecraft:paper\",\"cmd\":7,\"enabled\":true,\"tooltip\":[]}]}");
        int mark = TestHost.sent(REPLY).size();
        // Rows: region, exit, group 1, the farm's action.
        row(3, 1, 1);
        JsonObject action = sentSince(mark).getFirst();
        assertEquals("structure_action", action.get("op").getAsString());
        assertEquals(4, action.get("slot").getAsInt());
        assertTrue(action.get("right").getAsBoolean() && action.get("shift").getAsBoolean());

        // With the builder selected: region, exit, stop, group 1, the house, the tower (disabled).
        click(BUILDER, 0, 0);
        // Index 5 is the disabled tower, so placing stays empty. Index 4, the house, then sets
        // placing to HOUSE.
        row(5, 0, 0);
        assertEquals("", rts.placing);
        row(4, 0, 0);
        assertEquals("HOUSE", rts.placing);
        // The ground click puts the cursor on the spot before the key with code 82 turns the
        // building once. The preview then carries (rotation + 1) % 4, so a rotation of 3 becomes
        // 0.
        click(GROUND, 0, 0);
        int rotation = rts.buildRotation;
        host.key(82);
        mark = TestHost.sent(REPLY).size();
        // One tick sends the house preview at the new rotation.
        host.tick(1);
        JsonObject preview = sentSince(mark).getFirst();
        assertEquals("build_preview", preview.get("op").getAsString());
        assertEquals("HOUSE", preview.get("building").getAsString());
        assertEquals((rotation + 1) % 4, preview.get("rotation").getAsInt());
        host.recv(RTS, "{\"type\":\"build_preview\",\"v\":1,\"session\":\"s\",\"key\":\"" + preview.get("key").getAsString()
                + "\",\"ticket\":\"b1\",\"allowed\":true,\"reason\":\"\"}");
        // With ticket b1 received, a ground click sends build, so the replies since the mark are
        // build_preview followed by build.
        click(GROUND, 0, 0);
        assertEquals(List.of("build_preview", "build"), ops(mark));
    }

    @Test
    void theProfessionActionAsksAndAChoiceIsSentForTheOfferedUnits() {
        var host = TestHost.host();
        start("");
        click(SPEARMAN, 0, 0);
        int mark = TestHost.sent(REPLY).size();
        // Rows: region, exit, stop, group 1, the spearman's profession action, then the offer.
        row(4, 0, 0);
        // The server's offer for unit 7 comes with ticket p1, which the choice row below echoes.
        host.recv(RTS, "{\"type\":\"professions\",\"v\":1,\"session\":\"s\",\"unit\":7,\"ticket\":\"p1\",\"choices\":["
                + "{\"id\":\"ARCHER\",\"name\":\"Лучник\",\"cmd\":4,\"enabled\":true,\"current\":false,\"description\":\"\"}]}");
        // Index 5 is the offered archer row. It sends profession_choose with the profession id and
        // ticket p1.
        row(5, 0, 0);
        List<JsonObject> sent = sentSince(mark);
        assertEquals(List.of("profession", "profession_choose"), ops(mark));
        assertEquals("ARCHER", sent.get(1).get("profession").getAsString());
        assertEquals("p1", sent.get(1).get("ticket").getAsString());
    }

    @Test
    void readyInPreparationThenTheArmedAbilityOnTheClickedEnemy() {
        var host = TestHost.host();
        start(",\"battle\":true,\"battlePreparation\":true");
        int mark = TestHost.sent(REPLY).size();
        // During battle preparation, row 0 sends arena_ready instead of opening the region menu.
        row(0, 0, 0);
        // Revision 2 ends the preparation but keeps the battle.
        state(2, ",\"battle\":true");
        click(LIZARD, 0, 0);
        // The key with code 70 arms the ability for the selected lizard. The next click on the
        // enemy then sends an ability reply with target foe-9 and leaves the selection unchanged.
        host.key(70);
        click(JACKAL, 0, 0);
        List<JsonObject> sent = sentSince(mark);
        assertEquals(List.of("arena_ready", "ability"), ops(mark));
        assertEquals(10, sent.get(1).getAsJsonArray("ids").get(0).getAsInt());
        assertEquals("foe-9", sent.get(1).get("target").getAsString());
        assertEquals(List.of(10), List.copyOf(Workshop47Client.RTS.selected));
    }

    @Test
    void theRegionMenuTheCameraKeysAndTheWayOut() {
        var host = TestHost.host();
        var rts = Workshop47Client.RTS;
        start("");
        // Row 0 brings up the map screen only after a tick. Once the map is closed, the following
        // tick puts the RTS screen back.
        row(0, 0, 0);
        host.tick(1);
        assertInstanceOf(MapScreen.class, host.client.field_1755);
        host.client.method_1507(null);
        host.tick(1);
        assertInstanceOf(RtsScreen.class, host.client.field_1755);

        // The key with code 68 moves the camera from x 0, z 0 to 2.828 on both axes, a diagonal
        // step of about 4 blocks (2.828 × √2 ≈ 4).
        host.key(68);
        assertEquals(2.828, rts.camera.field_1352, 1e-3);
        assertEquals(2.828, rts.camera.field_1350, 1e-3);
        // The key with code 69 sets the yaw to -45, a 90 degree turn from the -135 that the scene
        // points assume.
        host.key(69);
        assertEquals(-45.0F, rts.yaw);
        // The key with code 256 does not close the RTS screen. Leaving goes through the exit row,
        // which sends exit.
        host.key(256);
        assertInstanceOf(RtsScreen.class, host.client.field_1755);
        int mark = TestHost.sent(REPLY).size();
        row(1, 0, 0);
        assertEquals(List.of("exit"), ops(mark));
    }

    @Test
    void thePanelShowsTheNoteTipsObjectiveContextSelectionGroupsAndCatalog() {
        var host = TestHost.host();
        // The tutorial text becomes the panel's objective line.
        start(",\"tutorial\":\"Постройте ферму\"");
        click(BUILDER, 0, 0);
        // The builder plus the shift-clicked lizard make a selection of 2, and each entry shows
        // its name and 18/20 hp.
        click(LIZARD, 0, 1);
        // HUD info is asked for at most once a second.
        int mark = TestHost.sent(REPLY).size();
        // 21 ticks are just over one second at 20 ticks per second, enough for at least one
        // hud_info request. A context_hover is sent as well, and its contextKey is answered below.
        host.tick(21);
        List<JsonObject> all = TestHost.sent(REPLY);
        List<JsonObject> sent = all.subList(mark, all.size());
        assertTrue(sent.stream().anyMatch(body -> body.get("op").getAsString().equals("hud_info")), sent.toString());
        String key = sent.stream().filter(body -> body.get("op").getAsString().equals("context_hover")).findFirst().orElseThrow()
                .get("contextKey").getAsString();
        // The context reply echoes the hovered key, and its kind text is then drawn.
        host.recv(RTS, "{\"type\":\"context\",\"v\":1,\"session\":\"s\",\"key\":\"" + key + "\",\"kind\":\"Ресурс: камень\",\"cmd\":4}");
        host.recv(RTS, "{\"type\":\"hud_info\",\"v\":1,\"session\":\"s\",\"tips\":{\"keys\":[\"ПКМ: приказ\"]}}");
        // This feedback message has no session field and is still drawn.
        host.recv(RTS, "{\"type\":\"feedback\",\"text\":\"Склад полон\"}");
        // The frame must hold the feedback, the objective, the context, the tip, the selection
        // count, both selected units, group 1 with its 2 members, and both catalog entries, with
        // the disabled tower showing its reason.
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Склад полон", "text: Задание: Постройте ферму", "text: Ресурс: камень",
                "text: ПКМ: приказ", "text: Выбрано: 2", "text: Строитель 18/20", "text: Ящерица 18/20", "text: Группа 1: 2",
                "text: Жилой дом", "text: Башня: Нужна ратуша")), frame.toString());
    }
}
